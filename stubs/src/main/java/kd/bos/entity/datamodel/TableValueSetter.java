// Stand-in for the platform: values for new entry rows, by field (a column of values) or by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();
    private final List<String> fields = new ArrayList<>();
    private int rows;

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    /** A field and its values, one a row. */
    public TableValueSetter addField(String field, Object... values) {
        if (!fields.contains(field)) {
            fields.add(field);
            columns.put(field, new ArrayList<>());
        }
        for (Object v : values) {
            columns.get(field).add(v);
        }
        rows = Math.max(rows, columns.get(field).size());
        return this;
    }

    /** A row: one value for each field, in the order the fields were added. */
    public TableValueSetter addRow(Object... values) {
        for (int i = 0; i < fields.size(); i++) {
            columns.get(fields.get(i)).add(i < values.length ? values[i] : null);
        }
        rows++;
        return this;
    }

    public int getCount() { return rows; }
    public List<String> getFields() { return fields; }

    public Object get(String field, int row) {
        List<Object> values = columns.get(field);
        return values == null || row >= values.size() ? null : values.get(row);
    }
}
