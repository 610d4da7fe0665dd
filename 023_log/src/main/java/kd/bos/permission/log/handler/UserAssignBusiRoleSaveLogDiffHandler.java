/*
 * Handles log entries for assigning business roles to users, following the same steps as the other
 * diff handlers. Both JSON snapshots are parsed, their business-role lists are compared, and the
 * changed roles are inserted into t_perm_log_diff_busirole. The after snapshot's affected users
 * are then stored, and the outcome is recorded through GenDiffService as "success" or the error
 * message.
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
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogUserAsignBusiRole;
import kd.bos.permission.log.service.GenDiffService;

public class UserAssignBusiRoleSaveLogDiffHandler implements PermLogDiffHandler {

    /**
     * Hides the interface's log constant so that messages from this class go under its own logger.
     */
    private static Log log = LogFactory.getLog(UserAssignBusiRoleSaveLogDiffHandler.class);

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            LogUserAsignBusiRole pre = new ObjectMapper().readValue(preImage, LogUserAsignBusiRole.class);
            LogUserAsignBusiRole after = new ObjectMapper().readValue(afterImage, LogUserAsignBusiRole.class);
            saveDiffDetail(fid, pre, after);
            saveInfluenceUser(fid, after.getAffectUserList());
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            log.error("UserAssignBusiRoleSaveLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Only the business-role list is compared. A null snapshot causes a NullPointerException,
     * which is wrapped in KDBizException.
     */
    private void saveDiffDetail(Long fid, LogUserAsignBusiRole pre, LogUserAsignBusiRole after) {
        try {
            List<LogBusiRole> preBusiRoleList = pre.getBusiRoleList();
            List<LogBusiRole> afterBusiRoleList = after.getBusiRoleList();
            saveDiffDetail_busiRole(fid, preBusiRoleList, afterBusiRoleList);
        } catch (Exception ex) {
            log.error("UserAssignBusiRoleSaveLogDiffHandler.saveDiffDetail error,", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

    /**
     * LogBusiRole.logCompare picks the changed roles and their change type. The table has no
     * role-id column, so each row identifies a role only by its number and name.
     */
    private void saveDiffDetail_busiRole(Long fid, List<LogBusiRole> preList, List<LogBusiRole> afterList) {
        try {
            List<LogBusiRole> list = LogBusiRole.logCompare(preList, afterList);
            // Null or empty results skip the insert entirely.
            if (CollectionUtils.isEmpty(list)) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_busirole");
            sb.append("(fid, fperm_logid, frole_number, frole_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?)");

            int size = list.size();
            // One generated id per changed role, matched by index i.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogBusiRole one = list.get(i);

                String roleNumber = nullAbleStr(one.getRoleNumber());
                String roleName = nullAbleStr(one.getRoleName());
                String opDesc = nullAbleStr(one.getOpDesc());

                // Eight values for eight placeholders, in column order. A null change type would
                // throw and abort the batch.
                obj = new Object[]{ids[i], fid, roleNumber, roleName, opDesc, curTime,
                        one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        } catch (Exception e) {
            log.error("UserAssignBusiRoleSaveLogDiffHandler.saveDiffDetail_busiRole error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
}
