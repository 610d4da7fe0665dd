// Stand-in for the platform: login data kept in the host's distributed cache (region "login").
package kd.bos.login;

import java.util.Map;

import kd.bos.cache.CacheFactory;

public class CacheLoginData {
    private static final String REGION = "login";

    /** The cache type under which the yzj eid and integration key of an account are kept. */
    public static String getType4YzjEKey(String accountId) {
        return "yzj_ekey_" + accountId;
    }

    /** Every key and value cached under the type, or null when nothing is. */
    public static Map<String, String> getCache(String type) {
        Map<String, String> values = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).getAll(type);
        return values == null || values.isEmpty() ? null : values;
    }
}
