// Stand-in for the platform: IPageCache.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);

    /** A big value (kept like any other here). */
    default String getBigObject(String key) { return get(key); }

    default void putBigObject(String key, String value) { put(key, value); }

    default void removeBigObject(String key) { remove(key); }

    default void put(java.util.Map<String, String> values) {
        for (java.util.Map.Entry<String, String> e : values.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    default void batchRemove(java.util.List<String> keys) {
        for (String key : keys) {
            remove(key);
        }
    }
}
