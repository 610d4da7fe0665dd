// Stand-in for the platform: one row of a DataSet, its values read by column name (case-insensitive) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    private int index(String name) {
        int i = columns.indexOf(name.toUpperCase(Locale.ROOT));
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + columns);
        }
        return i;
    }

    public Object get(int index) {
        return values[index];
    }

    /** Whether the row has a column of that name. */
    public boolean hasColumn(String name) {
        return columns.indexOf(name.toUpperCase(Locale.ROOT)) >= 0;
    }

    public Object get(String name) {
        return values[index(name)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public String getString(int index) {
        return getString(columns.get(index));
    }

    public Long getLong(int index) {
        return getLong(columns.get(index));
    }

    public Integer getInteger(int index) {
        return getInteger(columns.get(index));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : new Date(((Date) v).getTime());
    }
}
