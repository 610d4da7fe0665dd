// Stand-in for the platform: the filter and sort panel of a mobile list being set up: its filter columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class MobFilterSortInitEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public MobFilterSortInitEvent(Object source) {
        super(source);
    }

    public List<FilterColumn> getFilterColumns() { return filterColumns; }

    /** The column of the field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : filterColumns) {
            if (fieldName != null && fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }
}
