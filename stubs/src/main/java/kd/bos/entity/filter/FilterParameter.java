// Stand-in for the platform: the filter a list is queried with — one filter and a list of more.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public FilterParameter() {
    }

    public FilterParameter(FilterParameter other) {
        this.filter = other.filter;
        this.qFilters = new ArrayList<>(other.qFilters);
    }

    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
    /** The filter given in its serialized form (QFilter.toSerializedString); blank means none. */
    public void setQFilter(String serializedFilter) {
        this.filter = serializedFilter == null || serializedFilter.trim().isEmpty() ? null : QFilter.fromSerializedString(serializedFilter);
    }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
}
