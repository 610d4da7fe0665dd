// Stand-in for the platform: AfterQueryOfExportEvent.
package kd.bos.form.events;

public class AfterQueryOfExportEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private kd.bos.dataentity.entity.DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(Object source, kd.bos.dataentity.entity.DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public kd.bos.dataentity.entity.DynamicObject[] getQueryValues() { return queryValues; }

    private boolean customOrder;

    /** The plugin has ordered the rows itself. */
    public void setCustomOrder(boolean customOrder) { this.customOrder = customOrder; }

    public boolean isCustomOrder() { return customOrder; }
    public void setQueryValues(kd.bos.dataentity.entity.DynamicObject[] queryValues) { this.queryValues = queryValues; }
}
