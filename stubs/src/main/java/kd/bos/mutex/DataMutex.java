// Stand-in for the platform: the data mutex; a JVM-wide table of the locks taken on data objects by group and operation.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    /** entity/object id/group -> lock info (operation, user) */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "/" + dataObjId + "/" + groupId;
    }

    /** Takes the lock; false when another holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        Map<String, String> info = new HashMap<>();
        info.put("opkey", operationKey);
        RequestContext rc = RequestContext.get();
        info.put("userid", rc == null ? null : rc.getUserId());
        Map<String, String> held = LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), info);
        lockInfo = held;
        return held == null;
    }

    /** After a refused require: the lock that is held (operation, user). */
    private Map<String, String> lockInfo;

    public Map<String, String> getLockInfo() {
        return lockInfo;
    }

    /** Releases the locks the operation holds on the object. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        String prefix = entityKey + "/" + dataObjId + "/";
        return LOCKS.entrySet().removeIf(e -> e.getKey().startsWith(prefix) && operationKey.equals(e.getValue().get("opkey")));
    }

    /** The lock held on the object in the group, or null. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(key(dataObjId, groupId, entityKey));
    }

    /** Releases the locks a form's page took (MutexHelper with its view), as the platform does when the page closes. */
    public static void releasePage(String pageId) {
        LOCKS.values().removeIf(info -> pageId.equals(info.get("pageid")));
    }

    /** Drops every lock (between tests). */
    public static void clear() {
        LOCKS.clear();
    }

    @Override
    public void close() {
    }
}
