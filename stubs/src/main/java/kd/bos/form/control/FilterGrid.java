// Stand-in for the platform: a grid of filter rows over an entity's fields.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setFilterColumns(List<Map<String, Object>> filterColumns) { this.filterColumns = filterColumns; }
    public List<Map<String, Object>> getFilterColumns() { return filterColumns; }

    /** Shows the condition (none clears the grid). */
    public void SetValue(FilterCondition filterCondition) { state.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition; }

    public FilterGridState getFilterGridState() { return state; }

    @Override
    public String describe() {
        return entityNumber + " " + state.filterCondition.getFilterRow().size() + " rows";
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() { return filterCondition; }
    }
}
