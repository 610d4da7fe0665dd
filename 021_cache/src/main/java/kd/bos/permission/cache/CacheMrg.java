/*
 * Wraps one shared distributed cache region named "PERMISSION" for permission data, with all state
 * held in the static CACHE. Each cache type name is a fixed "BS_PERM_..." string plus "_" and the
 * current account id, so entries from different data centers sit under separate types; building
 * any such name fails with an exception when no account id is set. The get, put and clear methods
 * pass straight through to CACHE, and the put overloads without an expiry use 86400 seconds.
 * clearAllCache deletes 29 account-scoped types in one call, then evicts the ORM data-entity
 * caches of 32 entities and logs how far it got. A marker value written by loaded lets callers
 * tell a key that was loaded with nothing to store apart from a key never loaded.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;

public class CacheMrg {
    private static final String BS_PERM_REGION = "PERMISSION";
    /**
     * The single cache handle used by every method, created when the class loads. Every type
     * stored in it shares the "PERMISSION" region.
     */
    private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BS_PERM_REGION);
    /**
     * 86400 seconds is 24 hours. The two default putCache overloads and getExpireTime use it.
     */
    public static final int expireTime = 86400;
    /**
     * Every public type constant below starts with this prefix. The matching getType4 method adds
     * "_" and the account id, so DATA_PERM with account id "100" becomes "BS_PERM_DATA_PERM_100".
     */
    private static final String BS_PERM = "BS_PERM_";
    /**
     * These constants are the bare prefixes without the account id. Store and read through the
     * getType4 or get methods, so that entries stay within one account.
     */
    public static final String DATA_PERM_OBJ = "BS_PERM_DATA_PERM_OBJ";
    public static final String DATA_RULE_OBJ = "BS_PERM_DATA_RULE_OBJ";
    public static final String DATA_PERM = "BS_PERM_DATA_PERM";
    public static final String DATA_RULE = "BS_PERM_DATA_RULE";
    public static final String FIELD_PERM_OBJ = "BS_PERM_FIELD_PERM_OBJ";
    public static final String FIELD_PERM = "BS_PERM_FIELD_PERM";
    public static final String OPERATION_RULE_OBJ = "BS_PERM_OPERATION_RULE_OBJ";
    public static final String OPERATION_RULE = "BS_PERM_OPERATION_RULE";
    public static final String ROLE = "BS_PERM_ROLE";
    public static final String ROLE_PERM = "BS_PERM_ROLE_PERM";
    public static final String COMMROLE_FUNPERM_SERVICE = "BS_PERM_COMMROLE_FUNPERM_SERVICE";
    public static final String BIZROLE_FUNPERM_SERVICE = "BS_PERM_BIZROLE_FUNPERM_SERVICE";
    public static final String USERDIRECT_FUNPERM_SERVICE = "BS_PERM_USERDIRECT_FUNPERM_SERVICE";
    public static final String USER = "BS_PERM_USER";
    public static final String USER_PERM = "BS_PERM_USER_PERM";
    public static final String USER_ROLE = "BS_PERM_USER_ROLE";
    public static final String DIS_FUN_PERM = "BS_PERM_DIS_FUN_PERM";
    public static final String USER_APP = "BS_PERM_USER_APP";
    public static final String USER_MENU = "BS_PERM_USER_MENU";
    public static final String SUPERUSER = "BS_PERM_SUPERUSER";
    public static final String ADMIN = "BS_PERM_ADMIN";
    public static final String ADMIN_OLD = "BS_PERM_ADMIN_OLD";
    public static final String ADMIN_GROUP = "BS_PERM_ADMIN_GROUP";
    public static final String HASPERMDIMOBJ = "BS_PERM_HASPERMDIMOBJ";
    public static final String CUSTOMPERMSERV = "BS_PERM_CUSTOM_PERMSERV";
    public static final String CUSTOM_DATARULE = "BS_PERM_CUSTOM_DATARULE";
    /**
     * Unlike the type names, this is a stored value, not a type. loaded writes it and isData looks
     * for it, so no real cached value may equal this string.
     */
    public static final String DATA_LOADED = "PERM_DATA_LOADED";
    public static final String USER_BIZROLE_SEL = "BS_PERM_USER_BIZROLE_SEL";
    public static final String USER_BIZROLE_DEF = "BS_PERM_USER_BIZROLE_DEF";
    public static final String USER_MAYCHANGE_LOGIN_ORG = "BS_PERM_USER_MAYCHANGE_LOGIN_ORG";
    private static Log logger = LogFactory.getLog(CacheMrg.class);

    /**
     * Called by every type-name builder. A null or zero-length account id throws a
     * RuntimeException with a localized message, so no name is ever built with an empty account
     * suffix.
     */
    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId != null && acctId.length() != 0) {
            return acctId;
        } else {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空.", "CacheMrg_0", "bos-permission-cache", new Object[0]));
        }
    }

    /**
     * Every getType4 method and the two get methods for perm-dim objects and custom services
     * follow the same pattern: the literal prefix, "_", then getAcctId. Each call reads the
     * account id again, so the result follows whichever account is current on the calling thread.
     */
    public static String getType4CommRoleFunPermService() {
        return "BS_PERM_COMMROLE_FUNPERM_SERVICE_" + getAcctId();
    }

    public static String getType4BizRoleFunPermService() {
        return "BS_PERM_BIZROLE_FUNPERM_SERVICE_" + getAcctId();
    }

    public static String getType4UserDirectFunPermService() {
        return "BS_PERM_USERDIRECT_FUNPERM_SERVICE_" + getAcctId();
    }

    public static String getType4DataPermObj() {
        return "BS_PERM_DATA_PERM_OBJ_" + getAcctId();
    }

    public static String getType4DataRuleObj() {
        return "BS_PERM_DATA_RULE_OBJ_" + getAcctId();
    }

    public static String getType4DataRule() {
        return "BS_PERM_DATA_RULE_" + getAcctId();
    }

    public static String getType4DataPerm() {
        return "BS_PERM_DATA_PERM_" + getAcctId();
    }

    public static String getType4FieldPermObj() {
        return "BS_PERM_FIELD_PERM_OBJ_" + getAcctId();
    }

    public static String getType4FieldPerm() {
        return "BS_PERM_FIELD_PERM_" + getAcctId();
    }

    public static String getType4OperationRuleObj() {
        return "BS_PERM_OPERATION_RULE_OBJ_" + getAcctId();
    }

    public static String getType4OperationRule() {
        return "BS_PERM_OPERATION_RULE_" + getAcctId();
    }

    public static String getType4Role() {
        return "BS_PERM_ROLE_" + getAcctId();
    }

    public static String getType4RolePerm() {
        return "BS_PERM_ROLE_PERM_" + getAcctId();
    }

    public static String getType4User() {
        return "BS_PERM_USER_" + getAcctId();
    }

    public static String getType4UserPerm() {
        return "BS_PERM_USER_PERM_" + getAcctId();
    }

    public static String getType4UserRole() {
        return "BS_PERM_USER_ROLE_" + getAcctId();
    }

    public static String getType4SuperUser() {
        return "BS_PERM_SUPERUSER_" + getAcctId();
    }

    /**
     * The admin, old-admin and admin-group names share the start "BS_PERM_ADMIN_", but each one is
     * a separate whole type name for the cache. Clearing one does not clear the others.
     */
    public static String getType4AdminUser() {
        return "BS_PERM_ADMIN_" + getAcctId();
    }

    public static String getType4AdminUserOld() {
        return "BS_PERM_ADMIN_OLD_" + getAcctId();
    }

    public static String getType4AdminGroupUser() {
        return "BS_PERM_ADMIN_GROUP_" + getAcctId();
    }

    public static String getHasPermDimObjs() {
        return "BS_PERM_HASPERMDIMOBJ_" + getAcctId();
    }

    public static String getCustomPermServ() {
        return "BS_PERM_CUSTOM_PERMSERV_" + getAcctId();
    }

    public static String getType4CustomDataRule() {
        return "BS_PERM_CUSTOM_DATARULE_" + getAcctId();
    }

    public static String getType4DisFunPerm() {
        return "BS_PERM_DIS_FUN_PERM_" + getAcctId();
    }

    public static String getType4UserApp() {
        return "BS_PERM_USER_APP_" + getAcctId();
    }

    public static String getType4UserMenu() {
        return "BS_PERM_USER_MENU_" + getAcctId();
    }

    public static String getType4UserBizRoleSel() {
        return "BS_PERM_USER_BIZROLE_SEL_" + getAcctId();
    }

    public static String getType4UserBizRoleDef() {
        return "BS_PERM_USER_BIZROLE_DEF_" + getAcctId();
    }

    public static String getType4UserMayChangeLoginOrg() {
        return "BS_PERM_USER_MAYCHANGE_LOGIN_ORG_" + getAcctId();
    }

    /**
     * Clears the 29 account-scoped types in one removal, then clears the ORM data-entity cache for
     * 32 entity numbers one at a time. No exception escapes: any failure is logged and the rest of
     * the steps are skipped. The info log always records every step reached before the failure.
     */
    public static void clearAllCache() {
        StringBuilder info = new StringBuilder();
        info.append("[clearAllCache]has cleaned redis type = ");

        try {
            // The initial capacity of 50 is only a size hint; exactly 29 names are added below.
            List<String> delKey = new ArrayList<>(50);
            // If the account id is missing, the first builder throws here, before anything is
            // removed. The catch block then logs the error, and the final info line shows only the
            // header.
            String cleanType = getType4CommRoleFunPermService();
            delKey.add(cleanType);
            info.append("1.[").append(cleanType).append("] \r\n");
            cleanType = getType4BizRoleFunPermService();
            delKey.add(cleanType);
            info.append("2.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserDirectFunPermService();
            delKey.add(cleanType);
            info.append("3.[").append(cleanType).append("] \r\n");
            cleanType = getType4DataPermObj();
            delKey.add(cleanType);
            info.append("4.[").append(cleanType).append("] \r\n");
            cleanType = getType4DataRuleObj();
            delKey.add(cleanType);
            info.append("5.[").append(cleanType).append("] \r\n");
            cleanType = getType4DataRule();
            delKey.add(cleanType);
            info.append("6.[").append(cleanType).append("] \r\n");
            cleanType = getType4DataPerm();
            delKey.add(cleanType);
            info.append("7.[").append(cleanType).append("] \r\n");
            cleanType = getType4FieldPerm();
            delKey.add(cleanType);
            info.append("8.[").append(cleanType).append("] \r\n");
            cleanType = getType4FieldPermObj();
            delKey.add(cleanType);
            info.append("9.[").append(cleanType).append("] \r\n");
            cleanType = getType4OperationRuleObj();
            delKey.add(cleanType);
            info.append("10.[").append(cleanType).append("] \r\n");
            cleanType = getType4OperationRule();
            delKey.add(cleanType);
            info.append("11.[").append(cleanType).append("] \r\n");
            cleanType = getType4Role();
            delKey.add(cleanType);
            info.append("12.[").append(cleanType).append("] \r\n");
            cleanType = getType4RolePerm();
            delKey.add(cleanType);
            info.append("13.[").append(cleanType).append("] \r\n");
            cleanType = getType4User();
            delKey.add(cleanType);
            info.append("14.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserPerm();
            delKey.add(cleanType);
            info.append("15.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserRole();
            delKey.add(cleanType);
            info.append("16.[").append(cleanType).append("] \r\n");
            cleanType = getType4SuperUser();
            delKey.add(cleanType);
            info.append("17.[").append(cleanType).append("] \r\n");
            cleanType = getType4AdminUser();
            delKey.add(cleanType);
            info.append("18.[").append(cleanType).append("] \r\n");
            cleanType = getType4DisFunPerm();
            delKey.add(cleanType);
            info.append("19.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserApp();
            delKey.add(cleanType);
            info.append("20.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserMenu();
            delKey.add(cleanType);
            info.append("21.[").append(cleanType).append("] \r\n");
            cleanType = getHasPermDimObjs();
            delKey.add(cleanType);
            info.append("22.[").append(cleanType).append("] \r\n");
            cleanType = getCustomPermServ();
            delKey.add(cleanType);
            info.append("23.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserBizRoleSel();
            delKey.add(cleanType);
            info.append("24.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserBizRoleDef();
            delKey.add(cleanType);
            info.append("25.[").append(cleanType).append("] \r\n");
            cleanType = getType4UserMayChangeLoginOrg();
            delKey.add(cleanType);
            info.append("26.[").append(cleanType).append("] \r\n");
            cleanType = getType4CustomDataRule();
            delKey.add(cleanType);
            info.append("27.[").append(cleanType).append("] \r\n");
            cleanType = getType4AdminGroupUser();
            delKey.add(cleanType);
            info.append("28.[").append(cleanType).append("] \r\n");
            cleanType = getType4AdminUserOld();
            delKey.add(cleanType);
            info.append("29.[").append(cleanType).append("] \r\n");
            // All 29 type names go to the single-argument remove in one call. If that call throws,
            // none of the data-entity caches below are cleared.
            CACHE.remove(delKey.toArray(new String[0]));
            info.append("has cleaned DataEntityCache.entityNum = ");
            // Each call first resolves the entity's metadata. A failure for one entity number
            // stops the entity numbers after it, and the log tells how far the run got.
            clearDataEntityCache("perm_admin");
            info.append("1.[").append("perm_admin").append("] \r\n");
            clearDataEntityCache("perm_adminscheme");
            info.append("2.[").append("perm_adminscheme").append("] \r\n");
            clearDataEntityCache("perm_busirole");
            info.append("3.[").append("perm_busirole").append("] \r\n");
            clearDataEntityCache("perm_dataperm");
            info.append("4.[").append("perm_dataperm").append("] \r\n");
            clearDataEntityCache("perm_datarule");
            info.append("5.[").append("perm_datarule").append("] \r\n");
            clearDataEntityCache("perm_datarules");
            info.append("6.[").append("perm_datarules").append("] \r\n");
            clearDataEntityCache("perm_disfunperm");
            info.append("7.[").append("perm_disfunperm").append("] \r\n");
            clearDataEntityCache("perm_fieldperm");
            info.append("8.[").append("perm_fieldperm").append("] \r\n");
            clearDataEntityCache("perm_operationrule");
            info.append("9.[").append("perm_operationrule").append("] \r\n");
            clearDataEntityCache("perm_director");
            info.append("10.[").append("perm_director").append("] \r\n");
            clearDataEntityCache("perm_exceptrole");
            info.append("11.[").append("perm_exceptrole").append("] \r\n");
            clearDataEntityCache("perm_exceptuser");
            info.append("12.[").append("perm_exceptuser").append("] \r\n");
            clearDataEntityCache("perm_exceptusrgrp");
            info.append("13.[").append("perm_exceptusrgrp").append("] \r\n");
            clearDataEntityCache("perm_operationruleobj");
            info.append("14.[").append("perm_operationruleobj").append("] \r\n");
            clearDataEntityCache("perm_ctrltype");
            info.append("15.[").append("perm_ctrltype").append("] \r\n");
            clearDataEntityCache("perm_role");
            info.append("16.[").append("perm_role").append("] \r\n");
            clearDataEntityCache("perm_roledataperm");
            info.append("17.[").append("perm_roledataperm").append("] \r\n");
            clearDataEntityCache("perm_roledatarules");
            info.append("18.[").append("perm_roledatarules").append("] \r\n");
            clearDataEntityCache("perm_rolefieldperm");
            info.append("19.[").append("perm_rolefieldperm").append("] \r\n");
            clearDataEntityCache("perm_roleperm");
            info.append("20.[").append("perm_roleperm").append("] \r\n");
            clearDataEntityCache("perm_superuser");
            info.append("21.[").append("perm_superuser").append("] \r\n");
            clearDataEntityCache("perm_userdataperm");
            info.append("22.[").append("perm_userdataperm").append("] \r\n");
            clearDataEntityCache("perm_userdatarules");
            info.append("23.[").append("perm_userdatarules").append("] \r\n");
            clearDataEntityCache("perm_userfieldperm");
            info.append("24.[").append("perm_userfieldperm").append("] \r\n");
            clearDataEntityCache("perm_userperm");
            info.append("25.[").append("perm_userperm").append("] \r\n");
            clearDataEntityCache("perm_userrole");
            info.append("26.[").append("perm_userrole").append("] \r\n");
            clearDataEntityCache("perm_custompermserv");
            info.append("27.[").append("perm_custompermserv").append("] \r\n");
            clearDataEntityCache("perm_userdefbizrole");
            // These few steps append fixed text rather than chained appends, but the log line has
            // the same form as the others.
            info.append("28.[perm_userdefbizrole] \r\n");
            clearDataEntityCache("perm_oldadminenable");
            info.append("29.[perm_oldadminenable] \r\n");
            clearDataEntityCache("perm_bizrole");
            info.append("30.[").append("perm_bizrole").append("] \r\n");
            clearDataEntityCache("perm_admingroup");
            info.append("31.[perm_admingroup] \r\n");
            clearDataEntityCache("bos_user");
            info.append("32.[bos_user] \r\n");
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers cannot tell from this method
            // whether the clearing finished.
            logger.error("[clearAllCache]清空权限缓存过程中发生异常：" + e.getMessage(), e);
        } finally {
            // Runs on both success and failure, so the numbered log lists exactly the types and
            // entities handled before any error.
            logger.info(info.toString());
        }

    }

    /**
     * Builds a cache manager for the entity's data type and calls removeByDt to drop the cached
     * data entities of that type.
     */
    private static void clearDataEntityCache(String pEntityNum) {
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(pEntityNum));
        cacheManager.removeByDt();
    }

    /**
     * Removes the whole type, that is, every key stored under it.
     */
    public static void clearCache(String type) {
        CACHE.removeType(type);
    }

    public static void clearCache(String type, String key) {
        CACHE.remove(type, key);
    }

    /**
     * Removes several keys of one type in a single call.
     */
    public static void clearCache(String type, String[] arrkeys) {
        CACHE.remove(type, arrkeys);
    }

    /**
     * Asks the cache for the key names that start with prefixkey, then removes them in one call. A
     * null list or an empty list causes no remove call, so remove is never given an empty key
     * array.
     */
    public static void clearCacheByPrekey(String type, String prefixkey) {
        List<String> keyList = CACHE.getKeysWithPrefix(type, prefixkey);
        if (keyList != null) {
            String[] arrKey = keyList.toArray(new String[0]);
            if (arrKey != null && arrKey.length > 0) {
                CACHE.remove(type, arrKey);
            }
        }

    }

    /**
     * Filters on this side instead: it fetches every entry of the type with its value, and keeps
     * the keys that begin with keyPrefix. For keys {"u1_a","u1_b","u2_a"} and prefix "u1_", it
     * removes "u1_a" and "u1_b". A null or empty map, or no match at all, causes no remove call.
     * startsWith throws if keyPrefix is null.
     */
    public static void clearCacheWithPrefix(String type, String keyPrefix) {
        Map<String, String> kvs = CACHE.getAll(type);
        List<String> list = new ArrayList<>();
        if (kvs != null && kvs.size() > 0) {
            for (String key : kvs.keySet()) {
                if (key.startsWith(keyPrefix)) {
                    list.add(key);
                }
            }

            if (!list.isEmpty()) {
                CACHE.remove(type, list.toArray(new String[list.size()]));
            }
        }

    }

    /**
     * Casts the stored object to String. A stored value of another type would throw
     * ClassCastException here.
     */
    public static String getCache(String type, String key) {
        return (String)CACHE.get(type, key);
    }

    /**
     * Returns the cache's own list as is, without copying it or checking for null.
     */
    public static List<String> getCacheKeyListByPrefixKey(String type, String prefixKey) {
        return CACHE.getKeysWithPrefix(type, prefixKey);
    }

    /**
     * Uses the default expiry of 86400 seconds, so an entry lasts at most a day unless it is
     * rewritten.
     */
    public static void putCache(String type, String key, String value) {
        CACHE.put(type, key, value, expireTime);
    }

    /**
     * Writes a whole map of key/value pairs under one type with the same 86400-second expiry.
     */
    public static void putCache(String type, Map<String, String> values) {
        CACHE.put(type, values, expireTime);
    }

    /**
     * Overloads that take a caller-chosen expiry in seconds in place of the default.
     */
    public static void putCache(String type, String key, String value, int pExpireTime) {
        CACHE.put(type, key, value, pExpireTime);
    }

    public static void putCache(String type, Map<String, String> values, int pExpireTime) {
        CACHE.put(type, values, pExpireTime);
    }

    /**
     * Returns every key/value pair of the type as the cache returns it; this can be a large
     * transfer for busy types.
     */
    public static Map<String, String> getCache(String type) {
        return CACHE.getAll(type);
    }

    /**
     * Marks a key as loaded with no real data by storing the marker value. This put passes no
     * expiry, so expireTime is not applied to the marker.
     */
    public static void loaded(String type, String key) {
        CACHE.put(type, key, "PERM_DATA_LOADED");
    }

    /**
     * True only for a real value. null gives false, "" gives false, the marker "PERM_DATA_LOADED"
     * gives false, and "x" gives true. Use it to tell whether a value read by getCache holds
     * usable data.
     */
    public static boolean isData(String value) {
        return value == null || value.length() == 0 ? false : !value.equals("PERM_DATA_LOADED");
    }

    /**
     * True for any non-empty value, the marker included. So a key recorded by loaded counts as
     * loaded even though isData says it has no data.
     */
    public static boolean isLoaded(String value) {
        if (value != null && value.length() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for null or "", meaning the source should be read and the result stored, either as real
     * data or through loaded.
     */
    public static boolean isNotLoaded(String value) {
        return !isLoaded(value);
    }

    /**
     * Sets the time to live of the whole type, not of a single key.
     */
    public static void expireAfter(String type, int seconds) {
        CACHE.expireAfter(type, seconds);
    }

    /**
     * Returns the same 86400-second default that the two put overloads without an expiry use.
     */
    public static int getExpireTime() {
        return expireTime;
    }
}
