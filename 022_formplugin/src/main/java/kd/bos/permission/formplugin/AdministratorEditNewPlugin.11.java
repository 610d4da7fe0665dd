package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditNewPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener,
		BeforeF7SelectListener, TabSelectListener {

	private String getParentAdminId(String adminId) {
		if(StringUtils.isEmpty(adminId)) {
			return null;
		}
		DynamicObject doc = BusinessDataServiceHelper.loadSingleFromCache(adminId, "perm_admin", "parent");
		DynamicObject parentDObj =  doc.getDynamicObject("parent");
		if (parentDObj != null) {
			return parentDObj.getString("id");
		}
		return null;
	}

	/**
	 * 判断是否新增管理员操作
	 */
	private boolean isNewAdminEdit() {
		String addNewAdminStatus = getPageCache().get("addNew");
		if (StringUtils.isNotEmpty(addNewAdminStatus)) {
			return true;
		}
		return false;
	}

	/**
	 * 还原取消新增管理员操作
	 */
	private void clearNewAdmin() {
		// "-2" is the id of the unsaved new admin node, so its tree node and cached data go
		// together.
		getPageCache().remove("addNew");
		getPageCache().remove("changeadmin");
		getPageCache().remove("dataChanged");
		getPageCache().remove("orgTreeRightRoot");
		getPageCache().remove("AdminOrgTreeRightRoot");
		getPageCache().remove("-2_orgDatas");
		getPageCache().remove("-2_AdminOrgDatas");
		getPageCache().remove("-2_AppDatas");
		TreeView adminTree = this.getControl("administratortree");
		adminTree.deleteNode("-2");
		TreeNode newAdminNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
		//更新树
		TreeNode adminRootNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);

		// If the parent in the cached admin tree has no children, it is redrawn with the flag
		// false, the same flag app leaves use.
		TreeNode forDelParentAminNode = adminRootNode.getTreeNode(newAdminNode.getParentid(), 100);
		List<TreeNode> childrenNodes = forDelParentAminNode.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			adminTree.updateNode(new TreeNode(forDelParentAminNode.getParentid(), forDelParentAminNode.getId(), forDelParentAminNode.getText(), false));
		}
	}

	/**
	 * 获取超级管理员的标识
	 */
	private String getVirtualAdminId() {
		return this.getPageCache().get("superAdminId");
	}

	/**
	 * 判断是否超级管理员
	 */
	private boolean isVirtualAdmin(String adminId) {
		// Requires "superAdminId" to be in the page cache already.
		return getVirtualAdminId().equals(adminId);
	}

	
	@Override
	public void tabSelected(TabSelectEvent e) {
		String tabKey = e.getTabKey();
		// The cloud and app cache is built only the first time this tab is shown; later selections
		// reuse it until the "pgCache_allCloudInfo" entry is removed.
		if (tabKey.equals("tabpage_app")) {
			// 第一次选择该标签页时,加载所有云和应用信息
			String allCloudCache = this.getPageCache().get("pgCache_allCloudInfo");
			if(StringUtils.isEmpty(allCloudCache)) {
				this.initialAllCloudAppCache();
			}
		}
	}

	/**
	 * 初始化所有的云和应用信息（存到缓存里）
	 */
	private void initialAllCloudAppCache() {
		String langName = RequestContext.get().getLang().name();
		// Only apps with falluserapp '0' are loaded, and only those whose fparentid is a single
		// space, i.e. top-level apps; names come in the current request language.
		StringBuilder sb  = new StringBuilder()
				.append("SELECT DISTINCT cloudl.fid AS cloudId, cloudl.fname AS cloudName, ")
				.append("app.fid AS appId, appl.fname as appName ")
				.append("FROM t_meta_bizapp app ")
				.append("INNER JOIN t_meta_bizapp_l appl ON (app.fid = appl.fid and appl.flocaleid = '").append(langName).append("') ")
				.append("INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.fbizcloudid and cloudl.flocaleid = '").append(langName).append("') ")
				.append("WHERE app.falluserapp = '0' and app.fparentid = ' ' order by cloudId ");
		final Map<String, TreeNode>cloudMap = new HashMap<>();
		final List<TreeNode> cloudNodes = new ArrayList<>();
		final List<TreeNode> appNodes = new ArrayList<>();
		DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String cloudId = rs.getString("cloudId");
					String cloudName = rs.getString("cloudName");
					String appId = rs.getString("appId");
					String appName = rs.getString("appName");

					// 云节点
					TreeNode cloudNode = cloudMap.get(cloudId);
					if( cloudNode == null) {
						// 云节点的id为：cloudId#cloud
						cloudNode = new TreeNode("-1", cloudId+ "#cloud", cloudName, true);
						// The child list is created here so every later app row for this cloud can
						// be appended to it.
						cloudNode.setChildren(new ArrayList<TreeNode>());
						cloudNodes.add(cloudNode);
						cloudMap.put(cloudId, cloudNode);
					}

					// 应用节点
					TreeNode appNode = new TreeNode(cloudId + "#cloud", appId + "#app", appName, false);
					cloudNode.getChildren().add(appNode);
					appNodes.add(appNode);
				}
				return null;
			}
		});

		// 存到缓存
		this.getPageCache().put("pgCache_allCloudInfo", SerializationUtils.toJsonString(cloudNodes));
		// The flat app list holds the same nodes that sit under the cloud nodes.
		this.getPageCache().put("pgCache_allAppInfo", SerializationUtils.toJsonString(appNodes));
	}

	private String getSelAppRootNodeText() {
		return ResManager.loadKDString("已选应用", "AdministratorEditNewPlugin_61", "bos-permission-formplugin", new Object[0]);
	}

	private String getSameAsParentRootNodeText() {
		return ResManager.loadKDString("同上级管理员范围", "AdministratorEditNewPlugin_62", "bos-permission-formplugin", new Object[0]);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			ListShowParameter lsp = new ListShowParameter();
			// The page id is tied to this view so each editor gets one list page; if it is already
			// open, its tab is activated, this view is closed, and binding stops.
			String pageId = "newAdmin_list" + this.getView().getPageId();
			IFormView newFv = this.getView().getView(pageId);//获取到的是缓存的视图
			if (newFv != null) {
				Tab tab = this.getView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(pageId);
					this.getView().sendFormAction(this.getView().getParentView());
					this.getView().close();
					return;
				}
			}
			lsp.setPageId(pageId);
			lsp.setBillFormId("perm_useradmingroup");
			lsp.getOpenStyle().setTargetKey("perm_admin_edit");
			lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
			lsp.setHasRight(true);
			this.getView().showForm(lsp);
		}
	}
}
