package kd.bos.inte.service.cache;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;

public class InteCacheMrg {
    private static final String INTE_REGION = "INTE";

    private InteCacheMrg() {
    }

    /**
     * The constant cache.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("INTE");

    /**
     * The constant INTE.
     */
    private static final String INTE = "INTE_";

    /**
     * The constant SYS_TIMEZONE.
     */
    public static final String SYS_TIMEZONE = INTE + "SYS_TIMEZONE";

    /**
     * The constant USER_TIMEZONE.
     */
    public static final String USER_TIMEZONE = INTE + "USER_TIMEZONE";

    /**
     * The constant ORG_TIMEZONE.
     */
    public static final String ORG_TIMEZONE = INTE + "ORG_TIMEZONE";

    /**
     * The constant BIZ_ORG_TIMEZONE.
     */
    public static final String BIZ_ORG_TIMEZONE = INTE + "BIZ_ORG_TIMEZONE";

    /**
     * The constant DATA_LOADED.
     */
    public static final String DATA_LOADED = "DATA_LOADED";

    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        // Throws rather than building a type name with an empty tenant suffix, which would mix
        // data across tenants.
        if (acctId == null || acctId.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前租户为空.", "InteCacheMrg_0", "bos-mservice-int", new Object[0]));
        } else {
            return acctId;
        }
    }

    public static String getType4SysTimeZone() {
        // The type name includes the tenant, e.g. tenant "a1" gives "INTE_SYS_TIMEZONE_a1", so
        // tenants sharing the INTE region never see each other's entries.
        return SYS_TIMEZONE + "_" + getAcctId();
    }

    public static String getType4UserTimeZone() {
        return USER_TIMEZONE + "_" + getAcctId();
    }

    public static String getType4OrgTimeZone() {
        return ORG_TIMEZONE + "_" + getAcctId();
    }

    /**
     * Clear all cache.
     */
    public static void clearAllCache() {
        // Only the system timezone type of the current tenant is removed; user and org entries are
        // left in place.
        cache.removeType(getType4SysTimeZone());
    }

    /**
     * Clear cache.
     *
     * @param type the type
     */
    public static void clearCache(String type) {
        cache.removeType(type);
    }

    /**
     * Clear cache.
     *
     * @param type the type
     * @param key  the key
     */
    public static void clearCache(String type, String key) {
        cache.remove(type, key);
    }

    public static void clearCacheWithPrefix(String type, String keyPrefix) {
        // Reads the whole type into memory to find matching keys, so the cost grows with the
        // number of entries in the type.
        Map<String, String> kvs = cache.getAll(type);
        if (kvs != null && kvs.size() > 0) {
            // Sized for the worst case of every key matching; only the first i slots are filled
            // and passed on.
            String[] keys = new String[kvs.size()];
            int i = 0;

            for (String key : kvs.keySet()) {
                // Matching is case-sensitive, and an empty prefix matches every key in the type.
                if (key.startsWith(keyPrefix)) {
                    keys[i++] = key;
                }
            }

            // When nothing matches, an empty key array is still passed to remove.
            cache.remove(type, Arrays.copyOf(keys, i));
        }

    }

    /**
     * Gets cache.
     *
     * @param type the type
     * @param key  the key
     * @return the cache
     */
    public static String getCache(String type, String key) {
        return (String) cache.get(type, key);
    }

    /**
     * Put cache.
     *
     * @param type  the type
     * @param key   the key
     * @param value the value
     */
    public static void putCache(String type, String key, String value) {
        cache.put(type, key, value);
    }

    /**
     * Put cache.
     *
     * @param type     the type
     * @param key      the key
     * @param value    the value
     * @param timeout  the timeout
     * @param timeUnit the time unit
     */
    public static void putCache(String type, String key, String value, int timeout, TimeUnit timeUnit) {
        cache.put(type, key, value, timeout, timeUnit);
    }

    /**
     * Put cache.
     *
     * @param type   the type
     * @param values the values
     */
    public static void putCache(String type, Map<String, String> values) {
        cache.put(type, values);
    }

    /**
     * Gets cache.
     *
     * @param type the type
     * @return the cache
     */
    public static Map<String, String> getCache(String type) {
        return cache.getAll(type);
    }

    /**
     * Loaded.
     *
     * @param type the type
     * @param key  the key
     */
    public static void loaded(String type, String key) {
        // Stores a marker instead of data so a later read can tell the key was looked up even when
        // nothing was found; isData treats this value as not data.
        cache.put(type, key, "DATA_LOADED");
    }

    /**
     * Is data boolean.
     *
     * @param value the value
     * @return the boolean
     */
    public static boolean isData(String value) {
        if (value != null && value.length() != 0) {
            // A real value equal to the marker text would be read as "loaded, no data".
            return !value.equals("DATA_LOADED");
        } else {
            return false;
        }
    }

    /**
     * Is loaded boolean.
     *
     * @param value the value
     * @return the boolean
     */
    public static boolean isLoaded(String value) {
        // True for any non-empty value, including the DATA_LOADED marker.
        return value != null && value.length() != 0;
    }
}
