// Stand-in for the platform: new ids from the host's sequence.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }

    public static long genLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }
}
