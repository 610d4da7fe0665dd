package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for editing an administrator and its business-unit, administrative-organization and
 * application scopes, which are shown as trees. Per-admin tree data is kept in the page cache
 * under keys "<adminId>_orgDatas", "<adminId>_AdminOrgDatas" and "<adminId>_AppDatas".
 */
public class AdministratorEditPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
    private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);

    /**
     * @param curAndChildAdminObjs：当前管理员及其下级管理员对象
     * @description 校验下级管理员的权限管理范围包含当前管理员的直接权限（仅包含管理组织和应用2个权限维度的管理范围）
     */
    private boolean checkChildAdminChargeNotRight(DynamicObject[] curAndChildAdminObjs) {
        // 业务单元范围的校验目前不支持
        List<String> adminOrgDatas = new ArrayList<>();
        List<String> adminOrgIdsFromCache = new ArrayList<>();
        // "admintreefocus" must be set on the model, otherwise toString throws.
        String focusAdminId = this.getModel().getValue("admintreefocus").toString();
        // "-2" is the focus id of a new, unsaved admin node. It has no lower admins yet, so
        // nothing is checked.
        if (focusAdminId.equals("-2")) {
            return false;
        }
        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
        String adminOrgDataStr = this.getPageCache().get(treeNode.getId() + "_AdminOrgDatas");
        if (StringUtils.isNotEmpty(adminOrgDataStr)) {
            adminOrgDatas = SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
        } else {
            if (StringUtils.isNotEmpty(focusAdminId)) {
                adminOrgDatas = queryOrgLongNumberByAdmin(focusAdminId, "15");
            }
        }
        for (String adminOrgData : adminOrgDatas) {
            // Each cached entry is "<id>_split_<rest>". Only the id before the first "_split_" is
            // compared.
            String[] adminOrgInfo = adminOrgData.split("_split_");
            if (adminOrgInfo != null && adminOrgInfo.length > 0) {
                adminOrgIdsFromCache.add(adminOrgInfo[0]);
            }
        }
        // 应用权限范围的校验
        TreeNode appRootNode = null;
        String appDataStr = this.getPageCache().get(treeNode.getId() + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else {
            if (StringUtils.isNotEmpty(focusAdminId)) {
                appRootNode = queryAppRootNodeByAdmin(focusAdminId, "selectedapptree");
            }
        }
        List<String> appIdsFromCache = new ArrayList<>();
        // Without an application tree the whole check is skipped, including the organization
        // comparison above, and the save is allowed.
        if (appRootNode == null) {
            logger.info("appRootNode为空");
            return false;
        }
        List<TreeNode> cloudNodes = appRootNode.getChildren();
        if (cloudNodes != null && !cloudNodes.isEmpty()) {
            for (TreeNode cloudNode : cloudNodes) {
                List<TreeNode> appNodes = cloudNode.getChildren();
                for (TreeNode appNode : appNodes) {
                    String appNodeId = appNode.getId();
                    // Application node ids must contain "#app", and the part before it is the app
                    // id, e.g. "A1#app" gives "A1". An id without "#app" makes substring throw
                    // StringIndexOutOfBoundsException.
                    String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
                    appIdsFromCache.add(appId);
                }
            }
        }
        // 比较权限管理范围
        for (DynamicObject adminObj : curAndChildAdminObjs) {
            // The focused admin is skipped. Only its lower admins must stay within its scope.
            if (adminObj.getString("id").equals(focusAdminId)) {
                continue;
            }
            String adminName = adminObj.getString("user.name");
            DynamicObjectCollection adminOrgs = adminObj.getDynamicObjectCollection("entry_adminorg");
            Map<String, String> adminOrgIds = new HashMap<>(16);
            for (DynamicObject adminOrg : adminOrgs) {
                DynamicObject adminOrgObj = adminOrg.getDynamicObject("adminorg");
                if (adminOrgObj != null) {
                    adminOrgIds.put(adminOrgObj.getString("id"), adminOrgObj.getString("name"));
                }
            }
            // When either side is empty, no organization restriction is enforced for this admin.
            if (adminOrgIdsFromCache != null && !adminOrgIdsFromCache.isEmpty()
                    && adminOrgIds != null && !adminOrgIds.isEmpty()) {
                for (Map.Entry<String, String> orgInfo : adminOrgIds.entrySet()) {
                    // Only the first out-of-scope organization is reported. HashMap order decides
                    // which one that is.
                    if (!adminOrgIdsFromCache.contains(orgInfo.getKey())) {
                        String orgName = orgInfo.getValue();
                        StringBuilder errorStr = new StringBuilder();
                        // 下级管理员的行政组织管辖范围存在当前管理员未分配的行政组织。
                        errorStr.append(ResManager.loadKDString("下级管理员的行政组织管辖范围存在当前管理员未分配的行政组织。",
                                "AdministratorEditPlugin_14", "bos-permission-formplugin", new Object[0]));
                        // The message ends with a line "[admin name]-[organization name]" naming
                        // the offender.
                        errorStr.append("\r\n").append('[').append(adminName).append("]-[").append(orgName).append(']');
                        this.getView().showMessage(errorStr.toString());
                        return true;
                    }
                }
            }
            DynamicObjectCollection apps = adminObj.getDynamicObjectCollection("entry_app");
            Map<String, String> appIdsFromDB = new HashMap<>(16);
            for (DynamicObject app : apps) {
                DynamicObject appObjObj = app.getDynamicObject("app");
                if (appObjObj != null) {
                    appIdsFromDB.put(appObjObj.getString("id"), appObjObj.getString("name"));
                }
            }
            if (appIdsFromCache != null && !appIdsFromCache.isEmpty()
                    && appIdsFromDB != null && !appIdsFromDB.isEmpty()) {
                for (Map.Entry<String, String> appInfo : appIdsFromDB.entrySet()) {
                    if (!appIdsFromCache.contains(appInfo.getKey())) {
                        String appName = appInfo.getValue();
                        StringBuilder errorStr = new StringBuilder();
                        // 下级管理员的应用管辖范围存在当前管理员未分配的应用。
                        errorStr.append(ResManager.loadKDString("下级管理员的应用管辖范围存在当前管理员未分配的应用。",
                                "AdministratorEditPlugin_15", "bos-permission-formplugin", new Object[0]));
                        errorStr.append("\r\n").append('[').append(adminName).append("]-[").append(appName).append(']');
                        this.getView().showMessage(errorStr.toString());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @description 保存管理员信息
     */
    private void saveAdmin() {
        String adminId = null;
        TreeView adminTree = getControl("administratortree");
        // Saves of administrators are serialized across the cluster by this lock.
        // Try-with-resources releases it on every early return, including the return after showing
        // the confirm dialog.
        try (DLock dl = DLock.create("bas/permissinon/administrator")) {
            dl.lock();
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            if (user == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“用户名”不能为空。",
                        "AdministratorEditPlugin_71", "bos-permission-formplugin", new Object[0]));
                return;
            }
            Long curUserId = user.getLong("id");
            List<Long> allAdminUserIds = getAllAdminUserIds();
            adminId = this.getModel().getDataEntity().getString("id");
            // An id of "0" means the data entity has not been saved yet. Only then is the chosen
            // user rejected for already being an administrator, so editing an existing admin keeps
            // its own user.
            if ("0".equals(adminId) && allAdminUserIds.contains(curUserId)) { //新增时校验该用户是否已经是管理员
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户已经是管理员，请重新选择。",
                        "AdministratorEditPlugin_72", "bos-permission-formplugin", new Object[0]));
                return;
            }
            // "ableUserIds" holds the admin ids the logged-in admin may edit. The focused node
            // must be one of them.
            Set<String> ids = SerializationUtils.fromJsonString(this.getPageCache().get("ableUserIds"), Set.class);
            String focusId = this.getModel().getValue("admintreefocus").toString();// 当前管理树焦点
            // 校验当前保存管理员是否为当前登录管理员的子节点
            if (!ids.contains(focusId)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能修改当前管理员的下级管理员。",
                        "AdministratorEditPlugin_18", "bos-permission-formplugin", new Object[0]), 7000);
                return;
            }
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject curRowUser = (DynamicObject) this.getModel().getValue("admin_exception_user", i);
                // Every row of the out-of-scope user entry needs a user. The row number shown to
                // the user starts at 1.
                if (curRowUser == null || curRowUser.getLong("id") == 0) {
                    String errInfo = ResManager.loadKDString("行政组织管辖范围外用户分录的第%s行的人员不能为空。",
                            "AdministratorEditPlugin_19", "bos-permission-formplugin", new Object[0]);
                    this.getView().showErrorNotification(String.format(errInfo, String.valueOf(i + 1)));
                    return;
                }
            }
            String type = (String) this.getModel().getValue("type");//"10":虚拟
            // Only a super administrator may save a virtual ("10") administrator.
            if (!this.ifLoginUserIsSuperAdmin() && "10".equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("您不能设置虚拟管理员。",
                        "AdministratorEditPlugin_73", "bos-permission-formplugin", new Object[0]));
                return;
            }
            // 查询当前节点及其下级所有管理员
            DynamicObject[] nodeAndChildren = loadFocusNodeAndChildren();
            // Pending scope removals only apply to an admin that already exists. A new node has
            // nothing saved to cascade.
            if (!"-2".equals(focusId)) {
                //<<<<<<<<<<<<<<<< 删除刚才全量删除的业务单元
                String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
                if (StringUtils.isNotEmpty(toDeleteBizUnitIdsJson)) {
                    Set<Object> toDelBizUnits = SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
                    if (toDelBizUnits != null && !toDelBizUnits.isEmpty()) {
                        // 前台再次确认是否需要删除更新的管理员
                        if (deleteSelBizUnitTreeNodeCasacade(nodeAndChildren)) {
                            String toDeleteAdminObjsName = this.getPageCache().get("toDeleteAdminObjsName");
                            String toDeleteAdminObjIds = this.getPageCache().get("toDeleteAdminObjsIds");
                            // The cached name list ends with one separator character, which is
                            // trimmed off, e.g. "A,B," becomes "A,B". The list must not be empty
                            // here.
                            String toDeleteName = toDeleteAdminObjsName.substring(0, toDeleteAdminObjsName.length() - 1);
                            this.getView().showConfirm(
                                    ResManager.loadKDString("刚移除的业务单元，将导致当前或下级管理员被删除, 是否确定？",
                                            "AdministratorEditPlugin_22", "bos-permission-formplugin", new Object[0]),
                                    ResManager.loadKDString("管理员 ", "AdministratorEditPlugin_23",
                                            "bos-permission-formplugin", new Object[0])
                                            + toDeleteName
                                            + ResManager.loadKDString(" 管辖的业务单元范围为空，将被删除",
                                            "AdministratorEditPlugin_74", "bos-permission-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, null,
                                    new ConfirmCallBackListener("deleteAdminCallBack_" + toDeleteAdminObjIds, this));
                            return;
                        } else {
                            if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                                SaveServiceHelper.save(nodeAndChildren);
                            }
                        }
                    }
                    this.getPageCache().remove("todel_bizunitIds");
                }
                //>>>>>>>>>>>>>>>> 删除刚才全量删除的业务单元
                //<<<<<<<<<<<<<<<< 删除刚才全量删除的管理组织
                String toDelAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
                if (StringUtils.isNotEmpty(toDelAdminOrgIdsJson)) {
                    Set<Object> toDelAdminOrgIds = SerializationUtils.fromJsonString(toDelAdminOrgIdsJson, Set.class);
                    if (toDelAdminOrgIds != null && !toDelAdminOrgIds.isEmpty()) {
                        // The array is reloaded if it is null, so the removal still reaches the
                        // current admin and its lower admins.
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        deleteSelAdminOrgTreeNode(nodeAndChildren);
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);
                        }
                    }
                    this.getPageCache().remove("todel_adminOrgIds");
                }
                //>>>>>>>>>>>>>>>> 删除刚才全量删除的管理组织
                //<<<<<<<<<<<<<<<< 删除刚才全量删除的应用
                String toDelAppIdsJson = this.getPageCache().get("todel_appIds");
                if (StringUtils.isNotEmpty(toDelAppIdsJson)) {
                    Set<Object> toDelAppIds = SerializationUtils.fromJsonString(toDelAppIdsJson, Set.class);
                    if (toDelAppIds != null && !toDelAppIds.isEmpty()) {
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        deleteSelAppTreeNode(nodeAndChildren);
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);
                            for (DynamicObject curAdmin : nodeAndChildren) {
                                String curAdminId = (String) curAdmin.getPkValue();
                                // 不会移除用于缓存当前管理员的应用管理范围的缓存
                                if (!curAdminId.equalsIgnoreCase(adminId)) {
                                    this.getPageCache().remove(curAdminId + "_AppDatas");
                                }
                            }
                        }
                    }
                    this.getPageCache().remove("todel_appIds");
                }
            }
            //>>>>>>>>>>>>>>>> 删除刚才全量删除的应用
            // 子管理员分配管理范围的合法性校验：如果子管理员直接授予了应用权限，那么当前管理权应具备相应应用的权限
            // 不在父管理员权限范围内的项不允许保存
            if (checkChildAdminChargeNotRight(nodeAndChildren)) {
                return;
            }
            List<String> orgDatas = new ArrayList<>();

            String adminId_ = (String) this.getModel().getValue("admintreefocus");
            String orgDataStr = this.getPageCache().get(adminId_ + "_orgDatas");
            if (StringUtils.isNotEmpty(orgDataStr)) {
                orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
            } else {
                if (StringUtils.isNotEmpty(adminId_)) {
                    orgDatas = queryOrgLongNumberByAdmin(adminId_, "15");
                }
            }

            // A business-unit scope is required unless the admin is virtual or the system has a
            // single organization.
            if ((orgDatas.size() == 0) && ("10".equals(type) == false) && !PermFormCommonUtil.isSingleOrg()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请分配“业务单元管辖范围”。",
                        "AdministratorEditPlugin_25", "bos-permission-formplugin", new Object[0]));
                return;
            }

            boolean admin2Other = admin2Other(user);
            if(admin2Other){
            	return;
            }
            String parentid = (String) this.getModel().getValue("parent");
            TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
            String focusNodeId = treeNode.getId();
            if (!focusNodeId.equals("-2")) {
                // 如果不是新增，需设置正确的treeNode对象
                TreeNode adminRootNode = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                // The focused node is looked up in the cached admin tree, searching up to 100
                // levels deep.
                treeNode = adminRootNode.getTreeNode(focusNodeId, 100);
            }
            if (treeNode != null && "-2".equals(treeNode.getId())){
                // 当前为新增的管理员节点
                this.getPageCache().put("changeadmin", "false");
            }
            // With no parent or no matching tree node, the method returns silently without saving.
            if (StringUtils.isEmpty(parentid) || treeNode == null) {
                return;
            } else {
                adminId = this.save(treeNode, parentid);
                Object value = user.getPkValue();
                Long tempUserId = Long.valueOf(value.toString());
                // The user's cached applications and menus are cleared so their access is
                // recomputed from the new scope.
                UserAppCache.removeCache(tempUserId);
                UserMenuCache.removeCache(tempUserId);

                //获取树节点刷新数据
                TreeView tree = getControl("administratortree");
                String username = ((DynamicObject) this.getModel().getValue("user")).getString("name");
                Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
                // When the admin's user changed, the cached tree is renamed and the whole tree
                // control is rebuilt from it.
                if (!username.equals(treeNode.getText())) {
                    if (!"-2".equals(focusNodeId)) {
                        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                        TreeNode treeFocus = root.getTreeNode(focusNodeId, 100);
                        treeFocus.setText(username);
                        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(root));
                        tree.deleteAllNodes();
                        tree.addNode(root);
                    }
                }
                // A newly saved admin becomes editable, and the "-2" caches are cleared so the
                // next new admin starts empty.
                if ("-2".equals(focusNodeId)) {
                    ids.add(adminId);
                    this.getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
                    // 重新新增后清除-2的页面缓存
                    this.getPageCache().remove("-2" + "_orgDatas");
                    this.getPageCache().remove("-2" + "_AdminOrgDatas");
                    this.getPageCache().remove("-2" + "_AppDatas");
                }

                // When the parent differs from getAdminTypeStr(), the scope trees are reloaded
                // from that parent's scope. Otherwise they are initialized from scratch.
                if (StringUtils.isNotEmpty(parentid) && !this.getAdminTypeStr().equals(parentid)) { // 当前管理员的上级管理员有变化，需要重新加载业务单元，管理组织和应用管理范围树
                    loadBizUnitTree(parentid);
                    loadAdminOrgTree(parentid);
                    loadAppTree(parentid);
                } else {
                    initBizUnitTree();
                    initAdminOrgTree();
                    initAppTree("apptree", null);
                }

                // From here on the form refers to the saved admin's id instead of the placeholder
                // or the old focus.
                this.getModel().setValue("admintreefocus", adminId);
                this.getModel().getDataEntity().set("id", adminId);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
                DynamicObject admin = BusinessDataServiceHelper.loadSingle(adminId, entityType);

                if (this.getPageCache().get("perm2Other") != null) {
                    TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                        TreeNode treeFocus = root.getTreeNode(focusId, 100);
                    treeFocus.setText(username);
                    this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(root));
                    tree.deleteAllNodes();
                    tree.addNode(root);
                    tree.focusNode(treeNode);
                    this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(userId));
                } else {
                    treeNode.setId(admin.getString("id"));
                    treeNode.setText(admin.getString("user.name"));
                    // For a new admin the placeholder "-2" node is replaced by the saved node.
                    // Otherwise the existing node is updated in place.
                    if (isNewAdminEdit()) {
                        this.getPageCache().put("addNewNode", "true");
                        // If the page cache cannot be refreshed, the method stops. The tree, the
                        // pending-removal keys and the success message are then left untouched.
                        boolean refreshPageCache = refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        adminTree.deleteNode("-2");
                        adminTree.addNode(treeNode);
                    } else {
                        boolean refreshPageCache = refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        adminTree.updateNode(treeNode);
                    }
                    tree.focusNode(treeNode);
                }


                // Cleanup of the pending removals and change flags only happens after a completed
                // save. Earlier returns keep them for the next attempt.
                this.getPageCache().remove("addNew");       // 表示新增单据的标志
                //清除页面cache里面待删除的业务单元id和管理组织id
                this.getPageCache().remove("todel_bizunitIds");
                this.getPageCache().remove("todel_adminOrgIds");
                this.getPageCache().remove("todel_appIds");
                this.getPageCache().remove("dataChanged");
                this.getPageCache().remove("perm2Other");
                //用于初次进入当前管理员的应用管理范围时能够缓存先用的所有应用数据，该应用管理范围树的数据发生了保存操作，需要删除缓存
                this.getPageCache().remove(adminId + "_AppDatas");
                // Cached admin-user data of all administrators is cleared because the hierarchy or
                // scopes may have changed.
                AdminUserCache.removeAllCache();
                this.getModel().setDataChanged(false);
                //保存管理员时同步处理下级管理员的数据联动，即处理管理范围不在当前管理员范围内的下级管理员的分配情况
                StringBuilder sbErrorMsg = new StringBuilder();
                // The current admin is already saved. A failure while adjusting lower admins'
                // scopes only changes the notice shown, not the saved state.
                boolean processRangeDataResult = processRangeData(adminId, sbErrorMsg);
                if (processRangeDataResult) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdministratorEditPlugin_75",
                            "bos-permission-formplugin", new Object[0]), 7000);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前管理员保存成功, 但下级管理员的数据联动处理存在异常，请注意检查下级分配情况。",
                            "AdministratorEditPlugin_27", "bos-permission-formplugin", new Object[0]), 7000);
                }
            }

        }
    }

}
