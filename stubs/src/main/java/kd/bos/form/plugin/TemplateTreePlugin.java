// Stand-in for the platform: the tree-list template's plugin — a standard tree list with a search box over its tree.
package kd.bos.form.plugin;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin implements SearchEnterListener {

    /** The rows a delete from the tree list runs on: the selected ones (a subclass may add rows). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection deleteOperation(kd.bos.form.events.BeforeDoOperationEventArgs args) {
        return args.getListSelectedData();
    }

    /** A delete runs on the rows deleteOperation gives. */
    @Override
    public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof kd.bos.form.operate.FormOperate
                && "delete".equals(((kd.bos.form.operate.FormOperate) args.getSource()).getType())
                && getView() instanceof kd.bos.list.ListView) {
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            rows.addAll(deleteOperation(args));
            kd.bos.entity.datamodel.ListSelectedRowCollection selected = ((kd.bos.list.ListView) getView()).getSelectedRows();
            selected.clear();
            selected.addAll(rows);
        }
    }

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
