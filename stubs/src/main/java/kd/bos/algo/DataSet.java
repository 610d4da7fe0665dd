// Stand-in for the platform: the rows of a query, held in memory and read one by one.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    protected final List<String> columns;
    protected final List<Object[]> data;
    private int position;

    public DataSet(List<String> columns, List<Object[]> data) {
        this.columns = columns;
        this.data = data;
    }

    /** Reads every row of a result set; column names by their label, upper case. */
    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnLabel(i).toUpperCase(Locale.ROOT));
        }
        List<Object[]> data = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
                if (row[i] instanceof java.sql.Clob) {
                    row[i] = rs.getString(i + 1);
                }
            }
            data.add(row);
        }
        return new DataSet(columns, data);
    }

    @Override
    public boolean hasNext() {
        return position < data.size();
    }

    @Override
    public Row next() {
        return new Row(columns, data.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public void close() {
        position = data.size();
    }

    /** The columns by name (the host's data sets keep their values untyped). */
    public RowMeta getRowMeta() {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i), new DataType("Object"));
        }
        return new RowMeta(fields);
    }

    /** A data set of the rows not read yet; this one is left as it is. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(columns), new ArrayList<>(data.subList(position, data.size())));
    }

    /** The rows for which the condition holds (as filter). */
    public DataSet where(String expression) {
        return filter(expression);
    }

    /** The rows for which the condition (over the column names) holds; evaluated by the host's database. */
    public DataSet filter(String expression) {
        // the platform's expression operators as SQL: == null, != null, ==, &&, ||
        expression = expression.replaceAll("!=\\s*null\\b", " IS NOT NULL").replaceAll("==\\s*null\\b", " IS NULL")
                .replace("==", "=").replace("&&", " AND ").replace("||", " OR ");
        List<Object[]> rest = new ArrayList<>(data.subList(position, data.size()));
        position = data.size();
        if (rest.isEmpty()) {
            return new DataSet(new ArrayList<>(columns), rest);
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM (VALUES ");
        List<Object> params = new ArrayList<>();
        for (int r = 0; r < rest.size(); r++) {
            sql.append(r == 0 ? "(" : ", (");
            for (int c = 0; c < columns.size(); c++) {
                sql.append(c == 0 ? "CAST(? AS VARCHAR)" : ", CAST(? AS VARCHAR)");
                Object v = rest.get(r)[c];
                params.add(v == null ? null : v.toString());
            }
            sql.append(')');
        }
        sql.append(") AS T(");
        for (int c = 0; c < columns.size(); c++) {
            sql.append(c == 0 ? "" : ", ").append('"').append(columns.get(c)).append('"');
        }
        // the data set expression language (a == null, a != null, ==, &&, ||) as SQL
        String condition = expression.replaceAll("([\\w.]+)\\s*==\\s*null\\b", "$1 IS NULL")
                .replaceAll("([\\w.]+)\\s*!=\\s*null\\b", "$1 IS NOT NULL")
                .replace("==", "=").replace("&&", " AND ").replace("||", " OR ");
        sql.append(") WHERE ").append(condition);
        return kd.bos.db.DB.queryDataSet("DataSet.filter", kd.bos.db.DBRoute.base, sql.toString(), params.toArray());
    }

    /** The values of the column, for a hash join; reads the rest of this data set. */
    public HashTable toHashTable(String field) {
        return new HashTable(this, field);
    }

    /** The rows whose column value is in the hash table. */
    public HashJoinDataSet hashJoin(HashTable table, String field) {
        return new HashJoinDataSet(this, table, field);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public GroupbyDataSet groupBy(String[] fields) { return new GroupbyDataSet(copy(), fields); }
    /** The rows not read yet of this data set followed by those of the other (matched by position, this one's column names). */
    public DataSet union(DataSet other) {
        List<Object[]> rows = new ArrayList<>(data.subList(position, data.size()));
        position = data.size();
        rows.addAll(other.data.subList(other.position, other.data.size()));
        other.position = other.data.size();
        return new DataSet(new ArrayList<>(columns), rows);
    }

    /** The chosen columns ("name" or "name as alias"; a quoted text is a constant) of the rows not read yet, as a new data set; this one is left as it is. */
    public DataSet select(String[] fields) {
        List<String> cols = new ArrayList<>();
        int[] from = new int[fields.length];
        String[] constants = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+", 2);
            String name = parts[0].trim();
            cols.add((parts.length > 1 ? parts[1].trim() : name).toUpperCase(Locale.ROOT));
            from[i] = columns.indexOf(name.toUpperCase(Locale.ROOT));
            if (from[i] < 0 && name.length() > 1 && name.startsWith("'") && name.endsWith("'")) {
                constants[i] = name.substring(1, name.length() - 1);
            } else if (from[i] < 0) {
                throw new IllegalArgumentException("no column " + name + " in " + columns);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : data.subList(position, data.size())) {
            Object[] out = new Object[fields.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = from[i] < 0 ? constants[i] : row[from[i]];
            }
            rows.add(out);
        }
        return new DataSet(cols, rows);
    }

    /** The rows not read yet of this data set followed by those of the others. */
    public DataSet union(DataSet[] others) {
        DataSet all = this;
        for (DataSet other : others) {
            all = all.union(other);
        }
        return all;
    }

    /** The rows not read yet with one more column: the expression (over the column names, e.g. a text constant) as alias; evaluated by the host's database. */
    public DataSet addField(String expression, String alias) {
        List<Object[]> rest = new ArrayList<>(data.subList(position, data.size()));
        position = data.size();
        List<String> cols = new ArrayList<>(columns);
        cols.add(alias.toUpperCase(Locale.ROOT));
        if (rest.isEmpty()) {
            return new DataSet(cols, rest);
        }
        StringBuilder sql = new StringBuilder("SELECT T.*, ").append(expression).append(" FROM (VALUES ");
        List<Object> params = new ArrayList<>();
        for (int r = 0; r < rest.size(); r++) {
            sql.append(r == 0 ? "(" : ", (");
            for (int c = 0; c < columns.size(); c++) {
                sql.append(c == 0 ? "?" : ", ?");
                params.add(rest.get(r)[c]);
            }
            sql.append(')');
        }
        sql.append(") AS T(");
        for (int c = 0; c < columns.size(); c++) {
            sql.append(c == 0 ? "" : ", ").append('"').append(columns.get(c)).append('"');
        }
        sql.append(')');
        DataSet added = kd.bos.db.DB.queryDataSet("DataSet.addField", kd.bos.db.DBRoute.base, sql.toString(), params.toArray());
        return new DataSet(cols, added.data);
    }

    /** The rows not read yet, sorted by the columns ("name", "name asc" or "name desc"; nulls first). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Object[]> rows = new ArrayList<>(data.subList(position, data.size()));
        position = data.size();
        java.util.Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int found = -1;
            for (int k = 0; k < columns.size() && found < 0; k++) {
                found = columns.get(k).equalsIgnoreCase(parts[0]) ? k : -1;
            }
            final int c = found;
            if (c < 0) {
                throw new IllegalArgumentException("no column " + parts[0]);
            }
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            java.util.Comparator<Object[]> one = (a, b) -> {
                Object x = a[c];
                Object y = b[c];
                int r = x == null ? (y == null ? 0 : -1) : y == null ? 1
                        : (x instanceof Comparable && x.getClass() == y.getClass()) ? ((Comparable) x).compareTo(y)
                        : x.toString().compareTo(y.toString());
                return desc ? -r : r;
            };
            order = order.thenComparing(one);
        }
        rows.sort(order);
        return new DataSet(new ArrayList<>(columns), rows);
    }
}
