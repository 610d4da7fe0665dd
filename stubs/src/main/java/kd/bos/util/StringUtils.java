// Stand-in for the platform: text checks.
package kd.bos.util;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getEmpty() {
        return "";
    }

    /** True for a text that is neither null nor blank. */
    public static boolean isNotNull(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
