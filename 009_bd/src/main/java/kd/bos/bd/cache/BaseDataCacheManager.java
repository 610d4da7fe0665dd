/*
 * Maps bit indexes to base-data ids per entity and account, held in the distributed sessionless
 * cache named "index_to_id". put turns an Integer-to-Long map into strings and stores it under a
 * type key made from the entity and the current request's account id. get and
 * getBaseDataIdByIndexes read under that same key and parse the strings back. All three need a
 * RequestContext for the same account to see each other's data.
 */
package kd.bos.bd.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

public class BaseDataCacheManager {

    /**
     * One static cache handle, shared by every caller in the process.
     */
    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("index_to_id");

    /**
     * 存入缓存
     *
     * @param entity       动态实体标识
     * @param index2IdMap  缓存数据
     */
    public static void put(String entity, Map<Integer, Long> index2IdMap) {
        // A null or empty map writes nothing, so no empty entry is stored for the entity.
        if (null == index2IdMap || index2IdMap.isEmpty()) {
            return;
        }
        Map<String, String> cacheData = new HashMap<>(index2IdMap.size());
        index2IdMap.forEach((index, id) -> {
            cacheData.put(index.toString(), id.toString());
        });

        cache.put(cacheType(entity), cacheData);
    }

    /**
     * 生成缓存的key
     *
     * @param entity 实体
     * @return cache type
     */
    private static String cacheType(String entity) {
        RequestContext context = RequestContext.get();
        // For example, entity "bd_material" with account id "1001" gives the type
        // "bd_material_1001".
        return String.format("%s_%s", entity, context.getAccountId());
    }

    /**
     * 从缓存中获取数据
     *
     * @param entity 动态实体标识
     * @param keys   缓存key指定的index集合
     * @return 缓存数据
     */
    public static Map<Integer, Long> get(String entity, List<Integer> keys) {
        if (null == keys || keys.isEmpty()) {
            return Collections.emptyMap();
        }
        // Reads every stored index for the type in one call, then picks out the requested keys
        // locally.
        Map<String, String> cacheData = cache.getAll(cacheType(entity));
        if (null == cacheData || cacheData.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, Long> result = new HashMap<>(keys.size());
        for (Integer key : keys) {
            // Indexes missing from the cache are left out, so the result can hold fewer entries
            // than keys.
            String value = cacheData.get(key.toString());
            if (null != value) {
                // Long.valueOf throws NumberFormatException if a stored value is not a decimal
                // long.
                result.put(key, Long.valueOf(value));
            }
        }
        return result;
    }

    /**
     * 根据bit位index从缓存获取主数据id
     *
     * @param entity  动态实体标识
     * @param indexes 缓存key指定的index集合
     * @return 主数据id
     */
    public static List<Long> getBaseDataIdByIndexes(String entity, List<Integer> indexes) {
        if (null == indexes || indexes.isEmpty()) {
            return Collections.emptyList();
        }
        String[] ks = new String[indexes.size()];
        for (int i = 0; i < indexes.size(); i++) {
            ks[i] = String.valueOf(indexes.get(i));
        }
        // Reads only the requested fields, keyed by the decimal string of each index.
        List<String> cacheData = cache.get(cacheType(entity), ks);
        if (null == cacheData || cacheData.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(cacheData.size());
        for (String value : cacheData) {
            // Absent fields come back as null and are dropped, so the list can be shorter than
            // indexes. For example, [3, 5, 9] with 5 missing yields two ids.
            if (null != value) {
                result.add(Long.valueOf(value));
            }
        }
        return result;
    }
}
