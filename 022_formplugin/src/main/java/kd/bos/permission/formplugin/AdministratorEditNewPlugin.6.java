package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditNewPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    private void adminTreeNodeClick(String parentNodeId, String adminId) {
        if(isVirtualAdmin(adminId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
        }
        TreeView tree = this.getControl("administratortree");

        // 判断权限用户，当前登录用户不允许修改自己权限
        String curLoginUserIdStr = RequestContext.get().getUserId();
        String parentid = (String)this.getModel().getValue("parent");
        // For a real admin clicked without a parent, the parent already on the model is kept and
        // used. Otherwise the model's parent is overwritten, possibly with an empty value for a
        // virtual admin.
        if (StringUtils.isEmpty(parentNodeId) && !isVirtualAdmin(adminId)) {
            getModel().setValue("parent",parentid);
            parentNodeId = parentid;
        } else {
            getModel().setValue("parent",parentNodeId);
        }

        //设置用户按钮
        String ableUserIds = getPageCache().get("ableUserIds");
        // When ableUserIds is not cached, the user button keeps its current enable state.
        if(StringUtils.isNotEmpty(ableUserIds)) {
            Set<String> ids = SerializationUtils.fromJsonString(ableUserIds, Set.class);
             if (ids.contains(adminId)) {
                getView().setEnable(Boolean.TRUE, new String[]{"user"});
             } else {
                getView().setEnable(Boolean.FALSE, new String[]{"user"});
             }
        }

        // 虚拟管理员不进入互斥锁
        if(!isVirtualAdmin(adminId)) {
            StringBuilder errMsg = new StringBuilder();
            // The lock is taken on the admin id under perm_admin for "modify". If it is not
            // granted, the message is shown and the form becomes read-only. Virtual admins never
            // take the lock.
            boolean isMutexLocked = MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
            if (!isMutexLocked) {
                this.getView().showTipNotification(errMsg.toString());
                this.setFormEnable(false);
            } else {
                this.setFormEnable(true);
            }
        }

        String curFocusAdminId = (String)getModel().getValue("admintreefocus");
        // Pending business-unit deletions survive a re-click on the same admin and are dropped
        // only when focus moves to another one. This must run before admintreefocus is overwritten
        // below.
        if (!adminId.equals(curFocusAdminId)) {
            getPageCache().remove("todel_bizunitIds");
        }


        // For "-2" the user and entry rows are cleared and the given parent is remembered. The
        // data entity then gets id 0 below, not "-2".
        if ("-2".equals(adminId)) {
            getModel().setValue("user",null);
            getPageCache().put("parentid",parentNodeId);
            getModel().deleteEntryData("entryentity");
        }

        if(!isVirtualAdmin(adminId)) {
            //单据界面显示对应的管理员数据
            this.loadData(adminId);

            //焦点管理员对应的用户
            Object focusUser = null;
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "=", adminId),
                    this.getAdminTypeFilter()};
            DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                focusUser = admin.get("user");
                DynamicObject user = (DynamicObject) focusUser;
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                // This check runs after the mutex result, so it overrides a granted lock: the
                // logged-in user's own admin record is always read-only. The login user id must
                // parse as a long, or this throws.
                if (curFocusAdminUserId == Long.parseLong(curLoginUserIdStr)) {
                    setFormEnable(false);
                }
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));

                // 高级资料信息区显示管理员-用户信息
                showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                getPageCache().remove("treeNodeClickUserRelation");
            }

            //设置窗口的属性
            if ("-2".equals(adminId)) {
                this.getModel().getDataEntity().set("id", 0);
            } else {
                this.getModel().getDataEntity().set("id", adminId);
            }
            this.getModel().setValue("admintreefocus", adminId);

            //事业（待选）、业务（已选）
            buildSelectedOrgTree("15");

            // 行政（待选）、行政（已选）
            buildSelectedOrgTree("01");

            // 应用（已选）
            buildSelectedAppTree();

            //事业（待选）、行政（待选）
            if(StringUtils.isNotEmpty(parentNodeId) && !isVirtualAdmin(parentNodeId)) {
                loadBizUnitTree(parentNodeId);
                loadAdminOrgTree(parentNodeId);

                // 应用（待选）
                loadAppTree(parentNodeId);
            }else {
                // For an existing admin the parent is looked up. For "-2" parentNodeId is reused,
                // which on this path is already empty or virtual, so it always ends in the full
                // init trees.
                String parentAdminId = null;
                if ("-2".equals(adminId)) {
                    parentAdminId = parentNodeId;
                } else {
                    parentAdminId = getParentAdminId(adminId);
                }

                if(StringUtils.isNotEmpty(parentAdminId) && !isVirtualAdmin(parentAdminId)) {
                    //事业（待选）
                    loadBizUnitTree(parentAdminId);
                    //行政（待选）
                    loadAdminOrgTree(parentAdminId);

                    // 应用（待选）
                    loadAppTree(parentAdminId);
                }else {
                    //事业（待选）
                    initBizUnitTree();
                    //行政（待选）
                    initAdminOrgTree();

                    // 应用（待选）
                    initAppTree("apptree",null);
                }
            }

            // Real admins are always typed "20", so the "10" text below can only appear for a
            // virtual admin, whose type is left as the model holds it.
            this.getModel().setValue("type", "20");
            TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if(StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);

            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            this.getPageCache().put("parentid", node.getParentid());
        }else {
            // 虚拟管理员部分表单区域只读
            this.setFormEnable(false);

            //焦点管理员对应的用户
            Object focusUser = null;
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "=", adminId),
                    this.getAdminTypeFilter()};
            DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                focusUser = admin.get("user");
                DynamicObject user = (DynamicObject) focusUser;
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));

                // 高级资料信息区显示管理员-用户信息
                showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                getPageCache().remove("treeNodeClickUserRelation");
            }

            TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if(StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);

            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            // Unlike the real-admin path, the cached parentid is removed for a virtual admin.
            this.getPageCache().remove("parentid");
            this.getModel().setValue("admintreefocus",adminId);

            //事业（待选）、业务（已选）
            buildSelectedOrgTree("15");

            // 行政（待选）、行政（已选）
            buildSelectedOrgTree("01");

            // 应用（已选）
            buildSelectedAppTree();
        }

        //清空树勾选的业务单元id
        getPageCache().remove("orgTreerRightNodeIds");//事业已选业务单元
        getPageCache().remove("orgTreeLeftNodeIds");//事业待选业务单元
        getPageCache().remove("AdminOrgTreeRightNodeIds");//行政已选业务单元
        getPageCache().remove("AdminOrgTreeLeftNodeIds");//行政待选业务单元

        Object type = this.getModel().getValue("type");
        if ("10".equals(type)) {
            this.getModel().setValue("typetext", ResManager.loadKDString("虚拟管理员", "AdministratorEditNewPlugin_6", "bos-permission-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("typetext", ResManager.loadKDString("实体管理员", "AdministratorEditNewPlugin_7", "bos-permission-formplugin", new Object[0]));
        }

        //判断是否是超级管理员
        boolean isSuperAdmin = ifLoginUserIsSuperAdmin();
        // Non-super admins return here and changeadmin keeps whatever value it had. Super admins
        // get "true" only for "-2".
        if (!isSuperAdmin) {
            return;
        }
        if ("-2".equals(adminId)) {
            getPageCache().put("changeadmin", "true");
        } else {
            getPageCache().put("changeadmin", "false");
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        TreeView treeView = (TreeView)treeNodeEvent.getSource();
        String adminId = (String)treeNodeEvent.getNodeId();
        String parentNodeId = (String)treeNodeEvent.getParentNodeId();
        if(treeView.getKey().equals("administratortree")){
            String preFocusAdminId = (String)getModel().getValue("admintreefocus");
            // The previous focus is saved before the checks run, because adminTreeNodeClick
            // overwrites admintreefocus.
            this.getPageCache().put("admintreefocus_previous",preFocusAdminId);

            String eventInfo1 = "newAdminContinueEdit$" + parentNodeId + "$" + adminId;
            String eventInfo2 = "curAdminContinueEdit$" + parentNodeId + "$" + adminId + "$" + preFocusAdminId;
            // adminTreeNodeClick runs only when neither check claims the click. Each eventInfo
            // carries the parent node id and the target admin id, joined by "$". The current-admin
            // case also carries the previous focus.
            if (!checkNeedContinueEditNewAdmin(adminId,eventInfo1) && !checkNeedContinueEditCurAdmin(adminId,eventInfo2)) {
                adminTreeNodeClick(parentNodeId, adminId);
            }

            // In single-org mode, the administrative-org tab is activated on every administrator
            // tree click, even when the switch itself was held back by the checks.
            if (PermFormCommonUtil.isSingleOrg()) {
                Tab tab = this.getView().getControl("tabap");
                tab.activeTab("tabpage_adminorg");
            }
        }
    }

    private void loadBizUnitTree(String parentNodeId) {
        TreeView tv = getControl("orgtree");
        tv.deleteAllNodes();

        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选业务单元","AdministratorEditNewPlugin_41","bos-permission-formplugin",new Object[0]));
        node.setIsOpened(true);

        List<String> orgDatas = new ArrayList<>();
        if(StringUtils.isNotEmpty(parentNodeId)) {
            orgDatas = queryOrgLongNumberByAdmin(parentNodeId, "15");
        }

        int size = orgDatas.size();
        int i = 0;

        String lastLongNumber = "";
        String longNumber = "";
        Map<String, String> orgNumber = new HashMap<>();
        childNode:
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            if (orgDataArr.length < 3) {
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }
            if (longNumber.lastIndexOf('!') > 0 && orgNumber.containsValue(longNumber.substring(0, longNumber.lastIndexOf('!')))) {
                i++;
                continue childNode;
            }
            // Entries that equal or sit below the last added node are skipped, so only top-level
            // units become children of "-1". Example: after "A!B", both "A!B" and "A!B!C" are
            // skipped, while "A!D" is kept. The i > 0 guard keeps the first entry from being
            // tested against the empty starting value.
            if (i > 0 && (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + "!") || (longNumber.contains(lastLongNumber + "!") && longNumber.replace(lastLongNumber + "!","").contains("!")))) {
                i++;
                continue;
            }
            lastLongNumber = longNumber;
            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            childNode.setLongNumber(orgDataArr[2]);
            // This lookahead relies on orgDatas being ordered so that descendants directly follow
            // their ancestor. A node whose next entry starts with its long number plus "!" gets an
            // empty child list, which makes it expandable; its children are fetched later through
            // queryTreeNodeChildren. Example: "A", "A!1", "B" gives an expandable A and a leaf B.
            if (i + 1 < size) {
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                // A next entry without a long number aborts the whole build after deleteAllNodes,
                // so the tree stays empty and orgTreeLeftRoot keeps its previous value.
                if (StringUtils.isEmpty(nextLongNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("部分业务单元不在视图中。","AdministratorEditNewPlugin_42","bos-permission-formplugin",new Object[0]), 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }

            node.addChild(childNode);
            i++;
        }
        List<TreeNode> childNodes = node.getChildren();
        String firstNodeId = null;
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        // This key is the one passed to commonQueryTreeNodeChildren when orgtree nodes are
        // expanded.
        getPageCache().put("orgTreeLeftRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);
        if (StringUtils.isNotEmpty(firstNodeId)) {
            // The first top-level node is expanded and its children requested right away.
            tv.expand(firstNodeId);
            tv.queryTreeNodeChildren("-1", firstNodeId);
        }
    }

    private void loadAdminOrgTree(String adminId) {
        TreeView tv = getControl("adminorgtree");
        tv.deleteAllNodes();
        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选行政组织","AdministratorEditNewPlugin_43","bos-permission-formplugin",new Object[0]));
        node.setIsOpened(true);

        // 当前管理员没有行政组织时，逐级向上取上级管理员的行政组织
        String parentId = adminId;
        List<String> orgDatas = new ArrayList<>();
        if(StringUtils.isNotEmpty(parentId)) {
            orgDatas = queryOrgLongNumberByAdmin(parentId, "01");
            if (orgDatas == null || orgDatas.isEmpty()) {
                // The walk up the parent chain is capped at 100 steps, so a cyclic chain cannot
                // loop forever. It stops at an empty, "0" or virtual parent. If no ancestor has
                // administrative orgs, the full tree from initAdminOrgTree is shown.
                int maxRecursiveLevel = 100;
                String newParentAdminId = null;
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = getParentAdminId(parentId);
                    if(StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        break;
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    parentId=newParentAdminId;
                    --maxRecursiveLevel;
                }
            }
        }

        if (orgDatas == null || orgDatas.isEmpty()) {
            initAdminOrgTree();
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
                i++;
                continue;
            }
            if (longNumber.lastIndexOf('!') > 0 && orgNumber.containsValue(longNumber.substring(0, longNumber.lastIndexOf('!')))) {
                i++;
                continue ;
            }
            if (i > 0 && (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + "!") || (longNumber.contains(lastLongNumber + "!") && longNumber.replace(lastLongNumber + "!","").contains("!")))) {
                i++;
                continue;
            }
            lastLongNumber = longNumber;
            TreeNode childNode = new TreeNode();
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
                    this.getView().showTipNotification(ResManager.loadKDString("部分行政组织不在视图中。","AdministratorEditNewPlugin_44","bos-permission-formplugin",new Object[0]), 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }

            node.addChild(childNode);
            i++;
        }
        // This key is the one passed to commonQueryTreeNodeChildren when adminorgtree nodes are
        // expanded.
        getPageCache().put("AdminOrgTreeLeftRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);

        String firstNodeId = null;
        List<TreeNode> childNodes = node.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.expand(firstNodeId);
            tv.queryTreeNodeChildren("-1", firstNodeId);
        }
    }

    private void loadAppTree(String parentAdminId) {
        initAppTree("apptree",parentAdminId);
    }

    private void loadSelAppTree(String adminId) {
        initAppTree("selectedapptree",adminId);
    }

    private void queryAdminTreeNodeChildren(String nodeId) {
        TreeView adminTreeView = (TreeView)getControl("administratortree");
        Set<Map<String, String>> dataInfo = this.getAdminisByParentId(nodeId);
        boolean addNodesToParent = this.addNodesToParent(dataInfo, adminTreeView, nodeId);
        if (!addNodesToParent) {
            return;
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        TreeView tv = (TreeView)treeNodeEvent.getSource();
        String nodeId = (String)treeNodeEvent.getNodeId();
        TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();
        // Nothing can be expanded until an admin node has been focused and cached under
        // focus_AdminTreeNode.
        if (focusAdminTreeNode == null) {
            return;
        }

        String focusAdminId = focusAdminTreeNode.getId();
        TreeView adminTree = (TreeView)this.getView().getControl("administratortree");
        String curFocusNodeId = (String) adminTree.getTreeState().getFocusNodeId();
        String curFocusParentNodeId = "";
        if (StringUtils.isEmpty(curFocusNodeId)) {
            curFocusNodeId = focusAdminId;
            curFocusParentNodeId = focusAdminTreeNode.getParentid();
        } else {
            curFocusParentNodeId = (String)adminTree.getTreeState().getFocusNode().get("parentid");
        }

        String parentAdminId = null;
        if (!curFocusNodeId.equals("-2")) {
            parentAdminId = getParentAdminId(curFocusNodeId);
        }

        // The recorded parent of the focused admin takes precedence over the tree's parentid when
        // the two differ. "-2" is not looked up and keeps the tree's parent.
        if(StringUtils.isNotEmpty(parentAdminId) && !curFocusParentNodeId.equals(parentAdminId)) {
            curFocusParentNodeId = parentAdminId;
        }

        switch(tv.getKey()) {
            case "administratortree":
                String preFocusAdminId = focusAdminId;
                this.getPageCache().put("admintreefocus_previous",preFocusAdminId);

                String eventInfo1 = "queryTreeNodeChildren_AdminTree_NewAdmin$" + nodeId;
                String eventInfo2 = "queryTreeNodeChildren_AdminTree_CurAdmin$" + nodeId + "$" + preFocusAdminId;
                if(!checkNeedContinueEditNewAdmin(nodeId,eventInfo1) && !checkNeedContinueEditCurAdmin(nodeId,eventInfo2)) {
                    queryAdminTreeNodeChildren(nodeId);
                }
                break;
            case "orgtree":
                if(isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "15");
                }else {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusParentNodeId, "orgTreeLeftRoot");
                }
                break;
            case "adminorgtree":
                // Expanding the root "-1" does nothing here, whereas orgtree passes it on.
                if (nodeId.equals("-1")) {return;}
                if(isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "01");
                } else{
                    curFocusParentNodeId = getSuitableAdminId(curFocusParentNodeId);
                    if (isVirtualAdmin(curFocusParentNodeId)) {
                        querySpecificTreeNodeChildren(tv, nodeId, "01");
                    } else {
                        commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusParentNodeId, "AdminOrgTreeLeftRoot");
                    }
                }
                break;
            // Selected (已选) trees are scoped by the focused admin itself. The pending (待选) trees,
            // orgtree and adminorgtree, are scoped by its parent.
            case "selectedorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusNodeId, "orgTreeRightRoot");
                break;
            case "selectedadminorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusNodeId, "AdminOrgTreeRightRoot");
                break;
            case "apptree":
            case "selectedapptree":
            default:
                break;
        }
    }

    // 逐级向上查找拥有行政组织的管理员，找不到时返回虚拟管理员
    private String getSuitableAdminId(String adminId) {
        List<String> orgDatas = new ArrayList<>();
        if(StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, "01");
            if (orgDatas == null || orgDatas.isEmpty()) {
                // Unlike loadAdminOrgTree, reaching the top of the chain yields the virtual admin
                // id, and the caller then switches to querySpecificTreeNodeChildren. If the 100
                // steps run out, the last ancestor tried is returned even though it has no orgs.
                int maxRecursiveLevel = 100;
                String newParentAdminId = null;
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = getParentAdminId(adminId);
                    if(StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        return getVirtualAdminId();
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    adminId=newParentAdminId;
                    --maxRecursiveLevel;
                }
            }
        }
        return adminId;
    }

}
