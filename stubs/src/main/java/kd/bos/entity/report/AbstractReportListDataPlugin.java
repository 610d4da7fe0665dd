// Stand-in for the platform: the data plugin of a report list: it gives the rows for the report form's filter.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    /** The rows of the report for the query parameter (and the object the list was opened with, or null). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
