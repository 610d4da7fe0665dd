// Stand-in for the platform: ListRowClickEvent.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.listSelectedRowCollection = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() { return listSelectedRowCollection; }

    /** The row clicked: the last of the selected rows, or null. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null
                : listSelectedRowCollection.get(listSelectedRowCollection.size() - 1);
    }

    private boolean cancel;

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
