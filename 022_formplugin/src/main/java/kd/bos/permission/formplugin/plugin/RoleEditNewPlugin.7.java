package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 角色编辑界面
 *
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin,TreeNodeQueryListener {
	private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = getModel();
		if(e.isCheckDataChange() && model.getDataChanged()){
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditNewPlugin_16", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			// The close is held back while the prompt is open; a Yes answer arrives in
			// confirmCallBack as "continue_close", which closes the form.
			e.setCancel(true);
		}

		if(getView().getParentView()!=null){
			// This runs before the checks below, so the parent's copy_role_id param is removed
			// even when this close is cancelled.
			getView().getParentView().getFormShowParameter().getCustomParams().remove("copy_role_id");
		}

		String roleId = (String)getModel().getDataEntity().getPkValue();
		//若已打开分配用户页面，提示先关闭后再操作
		String parentViewPageId = getPageCache().get("parentViewPageId");
		// The ids are built from the role id, a fixed tag and the page id cached by
		// setParentViewIdToCache. They find the open assign pages only if those pages were opened
		// under the same pattern.
		String assignOrgUserPageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
		String assignUserOrgPageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
		IFormView assignOrgUserFv = getView().getView(assignOrgUserPageId);
		IFormView assignUserOrgFv = getView().getView(assignUserOrgPageId);
		// Open assign pages block the close only in edit status.
		boolean isEdit = getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
		if(isEdit && (assignOrgUserFv!=null || assignUserOrgFv!=null)){
			// At least one of the two views is non-null here, so one of the two getEntityId calls
			// always has a view.
			String entityId = assignOrgUserFv==null ? assignUserOrgFv.getEntityId() : assignOrgUserFv.getEntityId();
			String entityName = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
			this.getView().showMessage(ResManager.loadKDString("已打开“%s“页签，请先关闭后再进行操作", "RoleEditNewPlugin_23", "bos-permission-formplugin", new Object[]{entityName}));
			e.setCancel(true);
			return;
		}

		//父级界面的子页面计数减一
		IFormView parentView = getView().getParentView();
		if(parentView!=null){
			String childPageCount = parentView.getPageCache().get("childPageCount");
			// If the parent never stored a count, there is nothing to decrement.
			if(childPageCount==null){
				return;
			}
			// There is no lower bound on the count; for example, "1" becomes "0" and "0" becomes
			// "-1".
			int count = Integer.parseInt(childPageCount) - 1;
			getView().getParentView().getPageCache().put("childPageCount",String.valueOf(count));
		}

	}

	/**
	 * 设置parentView 到缓存上
	 */
	private void setParentViewIdToCache() {
		if(getView().getParentView()!=null){
			String parentViewPageId = getView().getParentView().getPageId();
			this.getPageCache().put("parentViewPageId", parentViewPageId);
		}else{
			// With no parent, the own page id is cached instead, so the page ids built in
			// beforeClosed still get a suffix.
			String curViewPageId = getView().getPageId();
			this.getPageCache().put("parentViewPageId", curViewPageId);
		}
	}

	/**
	 * 判断数据规则是显示老的，还是显示新的
	 */
	private void showOldOrNewDataRule() {
		//有老的数据规则时只显示老的数据规则，否则显示新的数据规则
		getView().setVisible(hasEnableOldDataRule,new String[]{"tabpage_dataperm"});
		// Exactly one of the two data permission tabs is visible at a time.
		getView().setVisible(!hasEnableOldDataRule,new String[]{"tabpage_datarules"});
	}

	/**
	 * 加载设置值-字段权限-数据权限
	 *
	 */
	@SuppressWarnings("unchecked")
	private void loadSetupInfo() {
		// 字段权限-实体
		List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();
		// 数据权限-业务单据
		List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();
		permPageCacheUtil.put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
		permPageCacheUtil.put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));

		refreshFieldPermList("tree_fieldperm");
	}

	private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {
		allFuncPermTreeView.deleteAllNodes();
		dataRuleTreeView.deleteAllNodes();
		dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
		if (includeAll) {
			allFuncPermTreeUtil.initTree(true);
		} else {
			String filterAppNumsStr = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");

			List<String> filterAppIds = new ArrayList<>();
			// BASE and SCP count as no custom filter; only bizAppId then limits the tree.
			if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("BASE") && !filterAppNumsStr.equals("SCP")) {
				if (filterAppNumsStr.contains(",")) {
					// For a list such as "a,,b", the empty entry is skipped and the others are
					// trimmed.
					List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
					for (String filterAppNum : filterAppNums) {
						if (StringUtils.isEmpty(filterAppNum)) {
							continue;
						}
						filterAppNum = filterAppNum.trim();
						String filterAppId = "";
						try {
							filterAppId = AppMetadataCache.getAppInfo(filterAppNum).getId();
						} catch (Exception e) {
							logger.error("自定义的过滤应用编码有误：", e);
							continue;
						}
						filterAppIds.add(filterAppId);
					}
				} else {
					String filterAppId = "";
					try {
						filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr).getId();
					} catch (Exception e) {
						logger.error("自定义的过滤应用编码有误：", e);
					}
					// If the lookup failed, an empty id is added here, and the loop below skips
					// it.
					filterAppIds.add(filterAppId);
				}
			}
			if (StringUtils.isNotEmpty(bizAppId)) {
				filterAppIds.add(bizAppId);
			}
			Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());

			TreeNode rootNode = allFuncPermTreeUtil.createRootNode();
			Map<String, String> allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			for (String filterAppId : filterAppIds) {
				if (StringUtils.isEmpty(filterAppId)) {
					continue;
				}
				filterAppId = filterAppId.trim();

				String bizCloudId = queryCloudIdByAppId(filterAppId);
				// Set.add is true only the first time, so each cloud node is added once even when
				// several apps share a cloud.
				if (hasAddBizCloudId.add(bizCloudId)) {
					allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
				}
				allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
				allFuncPermTreeUtil.addEntityNode(filterAppId, allEntNumAndNameMap);

				allFuncPermTreeView.expand(bizCloudId + "#cloud");
				allFuncPermTreeView.expand(filterAppId + "#app");
			}
			allFuncPermTreeView.expand(rootNode.getId());
		}
	}

	private void refreshLeftTree() {
		DynamicObject bizApp = (DynamicObject)getModel().getValue("bizdomain");
		if (bizApp!=null) {
			String bizAppId = bizApp.getString("id");
			bizAppId=getOriginalAppId(bizAppId);
			refreshAllFuncTreeView(bizAppId, false);
		} else {
			// With no app selected, the full function tree is built.
			refreshAllFuncTreeView(null, true);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void loadPermInfo() {
		String roleId = (String)getModel().getDataEntity().getPkValue();
		// A new role has no key yet. When it is a copy, the source role's permissions are loaded
		// instead.
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String)getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		userFuncPermTreeUtil.loadRolePermFromDB(roleId);
		PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
	}

	private boolean ifSetCustomAppNumFilter() {
		String FormShowParam_appNum_result = permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(FormShowParam_appNum_result) && !"BASE".equals(FormShowParam_appNum_result) && !"SCP".equals(FormShowParam_appNum_result)) {
			return true;
		}

		return false;
	}

	/**
	 * 加载基础信息页
	 * 设置角色分页能选择哪些应用
	 * 设置分配“用户-组织”时，标题的显示
	 * 可选应用的类型固定为0
	 */
	@Override
	protected void loadBaseInfo() {
		FormShowParameter fsp = getView().getFormShowParameter();
		String selRoleGroup = (String)fsp.getCustomParam("selRoleGroup");
		boolean iscopy = false;
		// If the key is absent, the form is not a copy.
		if (fsp.getCustomParams().containsKey("iscopy")) {
			iscopy = (Boolean)fsp.getCustomParam("iscopy");
		}
		if (fsp.getStatus() == OperationStatus.ADDNEW) {
			getModel().setValue("group", selRoleGroup);
			if (iscopy) {
				// A copy is never a system role, and it takes the role type of its source role.
				getModel().setValue("issystem", Boolean.valueOf(false));

				String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
				if(StringUtils.isNotEmpty(copyRoleId)) {
					DynamicObject roleType = BusinessDataServiceHelper.loadSingleFromCache("perm_role", "roletype",
							new QFilter[]{new QFilter("id", "=", copyRoleId)});

					getModel().setValue("roletype", roleType.get("roletype"));
				}
			} else {
				// A new role that is not a copy defaults to role type "1".
				getModel().setValue("roletype", "1");
			}
		}

		//设置能被分配权限角色的应用
		BasedataEdit bde = (BasedataEdit)getControl("bizdomain");
		QFilter qf = new QFilter("deploystatus", "=", "2");
		QFilter qf2 = new QFilter("visible", "=", "1");
		qf = qf.and(qf2);

		boolean ifSetCustomAppNumFilter = false;
		String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
		// For a comma list, only the first app number is used. For example, "a,b" gives "a".
		if (ifSetCustomAppNumFilter() && filterAppNumsStr.contains(",")) {
			List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
			if (!CollectionUtils.isEmpty(filterAppNums)) {
				filterAppNumsStr = filterAppNums.get(0);
			}
		}
		// With a custom app filter, the bizdomain choices narrow to that one app. Otherwise they
		// narrow to the admin's cached app range, if there is one.
		if (ifSetCustomAppNumFilter()) {
			ifSetCustomAppNumFilter = true;
			QFilter qf3 = new QFilter("number", "=", filterAppNumsStr);
			qf = qf.and(qf3);
		} else {
			QFilter adminChargeAppQFilter = getAdminChargeAppQFilter();
			if (adminChargeAppQFilter != null) {
				qf = qf.and(adminChargeAppQFilter);
			}
		}

		qf.and(new QFilter("type", "=", "0"));
		bde.setQFilter(qf);

		//设置新窗口的应用默认值并且不可编辑
		Object bizAppObj = getModel().getValue("bizdomain");
		// The app is preset and locked only when the field is still empty.
		if (bizAppObj == null && ifSetCustomAppNumFilter) {
			getModel().setValue("bizdomain", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
			getView().setEnable(Boolean.FALSE, new String[]{"bizdomain"});
		}

		String fsp_dim2user = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
		String fsp_user2dim = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
		// In single-org mode, only the org-to-user button is shown. It gets a default caption when
		// none is passed, and a fixed width of 75px.
		if (isSingleOrg) {
			if (StringUtils.isEmpty(fsp_dim2user)) {
				fsp_dim2user = ResManager.loadKDString("分配用户", "RoleEditNewPlugin_25", "bos-permission-formplugin", new Object[0]);
			}

			Map<String, Object> captionInfo1 = new HashMap(4);
			captionInfo1.put("text", new LocaleString(fsp_dim2user));
			captionInfo1.put("w", new LocaleString("75px"));
			getView().updateControlMetadata("baritem_org2user", captionInfo1);

			getView().setVisible(Boolean.FALSE, new String[]{"baritem_user2org"});
		} else {
			if (StringUtils.isNotEmpty(fsp_dim2user)) {
				Map<String, Object> captionInfo1 = new HashMap(4);
				captionInfo1.put("text", new LocaleString(fsp_dim2user));
				getView().updateControlMetadata("baritem_org2user", captionInfo1);
			}

			if (StringUtils.isNotEmpty(fsp_user2dim)) {
				Map<String, Object> captionInfo2 = new HashMap(4);
				captionInfo2.put("text", new LocaleString(fsp_user2dim));
				getView().updateControlMetadata("baritem_user2org", captionInfo2);
			}
		}

		// The dimension type is filled only for a role that has none. An edit param wins, then the
		// first entry of FormShowParam_dimension, then DIM_ORG.
		String oldDimType = (String)getModel().getValue("dimtypeid_id");
		if (StringUtils.isEmpty(oldDimType)) {
			String ctrlType = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
			if (StringUtils.isNotEmpty(ctrlType)) {
				String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
				// Index 2 of the getSuitableDimType result is the value stored in dimtypeid.
				ctrlType = suitableDimType[2];
			} else {

				ctrlType = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
				if (StringUtils.isNotEmpty(ctrlType)) {
					String[] ctrlTypes = ctrlType.split(",");
					String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlTypes[0]);
					ctrlType = suitableDimType[2];
				} else {

					ctrlType = "DIM_ORG";
				}
			}

			getModel().setValue("dimtypeid", ctrlType);
		}

		String fsp_roleType_mustInput = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_roleType_mustInput");
		if (StringUtils.isNotEmpty(fsp_roleType_mustInput)) {
			((FieldEdit)getView().getControl("roletype")).setMustInput(true) ;
		}

		String fsp_hide_fieldpermTab = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
		String fsp_hide_datapermTab = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
		if (StringUtils.isNotEmpty(fsp_hide_fieldpermTab)) {
			getView().setVisible(Boolean.FALSE, new String[]{"tabpage_fieldperm"});
		}
		if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
			getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
		}

		String fsp_hide_chkIncludeAll = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_checkIncludeAll");
		if (StringUtils.isNotEmpty(fsp_hide_chkIncludeAll)) {
			getView().setVisible(Boolean.FALSE, new String[]{"chkincludeall"});
		}

		// Without an id in the params the role is new, so there is nothing to delete.
		String id = (String)getView().getFormShowParameter().getCustomParams().get("id");
		if (StringUtils.isEmpty(id)) {
			getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});
		} else {
			bizAppObj = getModel().getValue("bizdomain");
			if (bizAppObj == null) {
				if (ifSetCustomAppNumFilter) {
					getModel().setValue("bizdomain", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
					getView().setEnable(Boolean.FALSE, new String[]{"bizdomain"});
				}
			} else {

				if (StringUtils.isEmpty(permPageCacheUtil.get("FormShowParam_appNum"))) {
					// This stores the role's app number when none was passed. Later calls to
					// ifSetCustomAppNumFilter then see it unless it is BASE or SCP.
					permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) bizAppObj).getString("number"));
				}
			}
		}
	}

	private QFilter getAdminChargeAppQFilter() {
		QFilter result = null;
		String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
		if( StringUtils.isNotEmpty(filterAppIdRangeCache) ) {
			List<String> filterAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
			// Returns null when the cache is empty or the list is empty; the caller then adds no
			// app restriction.
			if (filterAppIds != null && !filterAppIds.isEmpty()) {
				result = new QFilter("id", "in", filterAppIds);
			}
		}

		return result;
	}


	/**
	 * 删除角色
	 *
	 */
	@SuppressWarnings("unchecked")
	protected void deleteRole() {
		DynamicObject role = getModel().getDataEntity();

		String roleId = (String)role.getPkValue();
		String name = (String)role.get("name");
		String number = (String)role.get("number");
		boolean result = deleteRoleById(roleId);

		// The log entry is written only when deleteRoleById reports success.
		if (result) {
			PermFormCommonUtil.addLog(ResManager.loadKDString("删除", "RoleEditNewPlugin_26", "bos-permission-formplugin", new Object[0]),
					ResManager.loadKDString("删除角色:", "RoleEditNewPlugin_27", "bos-permission-formplugin", new Object[0]) + name + "(id = " + roleId + ", number = " + number
							+ ResManager.loadKDString(") 成功", "RoleEditNewPlugin_28", "bos-permission-formplugin", new Object[0]),
					"perm_roleperm",null);

		}

		if (null != getView().getParentView()) {
			// The notification stays for 3000 ms.
			getView().getParentView().showSuccessNotification(AssignPermConst.getINFO_DEL_SUCCESS(), 3000);
		}

		getView().close();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// These callback ids match the ones passed to the confirm prompts; a No answer does
		// nothing.
		if (callBackId.equals("CallBackId_del")) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				deleteRole();
			}
		}  else if (callBackId.equals("continue_close")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				PermFormCommonUtil.closeClientForm(getView());
			}
		} else if (callBackId.equals("confirm_isNewRole")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				newRole();
			}
		}
	}
}
