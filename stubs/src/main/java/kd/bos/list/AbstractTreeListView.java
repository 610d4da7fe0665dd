// Stand-in for the platform: the view that draws a tree list's tree — its list view, tree control and tree model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListView implements ITreeListView {
    protected IListView view;
    protected TreeView treeview;
    protected ITreeModel treeModel;
    /** The root node of the tree, once drawn. */
    protected TreeNode root;

    public void initialize(IListView view, TreeView tv) {
        this.view = view;
        this.treeview = tv;
        if (treeModel == null) {
            // the view's own model, if it makes one, else the host's plain one
            treeModel = getTreeModel();
        }
        if (treeModel == null) {
            treeModel = new TreeListModel(view.getPageId(), view.getListModel() == null ? null : view.getListModel().getDataEntityType());
        }
    }

    public ITreeModel getTreeModel() { return treeModel; }
    public void setTreeModel(ITreeModel treeModel) { this.treeModel = treeModel; }
    public TreeView getTreeView() { return treeview; }
    public IListView getView() { return view; }

    /** Draws the tree again from its root. */
    public void refresh() {
        TreeNode root = treeModel.getRoot();
        if (root != null) {
            treeview.addNode(root);
            treeview.focusNode(root);
            if (reload != null) {
                // the client asks for the root's children again
                reload.run();
            }
        }
    }

    /** How the host reads the root's children again (the tree list's refreshNode). */
    private Runnable reload;

    public void setReload(Runnable reload) { this.reload = reload; }

    /** A view a plugin makes anew for a later request of the page: it draws the page's tree with the page's model. */
    public void takeOver(AbstractTreeListView page) {
        view = page.view;
        treeview = page.treeview;
        treeModel = page.treeModel;
        root = page.root;
        reload = page.reload;
    }

    /** Draws the tree anew: the nodes drawn before go, the root and its children are read again. */
    public void refreshTreeView() {
        if (treeview != null) {
            treeview.deleteAllNodes();
        }
        if (reload != null && treeModel != null && treeModel.getRoot() != null) {
            treeModel.getRoot().setChildren(new java.util.ArrayList<TreeNode>());
        }
        refresh();
    }

    public void focusRootNode() {
        if (treeModel.getRoot() != null) {
            treeview.focusNode(treeModel.getRoot());
        }
    }

    /** The client expands a node and asks for its children. */
    public void queryTreeNodeChildren(String nodeId, String parentId) {
    }

    /** The root node of the tree: the one drawn, else the model's. */
    public TreeNode getRoot() {
        return root != null ? root : treeModel == null ? null : treeModel.getRoot();
    }
}
