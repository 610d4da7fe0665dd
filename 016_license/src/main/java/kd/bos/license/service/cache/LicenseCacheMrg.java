package kd.bos.license.service.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * The licence caches of the current account in the shared "license" region: each cache is a type
 * (a map of keys to text values) named by one of the getType4... keys. A value that was read and
 * found empty is kept as the marker {@link #DATA_LOADED}, so isLoaded tells "never read" from "read",
 * and isData tells a real value from the marker.
 */
public class LicenseCacheMrg {

    /** Stored in place of a value when the source held nothing, so the source is not read again. */
    public static final String DATA_LOADED = "DATA_LOADED";

    /**
     * A single shared region holds the caches of all accounts. The account id inside each type
     * name keeps them apart.
     */
    private static final String REGION = "license";

    /** Every type this account has written, so clearAllCache can empty them all. */
    private static final Set<String> TYPES = ConcurrentHashMap.newKeySet();

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    private static String type(String name) {
        // For example, account "A1" and name "Group" give the type "lic_A1_Group".
        return "lic_" + RequestContext.get().getAccountId() + "_" + name;
    }

    public static String getType4Group() {
        return type("Group");
    }

    public static String getType4GroupByID() {
        return type("GroupByID");
    }

    public static String getType4CtrlGroup() {
        return type("CtrlGroup");
    }

    public static String getV4Type4CtrlGroup() {
        return type("V4CtrlGroup");
    }

    public static String getType4LicenseGroupConfig() {
        return type("LicenseGroupConfig");
    }

    public static String getV4Type4LicenseGroupConfig() {
        return type("V4LicenseGroupConfig");
    }

    public static String getType4UserLicenseGroups() {
        return type("UserLicenseGroups");
    }

    public static String getType4LicenseDetail() {
        return type("LicenseDetail");
    }

    public static String getType4LicenseExpireDate() {
        return type("LicenseExpireDate");
    }

    public static String getType4LicenseModules() {
        return type("LicenseModules");
    }

    public static String getType4UploadRegUserProgress() {
        return type("UploadRegUserProgress");
    }

    public static String getType4IsCtrlAmount() {
        return type("IsCtrlAmount");
    }

    public static String getType4ProductInstance() {
        return type("ProductInstance");
    }

    public static String getType4ModeType() {
        return type("ModeType");
    }

    public static String getType4AvailableApp() {
        return type("AvailableApp");
    }

    public static String getType4CheckCode() {
        return type("CheckCode");
    }

    public static String getType4isTemporaryLicense() {
        return type("isTemporaryLicense");
    }

    /** All keys and values of a type; empty when nothing is cached. */
    public static Map<String, String> getCache(String type) {
        return cache().getAll(type);
    }

    public static String getCache(String type, String key) {
        Object value = cache().get(type, key);
        // Values come back as text. Null means the key was never read, which is different from the
        // DATA_LOADED marker.
        return value == null ? null : value.toString();
    }

    public static void putCache(String type, String key, String value) {
        // The type is recorded before the write, so clearAllCache can reach it.
        TYPES.add(type);
        cache().put(type, key, value);
    }

    public static void putCache(String type, Map<String, String> values) {
        TYPES.add(type);
        cache().put(type, values);
    }

    public static void clearCache(String type) {
        cache().removeType(type);
    }

    public static void clearCache(String type, String key) {
        cache().remove(type, key);
    }

    /** Empties every licence cache of the current account. */
    public static void clearAllCache() {
        // The prefix is "lic_<account>_", which only matches the current account's types.
        String prefix = type("");
        for (String type : TYPES) {
            // Types of other accounts are left alone. Types without the "lic_" prefix are removed
            // for every account.
            if (type.startsWith(prefix) || !type.startsWith("lic_")) {
                cache().removeType(type);
            }
        }
    }

    /** Whether the value was read into the cache at all (a value or the empty marker). */
    public static boolean isLoaded(String value) {
        return value != null;
    }

    /** Whether the cached value is data, not the marker of an empty source. */
    public static boolean isData(String value) {
        // A stored text equal to "DATA_LOADED" counts as no data.
        return value != null && !DATA_LOADED.equals(value);
    }
}
