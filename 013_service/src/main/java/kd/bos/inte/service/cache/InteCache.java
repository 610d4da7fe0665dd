/*
 * Caches timezone records as JSON strings through InteCacheMrg, keyed by "sysTimezone" or an ID
 * string under a per-account type for system, user or org timezones. Getters read the string and
 * deserialize it against the inte_timezone entity type only when it holds real data, otherwise
 * returning null. Updaters serialize the given object and store it. Building the type requires a
 * current account id, so every call throws without one.
 */
package kd.bos.inte.service.cache;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.entity.EntityMetadataCache;

public class InteCache {
    /**
     * 时区的基础数据模型id
     */
    public static final String ENTITY_ID_TIMEZONE = "inte_timezone";

    /**
     * 加载系统时区
     */
    public static DynamicObject getSystemTimezone() {
        return getTimezone("sysTimezone", InteCacheMrg.getType4SysTimeZone());
    }

    /**
     * 更新系统时区缓存
     */
    public static void updateSystemTimezoneCache(DynamicObject sysTimezoneDO) {
        updateTimezoneCache("sysTimezone", InteCacheMrg.getType4SysTimeZone(), sysTimezoneDO);
    }

    /**
     * 加载用户时区
     */
    public static DynamicObject getUserTimezone(Long userID) {
        // The ID must be non-null; its decimal text is the key, e.g. 42L gives "42".
        return getTimezone(userID.toString(), InteCacheMrg.getType4UserTimeZone());
    }

    /**
     * 更新用户时区缓存
     */
    public static void updateUserTimezoneCache(Long userID, DynamicObject userTimezone) {
        updateTimezoneCache(userID.toString(), InteCacheMrg.getType4UserTimeZone(), userTimezone);
    }

    /**
     * 加载组织时区
     */
    public static DynamicObject getOrgTimezone(Long orgID) {
        return getTimezone(orgID.toString(), InteCacheMrg.getType4OrgTimeZone());
    }

    /**
     * 更新组织时区缓存
     */
    public static void updateOrgTimezoneCache(Long orgID, DynamicObject orgTimezone) {
        updateTimezoneCache(orgID.toString(), InteCacheMrg.getType4OrgTimeZone(), orgTimezone);
    }

    private static DynamicObject getTimezone(String key, String type) {
        DynamicObject timezone = null;
        String timezoneCache = InteCacheMrg.getCache(type, key);
        // A missing or empty entry fails isLoaded, and the DATA_LOADED marker fails isData, so
        // both return null just like a cache miss.
        if (InteCacheMrg.isLoaded(timezoneCache) && InteCacheMrg.isData(timezoneCache)) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("inte_timezone");
            timezone = (DynamicObject) new DcJsonSerializer(new ListDcxmlBinder(false, Collections.singletonList(dt))).deserializeFromString(timezoneCache, null);
        }
        return timezone;
    }

    private static void updateTimezoneCache(String key, String type, DynamicObject orgTimezone) {
        // The object's own entity type drives serialization; a null object fails here before
        // anything is cached.
        String timezoneCache = new DcJsonSerializer(new ListDcxmlBinder(false, Collections.singletonList(orgTimezone.getDataEntityType()))).serializeToString(orgTimezone, null);
        InteCacheMrg.putCache(type, key, timezoneCache);
    }
}
