// Stand-in for the platform: hands out the host's shared caches by region and local caches by account and name.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
    private final TempFileCache tempFiles = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** isEventual: whether the region may lag behind writes; the host's caches never lag. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean isEventual) {
        return getDistributeSessionlessCache(region);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** Empties every cache. */
    public void clear() {
        regions.values().forEach(DistributeSessionlessCache::clear);
        locals.values().forEach(LocalMemoryCache::clear);
        tempFiles.clear();
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String name, CacheConfigInfo info) {
        return locals.computeIfAbsent(accountId + "/" + name, k -> new LocalMemoryCache(info));
    }
}
