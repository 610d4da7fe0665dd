package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
    private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);

    private JSONArray getAllAppsInSystem() {
        // Which label is logged depends only on whether the portal app entry is cached; the app
        // list is fetched the same way in both cases.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("AppMetadata");
        String portalAppInfo = (String) cache.get("Runtime-AppMetadata-" + CacheKeyUtil.getAcctId() + "-portalapp");
        String log = ResManager.loadKDString("整体缓存后耗时 :", "AdministratorEditPlugin_34", "bos-permission-formplugin", new Object[0]);
        if (StringUtils.isBlank(portalAppInfo)) {
            log = ResManager.loadKDString("整体缓存前耗时 :", "AdministratorEditPlugin_35", "bos-permission-formplugin", new Object[0]);
        }
        long start = System.currentTimeMillis();
        JSONArray allAppsInSystem = BizAppServiceHelp.getAllAppInfo();
        // Elapsed milliseconds divided by 1000.0 gives seconds, e.g. 1530 ms is logged as 1.53.
        logger.warn(log + (System.currentTimeMillis() - start) / 1000.0D + "秒");
        return allAppsInSystem;
    }

    /**
     * Reads the login user's admin type from the page cache, or loads it on a miss. When no admin
     * type is found, null is cached, and the next call loads it again.
     */
    private String getAdminTypeStr() {
        String strAdminType = (String) getPageCache().get("pgCache_key_adminType");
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

    /**
     * The admin type string is parsed with Long.valueOf, so it must be numeric to build the
     * filter.
     */
    private QFilter getAdminTypeFilter() {
        String adminTypeValue = getAdminTypeStr();
        return new QFilter("admintype", "=", Long.valueOf(adminTypeValue));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The guard makes the first-time setup run once per page. If initSuperAdminTree returns
        // false, firstinit stays unset, and the method returns before the permission check and
        // before the app tab is shown.
        if (StringUtils.isEmpty(getPageCache().get("firstinit"))) {

            boolean initSuperAdminTree = initSuperAdminTree(true);
            if (!initSuperAdminTree) {
                return;
            }
            // firstinit is set before the id caches are filled.
            getPageCache().put("firstinit", "1");
            getEnableIdsPutIntoPageCache();
        }
        String loginUserId = RequestContext.get().getUserId();
        AdminPermCache.checkAdminPerm(Long.valueOf(Long.parseLong(loginUserId)),
                "83bfebc8000037ac",
                "bos_usergroup_user");
        getView().setVisible(Boolean.TRUE, new String[]{"tabpage_app"});
    }

    // Caches the login user's admin id and the ids of the admins below it.
    private void getEnableIdsPutIntoPageCache() {
        String loginUserId = RequestContext.get().getUserId();
        String id = null;
        Set<String> ids = new HashSet<>();
        // "-2" is always kept in the allowed set, so beforeClick accepts that node as a focus.
        ids.add("-2");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "id,user,parent.user", new QFilter[]{getAdminTypeFilter()});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user != null && user.getPkValue() != null)
                if (loginUserId.equals(dynamicObject.getDynamicObject("user").getPkValue().toString())) {
                    id = dynamicObject.getPkValue().toString();
                    getPageCache().put("loginUser2AdminId", SerializationUtils.toJsonString(id));
                    ids.add(id);
                    break;
                }
        }
        if (id != null)
            findChildren(dynamicObjects, id, ids, false);
        // The login user's own admin id is taken out, so only "-2" and subordinate admin ids
        // remain. When no admin was found, id is null and the set still holds "-2".
        ids.remove(id);
        getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
    }

    // Recursively collects the admins below curId: user ids if isUserNode, otherwise admin ids.
    private void findChildren(DynamicObject[] allAdmins, String curId, Set<String> ids, boolean isUserNode) {
        for (DynamicObject adminObj : allAdmins) {
            // In user mode, an admin matches when its parent's user is curId or its own user is
            // curId. Recursion follows only when ids.add returns true, which also stops the
            // self-match from recursing again.
            if (isUserNode) {
                DynamicObject adminUserObj = adminObj.getDynamicObject("user");
                if (adminUserObj != null)
                    if (isVirtualAdmin(curId)) {
                        ids.add(adminUserObj.getPkValue().toString());
                    } else {
                        DynamicObject parentAdmin = adminObj.getDynamicObject("parent");
                        if (parentAdmin != null) {
                            DynamicObject parentAdminUser = parentAdmin.getDynamicObject("user");
                            if (parentAdminUser != null && (curId.equals(parentAdminUser.getPkValue().toString()) || curId.equals(adminUserObj.getPkValue().toString()))) {
                                boolean add = ids.add(adminUserObj.getPkValue().toString());
                                if (add)
                                    findChildren(allAdmins, adminUserObj.getPkValue().toString(), ids, isUserNode);
                            }
                        }
                    }
            } else if (isVirtualAdmin(curId)) {
                // When isVirtualAdmin(curId) is true, every admin id is added and no parent link
                // is checked.
                ids.add(adminObj.getPkValue().toString());
            } else {
                DynamicObject parent = adminObj.getDynamicObject("parent");
                if (parent != null && curId.equals(parent.getPkValue().toString())) {
                    ids.add(adminObj.getPkValue().toString());
                    findChildren(allAdmins, adminObj.getPkValue().toString(), ids, isUserNode);
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        // Only the business-unit buttons are restricted. The admin-org buttons ("01") pass through
        // unchecked.
        if (source instanceof Button && (
                "btn_addorg".equals(((Button) source).getKey()) || "btn_deleteorg".equals(((Button) source).getKey()))) {
            Object adminId = getModel().getValue("admintreefocus");
            String ableUserIds = getPageCache().get("ableUserIds");
            // If the allowed-id cache was never filled, no restriction applies.
            if (ableUserIds != null) {
                Set<String> ids = (Set) SerializationUtils.fromJsonString(ableUserIds, Set.class);
                String toAdminId = getPageCache().get("loginUser2AdminId");
                if (toAdminId != null)
                    ids.remove(SerializationUtils.fromJsonString(toAdminId, String.class));
                if (!ids.contains(adminId.toString())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("只能给下级管理员分配业务单元管辖范围。", "AdministratorEditPlugin_77", "bos-permission-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String ctrlKey = c.getKey();
        // "15" selects the business-unit trees and caches, and "01" selects the administrative-org
        // ones.
        if ("btn_addorg".equals(ctrlKey)) {
            addOrg("15");
        } else if ("btn_deleteorg".equals(ctrlKey)) {
            removeSelOrg("15");
        } else if ("btn_addadminorg".equals(ctrlKey)) {
            addOrg("01");
        } else if ("btn_deleteadminorg".equals(ctrlKey)) {
            removeSelOrg("01");
        } else if ("btn_addapp".equals(ctrlKey)) {
            addApp();
        } else if ("btn_delapp".equals(ctrlKey)) {
            removeSelApp();
        }
    }

    private void removeSelApp() {
        TreeView tv = (TreeView) getControl("selectedapptree");
        List<Map<String, Object>> checkedNodes = tv.getTreeState().getCheckedNodes();
        List<String> checkedNodeIdList = tv.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“已选应用”中的节点。", "AdministratorEditPlugin_78", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String adminId = (String) getModel().getValue("admintreefocus");
        TreeNode appRootNode = null;
        // The root comes from the page cache first. For "-1" or an empty admin, a fresh empty root
        // is used. Otherwise it is queried for that admin.
        String appDataStr = (String) getPageCache().get(adminId + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = (TreeNode) SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
            appRootNode = getRootTreeNode(getSelAppRootNodeText());
        } else {
            appRootNode = queryAppRootNodeByAdmin(adminId, "selectedapptree");
        }
        for (String forDelNodeId : checkedNodeIdList)
            appRootNode.deleteChildNode(forDelNodeId);
        Set<String> tempDelNodeIds = new HashSet<>(checkedNodes.size());
        for (Map<String, Object> checkedNodeMap : checkedNodes)
            tempDelNodeIds.add((String) checkedNodeMap.get("parentid"));
        // A parent left with no children after the deletion is removed as well. Its id is appended
        // to checkedNodeIdList, so it is also recorded as deleted and removed from the view.
        for (String tempDelNodeId : tempDelNodeIds) {
            TreeNode queryParentNode = appRootNode.getTreeNode(tempDelNodeId, 100);
            if (queryParentNode != null && queryParentNode.getChildren() != null &&
                    queryParentNode.getChildren().isEmpty()) {
                appRootNode.deleteChildNode(tempDelNodeId);
                checkedNodeIdList.add(tempDelNodeId);
            }
        }
        Set<String> removeNodeId = new HashSet<>(checkedNodeIdList);
        // The same ids go to the delete cache and the add cache with opposite flags. addApp does
        // the reverse.
        updateDelIdsCache(removeNodeId, true, "todel_appIds");
        updateAddIdsCache(removeNodeId, false, "toadd_appIds");
        getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
        getPageCache().put("dataChanged", "true");
        // When nothing is left under the root, the tree is rebuilt with the "same as parent" root
        // text instead of the selected-apps text.
        if (appRootNode.getChildren() == null || appRootNode.getChildren().isEmpty()) {
            tv.deleteAllNodes();
            tv.addNode(getRootTreeNode(getSameAsParentRootNodeText()));
        } else {
            tv.deleteNodes(checkedNodeIdList);
            tv.addNode(getRootTreeNode(getSelAppRootNodeText()));
        }
        tv.uncheckNodes(checkedNodeIdList);
    }

    private void addApp() {
        TreeView tree = (TreeView) getControl("apptree");
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“待选应用”中的节点。", "AdministratorEditPlugin_79", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String rootNodeText = getSelAppRootNodeText();
        String adminId = (String) getModel().getValue("admintreefocus");
        TreeNode appRootNode = null;
        String appDataStr = (String) getPageCache().get(adminId + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = (TreeNode) SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
            appRootNode = getRootTreeNode(rootNodeText);
        } else {
            appRootNode = queryAppRootNodeByAdmin(adminId, "selectedapptree");
        }
        // addAppNode reads the checked nodes of "apptree", so it must run before those nodes are
        // unchecked below.
        addAppNode(appRootNode);
        Set<String> addNodeId = new HashSet<>(checkedNodeIdList);
        updateDelIdsCache(addNodeId, false, "todel_appIds");
        updateAddIdsCache(addNodeId, true, "toadd_appIds");
        getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
        tree.uncheckNodes(checkedNodeIdList);
        getPageCache().put("dataChanged", "true");
    }

    private void addAppNode(TreeNode appRootNode) {
        TreeView tree = (TreeView) getControl("apptree");
        List<Map<String, Object>> allCloudNodes = (List) SerializationUtils.fromJsonString(getPageCache().get("pgCache_allCloudInfo"), List.class);
        List<Map<String, Object>> allAppNodes = (List) SerializationUtils.fromJsonString(getPageCache().get("pgCache_allAppInfo"), List.class);
        Set<String> forAddCloudNodeIds = new HashSet<>();
        Set<String> forAddAppNodeIds = new HashSet<>();
        List<Map<String, Object>> checkedNodes = tree.getTreeState().getCheckedNodes();
        // Ids ending in "#cloud" are clouds, and ids ending in "#app" are apps. Any other id is
        // ignored. A checked app also brings in its parent cloud, so the app has a node to hang
        // under.
        for (Map<String, Object> map : checkedNodes) {
            String checkedNodeId = (String) map.get("id");
            if (checkedNodeId.endsWith("#cloud")) {
                forAddCloudNodeIds.add(checkedNodeId);
                continue;
            }
            if (checkedNodeId.endsWith("#app")) {
                String cloudNodeId = (String) map.get("parentid");
                forAddCloudNodeIds.add(cloudNodeId);
                forAddAppNodeIds.add(checkedNodeId);
            }
        }
        List<TreeNode> forAddCloudNodes = new ArrayList<>();
        List<TreeNode> forAddAppNodes = new ArrayList<>();
        String needExpandNodeId = null;
        // Clouds are added before apps, because the app loop looks up its cloud in appRootNode and
        // adds the app under it. Nodes already in the tree to depth 4 are skipped.
        for (String forAddCloudNodeId : forAddCloudNodeIds) {
            if (appRootNode.getTreeNode(forAddCloudNodeId, 4) == null)
                for (Map<String, Object> allCloudMap : allCloudNodes) {
                    if (forAddCloudNodeId.equals(allCloudMap.get("id").toString())) {
                        String newCloudNodeId = allCloudMap.get("id").toString();
                        TreeNode newCloudNode = new TreeNode(allCloudMap.get("parentid").toString(),
                                newCloudNodeId,
                                allCloudMap.get("text").toString(), true);
                        appRootNode.addChild(newCloudNode);
                        forAddCloudNodes.add(newCloudNode);
                        // New cloud nodes are also put into forAddAppNodes, so they are sent to
                        // the view again in the second addNodes call.
                        forAddAppNodes.add(newCloudNode);
                        // The first new cloud, or the cloud of the first new app, is expanded. Set
                        // iteration order decides which one is first.
                        if (needExpandNodeId == null)
                            needExpandNodeId = newCloudNodeId;
                        break;
                    }
                }
        }
        for (String forAddAppNodeId : forAddAppNodeIds) {
            if (appRootNode.getTreeNode(forAddAppNodeId, 4) == null)
                for (Map<String, Object> allAppMap : allAppNodes) {
                    if (forAddAppNodeId.equals(allAppMap.get("id").toString())) {
                        String cloudNodeId = allAppMap.get("parentid").toString();
                        TreeNode cloudNode = appRootNode.getTreeNode(cloudNodeId, 4);
                        TreeNode newAppNode = new TreeNode(cloudNodeId,
                                allAppMap.get("id").toString(),
                                allAppMap.get("text").toString(), false);
                        cloudNode.addChild(newAppNode);
                        forAddAppNodes.add(newAppNode);
                        if (needExpandNodeId == null)
                            needExpandNodeId = cloudNodeId;
                        break;
                    }
                }
        }
        TreeView selAppTree = (TreeView) getControl("selectedapptree");
        // When every checked node already exists, the view is left untouched.
        if (forAddCloudNodes.size() == 0 && forAddAppNodes.size() == 0)
            return;
        appRootNode.setText(getSelAppRootNodeText());
        selAppTree.updateNode(appRootNode);
        selAppTree.addNodes(forAddCloudNodes);
        selAppTree.addNodes(forAddAppNodes);
        selAppTree.expand(needExpandNodeId);
    }

    private void removeSelOrg(String orgViewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String selNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        // Only "15" and "01" are handled. Any other value leaves treeViewKey null.
        if (orgViewType.equals("15")) {
            treeViewKey = "selectedorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdministratorEditPlugin_80", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "orgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "selectedadminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdministratorEditPlugin_81", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "AdminOrgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }
        TreeView tree = (TreeView) getControl(treeViewKey);
        List<Map<String, Object>> selectedNode = tree.getTreeState().getCheckedNodes();
        if (selectedNode.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }

        // dataChanged is set once something is checked, even if the selection cache below is
        // missing.
        getPageCache().put("dataChanged", "true");
        String orgTreeSelectedNodeIds = (String) getPageCache().get(selNodeIdCacheKey);
        Set<String> selNodeIdSets = new HashSet<>();
        // The ids recorded as deleted come from the cached selection, not from the checked node
        // ids. Without that cache, an empty set is passed to deleteEntryByList.
        if (orgTreeSelectedNodeIds != null) {
            selNodeIdSets = (Set) SerializationUtils.fromJsonString(orgTreeSelectedNodeIds, Set.class);
            updateDelIdsCache(selNodeIdSets, true, toDelIdCacheKey);
            updateAddIdsCache(selNodeIdSets, false, toAddIdCacheKey);
        }
        List<String> ids = tree.getTreeState().getCheckedNodeIds();
        if (ids != null) {
            // "-1" is dropped from the checked ids and unchecked in the tree.
            ids.remove("-1");
            tree.uncheckNode("-1");
        }
        deleteEntryByList(selNodeIdSets, orgViewType);
        buildSelectedOrgTree(orgViewType);
        // The cached selection is cleared so the next add or remove does not reuse it.
        getPageCache().remove(selNodeIdCacheKey);
    }

    private void addOrg(String orgViewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String selNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        if (orgViewType.equals("15")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdministratorEditPlugin_82", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "orgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "adminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdministratorEditPlugin_83", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "AdminOrgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }
        TreeView tree = (TreeView) getControl(treeViewKey);
        List<Map<String, Object>> selectedNode = tree.getTreeState().getCheckedNodes();
        if (selectedNode.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        getPageCache().put("dataChanged", "true");
        String selectedNodeIds = (String) getPageCache().get(selNodeIdCacheKey);
        // The checked ids are recorded only when a cached selection exists. adjustOrg runs either
        // way.
        if (selectedNodeIds != null) {
            Set<String> checkNodeIdSet = new HashSet<>(checkedNodeIdList);
            updateDelIdsCache(checkNodeIdSet, false, toDelIdCacheKey);
            updateAddIdsCache(checkNodeIdSet, true, toAddIdCacheKey);
        }
        adjustOrg(true, orgViewType);
        getPageCache().remove(selNodeIdCacheKey);
        tree.uncheckNodes(checkedNodeIdList);
    }

}
