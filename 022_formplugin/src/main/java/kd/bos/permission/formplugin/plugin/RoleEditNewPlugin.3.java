package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.RoleEditNewConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.constant.entity.NormalConst;
import kd.bos.util.StringUtils;

/**
 * 通用角色编辑界面插件
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
	private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

	/**
	 * 删除角色,必须先保存之后才能删除
	 */
	protected void delete() {
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			this.getView().showErrorNotification(RoleEditNewConst.getINFO_CANT_DEL());
			return;
		}
		// 校验是否被业务角色引用
		String sql = "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID = ?";
		// True as soon as one business role row references this role; only the first row is read.
		Boolean isDepend = (Boolean) DB.query(DBRoute.basedata, sql, new Object[] { roleId }, rs -> {
			if (rs.next()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		});
		if (isDepend) {
			this.getView().showTipNotification(ResManager.loadKDString("当前通用角色已被业务角色引用，无法删除。",
					"RoleEditNewPlugin_2", "bos-permission-formplugin", new Object[0]));
			return;
		} else {
			DynamicObject[] queryResultArr = BusinessDataServiceHelper.load("perm_role",
					"enable,issystem", new QFilter[] { new QFilter("id", "=", roleId) });
			String enable = "";
			boolean isSys = false;
			if (queryResultArr != null && queryResultArr.length > 0) {
				enable = queryResultArr[0].getString("enable");
				isSys = queryResultArr[0].getBoolean("issystem");
			}

			// A role with no stored row keeps enable as "" and isSys as false, so it reaches the
			// delete confirmation. "0" means disabled, and disabled roles cannot be deleted.
			if (enable.equals("0")) {
				this.getView().showErrorNotification(RoleEditNewConst.getINFO_DEL_DISABLE());
			} else if (isSys) {
				this.getView().showErrorNotification(ResManager.loadKDString("预置的“通用角色”不允许删除。",
						"RoleEditNewPlugin_3", "bos-permission-formplugin", new Object[0]));
			} else {
				// Nothing is deleted here; the deletion runs when the confirmation returns with
				// the callback id "CallBackId_del".
				this.getView().showConfirm(NormalConst.getINFO_DEL(), MessageBoxOptions.OKCancel,
						ConfirmTypes.Delete, new ConfirmCallBackListener("CallBackId_del", this));
			}
		}
	}
	
	/**
	 * 根据数据权限树节点的点击事件，刷新数据级权限的过滤条件表格
	 * 
	 * @param previousFocusNodeId 上一次聚焦的节点
	 */
	protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
		if (!hasEnableOldDataRule) {
			return;
		}

		String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
		// A blank focus or a click on the node that already has focus leaves the grid untouched.
		if (focusNodeId == null || focusNodeId.trim().length() == 0 || focusNodeId.equals(previousFocusNodeId)) {
			return;
		}

		// 设置是否可以新增数据级方案的模式
		if (focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) || focusNodeId.contains("#cloud")
				|| focusNodeId.contains("#app")) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
			this.getView().showTipNotification(getMessage1(), 2000);
		} else {
			PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", true);
		}

		// 刷新数据级权限的过滤条件表格
		recordPreviousDataPerm();
		this.refreshFilterGrid();
		permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", focusNodeId);
	}

	/**
	 * 角色分配用户
	 */
	private void showRoleAssignUser(String formName, String opKey) {
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存,再将角色分配给用户。",
					"RoleEditNewPlugin_5", "bos-permission-formplugin", new Object[0]));
			return;
		}

		FormShowParameter fsp = new FormShowParameter();
		StringBuilder newPageIdStr = new StringBuilder();
		IFormView fv = null;
		String parentViewPageId = (String) this.getPageCache().get("parentViewPageId");
		// Both assignment tabs for one role use page ids of the form
		// roleId-assignOrgUser-parentPageId or roleId-assignUserOrg-parentPageId. When the other
		// kind is already open, the new tab opens read-only so only one of them can edit.
		if (opKey.equals("donothing_roleassignorguser")) {// 按角色分配组织和用户
			newPageIdStr.append(roleId).append("-assignOrgUser-").append(parentViewPageId);
			fsp.setPageId(newPageIdStr.toString());
			fv = this.getView().getView(newPageIdStr.toString());

			String anotherOnePageId = roleId + "-assignUserOrg-" + parentViewPageId;
			if (this.getView().getView(anotherOnePageId) != null) {
				fsp.setStatus(OperationStatus.VIEW);// 当这两个Tab都打开的话，只有一个Tab可以编辑赋权
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else { // 按用户分配组织和角色
			newPageIdStr.append(roleId).append("-assignUserOrg-").append(parentViewPageId);
			fsp.setPageId(newPageIdStr.toString());
			fv = this.getView().getView(newPageIdStr.toString());

			String anotherOnePageId = roleId + "-assignOrgUser-" + parentViewPageId;
			if (this.getView().getView(anotherOnePageId) != null) {
				fsp.setStatus(OperationStatus.VIEW);// 当这两个Tab都打开的话，只有一个Tab可以编辑赋权
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		}
		// An already open page is brought to the front instead of being opened again. The parent
		// view's "_submaintab_" is tried first, then the grandparent's; if neither has the tab,
		// nothing is shown.
		if (fv != null) {// 页面已存在,则直接跳到该页面
			String pageId = newPageIdStr.toString();
			Tab tab = this.getView().getParentView().getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(pageId);
				this.getView().sendFormAction(this.getView().getParentView());
			} else {
				logger.info("parentView的tab控件为null,再取上一层的View的Tab");
				tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(pageId);
					this.getView().sendFormAction(this.getView().getParentView().getParentView());
				}
			}
			return;
		}

		fsp.setCustomParam("roleId", roleId);
		fsp.setFormId(formName);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (this.getView().getParentView() != null) {
			fsp.setParentFormId(this.getView().getParentView().getFormShowParameter().getParentFormId());
			fsp.setParentPageId(this.getView().getParentView().getFormShowParameter().getParentPageId());
		}

		CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
		fsp.setCloseCallBack(callBack);
		Map<String, Object> customParams = fsp.getCustomParams();
		Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
		// Entries from this form's own custom parameters overwrite same-named ones already on the
		// new form, including the roleId set above.
		if (customParams != null) {
			customParams.putAll(originalCustParams);
		} else {
			customParams = originalCustParams;
		}
		fsp.setCustomParams(customParams);
		if (getView().getParentView() != null) {
			getView().getFormShowParameter().setParentPageId(
					getView().getParentView().getFormShowParameter().getParentPageId());
		}
		fsp.setHasRight(true);
		this.getView().showForm(fsp);
	}

	/**
	 * 检查角色属性值是否与系统中已有的角色重复
	 * 
	 * @return 是否有效
	 */
	private boolean checkRoleInfoIfValid(String roleId, String fieldKey, String info, String errNotification) {
		QFilter qfField = new QFilter(fieldKey, "=", info);
		// For a new role, any existing role with the same value is a duplicate. For a saved role,
		// keeping its own current value is always valid.
		if (StringUtils.isEmpty(roleId)) {
			boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[] { qfField });
			if (exist) {
				this.getView().showErrorNotification(errNotification);
				return false;
			}
		} else {
			QFilter qf = new QFilter("id", "=", roleId);
			boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[] { qf, qfField });
			if (!exist) {
				// The role's stored value differs from the new one, so the new value is checked
				// against every role; the recursive call with a null id does that.
				if (!checkRoleInfoIfValid(null, fieldKey, info, errNotification)) {// 同时判断一下新值是不是系统中重复
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 在保存前验证数据,是验证通过就返回true, 返回false 就验证不通过,将不会继续往下执行保存操作
	 */
	@Override
	protected boolean validateBeforeSave() {
		Object value = this.getModel().getValue("roletype");
		if (value == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”字段请至少选中一种。",
					"RoleEditNewPlugin_31", "bos-permission-formplugin", new Object[0]));
			return false;
		}
		// roletype is a comma-separated list; empty pieces are not counted, so ",1,2," gives the
		// pieces "", "1", "2" and a count of 2. At most 5 non-empty types are accepted.
		String[] types = value.toString().split(",");
		if (types != null) {
			int count = 0;
			for (String type : types) {
				if (!StringUtils.isEmpty(type)) {
					count += 1;
					if (count > 5) {
						this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。",
								"RoleEditNewPlugin_32", "bos-permission-formplugin", new Object[0]));
						return false;
					}
				}
			}
			if(count <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”请至少选中一种。",
						"RoleEditNewPlugin_33", "bos-permission-formplugin", new Object[0]));
				return false;
			}
		}

		// 判断数据规则的正确性
		EntryGrid entryGrid = this.getControl("entryentity_datarule");
		// An end index of 0 is taken as an empty grid. Every row must have both a permission item
		// and a rule; a row with either one missing, or both, blocks the save.
		if (entryGrid.getEntryData().getEndIndex() != 0) {
			DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
			for (DynamicObject object : dynamicObjects) {
				Object permitem = object.get("permitem");
				Object datarule = object.get("datarule");
				if (permitem != null && datarule == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据规则的“方案名称”不能为空。",
							"RoleEditNewPlugin_20", "bos-permission-formplugin", new Object[0]));
					return false;
				}
				if (permitem == null && datarule != null) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”不能为空。",
							"RoleEditNewPlugin_21", "bos-permission-formplugin", new Object[0]));
					return false;
				}
				if(permitem == null&&datarule == null){
					this.getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”和“方案名称”不能为空。",
							"RoleEditNewPlugin_22", "bos-permission-formplugin", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 角色基本信息保存
	 * 
	 * @return roleId
	 * @throws KDException 保存失败时抛出
	 */
	protected String saveRoleBaseInfo() throws KDException {
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		DynamicObject dObj = null;
		// A new role starts with status "C", enabled "1", and the current user and time as
		// creator. An existing role loads only the listed fields and gets the current user and
		// time as modifier.
		if (StringUtils.isEmpty(roleId)) {
			dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
			dObj.set("status", "C");
			dObj.set("enable", "1");
			dObj.set("creator", RequestContext.get().getUserId());
			dObj.set("createtime", TimeServiceHelper.now());
		} else {
			StringBuilder sbSelField = new StringBuilder("id").append(',').append("number").append(',').append("name")
					.append(',').append("bizdomain").append(',').append("roletype").append(',').append("group")
					.append(',').append("remark").append(',').append("modifier").append(',').append("modifytime")
					.append(',').append("status").append(',').append("dimtypeid");
			dObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role", sbSelField.toString());
			dObj.set("modifier", RequestContext.get().getUserId());
			dObj.set("modifytime", TimeServiceHelper.now());
		}

		String bizAppId = null;
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizdomain");
		if (bizApp != null) {
			bizAppId = (String) bizApp.getString("id");

			 // The stored bizdomain is the id returned by getOriginalAppId, not the id picked on
			 // the form.
			 bizAppId = getOriginalAppId(bizAppId);
		}

		dObj.set("number", this.getModel().getValue("number"));
		dObj.set("name", this.getModel().getValue("name"));
		dObj.set("bizdomain", bizAppId);
		dObj.set("roletype", this.getModel().getValue("roletype"));
		dObj.set("group", this.getModel().getValue("group"));
		dObj.set("remark", this.getModel().getValue("remark"));
		dObj.set("dimtypeid", this.getModel().getValue("dimtypeid"));
		OperationResult result = OperationServiceHelper.executeOperate("save", "perm_role",
				new DynamicObject[] { dObj }, null);
		List<Object> successPkIds = result.getSuccessPkIds();
		// On failure, only the first error of the first validation result is logged and thrown, as
		// "role_save_error".
		if (successPkIds == null || successPkIds.isEmpty()) {
			List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
			ValidateResult res = validateErrors.get(0);
			OperateErrorInfo errorInfo = (OperateErrorInfo) res.getAllErrorInfo().get(0);
			logger.error("通用角色基本信息保存失败：" + errorInfo.getMessage());
			throw new KDException(new ErrorCode("role_save_error", errorInfo.getMessage()), new Object[0]);
		}
		roleId = (String) successPkIds.get(0);
		this.getModel().setValue("id", roleId);
		// The number is read back from the database after the save, so the form shows the stored
		// value.
		DynamicObject roleInDB = BusinessDataServiceHelper.loadSingle("perm_role", "id, number",
				new QFilter[] { new QFilter("id", "=", roleId) });
		this.getModel().setValue("number", roleInDB.getString("number"));
		this.getView().getFormShowParameter().setCustomParam("current_role_id", roleId);

		return roleId;
	}

	/**
	 * 加载角色相关的功能权限数据
	 * 
	 * @param roleId 角色id
	 * @return 角色的功能权限数据
	 */
	@Override
	protected DynamicObject[] loadFuncPermInfo(String roleId) {
		StringBuilder sbSeletedField = new StringBuilder().append("id").append(", ").append("roleid").append(", ")
				.append("entity").append(", ").append("permitem");
		return BusinessDataServiceHelper.load("perm_roleperm", sbSeletedField.toString(),
				new QFilter[] { new QFilter("roleid", "=", roleId) });
	}

	/**
	 * 初始化页面缓存中的数据权限缓存
	 */
	@Override
	protected void initializeDataPermCache() {
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, String[]> ruleMap = null;
		// The page cache always ends up holding a JSON map; an empty or unparsable entry is
		// replaced with an empty one.
		if (StringUtils.isEmpty(jsonRuleMap)) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
		} else {

			ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
			if (ruleMap == null) {
				ruleMap = new HashMap<>();
				permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			}
		}
	}

	/**
	 * 加载数据规则树的子节点
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// The filter is rebuilt on every expansion, so a change to show_datarulesetup applies to
		// the next nodes that load.
		setDataRuleTreeUtilFilterInfo();
		dataRuleTreeUtil.queryTreeNodeChildren(e);
	}

	private void setDataRuleTreeUtilFilterInfo() {
		// 是否只显示已设置数据规则的实体
		boolean ifShowHasSetDataRule = (Boolean) this.getModel().getValue("show_datarulesetup");
		Set<String> filterAppIds = new HashSet<>();
		Set<String> filterEntityNums = new HashSet<>();
		if (ifShowHasSetDataRule) {	// 查询已设置数据规则的实体
			Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
			for (String entKey : hasSetDataRuleEntKeys) {
				if (StringUtils.isEmpty(entKey)) {
					continue;
				}

				// Keys are expected as "entityNumber@appId": the first part goes to the entity
				// filter, the second to the app filter.
				String[] entKeyArr = entKey.split("@");
				if (ArrayUtils.isEmpty(entKeyArr)) {
					continue;
				}
				// 记录实体、应用
				filterEntityNums.add(entKeyArr[0]);
				filterAppIds.add(entKeyArr[1]);
			}
		}

		// App ids are widened with every app returned by getAllExtAppIds for them. When the
		// checkbox is off, both sets stay empty.
		Set<String> allFilterAppIds = new HashSet<>();
		allFilterAppIds.addAll(filterAppIds);
		// 根据应用查询所有来源于它的应用
		Map<String, List<String>> allExtAppIds = PermFormCommonUtil
				.getAllExtAppIds(filterAppIds.stream().collect(Collectors.toList()));
		for (List<String> extAppIds : allExtAppIds.values()) {
			allFilterAppIds.addAll(extAppIds);
		}

		dataRuleTreeUtil.setFilterAppIds(allFilterAppIds);
		dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
	}

	/**
	 * 初始化相关变量
	 */
	@Override
	protected void initialVariable() {
		super.initialVariable();
		initUserTypeMulCombo();
		hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
		dataRuleTreeView = this.getControl("tree_datarule");
		entityIdKey = "entity.id";
		permItemIdKey = "permitem.id";

		String appNum = (String) permPageCacheUtil.get("FormShowParam_appNum");

		// The dimension type is taken from the edit parameter, then this form's dimension
		// parameter, then the parent's, and finally defaults to "bos_org".
		String permDimType = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_dimension_edit");
		if (StringUtils.isEmpty(permDimType)) {
			permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
			if (StringUtils.isEmpty(permDimType)) {
				IFormView parentView = getView().getParentView();
				if (parentView != null) {
					permDimType = (String) parentView.getFormShowParameter()
							.getCustomParam("FormShowParam_dimension");
				}
			}
			if (StringUtils.isEmpty(permDimType)) {
				permDimType = "bos_org";
			}
		}

		// Only the first of several comma-separated types is used, and it is replaced by element 1
		// of getSuitableDimType's result before the tree helpers are built.
		String[] dimTypes = permDimType.split(",");// 取第一个维度类型
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypes[0]);
		permDimType = suitableDimType[1];
		setPermCtrlType(permDimType);
		allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, permDimType);
		dataRuleTreeUtil = new AllFuncPermTreeUtil(dataRuleTreeView, appNum, permDimType, false);
		userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] {
				this.funcPermTreeView, this.fieldPermTreeView, this.dataPermTreeView }, new ArrayList(1), appNum,
				permDimType, Long.valueOf(-1L));
	}
}
