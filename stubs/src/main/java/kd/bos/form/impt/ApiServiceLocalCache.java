// Stand-in for the platform: the local cache the import and web-API services keep per entity (looked-up base data by number).
package kd.bos.form.impt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServiceLocalCache {
    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    public static Map<String, Object> getEntityCache(String entityKey) {
        return CACHE.computeIfAbsent(entityKey, k -> new ConcurrentHashMap<>());
    }

    public static void clearEntityCache(String entityKey) {
        CACHE.remove(entityKey);
    }
}
