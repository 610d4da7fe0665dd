// Stand-in for the platform: a tree control — the nodes sent to it, its focus and selection, and its node listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    /** The state the client reports: focused node, selected and checked nodes. */
    public static class TreeState {
        private TreeNode focusNode;
        private final List<String> selectedNodeId = new ArrayList<>();
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() { return focusNode == null ? null : focusNode.getId(); }

        public Map<String, Object> getFocusNode() {
            if (focusNode == null) {
                return null;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", focusNode.getId());
            m.put("parentid", focusNode.getParentid());
            m.put("text", focusNode.getText());
            return m;
        }

        public List<String> getSelectedNodeId() { return selectedNodeId; }
        public List<String> getCheckedNodeIds() { return checkedNodeIds; }
    }

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public TreeState getTreeState() { return treeState; }
    public Map<String, TreeNode> getNodes() { return nodes; }

    public void addTreeNodeClickListener(TreeNodeClickListener l) { clickListeners.add(l); }
    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { queryListeners.add(l); }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            addNodes(node.getChildren());
        }
    }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            if (n != null) {
                addNode(n);
            }
        }
    }

    public void updateNode(TreeNode node) { addNode(node); }

    public void deleteNode(String nodeId) { nodes.remove(nodeId); }

    public void deleteNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            deleteNode(id);
        }
    }

    public void deleteAllNodes() { nodes.clear(); }

    public void focusNode(TreeNode node) {
        treeState.focusNode = node;
        treeState.selectedNodeId.clear();
        if (node != null) {
            treeState.selectedNodeId.add(node.getId());
        }
    }

    public void showNode(String nodeId) { focusNode(nodes.get(nodeId)); }

    public void expand(String nodeId) {
        TreeNode n = nodes.get(nodeId);
        if (n != null) {
            n.setIsOpened(true);
        }
    }

    /** A click on a node: focus moves to it and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode n = nodes.get(nodeId);
        focusNode(n == null ? new TreeNode(parentId, nodeId, nodeId) : n);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The client expands a node and asks for its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("tree");
        for (TreeNode n : nodes.values()) {
            sb.append(" [").append(n.getId()).append(' ').append(n.getText()).append(']');
        }
        return sb.toString();
    }

    /** Checks the node (its id joins the checked nodes of the tree state). */
    public void checkNode(TreeNode node) {
        if (node != null && !treeState.checkedNodeIds.contains(node.getId())) {
            treeState.checkedNodeIds.add(node.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
    }

    private boolean rootVisible = true;

    public boolean isRootVisible() { return rootVisible; }

    public void setRootVisible(boolean rootVisible) { this.rootVisible = rootVisible; }
}
