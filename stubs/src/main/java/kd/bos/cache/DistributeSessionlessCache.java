// Stand-in for the platform: the shared cache of a region, as maps of types to keys and values, with optional expiry.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, Object[]>> types = new ConcurrentHashMap<>();

    /** type -> the time its whole map expires (set by expireAfter) */
    private final Map<String, Long> typeExpiry = new ConcurrentHashMap<>();

    private Map<String, Object[]> type(String type) {
        Long until = typeExpiry.get(type);
        if (until != null && until < System.currentTimeMillis()) {
            typeExpiry.remove(type);
            types.remove(type);
        }
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String type, String key) {
        Object[] e = type(type).get(key);
        if (e == null) {
            return null;
        }
        if ((Long) e[1] < System.currentTimeMillis()) {
            type(type).remove(key);
            return null;
        }
        return (T) e[0];
    }

    /** Single values live apart from the typed maps. */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** Adds one to the counter under the key (0 when absent) and returns the new value. */
    public long inc(String key) {
        return incrBy(key, 1);
    }

    public long incrBy(String key, int step) {
        return Long.parseLong(values.merge(key, String.valueOf(step), (a, b) -> String.valueOf(Long.parseLong(a) + Long.parseLong(b))));
    }

    public void put(String type, String key, Object value) {
        type(type).put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void put(String type, String key, Object value, int timeout, TimeUnit unit) {
        type(type).put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    /** Keeps the value for timeout seconds. */
    public void put(String type, String key, Object value, int timeout) {
        put(type, key, value, timeout, TimeUnit.SECONDS);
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
        values.remove(type);
    }

    /** Removes every type of the region. */
    public void clear() {
        types.clear();
        values.clear();
        typeExpiry.clear();
        lists.clear();
    }

    /** Removes whole types (and single values) by their keys. */
    public void remove(String[] keys) {
        for (String k : keys) {
            types.remove(k);
            typeExpiry.remove(k);
            values.remove(k);
        }
    }

    /** Keeps the values for timeout seconds. */
    public void put(String type, Map<String, String> values, int timeout) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            put(type, e.getKey(), e.getValue(), timeout);
        }
    }

    /** The live keys of the type that start with the prefix. */
    public java.util.List<String> getKeysWithPrefix(String type, String prefix) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (String key : type(type).keySet()) {
            if (key.startsWith(prefix) && get(type, key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The live keys of the type. */
    public java.util.List<String> getKeys(String type) {
        return getKeysWithPrefix(type, "");
    }

    /** The values of the keys, in their order; null where a key has none. */
    public java.util.List<String> get(String type, String[] keys) {
        java.util.List<String> list = new java.util.ArrayList<>(keys.length);
        for (String key : keys) {
            Object v = get(type, key);
            list.add(v == null ? null : v.toString());
        }
        return list;
    }

    public void put(String type, Map<String, String> values, int timeout, TimeUnit unit) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            put(type, e.getKey(), e.getValue(), timeout, unit);
        }
    }

    /** Lists by key, each with its expiry: {String[] values, Long until}. */
    private final Map<String, Object[]> lists = new ConcurrentHashMap<>();

    /** Appends the values to the list under the key, kept for timeout seconds. */
    public void addList(String key, String[] items, int timeout) {
        lists.compute(key, (k, old) -> {
            java.util.List<String> all = new java.util.ArrayList<>();
            if (old != null && (Long) old[1] >= System.currentTimeMillis()) {
                all.addAll(java.util.Arrays.asList((String[]) old[0]));
            }
            all.addAll(java.util.Arrays.asList(items));
            return new Object[] {all.toArray(new String[0]), System.currentTimeMillis() + timeout * 1000L};
        });
    }

    /** The list under the key, or null. */
    public String[] getList(String key) {
        Object[] e = lists.get(key);
        if (e == null || (Long) e[1] < System.currentTimeMillis()) {
            lists.remove(key);
            return null;
        }
        return (String[]) e[0];
    }

    /** The whole type (every key, present and later) expires after the seconds. */
    public void expireAfter(String type, int seconds) {
        typeExpiry.put(type, System.currentTimeMillis() + seconds * 1000L);
    }

    public void remove(String key) { remove(new String[] {key}); }

    /** Keeps a value under a key for timeout seconds. */
    public void put(String key, String value, int timeout) {
        // The timeout is ignored in this stub, so the value stays until removed or cleared, unlike
        // the platform's cache, which drops it after the timeout.
        put(key, value);
    }
}
