// Stand-in for the platform: BeforeQueryOfExportEvent.
package kd.bos.form.events;

public class BeforeQueryOfExportEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private String selectFields;

    public BeforeQueryOfExportEvent(Object source, String selectFields) {
        super(source);
        this.selectFields = selectFields;
    }

    public String getSelectFields() { return selectFields; }

    private String orderBys;

    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
}
