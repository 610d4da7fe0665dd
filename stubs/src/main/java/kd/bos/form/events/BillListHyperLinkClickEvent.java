// Stand-in for the platform: BillListHyperLinkClickEvent.
package kd.bos.form.events;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final kd.bos.entity.datamodel.ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, kd.bos.entity.datamodel.ListSelectedRow currentRow) {
        super(source, fieldName);
        this.currentRow = currentRow;
    }

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, kd.bos.entity.datamodel.ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentRow() { return currentRow; }
}
