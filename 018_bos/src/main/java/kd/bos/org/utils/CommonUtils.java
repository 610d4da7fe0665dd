/*
 * Static helper that holds a deprecated application-id lookup, which returns null.
 */
package kd.bos.org.utils;

public class CommonUtils {
    /**
     * 获取B应用Id
     */
    @Deprecated
    public static String getBizAppId(String objnum) {
        return null;
    }
}
