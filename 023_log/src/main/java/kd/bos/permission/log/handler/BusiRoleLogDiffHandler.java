/*
 * Turns the before and after JSON images of a business-role save into difference detail rows keyed
 * by the log id fid. genLogDiff parses both images and passes them to saveDiffDetail, which
 * handles four sections in a fixed order: common roles, business authorisation, forbidden data
 * permissions and data ranges. The first three compute a diff list and batch-insert it into their
 * own table. The last section is delegated to LogDimRange. After the details, the affected users
 * from the after image are saved and the log status is set. Any failure along this path ends up
 * recorded as that log's status message.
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
import kd.bos.permission.log.model.LogBusiRoleSave;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogPermBc;
import kd.bos.permission.log.model.LogPermDis;
import kd.bos.permission.log.service.GenDiffService;

/**
 * 
* @Description 业务角色差异处理
 */
public class BusiRoleLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(BusiRoleLogDiffHandler.class);

    public BusiRoleLogDiffHandler() {}

    /**
     * The steps run in this order: parse, write details, save affected users, then mark "success".
     * A parse failure skips all writes. The success status is written only when every earlier step
     * returned normally.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            // Only the after image supplies the affected user list saved below.
            LogBusiRoleSave pre = new ObjectMapper().readValue(preImage, LogBusiRoleSave.class);
            LogBusiRoleSave after = new ObjectMapper().readValue(afterImage, LogBusiRoleSave.class);
            // 生成本次变更日志明细(4类)
            saveDiffDetail(fid, pre, after);
            // 保存影响用户
            saveInfluenceUser(fid, after.getAffectUserList());
            // 更新差异日志为已生成状态, 权限日志处理完成
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            // Any failure is logged here, including the KDBizException rethrown by saveDiffDetail.
            // Its message is then stored in place of "success" as the status for fid.
            log.error("BusiRoleLogDiffHandler.genLogDiff error", e);
            // 更新差异日志为不可继续生成状态,权限日志处理完成
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * 生成差异日志明细
     * 
     * @param fid
     * @param pre
     * @param after
     */
    private void saveDiffDetail(Long fid, LogBusiRoleSave pre, LogBusiRoleSave after) {
        // Sections run in sequence with no shared rollback here. If the forbid section throws, the
        // common-role and business rows have already been passed to syncInsert, while data-range
        // rows are never written.
        try {
            // 基础权限
            List<LogCommonRole> preCommonRoleList = pre.getCommonRoleDiffList();
            List<LogCommonRole> afterCommonRoleList = after.getCommonRoleDiffList();
            saveDiffDetail_commonRole(fid, preCommonRoleList, afterCommonRoleList);

            // 业务授权
            List<LogPermBc> prePermBcList = pre.getBcDiffList();
            List<LogPermBc> afterPermBcList = after.getBcDiffList();
            saveDiffDetail_permBc(fid, prePermBcList, afterPermBcList);

            // 禁用数据权限
            List<LogPermDis> preForbidList = pre.getForbidDiffList();
            List<LogPermDis> afterForbidList = after.getForbidDiffList();
            saveDiffDetail_forbid(fid, preForbidList, afterForbidList);

            // 数据权限
            List<LogDimRange> preOrgRangeList = pre.getOrgRangeDiffList();
            List<LogDimRange> afterOrgRangeList = after.getOrgRangeDiffList();
            // Data-range differences are not inserted in this class. Both the comparison and the
            // writing are left to LogDimRange.logCompareMutiThread, which receives fid so its rows
            // attach to this log.
            LogDimRange.logCompareMutiThread(fid,preOrgRangeList,afterOrgRangeList);

        } catch (Exception ex) {
            log.error("BusiRoleLogDiffHandler.saveDiffDetail error,", ex);
            // Wraps any failure again with error code "0" and the inner message, so genLogDiff
            // still has a readable message to store.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()), new Object[0]);
        }
    }

    /**
     * 禁用数据权限差异写入
     * 
     * @param fid
     * @param preList
     * @param afterList
     */
    private void saveDiffDetail_forbid(Long fid, List<LogPermDis> preList, List<LogPermDis> afterList) {
        // LogPermDis.logCompare turns the forbidden data-permission lists into one entry per
        // difference. Each entry becomes one row in t_perm_log_diff_disperm.
        try {
            //差异计算
            List<LogPermDis> list = LogPermDis.logCompare(preList, afterList);
            // An empty diff returns before ids are generated or SQL is built, so an unchanged
            // section writes nothing.
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            //差异入库
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_disperm");
            sb.append(
                "(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");// 表字段
            // The 14 placeholders must line up, in order, with the 14 columns above and the
            // 14-element array built in the loop.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");// 字段参数
            int size = list.size();
            // Each diff row gets its own generated id: ids[i] fills the fid column of row i, while
            // the method's fid fills fperm_logid. For example, three diffs give three ids and
            // three 14-value arrays.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            // The time is taken once, so every row of this batch shares the same fcreate_time.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogPermDis one = list.get(i);

                String cloudId = nullAbleStr(one.getCloudId());

                String cloudName = nullAbleStr(one.getCloudName());

                String appId = nullAbleStr(one.getAppId());

                String appName = nullAbleStr(one.getAppName());

                String entityId = nullAbleStr(one.getEntityId());

                String entityName = nullAbleStr(one.getEntityName());

                String permItemId = nullAbleStr(one.getPermItemId());

                String permItemName = nullAbleStr(one.getPermItemName());

                String opDesc = nullAbleStr(one.getOpDesc());

                // Every string field passes through nullAbleStr before binding. The change type is
                // stored as its getType() code in fdatachange_type, with its description in
                // fdatachange_type_desc.
                obj = new Object[] {ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName,
                    permItemId, permItemName, opDesc, curTime, one.getDataChangeType().getType(),
                    one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            // 写入数据库
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        } catch (Exception e) {
            // The failure is logged and rethrown, so saveDiffDetail stops before the data-range
            // section runs.
            log.error("BusiRoleLogDiffHandler.saveDiffDetail_forbid error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * 业务授权差异明细写入
     * 
     * @param fid
     * @param preList
     * @param afterList
     */
    private void saveDiffDetail_permBc(Long fid, List<LogPermBc> preList, List<LogPermBc> afterList) {
        // This writer has the same shape as the forbid one. Its diffs come from
        // LogPermBc.logCompare and go to t_perm_log_diff_bcperm, using the same 14 columns and the
        // same value order.
        try {
            //差异计算
            List<LogPermBc> list = LogPermBc.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            //写入明细
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_bcperm");
            sb.append(
                "(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");// 表字段
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");// 字段参数
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogPermBc one = list.get(i);

                String cloudId = nullAbleStr(one.getCloudId());

                String cloudName = nullAbleStr(one.getCloudName());

                String appId = nullAbleStr(one.getAppId());

                String appName = nullAbleStr(one.getAppName());

                String entityId = nullAbleStr(one.getEntityId());

                String entityName = nullAbleStr(one.getEntityName());

                String permItemId = nullAbleStr(one.getPermItemId());

                String permItemName = nullAbleStr(one.getPermItemName());

                String opDesc = nullAbleStr(one.getOpDesc());

                obj = new Object[] {ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName,
                    permItemId, permItemName, opDesc, curTime, one.getDataChangeType().getType(),
                    one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            // Rows are written in batches sized by PermHelperConst.SQL_INSERT_BATCH_NUM_5000 on
            // the log database route.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        } catch (Exception e) {
            log.error("BusiRoleLogDiffHandler.saveDiffDetail_permBc error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * 基础权限差异写入
     * 
     * @param fid
     * @param preList
     * @param afterList
     */
    private void saveDiffDetail_commonRole(Long fid, List<LogCommonRole> preList, List<LogCommonRole> afterList) {
        // Diffs from LogCommonRole.logCompare go to t_perm_log_diff_commrole. That table has 10
        // columns, holding role number, name, enable flag and enable description instead of the
        // cloud, app, entity and item columns.
        try {
            //差异计算
            List<LogCommonRole> list = LogCommonRole.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            //差异写入
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_commrole");
            sb.append(
                "(fid, fperm_logid, frole_number, frole_name, fenable, fop_enable_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");// 表字段
            // Ten placeholders, matched in order by the 10-element array built in the loop.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?)");// 字段参数
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogCommonRole one = list.get(i);
                String roleNumber = nullAbleStr(one.getRoleNumber());
                String roleName = nullAbleStr(one.getRoleName());
                String enable = nullAbleStr(one.getEnable());
                String enableDesc = nullAbleStr(one.getEnableDesc());
                String opDesc = nullAbleStr(one.getOpDesc());

                // The change type is again split into its getType() code and its description.
                // opDesc precedes the shared timestamp.
                obj = new Object[] {ids[i], fid, roleNumber, roleName, enable, enableDesc, opDesc, curTime,
                    one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            // 写入数据库
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        } catch (Exception e) {
            log.error("BusiRoleLogDiffHandler.saveDiffDetail_commonRole error,", e);
            // This section runs first, so a failure here means no detail rows of any section are
            // written for this log.
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }


}
