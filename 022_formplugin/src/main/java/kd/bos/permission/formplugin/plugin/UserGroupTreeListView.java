/*
 * Customises the user-group tree list. It builds its own tree model over bos_usergroup, links
 * itself to the list plugin proxy, and forwards clicks on the new, edit and delete buttons to the
 * plugins' tree-toolbar handlers. initialize must run before click, because it sets the
 * pluginProxy that click uses and asks plugins for a root when the model has none. refreshTreeNode
 * redraws one node and restores focus.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

/**
 * 用户组树列表界面插件。
 */
public class UserGroupTreeListView extends AbstractTreeListView implements ClickListener {
    private ListViewPluginProxy pluginProxy;

    /**
     * 重写以拦截上下文，并构造 pluginProxy
     */
    @Override
    public void initialize(IListView view, TreeView tv) {
        // The proxy is linked back to this view before any fire call, so plugins handling the
        // events can reach this tree.
        super.initialize(view, tv);
        pluginProxy = (ListViewPluginProxy)view.getService(FormViewPluginProxy.class);
        pluginProxy.setTreeListView(this);

        // 对默认的按钮注册点击监听
        addButtonClickListener("btnnew", "btnedit", "btndel");
        // When the model has no root yet, plugins build one through fireInitializeTree. The result
        // is stored back even if it is still null, and it is added to the tree only when present.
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

        // Custom parameters and toolbar setup are fired only after the root handling above.
        pluginProxy.fireSetCustomerParam();
        pluginProxy.fireInitTreeToolbar();

    }

    /**
     * Keys with no matching button are skipped, so a list lacking, for example, btndel still
     * loads.
     */
    private void addButtonClickListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Button btn = (Button)((IListView)view).getControl(ctlKey);
            if (btn != null) {
                btn.addClickListener(this);
            }
        }

    }

    @Override
    public void click(EventObject e) {
        pluginProxy.fireTreeToolbarClick(e);
    }

    /**
     * Searches below the root, down to depth 20, for nodeId; an unknown id does nothing. An empty
     * child list becomes null before the node is redrawn. Focus then returns to the previously
     * focused node, rebuilt from its parentid, id and text, or goes to this node when nothing had
     * focus.
     */
    public void refreshTreeNode(String nodeId) {
        TreeNode node = getRoot().getTreeNode(nodeId, 20);
        if (node != null) {
            List<TreeNode> childNodes = node.getChildren();
            if (childNodes != null && childNodes.size() == 0) {
                node.setChildren((List)null);
            }

            getTreeView().updateNode(node);
            Map<String, Object> focusNode = getTreeView().getTreeState().getFocusNode();
            if (focusNode == null) {
                getTreeView().focusNode(node);
            } else {
                String parentId = (String) focusNode.get("parentid");
                String id = (String) focusNode.get("id");
                String text = (String)focusNode.get("text");
                TreeNode node4Focus = new TreeNode(parentId, id, text);
                getTreeView().focusNode(node4Focus);
            }

        }
    }

    /**
     * Built lazily once per view and then reused. The model is keyed by page id and shares the
     * page cache and plugin proxy. When the group property is a ParentBasedataProp, immediate tree
     * display is switched off.
     */
    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            MainEntityType groupType = EntityMetadataCache.getDataEntityType("bos_usergroup");
            this.treeModel = new TreeListModel(view.getPageId(), groupType);
            IPageCache pageCache = (IPageCache)((IListView)view).getService(IPageCache.class);
            ((TreeListModel)this.treeModel).setCache(pageCache);
            ((TreeListModel)this.treeModel).setPluginProxy((ListViewPluginProxy)((IListView)view).getService(FormViewPluginProxy.class));
            GroupProp groupProp = ((TreeListModel)this.treeModel).getGroupProp();
            if ((Object) groupProp instanceof ParentBasedataProp) {
                ((ParentBasedataProp)(Object) groupProp).setShowTreeNow(false);
            }
        }

        return this.treeModel;
    }
}
