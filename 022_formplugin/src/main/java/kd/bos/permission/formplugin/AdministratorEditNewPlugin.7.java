package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditNewPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    public void commonQueryTreeNodeChildren(
            TreeView tv, String nodeId, String orgViewType, String adminId, String treeRootCache) {

        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;

        // Only "15" (business unit view) and "01" (administrative org view) are handled. Any other
        // type leaves the cache key and both messages null.
        if (orgViewType.equals("15")) {
            orgDataCacheKey = "_orgDatas";//使用业务单元视图
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。", "AdministratorEditNewPlugin_45", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。", "AdministratorEditNewPlugin_42", "bos-permission-formplugin");
        } else if (orgViewType.equals("01")) {
            orgDataCacheKey = "_AdminOrgDatas";//使用行政组织视图
            errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。", "AdministratorEditNewPlugin_46", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分行政组织不在视图中。", "AdministratorEditNewPlugin_44", "bos-permission-formplugin");
        }

        // The cached list is keyed by admin id plus the view's suffix. An empty or "[]" entry
        // falls back to querying the admin's orgs.
        String orgDataStr = getPageCache().get(adminId + orgDataCacheKey);

        List<String> orgDatas = new ArrayList<>();
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
        }
        // nodeId must parse as a long. A node with no long number in this view gets a 7-second tip
        // and adds nothing.
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number");
        if (checkedNodeLongNumber == null) {
            getView().showTipNotification(errorMsgNotInView, 7000);
            return;
        }
        TreeNode treeRootNodeCache = SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);
        // i tracks the index of the current entry so the next entry can be looked at for the
        // expand icon.
        int size = orgDatas.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        // Long number of the last child added. It starts as "_" so the first descendant found is
        // normally added.
        String lastLongNumber = "_";
        // This relies on orgDatas being sorted by long number, with segments joined by "!", so
        // each descendant follows its ancestor. Only the highest descendants become nodes, and
        // deeper ones are skipped because they follow an ancestor that was already added. Example:
        // expanding "A" over A!B, A!B!C, A!D adds A!B (with an expand icon, since A!B!C follows
        // it) and A!D, and skips A!B!C.
        for (String orgData : orgDatas) {
            // Each entry is id, name and long number joined by "_split_". Entries with fewer than
            // three parts are skipped.
            String[] orgDataArr = orgData.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 3) {
                continue;
            }
            String orgLongNumber = orgDataArr[2];
            if (null == orgLongNumber || orgName == null) {
                getView().showTipNotification(errorMsgNotInView2, 7000);
                i++;
                continue;
            }
            // The "!" suffix keeps a code that only shares a prefix from counting as a descendant.
            // For example, A10 is not treated as a child of A1.
            if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber.startsWith(checkedNodeLongNumber + "!")) {//跳过自己及非下级的长编码
                i++;
                continue;
            }

            //长编码为所选节点的下级 并且没有在上一个下级节点中添加过
            if (!orgLongNumber.startsWith(lastLongNumber + "!")
                    && !orgLongNumber.equals(lastLongNumber)) {
                TreeNode node = new TreeNode();
                node.setParentid(nodeId);
                // The last entry has no successor to look at, so it never gets an expand icon.
                if (i + 1 < size) {
                    String nextOrg = orgDatas.get(i + 1);
                    String[] orgDataArrNext = nextOrg.split("_split_");
                    if (orgDataArrNext.length < 3) {
                        continue;
                    }
                    String nextLongNumber = orgDataArrNext[2];//下一个的长编码
                    if (nextLongNumber.startsWith(orgLongNumber + "!")) {
                        node.setChildren(new ArrayList<>());//设置children使树节点有展开图标
                    }
                }
                node.setId(orgDataArr[0]);
                node.setText(orgDataArr[1]);
                node.setLongNumber(orgDataArr[2]);
                nodes.add(node);
                lastLongNumber = orgLongNumber;
            }
            i++;
        }
        tv.addNodes(nodes);
        // New children become checkable, and are checked, only when the expanded parent is
        // checkable.
        if(parentTreeNode.isCheckable()){
            tv.checkNodes(nodes);
            nodes.forEach(x->x.setCheckable(true));
        }
        // The cached tree is written back so later expansions and checks find these children under
        // their parent.
        if (!CollectionUtils.isEmpty(nodes)) {
            //更新缓存
            if (parentTreeNode.getChildren() != null) {
                parentTreeNode.getChildren().addAll(nodes);
            } else {
                parentTreeNode.setChildren(nodes);
            }
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }
    }

    /**
     * Loads the children of nodeId from the org view, leaving out disabled and frozen orgs and
     * ordering them by long number, then records them in the cached left tree.
     */
    public void querySpecificTreeNodeChildren(TreeView tv, String nodeId, String orgViewType) {
        // "01" maps to view id 1. Any other type keeps 15 and a null cache key.
        Long orgViewTypeLong = 15L;
        String orgRootCacheKey = null;
        if (orgViewType.equals("15")) {
            orgViewTypeLong = 15L;
            orgRootCacheKey = "orgTreeLeftRoot";
        } else if (orgViewType.equals("01")) {
            orgViewTypeLong = 1L;
            orgRootCacheKey = "AdminOrgTreeLeftRoot";
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewTypeLong);
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        param.setId(Long.parseLong(nodeId));// 查询哪个节点，就用那个节点的id
        param.setOrderBy("longNumber");// 添加排序
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
        tv.addNodes(childNodes);
        // 添加至page cache中
        String orgTreeRootStr = getPageCache().get(orgRootCacheKey);
        TreeNode treeNode = null;
        TreeNode orgTreeRoot = null;
        // The line at the end of this method stores the root even when it is null, so the cache
        // can hold "null". In that case the children are shown but not cached.
        if (StringUtils.isNotEmpty(orgTreeRootStr) && !("null").equals(orgTreeRootStr)) {
            orgTreeRoot = SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
            treeNode = orgTreeRoot.getTreeNode(nodeId, 100);
            // Children of a checkable node are made checkable and are checked.
            if(treeNode.isCheckable()){
                childNodes.stream().forEach(x->x.setCheckable(true));
                tv.checkNodes(childNodes);
            }
            treeNode.addChildren(childNodes);
        }
        getPageCache().put(orgRootCacheKey, SerializationUtils.toJsonString(orgTreeRoot));
    }

    /**
     * Maps each org id, as a string, to its "number" (long number) and "name" (full name) in the
     * default view of tree type ovType. Null or empty orgIds returns an empty map without a query.
     * If an org appears in several rows, the last row wins.
     */
    public static Map<String, Map<String, Object>> getOrgLongProperty(String ovType, Set<Long> orgIds) {
        Map<String, Map<String, Object>> mp = new HashMap<String, Map<String, Object>>();
        if (orgIds == null || orgIds.size() == 0) {
            return mp;
        }
        QFilter f1 = new QFilter("view.isdefault", "=", "1");
        QFilter f2 = new QFilter("view.treetype", "=", ovType);
        QFilter f3 = new QFilter("org", "in", orgIds);
        ORM ormOV = ORM.create();
        // try-with-resources closes the DataSet even when iteration fails.
        try (DataSet ds = ormOV.queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure", "org,longnumber,fullname", new QFilter[]{f1, f2, f3})) {
            Iterator<Row> iter = ds.iterator();
            Map<String, Object> map = null;
            while (iter.hasNext()) {
                map = new HashMap<String, Object>();
                Row row = iter.next();
                map.put("number", row.getString("longnumber"));
                map.put("name", row.getString("fullname"));
                mp.put(row.getString("org"), map);
            }
        }
        return mp;
    }

    //判断是否把用户管理职能移交给其他用户
    private boolean admin2Other(DynamicObject user) {
        // Returns true only when the hand-over confirmation is shown, which hands control to
        // exitCallBack. With no clicked user in the cache it returns false and leaves both flags
        // untouched.
        Long userId = user.getLong("id");//被添加的用户
        String tree2UserJson = getPageCache().get("treeNodeClickUserRelation");//点击用户节点记录
        if (null != tree2UserJson) {
            DynamicObject treeNodeClickUserRelation = (DynamicObject) DataEntitySerializer.deSerializerFromString(tree2UserJson, user.getDataEntityType());
            //被点击用户节点的用户id
            String treeNodeClickUserId = treeNodeClickUserRelation.getPkValue().toString();
            //当前登录用户
            String loginUserId = RequestContext.get().getUserId();
            // "firstSave" records that the confirmation was already shown, so the save that
            // follows passes instead of asking again. It is cleared on every path that does not
            // show the box.
            String isFirstSave = getPageCache().get("firstSave");
            //判断条件: 用户节点的用户ID != 被添加的用户
            if (!treeNodeClickUserId.equals(userId.toString())) {
                // "perm2Other" is set whenever the clicked user differs from the added user, even
                // when no confirmation follows.
                getPageCache().put("perm2Other", "true");
                //判断条件2: 如果不是多次保存(临时变量判断),并且当前登录用户是用户树节点所代表的用户(说明是将自己移交给别人)
                if (null == isFirstSave && loginUserId.equals(treeNodeClickUserId)) {
                    getPageCache().put("firstSave", "true");
                    getView().showConfirm(ResManager.loadKDString("若把管理员职能移交给", "AdministratorEditNewPlugin_47", "bos-permission-formplugin") + user.get("name") + ResManager.loadKDString("，需立即退出基础服务", "AdministratorEditNewPlugin_48", "bos-permission-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitCallBack", this));//显示询问窗口

                    return true;
                }
            }
            getPageCache().remove("firstSave");

        }
        return false;
    }

    /**
     * Removes each admin's biz unit entries whose ids are in "todel_bizunitIds", except ids that
     * are also in "toadd_bizunitIds". Admins left with no biz unit are written to the page cache:
     * names each followed by '、', ids joined by '_', e.g. "11_12". When nothing is marked for
     * deletion it returns false and does not touch the cache.
     */
    private boolean deleteSelBizUnitTreeNodeCasacade(DynamicObject[] adminObjs) {
        boolean isEmpty = false;
        String toDeleteBizUnitIdsJson = getPageCache().get("todel_bizunitIds");
        if (StringUtils.isEmpty(toDeleteBizUnitIdsJson)) {
            return isEmpty;
        }
        Set<Object> toDeleteBizUnitIds = SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
        StringBuilder name = new StringBuilder();
        StringBuilder sbid = new StringBuilder();

        Set<String> toAddBizUnitIds = new HashSet<>();//新添加的业务单元ID集合
        String toAddBizUnitIdsJson = getPageCache().get("toadd_bizunitIds");
        if (toAddBizUnitIdsJson != null) {
            toAddBizUnitIds = SerializationUtils.fromJsonString(toAddBizUnitIdsJson, Set.class);
        }

        String focusNodeJson = getPageCache().get("focus_AdminTreeNode");
        TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
        String focusNodeId = focusNode.getId();
        for (DynamicObject adminObj : adminObjs) {
            String adminId = adminObj.getPkValue().toString();

            DynamicObjectCollection bizUnitObjs = adminObj.getDynamicObjectCollection("bizlist");
            String adminUserName = adminObj.getDynamicObject("user").getString("name");

            if (bizUnitObjs != null) {
                // Walks backward so remove(i) does not shift the entries still to be visited.
                for (int i = bizUnitObjs.size() - 1; i >= 0; i--) {
                    DynamicObject object = bizUnitObjs.get(i);
                    if (object == null || object.getDynamicObject("biznumber") == null) {
                        continue;
                    }
                    String selBizUnitId = object.getDynamicObject("biznumber").getPkValue().toString();
                    if (toAddBizUnitIds.contains(selBizUnitId)) {
                        continue;
                    }
                    if (toDeleteBizUnitIds.contains(selBizUnitId)) {
                        bizUnitObjs.remove(i);
                    } //业务单元已全部删除时,记录该管理员(选中的管理员仅在没有新添加业务单元时记录)
                    // The focused admin is recorded only when no biz units are being added.
                    if (bizUnitObjs.size() == 0 && (
                            ((adminId.equals(focusNodeId)) && toAddBizUnitIds.isEmpty()) ||
                                    (!adminId.equals(focusNodeId)))) {
                        name.append(adminUserName);
                        name.append('、');
                        if (sbid.length() > 0) {
                            sbid.append('_');
                        }
                        sbid.append(adminId);
                        isEmpty = true;
                    }
                }
                // An emptied list is stored as null rather than as an empty collection.
                if (bizUnitObjs == null || bizUnitObjs.size() == 0) {
                    adminObj.set("bizlist", null);
                } else {
                    adminObj.set("bizlist", bizUnitObjs);//更新数据
                }
            }
        }
        getPageCache().put("toDeleteAdminObjsName", name.toString());
        getPageCache().put("toDeleteAdminObjsIds", sbid.toString());
        return isEmpty;

    }

    /**
     * Removes entry_adminorg rows whose org ids are in "todel_adminOrgIds" and returns whether any
     * admin was left with none. Unlike the biz unit case, the focused admin is counted as well.
     */
    private boolean deleteSelAdminOrgTreeNode(DynamicObject[] adminObjs) {
        boolean isEmpty = false;
        String toDelAdminOrgIdsJson = getPageCache().get("todel_adminOrgIds");
        if (StringUtils.isEmpty(toDelAdminOrgIdsJson)) {
            return isEmpty;
        }
        Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelAdminOrgIdsJson, Set.class);
        StringBuilder name = new StringBuilder();
        StringBuilder sbid = new StringBuilder();

        String focusNodeJson = getPageCache().get("focus_AdminTreeNode");
        TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
        String focusNodeId = focusNode.getId();
        adminLoop:
        for (DynamicObject adminObj : adminObjs) {
            String adminId = adminObj.getPkValue().toString();

            DynamicObjectCollection adminOrgObjs = adminObj.getDynamicObjectCollection("entry_adminorg");
            String adminUserName = adminObj.getDynamicObject("user").getString("name");

            if (adminOrgObjs != null) {
                for (int i = adminOrgObjs.size() - 1; i >= 0; i--) {
                    DynamicObject object = adminOrgObjs.get(i);
                    if (object == null || object.getDynamicObject("adminorg") == null) {
                        continue;
                    }
                    String selBizUnitId = object.getDynamicObject("adminorg").getPkValue().toString();
                    if (toDelIds.contains(selBizUnitId)) {
                        adminOrgObjs.remove(i);
                    } //行政组织已全部删除时,记录该管理员
                    if (adminOrgObjs.size() == 0 && (adminId.equals(focusNodeId) || !adminId.equals(focusNodeId))) {
                        name.append(adminUserName).append('、');
                        if (sbid.length() > 0) {
                            sbid.append('_');
                        }
                        sbid.append(adminId);
                        isEmpty = true;
                        // Jumping to the next admin skips the write-back below, so an emptied
                        // admin keeps its emptied collection instead of null.
                        continue adminLoop;
                    }
                }
                if (adminOrgObjs == null || adminOrgObjs.size() == 0) {
                    adminObj.set("entry_adminorg", null);
                } else {
                    adminObj.set("entry_adminorg", adminOrgObjs);//更新数据
                }
            }
        }
        return isEmpty;
    }

    /**
     * Works like the admin org case but on entry_app. Ids in "todel_appIds" carry a "#app" suffix,
     * so app 100 is matched as "100#app".
     */
    private boolean deleteSelAppTreeNode(DynamicObject[] adminObjs) {
        boolean isEmpty = false;
        String toDelIdsJson = getPageCache().get("todel_appIds");
        if (StringUtils.isEmpty(toDelIdsJson)) {
            return isEmpty;
        }
        Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelIdsJson, Set.class);
        StringBuilder name = new StringBuilder();
        StringBuilder sbid = new StringBuilder();

        String focusNodeJson = getPageCache().get("focus_AdminTreeNode");
        TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
        String focusNodeId = focusNode.getId();
        adminLoop:
        for (DynamicObject adminObj : adminObjs) {
            String adminId = adminObj.getPkValue().toString();

            DynamicObjectCollection appObjs = adminObj.getDynamicObjectCollection("entry_app");
            String adminUserName = adminObj.getDynamicObject("user").getString("name");

            if (appObjs != null) {
                for (int i = appObjs.size() - 1; i >= 0; i--) {
                    DynamicObject object = appObjs.get(i);
                    if (object == null || object.getDynamicObject("app") == null) {
                        continue;
                    }
                    String selId = object.getDynamicObject("app").getPkValue().toString();

                    if (toDelIds.contains(selId + "#app")) {
                        appObjs.remove(i);
                    } //应用已全部删除时,记录该管理员
                    if (appObjs.size() == 0 && (adminId.equals(focusNodeId) || !adminId.equals(focusNodeId))) {
                        name.append(adminUserName).append('、');
                        if (sbid.length() > 0) {
                            sbid.append('_');
                        }
                        sbid.append(adminId);
                        isEmpty = true;
                        continue adminLoop;
                    }
                }
                if (appObjs == null || appObjs.size() == 0) {
                    adminObj.set("entry_app", null);
                } else {
                    adminObj.set("entry_app", appObjs);//更新数据
                }
            }
        }
        return isEmpty;
    }

    /**
     * Loads every admin of this type, collects user ids starting from the form's user, then
     * reloads those admins with the entry fields the delete methods read. With no user selected
     * the id set stays empty.
     */
    private DynamicObject[] loadFocusNodeAndChildren() {
        DynamicObject[] allAdminObjs = BusinessDataServiceHelper.load("perm_admin",
                "id,user,parent",
                new QFilter[]{getAdminTypeFilter()});

        Set<String> userIds = new HashSet<>();

        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (user != null) {
            findChildren(allAdminObjs, user.getPkValue().toString(), userIds, true);
        }

        Set<Long> userLongIds = new HashSet<Long>(userIds.size());
        for (String userId : userIds) {
            userLongIds.add(Long.valueOf(userId));
        }

        QFilter userFilter = new QFilter("user", "in", userLongIds);

        QFilter[] filters = new QFilter[]{userFilter, getAdminTypeFilter()};

        DynamicObject[] aminObjs = BusinessDataServiceHelper.load("perm_admin",
                "id,bizlist,user,bizlist.biznumber,parent,entry_adminorg.adminorg, entry_app.app",
                filters);
        return aminObjs;
    }

    /**
     * 获取所有管理员用户id集合
     */
    private List<Long> getAllAdminUserIds() {
        List<Long> ids = new ArrayList<>();
        // A null filter loads every admin record. Null and 0 user ids are dropped, and duplicates
        // are kept.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "user", null);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dObj : dynamicObjects) {
                Long userId = dObj.getLong("user_id");
                if (userId != null && userId != 0L) {
                    ids.add(userId);
                }
            }
        }
        return ids;
    }

    /**
     * checkbox选中逻辑 点击节点 触发
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView tv = (TreeView) event.getSource();
        String nodeId = (String) event.getNodeId();
        Boolean checked = event.getChecked();
        String treeViewKey = tv.getKey();
        tv.getTreeState().getFocusNode();
        // "-1" is the root of all four trees. Checking it selects the whole tree, and unchecking
        // it clears every checked node and the cached selection.
        if ("-1".equals(nodeId)) {
            if (checked.booleanValue()) {
                if ("orgtree".equals(treeViewKey)) {
                    leftTreeNodeCheckAtRoot(tv, "orgTreeLeftRoot", "orgTreeLeftNodeIds");
                } else if ("adminorgtree".equals(treeViewKey)) {
                    leftTreeNodeCheckAtRoot(tv, "AdminOrgTreeLeftRoot", "AdminOrgTreeLeftNodeIds");
                } else if ("selectedorgtree".equals(treeViewKey)) {
                    rightTreeNodeCheckAtRoot(tv, "15");
                }else if ("selectedadminorgtree".equals(treeViewKey)) {
                    rightTreeNodeCheckAtRoot(tv, "01");
                }
            } else {
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                tv.uncheckNodes(checkedNodeIds);
                //左右树取消根节点时,需要清除缓存
                treeNodeUncheckAtRoot(treeViewKey);
            }
        } else if (checked.booleanValue()) {
            // orgtree and selectedorgtree use view type "15"; adminorgtree and
            // selectedadminorgtree use "01".
            if ("orgtree".equals(treeViewKey)) {
                checkLeftTreeNode(tv, nodeId, "15");
            } else if ("adminorgtree".equals(treeViewKey)) {
                checkLeftTreeNode(tv, nodeId, "01");
            } else if ("selectedorgtree".equals(treeViewKey)) {
                boolean checkSelOrgTreeNode = checkRightTreeNode(tv, nodeId, "15");
                if (!checkSelOrgTreeNode) {
                    return;
                }
            } else if ("selectedadminorgtree".equals(treeViewKey)) {
                boolean checkSelOrgTreeNode = checkRightTreeNode(tv, nodeId, "01");
                if (!checkSelOrgTreeNode) {
                    return;
                }
            }
        } else {
            uncheckTreeNode(tv, nodeId, treeViewKey);
        }
    }

}
