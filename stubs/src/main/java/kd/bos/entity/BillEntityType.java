// Stand-in for the platform: the type of a bill entity: its bill-number property and main org.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billStatus;

    public BillEntityType(String name, String table) {
        super(name, table);
    }

    /** The name of the bill-number property. */
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }

    /** The name of the bill-status property (values A, B, C), or null. */
    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }

    /** The name of the main org property, or null. */
    public String getMainOrgProperty() { return getMainOrg(); }

    /** A new, empty object of this type. */
    public Object createInstance() { return new DynamicObject(this); }
}
