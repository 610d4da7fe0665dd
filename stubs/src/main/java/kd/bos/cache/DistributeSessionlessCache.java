// Stand-in for the platform: the shared cache of a region, as maps of types to keys and values, with optional expiry.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, Object[]>> types = new ConcurrentHashMap<>();

    private Map<String, Object[]> type(String type) {
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    public Object get(String type, String key) {
        Object[] e = type(type).get(key);
        if (e == null) {
            return null;
        }
        if ((Long) e[1] < System.currentTimeMillis()) {
            type(type).remove(key);
            return null;
        }
        return e[0];
    }

    public void put(String type, String key, Object value) {
        type(type).put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void put(String type, String key, Object value, int timeout, TimeUnit unit) {
        type(type).put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public void put(String type, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            put(type, e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getAll(String type) {
        Map<String, T> all = new HashMap<>();
        for (String key : type(type).keySet()) {
            Object v = get(type, key);
            if (v != null) {
                all.put(key, (T) v);
            }
        }
        return all;
    }

    public void remove(String type, String key) {
        type(type).remove(key);
    }

    public void remove(String type, String[] keys) {
        for (String k : keys) {
            remove(type, k);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }

    /** Removes every type of the region. */
    public void clear() {
        types.clear();
    }
}
