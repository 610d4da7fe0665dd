// Stand-in for the platform: collects rows and makes a data set of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataSetBuilder {
    private final List<String> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        for (String n : rowMeta.getFieldNames()) {
            columns.add(n.toUpperCase(Locale.ROOT));
        }
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(columns, rows);
    }
}
