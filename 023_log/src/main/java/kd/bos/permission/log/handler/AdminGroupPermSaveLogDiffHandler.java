/*
 * Turns the before and after JSON images of an admin-group permission save into diff rows in the
 * log database. genLogDiff parses both images and writes diff rows for five categories in turn:
 * function permissions, business units, admin orgs, admin-org users and apps. It then records the
 * affected users from the after image and stores the outcome on the log entry through
 * GenDiffService. Four categories compare their lists with the model's logCompare and batch-insert
 * one row per returned entry, keyed back to the log id fid; admin orgs are compared and written by
 * LogAdmOrg.logCompareMutiThread. Helper failures surface as KDBizException and become the stored
 * status message instead of escaping genLogDiff.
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
import kd.bos.permission.log.model.LogAdmOrg;
import kd.bos.permission.log.model.LogAdmOrgUser;
import kd.bos.permission.log.model.LogAdminGroupPermSave;
import kd.bos.permission.log.model.LogApp;
import kd.bos.permission.log.model.LogBusiUnit;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.service.GenDiffService;

public class AdminGroupPermSaveLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(AdminGroupPermSaveLogDiffHandler.class);

	/**
	 * Diff rows and affected users are written before the status is set to "success", so that
	 * status means both steps finished. Any exception instead stores its message as the status and
	 * is not rethrown, so callers cannot tell failure from the return.
	 */
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try {
			// A fresh ObjectMapper is used per image; a malformed image throws here, before any
			// diff row is written.
			LogAdminGroupPermSave pre = new ObjectMapper().readValue(preImage, LogAdminGroupPermSave.class);
			LogAdminGroupPermSave after = new ObjectMapper().readValue(afterImage, LogAdminGroupPermSave.class);
			this.saveDiffDetail(fid, pre, after);
			// Affected users come only from the after image; saveInfluenceUser is inherited from
			// PermLogDiffHandler.
			this.saveInfluenceUser(fid, after.getAffectUserList());
			GenDiffService.updateHasGenDiff(fid, "success");
		} catch (Exception e) {
			log.error("AdminGroupPermSaveLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}

	/**
	 * The categories run in a fixed order and share the same fid. An exception in one skips the
	 * remaining ones and is logged, then rethrown as a KDBizException with code "0" carrying the
	 * caught message, which genLogDiff then stores.
	 */
	private void saveDiffDetail(Long fid, LogAdminGroupPermSave pre, LogAdminGroupPermSave after) {
		try {
			List<LogFuncPerm> preFuncPermList = pre.getFuncPermList();
			List<LogFuncPerm> afterFuncPermList = after.getFuncPermList();
			this.saveDiffDetail_funcPerm(fid, preFuncPermList, afterFuncPermList);
			List<LogBusiUnit> preBusiUnitList = pre.getBusiUnitList();
			List<LogBusiUnit> afterBusiUnitList = after.getBusiUnitList();
			this.saveDiffDetail_busiUnit(fid, preBusiUnitList, afterBusiUnitList);
			List<LogAdmOrg> preAdmOrgList = pre.getAdmOrgList();
			List<LogAdmOrg> afterAdmOrgList = after.getAdmOrgList();
			this.saveDiffDetail_admOrg(fid, preAdmOrgList, afterAdmOrgList);
			List<LogAdmOrgUser> preAdmOrgUserList = pre.getAdmOrgUserList();
			List<LogAdmOrgUser> afterAdmOrgUserList = after.getAdmOrgUserList();
			this.saveDiffDetail_admOrgUser(fid, preAdmOrgUserList, afterAdmOrgUserList);
			List<LogApp> preAppList = pre.getAppList();
			List<LogApp> afterAppList = after.getAppList();
			this.saveDiffDetail_app(fid, preAppList, afterAppList);
		} catch (Exception ex) {
			log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail error,", ex);
			throw new KDBizException(new ErrorCode("0", ex.getMessage()));
		}
	}

	private void saveDiffDetail_app(Long fid, List<LogApp> preList, List<LogApp> afterList) {
		try {
			// logCompare produces the entries to record; when its result is empty, no SQL is built
			// and nothing is inserted.
			List<LogApp> list = LogApp.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_app");
			sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			// One generated id per entry, consumed by index, so ids[i] stays paired with
			// list.get(i); for example, 3 entries give 3 ids and 3 parameter rows.
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			// Taken once before the loop, so every row inserted by this call shares the same
			// fcreate_time.
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i=0; i<size; i++) {
				LogApp one = list.get(i);
				String cloudId = nullAbleStr(one.getCloudId());
				String cloudName = nullAbleStr(one.getCloudName());
				String appId = nullAbleStr(one.getAppId());
				String appName = nullAbleStr(one.getAppName());
				String opDesc = nullAbleStr(one.getOpDesc());
				// Values follow the column order above, with fid bound to fperm_logid. A null
				// getDataChangeType() throws NullPointerException, which the catch turns into
				// KDBizException.
				obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, appName, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
				paramList.add(obj);
			}
			// Inserted synchronously on the log route, in batches sized by
			// PermHelperConst.SQL_INSERT_BATCH_NUM_5000.
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
		} catch (Exception e) {
			log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_app error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * Same pattern as the app helper, against t_perm_log_diff_admorgusr with 12 columns and 12
	 * placeholders. Adding a column means changing the column list, the placeholder count and the
	 * value array together.
	 */
	private void saveDiffDetail_admOrgUser(Long fid, List<LogAdmOrgUser> preList, List<LogAdmOrgUser> afterList) {
		try {
			List<LogAdmOrgUser> list = LogAdmOrgUser.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_admorgusr");
			sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, femail, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i=0; i<size; i++) {
				LogAdmOrgUser one = list.get(i);
				String trueName = nullAbleStr(one.getTrueName());
				String userNumber = nullAbleStr(one.getUserNumber());
				String userName = nullAbleStr(one.getUserName());
				String phone = nullAbleStr(one.getPhone());
				String email = nullAbleStr(one.getEmail());
				String opDesc = nullAbleStr(one.getOpDesc());
				// getUserId is bound as returned, without nullAbleStr; the true name fills fname
				// and the user number fills fnumber.
				obj = new Object[]{ids[i], fid, one.getUserId(), trueName, userNumber, userName, phone, email, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
		} catch (Exception e) {
			log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_admOrgUser error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * There is no compare list or insert here: LogAdmOrg.logCompareMutiThread receives fid and
	 * handles both. With no try block here, its exceptions go straight to saveDiffDetail's catch.
	 */
	private void saveDiffDetail_admOrg(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
		LogAdmOrg.logCompareMutiThread(fid, preList, afterList);
	}

	/**
	 * Same pattern for business units, with 9 columns; the unit id is bound as returned, while
	 * number, name and description go through nullAbleStr.
	 */
	private void saveDiffDetail_busiUnit(Long fid, List<LogBusiUnit> preList, List<LogBusiUnit> afterList) {
		try {
			List<LogBusiUnit> list = LogBusiUnit.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_busiunit");
			sb.append("(fid, fperm_logid, fbusiunit_id, fbusiunit_number, fbusiunit_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i=0; i<size; i++) {
				LogBusiUnit one = list.get(i);
				String busiUnitNumber = nullAbleStr(one.getBusiUnitNumber());
				String busiUnitName = nullAbleStr(one.getBusiUnitName());
				String opDesc = nullAbleStr(one.getOpDesc());
				obj = new Object[]{ids[i], fid, one.getBusiUnitId(), busiUnitNumber, busiUnitName, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
		} catch (Exception e) {
			log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_busiUnit error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * Same pattern for function permissions, with 14 columns covering cloud, app, entity and
	 * permission item, each as an id plus a name.
	 */
	private void saveDiffDetail_funcPerm(Long fid, List<LogFuncPerm> preList, List<LogFuncPerm> afterList) {
		try {
			List<LogFuncPerm> list = LogFuncPerm.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_funcperm");
			sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i=0; i<size; i++) {
				LogFuncPerm one = list.get(i);
				String cloudId = nullAbleStr(one.getCloudId());
				String cloudName = nullAbleStr(one.getCloudName());
				String appId = nullAbleStr(one.getAppId());
				String appName = nullAbleStr(one.getAppName());
				String entityId = nullAbleStr(one.getEntityId());
				String entityName = nullAbleStr(one.getEntityName());
				String permItemId = nullAbleStr(one.getPermItemId());
				String permItemName = nullAbleStr(one.getPermItemName());
				// Unlike the other helpers, opDesc is bound straight from getOpDesc() without
				// nullAbleStr.
				obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName,
						one.getOpDesc(), curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
		} catch (Exception e) {
			log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_funcPerm error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
}
