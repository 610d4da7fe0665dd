// Stand-in for the platform: ListSelectedRow.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    /** The id of the entry row the list row shows (null for a list of heads only). */
    private Object entryPrimaryKeyValue;

    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }

    private int rowKey;

    /** The row's index in the list. */
    public int getRowKey() { return rowKey; }

    public void setRowKey(int rowKey) { this.rowKey = rowKey; }

    /** The name shown in the row. */
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The number shown in the row. */
    private String number;

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public ListSelectedRow(Object primaryKeyValue, Boolean isTempData) {
        this(primaryKeyValue);
    }

    /** The row's primary key as text. */
    @Override
    public String toString() {
        return String.valueOf(getPrimaryKeyValue());
    }
}
