// Stand-in for the platform: an in-memory cache whose entries expire after the configured seconds.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final ConcurrentHashMap<String, Object[]> entries = new ConcurrentHashMap<>();
    private final long timeoutMillis;

    public LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info == null || info.getTimeout() <= 0 ? Long.MAX_VALUE : info.getTimeout() * 1000L;
    }

    public Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if ((Long) e[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e[0];
    }

    public void put(String key, Object value) {
        if (value == null) {
            entries.remove(key);
            return;
        }
        long now = System.currentTimeMillis();
        entries.put(key, new Object[] {value, timeoutMillis == Long.MAX_VALUE ? Long.MAX_VALUE : now + timeoutMillis});
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
