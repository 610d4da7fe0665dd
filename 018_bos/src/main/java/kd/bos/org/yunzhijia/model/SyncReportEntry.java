/*
 * Holds one property difference with a getter and setter per field. All five fields are strings,
 * so any value must be turned into text before it is set, and each field is null until set.
 */
package kd.bos.org.yunzhijia.model;

/**
 * 差异报告的一行差异：操作、属性、云之家的值、当前系统的值、说明
 */
public class SyncReportEntry {

    private String operation;

    private String property;

    private String yzjValue;

    private String erpValue;

    private String note;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getYzjValue() {
        return yzjValue;
    }

    public void setYzjValue(String yzjValue) {
        this.yzjValue = yzjValue;
    }

    public String getErpValue() {
        return erpValue;
    }

    public void setErpValue(String erpValue) {
        this.erpValue = erpValue;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
