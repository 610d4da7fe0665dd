/*
 * Wraps one distributed sessionless cache region in typed get, put and clear helpers for four
 * kinds of base-data control entries: org filters, use-range refresh flags, verify-org properties
 * and control plugin class names. Most helpers prefix the region type with the current account id
 * through getType, so the same key in two accounts does not collide, and those calls need
 * RequestContext to be set. Filter and use-range keys are the entity id joined directly to the org
 * id, which is why the clear helpers rebuild keys that way. Control strategies go to a separate
 * local memory cache with a 300 second timeout instead.
 */
package kd.bos.basedata.cache;

import java.util.Collection;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 基础资料管控缓存：组织可用数据的过滤条件、使用范围是否已刷新、操作的校验组织属性、管控插件。
 * 过滤条件与使用范围按 实体标识 + 组织id 缓存（如 bd_x100），类型按账套区分。
 */
public class BaseDataCtrlCache {

    /**
     * 无数据标记：已加载但没有数据
     */
    public static final String DATA_LOADED = "DATA_LOADED";

    public static final String TYPE_BASEDATA_FILTER = "BaseDataFilter";
    public static final String TYPE_BASEDATA_USERANGE = "BaseDataUseRange";
    public static final String TYPE_VERIFY_ORG_PROPERTY = "VerifyOrgProperty";
    public static final String TYPE_BASEDATA_CTRL_PLUGIN = "BaseDataCtrlPlugin";

    /**
     * The single shared region that every typed entry goes through; getCache hands it to callers
     * that need raw access.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BASEDATA_CTRL");

    private BaseDataCtrlCache() {
    }

    /**
     * 缓存区
     */
    public static DistributeSessionlessCache getCache() {
        return CACHE;
    }

    /**
     * 当前账套下的缓存类型
     */
    public static String getType(String name) {
        // Example: account id "acct1" and name BaseDataFilter give the region type
        // "acct1_BaseDataFilter".
        return String.format("%s_%s", RequestContext.get().getAccountId(), name);
    }

    private static String get(String name, String key) {
        Object value = CACHE.get(getType(name), key);
        // Stored values come back through toString, so a missing key yields null, while
        // DATA_LOADED means the entry was loaded and held nothing.
        return null == value ? null : value.toString();
    }

    private static void put(String name, String key, String value) {
        CACHE.put(getType(name), key, value);
    }

    private static void clear(String name, String entityId, Collection<Long> orgIds) {
        // A null or empty org list returns before the cache is touched.
        if (null == orgIds || orgIds.isEmpty()) {
            return;
        }
        String[] keys = new String[orgIds.size()];
        int i = 0;
        for (Long orgId : orgIds) {
            // Keys are entity id plus org id with no separator, e.g. entity "bd_x" and org 100
            // give "bd_x100", matching the keys used for get and put.
            keys[i++] = entityId + orgId;
        }
        // All keys go out in one remove call rather than one call per org.
        CACHE.remove(getType(name), keys);
    }

    /**
     * 清除以前缀开头的缓存
     */
    public static void clearWithPrefix(String type, String prefix) {
        // Unlike the other helpers, type is used as given and not prefixed with the account, so
        // callers pass an already prefixed type, as clearWithPrefixBaseDataUseRange does.
        List<String> keys = CACHE.getKeys(type);
        keys.removeIf(key -> !key.startsWith(prefix));
        // The remove call is skipped when no key matches the prefix.
        if (!keys.isEmpty()) {
            CACHE.remove(type, keys.toArray(new String[0]));
        }
    }

    /**
     * 组织可用数据的过滤条件（序列化串）；已加载无数据时为 DATA_LOADED，未加载时为null
     */
    public static String getBaseDataFilter(String key) {
        return get(TYPE_BASEDATA_FILTER, key);
    }

    /**
     * 缓存过滤条件；null 记为已加载无数据
     */
    public static void updateBaseDataFilter(String key, String filter) {
        // Storing DATA_LOADED in place of null lets readers tell "loaded but empty" from "never
        // loaded".
        put(TYPE_BASEDATA_FILTER, key, null == filter ? DATA_LOADED : filter);
    }

    public static void clearBaseDataFilter(String entityId, Collection<Long> orgIds) {
        clear(TYPE_BASEDATA_FILTER, entityId, orgIds);
    }

    public static void clearBaseDataFilter(String entityId, Long orgId) {
        // Builds the same entity-plus-org key as clear, for a single org.
        CACHE.remove(getType(TYPE_BASEDATA_FILTER), entityId + orgId);
    }

    /**
     * 该组织的使用范围是否已刷新
     */
    public static boolean hasBaseDataUseRange(String key) {
        // Only the exact string "true" counts; any other stored value or a missing key gives
        // false.
        return "true".equals(get(TYPE_BASEDATA_USERANGE, key));
    }

    public static void updateBaseDataUseRange(String key, String value) {
        put(TYPE_BASEDATA_USERANGE, key, value);
    }

    public static void clearBaseDataUseRange(String entityId, Collection<Long> orgIds) {
        clear(TYPE_BASEDATA_USERANGE, entityId, orgIds);
    }

    public static void clearBaseDataUseRange(String entityId, Long orgId) {
        CACHE.remove(getType(TYPE_BASEDATA_USERANGE), entityId + orgId);
    }

    public static void clearWithPrefixBaseDataUseRange(String entityId) {
        clearWithPrefix(getType(TYPE_BASEDATA_USERANGE), entityId);
    }

    /**
     * 操作的校验组织属性，key 为 实体标识_操作
     */
    public static String getVerifyOrgProperty(String key) {
        return get(TYPE_VERIFY_ORG_PROPERTY, key);
    }

    public static void updateVerifyOrgPropertyCache(String key, String orgPropertyName) {
        // A null property removes the entry instead of caching it, so the next read returns null
        // again.
        if (null == orgPropertyName) {
            CACHE.remove(getType(TYPE_VERIFY_ORG_PROPERTY), key);
            return;
        }
        put(TYPE_VERIFY_ORG_PROPERTY, key, orgPropertyName);
    }

    /**
     * 管控插件类名；没有插件时为 DATA_LOADED
     */
    public static String getBaseDataCtrlPlugin(String entityId) {
        return get(TYPE_BASEDATA_CTRL_PLUGIN, entityId);
    }

    public static void updateBaseDataCtrlPlugin(String entityId, String pluginClassName) {
        // The class name is stored exactly as passed; unlike the filter, no DATA_LOADED
        // substitution happens here.
        put(TYPE_BASEDATA_CTRL_PLUGIN, entityId, pluginClassName);
    }

    /**
     * 管控策略，key 为 实体标识_创建组织id：写入基础资料服务读取管控策略的本地缓存（BaseDataCtrlStrategy）
     */
    public static void updateCrtlStrgyCache(String key, String ctrlStrategy) {
        // The strategy is put into a local memory cache looked up or created per account id under
        // the name BaseDataCtrlStrategy, not into the distributed region above.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(300);
        CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "BaseDataCtrlStrategy", info)
                .put(key, ctrlStrategy);
    }
}
