/*
 * Drives the edit form for a general-purpose role: it loads the role's base fields and permission
 * trees when the form opens, lets the user move functional-permission nodes from an all-permission
 * tree into the role's own tree, and edits field and data permissions per business object. Field
 * and data permission edits are held as JSON maps in the page cache, keyed by entity key or tree
 * node id, and reach the database only through save. Save writes base info, functional, field and
 * data permissions in that order inside one transaction and then clears permission caches. Enable,
 * disable and delete-by-id are static and take the view and role id as arguments.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.constant.form.RoleEditConst;
import kd.bos.permission.formplugin.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.permission.constant.entity.NormalConst;
import kd.bos.util.StringUtils;

/**
 * 
 * 通用角色编辑插件
 *
 */
@Deprecated
public class RoleEditPlugin extends AssignPermPlugin {

	private static final String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";

	private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";

	/**
	 * Model property and control key of the checkbox that widens the all-permission tree to every
	 * app instead of only the chosen one; the add-node, search and property-change handlers all
	 * read it.
	 */
	private static final String CHK_INCLUDEALL = "chkincludeall";
	
	/**
	 * Entity that holds the role's permission-item rows; the same name is used literally by
	 * loadFuncPermInfo, saveFuncPerm, deleteRoleById and the save log.
	 */
	public static final String BIZOBJID = "perm_roleperm";

	private static Log logger = LogFactory.getLog(RoleEditPlugin.class);

	/**
	 * 初始化监听事件
	 */
	@Override
	protected void addListener() {
		// Relies on allFuncPermTreeUtil and userFuncPermTreeUtil having been built by
		// initialVariable; both helpers register their own tree listeners before the buttons below
		// are wired.
		super.addListener();
		allFuncPermTreeUtil.initListener();
		userFuncPermTreeUtil.initListener();
		// 添加节点按钮添加监听事件
		Button btnAddNode = getControl("btn_addnode");
		btnAddNode.addClickListener(new ClickListener() {

			@Override
			public void click(EventObject evt) {
				// The selection is captured before the add so that the dirty flag below reflects
				// whether anything was selected when the button was clicked.
				List<String> selNodeIds = allFuncPermTreeView.getTreeState().getSelectedNodeId();
				String filterAppId = null;
				// With include-all unchecked the add is limited to the chosen app, translated to
				// its master id; with include-all checked, or with no app chosen, filterAppId
				// stays null.
				Boolean includeAll = (Boolean) RoleEditPlugin.this.getModel().getValue(CHK_INCLUDEALL);
				if (!includeAll) {
					DynamicObject app = (DynamicObject) RoleEditPlugin.this.getModel().getValue("bizapp");
					if (app != null) {
						filterAppId = app.getString("id");
						filterAppId = getOriginalAppId(filterAppId);
					}
				}
				userFuncPermTreeUtil.addFuncPermNode(filterAppId);
				// Only a click with selected nodes marks the form dirty; a click with nothing
				// selected leaves the change flag as it was.
				if (selNodeIds != null && selNodeIds.size() > 0)
					recordDataChangeFlag();
			}

		});

		// 删除节点按钮添加监听事件
		Button btnDelNode = (Button) this.getControl("btn_delnode");
		btnDelNode.addClickListener(new ClickListener() {

			@Override
			public void click(EventObject evt) {
				// Works on the checked nodes of the role's tree, not the selected ones; when
				// nothing is checked the handler returns without touching caches or the tree.
				List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
				if (ids == null || ids.isEmpty()) {
					return;
				}

				// 清理字段、数据权限方案缓存
				clearCache(ids);
				// clearCache runs before removeFuncPermNode, so it reads the role tree's node map
				// as it was before the removal.
				userFuncPermTreeUtil.removeFuncPermNode(ids);
				recordDataChangeFlag();
			}

		});

		// 主工具栏添加监听事件
		Toolbar mainToolBar = getControl("tbmain");
		mainToolBar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				// The role id is read once here and passed to the static enableRole and
				// disableRole below.
				String roleId = (String) RoleEditPlugin.this.getModel().getValue("roleid");
				IFormView iFormView = RoleEditPlugin.this.getView();
				// 新增
				if ("baritem_new".equals(itemKey)) {
					// A dirty model asks for confirmation first; a Yes answer comes back through
					// confirmCallBack with id confirm_isNewRole, which then calls newRole.
					if (RoleEditPlugin.this.getModel().getDataChanged()) {
						RoleEditPlugin.this.getView().showConfirm(
								ResManager.loadKDString("数据已改变，是否继续新增角色？", "RoleEditPlugin_14",
										"bos-permission-formplugin", new Object[0]),
								MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_isNewRole"));
					} else {
						RoleEditPlugin.this.newRole();
					}
				} else if ("baritem_org2user".equals(itemKey)) {
					// Each of the two assignment buttons opens its default form unless the
					// caller's form show parameter names a replacement form for that side.
					String formName = "perm_roleorguser";
					// 获取自定义参数中维护的左侧树显示情况
					String dimInLeftFormName = (String) RoleEditPlugin.this.getView().getFormShowParameter()
							.getCustomParam("formShowParm_RoleAssignFormName_left");
					if (StringUtils.isNotEmpty(dimInLeftFormName)) {
						formName = dimInLeftFormName;
					}
					RoleEditPlugin.this.showRoleAssignUser(formName);
				} else if ("baritem_user2org".equals(itemKey)) {
					String formName = "perm_roleuserorg";
					String dimInRightFormName = (String) RoleEditPlugin.this.getView().getFormShowParameter()
							.getCustomParam("formShowParm_RoleAssignFormName_right");
					if (StringUtils.isNotEmpty(dimInRightFormName)) {
						formName = dimInRightFormName;
					}
					RoleEditPlugin.this.showRoleAssignUser(formName);
				} else if ("baritem_save".equals(itemKey))// 保存
				{
					RoleEditPlugin.this.save();
				} else if ("baritem_delete".equals(itemKey)) {
					RoleEditPlugin.this.delete();
				} else if ("baritem_enable".equals(itemKey)) {
					// enableRole and disableRole reload the role from the database, so they act on
					// the saved row and ignore unsaved edits in the model.
					enableRole(iFormView, roleId);
				} else if ("baritem_disable".equals(itemKey)) {
					disableRole(iFormView, roleId);
				}
			}
		});

		fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
				// A click on an entity node reloads the field grid from the page cache, or from
				// the database when the cache has no entry for that entity.
				refreshFieldPermList("tree_fieldperm");

			}
		});

		dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
				// The previously focused node is passed so the handler can ignore a second click
				// on the same node and record the old node's edits before switching.
				String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
				
				refreshFilterGridByTreeNodeClick(previousFocusNodeId);
			}
		});

		Tab tab = getControl("tabap");
		tab.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				String operationKey = evt.getOperationKey();
				// The choose-field button sits in the field-permission tab, so the tab's item
				// click carries it as the operation key of that tab page.
				if (("tabpage_fieldperm".equals(itemKey))
						&& ("baritem_choosefield".equals(operationKey))) {// 选择字段
					showFieldForm("tree_fieldperm");
				}
			}
		});

		Search search = (Search) this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent see) {
				String searchText = see.getText();
				// The include-all value is read before the empty-text branch, which resets it to
				// false.
				boolean includeAll = (Boolean) RoleEditPlugin.this.getModel().getValue(CHK_INCLUDEALL);
				// Clearing the search text leaves search mode: the left tree is rebuilt,
				// include-all is reset to false and made visible again.
				if (StringUtils.isEmpty(searchText)) {
					RoleEditPlugin.this.refreshLeftTree();
					RoleEditPlugin.this.permPageCacheUtil.remove("isSearchMode");
					RoleEditPlugin.this.getModel().setValue(CHK_INCLUDEALL, Boolean.valueOf(false));
					RoleEditPlugin.this.getView().setVisible(Boolean.valueOf(true), new String[] { "chkincludeall" });
					RoleEditPlugin.this.getView().updateView("tree_allfunctionperm");
					return;
				}
				// isSearchMode in the page cache marks that the left tree now shows search
				// results; the include-all checkbox stays hidden while searching.
				RoleEditPlugin.this.permPageCacheUtil.put("isSearchMode", "true");
				RoleEditPlugin.this.getView().setVisible(Boolean.valueOf(false), new String[] { "chkincludeall" });
				List<String> filterAppIds = new ArrayList<String>(10);
				DynamicObject bizapp = (DynamicObject) RoleEditPlugin.this.getModel().getValue("bizapp");
				String bizappId = "";
				if (bizapp != null) {
					bizappId = (String) bizapp.get("id");
					bizappId = RoleEditPlugin.this.getOriginalAppId(bizappId);
					filterAppIds.add(bizappId);
				}
				// With include-all the search gets a null app list; otherwise it gets the chosen
				// app's master id, or an empty list when no app is chosen.
				if (includeAll) {
					RoleEditPlugin.this.allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
				} else {
					RoleEditPlugin.this.allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, filterAppIds);
				}
			}
		});
	}

	/**
	 * Removes field and data permission cache entries under the removed tree nodes and writes both
	 * maps back. Field entries are keyed by the text between '|' and '#' of an entity node id,
	 * data entries by the full node id; for node id "x|k#entity" it removes field key "k" and data
	 * key "x|k#entity". A cloud node walks cloud to apps to entities through the node map, an app
	 * node walks its direct children, and the root replaces both maps with empty ones.
	 */
	private void clearCache(List<Map<String, Object>> ids) {
		Map<String, List<Map<String, String>>> fieldPermMap = getFieldPermInfoFromCache();
		Map<String, Object> dataPermMap = loadAllEntityDataPermFromPageCache();
		// When both caches are empty there is nothing to remove, and the page cache keys are not
		// rewritten.
		if ((fieldPermMap == null || fieldPermMap.isEmpty()) && (dataPermMap == null || dataPermMap.isEmpty())) {
			return;
		}
		for (Map<String, Object> map : ids) {
			String nodeId = (String) map.get("id");
			// Removing the root empties both maps at once, so the remaining checked nodes are not
			// examined.
			if (nodeId.equals("root#FIRST")) {
				fieldPermMap = new HashMap<String, List<Map<String, String>>>();
				dataPermMap = new HashMap<String, Object>();
				break;
			}
			// The node map lists, for a node id, the ids of its child nodes; a cloud maps to app
			// node ids and an app to entity node ids.
			Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
			// The suffix from the first '#' picks the tree level, e.g. "abc#app" gives "#app"; a
			// suffix other than cloud, app or entity falls through to default and removes nothing.
			String nodeType = nodeId.substring(nodeId.indexOf('#'));
			switch (nodeType) {
			case "#cloud": {
				if (nodeMap == null || nodeMap.isEmpty()) {
					break;
				}
				List<String> appIdSet = nodeMap.get(nodeId);
				if (CollectionUtils.isEmpty(appIdSet)) {
					break;
				}
				for (String appNodeId : appIdSet) {
					List<String> entityNodeIdSet = nodeMap.get(appNodeId);
					if (CollectionUtils.isEmpty(entityNodeIdSet)) {
						break;
					}
					for (String key : entityNodeIdSet) {
						if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
							fieldPermMap.remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
						}
						if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
							dataPermMap.remove(key);
						}
					}
				}
				break;
			}
			case "#app": {
				if (nodeMap == null || nodeMap.isEmpty()) {
					break;
				}
				List<String> childIdSet = nodeMap.get(nodeId);
				if (CollectionUtils.isEmpty(childIdSet)) {
					break;
				}
				for (String key : childIdSet) {
					if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
						fieldPermMap.remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
					}
					if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
						dataPermMap.remove(key);
					}
				}
				break;
			}
			case "#entity": {
				if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
					fieldPermMap.remove(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));
				}
				if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
					dataPermMap.remove(nodeId);
				}
				break;
			}
			default:
				break;
			}
		}
		// Both maps are serialized back into their page cache keys, including maps emptied by a
		// root removal.
		permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
		permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
	}

	/**
	 * 新建按钮
	 */
	protected void newRole() {
		// A blank role is built by setting values between beginInit and endInit, and the whole
		// view is refreshed only after endInit.
		this.getModel().createNewData();
		this.getModel().beginInit();
		this.getModel().setValue("number", null);
		this.getModel().setValue("name", null);
		this.getModel().setValue("bizapp", null);
		// bizapp was just set to null, so this is null unless the model supplies a default; in
		// that case the caller's custom app number fills it.
		Object bizAppObj = this.getModel().getValue("bizapp");

		String filterAppNumsStr = this.permPageCacheUtil.get("FormShowParam_appNum");
		// 如果没有设置默认值，并且缓存中有值，自动填上。如果缓存中有多个，取第一个作为默认值
		if (bizAppObj == null && ifSetCustomAppNumFilter()) {
			if (filterAppNumsStr.contains(",")) {
				List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
				if (!CollectionUtils.isEmpty(filterAppNums)) {
					filterAppNumsStr = filterAppNums.get(0);
				}
			}
			this.getModel().setValue("bizapp", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
		}

		// "1" is the same default user type that loadBaseInfo sets for a form opened as a new
		// record.
		this.getModel().setValue("type", "1");
		this.getModel().setValue("group", null);
		this.getModel().setValue("remark", null);
		this.getModel().setValue("roleid", null);
		this.getModel().setValue("datachangeflag", null);

		this.getModel().endInit();

		this.getView().updateView();

		// 刷新功能权限树
		userFuncPermTreeUtil.loadRolePermFromDB(null);

		// 清除字段权限信息
		clearAllEntryRow("list_fieldperm");

		// 重置数据权限方案的过滤表格和页面缓存
		clearDataPermFilterGrid();

		// 重置字段权限表格和页面缓存
		permPageCacheUtil.removeAllCustomCache();
		// 设置页面无改变
		PermFormCommonUtil.setDataChanged(this.getModel(), true, false);
	}

	/**
	 * Runs after the role's permissions are saved: refreshes the user-app cache for this one role
	 * id, then drops every field and data permission cache entry, not only those of this role.
	 */
	@Override
	protected void reloadCache(String id) {
		List<Object> ids = new ArrayList<>();
		ids.add(id);
		PermFormCommonUtil.refreshUserAppCache(ids);
		FieldPermissionCache.removeAllCache();
		DataPermissionCache.removeAllCache();
	}

	/**
	 * Sets a saved role's enable flag to "0" and sets FEnable to '0' on every
	 * T_Perm_BizRoleComRole row that references the role, both inside one transaction. A missing
	 * role id shows the save-first message; an already disabled role shows a notice and writes
	 * nothing; an id with no matching row does nothing.
	 */
	public static void disableRole(IFormView iFormView, String roleId) {
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role", "enable",
					new QFilter[] { new QFilter("id", "=", roleId) });
			if ((arrDObj != null) && (arrDObj.length > 0)) {
				DynamicObject dObj = arrDObj[0];
				String able = dObj.getString("enable");
				if (able.equals("0")) {
					iFormView.showErrorNotification(NormalConst.getINFO_ALREADY_DISABLE());
					return;
				}

				// The handle is closed in finally; when another throwable is already in flight, a
				// failure while closing is attached to it as a suppressed exception instead of
				// replacing it.
				TXHandle h = TX.required();
				Throwable throwable = null;
				try {
					try {
						dObj.set("enable", "0");
						SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
						String sql = "Update T_Perm_BizRoleComRole set FEnable = '0' where FRoleID = ?";
						Object[] updateParam = new Object[] { roleId };
						DB.update(DBRoute.basedata, sql, updateParam);
						iFormView.showSuccessNotification(NormalConst.getINFO_DISABLE(), Integer.valueOf(2000));
					} catch (Exception e) {
						h.markRollback();
					}
				} catch (Throwable t) {
					throwable = t;
					throw t;
				} finally {
					if (h != null) {
						if (throwable != null) {
							try {
								h.close();
							} catch (Throwable closeEx) {
								throwable.addSuppressed(closeEx);
							}
						} else {
							h.close();
						}
					}
				}
			}
		} else {
			iFormView.showErrorNotification(RoleEditConst.getINFO_SAVEFIRST());
		}
	}

	/**
	 * Mirrors disableRole with flag "1", but only the perm_role row is written; the
	 * T_Perm_BizRoleComRole rows keep whatever FEnable value they had.
	 */
	public static void enableRole(IFormView iFormView, String roleId) {
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role", "enable",
					new QFilter[] { new QFilter("id", "=", roleId) });
			if ((arrDObj != null) && (arrDObj.length > 0)) {
				DynamicObject dObj = arrDObj[0];
				String able = dObj.getString("enable");
				if (able.equals("1")) {
					iFormView.showErrorNotification(NormalConst.getINFO_ALREADY_ENABLE());
					return;
				}

				TXHandle h = TX.required();
				Throwable throwable = null;
				try {
					try {
						dObj.set("enable", "1");
						SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
						iFormView.showSuccessNotification(NormalConst.getINFO_ENABLE(), Integer.valueOf(2000));
					} catch (Exception e) {
						h.markRollback();
					}
				} catch (Throwable t) {
					throwable = t;
					throw t;
				} finally {
					if (h != null) {
						if (throwable != null) {
							try {
								h.close();
							} catch (Throwable closeEx) {
								throwable.addSuppressed(closeEx);
							}
						} else {
							h.close();
						}
					}
				}
			}
		} else {
			iFormView.showErrorNotification(RoleEditConst.getINFO_SAVEFIRST());
		}
	}

	/**
	 * 删除按钮
	 */
	protected void delete() {
		// Delete is refused for an unsaved role, for a role referenced by any
		// T_Perm_BizRoleComRole row, for a disabled role and for a preset one; otherwise the user
		// confirms and confirmCallBack with CallBackId_del calls deleteRole.
		String roleId = (String) this.getModel().getValue("roleid");
		if (StringUtils.isEmpty(roleId)) {
			this.getView().showErrorNotification(RoleEditConst.getINFO_CANT_DEL());
			return;
		}
		String sql = "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID = ?";
		// Only whether one referencing row exists matters, so the handler reads at most the first
		// row.
		Boolean isDepend = DB.query(DBRoute.basedata, sql, new Object[] { roleId }, rs -> {
			if (rs.next()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		});
		if (isDepend.booleanValue()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前通用角色已被业务角色引用，无法删除！",
							"RoleEditPlugin_16", "bos-permission-formplugin", new Object[0]));
			return;
		}
		DynamicObject[] queryResultArr = BusinessDataServiceHelper.load("perm_role", "enable,issystem",
				new QFilter[] { new QFilter("id", "=", roleId) });
		// If the role row is no longer found, enable stays empty and isSys false, so neither
		// refusal applies and the confirmation is still shown.
		String enable = "";
		boolean isSys = false;
		if ((queryResultArr != null) && (queryResultArr.length > 0)) {
			enable = queryResultArr[0].getString("enable");
			isSys = queryResultArr[0].getBoolean("issystem");
		}
		if (enable.equals("0")) {
			this.getView().showErrorNotification(RoleEditConst.getINFO_DEL_DISABLE());
		} else if (isSys) {
			this.getView().showErrorNotification(ResManager
					.loadKDString("预置的“通用角色”不允许删除。", "RoleEditPlugin_15", "bos-permission-formplugin", new Object[0]));
		} else {
			this.getView().showConfirm(NormalConst.getINFO_DEL(), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
					new ConfirmCallBackListener("CallBackId_del", this));
		}
	}

	/**
	 * Ignores an empty focus and a click on the node that already had focus. The filter grid's add
	 * button is shown only for business-object nodes, i.e. ids without the root suffix, "#cloud"
	 * or "#app"; for the other nodes a two-second hint asks for an object node. The grid is still
	 * refreshed in both cases.
	 */
	protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
		String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
		if ((focusNodeId == null) || (focusNodeId.trim().length() == 0) || (focusNodeId.equals(previousFocusNodeId))) {
			return;
		}
		if ((!focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST))
				&& (!focusNodeId.contains("#cloud"))
				&& (!focusNodeId.contains("#app"))) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", true);
		} else {
			PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择业务对象节点。", "RoleEditPlugin_1", "bos-permission-formplugin",
							new Object[0]),
					Integer.valueOf(2000));
		}

		// recordPreviousDataPerm reads the previous focus node from the page cache, so it must run
		// before that key is overwritten at the end of this method.
		recordPreviousDataPerm();
		refreshFilterGrid();

		permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", focusNodeId);
	}

	/**
	 * 给用户分配角色
	 * 
	 * @param formName
	 *            打开界面的form名字
	 */
	private void showRoleAssignUser(String formName) {
		// Needs a saved role id; otherwise only a hint is shown. The assignment form opens in a
		// new main tab, with the parent form and page ids of this form's parent view and a close
		// callback named newformcallback.
		String roleid = (String) this.getModel().getValue("roleid");
		FormShowParameter fsp;
		if (StringUtils.isEmpty(roleid)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先保存,再将角色分配给用户", "RoleEditPlugin_2", "bos-permission-formplugin",
							new Object[0]));
		} else {
			fsp = new FormShowParameter();
			fsp.setCustomParam("roleId", roleid);
			fsp.setFormId(formName);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			fsp.setParentFormId(this.getView().getParentView().getFormShowParameter().getParentFormId());
			fsp.setParentPageId(this.getView().getParentView().getFormShowParameter().getParentPageId());
			CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
			fsp.setCloseCallBack(callBack);
			Map<String, Object> customParams = fsp.getCustomParams();
			Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
			// The caller's custom params are copied over the new ones, so a roleId key among the
			// caller's params would replace the one set above.
			if (customParams != null) {
				customParams.putAll(originalCustParams);
			} else {
				customParams = originalCustParams;
			}
			fsp.setCustomParams(customParams);
			// This form's own show parameter also takes the parent view's parent page id.
			this.getView().getFormShowParameter()
					.setParentPageId(this.getView().getParentView().getFormShowParameter().getParentPageId());
			fsp.setHasRight(true);
			this.getView().showForm(fsp);
		}
	}

	/**
	 * Returns false and shows errNotification when another role already holds info in fieldKey.
	 * For a new role any match counts. For an existing role the check passes when its own row
	 * already holds that value; otherwise it repeats the check with a null id. Example: role 5
	 * renamed from A to B while role 7 is named B; role 5's row does not match B, the repeated
	 * check finds role 7, and false is returned.
	 */
	private boolean checkRoleInfoIfValid(String roleId, String fieldKey, String info, String errNotification) {
		QFilter qfField = new QFilter(fieldKey, "=", info);
		// 新增
		if (StringUtils.isEmpty(roleId)) {
			boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[] { qfField });
			if (exist) {
				this.getView().showErrorNotification(errNotification);
				return false;
			}
		} else {
			QFilter qfId = new QFilter("id", "=", roleId);
			boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[] { qfId, qfField });
			if (!exist) {
				if (!checkRoleInfoIfValid(null, fieldKey, info, errNotification)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 保存前校验基础数据项
	 */
	@Override
	protected boolean validateBeforeSave() {
		// The name is a locale string; its value for the current language must be non-empty, and
		// that value is what the duplicate check compares.
		Object objRoleName = this.getModel().getValue("name");
		String roleName = null;
		if ((objRoleName == null) || StringUtils.isEmpty((roleName = ((ILocaleString) objRoleName).getLocaleValue()))) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入名称！", "RoleEditPlugin_17",
					"bos-permission-formplugin", new Object[0]));
			return false;
		}

		String roleType = (String) this.getModel().getValue("type");
		boolean isRoleTypeEmpty = false;
		if (StringUtils.isNotEmpty(roleType)) {
			// type holds a comma-separated multi-select; it counts as empty when no part is
			// non-empty, e.g. ",," splits into an array of length 0.
			String[] typeArr = roleType.split(",");
			if ((typeArr == null) || (typeArr.length == 0)) {
				isRoleTypeEmpty = true;
			} else {
				boolean ifFoundNotEmpty = false;
				for (int i = 0; i < typeArr.length; i++) {
					if (StringUtils.isNotEmpty(typeArr[i])) {
						ifFoundNotEmpty = true;
					}
				}
				if (!ifFoundNotEmpty) {
					isRoleTypeEmpty = true;
				}
			}
		}
		if ((StringUtils.isEmpty(roleType)) || (isRoleTypeEmpty)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择“适用用户类型”。", "RoleEditPlugin_18",
					"bos-permission-formplugin", new Object[0]));
			return false;
		}

		// Only the name is checked for duplicates before saving; the number is not checked here.
		String roleId = (String) this.getModel().getValue("roleid");
		if (!checkRoleInfoIfValid(roleId, "name", roleName,
				ResManager.loadKDString("角色名称重复！", "RoleEditPlugin_19", "bos-permission-formplugin", new Object[0]))) {
			return false;
		}
		return true;
	}

	/**
	 * 保存角色基本信息，返回角色id.
	 */
	@Override
	protected String saveBaseInfo() {
		// A new role gets a fresh perm_role with status C, enabled, and the current user and time
		// as creator; an existing role reloads only the listed fields and stamps modifier and
		// modify time. bizdomain stores the app's master id. After the save a new role's generated
		// primary key is written to roleid, which the later save steps read from the model.
		String roleId = (String) this.getModel().getValue("roleid");
		DynamicObject dObj = null;
		if (StringUtils.isEmpty(roleId)) {
			dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
			dObj.set("status", "C");
			dObj.set("enable", "1");
			dObj.set("creator", RequestContext.get().getUserId());
			dObj.set("createtime", TimeServiceHelper.now());
		} else {
			StringBuilder sbSelField = new StringBuilder("id").append(',')
					.append("number").append(',').append("name").append(',')
					.append("bizdomain").append(',').append("roletype").append(',')
					.append("group").append(',').append("remark").append(',')
					.append("modifier").append(',').append("modifytime").append(',')
					.append("status");
			dObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role", sbSelField.toString());
			dObj.set("modifier", RequestContext.get().getUserId());
			dObj.set("modifytime", TimeServiceHelper.now());
		}

		String bizAppId = null;
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
		if (bizApp != null) {
			bizAppId = bizApp.getString("id");
			bizAppId = getOriginalAppId(bizAppId);
		}

		dObj.set("number", this.getModel().getValue("number"));
		dObj.set("name", this.getModel().getValue("name"));
		dObj.set("bizdomain", bizAppId);
		dObj.set("roletype", this.getModel().getValue("type"));
		dObj.set("group", this.getModel().getValue("group"));
		dObj.set("remark", this.getModel().getValue("remark"));

		SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
		if (StringUtils.isEmpty(roleId)) {
			roleId = (String) dObj.getPkValue();
			this.getModel().setValue("roleid", roleId);
		}

		return roleId;
	}

	@Override
	protected DynamicObject[] loadFuncPermInfo(String roleId) {
		// Loads the permission-item rows of one role with the entity and permission item
		// references that the parent code reads.
		StringBuilder sbSeletedField = new StringBuilder().append("id").append(", ")
				.append("roleid").append(", ").append("entity").append(", ")
				.append("permitem");
		return BusinessDataServiceHelper.load("perm_roleperm", sbSeletedField.toString(),
				new QFilter[] { new QFilter("roleid", "=", roleId) });
	}

	@Override
	protected void initializeDataPermCache() {
		// Ensures dataPermCache holds a JSON map: an absent value, or one that parses to null, is
		// replaced with an empty map; an existing map is left as it is.
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, String[]> ruleMap = null;
		if (StringUtils.isEmpty(jsonRuleMap)) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			return;
		}

		ruleMap = (Map<String, String[]>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);

		if (ruleMap == null) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			return;
		}
	}

	@Override
	protected void initialVariable() {
		// Fills the user-type combo and reads the old-data-rule switch before the tree helpers are
		// built.
		super.initialVariable();
		initinitUserTypeMulCombo();
		hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();

		entityIdKey = "entity.id";
		permItemIdKey = "permitem.id";

		String appNum = this.permPageCacheUtil.get("FormShowParam_appNum");
		String permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		// Both helpers take the app number cached in the page cache and the caller's dimension
		// parameter.
		allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, permDimType);

		// The role-tree helper receives the all-permission tree plus the role's functional, field
		// and data permission trees together, so removals and additions apply across all three.
		userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
				new TreeView[] { funcPermTreeView, fieldPermTreeView, dataPermTreeView }, new ArrayList<>(1), appNum,
				permDimType, Long.valueOf(-1L));
	}

	/**
	 * Fills the user-type combo from enabled bos_usertype rows, preset ones first and then by
	 * number. Each item uses the type id as both id and value, so the saved type string is a comma
	 * list of user-type ids. With no enabled types the combo keeps its designed items.
	 */
	private void initinitUserTypeMulCombo() {
		QFilter enableFilter = new QFilter("enable", "=", Boolean.valueOf(true));
		QFilter[] filters = { enableFilter };
		DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name",
				filters, "ispreset desc,number");
		if ((typeList == null) || (typeList.size() == 0)) {
			return;
		}
		ComboEdit userTypeField = (ComboEdit) this.getControl("type");
		List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
		for (DynamicObject obj : typeList) {
			ComboItem comboItem = new ComboItem();
			comboItem.setId(obj.getString("id"));
			comboItem.setValue(obj.getString("id"));
			comboItem.setCaption(new LocaleString(obj.getString("name")));
			propertyItems.add(comboItem);
		}
		userTypeField.setComboItems(propertyItems);
	}

	/**
	 * Rewrites the role's permission items: the existing perm_roleperm rows for the role are
	 * deleted, then one new header with one entry per permission in the role tree is saved,
	 * reusing the first old header's id when one existed. Afterwards every user of the role is
	 * added to license groups for the granted apps and entities.
	 */
	protected void saveFuncPerm(String roleId, StringBuilder msg) {
		if (StringUtils.isEmpty(roleId)) {
			return;
		}

		DynamicObjectCollection rolePermDoc = QueryServiceHelper.query("perm_roleperm", "id",
				new QFilter[] { new QFilter("roleid", "=", roleId) });

		DynamicObject oldRolePermObj = null;
		if ((rolePermDoc != null) && (rolePermDoc.size() > 0)) {
			oldRolePermObj = rolePermDoc.get(0);
		}
		DeleteServiceHelper.delete("perm_roleperm", new QFilter[] { new QFilter("roleid", "=", roleId) });

		DynamicObject rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
		rolePermObj.set("roleid", roleId);
		DynamicObjectCollection permItemColl = rolePermObj.getDynamicObjectCollection("roleperm");
		DynamicObject permItemObj = null;
		DynamicObjectType dynamicObjectType = permItemColl.getDynamicObjectType();
		List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();

		Map<String, List<String>> appEntity = new HashMap<String, List<String>>();

		for (Map<String, String> data : dataLists) {
			permItemObj = new DynamicObject(dynamicObjectType);
			String appId = data.get("appId");
			String entityNum = data.get("entityNumber");
			permItemObj.set("bizapp", appId);
			permItemObj.set("entity", entityNum);
			permItemObj.set("permitem", data.get("permItemId"));
			permItemColl.add(permItemObj);
			// Groups entity numbers by app id, e.g. rows (a1,e1), (a1,e2), (a2,e3) give
			// {a1:[e1,e2], a2:[e3]}; duplicate entity numbers are kept.
			appEntity.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);

		}
		if (oldRolePermObj != null) {
			String rolePermId = oldRolePermObj.getString("id");
			if (StringUtils.isNotEmpty(rolePermId)) {
				rolePermObj.set("id", rolePermId);
			}
		}
		SaveServiceHelper.save(rolePermObj.getDataEntityType(), new DynamicObject[] { rolePermObj });

		List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
		// License groups are assigned only when the role has users and at least one permission was
		// granted.
		if (userIDs != null && userIDs.size() > 0 && appEntity != null && appEntity.size() > 0) {
			LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
		}
	}

	/**
	 * Entity keys have the form entityNumber@appId. The grid is cleared first, then filled from
	 * the cache; the database is queried only when the cache has no list for this entity, and the
	 * result is cached.
	 */
	private void refreshFieldPermList(String cacheKey) {
		String[] entityInfo = getFocusEntityInfo(cacheKey);
		if ((entityInfo == null) || (entityInfo.length == 0))
			return;
		String appId = entityInfo[0];

		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;

		clearAllEntryRow("list_fieldperm");

		if (entityKey != null) {
			Map<String, List<Map<String, String>>> info = getFieldPermInfoFromCache();
			if ((info == null) || (info.size() == 0) || (info.get(entityKey) == null)) {
				info = getFieldPermInfoFromData(info, entityKey);
				setFieldPermInfoToCache(info);
			}
			fillFieldPermListByInfo(entityKey, info);
		}
	}

	/**
	 * Splits the key at its first '@', e.g. "ent@app1" gives entity "ent" and app "app1". Only the
	 * first perm_rolefieldperm row is read, and its rule rows for other entity keys are skipped.
	 * When the role has no rules for the entity, the map comes back without that key, so the next
	 * click queries the database again.
	 */
	private Map<String, List<Map<String, String>>> getFieldPermInfoFromData(
			Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey) {
		String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
		String appId = entityKey.substring(entityKey.indexOf('@') + 1);
		if (fieldPermInfoMap == null) {
			fieldPermInfoMap = new HashMap<>();
		}
		String roleId = (String) this.getModel().getValue("roleid");
		// 获取字段描述信息
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
		List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);

		String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
				.append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition")
				.toString();
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields,
				new QFilter[] { new QFilter("role", "=", roleId),
						new QFilter("fieldperm.fieldrule.entitytype", "=", entityNum),
						new QFilter("fieldperm.fieldrule.bizapp", "=", appId), });

		if ((arrDObj == null) || (arrDObj.length <= 0)) {
			return fieldPermInfoMap;
		}
		List<Map<String, String>> fieldPermList = new ArrayList<>();
		fieldPermInfoMap.put(entityKey, fieldPermList);
		DynamicObject dObj = arrDObj[0];
		DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
		if (doc != null) {
			for (DynamicObject fieldRow : doc) {
				String tempEntityNum = fieldRow.getString("entitytype.id");
				String tempAppId = fieldRow.getString("bizapp.id");
				String tempEntityKey = tempEntityNum + "@" + tempAppId;
				if (!entityKey.equals(tempEntityKey)) {
					continue;
				}

				String fieldNum = fieldRow.getString("fieldname");
				String fieldName = findFieldName(fieldInfoList, fieldNum);

				String rowCondition = fieldRow.getString("rowcondition");
				// A row condition of "10" marks the field as not queryable and "20" as not
				// editable; any other value sets both flags to "false".
				String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
				String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
				Map<String, String> fieldInfoMap = new HashMap<>();
				fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
				fieldInfoMap.put("fieldperm_fieldname", fieldName);
				fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
				fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
				fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);

				fieldPermList.add(fieldInfoMap);
			}
		}
		return fieldPermInfoMap;
	}

	@Override
	protected void fillFieldPermListBySelField(Map<String, Object> map) {
		// Read-modify-write: the cache map is loaded, the selected fields are added for the
		// focused entity of the field tree, and the map is stored back.
		Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
		fillFieldPermListByEntityCache(map, "tree_fieldperm", fieldPermCache);
		setFieldPermInfoToCache(fieldPermCache);
	}

	@Override
	protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey,
			Object value) {
		// Same read-modify-write pattern for one cell change, using the entityNumber@appId key.
		Map<String, List<Map<String, String>>> entityCache = getFieldPermInfoFromCache();
		String entityKey = entityNum + "@" + appId;
		modifyFieldPermCacheByEntity(entityCache, entityKey, fieldNum, entryFieldKey, value);
		setFieldPermInfoToCache(entityCache);
	}

	@Override
	protected void saveFieldPerm(String roleId) {
		// Saves cached field permissions for entities still present in the field-permission tree.
		// Cached entities missing from the tree are dropped from the map first, and nothing is
		// written when none remain. saveFieldPermObj fills the two deletion lists; field-perm rows
		// are deleted before the field perm is saved, and role link rows are deleted before the
		// role link is saved.
		Map<String, List<Map<String, String>>> cacheMap = getFieldPermInfoFromCache();

		List<String> allEntityKeyList = getAllEntityKey("tree_fieldperm");
		if (cacheMap == null) {
			return;
		}
		Set<String> entityKeyCacheSet = cacheMap.keySet();
		Iterator<String> iterator = entityKeyCacheSet.iterator();
		// Removing through the key set's iterator removes the entry from cacheMap itself.
		while (iterator.hasNext()) {
			String entityKey = iterator.next();
			if (!allEntityKeyList.contains(entityKey)) {
				iterator.remove();
			}
		}
		if (cacheMap.size() == 0) {
			return;
		}
		StringBuilder sbRoleFieldPermField = new StringBuilder("role").append(", ")
				.append("fieldperm");
		QFilter[] arrRoleFieldPermQFilter = { new QFilter("role", "=", roleId) };
		DynamicObject[] arrRoleFieldPermObj = BusinessDataServiceHelper.load("perm_rolefieldperm",
				sbRoleFieldPermField.toString(), arrRoleFieldPermQFilter);

		DynamicObject roleFieldPermObj = null;
		// The role has at most one link header here: the first loaded row is reused, or a new one
		// is created for the role.
		if ((arrRoleFieldPermObj == null) || (arrRoleFieldPermObj.length == 0)) {
			roleFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
			roleFieldPermObj.set("role", roleId);
		} else {
			roleFieldPermObj = arrRoleFieldPermObj[0];
		}

		// 存放待删除的字段权限方案分录数据
		List<String> forDelFieldPermObj = new ArrayList<>();
		// 存放待删除的角色字段权限中间表数据
		List<String> forDelRoleFieldPermObj = new ArrayList<>();
		// 组织FieldPerm与它对应的FieldRule
		DynamicObject fieldPermObj = saveFieldPermObj(roleFieldPermObj, cacheMap, forDelFieldPermObj,
				forDelRoleFieldPermObj, "fieldperm", "fieldperm.id");

		// 执行删除和保存操作
		if (forDelFieldPermObj.size() > 0) {
			DeleteServiceHelper.delete(fieldPermObj.getDataEntityType(), forDelFieldPermObj.toArray());
		}
		IDataEntityType fieldPermEntityType = (IDataEntityType) fieldPermObj.getDataEntityType();
		SaveServiceHelper.save(fieldPermEntityType, new Object[] { fieldPermObj });

		if ((forDelRoleFieldPermObj != null) && (forDelRoleFieldPermObj.size() > 0)) {
			DeleteServiceHelper.delete(roleFieldPermObj.getDataEntityType(), forDelRoleFieldPermObj.toArray());
		}
		SaveServiceHelper.save(roleFieldPermObj.getDataEntityType(), new Object[] { roleFieldPermObj });
	}

	@Override
	protected void recordPreviousDataPerm() {
		// Only an entity node's edits are recorded. The cache map is parsed into a local copy,
		// given an orgId entry holding one empty string, and handed with the previous node id to
		// checkAndUpdateDataPermStatus.
		String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
		if ((previousFocusNodeId == null) || (!previousFocusNodeId.contains("#entity"))) {
			return;
		}
		String dataPermCache = permPageCacheUtil.get("dataPermCache");
		if (StringUtils.isEmpty(dataPermCache)) {
			return;
		}
		Map<String, Object> ruleMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataPermCache, Map.class);
		ruleMap.put("orgId", new String[] { "" });
		checkAndUpdateDataPermStatus(previousFocusNodeId, ruleMap);
	}

	@Override
	protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
		// Stores a two-element array [rule JSON, status] under the node id; the orgId argument is
		// not used. Expects dataPermCache to already hold a map, as initializeDataPermCache
		// ensures.
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, String[]> ruleMap = (Map<String, String[]>) SerializationUtils.fromJsonString(jsonRuleMap,
				Map.class);
		ruleMap.put(focusNodeId, new String[] { dataPermJson, dataStatus });
		permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
	}

	@Override
	protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
		// Returns null when the cache key is absent or empty, which callers treat like an empty
		// map.
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, Object> ruleMap = null;
		if (StringUtils.isNotEmpty(jsonRuleMap)) {
			ruleMap = (Map<String, Object>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
		}
		return ruleMap;
	}

	@Override
	protected String loadDataPermFromDb(String focusNodeId) {
		// Returns null for an unsaved role or an empty node id. Otherwise finds the role's data
		// permission header that has an entry for this entity and app, and returns its detail for
		// entityNumber@appId through queryDataPermDetailById.
		String roleId = (String) this.getModel().getValue("roleid");
		if ((StringUtils.isEmpty(roleId)) || (StringUtils.isEmpty(focusNodeId))) {
			return null;
		}
		String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
		String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
		String entityKey = entityNum + "@" + appId;

		StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ")
				.append("inheritmode").append(", ").append("role");
		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
				new QFilter[] { new QFilter("role.id", "=", roleId),
						new QFilter("datapermid.entitytypelist.entitytype", "=", entityNum),
						new QFilter("datapermid.entitytypelist.bizapp", "=", appId) });
		if ((arrRoleDataPerm == null) || (arrRoleDataPerm.length == 0) || (arrRoleDataPerm[0] == null)) {
			return null;
		}
		DynamicObject roleDataPerm = arrRoleDataPerm[0];
		DynamicObject dataPerm = (DynamicObject) roleDataPerm.get("datapermid");
		if (dataPerm == null) {
			return null;
		}
		String dataPermId = (String) dataPerm.get("id");
		List<String> dataPermIds = new ArrayList<>();
		dataPermIds.add(dataPermId);

		return queryDataPermDetailById(dataPermIds, entityKey);
	}

	@Override
	protected void saveDataPerm() {
		// Flushes cached data permission edits into the role's single perm_dataperm. Each cached
		// node still in the role tree is dispatched by its status: "0" unchanged, "1" insert an
		// entry, "2" delete it, "3" update it, and is then reset to "0". Nodes no longer in the
		// tree are dropped from the cache. When the role has no header yet, a new one gets a
		// generated id, reused as its number, plus a perm_roledataperm link.
		ORM orm = ORM.create();

		// Records the last focused node first so its unsaved edits are part of this save.
		recordPreviousDataPerm();

		Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
		if ((allEntityMap == null) || (allEntityMap.size() == 0)) {
			return;
		}
		List<String> forDelCache = new ArrayList<>();

		String roleId = (String) this.getModel().getValue("roleid");
		DynamicObject dataPermDObj = null;
		StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ")
				.append("inheritmode").append(", ").append("role")
				.append(", ").append("datapermid.entitytypelist.bizapp").append(", ")
				.append("datapermid.entitytypelist.entitytype").append(", ")
				.append("datapermid.entitytypelist.rule");
		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
				new QFilter[] { new QFilter("role.id", "=", roleId) });
		DynamicObject roleDataPerm = null;
		if ((arrRoleDataPerm != null) && (arrRoleDataPerm.length > 0)) {
			roleDataPerm = arrRoleDataPerm[0];
			if (roleDataPerm != null) {
				String dataPermId = roleDataPerm.getString("datapermid_id");
				if (StringUtils.isNotEmpty(dataPermId)) {
					StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype")
							.append(", ").append("entitytypelist.bizapp").append(", ")
							.append("entitytypelist.rule");
					DynamicObject[] arrDataPerm = BusinessDataServiceHelper
							.load("perm_dataperm", sbSelDataPermFields.toString(),
									new QFilter[] { new QFilter("id", "=", dataPermId) });
					if ((arrDataPerm != null) && (arrDataPerm.length > 0)) {
						dataPermDObj = arrDataPerm[0];
					}
				}
			}
		}
		// Remembers that the header is new, because only a new header needs the role link created
		// by insertObjDataPerm below.
		boolean dataPermDObjIfNull = false;
		if (dataPermDObj == null) {
			dataPermDObjIfNull = true;
			dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
			String dataPermId = orm.genStringId("perm_dataperm");
			dataPermDObj.set("id", dataPermId);
			dataPermDObj.set("number", dataPermId);
			dataPermDObj.set("status", "C");
			dataPermDObj.set("enable", "1");
			dataPermDObj.set("creator", RequestContext.get().getUserId());
			dataPermDObj.set("createtime", new Date());
		}
		Set<String> forDeleteObjDataPermDObj = new HashSet<>();

		Set<String> forDelObjDataPermId = new HashSet<>();

		Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();

		Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();

		Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();

		for (Map.Entry<String, Object> entry : allEntityMap.entrySet()) {
			String curNodeId = entry.getKey();
			String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
			String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
			// Membership is checked against the node map of the role's functional tree, cached
			// under "nodeMap$" plus that tree's key.
			if (!checkIfExistInDataPermTree("nodeMap$" + this.funcPermTreeView.getKey(), curNodeId)) {
				forDelCache.add(curNodeId);
			} else {
				String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
				// Entries that are not a two-element array are skipped and stay in the cache as
				// they are.
				if ((dataPermArr == null) || (dataPermArr.length != 2)) {
					continue;
				}
				if ("0".equals(dataPermArr[1])) {
					continue;
				}
				if ("1".equals(dataPermArr[1])) {
					insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
				} else if ("2".equals(dataPermArr[1])) {
					deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj, forDelObjDataPermId);
				} else if ("3".equals(dataPermArr[1])) {
					updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
				}
				// Resetting the status to "0" keeps a second save from applying the same change
				// again.
				allEntityMap.put(curNodeId, new String[] { dataPermArr[0], "0" });
			}
		}

		if (dataPermDObjIfNull) {
			insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
		}

		// When a deleted entry reported its data permission id, the first link row pointing to
		// that id is queued for deletion.
		if (!forDelObjDataPermId.isEmpty()) {
			for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
				String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
				String roleDataPermId = curRoleDataPerm.getString("id");
				if (forDelObjDataPermId.contains(dataPermId)) {
					forDeleteObjDataPermDObj.add(roleDataPermId);
					break;
				}
			}
		}
		// Write order: inserted entries, deleted links, updated entries, then new links.
		if ((forInsertDataPermDObj != null) && (forInsertDataPermDObj.size() > 0)) {
			SaveServiceHelper.save(
					forInsertDataPermDObj.toArray(new DynamicObject[forInsertDataPermDObj.size()]));
		}
		if ((forDeleteObjDataPermDObj != null) && (forDeleteObjDataPermDObj.size() > 0)) {
			IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
			DeleteServiceHelper.delete(idet,
					forDeleteObjDataPermDObj.toArray(new String[forDeleteObjDataPermDObj.size()]));
		}
		if ((forUpdateDataPermDObj != null) && (forUpdateDataPermDObj.size() > 0)) {
			SaveServiceHelper.save(
					forUpdateDataPermDObj.toArray(new DynamicObject[forUpdateDataPermDObj.size()]));
		}
		if ((forInsertObjDataPermDObj != null) && (forInsertObjDataPermDObj.size() > 0)) {
			SaveServiceHelper.save(forInsertObjDataPermDObj
					.toArray(new DynamicObject[forInsertObjDataPermDObj.size()]));
		}

		for (String forDelNodeKey : forDelCache)
			allEntityMap.remove(forDelNodeKey);
		// The cache is rewritten with statuses reset and nodes outside the role tree removed.
		permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
	}

	@Override
	protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
		// Links the data permission header to the role currently in the model; the link is only
		// queued here and saved by saveDataPerm.
		DynamicObject objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
		objDataPerm.set("datapermid", dataPermDObj);
		String roleId = (String) this.getModel().getValue("roleid");
		objDataPerm.set("role", roleId);
		forInsertObjDataPermObj.add(objDataPerm);
	}

	/**
	 * Maps an app id to the fmasterid of its t_meta_bizapp row when that column is non-empty, and
	 * returns the id unchanged otherwise; an empty input gives null. E.g. row (Fid=x, fmasterid=m)
	 * turns x into m, while a row with empty fmasterid, or no row, leaves x. Every app id used for
	 * filters or storage in this class passes through here.
	 */
	private String getOriginalAppId(String bizAppId) {
		if (StringUtils.isEmpty(bizAppId)) {
			return null;
		}
		StringBuilder sb = new StringBuilder("select fmasterid from t_meta_bizapp where Fid = ? ");
		String originalAppId = DB.query(DBRoute.meta, sb.toString(), new Object[] { bizAppId },
				new ResultSetHandler<String>() {
					
					@Override
					public String handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							String masterId = rs.getString("fmasterid");
							if (StringUtils.isNotEmpty(masterId)) {
								return masterId;
							}
						}
						return null;
					}
				});
		if (StringUtils.isEmpty(originalAppId)) {
			return bizAppId;
		}
		return originalAppId;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is read, i.e. the change on the first row.
		Object newValue = e.getChangeSet()[0].getNewValue();
		// Choosing an app caches its number as FormShowParam_appNum and rebuilds the left tree for
		// that app; clearing it removes the number and shows every app.
		if ("bizapp".equals(propName)) {
			if (newValue != null) {
				String bizAppId = ((DynamicObject) newValue).getString("id");
				bizAppId = getOriginalAppId(bizAppId);
				boolean includeAll = (Boolean) this.getModel().getValue(CHK_INCLUDEALL);

				this.permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) newValue).getString("number"));
				refreshAllFuncTreeView(bizAppId, includeAll);
			} else {
				this.permPageCacheUtil.remove("FormShowParam_appNum");
				refreshAllFuncTreeView(null, true);
			}
		} else if ("chkincludeall".equals(propName)) {
			DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
			if (bizApp != null) {
				String bizAppId = bizApp.getString("id");
				bizAppId = getOriginalAppId(bizAppId);

				refreshAllFuncTreeView(bizAppId, (Boolean) newValue);
			}
		}
		// The field and data show-setup checkboxes pass their new value to refreshPermTreeView for
		// their own tree.
		if ((null != fieldPermTreeView) && ("fieldshowsetup".equals(propName))) {
			refreshPermTreeView(null, fieldPermTreeView, (Boolean) newValue);

		} else if ((null != dataPermTreeView) && ("datashowsetup".equals(propName))) {
			refreshPermTreeView(null, dataPermTreeView, (Boolean) newValue);
		}
	}

	/**
	 * Returns the business cloud id of an app, or null when no bos_devportal_bizapp row matches.
	 */
	private String queryCloudIdByAppId(String bizAppId) {
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id",
				new QFilter[] { new QFilter("id", "=", bizAppId) });
		String bizCloudId = null;
		if ((arrDObj != null) && (arrDObj.length > 0)) {
			bizCloudId = arrDObj[0].getString("bizcloud.id");
		}
		return bizCloudId;
	}

	/**
	 * 保存按钮
	 */
	@Override
	protected void save() {// 保存操作
		// Validation runs before the transaction opens, so a failed check writes nothing. Base
		// info, functional, field and data permissions, cache reload, related-cache clearing and
		// the success log all run inside one transaction. Any exception is logged, marks the
		// transaction for rollback, writes a failure log and shows an error. The order matters
		// because the later steps read roleid, which saveBaseInfo sets for a new role.
		if (!validateBeforeSave()) {
			return;
		}

		TXHandle txHandle = TX.required();
		try {
			// 保存基本信息
			String id = saveBaseInfo();

			StringBuilder msg = new StringBuilder();
			// An empty id skips every permission step and the cache reload, but the related caches
			// are still cleared.
			if (StringUtils.isNotEmpty(id)) {
				saveFuncPerm(id, msg);
				saveFieldPerm(id);
				saveDataPerm();
				reloadCache(id);
			}
			clearRelatedCache();

			PermFormCommonUtil.addLog(ResManager.loadKDString("保存通用角色", "RoleEditPlugin_8",
					"bos-permission-formplugin", new Object[0]), "通用角色(id = " + id + ")相关权限配置保存成功",
					"perm_roleperm");

			// 保存成功后，设置页面无改变
			PermFormCommonUtil.setDataChanged(this.getModel(), true, false);

			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RoleEditPlugin_10",
					"bos-permission-formplugin", new Object[0]), Integer.valueOf(3000));
			// A saved role can now be deleted, so the delete button is shown.
			this.getView().setVisible(Boolean.valueOf(true), new String[] { "baritem_delete" });
		} catch (Exception e) {
			logger.error(e);
			txHandle.markRollback();
			PermFormCommonUtil.addLog(
					ResManager.loadKDString("保存", "RoleEditPlugin_20", "bos-permission-formplugin", new Object[0]),
					ResManager.loadKDString("通用角色保存失败", "RoleEditPlugin_11", "bos-permission-formplugin",
							new Object[0]),
					"perm_roleperm");
			this.getView().showErrorNotification(ResManager.loadKDString("保存失败！", "RoleEditPlugin_21",
					"bos-permission-formplugin", new Object[0]));
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = this.getModel();
		// Closing with unsaved changes is cancelled and a confirmation is shown; a Yes answer
		// arrives in confirmCallBack as continue_close.
		if ((e.isCheckDataChange()) && (model.getDataChanged())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			this.getView().showConfirm(
					ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditPlugin_13", "bos-permission-formplugin",
							new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		}
	}

	/**
	 * 新建数据后加载页面信息
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 把从Form中获取到的参数信息暂存进缓存中
		loadSomeInfoToPageCache();
		// 加载基本信息
		loadBaseInfo();
		// 加载左侧树
		refreshLeftTree();
		// 加载权限信息
		loadPermInfo();
		// 根据设置加入节点信息
		loadSetupInfo();
	}

	private void loadSetupInfo() {
		// Stores the entity keys that already have field rules and those that already have data
		// rules under the set-up page cache keys with an empty suffix; the data list may be null
		// for an unsaved role or one without data rules.
		List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();

		List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();

		permPageCacheUtil.put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
		permPageCacheUtil.put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));
	}

	/**
	 * 传入业务域id，刷新功能权限树,并且展开节点
	 * 
	 * @param bizAppId
	 * @param includeAll
	 */
	private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {
		// Rebuilds the all-permission tree. With include-all the full tree is built. Otherwise the
		// app list is the caller's FormShowParam_appNum numbers converted to ids, with "BASE" and
		// "SCP" meaning no list, plus bizAppId. For each app its cloud node is added once, then
		// the app and its entities, and both nodes are expanded; e.g. apps a1 and a2 in cloud c
		// give one c#cloud node with two app nodes.
		this.allFuncPermTreeView.deleteAllNodes();

		if (includeAll) {
			this.allFuncPermTreeUtil.initTree(true);
		} else {
			// The numbers come from the caller's form show parameter, not from the page cache
			// value that propertyChanged updates.
			String filterAppNumsStr = (String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_appNum");
			List<String> filterAppIds = new ArrayList<>();
			if (StringUtils.isNotEmpty(filterAppNumsStr)
					&& (!filterAppNumsStr.equals("BASE"))
					&& (!filterAppNumsStr.equals("SCP"))) {
				if (filterAppNumsStr.contains(",")) {
					List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));

					for (String filterAppNum : filterAppNums) {
						if (StringUtils.isEmpty(filterAppNum)) {
							continue;
						}
						filterAppNum = filterAppNum.trim();
						String filterAppId = "";
						// A number that cannot be resolved is logged and skipped, so the other
						// numbers in the list still apply.
						try {
							filterAppId = AppMetadataCache.getAppInfo(filterAppNum).getId();
						} catch (Exception e) {
							logger.error("自定义的过滤应用编码有误：", e);
							continue;
						}
						filterAppIds.add(filterAppId);
					}
				} else {
					// For a single number a failed lookup leaves filterAppId as "", which is added
					// but skipped by the empty check in the loop below.
					String filterAppId = "";
					try {
						filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr).getId();
					} catch (Exception e) {
						logger.error("自定义的过滤应用编码有误：", e);
					}
					filterAppIds.add(filterAppId);
				}
			}
			if (StringUtils.isNotEmpty(bizAppId)) {
				filterAppIds.add(bizAppId);
			}
			Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());
			TreeNode rootNode = this.allFuncPermTreeUtil.createRootNode();
			for (String filterAppId : filterAppIds) {
				if (StringUtils.isEmpty(filterAppId)) {
					continue;
				}
				filterAppId = filterAppId.trim();
				String bizCloudId = queryCloudIdByAppId(filterAppId);
				// add returns false for a cloud already placed, so each cloud node is created
				// once; a null cloud id is also added only once.
				if (hasAddBizCloudId.add(bizCloudId)) {
					this.allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
				}

				this.allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
				this.allFuncPermTreeUtil.addEntityNode(filterAppId);
				this.allFuncPermTreeView.expand(bizCloudId + "#cloud");
				this.allFuncPermTreeView.expand(filterAppId + "#app");
			}
			this.allFuncPermTreeView.expand(rootNode.getId());
		}
	}

	/**
	 * 刷新左侧的树，展开节点
	 */
	private void refreshLeftTree() {
		// A chosen app limits the tree to that app's master id; without an app the full tree is
		// shown.
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
		if (bizApp != null) {
			String bizAppId = bizApp.getString("id");
			bizAppId = getOriginalAppId(bizAppId);

			this.refreshAllFuncTreeView(bizAppId, false);
		} else {
			this.refreshAllFuncTreeView(null, true);
		}
	}

	/**
	 * 加载角色的功能权限树，并隐藏数据权限过滤表格的新增按钮
	 */
	@Override
	protected void loadPermInfo() {
		// A new role has a null roleid, which loads an empty role tree; the filter grid's add
		// button stays hidden until an object node is clicked.
		String roleId = (String) this.getModel().getValue("roleid");
		// 填充功能权限树
		userFuncPermTreeUtil.loadRolePermFromDB(roleId);
		PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
	}

	/**
	 * 是否自定义适用范围
	 */
	private boolean ifSetCustomAppNumFilter() {
		// True only when FormShowParam_appNum is non-empty and is neither "BASE" nor "SCP"; a
		// comma list such as "BASE,x" counts as custom.
		String appNum = this.permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(appNum)) {
			if ((!"BASE".equals(appNum)) && (!"SCP".equals(appNum))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void loadBaseInfo() {
		// New forms get the caller's selRoleGroup and type "1". The app picker is limited to
		// deployed, visible apps, then either to the first custom app number or to the apps in
		// pageCache_adminChargeApp. A custom app also becomes the default and the picker is
		// locked. Caller params can rename the two assignment buttons, require the user type, and
		// hide the field tab, data tab and include-all checkbox. With an id param the saved role
		// is loaded into the model.
		FormShowParameter fsp = this.getView().getFormShowParameter();

		String selRoleGroup = (String) fsp.getCustomParam("selRoleGroup");
		if (fsp.getStatus() == OperationStatus.ADDNEW) {
			this.getModel().setValue("group", selRoleGroup);
			this.getModel().setValue("type", "1");
		}

		BasedataEdit bde = (BasedataEdit) this.getControl("bizapp");
		QFilter qf = new QFilter("deploystatus", "=", "2");
		QFilter qf2 = new QFilter("visible", "=", "1");
		qf = qf.and(qf2);

		// 如果有指定适用的应用范围，应用范围下拉框要过滤出指定的应用
		boolean ifSetCustomAppNumFilter = false;

		String filterAppNumsStr = this.permPageCacheUtil.get("FormShowParam_appNum");

		// Only the first number of a comma list is used for the picker filter and default, e.g.
		// "a,b,c" gives "a".
		if ((ifSetCustomAppNumFilter()) && (filterAppNumsStr.contains(","))) {
			List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
			if (!CollectionUtils.isEmpty(filterAppNums)) {
				filterAppNumsStr = filterAppNums.get(0);
			}
		}

		if (ifSetCustomAppNumFilter()) {
			ifSetCustomAppNumFilter = true;
			QFilter qf3 = new QFilter("number", "=", filterAppNumsStr);
			qf = qf.and(qf3);
		} else {
			// 过滤出拥有权限管理员权限的应用
			QFilter adminChargeAppQFilter = getAdminChargeAppQFilter();
			if (adminChargeAppQFilter != null) {
				qf = qf.and(adminChargeAppQFilter);
			}
		}
		bde.setQFilter(qf);

		Object bizAppObj = this.getModel().getValue("bizapp");

		// 如果没有设置默认值，并且缓存中有值，自动填上。如果缓存中有多个，取第一个作为默认值
		if ((bizAppObj == null) && (ifSetCustomAppNumFilter)) {
			// A value already present in the model is kept, and the picker stays enabled.
			this.getModel().setValue("bizapp", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
			// 锁定应用
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "bizapp" });
		}

		// 获取自定义参数中按维度分配到用户、用户分配到维度
		String fsp_dim2user = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_itemName_dim2user");
		String fsp_user2dim = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_itemName_user2dim");
		if (StringUtils.isNotEmpty(fsp_dim2user)) {
			Map<String, Object> captionInfo1 = new HashMap<>();
			captionInfo1.put("text", new LocaleString(fsp_dim2user));
			this.getView().updateControlMetadata("baritem_org2user", captionInfo1);
		}
		if (StringUtils.isNotEmpty(fsp_user2dim)) {
			Map<String, Object> captionInfo2 = new HashMap<>();
			captionInfo2.put("text", new LocaleString(fsp_user2dim));
			this.getView().updateControlMetadata("baritem_user2org", captionInfo2);
		}
		// 是否强制录入用户类型
		String fsp_roleType_mustInput = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_roleType_mustInput");
		if (StringUtils.isNotEmpty(fsp_roleType_mustInput)) {
			((FieldEdit) this.getView().getControl("type")).setMustInput(true);
		}

		// 是否隐藏字段权限、数据权限
		String fsp_hide_fieldpermTab = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_Hide_FieldPermTab");
		String fsp_hide_datapermTab = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_Hide_DataPermTab");
		if (StringUtils.isNotEmpty(fsp_hide_fieldpermTab)) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "tabpage_fieldperm" });
		}
		if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "tabpage_dataperm" });
		}

		// 是否隐藏左侧树显示未分配应用复选框
		String fsp_hide_chkIncludeAll = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_Hide_checkIncludeAll");
		if (StringUtils.isNotEmpty(fsp_hide_chkIncludeAll)) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "chkincludeall" });
		}

		// Without an id the form edits a new role: delete is hidden and nothing is loaded from the
		// database.
		String id = (String) this.getView().getFormShowParameter().getCustomParams().get("id");
		if (StringUtils.isEmpty(id)) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "baritem_delete" });
			return;
		}

		StringBuilder sbSelFields = new StringBuilder().append("id").append(',')
				.append("number").append(',').append("name").append(',')
				.append("bizdomain").append(',').append("roletype").append(',')
				.append("group").append(',').append("remark");
		String selFields = sbSelFields.toString();

		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(id, "perm_role", selFields);
		this.getModel().setValue("roleid", dObj.get("id"));
		this.getModel().setValue("number", dObj.get("number"));
		this.getModel().setValue("name", dObj.get("name"));
		this.getModel().setValue("bizapp", dObj.get("bizdomain.id"));
		this.getModel().setValue("type", dObj.get("roletype"));
		this.getModel().setValue("group", dObj.get("group.id"));
		this.getModel().setValue("remark", dObj.get("remark"));

		bizAppObj = this.getModel().getValue("bizapp");
		// A saved role without an app takes the custom app and locks the picker; a role with an
		// app caches that app's number when the caller gave none, so later tree filters use it.
		if (bizAppObj == null) {
			if (ifSetCustomAppNumFilter) {
				this.getModel().setValue("bizapp", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "bizapp" });
			}
		} else if (StringUtils.isEmpty(this.permPageCacheUtil.get("FormShowParam_appNum"))) {
			this.permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) bizAppObj).getString("number"));
		}
	}

	// 返回管理员权限应用的过滤
	private QFilter getAdminChargeAppQFilter() {
		// Returns null, meaning no extra filter, when the cached list is absent or empty;
		// otherwise an "in" filter on the cached app ids.
		QFilter result = null;
		String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");
		if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
			List<String> filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
			if ((filterAppIds == null) || (filterAppIds.isEmpty())) {
				return result;
			}
			result = new QFilter("id", "in", filterAppIds);
		}
		return result;
	}

	protected void deleteRole() {
		// Deletes all role data, then notifies the parent view, when there is one, for three
		// seconds and closes this form.
		String roleId = (String) this.getModel().getValue("roleid");
		deleteRoleById(roleId);

		if (null != this.getView().getParentView()) {
			this.getView().getParentView().showSuccessNotification(AssignPermConst.getINFO_DEL_SUCCESS(),
					Integer.valueOf(3000));
		}
		this.getView().close();
	}

	/**
	 * 确认框回调：删除、退出、新增角色
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Each callback id matches one showConfirm in this class; any other id is ignored.
		String callBackId = e.getCallBackId();
		if (callBackId.equals("CallBackId_del")) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				deleteRole();
			}
		} else if (callBackId.equals("continue_close")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				PermFormCommonUtil.closeClientForm(this.getView());
			}
		} else if (callBackId.equals("confirm_isNewRole")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				this.newRole();
			}
		}
	}

	public static void deleteRoleById(String roleId) {
		// Deletes everything tied to the role inside one transaction, children before the role
		// itself: permission items, field permissions and their links, data permissions and their
		// links, user-role assignments, then the role row. Unlike enableRole and disableRole, a
		// failure is rethrown after the rollback mark.
		TXHandle h = TX.required();
		Throwable throwable = null;
		try {
			try {
				DeleteServiceHelper.delete("perm_roleperm",
						new QFilter[] { new QFilter("roleid", "=", roleId) });

				// Field permission ids are collected before the link rows are deleted, since the
				// links are what lead to them.
				DynamicObject[] arrRoleFieldPerm = BusinessDataServiceHelper.load(
						"perm_rolefieldperm", "fieldperm.id",
						new QFilter[] { new QFilter("role", "=", roleId) });
				List<String> forDelFieldPermId = new ArrayList<>();
				if (arrRoleFieldPerm != null) {
					for (DynamicObject dObj : arrRoleFieldPerm) {
						String fieldPermId = dObj.getString("fieldperm.id");
						forDelFieldPermId.add(fieldPermId);
					}
				}
				if ((forDelFieldPermId != null) && (forDelFieldPermId.size() > 0)) {
					DeleteServiceHelper.delete("perm_fieldperm",
							new QFilter[] { new QFilter("id", "in", forDelFieldPermId) });
				}
				DeleteServiceHelper.delete("perm_rolefieldperm",
						new QFilter[] { new QFilter("role", "=", roleId) });

				// Data permission ids are collected the same way before their link rows are
				// deleted.
				DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm",
						"datapermid.id", new QFilter[] { new QFilter("role", "=", roleId) });
				List<String> forDelDataPermId = new ArrayList<>();
				if (arrRoleDataPerm != null) {
					for (DynamicObject dObj : arrRoleDataPerm) {
						String dataPermId = dObj.getString("datapermid.id");
						forDelDataPermId.add(dataPermId);
					}
				}
				if ((forDelDataPermId != null) && (forDelDataPermId.size() > 0)) {
					DeleteServiceHelper.delete("perm_dataperm",
							new QFilter[] { new QFilter("id", "in", forDelDataPermId) });
				}
				DeleteServiceHelper.delete("perm_roledataperm", new QFilter[] { new QFilter("role", "=", roleId) });
				DeleteServiceHelper.delete("perm_userrole",
						new QFilter[] { new QFilter("role", "=", roleId) });
				DeleteServiceHelper.delete("perm_role", new QFilter[] { new QFilter("id", "=", roleId) });
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		} catch (Throwable t) {
			throwable = t;
			throw t;
		} finally {
			if (h != null) {
				if (throwable != null) {
					try {
						h.close();
					} catch (Throwable closeEx) {
						throwable.addSuppressed(closeEx);
					}
				} else {
					h.close();
				}
			}
		}
	}

	/**
	 * Lists entityNumber@appId for every field rule on the role's first perm_rolefieldperm row;
	 * duplicates are kept and an empty list is returned when no row matches.
	 */
	private List<String> getFieldPermInfoFromDataSetUp() {
		// 获取字段权限信息
		String roleId = (String) this.getModel().getValue("roleid");

		List<String> tempEntityKeys = new ArrayList<>();
		String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
				.append("fieldperm.fieldrule.bizapp").toString();
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields,
				new QFilter[] { new QFilter("role", "=", roleId) });
		if ((arrDObj != null) && (arrDObj.length > 0)) {
			DynamicObject dObj = arrDObj[0];
			DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
			if (doc != null) {
				for (DynamicObject fieldRow : doc) {
					String tempEntityNum = fieldRow.getString("entitytype.id");
					String tempAppId = fieldRow.getString("bizapp.id");
					String tempEntityKey = tempEntityNum + "@" + tempAppId;
					tempEntityKeys.add(tempEntityKey);
				}
			}
		}
		return tempEntityKeys;
	}

	/**
	 * Returns null, not an empty list, for an unsaved role or when no data permission or entry
	 * exists. The ids of all link rows are queried, but only the entries of the first loaded
	 * perm_dataperm are listed.
	 */
	private List<String> getDataPermInfoFromDataSetUp() {
		String roleId = (String) this.getModel().getValue("roleid");
		List<String> tempEntityKeys = new ArrayList<>();
		if (StringUtils.isEmpty(roleId)) {
			return null;
		}
		StringBuilder sbSelFields = new StringBuilder("datapermid");
		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm",
				sbSelFields.toString(), new QFilter[] { new QFilter("role.id", "=", roleId) });
		if ((arrRoleDataPerm == null) || (arrRoleDataPerm.length == 0) || (arrRoleDataPerm[0] == null)) {
			return null;
		}
		int arrRoleDataPermLength = arrRoleDataPerm.length;
		List<String> dataPermIds = new ArrayList<>(arrRoleDataPermLength);
		for (DynamicObject userDataPerm : arrRoleDataPerm) {
			String dataPermId = userDataPerm.getString("datapermid.id");
			dataPermIds.add(dataPermId);
		}

		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ")
				.append("entitytypelist.bizapp");
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
				sbSelDataPermFields.toString(), new QFilter[] { new QFilter("id", "in", dataPermIds) });
		if ((arrDataPerm == null) || (arrDataPerm.length == 0) || (arrDataPerm[0] == null)) {
			return null;
		}
		DynamicObject dataPerm = arrDataPerm[0];
		DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
		if ((dataPermEntry == null) || (dataPermEntry.size() == 0)) {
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

	private void clearRelatedCache() {
		// Clears seven kinds of shared permission cache after each save, covering roles, role and
		// user permissions, user roles, disabled function permissions, user apps and permission
		// dimension objects.
		CacheMrg.clearCache(CacheMrg.getType4Role());
		CacheMrg.clearCache(CacheMrg.getType4RolePerm());
		CacheMrg.clearCache(CacheMrg.getType4UserPerm());
		CacheMrg.clearCache(CacheMrg.getType4UserRole());
		CacheMrg.clearCache(CacheMrg.getType4DisFunPerm());
		CacheMrg.clearCache(CacheMrg.getType4UserApp());
		CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		if ((e.getSource() instanceof FormOperate)) {
			opKey = ((FormOperate) e.getSource()).getOperateKey();
			// A deleteentry with no selected row in the field grid is cancelled, so
			// afterDoOperation never sees an empty deletion.
			if ("deleteentry".equals(opKey)) {
				EntryGrid eg = (EntryGrid) this.getControl("list_fieldperm");
				int[] selRows = eg.getSelectRows();
				if ((selRows == null) || (selRows.length == 0)) {
					e.setCancel(true);
					return;
				}
				// 缓存在删除时 的字段，便于afterOperation 刷新界面时 删除缓存的数据
				int selRowsLength = selRows.length;
				List<String> forDelFields = new ArrayList<>(selRowsLength);
				for (int i = 0; i < selRowsLength; i++) {
					forDelFields.add((String) this.getModel().getValue("fieldperm_fieldnum", selRows[i]));
				}
				permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		// Removes the field numbers stored before the delete from the cached field permissions of
		// the focused entity, then drops the temporary key so the next deleteentry starts clean.
		if ("deleteentry".equals(opKey)) {
			String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
			if (StringUtils.isEmpty(delFieldsCache)) {
				return;
			}
			List<String> forDelFeilds = SerializationUtils.fromJsonString(delFieldsCache, List.class);
			delFieldPermListBySelField(forDelFeilds);

			permPageCacheUtil.remove("pageCache_temp_delField");
		}
	}

	protected void delFieldPermListBySelField(List<String> forDelFields) {
		// Read-modify-write: load the field cache, remove the listed fields for the focused entity
		// of the field tree, store the map back.
		Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
		delFieldPermListByEntityCache(forDelFields, null, "tree_fieldperm", fieldPermCache);
		setFieldPermInfoToCache(fieldPermCache);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Checks run in order: the special-user flag skips all checks, then a caller-supplied
		// message cancels opening with that text, then only super users or admin users may open
		// the form.
		super.preOpenForm(e);
		// 特殊用户组用户打开权限设置时不校验是否是管理员、或根据错误提示进行类型分发
		String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial))
			return;
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if ((!PermissionServiceHelper.isSuperUser(userId))
				&& (!PermissionServiceHelper.isAdminUser(userId.longValue()))) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "none_super_and_admin",
					"bos-permission-formplugin", new Object[0]));
			return;
		}
	}
}
