// Stand-in for the platform: a list is about to make its columns; plugins may change them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() { return listColumns; }

    /** The column of this field, or null. */
    public IListColumn getListColumn(String fieldKey) {
        for (IListColumn c : listColumns) {
            if (fieldKey.equalsIgnoreCase(c.getListFieldKey())) {
                return c;
            }
        }
        return null;
    }
}
