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
            m.put("isParent", focusNode.getChildren() != null && !focusNode.getChildren().isEmpty());
            return m;
        }

        public List<String> getSelectedNodeId() { return new ArrayList<>(selectedNodeId); }
        public List<String> getCheckedNodeIds() { return checkedNodeIds; }

        /** The selected nodes as maps (id, parentid, text), for the selected node ids shown in the tree. */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> selected = new ArrayList<>();
            for (String nodeId : selectedNodeId) {
                TreeNode n = shown.get(nodeId);
                Map<String, Object> m = new HashMap<>();
                m.put("id", nodeId);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n == null ? null : n.getText());
                selected.add(m);
            }
            return selected;
        }

        /** The checked nodes: id (and, for a node shown in the tree, its parent id and text). */
        private Map<String, TreeNode> shown = new HashMap<>();

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checkedNodeIds) {
                Map<String, Object> m = new HashMap<>();
                m.put("id", id);
                TreeNode n = shown.get(id);
                if (n != null) {
                    m.put("parentid", n.getParentid());
                    m.put("text", n.getText());
                }
                list.add(m);
            }
            return list;
        }
    }

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public TreeState getTreeState() {
        treeState.shown = nodes;
        return treeState;
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            checkNode(node);
        }
    }
    public Map<String, TreeNode> getNodes() {
        send();
        return nodes;
    }

    /** The nodes added in this request and the ids deleted since: the client gets them, with their children then, when it ends. */
    private final List<TreeNode> added = new ArrayList<>();
    private final java.util.Set<String> deleted = new java.util.HashSet<>();

    /** The nodes added so far go to the client with the children they have now (the ones added below them after addNode too). */
    private void send() {
        for (TreeNode n : new ArrayList<>(added)) {
            sendChildren(n);
        }
    }

    private void sendChildren(TreeNode n) {
        for (TreeNode c : n.getChildren() == null ? new ArrayList<TreeNode>() : n.getChildren()) {
            if (c != null && !deleted.contains(c.getId())) {
                nodes.putIfAbsent(c.getId(), c);
                sendChildren(c);
            }
        }
    }

    /** The request ends (the next one begins): its nodes are sent; a node changed later is not seen unless sent again. */
    public void endRequest() {
        send();
        added.clear();
        deleted.clear();
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) { clickListeners.add(l); }
    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { queryListeners.add(l); }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        added.add(node);
        deleted.remove(node.getId());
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

    /** The node is drawn anew with the children it has now: the drawn ones it has no more go, with theirs. */
    public void updateNode(TreeNode node) {
        dropChildren(node.getId(), node.getChildren());
        addNode(node);
    }

    private void dropChildren(String nodeId, List<TreeNode> kept) {
        for (TreeNode n : new ArrayList<>(getNodes().values())) {
            if (nodeId.equals(n.getParentid()) && (kept == null || kept.stream().noneMatch(k -> k != null && n.getId().equals(k.getId())))) {
                deleteNode(n.getId());
                dropChildren(n.getId(), null);
            }
        }
    }

    public void deleteNode(String nodeId) {
        nodes.remove(nodeId);
        deleted.add(nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            deleteNode(id);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        added.clear();
        deleted.clear();
    }

    public void focusNode(TreeNode node) {
        treeState.focusNode = node;
        treeState.selectedNodeId.clear();
        if (node != null && node.getId() != null && !node.getId().isEmpty()) {
            treeState.selectedNodeId.add(node.getId());
        }
    }

    public void showNode(String nodeId) { focusNode(nodes.get(nodeId)); }

    public void expand(String nodeId) {
        TreeNode n = nodes.get(nodeId);
        if (n != null) {
            n.setIsOpened(true);
            // it opens on the children it has now (a plugin may add them after sending it)
            for (TreeNode c : n.getChildren() == null ? new ArrayList<TreeNode>() : n.getChildren()) {
                nodes.putIfAbsent(c.getId(), c);
            }
        }
    }

    /** A click on a node: focus moves to it and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        kd.bos.host.Forms.renew(getView());
        TreeNode n = nodes.get(nodeId);
        if (parentId == null) {
            parentId = n == null || n.getParentid() == null ? "" : n.getParentid();
        }
        focusNode(n == null ? new TreeNode(parentId, nodeId, nodeId) : n);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The client expands a node and asks for its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        kd.bos.host.Forms.renew(getView());
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    @Override
    public String describe() {
        send();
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

    private final List<kd.bos.form.control.events.TreeNodeCheckListener> checkListeners = new java.util.ArrayList<>();

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener l) { checkListeners.add(l); }

    /** The user checks (or unchecks) a node: the tree state follows and the listeners hear treeNodeCheck. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        kd.bos.host.Forms.renew(getView());
        if (checked) {
            if (!treeState.checkedNodeIds.contains(nodeId)) {
                treeState.checkedNodeIds.add(nodeId);
            }
            // a node the user ticks is selected too
            if (!treeState.selectedNodeId.contains(nodeId)) {
                treeState.selectedNodeId.add(nodeId);
            }
        } else {
            treeState.checkedNodeIds.remove(nodeId);
            treeState.selectedNodeId.remove(nodeId);
        }
        for (kd.bos.form.control.events.TreeNodeCheckListener l : new java.util.ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new kd.bos.form.control.events.TreeNodeCheckEvent(this, nodeId, checked));
        }
    }

    /** A check of a node under that parent, as the user's. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        treeNodeCheck(nodeId, checked);
    }

    /** Closes the node. */
    public void collapse(String nodeId) {
        TreeNode n = nodes.get(nodeId);
        if (n != null) {
            n.setIsOpened(false);
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        List<String> ids = new ArrayList<>(nodeIds);
        treeState.checkedNodeIds.removeAll(ids);
        treeState.selectedNodeId.removeAll(ids);
    }

    private boolean rootVisible = true;

    public boolean isRootVisible() { return rootVisible; }

    public void setRootVisible(boolean rootVisible) { this.rootVisible = rootVisible; }

    private boolean multi;

    /** Whether several nodes may be selected at once. */
    public void setMulti(boolean multi) { this.multi = multi; }

    public boolean isMulti() { return multi; }

    /** Updates the shown nodes. */
    public void updateNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            updateNode(n);
        }
    }

    /** Unchecks one node. */
    public void uncheckNode(String nodeId) {
        treeState.getCheckedNodeIds().remove(nodeId);
        treeState.selectedNodeId.remove(nodeId);
    }
}
