// Stand-in for the platform: SetFilterEvent.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A filter column or F7 field asks for the filter of its choices. */
public class SetFilterEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<Object> basedataCoreQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public List<Object> getBasedataCoreQFilters() { return basedataCoreQFilters; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setBasedataCoreQFilters(List basedataCoreQFilters) { this.basedataCoreQFilters = basedataCoreQFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    private final List<QFilter> customQFilters = new ArrayList<>();

    /** Adds a filter of the plugin's own to the list's. */
    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
