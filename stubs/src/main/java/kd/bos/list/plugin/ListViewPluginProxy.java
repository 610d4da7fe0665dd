// Stand-in for the platform: fires a list's tree events at its tree-list plugins.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class ListViewPluginProxy extends FormViewPluginProxy {

    public ListViewPluginProxy(AbstractFormView view) {
        super(view);
    }

    /** Tells the tree-list plugins which view draws the tree. */
    public void setTreeListView(AbstractTreeListView treeListView) {
        for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
            p.setTreeListView(treeListView);
        }
    }

    public void fireInitializeTree() {
        EventObject e = new EventObject(view);
        for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
            p.initializeTree(e);
        }
    }

    /** The plugins set their own parameters of the tree: none of the host's plugins has any. */
    public void fireSetCustomerParam() {
    }

    public void fireInitTreeToolbar() {
        EventObject e = new EventObject(view);
        for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
            p.initTreeToolbar(e);
        }
    }

    public void fireTreeToolbarClick(EventObject e) {
        for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
            p.treeToolbarClick(e);
        }
    }

    public void fireRefreshNode(RefreshNodeEvent e) {
        for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
            p.refreshNode(e);
        }
        for (StandardTreeListPlugin p : plugins(StandardTreeListPlugin.class)) {
            p.readChildren(e);
        }
    }

    public void fireBuildTreeListFilter(BuildTreeListFilterEvent e) {
        for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
            p.buildTreeListFilter(e);
        }
    }
}
