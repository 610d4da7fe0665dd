/*
 * Implements Cache by passing each call to the static DistributeCacheUtil. Because of this, every
 * instance shares the single id_generator cache region that the util opens, and a map stored
 * through putMap can be read back with getMapValue or getMap.
 */
package kd.bos.generator.common.cache;

import java.util.Map;

public class DistributeCache implements Cache{

    @Override
    public void remove(String key) {
        DistributeCacheUtil.remove(key);
    }

    @Override
    public void put(String key, String value) {
        DistributeCacheUtil.put(key, value);
    }

    @Override
    public String get(String key) {
        return DistributeCacheUtil.get(key);
    }

    @Override
    public void putMap(String key, Map<String, String> map) {
        DistributeCacheUtil.put(key, map);
    }

    @Override
    public String getMapValue(String key, String mapKey) {
        return DistributeCacheUtil.get(key, mapKey);
    }

    @Override
    public Map<String, String> getMap(String key) {
        return DistributeCacheUtil.getAll(key);
    }

    @Override
    public long incr(String key) {
        return DistributeCacheUtil.incr(key);
    }

    /**
     * The int step goes to the cache's incrBy, so this counter shares keys with
     * DistributeCacheUtil.incrNum.
     */
    @Override
    public long incrStep(String key, int step) {
        return DistributeCacheUtil.incrNum(key, step);
    }
}
