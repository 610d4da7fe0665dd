// Stand-in for the platform: two data sets joined on equal column values (inner or left), with the chosen columns of each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields == null ? new String[0] : leftFields;
        this.rightFields = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    private static String key(Object v) {
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? null : v.toString();
    }

    private boolean matches(Row l, Row r) {
        for (String[] c : on) {
            String a = key(l.get(c[0]));
            if (a == null || !Objects.equals(a, key(r.get(c[1])))) {
                return false;
            }
        }
        return true;
    }

    public DataSet finish() {
        List<String> columns = new ArrayList<>();
        for (String f : leftFields) {
            columns.add(field(f)[1].toUpperCase(Locale.ROOT));
        }
        for (String f : rightFields) {
            columns.add(field(f)[1].toUpperCase(Locale.ROOT));
        }
        List<Row> rightRows = new ArrayList<>();
        for (Row r : right) {
            rightRows.add(r);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row l : left) {
            boolean any = false;
            for (Row r : rightRows) {
                if (matches(l, r)) {
                    any = true;
                    rows.add(row(l, r));
                }
            }
            // RIGHT and FULL add only matched pairs here, as INNER does; a right or full join also
            // keeps the right rows that match nothing.
            if (!any && type == JoinType.LEFT) {
                rows.add(row(l, null));
            }
        }
        return new DataSet(columns, rows);
    }

    /** A selected field "name" or "name as alias": the column read and the column's name in the result. */
    private static String[] field(String f) {
        String[] parts = f.trim().split("(?i)\\s+as\\s+", 2);
        return new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()};
    }

    private Object[] row(Row l, Row r) {
        Object[] out = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            // one select list may name columns of either side
            String name = field(leftFields[i])[0];
            if (name.length() > 1 && name.startsWith("'") && name.endsWith("'")) {
                // a text constant
                out[i] = name.substring(1, name.length() - 1);
                continue;
            }
            out[i] = l.hasColumn(name) || r == null || !r.hasColumn(name) ? (l.hasColumn(name) ? l.get(name) : null) : r.get(name);
        }
        for (int i = 0; i < rightFields.length; i++) {
            out[leftFields.length + i] = r == null ? null : r.get(field(rightFields[i])[0]);
        }
        return out;
    }
}
