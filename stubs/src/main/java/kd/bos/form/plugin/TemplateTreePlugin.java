// Stand-in for the platform: the tree-list template's plugin — a standard tree list with a search box over its tree.
package kd.bos.form.plugin;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin implements SearchEnterListener {

    /** A search in the tree's search box: focuses the first node whose text holds the text. */
    @Override
    public void search(SearchEnterEvent e) {
        if (getTreeModel().getRoot() == null || e.getText() == null) {
            return;
        }
        java.util.List<kd.bos.entity.tree.TreeNode> found = getTreeModel().getRoot().getTreeNodeListByText(new java.util.ArrayList<>(), e.getText(), 99);
        if (!found.isEmpty()) {
            getTreeListView().getTreeView().focusNode(found.get(0));
        }
    }
}
