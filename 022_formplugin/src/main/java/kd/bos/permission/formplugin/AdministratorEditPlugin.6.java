package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
																  TreeNodeClickListener,
																  TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * 从当前管理员缓存的组织数据中删除指定id的组织
     */
    private void deleteEntryByList(Set<String> toDeleteIds, String orgViewType) {
        String orgDataSuffixCacheKey = null;
        if (orgViewType.equals("15")) {
            orgDataSuffixCacheKey = "_orgDatas";
        } else if (orgViewType.equals("01")) {
            orgDataSuffixCacheKey = "_AdminOrgDatas";
        }
        List<String> orgDatas = new ArrayList<>();//0:id,1:name,2:longnumber
        String adminId = (String) this.getModel().getValue("admintreefocus");
        // The cached list wins; the database is queried only when the cache for this admin and
        // view type is empty.
        String orgDataStr = this.getPageCache().get(adminId + orgDataSuffixCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
        }
        Iterator<String> it = orgDatas.iterator();
        while (it.hasNext()) {
            String orgData = it.next();
            // Entries with an empty id are kept, as are those whose id is not in toDeleteIds.
            if (StringUtils.isEmpty(orgData.split("_split_")[0]) || !toDeleteIds.contains(orgData.split("_split_")[0])) {
                continue;
            }
            it.remove();
        }
        // The list is written back even when nothing was removed, so a database fallback gets
        // cached for this admin.
        this.getPageCache().put(adminId + orgDataSuffixCacheKey, SerializationUtils.toJsonString(orgDatas));
    }

    /**
     * Locks or unlocks both the tab panel and the user field together.
     */
    private void setFormEnable(boolean enable) {
        this.getView().setEnable(Boolean.valueOf(enable), new String[]{"tabap", "user"});
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
        final TreeView treeView = (TreeView) treeNodeEvent.getSource();
        final String adminId = (String) treeNodeEvent.getNodeId();
        String parentNodeId = (String) treeNodeEvent.getParentNodeId();
        switch (treeView.getKey()) {
            case "administratortree":
                final String preFocusAdminId = (String) this.getModel().getValue("admintreefocus");
                // The previous focus is stored before the continue-edit checks, so a later
                // confirmation can restore or compare against it.
                this.getPageCache().put("admintreefocus_previous", preFocusAdminId);
                // Event infos carry the parent and clicked admin ids, joined by "$", for the
                // confirmation callback.
                final String eventInfo1 = "newAdminContinueEdit$" + parentNodeId + "$" + adminId;
                final String eventInfo2 = "curAdminContinueEdit$" + parentNodeId + "$" + adminId + "$" + preFocusAdminId;
                // The click is applied only when neither pending-edit check asks to keep editing
                // first.
                if (!this.checkNeedContinueEditNewAdmin(adminId, eventInfo1) && !this.checkNeedContinueEditCurAdmin(adminId,
                        eventInfo2)) {
                    this.adminTreeNodeClick(parentNodeId, adminId);
                }
                // In single-org mode the admin org tab is activated even when a continue-edit
                // prompt is shown.
                if (PermFormCommonUtil.isSingleOrg()) {
                    final Tab tab = (Tab) getView().getControl("tabap");
                    tab.activeTab("tabpage_adminorg");
                }
                break;
            default:
                break;
        }
    }

    private void adminTreeNodeClick(String parentNodeId, String adminId) {
        if (isVirtualAdmin(adminId)) {
            getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
        }
        final TreeView tree = (TreeView) this.getControl("administratortree");
        String curLoginUserIdStr = RequestContext.get().getUserId();
        String parentid = (String) this.getModel().getValue("parent");
        // With no parent node id, a real admin keeps the parent already in the model, so
        // parentNodeId is never left empty when a value is stored there.
        if (StringUtils.isEmpty(parentNodeId) && !isVirtualAdmin(adminId)) {
            this.getModel().setValue("parent", parentid);
            parentNodeId = parentid;
        } else {
            this.getModel().setValue("parent", parentNodeId);
        }

        //可编辑的管理员ID集合
        final String ableUserIds = this.getPageCache().get("ableUserIds");
        if (StringUtils.isNotEmpty(ableUserIds))//为空时为全部
        {
            final Set<String> ids = SerializationUtils.fromJsonString(ableUserIds, Set.class);
            if (ids.contains(adminId)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"user"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"user"});
            }
        }

        if (!isVirtualAdmin(adminId)) {
            StringBuilder errMsg = new StringBuilder();
            // Takes a "modify" lock on this perm_admin record. If another session holds it, the
            // tabs and user field become read-only and errMsg explains why.
            boolean isMutexLocked = MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
            if (!isMutexLocked) {
                getView().showTipNotification(errMsg.toString());
                this.setFormEnable(false);
            } else {
                this.setFormEnable(true);
            }
        }

        String curFocusAdminId = (String) this.getModel().getValue("admintreefocus");
        // This comparison must run before admintreefocus is updated below. Otherwise pending biz
        // unit deletions would never be dropped when switching admins.
        if (!adminId.equals(curFocusAdminId)) {
            this.getPageCache().remove("todel_bizunitIds");
        }
        // Node "-2" starts from an empty form: no user, no entry rows, and the parent node kept in
        // cache.
        if ("-2".equals(adminId)) {
            this.getModel().setValue("user", null);
            this.getPageCache().put("parentid", parentNodeId);
            this.getModel().deleteEntryData("entryentity");
        }
        if (!isVirtualAdmin(adminId)) {
            this.loadData(adminId);
            final QFilter[] filters = {new QFilter("id", "=", adminId), this.getAdminTypeFilter()};
            final DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                final DynamicObject user = (DynamicObject) admin.get("user");
                // When an admin is found, its user is expected to be set.
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                // An admin bound to the logged-in user is shown read-only, even if the lock above
                // succeeded. parseLong throws if the request user id is not numeric.
                if (curFocusAdminUserId == Long.parseLong(curLoginUserIdStr)) {
                    this.setFormEnable(false);
                }
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));
                this.showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                this.getPageCache().remove("treeNodeClickUserRelation");
            }
            if ("-2".equals(adminId)) {
                // Node "-2" is not a stored record, so the entity id is reset to 0.
                this.getModel().getDataEntity().set("id", 0);
            } else {
                this.getModel().getDataEntity().set("id", adminId);
            }
            // Focus is set before the selected trees are built, since deleteEntryByList and the
            // cache keys read admintreefocus.
            this.getModel().setValue("admintreefocus", adminId);
            this.buildSelectedOrgTree("15");
            this.buildSelectedOrgTree("01");
            this.buildSelectedAppTree();
            //加载待选业务单元树
            if (StringUtils.isNotEmpty(parentNodeId) && !isVirtualAdmin(parentNodeId)) {
                this.loadBizUnitTree(parentNodeId);
                this.loadAdminOrgTree(parentNodeId);
                this.loadAppTree(parentNodeId);
            } else {
                String parentAdminId = null;
                if ("-2".equals(adminId)) {
                    parentAdminId = parentNodeId;
                } else {
                    parentAdminId = getParentAdminId(adminId);
                }
                if (StringUtils.isNotEmpty(parentAdminId) && !isVirtualAdmin(parentAdminId)) {
                    this.loadBizUnitTree(parentAdminId);
                    this.loadAdminOrgTree(parentAdminId);
                    this.loadAppTree(parentAdminId);
                } else {
                    this.initBizUnitTree();
                    this.initAdminOrgTree();
                    this.initAppTree("apptree", null);
                }
            }
            // A real admin always gets type "20", so typetext below resolves to the second text
            // for it.
            this.getModel().setValue("type", "20");
            final TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if (StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);
            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            this.getPageCache().put("parentid", node.getParentid());
        } else {
            //虚拟管理员
            this.setFormEnable(false);
            final QFilter[] filters = {new QFilter("id", "=", adminId), this.getAdminTypeFilter()};
            final DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                final DynamicObject user = (DynamicObject) admin.get("user");
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));
                this.showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                this.getPageCache().remove("treeNodeClickUserRelation");
            }
            final TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if (StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);
            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            this.getPageCache().remove("parentid");
            this.getModel().setValue("admintreefocus", adminId);
            this.buildSelectedOrgTree("15");
            this.buildSelectedOrgTree("01");
            this.buildSelectedAppTree();
        }
        // Selection caches belong to the previously focused admin and must not carry over.
        this.getPageCache().remove("orgTreeSelectedNodeIds");
        this.getPageCache().remove("orgTreeNodeIds");
        this.getPageCache().remove("AdminOrgTreeSelectedNodeIds");
        this.getPageCache().remove("AdminOrgTreeNodeIds");
        //根据管理员类型设置文本内容
        final Object type = this.getModel().getValue("type");
        if ("10".equals(type)) {
            this.getModel().setValue("typetext", ResManager.loadKDString("虚拟管理员", "AdministratorEditPlugin_6",
                    "bos-permission-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("typetext", ResManager.loadKDString("实体管理员", "AdministratorEditPlugin_7",
                    "bos-permission-formplugin", new Object[0]));
        }

        // changeadmin is cached only when the login user is a super admin; other users leave any
        // earlier value in place.
        boolean isSuperAdmin = this.ifLoginUserIsSuperAdmin();
        if (!isSuperAdmin) {
            return;
        }
        //根据点击的节点缓存changeadmin标识
        if ("-2".equals(adminId)) {
            this.getPageCache().put("changeadmin", "true");
        } else {
            this.getPageCache().put("changeadmin", "false");
        }
    }

    /**
     * 加载待选业务单元树
     */
    private void loadBizUnitTree(String parentNodeId) {
        // The tree is cleared first, so an early return below leaves it empty and orgTreeRoot
        // unchanged.
        TreeView tv = (TreeView) this.getControl("orgtree");
        tv.deleteAllNodes();
        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选业务单元", "AdministratorEditPlugin_43", "bos-permission-formplugin", new Object[0]));
        node.setIsOpened(true);
        final List<String> orgDatas = new ArrayList<>();//0:id,1:name,2:longnumber
        // 取管理员的业务单元
        if (StringUtils.isNotEmpty(parentNodeId)) {
            // Only the parent admin's business units are offered as candidates.
            orgDatas.addAll(queryOrgLongNumberByAdmin(parentNodeId, "15"));
        }
        int size = orgDatas.size();
        int i = 0;
        String lastLongNumber = "";
        String longNumber = "";
        Map<String, String> orgNumber = new HashMap<>();
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            if (orgDataArr.length < 3) {
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;//集合下标累计
                continue;
            }
            // 33 is the char code of '!', the separator between segments of a long number.
            int lastIndexOf = longNumber.lastIndexOf(33);
            if (lastIndexOf > 0 && orgNumber.containsValue(longNumber.substring(0, lastIndexOf))) {
                i++;//上级已在树中,跳过
                continue;
            }
            // Skips an entry equal to, or nested under, the previous top-level one. Example: with
            // last "A!B", "A!B!C" starts with "A!B!" and is skipped. With last "B", "A!B!C"
            // contains "B!" and still has a "!" once that is removed, so it is skipped too.
            boolean skip = i > 0 && (longNumber.equals(lastLongNumber) ||
                    longNumber.startsWith(lastLongNumber + "!") ||
                    (longNumber.contains(lastLongNumber + "!")
                            && longNumber.replace(lastLongNumber + "!", "").contains("!")));
            if (skip) {
                i++;//与上一节点相同或是其下级,跳过
                continue;
            }
            lastLongNumber = longNumber;
            final TreeNode childNode = new TreeNode();
            childNode.setText(orgData.split("_split_")[1]);
            childNode.setParentid("-1");
            childNode.setId(orgData.split("_split_")[0]);
            // Looks one entry ahead. If the next long number extends this one with "!", an empty
            // child list marks the node as expandable; its children are fetched in
            // queryTreeNodeChildren.
            if (i + 1 < size) {
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                // An entry with no long number after a shown node aborts the whole tree with a tip
                // shown for two seconds.
                if (StringUtils.isEmpty(nextLongNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("部分业务单元不在视图中。",
                            "AdministratorEditPlugin_44", "bos-permission-formplugin", new Object[0]),
                            Integer.valueOf(2000));
                    return;
                }
                //如果nextlongnumber以当前的orgnumber+"!"开头则说明有下级。
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }
            node.addChild(childNode);
            i++;//集合下标累计
        }
        final List<TreeNode> childNodes = node.getChildren();
        String firstNodeId = null;
        if (childNodes != null && !childNodes.isEmpty()) {
            firstNodeId = childNodes.get(0).getId();
        }
        this.getPageCache().put("orgTreeRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);
        // Expands the first candidate and requests its children so one level is visible at once.
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.expand(firstNodeId);
            tv.queryTreeNodeChildren("-1", firstNodeId);
        }
    }

    /**
     * 加载待选行政组织
     */
    private void loadAdminOrgTree(String adminId) {
        TreeView tv = (TreeView) this.getControl("adminorgtree");
        tv.deleteAllNodes();
        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选行政组织", "AdministratorEditPlugin_45", "bos-permission-formplugin", new Object[0]));
        node.setIsOpened(true);
        // Same building rules as loadBizUnitTree, but an admin without administrative orgs
        // inherits them from the nearest ancestor that has some.
        String parentId = adminId;
        List<String> orgDatas = new ArrayList<>();
        if (StringUtils.isNotEmpty(parentId)) {
            orgDatas = queryOrgLongNumberByAdmin(parentId, "01");
            //向上递归查找父级管理员直到拿到行政组织
            if (orgDatas == null || orgDatas.isEmpty()) {
                String newParentAdminId = null;
                //向上递归次数上限
                int maxRecursiveLevel = 100;
                // The climb stops at an empty parent, a "0" parent or a virtual admin. The
                // 100-step cap bounds it if the parent chain loops.
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = this.getParentAdminId(parentId);
                    if (StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        break;
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    maxRecursiveLevel--;
                    parentId = newParentAdminId;
                }
            }
        }
        // Nothing found anywhere up the chain falls back to the initial administrative org tree.
        if (orgDatas == null || orgDatas.isEmpty()) {
            this.initAdminOrgTree();
            return;
        }
        int size = orgDatas.size();
        int i = 0;
        String lastLongNumber = "";
        String longNumber = "";
        Map<String, String> orgNumber = new HashMap<>();
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            if (orgDataArr.length < 3) {
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;//集合下标累计
                continue;
            }
            int lastIndexOf = longNumber.lastIndexOf(33);
            if (lastIndexOf > 0 && orgNumber.containsValue(longNumber.substring(0, lastIndexOf))) {
                i++;//上级已在树中,跳过
                continue;
            }
            boolean skip = i > 0 && (longNumber.equals(lastLongNumber) ||
                    longNumber.startsWith(lastLongNumber + "!") ||
                    (longNumber.contains(lastLongNumber + "!")
                            && longNumber.replace(lastLongNumber + "!", "").contains("!")));
            if (skip) {
                i++;//与上一节点相同或是其下级,跳过
                continue;
            }
            lastLongNumber = longNumber;
            final TreeNode childNode = new TreeNode();
            childNode.setText(orgData.split("_split_")[1]);
            childNode.setParentid("-1");
            childNode.setId(orgData.split("_split_")[0]);
            if (i + 1 < size) {
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (StringUtils.isEmpty(nextLongNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("部分行政组织不在视图中。",
                            "AdministratorEditPlugin_46", "bos-permission-formplugin", new Object[0]),
                            Integer.valueOf(2000));
                    return;
                }
                //如果nextlongnumber以当前的orgnumber+"!"开头则说明有下级。
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }
            node.addChild(childNode);
            i++;//集合下标累计
        }
        this.getPageCache().put("AdminOrgTreeRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);
    }

    private void loadAppTree(String parentAdminId) {
        //加载待选应用树
        this.initAppTree("apptree", parentAdminId);
    }

    private void loadSelAppTree(String adminId) {
        //加载已选应用树
        this.initAppTree("selectedapptree", adminId);
    }

    private void queryAdminTreeNodeChildren(String nodeId) {
        final TreeView adminTreeView = (TreeView) this.getControl("administratortree");
        final Set<Map<String, String>> adminDatas = this.getAdminisByParentId(nodeId);
        final boolean addNodesToParent = this.addNodesToParent(adminDatas, adminTreeView, nodeId);
        if (!addNodesToParent) {
            return;
        }
    }

    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
        final TreeView tv = (TreeView) treeNodeEvent.getSource();
        final String nodeId = (String) treeNodeEvent.getNodeId();
        // Without a cached focus admin, no tree can resolve its scope, so nothing is loaded.
        final TreeNode focusAdminTreeNode = this.getFocusAdminTreeNodeFromCache();
        if (focusAdminTreeNode == null) {
            return;
        }
        String focusAdminId = focusAdminTreeNode.getId();

        //获取管理员树上的选中节点id
        TreeView adminTree = (TreeView) this.getView().getControl("administratortree");
        // The tree's own focus state is preferred. The cached node is used only when the tree
        // reports none.
        String curFocusNodeId = adminTree.getTreeState().getFocusNodeId();
        String curFocusParentNodeId = "";
        if (StringUtils.isEmpty(curFocusNodeId)) {
            curFocusNodeId = focusAdminId;
            curFocusParentNodeId = focusAdminTreeNode.getParentid();
        } else {
            curFocusParentNodeId = (String) adminTree.getTreeState().getFocusNode().get("parentid");
        }

        //该选中节点的上级管理员
        String parentAdminId = null;
        // Node "-2" has no stored parent, so the parent from the focus state is kept for it.
        if (!curFocusNodeId.equals("-2")) {
            parentAdminId = getParentAdminId(curFocusNodeId);
        }
        // The stored parent admin overrides the parent id taken from tree or cache when they
        // differ.
        if (StringUtils.isNotEmpty(parentAdminId) && !curFocusParentNodeId.equals(parentAdminId)) {
            //用获取到的上级管理员id替换掉缓存中的父级管理员id
            curFocusParentNodeId = parentAdminId;
        }
        switch (tv.getKey()) {
            case "administratortree":
                final String preFocusAdminId = focusAdminId;
                this.getPageCache().put("admintreefocus_previous", preFocusAdminId);
                final String eventInfo1 = "queryTreeNodeChildren_AdminTree_NewAdmin$" + nodeId;
                final String eventInfo2 = "queryTreeNodeChildren_AdminTree_CurAdmin$" + nodeId + "$" + preFocusAdminId;
                // Expansion of the admin tree is held back while an edit in progress needs
                // confirmation.
                if (this.checkNeedContinueEditNewAdmin(nodeId, eventInfo1) || this.checkNeedContinueEditCurAdmin(nodeId,
                        eventInfo2)) {
                    break;
                }
                this.queryAdminTreeNodeChildren(nodeId);
                break;
            case "orgtree":
                // 当父级管理员是虚拟管理员的时候单独处理
                if (isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "15");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusParentNodeId);
                }
                break;
            case "adminorgtree":
                // 根节点不需要展开
                if (nodeId.equals("-1")) {
                    return;
                }
                // 当父级管理员是虚拟管理员的时候单独处理
                if (isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "01");
                } else {
                    // The scope comes from the nearest admin with administrative orgs. If none is
                    // found, the virtual admin's scope is used.
                    curFocusParentNodeId = this.getSuitableAdminId(curFocusParentNodeId);
                    if (isVirtualAdmin(curFocusParentNodeId)) {
                        querySpecificTreeNodeChildren(tv, nodeId, "01");
                    } else {
                        commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusParentNodeId);
                    }
                }
                break;
            // Selected trees expand within the focused admin's own scope rather than the parent's.
            case "selectedorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusNodeId);
                break;
            case "selectedadminorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusNodeId);
                break;
            case "apptree":
                break;
            case "selectedapptree":
                break;
        }
    }

    /**
     * 获取有行政组织的管理员id
     * 当前管理员没有行政组织时向上查找父级管理员,找不到时返回虚拟管理员id
     */
    private String getSuitableAdminId(String adminId) {
        // Returns adminId itself when it has administrative orgs, and returns it unchanged when it
        // is empty.
        List<String> orgDatas = new ArrayList<>();//0:id,1:name,2:longnumber
        if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, "01");
            if (orgDatas == null || orgDatas.isEmpty()) {
                String newParentAdminId = null;
                //向上递归次数上限
                int maxRecursiveLevel = 100;
                // If the 100-step cap is used up, the last admin tried is returned even if it has
                // no administrative orgs.
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = this.getParentAdminId(adminId);
                    if (StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        // 没有可用的父级管理员,返回虚拟管理员id
                        adminId = this.getVirtualAdminId();
                        break;
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    maxRecursiveLevel--;
                    adminId = newParentAdminId;
                }
            }
        }
        return adminId;
    }
}
