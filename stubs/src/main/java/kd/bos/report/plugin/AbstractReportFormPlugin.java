// Stand-in for the platform: the plugin of a report form: its events around the report list's query.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** When the report form opens: the query parameter's first values. */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** Before a query: false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** After a query: which columns of the rows may be sorted and filtered. */
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
    }
}
