/*
 * Turns the before and after JSON images of a role save into difference rows in the log database.
 * genLogDiff parses both images into LogRoleSave and has saveDiffDetail compare four categories in
 * turn: function permissions, field permissions, data rules and data rule properties. It then
 * passes the after image's affected users to saveInfluenceUser and records "success" through
 * GenDiffService. Each save method lets the model's logCompare build the changed entries, turns
 * every entry into one positional parameter array and sends the batch through SqlUtil.syncInsert
 * on DBRoute.log. Save errors are logged and rethrown as KDBizException, and genLogDiff stores the
 * message as the status instead.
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
import kd.bos.permission.log.model.LogFieldPerm;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.LogRoleSave;
import kd.bos.permission.log.service.GenDiffService;

/**
 * 角色变更日志生成
 */
public class CommonRoleLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(CommonRoleLogDiffHandler.class);

	/**
	 * fid is written to fperm_logid of every diff row and keys the status update. The status
	 * becomes "success" only after saveDiffDetail and saveInfluenceUser both return. An exception
	 * from parsing or from either call skips that update and stores e.getMessage() instead; this
	 * method does not remove rows that earlier steps already inserted.
	 */
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			LogRoleSave pre = mapper.readValue(preImage, LogRoleSave.class);
			LogRoleSave after = mapper.readValue(afterImage, LogRoleSave.class);
			saveDiffDetail(fid, pre, after);
			// Affected users are taken from the after image only.
			saveInfluenceUser(fid, after.getAffectUserList());
			GenDiffService.updateHasGenDiff(fid, "success");
		} catch (Exception e) {
			log.error("CommonRoleLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}

	/**
	 * The order is fixed: function, field, data rule, then data rule property rows. The first
	 * failure stops the rest, so later categories get no rows for that fid. The inner methods
	 * already throw KDBizException, which this catch logs again and wraps once more with error
	 * code "0".
	 */
	private void saveDiffDetail(Long fid, LogRoleSave pre, LogRoleSave after) {
		try {
			List<LogFuncPerm> preFuncPermList = pre.getFuncPermList();
			List<LogFuncPerm> afterFuncPermList = after.getFuncPermList();
			saveDiffDetail_funcPerm(fid, preFuncPermList, afterFuncPermList);

			List<LogFieldPerm> preFieldPermList = pre.getFiledPermList();
			List<LogFieldPerm> afterFieldPermList = after.getFiledPermList();
			saveDiffDetail_fieldPerm(fid, preFieldPermList, afterFieldPermList);

			List<LogNewDataRule> preDRList = pre.getRuleList();
			List<LogNewDataRule> afterDRList = after.getRuleList();
			saveDiffDetail_DR(fid, preDRList, afterDRList);

			List<LogNewDataRuleProp> preDRPropList = pre.getPropList();
			List<LogNewDataRuleProp> afterDRPropList = after.getPropList();
			saveDiffDetail_DRProp(fid, preDRPropList, afterDRPropList);
		} catch (Exception ex) {
			log.error("CommonRoleLogDiffHandler.saveDiffDetail error,", ex);
			throw new KDBizException(new ErrorCode("0", ex.getMessage()));
		}
	}

	/**
	 * Writes one row per changed property rule into t_perm_log_diff_newdrprop. The 19 column
	 * names, the 19 placeholders and the 19 entries of each parameter array must stay in the same
	 * order, so adding a column means changing all three.
	 */
	private void saveDiffDetail_DRProp(Long fid, List<LogNewDataRuleProp> preList, List<LogNewDataRuleProp> afterList) {
		try {
			List<LogNewDataRuleProp> list = LogNewDataRuleProp.logCompare(preList, afterList);
			// When logCompare reports no change, no ids are requested and no SQL runs.
			if (CollectionUtils.isEmpty(list)) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_newdrprop");
			sb.append(
					"(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fprop_key, fprop_name, fprop_entnum, fprop_entname, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			// ids holds one value per changed entry, and index i keeps each value in step with its
			// entry for the fid column.
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			// Taken once, so every row of this batch shares the same fcreate_time.
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogNewDataRuleProp one = list.get(i);
				// Text values pass through nullAbleStr, while the two rule ids are bound exactly
				// as the getters return them.
				String cloudId = nullAbleStr(one.getCloudId());
				String cloudName = nullAbleStr(one.getCloudName());
				String appId = nullAbleStr(one.getAppId());
				String appName = nullAbleStr(one.getAppName());
				String entityId = nullAbleStr(one.getEntityId());
				String entityName = nullAbleStr(one.getEntityName());
				String propKey = nullAbleStr(one.getPropKey());
				String propName = nullAbleStr(one.getPropName());
				String propEntNum = nullAbleStr(one.getPropEntNum());
				String propEntName = nullAbleStr(one.getPropEntName());
				String preDataRuleName = nullAbleStr(one.getPreDataRuleName());
				String afterDataRuleName = nullAbleStr(one.getAfterDataRuleName());

				// getDataChangeType() must not be null here. A null throws NullPointerException,
				// which the catch turns into KDBizException, ending the whole diff.
				obj = new Object[] { ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, propKey,
						propName, propEntNum, propEntName, one.getPreDataRuleId(), preDataRuleName,
						one.getAfterDataRuleId(), afterDataRuleName, curTime, one.getDataChangeType().getType(),
						one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			// This category passes PermHelperConst.SQL_INSERT_BATCH_NUM_5000 as the batch
			// argument, while the other three pass null.
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
		} catch (Exception e) {
			log.error("CommonRoleLogDiffHandler.saveDiffDetail_DRProp error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}

	}

	/**
	 * Follows the same pattern as the property method but with 17 columns: permission item id and
	 * name replace the property key, name and entity columns.
	 */
	private void saveDiffDetail_DR(Long fid, List<LogNewDataRule> preList, List<LogNewDataRule> afterList) {
		try {
			List<LogNewDataRule> list = LogNewDataRule.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_newdr");
			sb.append(
					"(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogNewDataRule one = list.get(i);
				String cloudId = nullAbleStr(one.getCloudId());
				String cloudName = nullAbleStr(one.getCloudName());
				String appId = nullAbleStr(one.getAppId());
				String appName = nullAbleStr(one.getAppName());
				String entityId = nullAbleStr(one.getEntityId());
				String entityName = nullAbleStr(one.getEntityName());
				String permItemId = nullAbleStr(one.getPermItemId());
				String permItemName = nullAbleStr(one.getPermItemName());
				String preDataRuleName = nullAbleStr(one.getPreDataRuleName());
				String afterDataRuleName = nullAbleStr(one.getAfterDataRuleName());

				// Positions 9 and 10 hold the permission item id and name, and the rule ids again
				// go in unchanged.
				obj = new Object[] { ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId,
						permItemName, one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(),
						afterDataRuleName, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log);
		} catch (Exception e) {
			log.error("CommonRoleLogDiffHandler.saveDiffDetail_DR error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * Field permission changes go into t_perm_log_diff_fieldperm with 16 columns. There is no
	 * before/after rule pair here: each row carries the field, its control mode with description
	 * and an operation description.
	 */
	private void saveDiffDetail_fieldPerm(Long fid, List<LogFieldPerm> preList, List<LogFieldPerm> afterList) {
		try {
			List<LogFieldPerm> list = LogFieldPerm.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_fieldperm");
			sb.append(
					"(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, ffield_name, ffield_comment, fcontrol_mode, fcontrol_modedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogFieldPerm one = list.get(i);
				String cloudId = nullAbleStr(one.getCloudId());
				String cloudName = nullAbleStr(one.getCloudName());
				String appId = nullAbleStr(one.getAppId());
				String appName = nullAbleStr(one.getAppName());
				String entityId = nullAbleStr(one.getEntityId());
				String entityName = nullAbleStr(one.getEntityName());
				String fieldName = nullAbleStr(one.getFieldName());
				String fieldComment = nullAbleStr(one.getFieldComment());
				String controlMode = nullAbleStr(one.getControlMode());
				String controlModeDesc = nullAbleStr(one.getControlModeDesc());
				String opDesc = nullAbleStr(one.getOpDesc());

				obj = new Object[] { ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, fieldName,
						fieldComment, controlMode, controlModeDesc, opDesc, curTime, one.getDataChangeType().getType(),
						one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log);
		} catch (Exception e) {
			log.error("CommonRoleLogDiffHandler.saveDiffDetail_fieldPerm error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * Function permission changes go into t_perm_log_diff_funcperm with 14 columns per row:
	 * location ids and names, permission item, operation description, time and change type.
	 */
	private void saveDiffDetail_funcPerm(Long fid, List<LogFuncPerm> preList, List<LogFuncPerm> afterList) {
		try {
			List<LogFuncPerm> list = LogFuncPerm.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_funcperm");
			sb.append(
					"(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogFuncPerm one = list.get(i);
				String cloudId = nullAbleStr(one.getCloudId());
				String cloudName = nullAbleStr(one.getCloudName());
				String appId = nullAbleStr(one.getAppId());
				String appName = nullAbleStr(one.getAppName());
				String entityId = nullAbleStr(one.getEntityId());
				String entityName = nullAbleStr(one.getEntityName());
				String permItemId = nullAbleStr(one.getPermItemId());
				String permItemName = nullAbleStr(one.getPermItemName());
				String opDesc = nullAbleStr(one.getOpDesc());

				// For example, three changed function permissions give three arrays of 14 values.
				// They share fid and curTime, and each takes its own ids[i].
				obj = new Object[] { ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId,
						permItemName, opDesc, curTime, one.getDataChangeType().getType(),
						one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log);
		} catch (Exception e) {
			log.error("CommonRoleLogDiffHandler.saveDiffDetail_funcPerm error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

}
