/*
 * Builds the diff for a business-role user-assignment log. genLogDiff parses the before and after
 * images and inserts one t_perm_log_diff_user row per entry that LogUser.logCompare returns. It
 * then records affected users from the after image and finally stores "success" or the exception
 * message as the entry's diff status. Any failure inside saveDiffDetail is logged and rethrown as
 * KDBizException, so it skips the affected-user step and reaches genLogDiff's catch.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.model.LogBusiRoleAssignUser;
import kd.bos.permission.log.model.LogUser;
import kd.bos.permission.log.service.GenDiffService;

public class BusiRoleAssignUserLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(BusiRoleAssignUserLogDiffHandler.class);

	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try {
			LogBusiRoleAssignUser pre = new ObjectMapper().readValue(preImage, LogBusiRoleAssignUser.class);
			LogBusiRoleAssignUser after = new ObjectMapper().readValue(afterImage, LogBusiRoleAssignUser.class);
			// Diff rows go in before affected users, so a failed insert leaves the affected users
			// unrecorded.
			this.saveDiffDetail(fid, pre, after);
			this.saveInfluenceUser(fid, after.getAffectUserList());
			GenDiffService.updateHasGenDiff(fid, "success");
		} catch (Exception e) {
			log.error("BusiRoleAssignUserLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}

	private void saveDiffDetail(Long fid, LogBusiRoleAssignUser pre, LogBusiRoleAssignUser after) {
		try {
			List<LogUser> userDiffList = LogUser.logCompare(pre.getUserList(), after.getUserList());
			if (CollectionUtils.isEmpty(userDiffList)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_user");
			sb.append("(fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username, fphone, femail, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = userDiffList.size();
			// Ids pair with entries by index; two returned users yield two ids, two parameter
			// arrays and one batched insert.
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			// A single timestamp is shared by every row of this call.
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i=0; i<size; i++) {
				LogUser one = userDiffList.get(i);
				String trueName = nullAbleStr(one.getTrueName());
				String userNumber = nullAbleStr(one.getUserNumber());
				String userName = nullAbleStr(one.getUserName());
				String phone = nullAbleStr(one.getPhone());
				String email = nullAbleStr(one.getEmail());
				String opDesc = nullAbleStr(one.getOpDesc());
				// Twelve values in column order, with fid as fperm_logid; a null change type
				// throws here and is wrapped below.
				obj = new Object[]{ids[i], fid, one.getUserId(), trueName, userNumber, userName, phone, email, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
		} catch (Exception e) {
			log.error("BusiRoleAssignUserLogDiffHandler.saveDiffDetail error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
}
