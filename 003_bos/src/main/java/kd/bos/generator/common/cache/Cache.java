/*
 * Cache contract for plain string values, string maps stored under one key, and counters that
 * increase by one or by a given step.
 */
package kd.bos.generator.common.cache;

import java.util.Map;

public interface Cache {

    void remove(String key);

    void put(String key, String value);

    String get(String key);

    void putMap(String key, Map<String,String> map);

    String getMapValue(String key, String mapKey);

    Map<String, String> getMap(String key);

    long incr(String key);

    long incrStep(String key, int step);
}
