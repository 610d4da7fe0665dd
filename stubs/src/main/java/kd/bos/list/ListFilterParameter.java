// Stand-in for the platform: the filters a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters;
    private String orderBy;

    public ListFilterParameter() {
        this(null, null);
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
    }

    /** The fields the list shows, its filters and its order. */
    public ListFilterParameter(List<String> selectFields, List<QFilter> qFilters, String orderBy) {
        this(qFilters == null ? null : new ArrayList<>(qFilters), orderBy);
        this.selectFields = selectFields;
    }

    private List<String> selectFields;

    public List<String> getSelectFields() { return selectFields; }

    public List<QFilter> getQFilters() { return qFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    /** One more filter on the list. */
    public void setFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    /** The list's filters, replacing those it had. */
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }
}
