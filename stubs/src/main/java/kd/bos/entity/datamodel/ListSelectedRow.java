// Stand-in for the platform: ListSelectedRow.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }

    /** The name shown in the row. */
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The number shown in the row. */
    private String number;

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }
}
