// Stand-in for the platform: runs SQL with its parameters on the host's H2 database, inside the thread's transaction when there is one.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.host.Database;

/**
 * Each method here ignores its route and algo key, unlike the platform, where the route chooses
 * the data source; the work runs on the thread's transaction connection when there is one,
 * otherwise on a connection opened and closed for that one call, and checked failures come out as
 * IllegalStateException.
 */
public final class DB {
    private DB() {
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T withConnection(Work<T> work) {
        Connection tx = Database.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = Database.open()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        ps.setQueryTimeout(kd.bos.xdb.QueryTimeout.current());
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof kd.bos.dataentity.SqlParameter) {
                p = ((kd.bos.dataentity.SqlParameter) p).getValue();
            }
            if (p instanceof Character || p instanceof Enum) {
                // a character, or a constant such as the language: its text
                p = p.toString();
            } else if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            } else if (p instanceof kd.bos.dataentity.entity.DynamicObject) {
                // a reference's value (base data): its id
                p = ((kd.bos.dataentity.entity.DynamicObject) p).getPkValue();
            } else if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    private static final java.util.regex.Pattern TOP_OFFSET =
            java.util.regex.Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$");

    private static final java.util.regex.Pattern TS_ESCAPE = java.util.regex.Pattern.compile("\\{ts\\s*'([^']*)'\\s*\\}");

    /** The platform's "select top n, m …" (n rows after the first m) and its {ts'…'} timestamps in H2's words; other SQL as written. */
    private static String dialect(String sql) {
        sql = TS_ESCAPE.matcher(sql).replaceAll("TIMESTAMP '$1'");
        java.util.regex.Matcher m = TOP_OFFSET.matcher(sql);
        return m.matches() ? "select " + m.group(3) + " offset " + m.group(2) + " rows fetch next " + m.group(1) + " rows only" : sql;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(dialect(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    /** The host's database is H2. */
    public static DBType getDBType(DBRoute route) {
        // A fixed value in this stub whatever the route; the platform reports the type of the
        // database the route actually reaches.
        return DBType.H2;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(dialect(sql))) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return withConnection(c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, table.toUpperCase(Locale.ROOT), null)) {
                return rs.next();
            }
        });
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return withConnection(c -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME"));
                }
            }
            return names;
        });
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return withConnection(c -> {
            List<String> names = new ArrayList<>();
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getPrimaryKeys(null, null, table.toUpperCase(Locale.ROOT))) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME"));
                }
            }
            return names;
        });
    }

    /** A new id from the host's sequence. */
    public static long genGlobalLongId() {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT NEXT VALUE FOR kd_host_id");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }

    /** The rows of a query, read into memory. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, kd.bos.algo.DataSet::of);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    /** A new id from the host's sequence, for a row of the table. */
    public static long genLongId(String table) {
        return genGlobalLongId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /** A timeout for the thread's statements until the returned handle is closed. */
    public static kd.bos.xdb.QueryTimeout timeout(int seconds) {
        return new kd.bos.xdb.QueryTimeout(seconds);
    }

    public static String genStringId(String table) {
        return String.valueOf(genGlobalLongId());
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(table);
        }
        return ids;
    }
}
