/*
 * Drives a page where a tree of org view 10 on the left filters the bill list to the selected org,
 * plus either all its subordinates or only its direct children. afterBindData flattens every org
 * node into JSON in the page cache. queryTreeNodeChildren and getParentNode read that snapshot
 * later, so it must be filled before lazy expansion or search focusing. Search hits are queried
 * from the database by name or number and cached; pressing Enter again with the same text steps
 * through multiple hits, expanding ancestors top-down before focusing. The current tree node id is
 * shared state read by the list filter, the "new" permission check and the bill form parameter.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 核算组织本位币设置-List插件
 *
 */
@SuppressWarnings({"unchecked"})
public class AccountingSysBaseListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    /**
     * 树形结构核算组织
     */
    private static final String TREEVIEW = "treeview";

    // Page-cache key suffix, after the page id, for the last search text. Only
    // hanleMultiSearchResult stores it, so a search that returned a single hit is always queried
    // again.
    private static final String SEARCHTEXTKEY = "searchTextKey";

    // Prefix placed before the page id for the id of the node currently focused while cycling
    // through several search hits.
    private static final String SELECTED_NODEKEY_PRE = "selectedNodeKey_";

    // Page-cache key suffix, after the page id, for the JSON of the flattened org node list built
    // in afterBindData.
    private static final String ALL_ACCOUNTINGORG_KEY = "all_AccountingOrg_key";

    // Page-cache key suffix, after the page id, for the JSON of the last search hits, reused when
    // the same text is searched again.
    private static final String SEARCHNODEKEY = "searchNodeKey";

    /**
     * 构建树列表过滤条件事件
     *
     * @param e - BuildTreeListFilterEvent
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {

        // 父类事件处理
        super.buildTreeListFilter(e);
        // The current node id must be numeric, because Long.valueOf throws on anything else; the
        // tree root and clicked nodes set it.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        List<Long> idList = new ArrayList<>();
        Long id = Long.valueOf(currentNodeId.toString());
        idList.add(id);
        // Both branches keep the selected org itself in the filter; the checkbox only decides how
        // far down the hierarchy the list reaches.
        boolean isIncludechild = (boolean) this.getModel().getValue("chkincludechild");
        if (isIncludechild) {
            // Every subordinate org in view 10 below the selected node is fetched, so the list
            // covers the whole subtree.
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("10"), idList, true);
            e.addQFilter(new QFilter("baseacctorg", "in", allSubordinateOrgs));
        } else {
            // Only direct children are loaded, rows of bos_org_structure in view 10 whose parent
            // is the node. For example, node 100 with children 101 and 102 gives the filter
            // baseacctorg in [100, 101, 102].
            DynamicObject[] secLevOrg = BusinessDataServiceHelper.load("bos_org_structure", "org.id", new QFilter[]{new QFilter("view.id", "=", Long.valueOf("10")), new QFilter("parent", "=", id)});
            Arrays.stream(secLevOrg).forEach(m -> idList.add(m.getLong("org.id")));
            // 新增过滤条件用户过滤当前选中组织的数据
            e.addQFilter(new QFilter("baseacctorg", "in", idList));
        }

        e.setCancel(true);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin for clicks, so treeNodeClick keeps the current node id in step
        // with the user's selection.
        TreeView tv = this.getControl(TREEVIEW);
        tv.addTreeNodeClickListener(this);
    }

    /**
     * 绑定数据后
     *
     * @param e - 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // 获取所有核算组织
        List<TreeNode> adminOrgMap = getAllAccountingOrg();
        // The snapshot is stored as JSON, so readers get back maps keyed "id", "parentid", "text"
        // and "children", not TreeNode objects.
        this.getView().getPageCache().put(this.getView().getPageId() + ALL_ACCOUNTINGORG_KEY, SerializationUtils.toJsonString(adminOrgMap));
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks the tree's search box, so Enter there reaches search().
        Search search_tree = this.getControl("searchap_tree");
        search_tree.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        if (!StringUtils.isBlank(searchText)) {
            List<TreeNode> treeNodes = new ArrayList<>();
            // Matching the previously stored text means the user pressed Enter again, so the
            // cached hits are reused and hanleMultiSearchResult advances to the next one.
            String oldSearchText = this.getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);
            if (searchText.equals(oldSearchText)) {
                treeNodes = this.getTreeNodeFromCache();
            } else {
                // A new text re-runs the query and caches the hits. Removing the stored text
                // afterwards makes hanleMultiSearchResult treat this search as a fresh one and
                // start at the first hit.
                treeNodes = searchTreeNode(searchText, treeNodes);
                this.putTreeNodeToCache(treeNodes);
                this.getPageCache().remove(this.getView().getPageId() + SEARCHTEXTKEY);
            }
            // One hit is focused directly; several go to the cycling logic; none, or a null list,
            // shows a "nothing found" tip.
            if (null != treeNodes && treeNodes.size() == 1) {
                TreeNode node = treeNodes.get(0);
                this.focusAndExpandParentNode(node);
            } else if (null != treeNodes && treeNodes.size() > 1) {
                this.hanleMultiSearchResult(treeNodes, searchText);
            } else {
                this.getView().showTipNotification(BaseMessage.getMessage("M00030"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "AccountingSysBaseListPlugin_1", "bos-bd-formplugin", new Object[0]));
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        String rootId = "";
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewType("10");
        // The root comes from org view type 10. If the service returns null, the tree root and
        // current node are left as the base class set them.
        TreeNode treeRootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (treeRootNode != null) {
            rootId = treeRootNode.getId();
            this.getTreeModel().setRoot(treeRootNode);
            this.getTreeModel().setCurrentNodeId(rootId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshing the list after any child form closes makes rows saved there show up without a
        // manual reload.
        super.closedCallBack(closedCallBackEvent);
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 树节点单击事件
     *
     * @param e - TreeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // Storing the clicked id here drives the list filter, the permission check in
        // beforeItemClick and the orgId passed to new bill forms.
        this.getTreeModel().setCurrentNodeId(e.getNodeId());
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        Object nodeId = this.getTreeModel().getCurrentNodeId();
        // The opened bill form reads this as "orgId"; AccountingSysBasePlugin uses it to preset
        // the org and load an existing setting.
        parameter.setCustomParam("orgId", nodeId);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        // Looks the node up to a depth of 20 below the root. If it is not found, no child nodes
        // are set on the event.
        TreeNode curNode = getTreeModel().getRoot().getTreeNode(nodeId, 20);
        if (curNode == null) {
            return;
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setId(Long.parseLong(nodeId));
        param.setOrgViewType("10");
        // Children are reloaded from the org service for view type 10 and do not come from the
        // cached snapshot.
        e.setChildNodes(OrgUnitServiceHelper.getTreeChildren(param));
    }

    /**
     * 按钮点击
     *
     * @param evt BeforeItemClickEvent
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("new".equals(evt.getOperationKey())) {
            // The permission is checked against the org selected in the tree, not against any org
            // in the list rows.
            Long orgId = Long.valueOf(this.getTreeModel().getCurrentNodeId().toString());
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appId = this.getView().getFormShowParameter().getAppId();

            int hasAddPerm = PermissionServiceHelper.checkPermission(userId, orgId, appId,
                    "bd_accountingsys_base", "47156aff000000ac");
            // Only a result of 1 counts as granted; any other value shows the tip and cancels the
            // click, so the new form never opens.
            if (hasAddPerm != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“核算组织本位币设置”的“新增”权限。", "AccountingSysBaseListPlugin_0", "bos-bd-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 查询下一级菜单的方法，如果需要动态的添加树节点，就需要用户重写这个方法，将查询的节点在tv中调用addNode方法添加
     *
     * @param nodeEvent -参规
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        long nodeId = Long.parseLong(nodeEvent.getNodeId().toString());
        TreeView tvLeft = this.getControl(TREEVIEW);
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("10");
        param.setId(nodeId);
        List<TreeNode> childList = new ArrayList<>(16);

        // Reads the snapshot put by afterBindData. Each entry's parentid is parsed as a long, so
        // every entry must carry a numeric parentid.
        String checkedNodesStr = this.getPageCache().get(this.getView().getPageId() + ALL_ACCOUNTINGORG_KEY);
        List<LinkedHashMap<String, String>> AccountingOrgList = (List<LinkedHashMap<String, String>>) SerializationUtils.fromJsonString(checkedNodesStr, List.class);
        TreeNode childNode = null;
        for (int i = 0; i < AccountingOrgList.size(); i++) {
            LinkedHashMap<String, String> map = AccountingOrgList.get(i);
            // 父节点ID
            String parentId = map.get("parentid");
            // 过滤出ParentId想等的节点
            if (nodeId == Long.parseLong(parentId)) {
                String name = map.get("text");
                String id = map.get("id");
                childNode = new TreeNode(parentId, id, name);
                // The nested children stay attached to each node, so the view gets the subtree
                // already loaded for that child.
                List<TreeNode> cChildList = (List<TreeNode>) JSONArray.toJSON(map.get("children"));
                childNode.setChildren(cChildList);
                childList.add(childNode);
            }
        }

        if (!childList.isEmpty()) {
            tvLeft.addNodes(childList);
        }
    }

    /**
     * 上次查询出上次查询的数据，则从缓存获取数据
     *
     * @return 结果集
     */
    private List<TreeNode> getTreeNodeFromCache() {
        String searchNodesStr = this.getView().getPageCache().get(this.getView().getPageId() + SEARCHNODEKEY);
        // The JSON comes back as maps, so each hit is rebuilt below with only its parentid, id and
        // text.
        List<TreeNode> searchNodes = (List<TreeNode>) SerializationUtils.fromJsonString(searchNodesStr, List.class);

        List<TreeNode> tempList = new ArrayList<>(searchNodes.size());
        TreeNode tempNode = null;
        for (int i = 0; i < searchNodes.size(); i++) {
            Map<String, String> tempMap = (Map<String, String>) searchNodes.get(i);
            tempNode = new TreeNode(tempMap.get("parentid"), tempMap.get("id"), tempMap.get("text"));
            tempList.add(tempNode);
        }
        return tempList;
    }

    /**
     * 将查询结果放到缓存
     *
     * @param treeNodes 结果集
     */
    private void putTreeNodeToCache(List<TreeNode> treeNodes) {
        // Saved as JSON under the page-scoped key so a repeated search can rebuild the hits
        // without querying again.
        this.getView().getPageCache().put(this.getView().getPageId() + SEARCHNODEKEY, SerializationUtils.toJsonString(treeNodes));
    }

    private void focusAndExpandParentNode(TreeNode node) {
        TreeView treeView = this.getView().getControl(TREEVIEW);
        List<TreeNode> parentNodes = new ArrayList<>(16);
        // parentNodes is filled nearest ancestor first. For example, hit C under B under A gives
        // [B, A].
        getParentNode(node, parentNodes);
        // Walking backwards expands from the topmost ancestor downwards: for [B, A], A's children
        // load and A expands, then B, so C exists in the view before it is focused.
        for (int i = parentNodes.size() - 1; i > -1; i--) {
            TreeNode parentNode = parentNodes.get(i);
            treeView.queryTreeNodeChildren(parentNode.getParentid(), parentNode.getId());
            treeView.expand(parentNode.getId());
        }
        treeView.focusNode(node);
    }

    private void getParentNode(TreeNode treeNode, List<TreeNode> parentNodes) {
        // The snapshot is read and deserialized again on every recursive call.
        String checkedNodesStr = this.getPageCache().get(this.getView().getPageId() + ALL_ACCOUNTINGORG_KEY);
        List<LinkedHashMap<String, String>> AccountingOrgList = (List<LinkedHashMap<String, String>>) SerializationUtils.fromJsonString(checkedNodesStr, List.class);
        String parentId = treeNode.getParentid();
        TreeNode parentNode = null;
        // A blank parentid ends the climb, which is how the recursion stops at the top of the
        // hierarchy.
        if (StringUtils.isNotEmpty(parentId)) {
            for (int i = 0; i < AccountingOrgList.size(); i++) {
                LinkedHashMap<String, String> map = AccountingOrgList.get(i);
                // 节点ID
                String id = map.get("id");
                // 找出ID与父节点ID相等的节点
                if (parentId.equals(id)) {
                    String pParentId = map.get("parentid");
                    String name = map.get("text");
                    parentNode = new TreeNode(pParentId, id, name);
                    parentNodes.add(parentNode);
                    // Recursion continues from the found parent, appending each further ancestor
                    // after it.
                    getParentNode(parentNode, parentNodes);
                }
            }

        }
    }

    /**
     * 获得所有核算组织
     *
     * @return 所有核算
     */
    private List<TreeNode> getAllAccountingOrg() {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("10");
        // The build type is passed to the org service; the returned tree is then flattened below.
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        List<TreeNode> orgChildrenTreeData = OrgUnitServiceHelper.getTreeChildren(param);
        List<TreeNode> allAccountingOrg = new ArrayList<>();
        // The top level goes in first; getChildNode then appends descendants, so every node in the
        // tree appears in the flat list once.
        allAccountingOrg.addAll(orgChildrenTreeData);
        getChildNode(orgChildrenTreeData, allAccountingOrg);
        return allAccountingOrg;
    }


    // Walks the tree depth-first: for each node with children, that whole child list is appended
    // before descending into it. Nodes without children are skipped.
    private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allAccountingOrg) {
        List<TreeNode> childNode;
        for (TreeNode node : orgChildrenTreeData) {
            childNode = node.getChildren();
            if (null == childNode || childNode.isEmpty()) {
                continue;
            }
            allAccountingOrg.addAll(node.getChildren());
            getChildNode(node.getChildren(), allAccountingOrg);
        }
    }

    /**
     * 查询核算组织(支持名称模糊查询和编码模糊查询)
     *
     * @param searchText 关键字
     * @param treeNodes  结果集
     */
    private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
        // A hit needs its name or its number to contain the text. Ordering by level then long
        // number puts shallower orgs first, so the first hit focused is the highest-level match.
        final String sql = "SELECT o.fid,o.fname,t.fparentid,o.fnumber from t_org_structure t " +
                " left join T_ORG_ORG o " +
                " on t.forgid=o.fid " +
                " where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?) order by flevel,flongnumber asc";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":fviewid", java.sql.Types.VARCHAR, Long.valueOf("10"));
        // The text is wrapped in % on both sides, so it matches anywhere within the name or
        // number.
        params[1] = new SqlParameter(":fname", java.sql.Types.VARCHAR, "%" + searchText + "%");
        params[2] = new SqlParameter(":fnumber", java.sql.Types.VARCHAR, "%" + searchText + "%");
        // The treeNodes argument is overwritten by the query result; a caller's list is never
        // filled.
        treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {
            @Override
            public List<TreeNode> handle(ResultSet rs) throws SQLException {
                List<TreeNode> treeNodes = new ArrayList<>(16);
                String format = OrgUnitServiceHelper.getOrgTreeNodeFormat();
                while (rs.next()) {
                    String id = rs.getString(1);
                    String name = rs.getString(2);
                    String parentid = rs.getString(3);
                    String number = rs.getString(4);

                    // The display text is built from number and name using the platform's org tree
                    // node format, so hits look like the tree's own nodes.
                    String formatName = OrgUnitServiceHelper.formatOrgTreeNodeName(number, name, format);
                    TreeNode treeNode = new TreeNode(parentid, id, formatName);
                    treeNodes.add(treeNode);
                }
                return treeNodes;
            }
        });
        return treeNodes;
    }

    private void hanleMultiSearchResult(List<TreeNode> treeNodes, String searchText) {
        String oldSearchText = this.getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);
        String selectedNodeKey = SELECTED_NODEKEY_PRE + this.getView().getPageId();
        TreeNode nextNode;
        // The same text as last time advances from the stored node to the next hit, wrapping
        // around. For example, with 3 hits and the third selected, i + 1 = 3 >= 3, so index 0 is
        // focused again.
        if (null != oldSearchText && searchText.equals(oldSearchText)) {
            String oldSelectedNodeId = this.getPageCache().get(selectedNodeKey);
            for (int i = 0; i < treeNodes.size(); i++) {
                TreeNode node = treeNodes.get(i);
                String orgId = node.getId();
                // If the stored node is no longer among the hits, nothing is focused and the
                // stored state stays unchanged.
                if (orgId.equals(oldSelectedNodeId)) {
                    int index;
                    if (i + 1 >= treeNodes.size()) {
                        index = 0;
                    } else {
                        index = i + 1;
                    }

                    nextNode = treeNodes.get(index);
                    String nextNodeId = nextNode.getId();
                    this.focusAndExpandParentNode(nextNode);
                    this.getPageCache().put(selectedNodeKey, nextNodeId);
                    return;
                }
            }
        } else {
            // A new text focuses the first hit and records the text and node id, so the next Enter
            // with the same text continues from here.
            nextNode = treeNodes.get(0);
            String orgId = nextNode.getId();
            this.focusAndExpandParentNode(nextNode);
            this.getPageCache().put(this.getView().getPageId() + SEARCHTEXTKEY, searchText);
            this.getPageCache().put(selectedNodeKey, orgId);
        }
    }
}
