package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;

@SuppressWarnings("unchecked")
public class AdministratorEditPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
        TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * 添加管理员就树节点
     * @return 返回父节点id
     */
    private String addNewNode2AdminTree() {
        TreeView adminTreeView = (TreeView)getControl("administratortree");
        String focusAdminId = adminTreeView.getTreeState().getFocusNodeId();
        // The tree's focus state can be empty, so the id last written to admintreefocus is used
        // instead; an exception is thrown if both are empty.
        if (StringUtils.isEmpty(focusAdminId)) {
            focusAdminId = (String)this.getModel().getValue("admintreefocus");
        }
        if (StringUtils.isEmpty(focusAdminId)) {
            throw new KDBizException(ResManager.loadKDString("未能获取到当前左树选中节点，请检查程序逻辑", "AdministratorEditPlugin_30", "bos-permission-formplugin", new Object[0]));
        }
        DynamicObject single = BusinessDataServiceHelper.loadSingle(focusAdminId, "perm_admin");
        this.getPageCache().put("parentText", single.getDynamicObject("user").get("name").toString());
        adminTreeView.expand(focusAdminId);
        TreeNode node = new TreeNode();
        node.setText(ResManager.loadKDString("新增管理员", "AdministratorEditPlugin_31", "bos-permission-formplugin", new Object[0]));
        node.setParentid(focusAdminId);
        // "-2" marks the placeholder for an unsaved admin; refreshPageCache and the callbacks look
        // for this id.
        node.setId("-2");
        this.getPageCache().put("changeadmin", "true");
        this.getPageCache().put("addNew", "true");
        this.getModel().setValue("admintreefocus", "-2");
        // 重新根据选中节点加载子节点
        DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load("perm_admin", "id,user,parent,isleaf",
                new QFilter[] {new QFilter("parent", "=", focusAdminId), getAdminTypeFilter()});
        // The cached tree is searched to depth 100; deeper nodes are not found.
        TreeNode adminTreeNodes = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
        TreeNode focusNode = adminTreeNodes.getTreeNode(focusAdminId, 100);
        for (DynamicObject childAdminObj : childAdminObjs) {
            TreeNode childNode = new TreeNode();
            childNode.setId(childAdminObj.getPkValue().toString());
            if (childAdminObj.getDynamicObject("user") != null) {
                childNode.setText(childAdminObj.getDynamicObject("user").getString("name"));
                childNode.setParentid(focusAdminId);
                // isleaf may come back as a string or a boolean. A non-leaf child gets an empty
                // children list, while a leaf gets none.
                if ("false".equals(childAdminObj.get("isleaf")) || "0".equals(childAdminObj.get("isleaf")) || !childAdminObj.getBoolean("isleaf")) {
                    childNode.setChildren(new ArrayList<>());
                }
                // Children already present in the cached tree are not added again, so reopening
                // the same parent adds no duplicates.
                if (adminTreeNodes.getTreeNode(childAdminObj.getPkValue().toString(), 100) == null) {
                    focusNode.addChild(childNode);
                    adminTreeView.addNode(childNode);
                }
            }
        }
        adminTreeView.addNode(node);
        adminTreeView.focusNode(node);
        // Both the focused placeholder and the updated tree are cached so that later events see
        // the new node.
        this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(adminTreeNodes));
        return focusAdminId;
    }

    /**
     * 刷新管理员树节点
     */
    private boolean refreshPageCache(TreeNode node, boolean isAdd, boolean refreshAdminTree) {
        String changeadmin = this.getPageCache().get("changeadmin");
        TreeNode rootNodeFromCache = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
        TreeNode toChangeParentNode = rootNodeFromCache.getTreeNode(node.getParentid(), 100);
        // When an admin change is pending, the whole tree is rebuilt and the cached tree is not
        // patched or re-saved.
        if ("true".equals(changeadmin)) {
            boolean initSuperAdminTree = this.initSuperAdminTree(false);
            if (!initSuperAdminTree) {
                return false;
            }
            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            return true;
        }
        if (toChangeParentNode != null) {
            if (isAdd) {
                List<TreeNode> children = toChangeParentNode.getChildren();
                if (children != null) {
                    // Walking backwards lets matches be removed without skipping entries; only an
                    // old "-2" placeholder with the same id is dropped.
                    for (int i = children.size(); i > 0; i--) {
                        if (children.get(i - 1).getId().equals(node.getId()) && node.getId().equals("-2")) {
                            children.remove(children.get(i - 1));
                        }
                    }
                }
                // addNewNode is a one-shot flag; it is removed after the node is appended, so the
                // node is added once.
                if (this.getPageCache().get("addNewNode") != null) {
                    toChangeParentNode.addChild(node);
                    this.getPageCache().remove("addNewNode");
                }
                toChangeParentNode.setIsOpened(true);
                this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            } else {
                List<TreeNode> children = toChangeParentNode.getChildren();
                for (int i = children.size(); i > 0; i--) {
                    TreeNode treeNode = children.get(i - 1);
                    String treeNodeId = treeNode.getId();
                    String nodeId = node.getId();
                    if (treeNodeId.equals(nodeId)) {
                        children.remove(treeNode);
                    }
                }
                // A parent that lost its last child keeps an empty list rather than none.
                if (children.size() == 0) {
                    children = new ArrayList<>();
                }
                toChangeParentNode.setChildren(children);
            }
        }
        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(rootNodeFromCache));
        return true;
    }
    /**
     * 判断是否是超级管理员权限
     */
    private boolean ifLoginUserIsSuperAdmin(){
        String userId = RequestContext.get().getUserId();
        return PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
    }

    /**
     * 从缓存中获取选中的树节点
     */
    private TreeNode getFocusAdminTreeNodeFromCache() {
        String focusNodeCache = this.getPageCache().get("focus_AdminTreeNode");
        TreeNode treeNode = null;
        if (StringUtils.isNotEmpty(focusNodeCache)) {
            treeNode = (TreeNode)SerializationUtils.fromJsonString(focusNodeCache, TreeNode.class);
        }
        return treeNode;
    }

    /**
     * 处理各确认框的回调
     */
     @Override
     public void confirmCallBack(MessageBoxClosedEvent mbce) {
         super.confirmCallBack(mbce);
         String callBackId = mbce.getCallBackId();
         String parentid = (String)this.getModel().getValue("parent");
         // 从缓存中获取选中的树节点
         TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();
         if (callBackId.equals("deleteCallBack")) {
             if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                 boolean deleteAdmin = deleteAdmin(null);
                 if (!deleteAdmin) {
                     return;
                 }
             }
         }else if(callBackId.startsWith("deleteAdminCallBack")){

             if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                 // The ids to delete follow the prefix in the callback id, joined by "_". For
                 // example "deleteAdminCallBack101_102" gives ["101","102"].
                 String forDeleteAdminIdsStr = callBackId.substring(
                         callBackId.indexOf("deleteAdminCallBack") + "deleteAdminCallBack".length());
                 String focusAdminId = this.getModel().getValue("admintreefocus").toString();
                 TreeNode adminRootNode = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                 TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
                 String[] forDeleteAdminIdsArr = forDeleteAdminIdsStr.split("_");
                 boolean deleteAdmin = deleteAdmin(forDeleteAdminIdsArr);
                 if (!deleteAdmin) {
                     return;
                 }

                 // If the focused admin was itself deleted, nothing remains to adjust below it, so
                 // the cleanup of its children is skipped.
                 if (Arrays.asList(forDeleteAdminIdsArr).contains(focusAdminId)) {
                     return;
                 }
                 String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
                 if(toDeleteBizUnitIdsJson == null){
                     return ;
                 }
                 DynamicObject[] curOrChildAdminObjs = loadFocusNodeAndChildren();
                 StringBuilder idString = new StringBuilder();
                 StringBuilder parentIds = new StringBuilder();
                 List<Long> userIds = new ArrayList<Long>();
                 Set<Object> toDeleteBizUnitIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
                 adminLoop:
                 for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs) {
                     // 本级管理员无需处理这些主责
                     if(focusAdminId.equals(curOrChildAdminObj.getString("id")))
                     {
                         continue;
                     }
                     DynamicObjectCollection orgCol = curOrChildAdminObj.getDynamicObjectCollection("bizlist");
                     if(orgCol == null)
                     {
                         continue;
                     }
                     // Rows are walked from the end so that remove(index) does not shift rows
                     // still to be visited.
                     for(int index = orgCol.size() - 1; index >= 0; index--)
                     {
                         DynamicObject orgObj = orgCol.get(index);
                         if(orgObj != null && orgObj.getDynamicObject("biznumber") != null)
                         {
                             // Ids are compared as strings, so the cached sets must hold string
                             // ids for any match to occur.
                             String selectedOrgId = orgObj.getDynamicObject("biznumber").getPkValue().toString();
                             if(toDeleteBizUnitIds.contains(selectedOrgId))
                             {
                                 orgCol.remove(index);
                             }
                             // This runs after each row. As soon as the collection is empty, the
                             // admin is queued for deletion with its parent and user, and the rest
                             // of its handling is skipped, so bizlist is never written back for
                             // it.
                             if(orgCol.size() == 0)
                             {
                                 // 主责全部被移除的管理员记为待删除
                                 idString.append('_').append(curOrChildAdminObj.getPkValue());
                                 parentIds.append('_').append(curOrChildAdminObj.getDynamicObject("parent").getPkValue());
                                 userIds.add((Long)curOrChildAdminObj.getDynamicObject("user").getPkValue());
                                 continue adminLoop;
                             }
                         }
                     } 
                     curOrChildAdminObj.set("bizlist", orgCol);
                 }
                 // 移除需要删除的管理组织
                 String toDeleteAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
                 if(StringUtils.isNotEmpty(toDeleteAdminOrgIdsJson))
                 {
                     Set<Object> toDeleteAdminOrgIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteAdminOrgIdsJson, Set.class);
                     adminOrgLoop:
                     for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs) {
                         // 本级管理员无需处理这些主责
                         if(focusAdminId.equals(curOrChildAdminObj.getString("id")))
                         {
                             continue;
                         }
                         DynamicObjectCollection adminOrgs = curOrChildAdminObj.getDynamicObjectCollection("entry_adminorg");
                         if(adminOrgs == null)
                         {
                             continue;
                         }
                         for(int index = adminOrgs.size() - 1; index >= 0; index--)
                         {
                             DynamicObject adminOrgObj = adminOrgs.get(index);
                             if(adminOrgObj != null && adminOrgObj.getDynamicObject("adminorg") != null)
                             {
                                 String selAdminOrgId = adminOrgObj.getDynamicObject("adminorg").getPkValue().toString();
                                 if(toDeleteAdminOrgIds.contains(selAdminOrgId))
                                 {
                                     adminOrgs.remove(index);
                                 }
                                 // An admin left with no admin orgs is skipped without writing
                                 // back, but unlike the bizlist case it is not queued for
                                 // deletion.
                                 if(adminOrgs.size() == 0)
                                 {
                                     continue adminOrgLoop;
                                 }
                             }
                         } 
                         curOrChildAdminObj.set("entry_adminorg", adminOrgs);
                     }
                 }
                 // The focused admin is saved before child admins are deleted and parents are
                 // re-flagged.
                 save(focusAdminTreeNode, parentid);
                 MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
                 // idString starts with '_', so a length above 1 means at least one id was queued;
                 // "_5_7" becomes ["5","7"] after substring(1).
                 if(idString != null && idString.length() > 1)
                 {
                     DeleteServiceHelper.delete(entityType, idString.substring(1).split("_"));
                     DynamicObject[] parentAdminObjs = BusinessDataServiceHelper.load(parentIds.toString().split("_"), entityType);
                     Set<Object> ids = new HashSet<>(parentAdminObjs.length);
                     for(DynamicObject parentAdminObj : parentAdminObjs)
                     {
                         ids.add(parentAdminObj.getPkValue());
                     }
                     // Parents that still have children under the admin type filter are taken out
                     // of ids; the ones left have lost every child and become leaves.
                     DynamicObject[] load = BusinessDataServiceHelper.load("perm_admin", "isleaf", 
                             new QFilter[] {new QFilter("parent", "in", ids),
                                     getAdminTypeFilter()});
                     for(DynamicObject dynamicObject : load)
                     {
                         ids.remove(dynamicObject.getPkValue());
                     }
                     // The array is sized to the remaining ids and filled only with parents whose
                     // pk is still in ids.
                     DynamicObject[] toSaveObject = new DynamicObject[ids.size()];
                     int i = 0;
                     for(DynamicObject parentAdminObj : parentAdminObjs)
                     {
                         Object pkValue = parentAdminObj.getPkValue();
                         if(ids.contains(pkValue))
                         {
                             parentAdminObj.set("isleaf", true);
                             toSaveObject[i] = parentAdminObj;
                             i++;
                         }
                     }
                     SaveServiceHelper.save(toSaveObject);
                     // 清理用户应用、个人应用、用户菜单缓存
                     if (userIds != null && userIds.size() > 0) {
                         UserAppCache.removeCache(userIds);
                         // Menu caches are cleared for all users, because deletions can cascade
                         // beyond the listed users.
                         UserMenuCache.removeUserMenuAllCache();
                     }
                     // 清理用户权限缓存
                     AdminUserCache.removeAllCache();
                     this.getPageCache().remove("dataChanged");
                     TreeView treeView = (TreeView)getControl("administratortree");
                     treeView.deleteNodes(Arrays.asList(forDeleteAdminIdsArr));
                     // Clicking the focused node again under its parent reloads it after its
                     // children changed.
                     treeView.treeNodeClick(focusAminNode.getParentid(), focusAminNode.getId());
                 }
                 this.getPageCache().remove("toDeleteAdminObjsName");
                 this.getPageCache().remove("toDeleteAdminObjsIds");
             }
         }

         else if (callBackId.equals("exitCallBack")) {
             if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                 // Yes saves, closes the parent view, clears app and menu caches for both the
                 // logged-in user and the edited user, and then pushes the filtered app list to
                 // the page whose id the main view caches.
                 save(focusAdminTreeNode, parentid);
                 IFormView view = this.getView().getParentView();
                 view.close();
                 this.getView().sendFormAction(view);
                 // 清空缓存中的应用信息
                 Long userId = Long.valueOf(RequestContext.get().getUserId());
                 UserAppCache.removeCache(userId);
                 UserMenuCache.removeCache(userId);
                 DynamicObject user = (DynamicObject)this.getModel().getValue("user");
                 Long targetUserId = (Long)user.getPkValue();
                 UserAppCache.removeCache(targetUserId);
                 UserMenuCache.removeCache(targetUserId);
                 JSONArray resultApps = getAllAppsInSystem();
                 resultApps = this.getAppsAfterFilters(resultApps);
                 IPageCache appViewCache = (IPageCache) this.getView().getMainView().getService(IPageCache.class);
                 IFormView appView = this.getView().getMainView().getView(appViewCache.get("appPageId2MainPage"));
                 appView.getService(IClientViewProxy.class).addAction("APPSTORELIST", resultApps);
                 this.getView().sendFormAction(appView);
            }else {
				  // No leaves without saving; perm2Other marks that state and firstSave is
				  // dropped.
				  getPageCache().put("perm2Other", "true");
				  getPageCache().remove("firstSave");
			}
        }  else if (callBackId.startsWith("newAdminContinueEdit")){
       	   if (mbce.getResult().equals(MessageBoxResult.Yes)) {
       		 // The callback id is split on "$": index 1 is the parent id and index 2 is the
       		 // clicked node id. curAdminContinueEdit also carries the previous admin id at index 3
       		 // to fall back to.
       		 String[] eventInfo = callBackId.split("\\$");
       		 clearNewAdmin();
       		 this.adminTreeNodeClick(eventInfo[1],eventInfo[2]);
	       	 } 
	       	 else {
	       		// 选中新增管理员
	       		     jumpBackToPreviousAdminNode("-2");
	       	     }
       	  
		}else if (callBackId.startsWith("curAdminContinueEdit")) {
       	 String[] eventInfo = callBackId.split("\\$");
       	 if (mbce.getResult().equals(MessageBoxResult.Yes)) {
       			  this.getPageCache().remove("dataChanged");
       			  this.adminTreeNodeClick(eventInfo[1],eventInfo[2]);
       	 } 
       	 else {
       		// 选中老管理员
       		jumpBackToPreviousAdminNode(eventInfo[3]);
       	}
		}else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_NewAdmin")) {
			 String[] eventInfo = callBackId.split("\\$");
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
       		 clearNewAdmin();
       		 this.queryAdminTreeNodeChildren(eventInfo[1]);
	       	 } 
	       	 else {
		       	TreeView adminTreeView = (TreeView) this.getControl("administratortree");
		       	// The node the user tried to expand is collapsed again, since its children were
		       	// not loaded.
		       	adminTreeView.collapse(eventInfo[1]);
	       		// 选中新增管理员
	       		jumpBackToPreviousAdminNode("-2");
	       	     }
		}else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_CurAdmin")) {
			 String[] eventInfo = callBackId.split("\\$");
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				this.getPageCache().remove("dataChanged");
			    this.queryAdminTreeNodeChildren(eventInfo[1]);
	       		} 
	       	 else {
	       		TreeView adminTreeView = (TreeView) this.getControl("administratortree");
	       		adminTreeView.collapse(eventInfo[1]);
	       		// 选中老管理员
	       		jumpBackToPreviousAdminNode(eventInfo[2]);
	       	}
		}else if (callBackId.startsWith("eventId_delNewAdmin")) {
  		 if (mbce.getResult().equals(MessageBoxResult.Yes)) {
  			 clearNewAdmin();
			 // 选中超级管理员
			   TreeView adminTree = this.getControl("administratortree");
			   // The super admin node is clicked with an empty parent id, using the id kept in the
			   // page cache.
			   adminTree.treeNodeClick("", this.getPageCache().get("superAdminId"));
       		} 
       	}
  	  else if(callBackId.equals("beforeCloseConfirm")) {
				if (mbce.getResult() == MessageBoxResult.Yes) {
					PermFormCommonUtil.closeClientForm(this.getView());
				}
		  }
     }

	 private void jumpBackToPreviousAdminNode(String adminNodeId) {
		TreeView adminiTree = getControl("administratortree");
		// Only the id is needed to move focus; the parent and text are left empty.
		adminiTree.focusNode(new TreeNode("",adminNodeId,""));	
	 }
	 
    /**
     * 从系统的全部应用中获取应用的ID集合
     * @return 系统中全部应用的ID集合
     */
    private JSONArray getAppIds(JSONArray apps){
        JSONArray appIds = new JSONArray();
        for(int i = 0;i < apps.size();i++){
            JSONArray cloudAndApp = apps.getJSONArray(i);
            for(int j = 0;j < cloudAndApp.size();j++){
                JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);
                // 只取应用，跳过云
                if(cloudOrApp.getString("iscloud") == null){
                    appIds.add(cloudOrApp.getString("id"));
                }
            }
        }
        return appIds;
    }
    /**
     * 此方法仅仅在保存的时候进行过滤使用，若是要在其他情况下使用，需要修改调用位置。
     * 过滤集合中应用数据，依照以下顺序依次过滤
     * 1：有个人应用时，过滤不在系统全部应用中的应用
     * 2：过滤应用不在用户授权应用，若是全部应用可以访问的不在授权应用也不会被过滤
     * 3：过滤应用不在用户类型设置内
     *
     * 查询授权应用或用户类型失败时，不做过滤直接返回
     * @param allApps 中间层中数据类型为二维数组的全部应用
     * @return 过滤后的应用
     */
    private JSONArray getAppsAfterFilters(JSONArray allApps){
        boolean hasPersonalApps = false;
        JSONArray appIds = this.getAppIds(allApps);
        // 获取用户个人应用，若是key值没有配置的话，apps应该是null
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A non-empty personal list replaces allApps, but appIds was already taken from the full
        // system list. Step 1 in filterApp therefore removes personal apps that no longer exist in
        // the system.
        String apps = UserConfigServiceHelper.getSetting(userId, "appPersonalList");
        if(apps != null && !apps.trim().isEmpty()){
            allApps = JSONArray.parseArray(apps);
            hasPersonalApps = true;
        }
        // 用户的业务应用ID，非CloudAndApp层次结构集合
        List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
        // If the authorized apps cannot be read, the list is returned unfiltered after a tip is
        // shown; it is not emptied.
        if(userBizApps == null){
            this.getView().showTipNotification(ResManager.loadKDString("查询用户权限应用失败，请稍后再试...", "AdministratorEditPlugin_32", "bos-permission-formplugin", new Object[0]));
            return allApps;
        }

        String userTypeInContext = RequestContext.get().getUserType();
        // A missing user type also returns the list unfiltered.
        if(userTypeInContext == null){
            this.getView().showTipNotification(ResManager.loadKDString("查询用户类型失败。", "AdministratorEditPlugin_76", "bos-permission-formplugin", new Object[0]));
            return allApps;
        }
        // The context user type is a comma list; for example "1,3" gives ["1","3"] for the
        // disjoint test in filterApp.
        String[] userType = userTypeInContext.split(",");
        List<String> userTypeList = new ArrayList<>(Arrays.asList(userType));

        for(int i = 0;i < allApps.size();i++){
            JSONArray cloudAndApp = allApps.getJSONArray(i);
            for(int j = 0;j < cloudAndApp.size();j++){
                JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);
                // 集合中已经区分应用及云，得到应用
                if(cloudOrApp.get("iscloud") == null){
                    if(this.filterApp(cloudOrApp, hasPersonalApps, appIds, userBizApps, userTypeList)){
                        cloudAndApp.remove(j);
                        // After remove(j) the later entries shift left, so j is stepped back to
                        // test the entry that moved into slot j.
                        j--;
                    }
                }
            }
            // A group is dropped once it is down to a single entry. The inner loop never removes
            // entries whose iscloud is set, so this is how a cloud left with no apps disappears,
            // and i-- keeps the next group from being skipped.
            if(cloudAndApp.size() == 1){
                allApps.remove(i);
                i--;
            }
        }
        return allApps;
    }


    /**
     * 过滤应用使用
     * @param appObject 应用信息
     * @param hasPersonalApps 是否有个人应用
     * @param appIds 系统全部应用的ID集合
     * @param userBizApps 用户授权应用
     * @param userTypeList 用户类型
     * @return 是否进行过滤操作
     */
    private boolean filterApp(JSONObject appObject,boolean hasPersonalApps,JSONArray appIds,List<String> userBizApps,List<String> userTypeList){
        boolean isRemoveApp = false;
        String appId = appObject.getString("id");
        String allUserApp = appObject.getString("alluserapp");
        // Every app entry reaching this point must carry usertype, and alluserapp if the second
        // rule is tested, because both are dereferenced directly.
        String[] appUserType = appObject.getString("usertype").split(",");
        List<String> appUserTypeList = new ArrayList<>(Arrays.asList(appUserType));
        // 集合不包含需要过滤
        if(hasPersonalApps && !appIds.contains(appId)){
            isRemoveApp = true;
        }
        // 不在用户授权应用中且非全员可用的应用需要过滤
        if(!isRemoveApp && userBizApps != null && (!userBizApps.contains(appId)) && (!allUserApp.equals("true"))){
            isRemoveApp = true;
        }
        // An app is removed when its types share nothing with the user's; for example app "1,2"
        // against user "3" is removed, and against user "2,3" it is kept.
        if(!isRemoveApp && Collections.disjoint(appUserTypeList,userTypeList)){
            isRemoveApp = true;
        }
        return isRemoveApp;
    }

}
