// Stand-in for the platform: hands out the host's shared caches by region and local caches by account and name.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** Empties every cache. */
    public void clear() {
        regions.values().forEach(DistributeSessionlessCache::clear);
        locals.values().forEach(LocalMemoryCache::clear);
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String name, CacheConfigInfo info) {
        return locals.computeIfAbsent(accountId + "/" + name, k -> new LocalMemoryCache(info));
    }
}
