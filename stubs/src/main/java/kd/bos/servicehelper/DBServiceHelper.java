// Stand-in for the platform: new ids from the host's sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }
}
