package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditNewPlugin extends AbstractFormPlugin
    implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

  private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);
  
  /**
   * 
   * 更新管理员树缓存节点
   * 
   */
  private boolean refreshPageCache(TreeNode node, boolean isAdd, boolean refreshAdminTree) {
    // 是否有切换总管理员
    String changeadmin = getPageCache().get("changeadmin");
    // 更新权限关系树本地缓存
    TreeNode rootNodeFromCache = (TreeNode)SerializationUtils
      .fromJsonString((String)this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
    // The parent is looked up up to 100 levels deep; a null result skips the local update but
    // still writes the cache back.
    TreeNode toChangeParentNode = rootNodeFromCache.getTreeNode(node.getParentid(), 100);
    // After a change of super admin the whole tree is rebuilt, and the local cache copy below is
    // not written.
    if ("true".equals(changeadmin)) {
      // 重新加载管理员树所有数据
      boolean initSuperAdminTree = initSuperAdminTree(false);
      if (!initSuperAdminTree) {
        return false;
      }
      // 将焦点移到最新增加管理员节点上
      getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
      return true;
    }
    if (toChangeParentNode != null) {
      if (isAdd) {
        // 刷新父节点下所有孩子节点
        List<TreeNode> children = toChangeParentNode.getChildren();
        if (children != null) {
          // Only the node with id "-2" is removed, iterating backwards so removal does not skip
          // entries.
          for (int i = children.size(); i > 0; i--) {
            if (children.get(i - 1).getId().equals(node.getId()) && node.getId().equals("-2")) {
              children.remove(children.get(i - 1));
            }
          }
        }
        // The flag is consumed so that the same node is added only once.
        if (getPageCache().get("addNewNode") != null) {
          toChangeParentNode.addChild(node);
          getPageCache().remove("addNewNode");
        }
        toChangeParentNode.setIsOpened(true);
        getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
      } else {
        // 原节点更新
        List<TreeNode> children = toChangeParentNode.getChildren();
        // Removes every child with the edited node's id, backwards so removal does not skip
        // entries. Children is assumed non-null here.
        for (int i = children.size(); i > 0; i--) {
          TreeNode treeNode = children.get(i - 1);
          String treeNodeId = treeNode.getId();
          String nodeId = node.getId();
          if (treeNodeId.equals(nodeId)) {
            children.remove(treeNode);
          }
        }
        if (children.size() == 0) {
          children = new ArrayList<TreeNode>();
        }
        toChangeParentNode.setChildren(children);
      }

    }
    getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(rootNodeFromCache));
    return true;
  }
  
  private boolean ifLoginUserIsSuperAdmin() {
    String userId = RequestContext.get().getUserId();
    // The user id must be numeric, otherwise parseLong throws.
    return PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
  }
  
  private TreeNode getFocusAdminTreeNodeFromCache() {
    String focusNodeCache = getPageCache().get("focus_AdminTreeNode");
    TreeNode treeNode = null;
    if (StringUtils.isNotEmpty(focusNodeCache)) {
      treeNode = (TreeNode)SerializationUtils.fromJsonString(focusNodeCache, TreeNode.class);
    }
    return treeNode;
  }
  
  @Override
  public void confirmCallBack(MessageBoxClosedEvent mbce) {
    super.confirmCallBack(mbce);
    String callBackId = mbce.getCallBackId();
    String parentid = (String)this.getModel().getValue("parent");
    TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();
    // 删除节点
    if (callBackId.equals("deleteCallBack")) {
      if (mbce.getResult().equals(MessageBoxResult.Yes)) {
        boolean deleteAdmin = deleteAdmin(null);
        if (!deleteAdmin) {
          return;
        }
      }
    } else if (callBackId.startsWith("deleteAdminCallBack")) {
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
          // 删除树节点管理员事件
          String forDeleteAdminIdsStr = callBackId
            .substring(callBackId.indexOf("deleteAdminCallBack") + "deleteAdminCallBack".length());
          // 删除完成后要获取焦点 的管理员id
          String focusAdminId = this.getModel().getValue("admintreefocus").toString();
          TreeNode adminRootNode = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
          TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
          String[] forDeleteAdminIdsArr = forDeleteAdminIdsStr.split("_");
          boolean deleteAdmin = deleteAdmin(forDeleteAdminIdsArr);
          if (!deleteAdmin) {
            return;
          }
          // If the focused admin is itself among the deleted ones, the cleanup of relations below
          // is skipped entirely.
          if(Arrays.asList(forDeleteAdminIdsArr).contains(focusAdminId)){
        	  return;
          }
          // 获取到要删除的业务单元/公司
          String toDeleteBizUnitIdsJson = getPageCache().get("todel_bizunitIds");
          if(toDeleteBizUnitIdsJson == null){
        	  return;
          }
          // 删除要删除的所有管理员的即时的权限关系
          DynamicObject[] curOrChildAdminObjs = loadFocusNodeAndChildren();
          StringBuilder idString = new StringBuilder();
          StringBuilder parentIds = new StringBuilder();
          List<Long> userIds = new ArrayList<Long>();
          Set<Object> toDeleteBizUnitIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
          // The label lets an admin that has lost its last business unit be queued for deletion
          // and skipped at once, so its emptied bizlist is never written back.
          adminLoop:
          for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs){
            // 如果是当前管理员直接不处理，不删除数据
            if(focusAdminId.equals(curOrChildAdminObj.getString("id"))){
              continue;
            }
            DynamicObjectCollection orgCol = curOrChildAdminObj.getDynamicObjectCollection("bizlist");
            if(orgCol != null){
              // Walks backwards so that removing by index does not shift the entries still to be
              // visited.
              for(int index = orgCol.size()-1; index>=0 ; index--){
                DynamicObject orgObj = (DynamicObject)orgCol.get(index);
                if(orgObj == null || orgObj.getDynamicObject("biznumber") == null){
                  continue;
                }
                String selectedOrgId = orgObj.getDynamicObject("biznumber").getPkValue().toString();
                if (toDeleteBizUnitIds.contains(selectedOrgId)) {
                  orgCol.remove(index);
                }
                // Checked after every removal, so the admin is queued as soon as its last unit
                // goes. An admin whose bizlist was already empty never enters the loop and is not
                // queued.
                if(orgCol.size() == 0){
                  // 因为原来可以分配给该管理员业务单元都删除了，因此需要删除该管理员数据
                  idString.append('_');
                  idString.append(curOrChildAdminObj.getPkValue());
                  parentIds.append('_');
                  parentIds.append(curOrChildAdminObj.getDynamicObject("parent").getPkValue());
                  userIds.add((Long)curOrChildAdminObj.getDynamicObject("user").getPkValue());
                  continue adminLoop;
                }
              }
              curOrChildAdminObj.set("bizlist", orgCol);
            }
          }
          // 删除要删除管理员的功能权限转授关系
          String toDeleteAdminOrgIdsJson = getPageCache().get("todel_adminOrgIds");
          if(StringUtils.isNotEmpty(toDeleteAdminOrgIdsJson)){
            Set<Object> toDeleteAdminOrgIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteAdminOrgIdsJson, Set.class);
            adminOrgLoop:
            for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs){
              if(focusAdminId.equals(curOrChildAdminObj.getString("id"))){
                continue;
              }
              DynamicObjectCollection adminOrgs = curOrChildAdminObj.getDynamicObjectCollection("entry_adminorg");
              if(adminOrgs != null){
                for(int index = adminOrgs.size()-1; index>=0; index--){
                  DynamicObject adminOrgObj = (DynamicObject)adminOrgs.get(index);
                  if(adminOrgObj == null || adminOrgObj.getDynamicObject("adminorg") == null){
                    continue;
                  }
                  // 删除所有该管理员已经被转授的要删除的管理员的数据（直接父级管理员）
                  String selAdminOrgId = adminOrgObj.getDynamicObject("adminorg").getPkValue().toString();
                  if(toDeleteAdminOrgIds.contains(selAdminOrgId)){
                    adminOrgs.remove(index);
                  }
                  // The removals were made on the live collection, so moving on without set still
                  // keeps them on the object that is saved.
                  if(adminOrgs.size() == 0){
                    continue adminOrgLoop;
                  }
                }
                curOrChildAdminObj.set("entry_adminorg", adminOrgs);
              }
            }
          }
          
          // Saves the edited relations before deleting the emptied admins, so the save does not
          // run on records that are already gone.
          this.save(focusAdminTreeNode, parentid);// 将所有修改内容保存
          MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
          // A length above 1 means at least one admin was queued; otherwise nothing is deleted and
          // the tree is not touched.
          if(idString != null && idString.length() > 1){
            DeleteServiceHelper.delete(entityType, idString.substring(1).split("_"));
            
            // A parent whose remaining children of the current admin type are all gone is marked
            // as a leaf. The parents that still have such children are removed from ids first.
            DynamicObject[] parentAdminObjs = BusinessDataServiceHelper.load(parentIds.toString().split("_"), entityType);
            Set<Object> ids = new HashSet<Object>(parentAdminObjs.length);
            for (DynamicObject parentAdminObj : parentAdminObjs) {
              ids.add(parentAdminObj.getPkValue());
            }
            DynamicObject[] load = BusinessDataServiceHelper.load("perm_admin", "isleaf", new QFilter[] {new QFilter("parent", "in", ids),getAdminTypeFilter()});
            for (DynamicObject dynamicObject : load) {
              ids.remove(dynamicObject.getPkValue());
            }
            // Sized after the removals, so it holds exactly the parents that are now childless.
            DynamicObject[] toSaveObject = new DynamicObject[ids.size()];
            int i = 0;
            for (DynamicObject parentAdminObj : parentAdminObjs) {
              Object pkValue = parentAdminObj.getPkValue();
              if (ids.contains(pkValue)) {
                parentAdminObj.set("isleaf", true);
                toSaveObject[i] = parentAdminObj;
                i++;
              }
            }
            SaveServiceHelper.save(toSaveObject);
            
            if(userIds != null && userIds.size() > 0){
              // Per-user app caches are cleared only for users whose admin record was deleted,
              // while the admin user cache is always cleared here.
              UserAppCache.removeCache(userIds);
              UserMenuCache.removeUserMenuAllCache();
            }
            AdminUserCache.removeAllCache();
            getPageCache().remove("dataChanged");
            TreeView treeView = (TreeView)this.getControl("administratortree");
            treeView.deleteNodes(Arrays.asList(forDeleteAdminIdsArr));
            // 之前焦点不变仍在父管理员节点上，就不必再次加载父管理员节点数据了
            // ，直接focus上就可以
            treeView.treeNodeClick(focusAminNode.getParentid(), focusAminNode.getId());
          }
          // Both keys are cleared even when nothing was deleted, but not on the early returns
          // above.
          getPageCache().remove("toDeleteAdminObjsName");
          getPageCache().remove("toDeleteAdminObjsIds");
        }
    } else if (callBackId.equals("exitCallBack")) {// 退出当前管理员
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
        // 如果点是，保存信息，关闭权限关系单据
          this.save(focusAdminTreeNode, parentid);
          IFormView view = this.getView().getParentView();
          view.close();
          // Sends the close action of the parent view to the client.
          this.getView().sendFormAction(view);

          // *****刷新左侧应用列表start*******
          // 清除用户应用权限缓存
          Long userId = Long.valueOf(RequestContext.get().getUserId());
          UserAppCache.removeCache(userId);
          UserMenuCache.removeCache(userId);

          // 清除用户应用权限缓存 （被管理管理员）
          DynamicObject user = (DynamicObject)this.getModel().getValue("user");
          Long targetUserId = (Long)user.getPkValue();
          UserAppCache.removeCache(targetUserId);
          UserMenuCache.removeCache(targetUserId);
          
          JSONArray resultApps = getAllAppsInSystem();
          //当游客或者当前用户资源改变时，获取的应用列表不应该有多余的，已删除的
          resultApps = getAppsAfterFilters(resultApps);

          // 刷新左侧应用列表
          IPageCache appViewCache = this.getView().getMainView().getService(IPageCache.class);
          
          // The app list view is found through the page id cached on the main view.
          IFormView appView = this.getView().getMainView().getView(appViewCache.get("appPageId2MainPage"));
          IClientViewProxy clientProxy = appView.getService(IClientViewProxy.class);
          clientProxy.addAction("APPSTORELIST", resultApps);
          this.getView().sendFormAction(appView);
          // *****刷新左侧应用列表end*******
        } else {
          // On "No" the edit stays open, and the next save will not ask again.
          getPageCache().put("perm2Other", "true");
          // 标记本次权限转授不需要再询问
          getPageCache().remove("firstSave");
        }
      }

      else if (callBackId.startsWith("newAdminContinueEdit")) {
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
        // 新增管理员继续编辑，点击新增，点是，触发事件
          String[] eventInfo = callBackId.split("\\$");
          clearNewAdmin();
          adminTreeNodeClick(eventInfo[1], eventInfo[2]);
        } else {
          jumpBackToPreviousAdminNode("-2");
        }
      } else if (callBackId.startsWith("curAdminContinueEdit")) {
        // 当前管理员继续编辑，点击新增，点击否，触发事件
          String[] eventInfo = callBackId.split("\\$");
          if (mbce.getResult().equals(MessageBoxResult.Yes)) {
            // Clearing the change flag first keeps the click from asking to continue editing
            // again.
            getPageCache().remove("dataChanged");
            adminTreeNodeClick(eventInfo[1], eventInfo[2]);
          } else {
            jumpBackToPreviousAdminNode(eventInfo[3]);
          }
        } else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_NewAdmin")) {
            // 新增管理员继续编辑，点击展开，点击否，触发事件 --- 收拢当前树节点
            String[] eventInfo = callBackId.split("\\$");
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
              clearNewAdmin();
              queryAdminTreeNodeChildren(eventInfo[1]);
            } else {
              // 收样当前树节点
              TreeView adminTreeView = (TreeView)this.getControl("administratortree");
              adminTreeView.collapse(eventInfo[1]);
              jumpBackToPreviousAdminNode("-2");
            }
          } else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_CurAdmin")) {
              // 当前管理员继续编辑，点击展开，点击否，触发事件 --- 收拢当前树节点
              String[] eventInfo = callBackId.split("\\$");
              if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                getPageCache().remove("dataChanged");
                queryAdminTreeNodeChildren(eventInfo[1]);
              } else {
                // 收样当前树节点
                TreeView adminTreeView = (TreeView)this.getControl("administratortree");
                adminTreeView.collapse(eventInfo[1]);
                jumpBackToPreviousAdminNode(eventInfo[2]);
              }
            } else if (callBackId.startsWith("eventId_delNewAdmin")) {
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                  clearNewAdmin();
                  TreeView adminTree = (TreeView)this.getControl("administratortree");
                  // Focuses the super admin node, whose id was cached with an empty parent id.
                  adminTree.treeNodeClick("", getPageCache().get("superAdminId"));
                }
              } else if (callBackId.equals("beforeCloseConfirm")) {
                  // MessageBoxResult is an enum, so == compares the same way as equals.
                  if (mbce.getResult() == MessageBoxResult.Yes) {
                    PermFormCommonUtil.closeClientForm(getView());
                  }
                }
  }
  
  private void jumpBackToPreviousAdminNode(String adminNodeId) {
    // 跳转到上次选中的管理员节点
    TreeView adminiTree = (TreeView)this.getControl("administratortree");
    adminiTree.focusNode(new TreeNode("", adminNodeId, ""));
  }

  private JSONArray getAppIds(JSONArray apps) {
    /**
     * 检索所有的应用，以及应用ID
     */
    JSONArray appIds = new JSONArray();
    for (int i = 0; i < apps.size(); ++i) {
      JSONArray cloudAndApp = apps.getJSONArray(i);
      for (int j = 0; j < cloudAndApp.size(); ++j) {
        JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);
        if (cloudOrApp.getString("iscloud") == null) {
          // 对于应用
          appIds.add(cloudOrApp.getString("id"));
        }
      }
    }
    return appIds;
  }

  /**
   * 需要把无权限的应用，套件排除掉
   * 
   * @param allApps
   */
  private JSONArray getAppsAfterFilters(JSONArray allApps) {
    boolean hasPersonalApps = false;
    // Ids come from the full system list before any personal list replaces it, so personal entries
    // for apps that no longer exist get removed.
    JSONArray appIds = getAppIds(allApps);

    Long userId = Long.valueOf(RequestContext.get().getUserId());
    String apps = UserConfigServiceHelper.getSetting(userId, "appPersonalList");
    // A non-blank personal setting replaces the system list entirely and switches on the
    // personal-id check in filterApp.
    if (apps != null && !apps.trim().isEmpty()) {
      allApps = JSONArray.parseArray(apps);
      hasPersonalApps = true;
    }

    List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
    if (null == userBizApps) {
      getView().showTipNotification(
          ResManager.loadKDString("查询用户权限应用失败，请稍后再试...", "AdministratorEditNewPlugin_31", "bos-permission-formplugin", new Object[0]));
      // On a lookup failure the list is returned unfiltered, after any personal replacement.
      return allApps;
    }
    String userTypeInContext = RequestContext.get().getUserType();
    // 如果当前登录用户，用户类型为空，返回
    if (null == userTypeInContext) {
      getView().showTipNotification(ResManager.loadKDString("查询用户类型失败。","AdministratorEditNewPlugin_32", "bos-permission-formplugin",new Object[0]));
      return allApps;
    }
    // The user type may hold several values, e.g. "1,3"; an app is kept if it shares any one of
    // them.
    String[] userType = userTypeInContext.split(",");
    List<String> userTypeList = new ArrayList(Arrays.asList(userType));
    // user app level visibility filter
    for (int i = 0; i < allApps.size(); i++) {
      JSONArray cloudAndApp = allApps.getJSONArray(i);

      for (int j = 0; j < cloudAndApp.size(); j++) {
        JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);

        if (cloudOrApp.get("iscloud") == null) { // 对于应用
          if (filterApp(cloudOrApp, hasPersonalApps, appIds, userBizApps, userTypeList)) {
            cloudAndApp.remove(j);
            // Steps back after removal so the element that shifted into j is not skipped.
            j--;
          }
        }
      }

      // 循环检查应用列表，把空的套件去掉
      if (cloudAndApp.size() == 1) {
        // 第一个是套件，去掉
        allApps.remove(i);
        i--;
      }
    }
    return allApps;
  }

  private boolean filterApp(JSONObject appObject, boolean hasPersonalApps, JSONArray appIds,
      List<String> userBizApps, List<String> userTypeList) {
    boolean isRemoveApp = false;
    String appId = appObject.getString("id");
    String allUserApp = appObject.getString("alluserapp");
    String[] appUserType = appObject.getString("usertype").split(",");
    List<String> appUserTypeList = new ArrayList(Arrays.asList(appUserType));
    // 对于个性化的应用
    if (hasPersonalApps) {
      if (!appIds.contains(appId)) {
        isRemoveApp = true;
      }
    }

    // 经过个性化的应用过滤之后可能还会有对业务单元无效的应用，应用去掉此部分应用
    if (isRemoveApp == false) {
      if (userBizApps != null) {
        if (!userBizApps.contains(appId)) {
          if (!allUserApp.equals("true")) {
            isRemoveApp = true;
          }
        }
      }
    }
    if (isRemoveApp == false) { 
		// 去掉当前用户类型，在应用支持使用用户中不存在的应用
		if (!Collections.disjoint( appUserTypeList , userTypeList )) {			
		} else {
		  isRemoveApp = true;
		}
	} 
	return isRemoveApp;
  }

  /**
   * 检索所有的应用
   */
  private JSONArray getAllAppsInSystem() {
    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("AppMetadata");
    // The cached value only chooses the log label; the app data always comes from
    // BizAppServiceHelp.
    String portalAppInfo = (String)cache
        .get("Runtime-AppMetadata-" + CacheKeyUtil.getAcctId() + "-" + "portalapp");
    String log = ResManager.loadKDString("整体缓存后耗时 :","AdministratorEditNewPlugin_33", "bos-permission-formplugin",new Object[0]);
    if (StringUtils.isBlank(portalAppInfo)) {
      log = ResManager.loadKDString("整体缓存前耗时 :","AdministratorEditNewPlugin_34", "bos-permission-formplugin",new Object[0]);
    }

    long start = System.currentTimeMillis();
    JSONArray allAppsInSystem = BizAppServiceHelp.getAllAppInfo();

    // Duration is logged in seconds, e.g. 1250 ms gives 1.25.
    logger.warn(log + (System.currentTimeMillis() - start) / 1000d + "秒");
    return allAppsInSystem;
  }
  
  /**
   * Looked up once and kept in the page cache for later calls.
   */
  private String getAdminTypeStr() {
    String strAdminType = getPageCache().get("pgCache_key_adminType");
    if (StringUtils.isEmpty(strAdminType)) {
      String loginUserId = RequestContext.get().getUserId();
      AdminType adminType = PermissionServiceHelper.getAdminType(Long.parseLong(loginUserId));
      if (adminType != null) {
        strAdminType = adminType.toString();
      }
      getPageCache().put("pgCache_key_adminType", strAdminType);
    }
    return strAdminType;
  }

  private QFilter getAdminTypeFilter() {
    String adminTypeValue = getAdminTypeStr();
    // The admin type string must parse as a long.
    return new QFilter("admintype", "=", Long.valueOf(adminTypeValue));
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // 第一次加载，初始化权限树和功能权限树
    if (StringUtils.isEmpty(this.getPageCache().get("firstinit"))) {
      boolean initSuperAdminTree = initSuperAdminTree(true);
      if (!initSuperAdminTree) {
        return;
      }
      this.getPageCache().put("firstinit", "1");
      getEnableIdsPutIntoPageCache();// 添加权限项到缓存里
    }
    String loginUserId = RequestContext.get().getUserId();
    // The permission check runs on every call, not only on the first load.
    AdminPermCache.checkAdminPerm(Long.valueOf(loginUserId), "83bfebc8000037ac",
        "bos_usergroup_user");
    this.getView().setVisible(Boolean.TRUE, new String[]{"tabpage_app"});
  }

}
