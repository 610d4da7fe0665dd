// Stand-in for the platform: the model of a tree list's tree — its root, the current node and the filters the tree puts on the list.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** Filters on the tree's own nodes. */
    List<QFilter> getTreeFilter();

    /** The filter the current node puts on the list, or null. */
    QFilter getListFilter();

    GroupProp getGroupProp();

    void setTextFormat(String textFormat);

    /** Forgets the loaded children of a node, so they are read again when it opens next. */
    default TreeNode refreshNode(Object nodeId) {
        TreeNode node = getRoot() == null ? null : getRoot().getTreeNode(String.valueOf(nodeId), 99);
        if (node != null) {
            node.setChildren(new java.util.ArrayList<TreeNode>());
        }
        return node;
    }

    /** A new root node of the tree, with no children loaded yet: its id is the one the tree-list model names (its ROOTNODEID), else "0", the host's root id of a tree list. */
    default TreeNode createRootNode() {
        String rootId = "0";
        try {
            rootId = String.valueOf(getClass().getField("ROOTNODEID").get(null));
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            // the model names no root id of its own
        }
        TreeNode root = new TreeNode("", rootId, "", true);
        root.setChildren(new java.util.ArrayList<TreeNode>());
        return root;
    }

    /** Whether the root node is drawn. */
    default boolean isRootVisable() {
        return true;
    }
}
