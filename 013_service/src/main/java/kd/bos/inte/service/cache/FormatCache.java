/*
 * Both public methods build the key from the same prefix plus the plan id and go through getCache.
 * getCache resolves the cache by the current request's account id on every call, so an entry put
 * under one account is looked up in that account's cache.
 */
package kd.bos.inte.service.cache;

import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/**
 * Keeps each format plan's format map in the account's local "inte" cache.
 */
public class FormatCache {

    /**
     * Plan 5 maps to the key "inte-format-plan-5", and a null plan id gives
     * "inte-format-plan-null".
     */
    private static final String FORMAT_PLAN_KEY = "inte-format-plan-";

    private FormatCache() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getFormatByPlanId(Long planId) {
        return (Map<String, List<String>>) getCache().get(FORMAT_PLAN_KEY + planId);
    }

    public static void putFormatByPlanId(Long planId, Map<String, List<String>> format) {
        getCache().put(FORMAT_PLAN_KEY + planId, format);
    }

    private static LocalMemoryCache getCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(60 * 60);
        info.setMaxMemSize(300);
        return CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "inte", info);
    }
}
