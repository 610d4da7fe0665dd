// Stand-in for the platform: the list view — the view of a list or tree list (kd.bos.list.ListView is the host's).
package kd.bos.mvc.list;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Registry;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;

public abstract class ListView extends AbstractListView implements IListView {
    private ITreeListView treeListView;

    protected ListView(Registry.FormDef def, AbstractFormView parent, FormShowParameter showParameter) {
        super(def, parent, showParameter);
    }

    /** The tree of a tree list, or null for a plain list. */
    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    /** The rows selected in the list. */
    public abstract kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows();
}
