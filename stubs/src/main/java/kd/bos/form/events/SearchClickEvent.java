// Stand-in for the platform: SearchClickEvent.
package kd.bos.form.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A search in a list's filter panel: the values of its common, fast and custom filters. */
public class SearchClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> currentCommonFilter = new HashMap<>();
    private final Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public Map<String, List<Object>> getCurrentCommonFilter() { return currentCommonFilter; }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }

    /** The first value chosen for a common filter field, or null. */
    public Object getFilterValue(String fieldName) {
        List<Object> v = currentCommonFilter.get(fieldName);
        return v == null || v.isEmpty() ? null : v.get(0);
    }
}
