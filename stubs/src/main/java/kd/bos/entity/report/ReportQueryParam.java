// Stand-in for the platform: what a report's query is asked with: the filter of the report form and the sort chosen.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();
    private String sortInfo;

    public FilterInfo getFilter() { return filter; }
    public void setFilter(FilterInfo filter) { this.filter = filter; }
    /** The column the user sorted the list by ("<column> asc|desc"), or null. */
    public String getSortInfo() { return sortInfo; }
    public void setSortInfo(String sortInfo) { this.sortInfo = sortInfo; }
}
