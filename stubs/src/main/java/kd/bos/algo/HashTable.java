// Stand-in for the platform: the distinct values of one column of a data set, for a hash join.
package kd.bos.algo;

import java.util.HashSet;
import java.util.Set;

public class HashTable {
    private final Set<String> keys = new HashSet<>();

    HashTable(DataSet ds, String field) {
        for (Row row : ds) {
            Object v = row.get(field);
            if (v != null) {
                keys.add(v.toString());
            }
        }
    }

    boolean contains(Object value) {
        return value != null && keys.contains(value.toString());
    }
}
