// Stand-in for the platform: a data set being grouped by some columns; finish gives one row per distinct group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupBy;

    public GroupbyDataSet(DataSet source, String[] groupBy) {
        this.source = source;
        this.groupBy = groupBy;
    }

    /** The distinct groups, in the order first met; the columns are the group columns. */
    public DataSet finish() {
        List<String> cols = new ArrayList<>();
        int[] idx = new int[groupBy.length];
        for (int i = 0; i < groupBy.length; i++) {
            cols.add(groupBy[i].toUpperCase(Locale.ROOT));
            idx[i] = indexOf(source.columns, groupBy[i]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.data) {
            Object[] g = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                g[i] = idx[i] < 0 ? null : row[idx[i]];
            }
            groups.putIfAbsent(Arrays.asList(g), g);
        }
        return new DataSet(cols, new ArrayList<>(groups.values()));
    }

    private static int indexOf(List<String> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
