// Stand-in for the platform: string checks of the ORM.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Null, or empty as text. */
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
