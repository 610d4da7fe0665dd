/*
 * Caches time zone and enabled-language lookups for the current account in a local memory cache,
 * loading them from the database on a miss. User, organisation and business-organisation time
 * zones are held as id-to-time-zone-id maps, each read in one query over a whole table. A lookup
 * finds the id in the map, loads the time zone entity by that id, and falls back to the system
 * time zone when nothing is found; the mobile user lookup first falls back to the web setting. Map
 * loads use double-checked locking on one static monitor, and language lists use a static lock
 * with a timed wait.
 */
package kd.bos.inte.service.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteCacheMrgNew {

    /**
     * Property read from the system time zone record; it may hold either a loaded related entity
     * or a plain long id.
     */
    public static final String TIMEZONE = "timezone";
    public static final String FTIMEZONEID = "ftimezoneid";

    private static Log logger = LogFactory.getLog(InteCacheMrgNew.class);

    /**
     * Bound in the constructor to the account of the request active at construction time; every
     * lookup below reads and writes through it.
     */
    private LocalMemoryCache localCache = null;
    /**
     * Static, so the double-checked map loads of every instance in this JVM wait on one monitor,
     * even when they load different cache keys.
     */
    private static Object lockObj = new Object();

    private static final String INTE_SYS_TIMEZONE = "inte-sys-timezone";
    private static final String INTE_ORG_TIMEZONE = "inte-org-timezone";
    private static final String INTE_USER_TIMEZONE_WEB = "inte-user-timezone_web";
    private static final String INTE_USER_TIMEZONE_MOBILE = "inte-user-timezone_mobile";
    private static final String INTE_BIZORG_TIMEZONE = "inte-bizorg-timezone";
    public static final String ENTITY_ID_TIMEZONE = "inte_timezone";
    public static final String ENTITY_ID_SYS_TIMEZONE = "inte_systimezone";
    private static final String INTE_ENABLED_LANGUAGE = "inte-enabledlanguage";
    private static final String INTE_ENABLED_MULTI_LANGUAGE = "inte-enabledmultilanguage";

    /**
     * Static lock for language list loads; getEnabledLang waits on it for at most 15 seconds,
     * whereas the map loads block on lockObj without a limit.
     */
    private static final ReentrantLock languageLock = new ReentrantLock();

    public InteCacheMrgNew() {

        CacheConfigInfo info = new CacheConfigInfo();
        // Entries expire after a timeout of 60 * 60 = 3600 and the cache is capped at a memory
        // size of 300, both in the units CacheConfigInfo uses.
        info.setTimeout(60 * 60);
        info.setMaxMemSize(300);
        // RequestContext.get() must return a context here; the account id is part of the cache
        // identity, so each account's entries stay apart.
        localCache = CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "inte", info);
    }

    /**
     * 获取时区信息
     *
     * @return
     */
    public DynamicObject getSystemTimezone() {
        // The cached value is the resolved time zone object, not the system time zone record it
        // was read from.
        DynamicObject sysTimezone = (DynamicObject) localCache.get(INTE_SYS_TIMEZONE);
        if (sysTimezone == null) {
            // A null filter array passes no conditions, so the single record of the system time
            // zone entity is loaded as it is.
            QFilter[] filters = null;
            DynamicObject sysTimezoneDO = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ID_SYS_TIMEZONE, filters);
            if (sysTimezoneDO != null) {
                // A loaded reference is used as it is, while a plain long id is loaded separately
                // below; a value of any other type leaves sysTimezone null.
                if (sysTimezoneDO.get(TIMEZONE) != null && sysTimezoneDO.get(TIMEZONE) instanceof DynamicObject) {
                    sysTimezone = sysTimezoneDO.getDynamicObject(TIMEZONE);
                } else if (sysTimezoneDO.get(TIMEZONE) != null && sysTimezoneDO.get(TIMEZONE) instanceof Long) {
                    // 数据库字段非主数据关联字段，直接加载时区信息
                    long sysTimezoneId = sysTimezoneDO.getLong(TIMEZONE);
                    sysTimezone = BusinessDataServiceHelper.loadSingleFromCache(sysTimezoneId, ENTITY_ID_TIMEZONE);
                }
            }
            // Stores whatever was resolved, which is null when no record or no usable timezone
            // value was found.
            localCache.put(INTE_SYS_TIMEZONE, sysTimezone);
        }
        return sysTimezone;
    }

    /**
     * 获取用户时区信息
     * mobile客户端看当前登陆用户是否维护了mobile客户端的时区，有就返回，没有就获取pc客户端的时区
     *
     * @param userId
     * @return
     */
    public DynamicObject getMobUserTimeZone(Long userId) {
        // Map of user id to mobile time zone id, built from the fmobiletimezoneid column of every
        // user row.
        Map<Long, Long> userTimezoneMap = (Map<Long, Long>) localCache.get(INTE_USER_TIMEZONE_MOBILE);
        if (userTimezoneMap == null) {
            // Double-checked: the key is read again inside the lock, so only the first thread that
            // finds it absent runs the query and later threads reuse that map.
            synchronized (lockObj) {
                userTimezoneMap = (Map<Long, Long>) localCache.get(INTE_USER_TIMEZONE_MOBILE);
                if (userTimezoneMap == null) {
                    userTimezoneMap = getUserTimezoneMap("mobile");
                    localCache.put(INTE_USER_TIMEZONE_MOBILE, userTimezoneMap);
                }
            }
        }
        if (userTimezoneMap == null) {
            //如果mobile客户端没有时区记录 取pc客户端数据
            return getPCUserTimeZone(userId);
        }
        Long timeZoneId = userTimezoneMap.get(userId);
        // JDBC getLong yields 0 for SQL NULL, so a user whose row has no mobile time zone maps to
        // 0. Both 0 and a missing user go to the web lookup. Example: the row (7, 5, NULL) gives
        // the map {7=0}, so user 7 is served by getPCUserTimeZone, which finds 5 in the web map.
        if (timeZoneId == null || timeZoneId == 0) {
            //如果mobile客户端没有时区记录 取pc客户端数据
            return getPCUserTimeZone(userId);
        }
        // Loads only the properties named by getTimeZoneSelector through the cached reader, keyed
        // by the single time zone id.
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType(ENTITY_ID_TIMEZONE, getTimeZoneSelector());
        Map<Object, DynamicObject> timeZoneMap = BusinessDataReader.loadFromCache(new Object[]{timeZoneId}, dt);
        if (timeZoneMap != null && timeZoneMap.size() > 0) {
            // Returns the entry for this id; only a null or empty result map leads to the fallback
            // below.
            return timeZoneMap.get(timeZoneId);
        }
        //如果mobile客户端没有时区记录 取pc客户端数据
        return getPCUserTimeZone(userId);
    }

    /**
     * Same steps as the mobile variant but against the web map, with the system time zone as the
     * final fallback instead of a second user lookup.
     */
    public DynamicObject getPCUserTimeZone(Long userId) {
        Map<Long, Long> userTimezoneMap = (Map<Long, Long>) localCache.get(INTE_USER_TIMEZONE_WEB);
        if (userTimezoneMap == null) {
            synchronized (lockObj) {
                userTimezoneMap = (Map<Long, Long>) localCache.get(INTE_USER_TIMEZONE_WEB);
                if (userTimezoneMap == null) {
                    userTimezoneMap = getUserTimezoneMap("web");
                    localCache.put(INTE_USER_TIMEZONE_WEB, userTimezoneMap);
                }
            }
        }
        if (userTimezoneMap == null) {
            return getSystemTimezone();
        }
        Long timeZoneId = userTimezoneMap.get(userId);
        // A missing user or a 0 id (a NULL ftimezoneid) means there is no personal setting, so the
        // system time zone applies.
        if (timeZoneId == null || timeZoneId == 0) {
            return getSystemTimezone();
        }
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType(ENTITY_ID_TIMEZONE, getTimeZoneSelector());
        Map<Object, DynamicObject> timeZoneMap = BusinessDataReader.loadFromCache(new Object[]{timeZoneId}, dt);
        if (timeZoneMap != null && timeZoneMap.size() > 0) {
            return timeZoneMap.get(timeZoneId);
        }
        return getSystemTimezone();
    }

    /**
     * 获取用户时区信息
     *
     * @param userId
     * @return
     */
    public DynamicObject getUserTimezone(Long userId, String clientType) {
        // Any clientType other than "mobile", null included, uses the web key; getUserTimezoneMap
        // applies the same test, so each key always caches the matching column.
        String cacheKey = "mobile".equals(clientType) ? INTE_USER_TIMEZONE_MOBILE : INTE_USER_TIMEZONE_WEB;
        Map<Long, Long> userTimezoneMap = (Map<Long, Long>) localCache.get(cacheKey);
        if (userTimezoneMap == null) {
            synchronized (lockObj) {
                userTimezoneMap = (Map<Long, Long>) localCache.get(cacheKey);
                if (userTimezoneMap == null) {
                    userTimezoneMap = getUserTimezoneMap(clientType);
                    localCache.put(cacheKey, userTimezoneMap);
                }
            }
        }
        if (userTimezoneMap == null) {
            return getSystemTimezone();
        }
        Long timeZoneId = userTimezoneMap.get(userId);
        // Unlike getMobUserTimeZone, a missing mobile setting goes straight to the system time
        // zone, not to the web setting.
        if (timeZoneId == null || timeZoneId == 0) {
            return getSystemTimezone();
        }
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType(ENTITY_ID_TIMEZONE, getTimeZoneSelector());
        Map<Object, DynamicObject> timeZoneMap = BusinessDataReader.loadFromCache(new Object[]{timeZoneId}, dt);
        if (timeZoneMap != null && timeZoneMap.size() > 0) {
            return timeZoneMap.get(timeZoneId);
        }
        return getSystemTimezone();
    }

    /**
     * Queries one user's row directly, bypassing the cache; -1 marks a user without a row, while a
     * row with a NULL column gives 0.
     */
    private Long getUserTimezoneId(Long userId) {
        String sql = "select fuserid, ftimezoneid from t_int_usertimezone where fuserid = " + userId;

        return DB.query(DBRoute.basedata, sql, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws SQLException {
                Long timeZoneId = -1L;
                if (rs.next()) {
                    timeZoneId = rs.getLong("ftimezoneid");
                }
                return timeZoneId;
            }
        });
    }

    /**
     * 设置组织时区信息
     *
     * @param orgId
     * @param timeZoneId
     */
    public void setOrgTimezone(Long orgId, Long timeZoneId) {
        // The cached map is removed first, so the reload below reads the table's current contents
        // instead of reusing the cached map.
        localCache.remove(INTE_ORG_TIMEZONE);
        Map<Long, Long> orgTimezoneMap = (Map<Long, Long>) localCache.get(INTE_ORG_TIMEZONE);
        if (orgTimezoneMap == null) {
            synchronized (lockObj) {
                orgTimezoneMap = (Map<Long, Long>) localCache.get(INTE_ORG_TIMEZONE);
                if (orgTimezoneMap == null) {
                    orgTimezoneMap = getOrgTimezoneMap("t_int_orgtimezone");
                    localCache.put(INTE_ORG_TIMEZONE, orgTimezoneMap);
                }
            }
        }
        // The new pair is put only into the map object just obtained; this method issues no
        // database write.
        orgTimezoneMap.put(orgId, timeZoneId);
    }

    /**
     * 获取组织时区信息
     *
     * @param orgId
     * @return
     */
    public DynamicObject getOrgTimezone(Long orgId) {
        // Map of organisation id to time zone id read from t_int_orgtimezone, shared by every
        // organisation of the account.
        Map<Long, Long> orgTimezoneMap = (Map<Long, Long>) localCache.get(INTE_ORG_TIMEZONE);
        if (orgTimezoneMap == null) {
            synchronized (lockObj) {
                orgTimezoneMap = (Map<Long, Long>) localCache.get(INTE_ORG_TIMEZONE);
                if (orgTimezoneMap == null) {
                    orgTimezoneMap = getOrgTimezoneMap("t_int_orgtimezone");
                    localCache.put(INTE_ORG_TIMEZONE, orgTimezoneMap);
                }
            }
        }
        if (orgTimezoneMap == null) {
            return getSystemTimezone();
        }
        Long timeZoneId = orgTimezoneMap.get(orgId);
        if (timeZoneId == null || timeZoneId == 0L) {
            return getSystemTimezone();
        }
        // Uses the standard selector, which requests masterid and tzstandard but not id, dst or
        // description, unlike the user and business-organisation lookups.
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType(ENTITY_ID_TIMEZONE, getStandardTimeZoneSelector());
        Map<Object, DynamicObject> timeZoneMap = BusinessDataReader.loadFromCache(new Object[]{timeZoneId}, dt);
        if (timeZoneMap != null && timeZoneMap.size() > 0) {
            return timeZoneMap.get(timeZoneId);
        }
        return getSystemTimezone();
    }

    /**
     * 获取业务组织时区信息
     *
     * @param orgId 业务组织id
     * @return
     */
    public DynamicObject getBizOrgTimezone(Long orgId) {
        // Same pattern as getOrgTimezone but over t_int_bizorgtimezone under its own cache key, so
        // the two maps load and expire independently, and setOrgTimezone leaves this one
        // untouched.
        Map<Long, Long> orgTimezoneMap = (Map<Long, Long>) localCache.get(INTE_BIZORG_TIMEZONE);
        if (orgTimezoneMap == null) {
            synchronized (lockObj) {
                orgTimezoneMap = (Map<Long, Long>) localCache.get(INTE_BIZORG_TIMEZONE);
                if (orgTimezoneMap == null) {
                    orgTimezoneMap = getOrgTimezoneMap("t_int_bizorgtimezone");
                    localCache.put(INTE_BIZORG_TIMEZONE, orgTimezoneMap);
                }
            }
        }
        if (orgTimezoneMap == null) {
            return getSystemTimezone();
        }
        Long timeZoneId = orgTimezoneMap.get(orgId);
        if (timeZoneId == null || timeZoneId == 0L) {
            return getSystemTimezone();
        }
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType(ENTITY_ID_TIMEZONE, getTimeZoneSelector());
        Map<Object, DynamicObject> timeZoneMap = BusinessDataReader.loadFromCache(new Object[]{timeZoneId}, dt);
        if (timeZoneMap != null && timeZoneMap.size() > 0) {
            return timeZoneMap.get(timeZoneId);
        }
        return getSystemTimezone();
    }

    /**
     * 构造时区信息
     *
     * @return
     */
    private Set<String> getStandardTimeZoneSelector() {
        // Six property names for the organisation lookup; the initial capacity matches the count.
        Set<String> select = new HashSet<>(6);
        select.add("masterid");
        select.add("name");
        select.add("number");
        select.add("simplecode");
        select.add("timedif");
        select.add("tzstandard");
        return select;
    }

    /**
     * 构造时区信息
     *
     * @return
     */
    private Set<String> getTimeZoneSelector() {
        // The comma-separated list is split and trimmed, so " number" becomes "number", giving
        // eight names.
        String selectProperties = "id, number, simplecode, name, tzstandard, timedif, dst, description";
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return select;
    }

    /**
     * Reads every row of the given table into one map. A duplicate forgid keeps the last row read,
     * and a NULL ftimezoneid becomes 0, which the getters treat as unset.
     */
    private HashMap<Long, Long> getOrgTimezoneMap(String tableName) {
        String sql = "select forgid, ftimezoneid from " + tableName;
        HashMap<Long, Long> map = null;
        map = DB.query(DBRoute.basedata, sql, new ResultSetHandler<HashMap<Long, Long>>() {
            @Override
            public HashMap<Long, Long> handle(ResultSet rs) throws SQLException {
                HashMap<Long, Long> orgTimezoneMap = new HashMap<>();
                while(rs.next()) {
                    orgTimezoneMap.put(rs.getLong("forgid"), rs.getLong("ftimezoneid"));
                }
                return orgTimezoneMap;
            }
        });
        return map;
    }

    /**
     * Reads every user row once and keeps one column chosen by client type: fmobiletimezoneid for
     * "mobile", ftimezoneid otherwise. Each map therefore has an entry for every user row, holding
     * 0 where the chosen column is NULL.
     */
    private HashMap<Long, Long> getUserTimezoneMap(String clientType) {
        String sql = "select fuserid, ftimezoneid,fmobiletimezoneid from t_int_usertimezone";
        HashMap<Long, Long> map = null;
        map = DB.query(DBRoute.basedata, sql, new ResultSetHandler<HashMap<Long, Long>>() {
            @Override
            public HashMap<Long, Long> handle(ResultSet rs) throws SQLException {
                HashMap<Long, Long> userTimezoneMap = new HashMap<>();
                while(rs.next()) {
                    if ("mobile".equals(clientType)){
                        userTimezoneMap.put(rs.getLong("fuserid"), rs.getLong("fmobiletimezoneid"));
                    }else {
                        userTimezoneMap.put(rs.getLong("fuserid"), rs.getLong("ftimezoneid"));
                    }
                }
                return userTimezoneMap;
            }
        });
        return map;
    }

    /**
     * 设置用户时区信息
     *
     * @param userID
     * @param timeZoneId
     * @param clientType
     * @return void
     */
    public void setUserTimezone(Long userID, Long timeZoneId,String clientType) {
        // Anything other than "mobile" is turned into "web", so the reload below reads ftimezoneid
        // and stores it under the web key.
        String INTE_USER_TIMEZONE_KEY="";
        //判断客户端
        if ("mobile".equals(clientType)){
            INTE_USER_TIMEZONE_KEY=INTE_USER_TIMEZONE_MOBILE;
        }else {
            //不管传什么都当做pc端处理
            clientType="web";
            INTE_USER_TIMEZONE_KEY=INTE_USER_TIMEZONE_WEB;
        }

        // Dropping the cached map forces the reload below to query t_int_usertimezone again before
        // the new pair is added.
        localCache.remove(INTE_USER_TIMEZONE_KEY);
        Map<Long, Long> userTimezoneMap = (Map<Long, Long>) localCache.get(INTE_USER_TIMEZONE_KEY);
        if (userTimezoneMap == null) {
            synchronized (lockObj) {
                userTimezoneMap = (Map<Long, Long>) localCache.get(INTE_USER_TIMEZONE_KEY);
                if (userTimezoneMap == null) {
                    userTimezoneMap = getUserTimezoneMap(clientType);
                    localCache.put(INTE_USER_TIMEZONE_KEY, userTimezoneMap);
                }
            }
        }
        // Only the reloaded map object changes; the user's row is not written here.
        userTimezoneMap.put(userID, timeZoneId);
    }

    /**
     * Shortcut for type 1, the list read through the fenabledlang column.
     */
    public List<EnabledLang> getEnabledLang() {
        return getEnabledLang(1);
    }

    public List<EnabledLang> getEnabledLang(int type) {
        String cacheKey="";
        // Type 1 selects the enabled-language list and every other value selects the
        // multi-language list, matching the column choice in getEnabledLangFromDB.
        if (type==1){
            cacheKey=INTE_ENABLED_LANGUAGE;
        }else {
            cacheKey=INTE_ENABLED_MULTI_LANGUAGE;
        }
        List<EnabledLang> enabledLangList = (List<EnabledLang>) localCache.get(cacheKey);
        // A cached empty list counts as a miss, so the database is queried again.
        if (enabledLangList == null || enabledLangList.size() == 0) {
            try {
                // Waits up to 15 seconds. On timeout the thrown Exception is caught below and
                // rethrown as a RuntimeException, and errors from the queries are wrapped the same
                // way.
                if (!languageLock.tryLock(15, TimeUnit.SECONDS)) {
                    throw new Exception("getEnabledLang() lock wait timeout");
                }
                try {
                    // Read again under the lock, so a thread that waited reuses the list another
                    // thread has just cached.
                    enabledLangList = (List<EnabledLang>) localCache.get(cacheKey);
                    if (enabledLangList == null || enabledLangList.size() == 0) {
                        enabledLangList = getEnabledLangFromDB(type);
                        boolean isNeedCacheLocal = true;
                        // When no rows match, a single zh_CN entry marked as default is returned
                        // but not cached, so later calls keep querying until rows exist.
                        if (enabledLangList == null || enabledLangList.size() == 0) {
                            isNeedCacheLocal = false;
                            enabledLangList = new ArrayList<>(3);
                            EnabledLang defaultEnabledLang = new EnabledLang();
                            defaultEnabledLang.setNumber("zh_CN");
                            defaultEnabledLang.setLangCode("ZH");
                            defaultEnabledLang.setName("简体中文");
                            defaultEnabledLang.setIsDefault(Boolean.TRUE);
                            enabledLangList.add(defaultEnabledLang);
                        } else {
                            // Names and short codes come from t_int_language rows that are enabled
                            // with status C, replacing the names read from the enabled-language
                            // table.
                            Map<String, List<String>> langMap = this.getLangMapFromDB();
                            setEnableLangNameAndCode(enabledLangList, langMap);
                        }
                        //设置默认项
                        setDefaultLang(enabledLangList);
                        if (isNeedCacheLocal){
                            localCache.put(cacheKey, enabledLangList);
                        }
                    }
                } finally {
                    // Reached only after tryLock succeeded, since a timeout throws before this try
                    // block is entered.
                    languageLock.unlock();
                }
            } catch (Exception e) {
                throw new RuntimeException("getEnabledLang() Exception", e);
            }
        }
        return enabledLangList;
    }

    /**
     * Decides the default entry. With none marked, zh_CN is chosen if present, else the first
     * entry. With several marked, zh_CN keeps the mark if it has one, else only the first marked
     * entry keeps it. Example: [en default, ja default] gives count 2 and firstIndex 0, with no
     * zh_CN, so ja is cleared.
     */
    private void setDefaultLang(List<EnabledLang> enabledLangList) {
        if(enabledLangList.size() == 0){
            return;
        }
        int count = 0;
        boolean hasZh = false;
        boolean zhIsDefault = false;

        int firstIndex = -1;
        for(int i = 0; i < enabledLangList.size();i ++){
            EnabledLang lang = enabledLangList.get(i);
            if(lang.getIsDefault()){
                if(count == 0){
                    firstIndex = i;
                }
                count ++;
            }

            if(lang.getNumber().equals("zh_CN")){
                hasZh = true;
                if(lang.getIsDefault()){
                    zhIsDefault = true;
                }
            }
        }

        if(count == 0){
            if(hasZh){
                for(EnabledLang lang : enabledLangList){
                    if("zh_CN".equals(lang.getNumber())){
                        lang.setIsDefault(Boolean.TRUE);
                    }
                }
            } else {
                // No zh_CN and no default, so the first entry becomes default; the size check at
                // the top makes index 0 valid.
                enabledLangList.get(0).setIsDefault(Boolean.TRUE);
            }
            return;
        }

        // A count of exactly 1 needs no change.
        if(count > 1){
            if(zhIsDefault){
                for(EnabledLang lang : enabledLangList){
                    // Clears every entry that is not zh_CN; for example [en default, zh_CN
                    // default] leaves only zh_CN marked.
                    if(! "zh_CN".equals(lang.getNumber())){
                        lang.setIsDefault(Boolean.FALSE);
                    }
                }
            } else {
                for(int i = 0; i < enabledLangList.size();i ++){
                    if(firstIndex != i){
                        EnabledLang lang = enabledLangList.get(i);
                        lang.setIsDefault(Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * Each langMap value holds the abbreviation code at index 0 and the name at index 1, as built
     * by getLangMapFromDB; a number missing from the map keeps its current values.
     */
    private void setEnableLangNameAndCode(List<EnabledLang> enabledLangList, Map<String, List<String>> langMap) {
        for(int i = 0 ;i < enabledLangList.size();i ++){
            EnabledLang enabledLang = enabledLangList.get(i);
            List<String> codeName = langMap.get(enabledLang.getNumber());
            if(codeName == null || codeName.size() <= 0){
                continue;
            }
            // A NULL fname keeps the current name, and a NULL fabbrcode falls back to the language
            // number, such as zh_CN.
            enabledLang.setName(Optional.ofNullable(codeName.get(1)).orElseGet(enabledLang::getName));
            enabledLang.setLangCode(Optional.ofNullable(codeName.get(0)).orElseGet(enabledLang::getNumber));
        }

    }

    private Map<String, List<String>> getLangMapFromDB(){
        StringBuilder query = new StringBuilder();
        query.append(" select fnumber,fname,fabbrcode from t_int_language ");
        query.append(" where fenable = '1' and fstatus = 'C' ");
        Map<String,List<String>> langMap = new HashMap<>();
        // The handler fills langMap, which is declared outside it, so the method returns that map
        // and ignores the value DB.query returns; a number seen twice keeps the last row.
        DB.query(DBRoute.base, query.toString(), null, rs -> {
            while (rs.next()) {
                List<String> namecode = new ArrayList<>();
                namecode.add(rs.getString("fabbrcode"));
                namecode.add(rs.getString("fname"));
                langMap.put(rs.getString("fnumber"), namecode);
            }
            return langMap;
        });
        return langMap;
    }

    private List<EnabledLang> getEnabledLangFromDB(int type) {
        StringBuilder querySQL = new StringBuilder();
        // The filter column is chosen by type and compared with '1'; type 1 gives "... where
        // fenabledlang= '1'".
        querySQL.append(" SELECT fid,fnumber,fname, fisdefault from t_int_enabledlanguagenew where ");
        if(type == 1){
            querySQL.append("fenabledlang");
        } else {
            querySQL.append("fenabledmultilang");
        }
        querySQL.append("= '1'");

        return DB.query(DBRoute.base, querySQL.toString(), null,
                new ResultSetHandler<List<EnabledLang>>() {
                    @Override
                    public List<EnabledLang> handle(ResultSet resultSet) throws SQLException {
                        List<EnabledLang> enabledLangList = new ArrayList<>(10);
                        while (resultSet.next()) {
                            EnabledLang enabledLang = new EnabledLang();
                            enabledLang.setId(resultSet.getString("fid"));
                            enabledLang.setNumber(resultSet.getString("fnumber"));
                            enabledLang.setName(resultSet.getString("fname"));
                            // getBoolean reads the default flag column, and SQL NULL reads as
                            // false, leaving the choice to setDefaultLang.
                            enabledLang.setIsDefault(resultSet.getBoolean("fisdefault"));
                            enabledLangList.add(enabledLang);
                        }
                        return enabledLangList;
                    }
                });
    }

    /**
     * Drops both language lists, so the next getEnabledLang call of either type reloads from the
     * database; the cached time zone maps stay as they are.
     */
    public void clearEnabledLangCache() {
        localCache.remove(INTE_ENABLED_LANGUAGE);
        localCache.remove(INTE_ENABLED_MULTI_LANGUAGE);
    }
}
