// Stand-in for the platform: AfterF7SelectEvent.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/** An F7 field got its value: the row picked in its list, or the values typed in. */
public class AfterF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow listSelectedRow;
    private final List<Object> inputValues = new ArrayList<>();

    public AfterF7SelectEvent(Object source, ListSelectedRow listSelectedRow) {
        super(source);
        this.listSelectedRow = listSelectedRow;
    }

    public ListSelectedRow getListSelectedRow() { return listSelectedRow; }

    /** The rows picked in the F7 list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        if (listSelectedRow != null) {
            rows.add(listSelectedRow);
        }
        return rows;
    }
    public List<Object> getInputValues() { return inputValues; }
}
