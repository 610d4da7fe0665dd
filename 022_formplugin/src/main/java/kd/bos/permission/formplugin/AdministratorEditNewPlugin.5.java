package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for editing administrators. App and org selections are moved between paired trees,
 * and edits are kept in the page cache under admin-scoped keys, with "dataChanged" set to "true"
 * on each change.
 */
public class AdministratorEditNewPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener,
        BeforeF7SelectListener, TabSelectListener {

    /**
     * Caches, under "ableUserIds", the admin ids the login user may act on. When the login user
     * has an admin record, its id is also cached under "loginUser2AdminId".
     */
    private void getEnableIdsPutIntoPageCache() {
        String loginUserId = RequestContext.get().getUserId();
        String id = null;
        Set<String> ids = new HashSet<>();
        ids.add("-2");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "id,user,parent.user", new QFilter[]{this.getAdminTypeFilter()});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            // The break means only the first admin record for the login user is used.
            if (user != null && user.getPkValue() != null
                    && loginUserId.equals(dynamicObject.getDynamicObject("user").getPkValue().toString())) {
                id = dynamicObject.getPkValue().toString();
                this.getPageCache().put("loginUser2AdminId", SerializationUtils.toJsonString(id));
                ids.add(id);
                break;
            }
        }
        if (id != null) {
            this.findChildren(dynamicObjects, id, ids, false);
        }
        // The login admin's own id is dropped, so the cached set holds "-2" plus descendants only.
        // If no admin matched, id stays null, the remove does nothing, and the set is just {"-2"}.
        ids.remove(id);
        this.getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
    }

    /**
     * Walks the admin hierarchy depth-first from curId and adds descendants to ids. In admin mode,
     * curId and ids are admin ids matched through parent. In user mode they are user ids matched
     * through parent.user, and the admin whose own user is curId is added as well. When
     * isVirtualAdmin accepts curId, every loaded entry is added without checking parents.
     */
    private void findChildren(DynamicObject[] allAdmins, String curId, Set<String> ids, boolean isUserNode) {
        for (DynamicObject adminObj : allAdmins) {
            if (isUserNode) {
                DynamicObject adminUserObj = adminObj.getDynamicObject("user");
                if (adminUserObj != null) {
                    if (isVirtualAdmin(curId)) {
                        ids.add(adminUserObj.getPkValue().toString());
                    } else {
                        DynamicObject parentAdmin = adminObj.getDynamicObject("parent");
                        if (parentAdmin != null) {
                            DynamicObject parentAdminUser = parentAdmin.getDynamicObject("user");
                            if (parentAdminUser != null) {
                                if (curId.equals(parentAdminUser.getPkValue().toString()) || curId.equals(adminUserObj.getPkValue().toString())) {
                                    // Recursing only when add reports a new id means a user
                                    // already collected is not walked again.
                                    boolean add = ids.add(adminUserObj.getPkValue().toString());
                                    if (add) {
                                        this.findChildren(allAdmins, adminUserObj.getPkValue().toString(), ids, isUserNode);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (isVirtualAdmin(curId)) {
                ids.add(adminObj.getPkValue().toString());
            } else {
                DynamicObject parent = adminObj.getDynamicObject("parent");
                if (parent != null) {
                    String parentId = parent.getPkValue().toString();
                    if (curId.equals(parentId)) {
                        ids.add(adminObj.getPkValue().toString());
                        this.findChildren(allAdmins, adminObj.getPkValue().toString(), ids, isUserNode);
                    }
                }
            }
        }

    }

    private void removeSelApp() {
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        List<Map<String, Object>> checkedNodes = tv.getTreeState().getCheckedNodes();
        List<String> checkedNodeIdList = tv.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“已选应用”中的节点。", "AdministratorEditNewPlugin_35", "bos-permission-formplugin", new Object[0]));
        } else {
            String adminId = (String) this.getModel().getValue("admintreefocus");
            TreeNode appRootNode = null;
            // The working app tree for each admin lives in the page cache under adminId +
            // "_AppDatas". Only when nothing is cached yet is it rebuilt: from an empty root for
            // "-1" or an empty admin id, otherwise by query.
            String appDataStr = (String) this.getPageCache().get(adminId + "_AppDatas");
            if (StringUtils.isNotEmpty(appDataStr)) {
                appRootNode = (TreeNode) SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
            } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
                appRootNode = this.getRootTreeNode(this.getSelAppRootNodeText());
            } else {
                appRootNode = this.queryAppRootNodeByAdmin(adminId, "selectedapptree");
            }

            for (String forDelNodeId : checkedNodeIdList) {
                appRootNode.deleteChildNode(forDelNodeId);
            }

            // Parents are taken only from the checked nodes, so only parents of removed nodes are
            // tested. A grandparent emptied as a result is not checked again.
            Set<String> tempDelNodeIds = new HashSet<>(checkedNodes.size());
            for (Map<String, Object> checkedNodeMap : checkedNodes) {
                tempDelNodeIds.add((String) checkedNodeMap.get("parentid"));
            }

            // drop parent nodes left without children
            for (String tempDelNodeId : tempDelNodeIds) {
                TreeNode queryParentNode = appRootNode.getTreeNode(tempDelNodeId, 100);
                if (queryParentNode != null && queryParentNode.getChildren() != null && queryParentNode.getChildren().isEmpty()) {
                    appRootNode.deleteChildNode(tempDelNodeId);
                    // Appending the emptied parent to the checked list sends it to the delete
                    // cache and removes it from the view along with the checked nodes.
                    checkedNodeIdList.add(tempDelNodeId);
                }
            }

            Set<String> removeNodeId = new HashSet<>(checkedNodeIdList);
            // Removed ids go into "todel_appIds" flagged true and "toadd_appIds" flagged false.
            // addApp passes the same keys with the flags swapped.
            this.updateDelIdsCache(removeNodeId, true, "todel_appIds");
            this.updateAddIdsCache(removeNodeId, false, "toadd_appIds");
            this.getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
            this.getPageCache().put("dataChanged", "true");
            // If children remain, only the removed nodes are deleted and the root is re-added with
            // the selected label. If none remain, the tree is cleared and the root shows the
            // same-as-parent label instead.
            if (appRootNode.getChildren() != null && !appRootNode.getChildren().isEmpty()) {
                tv.deleteNodes(checkedNodeIdList);
                tv.addNode(this.getRootTreeNode(this.getSelAppRootNodeText()));
            } else {
                tv.deleteAllNodes();
                tv.addNode(this.getRootTreeNode(this.getSameAsParentRootNodeText()));
            }

            tv.uncheckNodes(checkedNodeIdList);
        }
    }

    private void addApp() {
        TreeView tree = (TreeView) this.getControl("apptree");
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“待选应用”中的节点。", "AdministratorEditNewPlugin_36", "bos-permission-formplugin", new Object[0]));
        } else {
            String rootNodeText = this.getSelAppRootNodeText();
            String adminId = (String) this.getModel().getValue("admintreefocus");
            TreeNode appRootNode = null;
            String appDataStr = (String) this.getPageCache().get(adminId + "_AppDatas");
            if (StringUtils.isNotEmpty(appDataStr)) {
                appRootNode = (TreeNode) SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
            } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
                appRootNode = this.getRootTreeNode(rootNodeText);
            } else {
                appRootNode = this.queryAppRootNodeByAdmin(adminId, "selectedapptree");
            }

            this.addAppNode(appRootNode);
            Set<String> addNodeId = new HashSet<>(checkedNodeIdList);
            this.updateDelIdsCache(addNodeId, false, "todel_appIds");
            this.updateAddIdsCache(addNodeId, true, "toadd_appIds");
            this.getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
            tree.uncheckNodes(checkedNodeIdList);
            this.getPageCache().put("dataChanged", "true");
        }
    }

    @SuppressWarnings("unchecked")
    private void addAppNode(TreeNode appRootNode) {
        TreeView tree = (TreeView) this.getControl("apptree");
        // Both lists come from the page cache as maps with id, parentid and text, and the new
        // nodes are built from them.
        List<Map<String, Object>> allCloudNodes = (List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("pgCache_allCloudInfo"), List.class);
        List<Map<String, Object>> allAppNodes = (List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("pgCache_allAppInfo"), List.class);
        Set<String> forAddCloudNodeIds = new HashSet<>();
        Set<String> forAddAppNodeIds = new HashSet<>();
        List<Map<String, Object>> checkedNodes = tree.getTreeState().getCheckedNodes();

        for (Map<String, Object> map : checkedNodes) {
            String checkedNodeId = (String) map.get("id");
            // Checked ids are told apart by suffix. "#cloud" nodes are queued alone, while "#app"
            // nodes also queue their parent cloud so it exists before the app is attached. Ids
            // with neither suffix, such as the root, are ignored.
            if (checkedNodeId.endsWith("#cloud")) {
                forAddCloudNodeIds.add(checkedNodeId);
            } else if (checkedNodeId.endsWith("#app")) {
                String cloudNodeId = (String) map.get("parentid");
                forAddCloudNodeIds.add(cloudNodeId);
                forAddAppNodeIds.add(checkedNodeId);
            }
        }

        List<TreeNode> forAddCloudNodes = new ArrayList<>();
        List<TreeNode> forAddAppNodes = new ArrayList<>();
        String needExpandNodeId = null;

        // Clouds are added first because the app loop looks up each app's cloud in appRootNode and
        // adds the app under it. Ids already in the tree, searched 4 levels deep, are skipped.
        for (String forAddCloudNodeId : forAddCloudNodeIds) {
            if (appRootNode.getTreeNode(forAddCloudNodeId, 4) == null) {
                for (Map<String, Object> allCloudMap : allCloudNodes) {
                    if (forAddCloudNodeId.equals(allCloudMap.get("id").toString())) {
                        String newCloudNodeId = allCloudMap.get("id").toString();
                        TreeNode newCloudNode = new TreeNode(allCloudMap.get("parentid").toString(), newCloudNodeId, allCloudMap.get("text").toString(), true);
                        appRootNode.addChild(newCloudNode);
                        forAddCloudNodes.add(newCloudNode);
                        forAddAppNodes.add(newCloudNode);
                        // The first new cloud, or if there is none the cloud of the first new app,
                        // is the node expanded in the view.
                        if (needExpandNodeId == null) {
                            needExpandNodeId = newCloudNodeId;
                        }
                        break;
                    }
                }
            }
        }

        for (String forAddAppNodeId : forAddAppNodeIds) {
            if (appRootNode.getTreeNode(forAddAppNodeId, 4) == null) {
                for (Map<String, Object> allAppMap : allAppNodes) {
                    if (forAddAppNodeId.equals(allAppMap.get("id").toString())) {
                        String cloudNodeId = allAppMap.get("parentid").toString();
                        TreeNode cloudNode = appRootNode.getTreeNode(cloudNodeId, 4);
                        TreeNode newAppNode = new TreeNode(cloudNodeId, allAppMap.get("id").toString(), allAppMap.get("text").toString(), false);
                        cloudNode.addChild(newAppNode);
                        forAddAppNodes.add(newAppNode);
                        if (needExpandNodeId == null) {
                            needExpandNodeId = cloudNodeId;
                        }
                        break;
                    }
                }
            }
        }

        TreeView selAppTree = (TreeView) this.getControl("selectedapptree");
        // The view is only updated when something new was added. Re-adding apps already present
        // changes only the caches and the checks.
        if (forAddCloudNodes.size() != 0 || forAddAppNodes.size() != 0) {
            appRootNode.setText(this.getSelAppRootNodeText());
            selAppTree.updateNode(appRootNode);
            selAppTree.addNodes(forAddCloudNodes);
            selAppTree.addNodes(forAddAppNodes);
            selAppTree.expand(needExpandNodeId);
        }
    }

    private void removeSelOrg(String orgViewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        // "15" selects the bizunit tree and cache keys, and "01" selects the adminOrg ones. Any
        // other value leaves every key null.
        if (orgViewType.equals("15")) {
            treeViewKey = "selectedorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdministratorEditNewPlugin_37", "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "orgTreerRightNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "selectedadminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdministratorEditNewPlugin_38", "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }

        String rightNodeIds = (String) this.getPageCache().get(rightNodeIdCacheKey);
        if (StringUtils.isEmpty(rightNodeIds)) {
            this.getView().showTipNotification(noticeMsg);
        } else {
            Set<String> rightNodeIdSets = (Set) SerializationUtils.fromJsonString(rightNodeIds, Set.class);
            if (rightNodeIdSets.size() == 0) {
                this.getView().showTipNotification(noticeMsg);
            } else {
                this.getPageCache().put("dataChanged", "true");
                this.updateDelIdsCache(rightNodeIdSets, true, toDelIdCacheKey);
                this.updateAddIdsCache(rightNodeIdSets, false, toAddIdCacheKey);
                this.deleteEntryByList(rightNodeIdSets, orgViewType);
                this.buildSelectedOrgTree(orgViewType);
                // Clearing the right-side selection last means a repeated click shows the notice
                // instead of removing again.
                this.getPageCache().remove(rightNodeIdCacheKey);
            }
        }
    }

    private void addOrg(String orgViewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rootTreeNodeCacheKey = null;
        String leftNodeIdCacheKey = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        if (orgViewType.equals("15")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdministratorEditNewPlugin_39", "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "orgTreeLeftRoot";
            leftNodeIdCacheKey = "orgTreeLeftNodeIds";
            rightNodeIdCacheKey = "orgTreerRightNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "adminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdministratorEditNewPlugin_40", "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "AdminOrgTreeLeftRoot";
            leftNodeIdCacheKey = "AdminOrgTreeLeftNodeIds";
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }

        String leftNodeIdCacheJson = (String) this.getPageCache().get(leftNodeIdCacheKey);
        if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
            this.getView().showTipNotification(noticeMsg);
        } else {
            Set<String> leftNodeIds = (Set) SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
            if (leftNodeIds.size() == 0) {
                this.getView().showTipNotification(noticeMsg);
            } else {
                this.getPageCache().put("dataChanged", "true");
                this.updateDelIdsCache(leftNodeIds, false, toDelIdCacheKey);
                this.updateAddIdsCache(leftNodeIds, true, toAddIdCacheKey);
                this.adjustOrg(true, orgViewType, leftNodeIds);
                // Both the left and right selection caches are cleared after adjustOrg, so the
                // next add or remove needs a fresh selection.
                this.getPageCache().remove(leftNodeIdCacheKey);
                this.getPageCache().remove(rightNodeIdCacheKey);
                TreeView tree = (TreeView) this.getControl(treeViewKey);
                List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
                tree.uncheckNodes(checkedNodeIdList);
                // The cached left root has its checks cleared and is written back, so a rebuild
                // from the cache matches the unchecked view.
                TreeNode rootTreeNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
                rootTreeNode.setCheckable(false);
                List<TreeNode> children = rootTreeNode.getChildren();
                this.uncheckChildNodes(children);
                this.getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
            }
        }
    }

    /**
     * Removes entries from the focused admin's org list whose first "_split_" segment is in
     * toDeleteIds. For example, "1001_split_x" is removed when toDeleteIds holds "1001". Entries
     * with an empty first segment are kept.
     */
    private void deleteEntryByList(Set<String> toDeleteIds, String orgViewType) {
        String orgDataSuffixCacheKey = null;
        if (orgViewType.equals("15")) {
            orgDataSuffixCacheKey = "_orgDatas";
        } else if (orgViewType.equals("01")) {
            orgDataSuffixCacheKey = "_AdminOrgDatas";
        }

        List<String> orgDatas = new ArrayList<>();
        String adminId = (String) this.getModel().getValue("admintreefocus");
        // A cached list takes priority over a query. With neither a cached list nor an admin id,
        // an empty list is written back.
        String orgDataStr = (String) this.getPageCache().get(adminId + orgDataSuffixCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = this.queryOrgLongNumberByAdmin(adminId, orgViewType);
        }

        // An Iterator is used so entries can be removed while walking the list without a
        // ConcurrentModificationException.
        Iterator<String> it = orgDatas.iterator();

        while (it.hasNext()) {
            String orgData = it.next();
            if (!StringUtils.isEmpty(orgData.split("_split_")[0]) && toDeleteIds.contains(orgData.split("_split_")[0])) {
                it.remove();
            }
        }

        this.getPageCache().put(adminId + orgDataSuffixCacheKey, SerializationUtils.toJsonString(orgDatas));
    }

    private void setFormEnable(boolean enable) {
        this.getView().setEnable(enable, new String[]{"tabap", "user"});
    }
}
