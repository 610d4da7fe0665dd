// Stand-in for the platform: the list of a report form: the rows its data plugin gives for the form's filter fields.
package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportList extends Control {
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<SortAndFilterEvent> columns = new ArrayList<>();
    private boolean queried;

    /** The rows of the last query: column (lower case) -> value. */
    public List<Map<String, Object>> getRows() { return rows; }

    /** The columns of the last query, with whether the plugins let them be sorted and filtered. */
    public List<SortAndFilterEvent> getColumns() { return columns; }

    private AbstractFormView view() {
        return (AbstractFormView) getView();
    }

    /** The report form opened: its plugins give the query parameter's first values. */
    public void open() {
        for (IFormPlugin p : view().getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).initDefaultQueryParam(queryParam);
            }
        }
    }

    /** A search: the filter fields into the query parameter; when every plugin passes it, the data plugin's rows. */
    public void search() {
        FilterInfo filter = new FilterInfo();
        DynamicObject data = view().getModel().getDataEntity();
        for (DynamicProperty p : data.getDataEntityType().getProperties()) {
            Object value = data.get(p.getName());
            if (p.getKind() == DynamicProperty.Kind.MULTIREF && value != null) {
                // the picked objects themselves
                DynamicObjectCollection picked = new DynamicObjectCollection();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    if (item.get("fbasedataid") != null) {
                        picked.add((DynamicObject) item.get("fbasedataid"));
                    }
                }
                value = picked;
            }
            filter.addFilterItem(p.getName(), value);
        }
        // the column-head filters stay on the list
        filter.getHeadFilters().addAll(queryParam.getFilter().getHeadFilters());
        queryParam.setFilter(filter);
        for (IFormPlugin p : view().getPlugins()) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                return;
            }
        }
        String cls = view().getDef().controlPlugins.get(getKey().toLowerCase(Locale.ROOT));
        if (cls == null) {
            throw new IllegalStateException("report list " + getKey() + " has no data plugin");
        }
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) kd.bos.host.Registry.create(cls);
        DataSet result;
        try {
            result = plugin.query(queryParam, null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        rows.clear();
        columns.clear();
        queried = true;
        if (result == null) {
            return;
        }
        if (queryParam.getSortInfo() != null) {
            // the list shows its rows in the order the user chose
            result = result.orderBy(new String[] {queryParam.getSortInfo()});
        }
        for (String name : result.getRowMeta().getFieldNames()) {
            columns.add(new SortAndFilterEvent(name.toLowerCase(Locale.ROOT)));
        }
        for (Row row : result) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                values.put(columns.get(i).getColumnName(), row.get(i));
            }
            rows.add(values);
        }
        for (IFormPlugin p : view().getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).setSortAndFilter(columns);
            }
        }
    }

    /** The user sorts the list by a sortable column, ascending or descending: the query runs again with that sort. */
    public void sort(String column, boolean desc) {
        column(column, true);
        queryParam.setSortInfo(column + (desc ? " desc" : " asc"));
        search();
    }

    /** The user filters the list by a value of a filterable column (its head filter, replacing the column's earlier one): the query runs again. */
    public void filter(String column, Object value) {
        column(column, false);
        queryParam.getFilter().getHeadFilters().removeIf(f -> f.getProperty().equalsIgnoreCase(column));
        queryParam.getFilter().getHeadFilters().add(new kd.bos.orm.query.QFilter(column, "=", value));
        search();
    }

    private void column(String name, boolean sort) {
        if (columns.stream().noneMatch(c -> c.getColumnName().equalsIgnoreCase(name) && (sort ? c.isSort() : c.isFilter()))) {
            throw new IllegalArgumentException(getKey() + " cannot be " + (sort ? "sorted" : "filtered") + " by " + name);
        }
    }

    @Override
    public String describe() {
        if (!queried) {
            return null;
        }
        StringBuilder sb = new StringBuilder(rows.size() + " row(s); sort and filter on");
        for (SortAndFilterEvent c : columns) {
            if (c.isSort() || c.isFilter()) {
                sb.append(' ').append(c.getColumnName());
            }
        }
        for (Map<String, Object> row : rows) {
            sb.append("\n    ").append(JSON.toJSONString(row));
        }
        return sb.toString();
    }
}
