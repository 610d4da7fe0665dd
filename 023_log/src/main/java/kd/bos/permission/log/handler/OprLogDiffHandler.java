/*
 * Turns two JSON snapshots of an operation-permission change, taken before and after, into detail
 * rows in log-database tables. genLogDiff parses both snapshots and calls saveDiffDetail.
 * saveDiffDetail writes the base-info row first, then the changed directors, external users,
 * external user groups and external roles, in that order. genLogDiff then stores the after
 * snapshot's affected users and records a status for the log entry. Each writer logs and rethrows
 * its failure as a KDBizException, which stops the later steps. genLogDiff catches it and stores
 * the message as the status instead of "success", and nothing here removes rows written before the
 * failure.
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
import kd.bos.permission.log.model.LogOprDirector;
import kd.bos.permission.log.model.LogOprEvent;
import kd.bos.permission.log.model.LogOprExRole;
import kd.bos.permission.log.model.LogOprExUsr;
import kd.bos.permission.log.model.LogOprExUsrGrp;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.util.StringUtils;

public class OprLogDiffHandler implements PermLogDiffHandler {

    /**
     * This private field hides the interface's log constant inside this class, so messages go
     * under this class's logger.
     */
    private static Log log = LogFactory.getLog(OprLogDiffHandler.class);

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            LogOprEvent pre = new ObjectMapper().readValue(preImage, LogOprEvent.class);
            LogOprEvent after = new ObjectMapper().readValue(afterImage, LogOprEvent.class);
            // Diff details come first; if they fail, the affected users are never saved and
            // control jumps to the catch block.
            saveDiffDetail(fid,pre,after);
            // Affected users are read only from the after snapshot; the pre snapshot's list is
            // ignored.
            saveInfluenceUser(fid, after.getAffectUserList());
            // Reached only when both earlier steps finished without an exception.
            GenDiffService.updateHasGenDiff(fid,"success");
        } catch (Exception e) {
            log.error("OprLogDiffHandler.genLogDiff error", e);
            // The stored status is the exception's own message, which can be null for exceptions
            // that carry none, such as a parse or null-pointer failure.
            GenDiffService.updateHasGenDiff(fid,e.getMessage());
        }
    }

    /**
     * A null pre or after snapshot, or a null base info, fails here with a NullPointerException
     * that is wrapped like any other error. The base-info row is written even when nothing
     * changed, while the list tables get rows only for entries that logCompare reports.
     */
    private void saveDiffDetail(Long fid,LogOprEvent pre,LogOprEvent after) {
        try{
            LogOprInfo preBaseInfo = pre.getBaseInfo();
            LogOprInfo afterBaseInfo = after.getBaseInfo();
            // Runs before the list writers, so a base-info failure means no list rows are written
            // for this fid.
            saveDiffDetail_baseInfo(fid, preBaseInfo, afterBaseInfo);

            List<LogOprDirector> preDirectorList = pre.getDirectorList();
            List<LogOprDirector> afterDirectorList = after.getDirectorList();
            saveDiffDetail_directorList(fid, preDirectorList, afterDirectorList);

            List<LogOprExUsr> preExusrList = pre.getExusrList();
            List<LogOprExUsr> afterExusrList = after.getExusrList();
            saveDiffDetail_exusrList(fid, preExusrList, afterExusrList);

            List<LogOprExUsrGrp> preExusrgrpList = pre.getExusrgrpList();
            List<LogOprExUsrGrp> afterExusrgrpList = after.getExusrgrpList();
            saveDiffDetail_exusrgrpList(fid,preExusrgrpList,afterExusrgrpList);

            List<LogOprExRole> preExroleList = pre.getExroleList();
            List<LogOprExRole> afterExroleList = after.getExroleList();
            saveDiffDetail_exroleList(fid,preExroleList,afterExroleList);
        }catch (Exception ex){
            log.error("OprLogDiffHandler.saveDiffDetail error,",ex);
            throw new KDBizException(new ErrorCode("0",ex.getMessage()));
        }
    }

    /**
     * LogOprExRole.logCompare decides which roles count as changed and sets their change type;
     * this method only turns each returned entry into one row of t_perm_log_diff_oprexrole.
     */
    private void saveDiffDetail_exroleList(Long fid, List<LogOprExRole> preList, List<LogOprExRole> afterList) {
        try{
            List<LogOprExRole> list = LogOprExRole.logCompare(preList, afterList);
            // A null or empty comparison result returns before any ID is generated or SQL is run,
            // so unchanged role lists leave no trace.
            if(CollectionUtils.isEmpty(list)){
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_oprexrole");
            sb.append("(fid, fperm_logid, frole_id, frole_number, frole_name, frole_remark, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?)");

            int size = list.size();
            // One generated id per row; ids[i] is paired with list entry i, so both arrays must
            // keep the same size and order.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            // All rows of one batch share the same creation time.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj= null;
            for(int i = 0; i<size; i++){
                LogOprExRole one = list.get(i);

                // nullAbleStr turns null text into "", so these columns receive empty strings
                // rather than NULL.
                String roleId = nullAbleStr(one.getRoleId());
                String roleNumber = nullAbleStr(one.getRoleNumber());
                String roleName = nullAbleStr(one.getRoleName());
                String roleRemark = nullAbleStr(one.getRoleRemark());
                String opDesc = nullAbleStr(one.getOpDesc());

                // The ten values must follow the column list above in the same order. A null
                // change type would throw here and abort the whole batch.
                obj= new Object[]{ids[i], fid, roleId, roleNumber, roleName, roleRemark, opDesc, curTime,
                        one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            // syncInsert receives the parameter rows together with the batch-size constant and the
            // log route.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        }catch (Exception e){
            log.error("OprLogDiffHandler.saveDiffDetail_exroleList error,",e);
            throw new KDBizException(new ErrorCode("0",e.getMessage()));
        }
    }

    /**
     * Same steps as the external-role writer, but it targets t_perm_log_diff_oprexusgr and records
     * user groups.
     */
    private void saveDiffDetail_exusrgrpList(Long fid, List<LogOprExUsrGrp> preList, List<LogOprExUsrGrp> afterList) {
        try{
            List<LogOprExUsrGrp> list = LogOprExUsrGrp.logCompare(preList, afterList);
            if(CollectionUtils.isEmpty(list)){
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_oprexusgr");
            sb.append("(fid, fperm_logid, fusrgrp_id, fusrgrp_number, fusrgrp_name, fusrgrp_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?)");

            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj= null;
            for(int i = 0; i<size; i++){
                LogOprExUsrGrp one = list.get(i);

                // The group id is not passed through nullAbleStr, so a null id reaches the insert
                // as null while the text fields become "".
                String usrGrpNumber = nullAbleStr(one.getUsrGrpNumber());
                String usrGrpName = nullAbleStr(one.getUsrGrpName());
                String usrGrpDesc = nullAbleStr(one.getUsrGrpDesc());
                String opDesc = nullAbleStr(one.getOpDesc());

                // The ten values match the ten columns in order, with fusrgrp_id taking
                // getUsrGrpId() unchanged.
                obj= new Object[]{ids[i], fid, one.getUsrGrpId() , usrGrpNumber, usrGrpName, usrGrpDesc, opDesc, curTime,
                        one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        }catch (Exception e){
            log.error("OprLogDiffHandler.saveDiffDetail_exusrgrpList error,",e);
            throw new KDBizException(new ErrorCode("0",e.getMessage()));
        }
    }

    /**
     * Writes the changed external users that LogOprExUsr.logCompare returns, one row per entry,
     * into a fifteen-column table.
     */
    private void saveDiffDetail_exusrList(Long fid, List<LogOprExUsr> preList, List<LogOprExUsr> afterList) {
        try{
            List<LogOprExUsr> list = LogOprExUsr.logCompare(preList, afterList);
            if(CollectionUtils.isEmpty(list)){
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_oprexusr");
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, femail, fposition, forgid, forg_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj= null;
            for(int i = 0; i<size; i++){
                LogOprExUsr one = list.get(i);

                // Field names do not match column names one to one: userTrueName goes to fname,
                // userNumber to fnumber and userName to fuser_name.
                String userTrueName = nullAbleStr(one.getUserTrueName());
                String userNumber = nullAbleStr(one.getUserNumber());
                String userName = nullAbleStr(one.getUserName());
                String phone = nullAbleStr(one.getPhone());
                String email = nullAbleStr(one.getEmail());
                String position = nullAbleStr(one.getPosition());
                String orgName = nullAbleStr(one.getOrgName());
                String opDesc = nullAbleStr(one.getOpDesc());

                // The user id and org id are passed unchanged and may be null, while every text
                // value has already been made non-null.
                obj= new Object[]{ids[i], fid, one.getUserId(), userTrueName, userNumber, userName, phone, email,
                        position, one.getOrgId(), orgName, opDesc, curTime,
                        one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        }catch (Exception e){
            log.error("OprLogDiffHandler.saveDiffDetail_exusrList error,",e);
            throw new KDBizException(new ErrorCode("0",e.getMessage()));
        }
    }

    /**
     * Same shape as the external-user writer. Director rows go to t_perm_log_diff_oprdirect, with
     * fdirector_name, fdirector_number and fdirector_username in place of fname, fnumber and
     * fuser_name.
     */
    private void saveDiffDetail_directorList(Long fid, List<LogOprDirector> preList, List<LogOprDirector> afterList) {
        try{
            List<LogOprDirector> list = LogOprDirector.logCompare(preList, afterList);
            if(CollectionUtils.isEmpty(list)){
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_oprdirect");
            sb.append("(fid, fperm_logid, fdirector_id, fdirector_name, fdirector_number, fdirector_username, fphone, femail, fposition, forgid, forg_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj= null;
            for(int i = 0; i<size; i++){
                LogOprDirector one = list.get(i);

                String directorName = nullAbleStr(one.getDirectorName());
                String directorNumber = nullAbleStr(one.getDirectorNumber());
                String directorUsername = nullAbleStr(one.getDirectorUsername());
                String phone = nullAbleStr(one.getPhone());
                String email = nullAbleStr(one.getEmail());
                String position = nullAbleStr(one.getPosition());
                String orgName = nullAbleStr(one.getOrgName());
                String opDesc = nullAbleStr(one.getOpDesc());

                // Fifteen values for fifteen placeholders; the order here, not the variable names,
                // decides which column gets which value.
                obj= new Object[]{ids[i], fid, one.getDirectorId(), directorName, directorNumber, directorUsername,
                        phone, email, position, one.getOrgId(), orgName, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        }catch (Exception e){
            log.error("OprLogDiffHandler.saveDiffDetail_directorList error,",e);
            throw new KDBizException(new ErrorCode("0",e.getMessage()));
        }
    }

    /**
     * Always inserts exactly one row and does no comparison. The cloud, app and entity columns
     * hold a single merged value, while the nine operation fields are stored twice, before in the
     * plain columns and after in the _after columns. That gives 27 values: id, fid, six context
     * fields, nine before, nine after and the time.
     */
    private void saveDiffDetail_baseInfo(Long fid, LogOprInfo pre, LogOprInfo after) {
        try{
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_oprinfo");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fname, foperation, foperation_key, foperation_type, fispublic, fispreset, frule, foperationrule_objid, fobjenabled, ");
            sb.append("fname_after, foperation_after, foperation_key_after, foperation_type_after, fispublic_after, fispreset_after, frule_after, foperationrule_objid_after, fobjenabled_after, fcreate_time)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            // syncInsert takes a list of rows, so the single row is wrapped in a list of size one.
            List<Object[]> paramList = new ArrayList<>(1);
            LocalDateTime curTime = LocalDateTime.now();

            // A null pre object throws here. Converting to "" first means the emptiness test below
            // treats null and "" alike.
            String preCloudId = nullAbleStr(pre.getCloudId());
            String preCloudName = nullAbleStr(pre.getCloudName());
            String preAppId = nullAbleStr(pre.getAppId());
            String preAppName = nullAbleStr(pre.getAppName());
            String preEntityId = nullAbleStr(pre.getEntityId());
            String preEntityName = nullAbleStr(pre.getEntityName());

            String afterCloudId = nullAbleStr(after.getCloudId());
            String afterCloudName = nullAbleStr(after.getCloudName());
            String afterAppId = nullAbleStr(after.getAppId());
            String afterAppName = nullAbleStr(after.getAppName());
            String afterEntityId = nullAbleStr(after.getEntityId());
            String afterEntityName = nullAbleStr(after.getEntityName());

            // The pre value wins when it is non-empty; otherwise the after value is used. For
            // example, a pre cloudId of "" with an after cloudId of "X" stores "X".
            String cloudId = nullAbleStr(StringUtils.isEmpty(preCloudId)? afterCloudId:preCloudId);
            String cloudName = nullAbleStr(StringUtils.isEmpty(preCloudName)? afterCloudName:preCloudName);
            String appId = nullAbleStr(StringUtils.isEmpty(preAppId)? afterAppId:preAppId);
            String appName = nullAbleStr(StringUtils.isEmpty(preAppName)? afterAppName:preAppName);
            String entityId = nullAbleStr(StringUtils.isEmpty(preEntityId)? afterEntityId:preEntityId);
            String entityName = nullAbleStr(StringUtils.isEmpty(preEntityName)? afterEntityName:preEntityName);

            // These pre values are stored as they are, even when they equal the after values.
            String name = nullAbleStr(pre.getName());
            String operation = nullAbleStr(pre.getOperation());
            String operationKey = nullAbleStr(pre.getOperationKey());
            String operationType = nullAbleStr(pre.getOperationType());
            String publicYesOrNo = nullAbleStr(pre.getPublicYesOrNo());
            String presetYesOrNo = nullAbleStr(pre.getPresetYesOrNo());
            String ruleText = nullAbleStr(pre.getRuleText());
            String operationRuleObjId = nullAbleStr(pre.getOperationRuleObjId());
            String objenabled = nullAbleStr(pre.getObjenabled());

            String afterName = nullAbleStr(after.getName());
            String afterOperation = nullAbleStr(after.getOperation());
            String afterOperationKey = nullAbleStr(after.getOperationKey());
            String afterOperationType = nullAbleStr(after.getOperationType());
            String afterPublicYesOrNo = nullAbleStr(after.getPublicYesOrNo());
            String afterPresetYesOrNo = nullAbleStr(after.getPresetYesOrNo());
            String afterRuleText = nullAbleStr(after.getRuleText());
            String afterOperationRuleObjId = nullAbleStr(after.getOperationRuleObjId());
            String afterObjenabled = nullAbleStr(after.getObjenabled());

            // The array order must match the column list: the nine after values follow objenabled,
            // and curTime comes last.
            Object[] obj= {ID.genLongId(), fid, cloudId, cloudName, appId, appName, entityId, entityName, name, operation,
                    operationKey, operationType, publicYesOrNo, presetYesOrNo, ruleText, operationRuleObjId, objenabled,
                    afterName, afterOperation, afterOperationKey, afterOperationType, afterPublicYesOrNo, afterPresetYesOrNo,
                    afterRuleText, afterOperationRuleObjId, afterObjenabled,curTime};
            paramList.add(obj);
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        }catch (Exception e){
            log.error("OprLogDiffHandler.saveDiffDetail_baseInfo error,",e);
            throw new KDBizException(new ErrorCode("0",e.getMessage()));
        }
    }


}
