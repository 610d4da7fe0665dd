// Stand-in for the platform: BeforeFilterF7SelectEvent.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A filter column of a list's filter panel is about to open its F7 list. */
public class BeforeFilterF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private String refEntityId;
    private String refPropKey;
    private List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }

    /** Parameters handed to the F7 list that opens. */
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    public java.util.Map<String, Object> getCustomParams() { return customParams; }
    public String getRefEntityId() { return refEntityId; }
    public void setRefEntityId(String refEntityId) { this.refEntityId = refEntityId; }
    public String getRefPropKey() { return refPropKey; }
    public void setRefPropKey(String refPropKey) { this.refPropKey = refPropKey; }
    public List<QFilter> getQfilters() { return qfilters; }

    /** One more filter on the F7 list's rows (kept with the others). */
    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            qfilters.add(filter);
        }
    }
    public void setQfilters(List<QFilter> qfilters) { this.qfilters = qfilters; }

    public void setCustomParams(java.util.Map<String, Object> params) {
        if (params != customParams) {
            customParams.clear();
            customParams.putAll(params);
        }
    }
}
