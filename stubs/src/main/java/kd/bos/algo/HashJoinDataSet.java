// Stand-in for the platform: the rows of a data set whose column value is in a hash table, with the chosen columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HashJoinDataSet {
    private final DataSet left;
    private final HashTable table;
    private final String field;
    private String[] leftFields;

    HashJoinDataSet(DataSet left, HashTable table, String field) {
        this.left = left;
        this.table = table;
        this.field = field;
    }

    public HashJoinDataSet selectLeftFields(String[] fields) {
        this.leftFields = fields;
        return this;
    }

    public DataSet finish() {
        List<String> columns = new ArrayList<>();
        for (String f : leftFields) {
            columns.add(f.trim().toUpperCase(Locale.ROOT));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : left) {
            if (table.contains(row.get(field))) {
                Object[] out = new Object[leftFields.length];
                for (int i = 0; i < out.length; i++) {
                    out[i] = row.get(leftFields[i].trim());
                }
                rows.add(out);
            }
        }
        return new DataSet(columns, rows);
    }
}
