// Stand-in for the platform: BillShowParameter.
package kd.bos.bill;

public class BillShowParameter extends kd.bos.form.FormShowParameter {

    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillOperationStatus getBillStatus() { return billStatus; }

    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
}
