// Stand-in for the platform: rows of an SQL query on a database route, with the columns the row meta names.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput implements Input {
    private final String algoKey;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    /** The query's rows, their columns by position named as the row meta says. */
    @Override
    public DataSet read() {
        DataSet rows = DB.queryDataSet(algoKey, DBRoute.of(routeKey), sql, params);
        List<String> columns = new ArrayList<>();
        for (String name : rowMeta.getFieldNames()) {
            columns.add(name.toUpperCase(Locale.ROOT));
        }
        List<Object[]> data = new ArrayList<>();
        for (kd.bos.algo.Row row : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            data.add(values);
        }
        return new DataSet(columns, data);
    }
}
