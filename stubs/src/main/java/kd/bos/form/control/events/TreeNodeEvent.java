// Stand-in for the platform: a click, expand or query on a node of a tree control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object parentNodeId;
    private Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() { return parentNodeId; }
    public Object getNodeId() { return nodeId; }

    private kd.bos.entity.tree.TreeNode expandedNode;

    /** The node (with its children) the plugin gives for the expanded node. */
    public void setExpandedNode(kd.bos.entity.tree.TreeNode expandedNode) { this.expandedNode = expandedNode; }

    public kd.bos.entity.tree.TreeNode getExpandedNode() { return expandedNode; }

    /** Points the event at another node. */
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
}
