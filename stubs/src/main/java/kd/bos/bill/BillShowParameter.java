// Stand-in for the platform: BillShowParameter.
package kd.bos.bill;

public class BillShowParameter extends kd.bos.form.FormShowParameter {

    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillOperationStatus getBillStatus() { return billStatus; }

    /** The value of the bill status (-1 when none is set). */
    public Integer getBillStatusValue() { return billStatus == null ? -1 : billStatus.getValue(); }

    /** Whether the same user may open the data again while holding its lock. */
    private boolean enableUserReentrant;

    public boolean isEnableUserReentrant() { return enableUserReentrant; }
    public void setEnableUserReentrant(boolean enableUserReentrant) { this.enableUserReentrant = enableUserReentrant; }

    /** Sets the bill status and, with it, the form's status (data opened to edit or to view is no new data). */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : billStatus == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
    }

    /** The host's copy operation: the id of the data the new data is copied from (null: plain new data). */
    private Object copyFromPk;

    public Object getCopyFromPk() { return copyFromPk; }
    public void setCopyFromPk(Object copyFromPk) { this.copyFromPk = copyFromPk; }
}
