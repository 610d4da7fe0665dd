/*
 * Gives static access to one distributed sessionless cache named id_generator, which all callers
 * share. It covers string values, string maps stored under a key, and counters that the cache
 * itself increments.
 */
package kd.bos.generator.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;

public class DistributeCacheUtil {

    /**
     * Created in the static initializer, so a failure in the cache factory surfaces as
     * ExceptionInInitializerError when the class is first used.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("id_generator");

    public static long incr(String key) {
        return cache.inc(key);
    }

    public static long incrNum(String key, int step) {
        return cache.incrBy(key, step);
    }

    public static void put(String key, String value) {
        cache.put(key, value);
    }

    public static String get(String key) {
        return cache.get(key);
    }

    /**
     * Copies each named field of the object, read as a string, into a new map and stores that map
     * under key. An empty mapKeys array stores an empty map, and a repeated name keeps a single
     * entry.
     */
    public static void put(String key, DynamicObject dynamicObject, String... mapKeys){
        Map<String, String> map = new HashMap<>(mapKeys.length);
        for (String mapKey : mapKeys) {
            map.put(mapKey, dynamicObject.getString(mapKey));
        }
        cache.put(key, map);
    }

    public static void put(String key, Map<String, String> map) {
        cache.put(key, map);
    }

    public static String get(String key, String mapKey) {
        return cache.get(key, mapKey);
    }

    public static Map<String, String> getAll(String key) {
        return cache.getAll(key);
    }

    public static void remove(String key) {
        cache.removeType(key);
    }

}
