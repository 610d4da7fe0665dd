/*
 * Tree list view over user-license-group data that hands tree setup and toolbar clicks to the list
 * plugin proxy. initialize builds or reuses the tree model, asks the plugins for a root when none
 * exists, and then fires the custom-parameter and toolbar events. getTreeModel creates the model
 * lazily and gives it the page cache and the proxy. refreshTreeNode redraws and focuses one node.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;

public class UserLicenseGroupListView extends AbstractTreeListView implements ClickListener {

    /**
     * Depth limit given to getTreeNode when refreshTreeNode searches for a node from the root.
     */
    private static final int TREELEVEL = 20;

    private ListViewPluginProxy pluginProxy;

    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        pluginProxy = (ListViewPluginProxy)view.getService(FormViewPluginProxy.class);
        pluginProxy.setTreeListView(this);
        addButtonClickListener("btnnew", "btnedit", "btndel");
        // getTreeModel creates the model on first use; when it has no root, the plugins get a
        // chance to build one, and it is added to the tree view only if one now exists.
        treeModel = getTreeModel();
        root = treeModel.getRoot();
        if (root == null) {
            pluginProxy.fireInitializeTree();
            root = treeModel.getRoot();
            if (root != null) {
                tv.addNode(root);
            }
            treeModel.setRoot(root);
        }
        if (!treeModel.isRootVisable()) {
            tv.setRootVisible(false);
        }
        pluginProxy.fireSetCustomerParam();
        pluginProxy.fireInitTreeToolbar();
    }

    private void addButtonClickListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Button btn = (Button)view.getControl(ctlKey);
            if (btn != null) {
                btn.addClickListener(this);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        // All three buttons go to the plugins' tree toolbar click handler, which tells them apart.
        pluginProxy.fireTreeToolbarClick(e);
    }

    /**
     * An unknown node id is ignored; a found node is redrawn and then given focus.
     */
    public void refreshTreeNode(String nodeId) {
        TreeNode node = getRoot().getTreeNode(nodeId, TREELEVEL);
        if (node == null) {
            return;
        }
        List<TreeNode> childNodes = node.getChildren();
        if (childNodes != null && childNodes.size() == 0) {
            // An empty child list is cleared so the node is shown as a leaf
            node.setChildren(null);
        }
        getTreeView().updateNode(node);
        getTreeView().focusNode(node);
    }

    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            MainEntityType groupType = EntityMetadataCache.getDataEntityType("lic_userlicensegroup");
            treeModel = new UserLiscenseListModel(view.getPageId(), groupType);

            IPageCache pageCache = (IPageCache)view.getService(IPageCache.class);
            ((UserLiscenseListModel)treeModel).setCache(pageCache);
            ((UserLiscenseListModel)treeModel).setPluginProxy((ListViewPluginProxy)view.getService(FormViewPluginProxy.class));
        }
        return treeModel;
    }

    public void treeNodeDoubleClick(TreeNodeEvent e) {}

}
