// Stand-in for the platform: IListView.
package kd.bos.list;

public interface IListView extends kd.bos.form.IFormView {
    /** Reloads the rows of the list. */
    void refresh();

    /** The data provider the list read its rows with. */
    default kd.bos.mvc.list.ListDataProvider getListModel() {
        kd.bos.mvc.list.ListDataProvider p = new kd.bos.mvc.list.ListDataProvider();
        p.setEntityId(getEntityId());
        return p;
    }

    /** The control at the root of the list's form. */
    default kd.bos.form.control.Control getRootControl() {
        kd.bos.form.control.Control c = new kd.bos.form.control.Control();
        c.setKey(getFormShowParameter().getFormId());
        return c;
    }

    /** Every row the list shows, as selected rows. */
    default kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        if (this instanceof ListView) {
            for (kd.bos.dataentity.entity.DynamicObject o : ((ListView) this).getRows()) {
                rows.add(new kd.bos.entity.datamodel.ListSelectedRow(o.getPkValue()));
            }
        }
        return rows;
    }

    /** The selected rows of the list. */
    default kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() { return new kd.bos.entity.datamodel.ListSelectedRowCollection(); }
}
