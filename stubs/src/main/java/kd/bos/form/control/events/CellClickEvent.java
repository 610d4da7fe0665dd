// Stand-in for the platform: a click on a cell of an entry grid.
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {
    private final String fieldKey;
    private final int row;

    public CellClickEvent(Object source, String fieldKey, int row) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }

    public String getFieldKey() { return fieldKey; }
    public int getRow() { return row; }
}
