/*
 * Holder for a nested map of string sets together with an int remaining-expire time; until set,
 * the map is null and the time is 0.
 */
package kd.bos.permission.cache.model;

import java.util.Map;
import java.util.Set;

public class UserPermResult {

    /**
     * Stored and returned by reference, with no copy made in either direction.
     */
    private  Map<String, Map<String, Set<String>>> userPermInfoMap = null;
    private int remainExpireTime = 0;

    public Map<String, Map<String, Set<String>>> getUserPermInfoMap() {
        return userPermInfoMap;
    }

    public void setUserPermInfoMap(Map<String, Map<String, Set<String>>> userPermInfoMap) {
        this.userPermInfoMap = userPermInfoMap;
    }

    public int getRemainExpireTime() {
        return remainExpireTime;
    }

    public void setRemainExpireTime(int remainExpireTime) {
        this.remainExpireTime = remainExpireTime;
    }
}
