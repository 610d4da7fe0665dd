// Stand-in for the platform: the tree side of a tree list — its tree control and tree model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    /** Reads the node's children again. */
    default void refreshTreeNode(String nodeId, boolean isRefreshChildren) {
        getTreeModel().refreshNode(nodeId);
    }
}
