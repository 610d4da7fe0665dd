/*
 * Fills a tree control beside the "billlistap" list and filters that list by the clicked node. In
 * one mode (dataIsTree true) the tree is built as a hierarchy from the bound entity's parent
 * field. In the other it lists the entity's records as flat groups under a root given to the
 * constructor. refresh adds the root node, and the tree view then calls queryTreeNodeChildren to
 * load children. When the root expands, the first child is focused and treeNodeClick runs for it,
 * which sets the list filter on t1.FGroupID. refresh sets clickRootNodeListViewIsUpdate and
 * rootLoadedFromData, and later refreshes and clicks read them.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * TreeView
 * 使用开关字段区分，单据类型，还是分组类型的单据
 */
public class GeneralTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener {


    /**
     * True loads children through getTreeData by parent id; false loads every record as a group
     * through getGroupTreeData. A null passed to the constructor fails on unboxing in refresh and
     * queryTreeNodeChildren.
     */
    private Boolean dataIsTree = Boolean.FALSE;//单据--类型的单据，分组类型可以不用值
    /**
     * Either supplied by the constructor or, when null in tree mode, taken from the records whose
     * parent is "0".
     */
    private TreeNode rootNode;//单据--类型的单据，分组类型可以不用值
    //被关联的单据名称
    private String billName;
    //是否刷新另一个右侧的列表
    private Boolean clickRootNodeListViewIsUpdate = Boolean.TRUE;
    //根节点是否由数据查询得到
    private boolean rootLoadedFromData = false;

    //一颗树关联一个单据
    public GeneralTreeListView(String billName, Boolean dataIsTree, TreeNode rootNode) {
        this.billName = billName;
        this.dataIsTree = dataIsTree;
        this.rootNode = rootNode;
    }


    @Override
    public void initialize(IListView listView, TreeView tv) {
        super.initialize(listView, tv);
        // Registering this object routes child queries and node clicks back to
        // queryTreeNodeChildren and treeNodeClick.
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
    }

    /**
     * 刷新整个树
     */
    public void refresh() {
        //查询树数据
        if (rootNode == null && dataIsTree) {
            List<Map<String, String>> list = getTreeData(billName, "0");
            // Only the last record survives; two records with parent "0" leave the one with the
            // higher id as root, because the query sorts by id ascending. With no records,
            // rootNode stays null and the next refresh queries again.
            for (Map<String, String> map : list) {
                rootNode = changeMapToTreeNode(map);
            }
            // Once a root has been loaded, later refreshes skip both branches and add the same
            // node again.
            rootLoadedFromData = true;
        } else if (!rootLoadedFromData) {
            // A supplied root gets id "0" so that expanding it counts as a root expansion in
            // queryTreeNodeChildren. It gets an empty children list so it can expand, and clicking
            // it leaves the list filter unchanged.
            this.clickRootNodeListViewIsUpdate = Boolean.FALSE;
            if(rootNode != null){
                rootNode.setId("0");
                rootNode.setParentid("");
                rootNode.setIsOpened(true);
                rootNode.setChildren(new ArrayList<>());
            }
        }

        //添加根节点
        treeview.addNode(rootNode);
    }

    public void refreshTreeView() {
        refresh();
    }

    /**
     * 将map转换为树的节点，map中必须有四个值：id，name，parentid，isleaf（为false的话需要有children属性为数组）
     *
     * @param map
     * @return
     */
    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        // Maps from getTreeData and getGroupTreeData always carry keys, so the null return only
        // applies to other input.
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        String isleaf = map.get("isleaf");
        // Only the exact string "false" makes a node expandable. Groups get "1" and stay leaves;
        // in tree mode a false isleaf prints as "false".
        if ("false".equals(isleaf)) {
            node.setChildren(new ArrayList<TreeNode>());
        }
        return node;
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        List<TreeNode> nodes = new ArrayList<>();
        //父节点ID
        String nodeId = (String) nodeEvent.getNodeId();

        // Group mode ignores the expanded node id and returns the full group list every time.
        if (!dataIsTree) {//找到所有分组信息
            List<Map<String, String>> list = getGroupTreeData(billName);
            for (Map<String, String> groupMap : list) {
                nodes.add(changeMapToTreeNode(groupMap));
            }
        } else {
            // Tree mode returns the records whose parent equals the expanded node's id.
            List<Map<String, String>> list = getTreeData(this.billName, nodeId);
            for (Map<String, String> childMap : list) {
                nodes.add(changeMapToTreeNode(childMap));
            }
        }


        treeview.addNodes(nodes);
        //通过调用第一个子节点的click事件，默认刷新他的列表内容
        if (nodes.size() != 0 && "0".equals(nodeId)) {
            treeview.focusNode(nodes.get(0));
            nodeEvent.setNodeId(nodes.get(0).getId());
            treeNodeClick(nodeEvent);
        }
    }

    /**
     * 当clickRootNodeListViewIsUpdate为false时，点击根节点不刷新列表
     *
     * @param nodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
        //动态设置列表过滤条件
        String strFilter = "1=1";
        String nodeId = (String) nodeEvent.getNodeId();
        // Root clicks are ignored only for a supplied root. In tree mode with a loaded root the
        // flag stays true, and clicking the root filters on FGroupID '0'.
        if ("0".equals(nodeId) && !this.clickRootNodeListViewIsUpdate) {
            return;
        }
        // 转义单引号，避免拼接到过滤条件中产生注入
        strFilter += " and t1.FGroupID='" + String.valueOf(nodeId).replace("'", "''") + "'";

        // The filter is rebuilt from "1=1" on each click, so it replaces the previous node's
        // filter rather than adding to it.
        BillList billlistap = ((BillList) this.view.getControl("billlistap"));
        billlistap.setListFilter(strFilter);
        billlistap.refresh();
    }

    /**
     * Double clicks are deliberately ignored.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent nodeEvent) {

    }

    /**
     * 按父节点查询单据数据
     *
     * @param billName
     * @param parentid
     * @return
     */
    private List<Map<String, String>> getTreeData(String billName, String parentid) {
        // Returns one map per child record in id order. id, name, parent and isleaf must all be
        // non-null, since each is converted with toString.
        ORM orm = ORM.create();
        // 构造过滤条件
        QFilter filter = new QFilter("parent", "=", parentid);
        QFilter[] filters = {filter};
        // 查询数据
        List<DynamicObject> dynamicObjects = orm.query(
                billName, // 实体标识
                "id,name,parent,isleaf", // 查询字段
                filters, // 过滤条件
                "id asc" // 排序规则
        );

        // 将DynamicObject集合转换为Map集合
        List<Map<String, String>> treeData = new ArrayList<>();
        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> map = new HashMap<>();
            map.put("id", obj.get("id").toString());
            map.put("name", obj.get("name").toString());
            map.put("parentid", obj.get("parent").toString());
            map.put("isleaf", obj.get("isleaf").toString());

            treeData.add(map);
        }

        return treeData;

    }

    /**
     * 查询所有分组数据
     */
    private List<Map<String, String>> getGroupTreeData(String billName) {
        // No filter is given, so every record of the entity becomes a group.
        ORM orm = ORM.create();

        // 查询数据
        List<DynamicObject> dynamicObjects = orm.query(
                billName, // 实体标识
                "id,name", // 查询字段
                null, // 过滤条件
                "id asc" // 排序规则
        );

        // 将DynamicObject集合转换为Map集合
        List<Map<String, String>> treeData = new ArrayList<>();
        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> map = new HashMap<>();
            map.put("id", obj.get("id").toString());
            map.put("name", obj.get("name").toString());
            // parentid "0" puts every group directly under the root, and isleaf "1" (not "false")
            // leaves them without a children list.
            map.put("parentid", "0");
            map.put("isleaf", "1");
            treeData.add(map);
        }

        return treeData;
    }
}
