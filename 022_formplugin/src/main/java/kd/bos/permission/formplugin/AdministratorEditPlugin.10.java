package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

	private boolean deleteAdmin(String[] forDeleteIdsArr) {
		TreeView adminTree = ((TreeView) this.getControl("administratortree"));
		String nodeId = adminTree.getTreeState().getFocusNodeId();
		Set<String> forDelAdminIds = null;
		if (forDeleteIdsArr != null && forDeleteIdsArr.length > 0) {
			forDelAdminIds = new HashSet<>(Arrays.asList(forDeleteIdsArr));
		} else {
			forDelAdminIds = toDeleteNodeIds(nodeId);
		}
		forDelAdminIds.removeIf(id -> StringUtils.isEmpty(id));

		List<Long> userIds = new ArrayList<>();
		// 记录需要进行更新isleaf属性的父管理员ID
		List<String> forUpdateParentAdminIds = new ArrayList<>();
		// Admins are loaded before the delete because their user and parent links cannot be read
		// afterwards. Only admins that also pass getAdminTypeFilter are read here, yet every id in
		// forDelAdminIds is passed to the delete.
		DynamicObject[] forDelAdmins = BusinessDataServiceHelper.load(
				"perm_admin", "user, parent", new QFilter[] { new QFilter("id", "in", forDelAdminIds), getAdminTypeFilter() });
		if (forDelAdmins != null && forDelAdmins.length > 0) {
			for (DynamicObject adminObj : forDelAdmins) {
				DynamicObject user = adminObj.getDynamicObject("user");
				if (user != null) {
					userIds.add(user.getLong("id"));
					DynamicObject parentAdminObj = adminObj.getDynamicObject("parent");
					if (parentAdminObj != null) {
						// 记录下此管理员ID，待删除节点后再查其是否存在子节点，若不存在，则需要更新其isleaf属性
						forUpdateParentAdminIds.add(parentAdminObj.getString("id"));
						DynamicObject parentAdminUserObj = parentAdminObj.getDynamicObject("user");
						if (parentAdminUserObj != null) {
							// The parent admin's user is collected too, so that the user's cached
							// apps and menus are cleared along with those of the deleted admin.
							userIds.add(parentAdminUserObj.getLong("id"));
						}
					}
				}
			}
		}

		MainEntityType dt = EntityMetadataCache.getDataEntityType("perm_admin");
		DeleteServiceHelper.delete(dt, forDelAdminIds.toArray());
		getPageCache().remove("dataChanged");

		if (userIds != null && userIds.size() > 0) {
			UserAppCache.removeCache(userIds);
			UserMenuCache.removeUserMenuAllCache();
		}
		AdminUserCache.removeAllCache();
		// 删除节点后，可能相关联的父管理员ID已没有任何管理员，因此需查询一下，如果确实没有管理员数据，则需要把此父节点的isleaf属性更新为T
		List<TreeNode> forUpdateParentNodes = new ArrayList<TreeNode>();
		// Each recorded parent that still has a child left after the delete is struck from the
		// list. The rest now have no children and are saved with isleaf set to true.
		if (forUpdateParentAdminIds != null && !forUpdateParentAdminIds.isEmpty()) {
			DynamicObject[] parentsArr = BusinessDataServiceHelper.load(
					"perm_admin", "parent", new QFilter[] { new QFilter("parent", "in", forUpdateParentAdminIds), getAdminTypeFilter() });
			for (DynamicObject parentElement : parentsArr) {
				if (parentElement != null) {
					DynamicObject parentObj = parentElement.getDynamicObject("parent");
					if (parentObj != null) {
						forUpdateParentAdminIds.remove(parentObj.getString("id"));
					}
				}
			}
			if (forUpdateParentAdminIds != null && !forUpdateParentAdminIds.isEmpty()) {
				// 代表剩余管理员父节点，目前实际上是没有子数据的
				DynamicObject[] forUpdateParentAdmins = BusinessDataServiceHelper.load("perm_admin", "id, parent, isleaf, user",
						new QFilter[] { new QFilter("id", "in", forUpdateParentAdminIds), getAdminTypeFilter() });
				if (forUpdateParentAdmins != null && forUpdateParentAdmins.length > 0) {
					for (DynamicObject forUpdateParentAdmin : forUpdateParentAdmins) {
						forUpdateParentAdmin.set("isleaf", true);
						String parentAdminId = "";
						String adminUserName = "";
						DynamicObject parentAdmin = forUpdateParentAdmin.getDynamicObject("parent");
						if (parentAdmin != null) {
							parentAdminId = parentAdmin.getString("id");
						}
						DynamicObject user = forUpdateParentAdmin.getDynamicObject("user");
						if (user != null) {
							adminUserName = user.getString("name");
						}
						forUpdateParentNodes.add(new TreeNode(parentAdminId, forUpdateParentAdmin.getString("id"), adminUserName, false));
					}
					SaveServiceHelper.save(forUpdateParentAdmins);
				}
			}
		}

		List<String> forDelAdminIdList = new ArrayList<String>();
		if (forDelAdminIds != null && !forDelAdminIds.isEmpty()) {
			forDelAdminIdList = new ArrayList<>(forDelAdminIds);
		}
		adminTree.deleteNodes(forDelAdminIdList);
		if (forUpdateParentNodes != null && !forUpdateParentNodes.isEmpty()) {
			adminTree.updateNodes(forUpdateParentNodes);
		}

		// The cached tree is read before deleteAdminNodeFromCache runs, so the focused node and
		// its parent can still be found. Focus then moves to the parent of the focused admin,
		// which is searched up to 100 levels deep.
		String focusAdminId = this.getModel().getValue("admintreefocus").toString();
		TreeNode adminRootNode = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
		TreeNode focusParentAminNode = adminRootNode.getTreeNode(focusAminNode.getParentid(), 100);
		adminTree.focusNode(new TreeNode(focusParentAminNode.getParentid(), focusParentAminNode.getId(),
				focusParentAminNode.getText()));
		adminTree.treeNodeClick(focusParentAminNode.getParentid(), focusParentAminNode.getId());

		deleteAdminNodeFromCache(forDelAdminIds);

		getPageCache().remove("addNew");
		getPageCache().remove("changeadmin");
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "AdministratorEditPlugin_88", "bos-permission-formplugin", new Object[0]));
		return true;
	}

	private Set<String> toDeleteNodeIds(String nodeId) {
		TreeNode tn = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"), TreeNode.class);
		TreeNode selNode = tn.getTreeNode(nodeId, 100);
		Set<String> set = new HashSet<>();
		if (selNode == null) {
			// "-2" is the id the tree gives a new admin that has not been saved (clearNewAdmin
			// removes that node). Returning it keeps the set non-empty when the focused node is
			// not in the cached tree.
			set.add("-2");
			return set;
		}
		// The focused node and all its descendants, to a depth of 100, are collected for deletion.
		selNode.iterate(100, n -> set.add(n.getId()));
		return set;
	}

	private void deleteAdminNodeFromCache(Set<String> forDelAdminIds) {
		// This keeps the cached tree in step with the nodes already removed from the view, so
		// later lookups do not find deleted admins.
		TreeNode tn = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"), TreeNode.class);
		for (String forDelAdminId : forDelAdminIds) {
			tn.deleteChildNode(forDelAdminId);
		}
		getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(tn));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = this.getModel();
		// Any non-empty "dataChanged" flag counts as unsaved changes. Closing is cancelled, and
		// the answer to the confirm comes back under the callback id "beforeCloseConfirm".
		boolean ifChanged = StringUtils.isNotEmpty(getPageCache().get("dataChanged"));
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			// Cancel is labelled "return to editing" and Yes is labelled "exit directly".
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "AdministratorEditPlugin_60", "bos-permission-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "AdministratorEditPlugin_61", "bos-permission-formplugin", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
					"AdministratorEditPlugin_62", "bos-permission-formplugin", new Object[0]);
			getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			e.setCancel(true);
		}
	}

	/**
	 * Returns true only when the user field holds a user other than the one cached for the focused
	 * admin. It returns false when the field is empty.
	 */
	private boolean checkIfFocusAdminUserHasChanged() {
		Long curFocusAdminUserId = getCurFocusAdminUserId();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user != null) {
			if (curFocusAdminUserId.longValue() != user.getLong("id")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when no user id is cached for the focused admin.
	 */
	private Long getCurFocusAdminUserId() {
		String strUserId = getPageCache().get("pgCache_focusAdmin_userId");
		if (StringUtils.isNotEmpty(strUserId)) {
			return Long.valueOf(strUserId);
		}
		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if ("user".equals(key)) {
			ListShowParameter listShowPara = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> qFilters = listShowPara.getListFilterParameter().getQFilters();
			if (qFilters == null) {
				qFilters = new ArrayList<>();
			}
			qFilters.add(new QFilter("usertype", "in", "1"));
			// Any existing "id" filter is dropped through the iterator so that the "not in" filter
			// added below is the only one on id. Removing through the iterator avoids a
			// ConcurrentModificationException.
			Iterator<QFilter> it = qFilters.iterator();
			while (it.hasNext()) {
				QFilter filter = (QFilter) it.next();
				if (filter.getProperty().equals("id")) {
					it.remove();
				}
			}

			// 排除掉已有的管理员用户
			List<Long> allAdminUserIds = getAllAdminUserIds();
			if (checkIfFocusAdminUserHasChanged())// 如果用户发生了更改，并且还没保存，还需要加上当前已选择的，待更改的管理员项
			{
				Long curFocusAdminUserId = getCurFocusAdminUserId();
				DynamicObject userObj = (DynamicObject) this.getModel().getValue("user");
				if (userObj != null) {
					Long curSelUserId = userObj.getLong("id");
					if (curSelUserId != 0L) {
						allAdminUserIds.add(curSelUserId);
					}
				}
				// 将原始的选择项从列表中移除掉
				allAdminUserIds.removeIf(userId -> (Long.valueOf(userId.toString())).equals(curFocusAdminUserId));
			}
			qFilters.add(new QFilter("id", "not in", allAdminUserIds));

			// 若非虚拟管理员，则增加只显示属于其管理的组织下的用户列表
			String userId = RequestContext.get().getUserId();
			boolean isVirtualAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
			if (!isVirtualAdmin) {
				listShowPara.setCustomParam("isOrgBaseAdmin", true);
			}
		} else if ("admin_exception_user".equals(key)) {
			// Users already chosen in other rows of entryentity are left out of the list, so the
			// same user cannot be added twice. Rows that are empty or have id 0 are skipped.
			List<Long> hasSelUsers = new ArrayList<>();
			int entryRowCount = getModel().getEntryRowCount("entryentity");
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject curRowUser = (DynamicObject) this.getModel().getValue("admin_exception_user", i);
				if (curRowUser != null) {
					Long curRowUserId = curRowUser.getLong("id");
					if (curRowUserId != 0L) {
						hasSelUsers.add(curRowUserId);
					}
				}
			}
			QFilter filter = new QFilter("id", "not in", hasSelUsers);

			ListShowParameter listShowPara = (ListShowParameter) evt.getFormShowParameter();
			listShowPara.getListFilterParameter().getQFilters().add(filter);
		}
	}

	/**
	 * Returns null for an empty id or for an admin that has no parent.
	 */
	private String getParentAdminId(String adminId) {
		if (StringUtils.isEmpty(adminId))
			return null;
		DynamicObject doc = BusinessDataServiceHelper.loadSingleFromCache(adminId, "perm_admin", "parent");
		DynamicObject parentDObj = doc.getDynamicObject("parent");
		if (parentDObj != null) {
			return parentDObj.getString("id");
		}
		return null;
	}

	private boolean isNewAdminEdit() {
		String addNewAdminStatus = getPageCache().get("addNew");
		if (StringUtils.isNotEmpty(addNewAdminStatus)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the new-admin flags and removes the unsaved "-2" node. The parent node is redrawn
	 * when the cached tree shows it has no children left.
	 */
	private void clearNewAdmin() {
		getPageCache().remove("addNew");
		getPageCache().remove("changeadmin");
		getPageCache().remove("dataChanged");
		TreeView adminTree = ((TreeView) this.getControl("administratortree"));
		adminTree.deleteNode("-2");
		TreeNode newAdminNode = (TreeNode) SerializationUtils.fromJsonString(
				getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
		TreeNode adminRootNode = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		// 判断父节点下面是否还有子节点，若没有，则需要重新调整isleaf状态
		TreeNode forDelParentAminNode = adminRootNode.getTreeNode(newAdminNode.getParentid(), 100);
		// The parent is looked up through the cached focus node, searching up to 100 levels deep.
		List<TreeNode> childrenNodes = forDelParentAminNode.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			adminTree.updateNode(new TreeNode(forDelParentAminNode.getParentid(), forDelParentAminNode.getId(),
					forDelParentAminNode.getText(), false));
		}
	}

	/**
	 * 获取虚拟管理员Id
	 */
	private String getVirtualAdminId() {
		return getPageCache().get("superAdminId");
	}

	/**
	 * 是否是虚拟管理员
	 */
	private boolean isVirtualAdmin(String adminId) {
		return getVirtualAdminId().equals(adminId);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		String tabKey = e.getTabKey();
		// Clouds and apps are loaded only the first time this tab is selected. Later selections
		// reuse the page cache.
		if (tabKey.equals("tabpage_app")) {
			String allCloudCache = getPageCache().get("pgCache_allCloudInfo");
			if (StringUtils.isEmpty(allCloudCache)) {
				// 初始化所有的云、应用
				initialAllCloudAppCache();
			}
		}
	}

	// 初始化管理员可授权的所有云、应用
	private void initialAllCloudAppCache() {
		String langName = RequestContext.get().getLang().name();
		// The language name of the request picks the localized names for both apps and clouds.
		// Only apps with falluserapp '0' and fparentid ' ' are listed.
		StringBuilder sb = new StringBuilder()
				.append("SELECT DISTINCT cloudl.fid AS cloudId, cloudl.fname AS cloudName, ")
				.append("app.fid AS appId, appl.fname as appName ")
				.append("FROM t_meta_bizapp app ")
				.append("INNER JOIN t_meta_bizapp_l appl ON (app.fid = appl.fid and appl.flocaleid = '")
				.append(langName).append("') ")
				.append("INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.fbizcloudid and cloudl.flocaleid = '")
				.append(langName).append("') ")
				.append("WHERE app.falluserapp = '0' and app.fparentid = ' ' order by cloudId ");
		Map<String, TreeNode> cloudMap = new HashMap<>();
		List<TreeNode> cloudNodes = new ArrayList<>();
		List<TreeNode> appNodes = new ArrayList<>();
		// Rows are grouped through cloudMap, so each cloud gets one node even when its rows are
		// not adjacent. For example, rows (c1,a1) and (c1,a2) give one node "c1#cloud" whose
		// children are "a1#app" and "a2#app". Both app nodes are also added to the flat appNodes
		// list.
		DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String cloudId = rs.getString("cloudId");
					String cloudName = rs.getString("cloudName");
					String appId = rs.getString("appId");
					String appName = rs.getString("appName");
					TreeNode cloudNode = cloudMap.get(cloudId);
					if (cloudNode == null) {
						// The "#cloud" and "#app" suffixes keep cloud and app ids from clashing
						// inside one tree. Cloud nodes hang under the root id "-1".
						cloudNode = new TreeNode("-1", cloudId + "#cloud", cloudName, true);
						cloudNode.setChildren(new ArrayList<>());
						cloudNodes.add(cloudNode);
						cloudMap.put(cloudId, cloudNode);
					}
					TreeNode appNode = new TreeNode(cloudId + "#cloud", appId + "#app", appName, false);
					cloudNode.getChildren().add(appNode);
					appNodes.add(appNode);
				}
				return null;
			}
		});
		getPageCache().put("pgCache_allCloudInfo", SerializationUtils.toJsonString(cloudNodes));
		getPageCache().put("pgCache_allAppInfo", SerializationUtils.toJsonString(appNodes));
	}

	private String getSelAppRootNodeText() {
		return ResManager.loadKDString("已选应用", "AdministratorEditPlugin_29", "bos-permission-formplugin",
				new Object[0]);
	}

	private String getSameAsParentRootNodeText() {
		return ResManager.loadKDString("同上级管理员范围", "AdministratorEditPlugin_89", "bos-permission-formplugin",
				new Object[0]);
	}
}
