package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 新增或编辑角色界面控制点
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
	private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

	/**
	 * 权限粒度
	 */
	private String permCtrlType;

	private EnumPermBusiType enumBusiType = null;
	private String busiFrom = "";
	private String preData = "";
	//针对数据规则，更加特殊，单独整理
	List<LogNewDataRule> preRuleList = null;
	List<LogNewDataRuleProp> prePropList = null;

	private String afterData = "";

	/**
	 * 根据角色id，删除角色以及一系对应子表记录（如角色权限、字段权限、数据权限分配等）
	 * @param roleId 角色id
	 * @return 成功删除返回true，失败返回false
	 */
	public static boolean deleteRoleById(String roleId) {
		// Runs in one transaction: any exception marks it for rollback and the method returns
		// false instead of rethrowing, so callers must check the result.
		try(TXHandle h = TX.required()) {
			try {
				DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
				//查出该角色所用到的所有字段权限方案id列表
				DynamicObject[] arrRoleFieldPerm = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id", new QFilter[]{new QFilter("role", "=", roleId)});
				List<String> forDelFieldPermId = new ArrayList(16);
				if (arrRoleFieldPerm != null) {
					for (DynamicObject dObj : arrRoleFieldPerm) {
						String fieldPermId = dObj.getString("fieldperm.id");
						forDelFieldPermId.add(fieldPermId);
					}
				}
				// The scheme delete is issued only when at least one id was collected; a role with
				// no field permissions skips it.
				if (forDelFieldPermId != null && forDelFieldPermId.size() > 0) {
					DeleteServiceHelper.delete("perm_fieldperm", new QFilter[]{new QFilter("id", "in", forDelFieldPermId)});
				}
				// Link rows go only after the schemes they point to have been deleted.
				DeleteServiceHelper.delete("perm_rolefieldperm", new QFilter[]{new QFilter("role", "=", roleId)});
				//查出该角色所用到所有数据权限方案id列表
				DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", "datapermid.id", new QFilter[]{new QFilter("role", "=", roleId)});
				List<String> forDelDataPermId = new ArrayList(16);
				if (arrRoleDataPerm != null) {
					for (DynamicObject dObj : arrRoleDataPerm) {
						String dataPermId = dObj.getString("datapermid.id");
						forDelDataPermId.add(dataPermId);
					}
				}
				if (forDelDataPermId != null && forDelDataPermId.size() > 0) {
					DeleteServiceHelper.delete("perm_dataperm", new QFilter[]{new QFilter("id", "in", forDelDataPermId)});
				}
				DeleteServiceHelper.delete("perm_roledataperm", new QFilter[]{new QFilter("role", "=", roleId)});
				// The role row is deleted last, after every table that refers to it.
				DeleteServiceHelper.delete("perm_role", new QFilter[]{new QFilter("id", "=", roleId)});
				// Cache removal happens inside the transaction, before it commits.
				removeRoleRelatedCache(roleId);
				return true;
			} catch (Exception e) {
				h.markRollback();
				return false;
			}
		}
	}

	/**
	 * @description 获取角色已设置字段权限的实体项key
	 * @return 字段实体项key（实体编码@应用id）
	 */
	private List<String> getFieldPermInfoFromDataSetUp() {
		DynamicObject currView = (DynamicObject) getModel().getDataEntity();
		String roleId = (String) currView.getPkValue();
		// A new role has no primary key yet; when the form was opened as a copy, the source role
		// id from the show parameter is used instead.
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		//已选定的字段实体项key
		List<String> tempEntityKeys = new ArrayList(10);
		String selFields = new StringBuilder("fieldperm.fieldrule.entitytype")
				.append(',').append("fieldperm.fieldrule.bizapp").toString();
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields
				, new QFilter[]{new QFilter("role", "=", roleId)});
		// Only the first link record is read, and the result is an empty list, never null, when
		// nothing is found.
		if (arrDObj != null && arrDObj.length > 0) {
			DynamicObject dObj = arrDObj[0];
			DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
			if (doc != null) {
				for (DynamicObject fieldRow : doc) {
					String tempEntityNum = fieldRow.getString("entitytype.id");
					String tempAppId = fieldRow.getString("bizapp.id");
					// Key format is entity number, "@", app id, e.g. "sal_order@app1".
					String tempEntityKey = tempEntityNum + "@" + tempAppId;
					tempEntityKeys.add(tempEntityKey);
				}
			}
		}
		return tempEntityKeys;
	}

	/**
	 * @description 获取角色已设置数据权限的实体项key
	 * @return 实体项key（实体编码@应用id），无数据权限时返回null
	 */
	private List<String> getDataPermInfoFromDataSetUp() {
		DynamicObject currView = (DynamicObject) getModel().getDataEntity();
		String roleId = (String) currView.getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		//已选定的实体项key
		List<String> tempEntityKeys = new ArrayList(10);
		//获取数据权限信息
		if (StringUtils.isEmpty(roleId)) {
			return null;
		}
		StringBuilder sbSelFields = new StringBuilder("datapermid");
		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(), new QFilter[]{new QFilter("role.id", "=", roleId)});
		if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0 || arrRoleDataPerm[0] == null) {
			return null;
		}
		int arrRoleDataPermSize = arrRoleDataPerm.length;
		List<String> dataPermIds = new ArrayList(arrRoleDataPermSize);
		String dataPermId;
		for (DynamicObject userDataPerm : arrRoleDataPerm) {
			dataPermId = userDataPerm.getString("datapermid.id");
			dataPermIds.add(dataPermId);
		}
		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ").append("entitytypelist.bizapp");
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(), new QFilter[]{new QFilter("id", "in", dataPermIds)});
		if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
			return null;
		}
		// Only the entries of the first loaded scheme are collected, even when the role links
		// several schemes.
		DynamicObject dataPerm = arrDataPerm[0];
		DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
		if (dataPermEntry == null || dataPermEntry.size() == 0) {
			return null;
		}
		for (DynamicObject dataPermEntryRow : dataPermEntry) {
			String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
			String tempAppId = dataPermEntryRow.getString("bizapp.id");
			String tempEntityKey = tempEntityNum + "@" + tempAppId;
			tempEntityKeys.add(tempEntityKey);
		}
		return tempEntityKeys;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		if (e.getSource() instanceof FormOperate) {
			opKey = ((FormOperate) e.getSource()).getOperateKey();
			if ("deleteentry".equals(opKey)) {
				// The selected field numbers are captured now, before the rows are removed, and
				// kept in the page cache for afterDoOperation, which deletes the matching field
				// permissions.
				EntryGrid eg = (EntryGrid) (Object) getControl("list_fieldperm");
				int[] selRows = eg.getSelectRows();
				// Deleting with no selected row is cancelled.
				if (selRows == null || selRows.length == 0) {
					e.setCancel(true);
					return;
				}
				int selRowsLength = selRows.length;
				List<String> forDelFields = new ArrayList(selRowsLength);
				for (int i = 0; i < selRowsLength; i++) {
					forDelFields.add((String) getModel().getValue("fieldperm_fieldnum", selRows[i]));
				}

				permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
			} else if ("save".equals(opKey)) {
				//基本信息的数据校验
				if (!validateBeforeSave()) {
					e.setCancel(true);
				} else {
					String roleId = (String) getModel().getDataEntity().getPkValue();
					if (PermCommonUtil.isEnablePermLog()) {
						// An empty primary key means the role has not been saved yet, so the log
						// records an add; otherwise a modify.
						String langStr = RequestContext.get().getLang().name();
						enumBusiType = StringUtils.isEmpty(roleId) ? EnumPermBusiType.COMMON_ROLE_ADD_SAVE :
								EnumPermBusiType.COMMON_ROLE_MODIFY_SAVE;
						busiFrom = StringUtils.isEmpty(roleId) ? ConstantsHelper.getCommonRoleAddSaveBusifrom() :
								ConstantsHelper.getCommonRoleModifySaveBusifrom();
						// The before image is kept in a field so the after-save log can pair it
						// with the after image.
						preData = PermRoleLogHelper.commRoleEventImage(roleId, langStr, false);
					}

					// The data-rule snapshot is taken whether or not permission logging is
					// enabled.
					LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, this.langStr);
					preRuleList = newDataRule.getRuleList();
					prePropList = newDataRule.getPropList();
				}
			} else if ("disable".equals(opKey) || "enable".equals(opKey)) {
				if (PermCommonUtil.isEnablePermLog()) {
					String roleId = (String) getModel().getDataEntity().getPkValue();
					String langStr = RequestContext.get().getLang().name();
					enumBusiType = "disable".equals(opKey) ?
							EnumPermBusiType.COMMON_ROLE_DISABLE :
							EnumPermBusiType.COMMON_ROLE_ENABLE;
					busiFrom = "disable".equals(opKey) ?
							ConstantsHelper.getCommonRoleDisableBusifrom() :
							ConstantsHelper.getCommonRoleEnableBusifrom();
					preData = PermRoleLogHelper.commRoleEventImage(roleId, langStr, false);
				}
			} else if ("newentry_datarule".equals(opKey)) {
				//检查是否选择了实体类
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				// A data rule can be added only while an entity node is focused in the data-rule
				// tree.
				if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
					getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
				// Flags the data rules as changed for later handling.
				getPageCache().put("datarule_change", "true");
			} else if ("newentry_bddatarule".equals(opKey)) {
				//检查是否选择了实体类
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
					getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent args) {
		super.clientCallBack(args);
		String eName = args.getName();
		if (StringUtils.isEmpty(eName)) {
			// An empty callback name returns before the loading indicator is hidden.
			return;
		}
		if ("afterLoad".equals(eName)) {
			// Loading the trees and permissions is deferred to this client round trip so the form
			// renders first; the indicator shown in sendActionReFresh is hidden below.
			refreshLeftTree();
			loadPermInfo();
			loadSetupInfo();
			setParentViewIdToCache();
			// A new role loads no stored permissions; it only gets the tree and an initialised
			// function-permission view.
			loadFieldDataAndDataPerm();
		} else if ("afterCreateNew".equals(eName)) {
			refreshLeftTree();
            userFuncPermTreeUtil.initialTreeView();
			setParentViewIdToCache();
		}
		getView().hideLoading();
	}

	/**
	 * 新建角色时，加载基本信息，并通过客户端回调加载目录树
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		loadSomeInfoToPageCache();
		loadBaseInfo();
		sendActionReFresh("afterCreateNew");
		showOldOrNewDataRule();
	}

	/**
	 * 加载又已有角色时的界面数据
	 */
	public void afterLoadData(EventObject e) {
		loadSomeInfoToPageCache();
		loadBaseInfo();
		sendActionReFresh("afterLoad");
		showOldOrNewDataRule();
	}

	/**
	 * Queues an asynchronous client action that calls back into clientCallBack with the given
	 * name, and shows the loading message that clientCallBack hides.
	 */
	private void sendActionReFresh(String afterCreateNewOrLoad) {
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		Map<String,Object> param = new HashMap<>();
		param.put("name",afterCreateNewOrLoad);
		param.put("duration",0);
		param.put("async", Boolean.TRUE);
		proxy.addAction("addClientCallBack",param);
		getView().showLoading(new LocaleString("zh_CN",ResManager.loadKDString("功能权限加载中...", "RoleEditNewPlugin_34", "bos-permission-formplugin")));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setVisible();
	}

	private void setVisible() {
		// Organisation columns are shown only when the permission granularity is "bos_org";
		// otherwise the dimension columns are shown.
		Boolean isVisible = "bos_org".equals(this.permCtrlType);
		getView().setVisible(isVisible, new String[]{"org", "orgname"});
		getView().setVisible(!isVisible, new String[]{"dim_num", "dim_name"});
		IFormView parentView = getView().getParentView();
		// Hides the title panel when the parent form was opened with the fromSwitchBizRole flag.
		if (parentView!=null&&Boolean.TRUE== parentView.getFormShowParameter().getCustomParam("fromSwitchBizRole")){//业务角色进入
			getView().setVisible(Boolean.FALSE,new String[]{"titleapanel"});
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		switch (opKey) {
			case "deleteentry":
				String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
				if (StringUtils.isEmpty(delFieldsCache)) {
					return;
				}
				// Consumes and then clears the field numbers stored in beforeDoOperation.
				List<String> forDelFeilds = (List) SerializationUtils.fromJsonString(delFieldsCache, List.class);
				delFieldPermListBySelField(forDelFeilds);
				permPageCacheUtil.remove("pageCache_temp_delField");
				break;
			case "deleteentry_datarule":
				setDataRulePageCacheByView("entryentity_datarule");
				getPageCache().put("datarule_change", "true");
				break;
			case "deleteentry_bddatarule":
				setDataRulePageCacheByView("entryentity_bddatarule");
				getPageCache().put("datarule_change", "true");
				break;
			case "newentry_bddatarule":
				showDataRuleBdFieldF7();
				break;
			case "save": {
				boolean success = e.getOperationResult().isSuccess();
				if (success) {
					// Only the first successful primary key is used; this form saves one role at a
					// time.
					String roleId = String.valueOf((Object) e.getOperationResult().getSuccessPkIds().get(0));
					try {
						// A business exception here turns the already successful operation result
						// into a failure carrying its message, and the permission log is then not
						// written.
						save(roleId);

						String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getSave();
						ready2PermLog(opKey, roleId,opbtn);
					} catch (KDBizException kdbe) {
						e.getOperationResult().setSuccess(false);
						e.getOperationResult().setMessage(ResManager.loadKDString("保存失败: %s。", "RoleEditNewPlugin_36", "bos-permission-formplugin", new Object[]{kdbe.getMessage()}));
					}
				}
				break;
			}
			case "disable": {
				boolean success = e.getOperationResult().isSuccess();
				if (success) {
					String roleId = String.valueOf((Object) e.getOperationResult().getSuccessPkIds().get(0));

					String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getDisable();


					ready2PermLog(opKey, roleId,opbtn);
				}
				break;
			}
			case "enable": {
				boolean success = e.getOperationResult().isSuccess();
				if (success) {
					String roleId = String.valueOf((Object) e.getOperationResult().getSuccessPkIds().get(0));

					String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getEnable();


					ready2PermLog(opKey, roleId,opbtn);
				}
				break;
			}
		}
	}


	/**
	 * Uses preData, busiFrom and enumBusiType set by beforeDoOperation for the same operation; the
	 * after image is taken now with the flag set to true.
	 */
	private void ready2PermLog(String opKey, String roleId,String opbtn) {
		if (PermCommonUtil.isEnablePermLog()) {
			String langStr = RequestContext.get().getLang().name();
			//获取操作后的数据
			String afterData = PermRoleLogHelper.commRoleEventImage(roleId, langStr, true);


			String roleNumber = getModel().getDataEntity().getString("number");
			String roleName = getModel().getDataEntity().getString("name");
			commRoleEvent2PermLog(opKey, opbtn, roleId, roleNumber, roleName, preData, afterData, busiFrom, enumBusiType);
		}
	}

	private void commRoleEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData, String busiFrom, EnumPermBusiType enumBusiType) {
		try {
			// The cloud id comes from the app of the show parameter, while app_id below is
			// resolved from the form number, so the two may refer to different apps.
			String appId = getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = getModel().getDataEntityType().getName();
			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from", busiFrom);
			map.put("busi_type", enumBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			map.put("app_id", appIdByFormNum);
			map.put("form_identity", formNum);

			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.commRoleEvent2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);
			List<Map<String, Object>> list = new ArrayList();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.error("RoleEditNewPlugin.commRoleEvent2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	/**
	 * 复制角色时，加载界面数据和左侧的目录树
	 */
	public void afterCopyData(EventObject e) {
		// Copying loads everything synchronously here instead of through a client callback.
		loadSomeInfoToPageCache();
		loadBaseInfo();
        refreshLeftTree();
		loadPermInfo();
		loadSetupInfo();
		showOldOrNewDataRule();
		loadFieldDataAndDataPerm();
		// Marks the page as produced by a copy for later steps to check.
		permPageCacheUtil.put("afterCopyData", "true");
	}
}
