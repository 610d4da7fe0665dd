/*
 * Static helpers over BaseDataCtrlCache. They turn type names into cache types, put values, and
 * remove them by one key, several keys, a key prefix or a whole type. They also tell a loaded but
 * empty value from real data and hand out an account-scoped local memory cache for control
 * strategies. A null value means not yet loaded and BaseDataCtrlCache.DATA_LOADED marks a load
 * that found nothing, so callers check isData before treating a value as data.
 */
package kd.bos.basedata.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/**
 * 基础资料管控缓存管理：按类型清除缓存（单个key或key前缀），过滤条件缓存的状态判断，
 * 以及本地的管控策略缓存（实体_创建组织 -> 管控策略）。
 */
public class BaseDataCtrlCacheMrg {

    /**
     * Used both as the local cache name and as the type name behind getType4CtrlStrgy, so both
     * share one string.
     */
    private static final String LOCAL_CTRL_CACHE = "BaseDataCtrlStrategy";

    /**
     * Handed to the local cache's CacheConfigInfo as its timeout.
     */
    private static final int LOCAL_CTRL_CACHE_TIMEOUT = 300;

    /**
     * Private constructor, because every member is static.
     */
    private BaseDataCtrlCacheMrg() {
    }

    /**
     * 组织可用数据过滤条件的缓存类型
     */
    public static String getType4BaseDataFilter() {
        return BaseDataCtrlCache.getType(BaseDataCtrlCache.TYPE_BASEDATA_FILTER);
    }

    /**
     * 管控策略的缓存类型
     */
    public static String getType4CtrlStrgy() {
        return BaseDataCtrlCache.getType(LOCAL_CTRL_CACHE);
    }

    /**
     * 管控插件的缓存类型
     */
    public static String getType4BaseDataCtrlPlugin() {
        return BaseDataCtrlCache.getType(BaseDataCtrlCache.TYPE_BASEDATA_CTRL_PLUGIN);
    }

    public static void putCache(String type, String key, String value) {
        BaseDataCtrlCache.getCache().put(type, key, value);
    }

    /**
     * 清除某类型下的全部缓存
     */
    public static void clearCache(String type) {
        BaseDataCtrlCache.getCache().removeType(type);
    }

    /**
     * 清除某类型下的多个缓存
     */
    public static void clearCache(String type, String[] keys) {
        BaseDataCtrlCache.getCache().remove(type, keys);
    }

    /**
     * 清除某类型下的一个缓存
     */
    public static void clearCache(String type, String key) {
        BaseDataCtrlCache.getCache().remove(type, key);
    }

    /**
     * 清除某类型下以前缀开头的缓存，如某实体所有组织的缓存
     */
    public static void clearCacheWithPrefix(String type, String prefix) {
        BaseDataCtrlCache.clearWithPrefix(type, prefix);
    }

    /**
     * 缓存值是否已加载（已加载无数据也算）
     */
    public static boolean isLoaded(String cacheValue) {
        // Only null counts as not loaded; the DATA_LOADED marker and any other string count as
        // loaded.
        return null != cacheValue;
    }

    /**
     * 缓存值是否有数据
     */
    public static boolean isData(String cacheValue) {
        // For example, null gives false, DATA_LOADED gives false, and any other string gives true.
        return isLoaded(cacheValue) && !BaseDataCtrlCache.DATA_LOADED.equals(cacheValue);
    }

    /**
     * 本地管控策略缓存
     */
    public static LocalMemoryCache getLocalCtrlCache() {
        // A new config is built on every call, and the cache is fetched or created per account id
        // of the current request, so accounts do not share strategies.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(LOCAL_CTRL_CACHE_TIMEOUT);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), LOCAL_CTRL_CACHE, info);
    }
}
