// Stand-in for the platform: BeforeF7SelectEvent.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

/** An F7 field is about to open its list to pick a value. */
public class BeforeF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final ListShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() { return property; }
    public ListShowParameter getFormShowParameter() { return formShowParameter; }
    /** The field's value before the pick. */
    private Object originalValue;

    public Object getOriginalValue() { return originalValue; }
    public void setOriginalValue(Object originalValue) { this.originalValue = originalValue; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }

    /** Filters added to the list the F7 shows. */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() { return formShowParameter.getListFilterParameter().getQFilters(); }

    /** One more filter on the list the F7 shows. */
    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) { getCustomQFilters().add(filter); }
}
