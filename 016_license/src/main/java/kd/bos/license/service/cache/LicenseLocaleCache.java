package kd.bos.license.service.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/**
 * The licence values this node keeps in its own memory for the current account (such as the
 * product info); removing one makes the next reader load it again.
 */
public class LicenseLocaleCache {

    private static LocalMemoryCache cache() {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(3600);
        // There is one local cache per account id, named "licenselocale". Each call passes a new
        // config with timeout 3600.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(),
                "licenselocale", info);
    }

    public static void remove(String key) {
        // This removes the entry only from this node's memory.
        cache().remove(key);
    }
}
