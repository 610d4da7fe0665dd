// Stand-in for the platform: the values of a report form's filter fields (a picked reference as its object, picked multi-references as their objects, nothing picked as null) and the list's column-head filters.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    /** Sets a filter field's value; an empty collection or text counts as nothing picked. */
    public void addFilterItem(String key, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty() || "".equals(value)) {
            value = null;
        }
        values.put(key.toLowerCase(Locale.ROOT), value);
    }

    public Object getValue(String key) {
        return values.get(key.toLowerCase(Locale.ROOT));
    }

    public String getString(String key) {
        Object v = getValue(key);
        return v == null ? null : v.toString();
    }

    /** A number, or the id of a picked reference; 0 when nothing is set. */
    public long getLong(String key) {
        Object v = getValue(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) getValue(key);
    }

    /** The filters set on the report list's column heads. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
