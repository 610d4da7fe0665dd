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
 * 
 * 管理员相关FormPlugin
 *
 */
public class AdministratorEditNewPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);

    private void saveAdmin() {
        String admin_id = null;
        TreeView adminTree = this.getControl("administratortree");
        // 加分布式锁，保存结束后释放
        try (DLock dl = DLock.create("bas/permissinon/administrator")) {
            // The lock covers the whole save, and try-with-resources releases it on every early
            // return below as well as on normal completion.
            dl.lock();
            DynamicObject user = (DynamicObject)this.getModel().getValue("user");
            if (user == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“用户名”不能为空。",
                    "AdministratorEditNewPlugin_16", "bos-permission-formplugin", new Object[0]));
                return;
            }
            Long curUserId = user.getLong("id");
            List<Long> allAdminUserIds = this.getAllAdminUserIds();
            admin_id = this.getModel().getDataEntity().getString("id");
            // An id of "0" marks an unsaved admin. Only new admins are rejected for a user who is
            // already an admin, and edits of an existing admin pass.
            if ("0".equals(admin_id) && allAdminUserIds.contains(curUserId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户已经是管理员，请重新选择。",
                    "AdministratorEditNewPlugin_17", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // 当前管理员或下级管理员才能够修改
            Set<String> ids = (Set)SerializationUtils.fromJsonString(this.getPageCache().get("ableUserIds"), Set.class);
            // toString requires the focus value to be set.
            String focusId = this.getModel().getValue("admintreefocus").toString();
            // ableUserIds holds the admin ids the current user may change. The focused node must
            // be one of them.
            if (!ids.contains(focusId)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("只能修改当前管理员的下级管理员。", "AdministratorEditNewPlugin_18",
                        "bos-permission-formplugin", new Object[0]),
                    7000);
                return;
            }

            // 校验导入的 行政组织管辖范围外用户 中的人员是否有未设置的
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject curRowUser = (DynamicObject)this.getModel().getValue("admin_exception_user", i);
                // An id of 0 counts as an empty row, the same as a null user.
                if (curRowUser == null || curRowUser.getLong("id") == 0) {
                    String errInfo =
                        ResManager.loadKDString("行政组织管辖范围外用户分录的第%s行的人员不能为空。",
                            "AdministratorEditNewPlugin_19",
                            "bos-permission-formplugin", new Object[0]);
                    // Row numbers are shown 1-based, so index 2 is reported as row 3.
                    this.getView().showErrorNotification(String.format(errInfo, String.valueOf(i + 1)));
                    return;
                }
            }


            // 选择虚拟管理员时， 如果当前登录用户不是租户管理员， 则给出提示
            String type = (String)this.getModel().getValue("type");
            // Only a super admin may save type "10", the virtual administrator from the comment
            // above.
            if (!ifLoginUserIsSuperAdmin() && ("10".equals(type))) {
                // 非租户管理员
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("您不能设置虚拟管理员。", "AdministratorEditNewPlugin_20",
                            "bos-permission-formplugin", new Object[0]));
                return;
            }

            // 加载：当前选中节点 及 子节点
            DynamicObject[] nodeAndChildren = this.loadFocusNodeAndChildren();
            // 选中’-2‘节点时，  不处理待删除的范围：
            if (!"-2".equals(focusId)) {
                // 从缓存取出待删除的业务单元ID集合
                String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
                if (StringUtils.isNotEmpty(toDeleteBizUnitIdsJson)) {
                    @SuppressWarnings("unchecked")
                    Set<Object> toDelBizUnits = (Set<Object>)SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
                    if ((toDelBizUnits != null) && (!toDelBizUnits.isEmpty())) {
                        // 点击保存时， 才进行org_view, org_view_admin_range进行删除操作（删除业务单元时不进行操作）
                        if (deleteSelBizUnitTreeNodeCasacade(nodeAndChildren)) {
                            String toDeleteAdminObjsName = this.getPageCache().get("toDeleteAdminObjsName");
                            String toDeleteAdminObjIds = this.getPageCache().get("toDeleteAdminObjsIds");
                            // Drops the last character, a trailing separator after the final name,
                            // so "A,B," becomes "A,B". This needs a non-empty cached value.
                            String toDeleteName = toDeleteAdminObjsName.substring(0, (toDeleteAdminObjsName.length() - 1));
                            this.getView().showConfirm(
                                ResManager.loadKDString("刚移除的业务单元，将导致当前或下级管理员被删除, 是否确定？", "AdministratorEditNewPlugin_21",
                                    "bos-permission-formplugin", new Object[0]),
                                ResManager.loadKDString("管理员 ", "AdministratorEditNewPlugin_22",
                                    "bos-permission-formplugin", new Object[0])
                                    + toDeleteName
                                    + ResManager.loadKDString(" 管辖的业务单元范围为空，将被删除", "AdministratorEditNewPlugin_23",
                                        "bos-permission-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, null,
                                new ConfirmCallBackListener("deleteAdminCallBack_" + toDeleteAdminObjIds, this));
                            // Returning here skips the removal of todel_bizunitIds below, so the
                            // pending business-unit set stays in the page cache.
                            return;
                        } else {
                            // 防止未知的 获取当前节点异常
                            if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                                // Saves only when at least one admin was loaded and the first
                                // entry is present.
                                SaveServiceHelper.save(nodeAndChildren);
                            }
                        }
                    }
                    // The pending set is cleared even when it deserialized empty.
                    this.getPageCache().remove("todel_bizunitIds");
                }

                // 如果为修改，删除待删除的 行政组织
                String toDelAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
                if (StringUtils.isNotEmpty(toDelAdminOrgIdsJson)) {
                    @SuppressWarnings("unchecked")
                    Set<Object> toDelAdminOrgIds = (Set<Object>)SerializationUtils.fromJsonString(toDelAdminOrgIdsJson,
                        Set.class);
                    if ((toDelAdminOrgIds != null) && (!toDelAdminOrgIds.isEmpty())) {
                        // Loaded again only when the earlier load gave null.
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        deleteSelAdminOrgTreeNode(nodeAndChildren);
                        // 防止未知的 为获取当前节点异常
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);
                        }
                    }
                    this.getPageCache().remove("todel_adminOrgIds");
                }

                // 如果为修改，删除待删除的 应用
                String toDelAppIdsJson = this.getPageCache().get("todel_appIds");
                if (StringUtils.isNotEmpty(toDelAppIdsJson)) {
                    @SuppressWarnings("unchecked")
                    Set<Object> toDelAppIds = (Set<Object>)SerializationUtils.fromJsonString(toDelAppIdsJson, Set.class);
                    if ((toDelAppIds != null) && (!toDelAppIds.isEmpty())) {
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        deleteSelAppTreeNode(nodeAndChildren);
                        // 防止未知的 为获取当前节点异常
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);

                            // 针对当前管理员与下级管理员均有变化，需要刷新相关用户的缓存
                            for (DynamicObject curAdmin : nodeAndChildren) {
                                String curAdminId = (String)curAdmin.getPkValue();
                                // The focused admin's app cache is kept here and removed after its
                                // own save, below.
                                if (!(curAdminId.equalsIgnoreCase(admin_id))) {
                                    this.getPageCache().remove(curAdminId + "_AppDatas");
                                }
                            }
                        }
                    }
                    this.getPageCache().remove("todel_appIds");
                }
            }

            // 检查下级管理员所管辖的行政组织、应用是否在当前管理员的范围之内：
            if (checkChildAdminChargeNotRight(nodeAndChildren)) {
                return;
            }

            // 没有设定业务单元管辖范围时， 给出提示
            List<String> orgDatas = new ArrayList<>();
            String focusAdminId = (String)this.getModel().getValue("admintreefocus");
            String orgDataStr = this.getPageCache().get(focusAdminId + "_orgDatas");
            if (StringUtils.isNotEmpty(orgDataStr)) {
                orgDatas = (List<String>)SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
            } else {
                if ((StringUtils.isNotEmpty(focusAdminId))) {
                    // Falls back to the database only when there is a focus id. Otherwise the list
                    // stays empty and the check below fails.
                    orgDatas = this.queryOrgLongNumberByAdmin(focusAdminId, "15");
                }
            }

            // 当前管理员管辖范围不为虚拟管理员，以及管辖范围为空时给出提示（单组织不校验）
            if (orgDatas.size() == 0 && !"10".equals(type) && !PermFormCommonUtil.isSingleOrg()) {
                // 必须选择一个或一个以上业务单元
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("请分配“业务单元管辖范围”。",
                        "AdministratorEditNewPlugin_24", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // 返回true时取消保存
            boolean admin2Other = admin2Other(user);
            if (admin2Other) {
                return;
            }

            String parentid = (String)this.getModel().getValue("parent");

            TreeNode treeNode = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"),
                TreeNode.class);

            // An existing admin's node is looked up again in the cached root tree so that its
            // current state is used. A "-2" node is taken as cached.
            String focusNodeId = treeNode.getId();
            if (!focusNodeId.equals("-2")) {
                TreeNode adminRootNode =
                    (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"),
                        TreeNode.class);
                treeNode = adminRootNode.getTreeNode(focusNodeId, 100);
            }
            if (treeNode != null && "-2".equals(treeNode.getId())) {
                this.getPageCache().put("changeadmin", "false");
            }
            // If the parent is empty or the focused node is not found in the cached tree, nothing
            // is saved and no message is shown.
            if (!StringUtils.isEmpty(parentid) && (treeNode != null)) {
                // admin_id now holds the id returned by the save, which is the new id for a new
                // admin.
                admin_id = save(treeNode, parentid);
                Object value = user.getPkValue();
                Long tempUserId = Long.valueOf(value.toString());
                // The user's admin scope changed, so that user's cached apps and menus are
                // dropped.
                UserAppCache.removeCache(tempUserId);
                UserMenuCache.removeCache(tempUserId);
                // 保存时用户名有变化，同步更新管理员树节点的名称
                TreeView tree = this.getControl("administratortree");
                String username = ((DynamicObject)this.getModel().getValue("user")).getString("name");
                Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
                // An existing node is renamed in the cached root, and the whole tree is rebuilt
                // from that root.
                if (!username.equals(treeNode.getText())) {
                    if (!"-2".equals(focusNodeId)) {
                        TreeNode root = (TreeNode)SerializationUtils
                            .fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                        TreeNode treeFocus = root.getTreeNode(focusNodeId, 100);
                        treeFocus.setText(username);
                        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(root));
                        tree.deleteAllNodes();
                        tree.addNode(root);
                    }
                }
                if ("-2".equals(focusNodeId)) {
                    // 新增的管理员加入可修改的管理员集合
                    ids.add(admin_id);
                    this.getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
                    // The "-2" range caches are cleared so the next new admin starts empty.
                    this.getPageCache().remove("-2_orgDatas");
                    this.getPageCache().remove("-2_AdminOrgDatas");
                    this.getPageCache().remove("-2_AppDatas");
                }
                // Under a real parent admin the trees are limited to the parent's ranges. Under
                // the type root they show everything.
                if (StringUtils.isNotEmpty(parentid) && !getAdminTypeStr().equals(parentid)) {
                    loadBizUnitTree(parentid);
                    loadAdminOrgTree(parentid);
                    loadAppTree(parentid);
                } else {
                    initBizUnitTree();
                    initAdminOrgTree();
                    initAppTree("apptree", null);
                }
                // From here the model carries the saved id, so the next save is treated as an edit
                // rather than a "0" insert.
                this.getModel().setValue("admintreefocus", admin_id);
                this.getModel().getDataEntity().set("id", admin_id);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
                DynamicObject admin = BusinessDataServiceHelper.loadSingle(admin_id, entityType);
                if (this.getPageCache().get("perm2Other") != null) {
                    TreeNode root = (TreeNode)SerializationUtils
                        .fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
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
                    if (isNewAdminEdit()) {
                        this.getPageCache().put("addNewNode", "true");
                        // When the refresh fails the method returns here, and the page-cache
                        // cleanup and data-changed reset further down do not run.
                        boolean refreshPageCache = this.refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        // The "-2" placeholder node is replaced by the saved node.
                        adminTree.deleteNode("-2");
                        adminTree.addNode(treeNode);
                    } else {
                        boolean refreshPageCache = this.refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        adminTree.updateNode(treeNode);
                    }
                    tree.focusNode(treeNode);
                }

                this.getPageCache().remove("addNew");
                this.getPageCache().remove("todel_bizunitIds");
                this.getPageCache().remove("todel_adminOrgIds");
                this.getPageCache().remove("todel_appIds");
                this.getPageCache().remove("dataChanged");
                this.getPageCache().remove("perm2Other");
                // The saved admin's app cache is dropped so it is reread.
                this.getPageCache().remove(admin_id + "_AppDatas");

                // 清理用户相关缓存
                AdminUserCache.removeAllCache();

                this.getModel().setDataChanged(false);

                StringBuilder sbErrorMsg = new StringBuilder();
                // Range processing runs after the admin is already saved. A false result only
                // changes the message and does not undo the save.
                boolean processRangeDataResult = this.processRangeData(admin_id, sbErrorMsg);
                if (processRangeDataResult) {
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "AdministratorEditNewPlugin_25",
                            "bos-permission-formplugin", new Object[0]),
                        7000);
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前管理员保存成功, 但下级管理员的数据联动处理存在异常，请注意检查下级分配情况。",
                            "AdministratorEditNewPlugin_26", "bos-permission-formplugin", new Object[0]),
                        7000);
                }
            }
        }
    }


    /**
     * 检查下级管理的行政组织、应用是否在当前管理员的范围之内
     */
    private boolean checkChildAdminChargeNotRight(DynamicObject[] curAndChildAdminObjs) {
        // Returns true when a descendant admin holds an organization or app outside the focused
        // admin's range. The message is already shown at that point, and the caller then stops
        // saving.
        List<String> adminOrgDatas = new ArrayList<>();
        List<String> adminOrgIdsFromCache = new ArrayList<>();

        String focusAdminId = this.getModel().getValue("admintreefocus").toString();
        // A "-2" admin is not yet saved and has no descendants, so there is nothing to compare.
        if (focusAdminId.equals("-2")) {
            return false;
        }

        TreeNode treeNode = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"),
            TreeNode.class);
        // The cache key comes from the cached focus node's id, while the database fallback uses
        // the model's focus id.
        String adminOrgDataStr = this.getPageCache().get(treeNode.getId() + "_AdminOrgDatas");
        if (StringUtils.isNotEmpty(adminOrgDataStr)) {
            adminOrgDatas = (List<String>)SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
        } else {
            if ((StringUtils.isNotEmpty(focusAdminId))) {
                adminOrgDatas = this.queryOrgLongNumberByAdmin(focusAdminId, "15");
            }
        }

        // 准备当前管理员组织的id
        for (String adminOrgData : adminOrgDatas) {
            // Each cached entry is "<id>_split_<rest>" and only the id part is compared, so
            // "1001_split_x" gives "1001".
            String[] adminOrgInfo = adminOrgData.split("_split_");
            if ((adminOrgInfo != null) && (adminOrgInfo.length > 0)) {
                adminOrgIdsFromCache.add(adminOrgInfo[0]);
            }
        }

        // 准备应用
        TreeNode appRootNode = null;
        String appDataStr = this.getPageCache().get(treeNode.getId() + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = (TreeNode)SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else {
            if ((StringUtils.isNotEmpty(focusAdminId))) {
                appRootNode = this.queryAppRootNodeByAdmin(focusAdminId, "selectedapptree");
            }
        }

        List<String> appIdsFromCache = new ArrayList<>();
        // Without an app tree the whole check is skipped, including the organization check, and
        // the save is allowed.
        if (appRootNode == null) {
            logger.info("appRootNode为空");
            return false;
        }
        // The app tree is expected to be root, then cloud nodes, then application nodes.
        List<TreeNode> cloudNodes = appRootNode.getChildren();
        if ((cloudNodes != null) && (!cloudNodes.isEmpty())) {
            for (TreeNode cloudNode : cloudNodes) {
                List<TreeNode> appNodes = cloudNode.getChildren();
                for (TreeNode appNode : appNodes) {
                    String appNodeId = appNode.getId();
                    // Application node ids have the form "<appId>#app..." and only the part before
                    // "#app" is kept, so "abc#app" gives "abc". Every node at this level must
                    // contain "#app", and every cloud node must have a child list.
                    String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
                    appIdsFromCache.add(appId);
                }
            }
        }

        for (DynamicObject adminObj : curAndChildAdminObjs) {
            // Id不一样，则对比
            if (!adminObj.getString("id").equals(focusAdminId)) {
                String adminName = adminObj.getString("user.name");
                // 管辖组织信息
                DynamicObjectCollection adminOrgs = adminObj.getDynamicObjectCollection("entry_adminorg");
                Map<String, String> adminOrgIds = new HashMap<>(16);
                for (DynamicObject adminOrg : adminOrgs) {
                    DynamicObject adminOrgObj = adminOrg.getDynamicObject("adminorg");
                    if (adminOrgObj != null) {
                        adminOrgIds.put(adminOrgObj.getString("id"), adminOrgObj.getString("name"));
                    }
                }

                // An empty organization list for the focused admin means descendants'
                // organizations are not checked at all. The app check below follows the same rule.
                if ((adminOrgIdsFromCache != null) && (!adminOrgIdsFromCache.isEmpty())) {
                    if ((adminOrgIds != null) && (!adminOrgIds.isEmpty())) {
                        for (Map.Entry<String, String> orgInfo : adminOrgIds.entrySet()) {
                            // Only the first out-of-range organization is reported, and true tells
                            // the caller to cancel the save.
                            if (!adminOrgIdsFromCache.contains(orgInfo.getKey())) {
                                // 下级管理员的行政组织管辖范围不在当前管理员的范围内，不允许保存
                                String orgName = orgInfo.getValue();
                                StringBuilder errorStr = new StringBuilder();
                                errorStr.append(ResManager.loadKDString("下级管理员的行政组织管辖范围存在当前管理员未分配的行政组织。",
                                    "AdministratorEditNewPlugin_27", "bos-permission-formplugin", new Object[0]));
                                // Message lines read "[admin name]-[organization name]".
                                errorStr.append("\r\n").append('[').append(adminName).append("]-")
                                    .append('[').append(orgName).append(']');
                                this.getView().showMessage(errorStr.toString());
                                return true;
                            }
                        }
                    }
                }

                // 获取下级管理员的应用权限
                DynamicObjectCollection apps = adminObj.getDynamicObjectCollection("entry_app");
                Map<String, String> appIdsFromDB = new HashMap<>(16);
                for (DynamicObject app : apps) {
                    DynamicObject appObjObj = app.getDynamicObject("app");
                    if (appObjObj != null) {
                        appIdsFromDB.put(appObjObj.getString("id"), appObjObj.getString("name"));
                    }
                }

                if ((appIdsFromCache != null) && (!appIdsFromCache.isEmpty())) {
                    if ((appIdsFromDB != null) && (!appIdsFromDB.isEmpty())) {
                        for (Map.Entry<String, String> appInfo : appIdsFromDB.entrySet()) {
                            if (!appIdsFromCache.contains(appInfo.getKey())) {
                                // 下级管理员的应用管辖范围不在当前管理员的范围内，不允许保存
                                String appName = appInfo.getValue();
                                StringBuilder errorStr = new StringBuilder();
                                errorStr.append(ResManager.loadKDString("下级管理员的应用管辖范围存在当前管理员未分配的应用。",
                                    "AdministratorEditNewPlugin_28", "bos-permission-formplugin", new Object[0]));
                                errorStr.append("\r\n").append('[').append(adminName).append("]-")
                                    .append('[').append(appName).append(']');
                                this.getView().showMessage(errorStr.toString());
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
}
