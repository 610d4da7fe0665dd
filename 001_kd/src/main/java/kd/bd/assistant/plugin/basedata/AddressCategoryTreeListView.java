/*
 * Shows address categories as a tree that loads on demand next to a bill list. refresh seeds one
 * opened root whose id is "0". Each expand passes the expanded node id to BaseDataUtils and turns
 * every returned map into a child node. Each click filters the "billlistap" list to the clicked
 * group. initialize must run first so the tree view sends its events here.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

public class AddressCategoryTreeListView extends AbstractTreeListView implements TreeNodeQueryListener,
    TreeNodeClickListener {
    
    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        // Registering as the query listener sends expansions to queryTreeNodeChildren, and
        // registering as the click listener sends clicks to treeNodeClick.
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
    }
    
    public void refresh() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setText(ResManager.loadKDString("地址分类", "AddressCategoryTreeListView_0", "bos-bd-formplugin", new Object[0]));
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        // The empty child list marks the root as expandable, so its children are fetched only when
        // the user opens it.
        rootNode.setChildren(new ArrayList());
        this.treeview.addNode(rootNode);
    }
    
    public void refreshTreeView() {
        this.refresh();
    }
    
    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        // An empty map yields null instead of a node.
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        String isleaf = map.get("isleaf");
        // Only the exact string "false" gives the node an empty child list, which makes it
        // expandable; null or any other value leaves it a leaf.
        if ("false".equals(isleaf)) {
            node.setChildren(new ArrayList());
        }
        return node;
    }
    
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        String nodeId = (String) nodeEvent.getNodeId();
        List<Map<String, String>> addressCategoryTreeData = BaseDataUtils.getAddressCategoryTreeData(nodeId);
        // The list is sized to the result count, and it holds one entry per returned map in the
        // same order.
        List<TreeNode> nodes = new ArrayList(addressCategoryTreeData.size());
        for (Map<String, String> map : addressCategoryTreeData) {
            nodes.add(this.changeMapToTreeNode(map));
        }
        
        TreeView tv = (TreeView)nodeEvent.getSource();
        tv.addNodes(nodes);
    }
    
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
        // "1=1" keeps the filter valid whether or not a group condition is appended. Clicking the
        // root "0" leaves just "1=1", so all rows show.
        String listFilter = "1=1";
        String nodeId = (String) nodeEvent.getNodeId();
        if (!"0".equals(nodeId)) {
            // escape single quotes so the node id stays a literal
            listFilter += " and t1.FGroupID='" + String.valueOf(nodeId).replace("'", "''") + "'";
        }
        
        BillList billList = (BillList)this.view.getControl("billlistap");
        billList.setListFilter(listFilter);
        // Clearing the selection stops rows picked under the previous filter from staying selected
        // after the list reloads.
        billList.setClearSelection(true);
        billList.refresh();
    }
}
