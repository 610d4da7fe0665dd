// Stand-in for the platform: the user cache — a user's main org, kept in the host's shared cache.
package kd.bos.user.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class UserCache {
    private static final String TYPE = "usermainorg";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_user");
    }

    /** The cached main org of the user, or null. */
    public static String getUserMainOrgId(String userId) {
        return cache().get(TYPE, userId);
    }

    public static void updateUserMainOrgIdCache(String userId, String orgId) {
        cache().put(TYPE, userId, orgId);
    }
}
