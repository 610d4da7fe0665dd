/*
 * Records the dimension-user differences of an org and user assignment log. genLogDiff parses both
 * images into LogRoleAssignOrgUser and calls saveDiffDetail. That method diffs the dimension-user
 * lists itself and batch-inserts one row per difference into t_perm_log_diff_dimuser, under the
 * log id fid. Affected users from the after image are saved next, and the log is marked "success".
 * A failure at any step is logged and its message stored as the status instead.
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
import kd.bos.permission.log.model.LogDimUser;
import kd.bos.permission.log.model.LogRoleAssignOrgUser;
import kd.bos.permission.log.service.GenDiffService;

/**
 * @Description 基础权限组批量分配用户组织的差异日志处理，差异明细写入维度用户差异表
 *
 */
public class CommonRoleAssignUserOrgLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(CommonRoleAssignUserOrgLogDiffHandler.class);

    public CommonRoleAssignUserOrgLogDiffHandler() {}

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            LogRoleAssignOrgUser pre = new ObjectMapper().readValue(preImage, LogRoleAssignOrgUser.class);
            LogRoleAssignOrgUser after = new ObjectMapper().readValue(afterImage, LogRoleAssignOrgUser.class);
            // 生成本次变更日志明细
            saveDiffDetail(fid, pre, after);
            // 保存影响用户
            saveInfluenceUser(fid, after.getAffectUserList());
            // 更新差异日志为已生成状态, 权限日志处理完成
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            log.error("CommonRoleAssignUserOrgLogDiffHandler.genLogDiff error", e);
            // 更新差异日志为不可继续生成状态,权限日志处理完成
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * 生成差异明细
     * 
     * @param fid
     * @param pre
     * @param after
     */
    private void saveDiffDetail(Long fid, LogRoleAssignOrgUser pre, LogRoleAssignOrgUser after) {
        // 差异对比
        try {
            // LogDimUser.logCompare yields one entry per changed dimension and user pair. An empty
            // result returns early and inserts nothing.
            List<LogDimUser> dimUserDiffList = LogDimUser.logCompare(pre.getDimUserList(), after.getDimUserList());
            if (CollectionUtils.isEmpty(dimUserDiffList)) {
                return;
            }
            // 拼装SQL
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_dimuser");
            sb.append(
                "(fid, fperm_logid, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fuser_id, fuser_name, fuser_number, fuser_username, fphone, femail, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");// 表字段
            // The 18 placeholders must follow the 18 columns above and the 18-element array below,
            // in the same order.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");// 字段参数
            // 填充参数
            int size = dimUserDiffList.size();
            // Each row gets its own generated id, ids[i], while fid fills fperm_logid. All rows
            // share the single curTime taken next.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogDimUser one = dimUserDiffList.get(i);
                String dimNumber = nullAbleStr(one.getDimNumber());
                String dimName = nullAbleStr(one.getDimName());
                String includesuborg = nullAbleStr(one.getIncludesuborg());
                String includesuborgDesc = nullAbleStr(one.getIncludesuborgDesc());
                String dimType = nullAbleStr(one.getDimType());
                String trueName = nullAbleStr(one.getTrueName());
                String userNumber = nullAbleStr(one.getUserNumber());
                String userName = nullAbleStr(one.getUserName());
                String phone = nullAbleStr(one.getPhone());
                String email = nullAbleStr(one.getEmail());
                String opDesc = nullAbleStr(one.getOpDesc());

                // dimId and userId are bound as returned, without nullAbleStr. The user columns
                // are mapped by position: fuser_name takes trueName, fuser_number takes userNumber
                // and fuser_username takes userName. Reordering any of them changes which column
                // receives which value.
                obj = new Object[] {ids[i], fid, one.getDimId(), dimNumber, dimName, includesuborg, includesuborgDesc,
                    dimType, one.getUserId(), trueName, userNumber, userName, phone, email, opDesc, curTime,
                    one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            // 写入数据库
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        } catch (Exception ex) {
            log.error("CommonRoleAssignUserOrgLogDiffHandler.saveDiffDetail error,", ex);
            // Rethrown with error code "0" and the original message, so genLogDiff records that
            // message and skips saving affected users.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()), new Object[0]);
        }
    }


}
