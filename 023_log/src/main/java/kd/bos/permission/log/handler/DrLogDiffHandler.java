/*
 * Records the difference of one data rule edit in the log database. genLogDiff parses the before
 * and after JSON into LogDrEvent, and saveDiffDetail passes their base info to
 * saveDiffDetail_baseInfo, which inserts a single row holding both versions side by side. Affected
 * users from the after image then go to saveInfluenceUser, and GenDiffService marks the record
 * "success". Any exception is logged, and its message is stored as the status instead.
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
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.model.LogDrEvent;
import kd.bos.permission.log.model.LogDrInfo;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.util.StringUtils;

/**
 * 数据规则日志差异生成
 */
public class DrLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(DrLogDiffHandler.class);

	/**
	 * The status is set to "success" only after both saves return; otherwise the caught
	 * exception's message replaces it.
	 */
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			LogDrEvent pre = mapper.readValue(preImage, LogDrEvent.class);
			LogDrEvent after = mapper.readValue(afterImage, LogDrEvent.class);
			saveDiffDetail(fid, pre, after);
			saveInfluenceUser(fid, after.getAffectUserList());
			GenDiffService.updateHasGenDiff(fid, "success");
		} catch (Exception e) {
			log.error("DrLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}

	private void saveDiffDetail(Long fid, LogDrEvent pre, LogDrEvent after) {
		try {
			LogDrInfo preBaseInfo = pre.getBaseInfo();
			LogDrInfo afterBaseInfo = after.getBaseInfo();
			saveDiffDetail_baseInfo(fid, preBaseInfo, afterBaseInfo);
		} catch (Exception ex) {
			log.error("DrLogDiffHandler.saveDiffDetail error,", ex);
			throw new KDBizException(new ErrorCode("0", ex.getMessage()));
		}
	}

	/**
	 * There is no comparison step, so each call inserts one row even when the before and after
	 * values are equal. Before values fill fdr_number through fenable and after values fill the
	 * *_after columns. The 13 columns, 13 placeholders and 13 array entries must stay aligned.
	 */
	private void saveDiffDetail_baseInfo(Long fid, LogDrInfo pre, LogDrInfo after) {
		try {

			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_drinfo");
			sb.append(
					"(fid, fperm_logid, fentity_id, fentity_name, fdr_number, fdr_name, frule, fenable, fdr_number_after, fdr_name_after, frule_after, fenable_after, fcreate_time)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

			List<Object[]> paramList = new ArrayList<>(1);
			LocalDateTime curTime = LocalDateTime.now();
			// entityId和entityName优先取变更前的值，为空时取变更后的值
			String preEntityId = nullAbleStr(pre.getEntityId());
			String preEntityName = nullAbleStr(pre.getEntityName());
			String afterEntityId = nullAbleStr(after.getEntityId());
			String afterEntityName = nullAbleStr(after.getEntityName());
			// For example, an empty before id with an after id of "x" gives "x"; when both are
			// set, the before id is kept.
			String entityId = nullAbleStr(StringUtils.isEmpty(preEntityId) ? afterEntityId : preEntityId);
			String entityName = nullAbleStr(StringUtils.isEmpty(preEntityName) ? afterEntityName : preEntityName);

			String drNumber = nullAbleStr(pre.getDrNumber());
			String drName = nullAbleStr(pre.getDrName());
			String ruleText = nullAbleStr(pre.getRuleText());
			String drEnable = nullAbleStr(pre.getDrEnable());
			String afterDrNumber = nullAbleStr(after.getDrNumber());
			String afterDrName = nullAbleStr(after.getDrName());
			String afterRuleText = nullAbleStr(after.getRuleText());
			String afterDrEnable = nullAbleStr(after.getDrEnable());

			Object[] obj = new Object[] { ID.genLongId(), fid, entityId, entityName, drNumber, drName, ruleText,
					drEnable, afterDrNumber, afterDrName, afterRuleText, afterDrEnable, curTime };
			paramList.add(obj);
			// The batch constant is passed even though the list always holds exactly one row.
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
		} catch (Exception e) {
			log.error("DrLogDiffHandler.saveDiffDetail_baseInfo error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

}
