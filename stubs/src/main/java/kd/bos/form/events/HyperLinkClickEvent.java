// Stand-in for the platform: HyperLinkClickEvent.
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }

    private int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this(source, fieldName);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() { return rowIndex; }
}
