/*
 * Counts the rows of a DataSet by iterating it to the end, then asks DB.genLongIds for that many
 * ids of the given table; the DataSet is exhausted afterwards.
 */
package kd.bos.permission.cache.util;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;

public class DataSetUtil {
    
    /**
     * 统计数据集行数，并为指定表生成相同数量的ID
     */
    public static long[] getIdsByDs(String tableName, DataSet ds) {
        AtomicLong atomicLong = new AtomicLong(0);
        while (ds.hasNext()) {
            ds.next();
            atomicLong.getAndIncrement();
        }
        long size = atomicLong.get();
        return DB.genLongIds(tableName, (int) size);
    }

}
