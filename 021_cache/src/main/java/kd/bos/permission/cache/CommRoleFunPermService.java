/*
 * Answers whether a user holds a given application, entity and permission item through ordinary
 * roles, in three variants: for one organization (also checking superior organizations whose role
 * assignments include sub-organizations), with no organization, and for one dimension object. Each
 * public check first looks up a string result in the cache; on a miss it runs the role queries,
 * stores "1" or "0", and then hands off a task that shortens the entry's lifetime to the next
 * moment a matching assignment starts or ends. The role lookup for the permission item runs on the
 * shared pool while the user's own roles are read on the calling thread. Two further methods list
 * permitted menu ids and cache the dimension objects on which a user holds a permission item.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 获取一般角色权限的工具类
 */
public class CommRoleFunPermService {
    /**
     * Logger used by the deprecated overload and by the checks, which log any exception raised
     * while waiting on a future and then return 0.
     */
    private final static Log log = LogFactory.getLog(CommRoleFunPermService.class);

    /**
     * Shared, public pool on which getPermRoleIDs and getSuperOrgRoleIDs run their queries so the
     * caller can query in parallel.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_CachedThreadPool", 30, 500);

    /**
     * 根据权限项数据获取对应角色集合
     *
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static Future<Set<String>> getPermRoleIDs(String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // Runs asynchronously; the set it builds holds every role whose permission detail rows
        // name this application, entity and permission item.
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                // This query does not check R.FENABLE or any validity dates; the callers only use
                // the result by intersecting it with user role sets that are filtered on those.
                String sql = "SELECT DISTINCT RP.FROLEID FROM T_PERM_ROLEPERM RP INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID WHERE RPD.FBIZAPPID= ? and RPD.FENTITYTYPEID= ? and RPD.FPERMITEMID=?";
                Object[] params = new Object[]{appId, entityNum, permItemId};
                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        // Returns an empty set when no row matches, which every caller treats as
                        // "no role grants this item" and answers 0.
                        Set<String> roleIds = new HashSet<>(16);
                        while (rs.next()) {
                            String roleId = rs.getString("FROLEID");
                            roleIds.add(roleId);
                        }
                        return roleIds;
                    }
                });
            }
        };
        // The RequestContext is captured by the caller on its own thread and passed with the task,
        // so the query runs under the caller's context.
        return pool.submit(roleIDsCallable, requextContext);
    }

    /**
     * 获取上级组织的角色集合
     *
     * @param superOrgIds
     * @param userId
     * @return
     */
    private static Future<Set<String>> getSuperOrgRoleIDs(List<Long> superOrgIds, Long userId, RequestContext requextContext) {

        // Gets the enabled roles that the user holds on any of the given superior organizations,
        // keeping only assignments whose FISINCLUDESUBORG is '1'.
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                // A null or empty list skips the query and yields an empty set, which makes the
                // superior-organization step of checkPermissionWithOrg answer 0.
                if (superOrgIds != null && !superOrgIds.isEmpty()) {
                    // 这里直接查询所有的生效的角色
                    StringBuilder sqlStringBuilder = new StringBuilder("SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE R.FENABLE = '1' AND UR.FUSERID=? AND  UR.FORGID IN (");
                    // Each id is written as a quoted literal followed by a comma; for ids [7, 9]
                    // the text becomes "IN ('7','9'," before the trailing comma is removed.
                    for (int i = 0; i < superOrgIds.size(); i++) {
                        sqlStringBuilder.append('\'').append(superOrgIds.get(i)).append("',");
                    }
                    // Drops the last comma so the list closes cleanly as "('7','9')"; this relies
                    // on the list being non-empty, which the check above guarantees.
                    sqlStringBuilder.deleteCharAt(sqlStringBuilder.length() - 1);
                    sqlStringBuilder.append(") AND UR.FDIMTYPE = ? AND UR.FISINCLUDESUBORG='1'");
                    // When validity checking is on, a row counts if NOW() lies between its start
                    // and end, if both are null, if only the start is set and has passed, or if
                    // only the end is set and has not yet passed.
                    boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
                    if (enableValidateTime) {
                        sqlStringBuilder.append(" AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL) OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ");
                    }
                    // Only the user id and the dimension type are bound; the organization ids are
                    // already written into the SQL text.
                    Object[] params = new Object[]{userId, "bos_org"};
                    return DB.query(DBRoute.permission, sqlStringBuilder.toString(), params, new ResultSetHandler<Set<String>>() {
                        @Override
                        public Set<String> handle(ResultSet rs) throws Exception {
                            Set<String> roleIds = new HashSet<>(16);
                            while (rs.next()) {
                                String roleId = rs.getString("FROLEID");
                                roleIds.add(roleId);
                            }
                            return roleIds;
                        }
                    });
                }

                // Fresh empty set for the no-superiors case.
                return new HashSet<>(16);
            }
        };
        return pool.submit(roleIDsCallable, requextContext);
    }

    /**
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     * @Deprecated 调用该方法可能导致结果不正确，建议使用带组织视图参数的cacheCheckPermissionWithOrg替代
     */
    @Deprecated
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String appId, String entityNum, String permItemId) {
        // Logs on every call, then delegates with the fixed org view "15" in place of a
        // caller-supplied one.
        log.info("[CommRoleFunPermService][cacheCheckPermissionWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");
        return cacheCheckPermissionWithOrg(userId, orgId, "15", appId, entityNum, permItemId);
    }

    /**
     * 带组织的验权，结果会被缓存
     *
     * @param userId
     * @param orgId
     * @param orgView
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        //cacheCheckPermissionWithOrg_用户ID_组织ID_组织视图_应用ID_实体_权限项
        String[] keyArr = new String[]{"cacheCheckPermissionWithOrg", userId + "", orgId + "", orgView, appId, entityNum, permItemId};
        // Joins the parts with "_"; user 100, org 200, view "v1", app "a", entity "e", item "p"
        // give "cacheCheckPermissionWithOrg_100_200_v1_a_e_p".
        String key = String.join("_", keyArr);
        // A cached value is "1" or "0" as written below, so parseInt returns it directly without
        // touching the database.
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        // Result is 1 when permission is found and 0 otherwise, including when an error occurred
        // while waiting on a query.
        int hasPermission = checkPermissionWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
        // The entry is stored first with the cache's default lifetime; resetCacheExpWithOrg may
        // afterwards rewrite it with a shorter one.
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
        // 重新设置缓存的过期时间
        resetCacheExpWithOrg(key, hasPermission + "", userId, orgId, entityNum);
        return hasPermission;
    }

    /**
     * Starts the permission-item role lookup, then fetches the superior organizations of orgId in
     * orgView and starts their role lookup, then reads the user's direct roles on this thread.
     * Grants on any overlap between direct roles and permission roles, or failing that between
     * superior-organization roles and permission roles.
     */
    private static int checkPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        // 先尝试抢占执行并异步返回
        Future<Set<String>> permRoleIdsFuture = getPermRoleIDs(appId, entityNum, permItemId, RequestContext.get());
        // 尝试抢占执行并异步返回
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
        // getAllSuperiorOrgs runs on the calling thread before this task is submitted, so only the
        // role query itself runs in parallel.
        Future<Set<String>> supOrgRoleIdsFuture = getSuperOrgRoleIDs(superOrgIds, userId, RequestContext.get());
        // 普通角色
        StringBuilder sql = new StringBuilder();
        // Direct roles: enabled roles assigned to the user exactly at orgId with dimension type
        // 'bos_org', restricted through T_ORG_STRUCTURE to organizations present in the given
        // view.
        sql.append(" SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID ")
                .append(" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID= UR.FORGID ")
                .append(" WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND OS.FVIEWID = ?");
        // Same optional validity-date clause as the superior-organization query.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sql.append(" AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL) OR ").append(" (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ");
        }
        // orgView must parse as a long; otherwise Long.valueOf throws here, before the try block,
        // and the exception reaches the caller.
        Object[] params = new Object[]{userId, orgId, "bos_org", Long.valueOf(orgView)};
        // This query is outside the try, so a database failure here propagates instead of yielding
        // 0.
        Set<String> userRoleIds = DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> roleIds = new HashSet<>(16);
                while (rs.next()) {
                    String roleId = rs.getString("FROLEID");
                    roleIds.add(roleId);
                }
                return roleIds;
            }
        });

        // Exceptions from either future.get() are logged and turn the answer into 0.
        try {
            // Waits for the permission-item roles first; if none exist no role can grant the item,
            // so the superior-organization future is never read.
            Set<String> permRoleIds = permRoleIdsFuture.get();
            if (permRoleIds.isEmpty()) {
                return 0;
            }
            // 直接关联判定
            if (!userRoleIds.isEmpty() && userRoleIds.stream().anyMatch(permRoleIds::contains)) {
                // Direct match found: e.g. user roles {r1, r2} and permission roles {r2} share r2,
                // so the answer is 1 without waiting for the superior query.
                return 1;
            }

            // 查询上级组织的角色
            Set<String> supOrgRoleIds = supOrgRoleIdsFuture.get();
            // Only reached when the direct roles do not match; no overlap with the
            // superior-organization roles, or no such roles, gives 0, and reaching the end gives
            // 1.
            if (supOrgRoleIds.isEmpty() || !supOrgRoleIds.stream().anyMatch(permRoleIds::contains)) {
                return 0;
            }

        } catch (Exception e) {
            // The exception is only logged; the caller sees 0 and the cached value becomes "0" as
            // well.
            log.error(e);
            return 0;
        }
        // Reached only when a superior-organization role is also a permission role.
        return 1;
    }

    /**
     * 重新设置过期时间
     */
    private static void resetCacheExpWithOrg(String cacheKey, String cacheValue, long userId, long orgId, String entityNum){
        // The lambda reads cacheKey and cacheValue as given, so it rewrites the same key with the
        // same "1" or "0", changing only its lifetime.
        ThreadPools.executeOnceIncludeRequestContext("CommRolePermissionService_cacheCheckPermissionWithOrg", () -> {
            // 最小的生效时间
            String sql;
            Object[] params;
            // Earliest start time still in the future among the user's enabled role assignments at
            // orgId with type 'bos_org'; MIN yields a single row whose value is null when nothing
            // matches.
            sql = "SELECT MIN(UR.FSTARTTIME) MIN_STARTTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FSTARTTIME";
            params = new Object[]{userId, orgId, "bos_org"};
            // The handler keeps the last row's value, which for a MIN query is its single row, and
            // getDate returns null for a SQL null.
            Date minStartDate = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    while (rs.next()) {
                        minStartTime = rs.getDate("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });
            // 最小过期时间
            String minEndTimeSql = "SELECT MIN(UR.FENDTIME) MIN_ENDTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FENDTIME";
            // Reuses params because this query has the same three placeholders in the same order:
            // user, org, dimension type.
            Date minEndDate = DB.query(DBRoute.permission, minEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        minEndDate = rs.getDate("MIN_ENDTIME");
                    }
                    return minEndDate;
                }
            });

            // 上级角色的生效时间及过期时间
            String orgFunction = PermCommonUtil.getPermOrgFuncId(entityNum);
            // Superior organizations here come from the org function derived from entityNum, not
            // from the orgView used by the check itself.
            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunction, orgId);
            Date minSupStartDate = null;
            Date minSupEndDate = null;
            // With no superior organizations both superior dates stay null and are dropped by the
            // filter below.
            if (superOrgIds != null && !superOrgIds.isEmpty()) {
                // 上级角色生效时间最小值
                StringBuilder minSupStartDateBuilder = new StringBuilder("SELECT MIN(UR.FSTARTTIME) MINSUP_STARTTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE R.FENABLE = '1' AND UR.FUSERID=? AND  UR.FORGID IN (");
                for (int i = 0; i < superOrgIds.size(); i++) {
                    minSupStartDateBuilder.append('\'').append(superOrgIds.get(i)).append("',");
                }
                // Removes the trailing comma of the quoted id list, as in getSuperOrgRoleIDs.
                minSupStartDateBuilder.deleteCharAt(minSupStartDateBuilder.length() - 1);
                minSupStartDateBuilder.append(") AND UR.FDIMTYPE = ? AND UR.FISINCLUDESUBORG='1'");
                // 最小的生效时间
                minSupStartDateBuilder.append(" AND NOW() < UR.FSTARTTIME");
                // Two bound values only: the organization ids are inline in the SQL, followed by
                // user id and dimension type placeholders.
                Object[] minSupStartParams = new Object[]{userId, "bos_org"};
                minSupStartDate = DB.query(DBRoute.permission, minSupStartDateBuilder.toString(), minSupStartParams, new ResultSetHandler<Date>() {
                    @Override
                    public Date handle(ResultSet rs) throws Exception {
                        Date minSupStartDate = null;
                        while (rs.next()) {
                            minSupStartDate = rs.getDate("MINSUP_STARTTIME");
                        }
                        return minSupStartDate;
                    }
                });
                // 上级角色过期时间最小值
                StringBuilder minSupEndDateBuilder = new StringBuilder("SELECT MIN(UR.FENDTIME) MINSUP_ENDTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE R.FENABLE = '1' AND UR.FUSERID=? AND  UR.FORGID IN (");
                for (int i = 0; i < superOrgIds.size(); i++) {
                    minSupEndDateBuilder.append('\'').append(superOrgIds.get(i)).append("',");
                }
                minSupEndDateBuilder.deleteCharAt(minSupEndDateBuilder.length() - 1);
                minSupEndDateBuilder.append(") AND UR.FDIMTYPE = ? AND UR.FISINCLUDESUBORG='1'");
                // 最小的过期时间
                minSupEndDateBuilder.append(" AND NOW() < UR.FENDTIME");
                Object[] minSupEndParams = new Object[]{userId, "bos_org"};
                minSupEndDate = DB.query(DBRoute.permission, minSupEndDateBuilder.toString(), minSupEndParams, new ResultSetHandler<Date>() {
                    @Override
                    public Date handle(ResultSet rs) throws Exception {
                        Date minSupEndDate = null;
                        while (rs.next()) {
                            minSupEndDate = rs.getDate("MINSUP_ENDTIME");
                        }
                        return minSupEndDate;
                    }
                });
            }

            // 剔除空 日期
            List<Date> dateList = Arrays.asList(minStartDate, minEndDate, minSupStartDate, minSupEndDate);
            // Nulls are removed before taking the minimum; if all four are null the Optional is
            // empty and the entry keeps the lifetime it was stored with.
            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));
            minDate.ifPresent(d -> {
                // Milliseconds from now until the earliest upcoming start or end, e.g. a date 90
                // 500 ms ahead gives 90500.
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                // Integer division truncates toward zero: 90500 becomes 90, while 800 or -500 both
                // become 0.
                expLongTime = expLongTime / 1000;
                // Narrows the seconds to an int before comparing them with the cache's configured
                // expiry.
                Integer expInt = expLongTime.intValue();
                // Zero or negative seconds rewrite the entry with a lifetime of 1; a positive
                // count below CacheMrg.getExpireTime() becomes the new lifetime; anything at or
                // above it leaves the default in place.
                if (expInt <= 0) {
                    // 立刻过期，设置1
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    // 重新设置缓存过期时间，否则不处理
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });
        });
    }

    /**
     * 无组织的验权
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        //cacheCheckPermissionWithOutOrg_用户ID_应用ID_实体_权限项
        String[] keyarr = new String[]{"cacheCheckPermissionWithOutOrg", userId + "", appId, entityNum, permItemId};
        // Key has no org or view parts, e.g. "cacheCheckPermissionWithOutOrg_100_a_e_p", so it
        // never collides with the organization variant.
        String key = String.join("_", keyarr);
        // Hit returns the stored "1" or "0" parsed as an int.
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        // Computes and caches the result, then adjusts the entry's lifetime from the user's
        // assignment dates.
        int hasPermission = checkPermissionWithOutOrg(userId, appId, entityNum, permItemId);
        // Stored with the default lifetime before resetCacheExpWithOutOrg may shorten it.
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
        // 重新设置缓存的过期时间
        resetCacheExpWithOutOrg(key, hasPermission + "", userId, entityNum);
        return hasPermission;
    }

    /**
     * 无组织的验权
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static int checkPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // 先尝试抢占执行并异步返回
        Future<Set<String>> permRoleIdsFuture = getPermRoleIDs(appId, entityNum, permItemId, RequestContext.get());
        // Any organization counts here: the query keeps all enabled roles the user holds with
        // dimension type 'bos_org', regardless of FORGID.
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? and ur.fdimtype='bos_org' AND R.FENABLE = '1' ";
        // Optional validity-date clause identical to the one in the organization check.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL) OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        Object[] params = new Object[]{userId};
        // Runs on the calling thread while the permission-item query is already running on the
        // pool; its exceptions are not caught below.
        Set<String> userRoleIds = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> roleIds = new HashSet<>(16);
                while (rs.next()) {
                    String roleId = rs.getString("FROLEID");
                    roleIds.add(roleId);
                }
                return roleIds;
            }
        });

        try {
            // A user with no roles answers 0 immediately without waiting on the submitted future.
            if (userRoleIds.isEmpty()) {
                return 0;
            }
            // Blocks until the pool task finishes; any failure lands in the catch and gives 0.
            Set<String> permRoleIds = permRoleIdsFuture.get();
            if (permRoleIds.isEmpty()) {
                return 0;
            }
            // 直接关联判定
            if (!userRoleIds.stream().anyMatch(userRoleId -> permRoleIds.contains(userRoleId))) {
                // No common role id, e.g. user {r1} and permission {r3}, means no permission.
                return 0;
            }

        } catch (Exception e) {
            // Logged and answered as 0, which is then cached like a normal result.
            log.error(e);
            return 0;
        }
        return 1;
    }

    /**
     * 无组织的重新设置过期时间
     */
    private static void resetCacheExpWithOutOrg(String cacheKey, String cacheValue, long userId, String entityNum){
        // Same expiry adjustment as the organization variant but over all the user's enabled
        // assignments, with no organization, dimension type or superior-organization dates.
        ThreadPools.executeOnceIncludeRequestContext("CommRolePermissionService_cacheCheckPermissionWithOutOrg", () -> {
            // Earliest future start time among the user's enabled assignments; null when there is
            // none.
            String sql = "SELECT MIN(UR.FSTARTTIME) MIN_STARTTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND R.FENABLE = '1' AND  NOW() < UR.FSTARTTIME";
            Object[] params = new Object[]{userId};
            Date minStartDate = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    while (rs.next()) {
                        minStartTime = rs.getDate("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });
            // 最小过期时间
            String minEndTimeSql = "SELECT MIN(UR.FENDTIME) MIN_ENDTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND R.FENABLE = '1' AND  NOW() < UR.FENDTIME";
            // Reuses the single-element params since this query also binds only the user id.
            Date minEndDate = DB.query(DBRoute.permission, minEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        minEndDate = rs.getDate("MIN_ENDTIME");
                    }
                    return minEndDate;
                }
            });

            // 剔除空 日期
            List<Date> dateList = Arrays.asList(minStartDate, minEndDate);
            // Empty when both dates are null, in which case the entry keeps its default lifetime.
            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));
            minDate.ifPresent(d -> {
                // Seconds until the earliest date, truncated toward zero, then handled as in
                // resetCacheExpWithOrg: 0 or less becomes 1, under getExpireTime() replaces the
                // lifetime.
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = expLongTime.intValue();
                if (expInt <= 0) {
                    // 立刻过期，设置1
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    // 重新设置缓存过期时间，否则不处理
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });
        });
    }

    /**
     * 维度权限的验权机制
     *
     * @param userId
     * @param dimId
     * @param dimType
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static int cacheCheckPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId) {
        //cacheCheckPermissionWithDim_用户ID_维度ID_维度类型_应用ID_实体_权限项
        String[] keyArr = new String[]{"cacheCheckPermissionWithDim", userId + "", dimId + "", dimType, appId, entityNum, permItemId};
        // The key holds the caller's dimType as passed, before getSuitableDimType maps it, e.g.
        // "cacheCheckPermissionWithDim_100_300_t_a_e_p".
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        // Stored as "1" or "0" and parsed back on later hits.
        int hasPermission = checkPermissionWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
        // Adjusts the lifetime from the assignment dates for this user, dimension object and type.
        resetCacheExpWithDim(key, hasPermission + "", userId, dimId, dimType);
        return hasPermission;
    }

    /**
     * 维度权限的验权机制
     *
     * @param userId
     * @param dimId
     * @param dimType
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static int checkPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId) {
        // Replaces the caller's dimension type with element 1 of getSuitableDimType's result; that
        // value is what is matched against UR.FDIMTYPE.
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // 先尝试抢占执行并异步返回
        Future<Set<String>> permRoleIdsFuture = getPermRoleIDs(appId, entityNum, permItemId, RequestContext.get());
        // The dimension object's id is matched against UR.FORGID; no hierarchy is consulted, only
        // assignments made directly on dimId.
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' ";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL) OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        // Bind order follows the placeholders: user id, dimension id, mapped dimension type.
        Object[] params = new Object[]{userId, dimId, dimType};
        Set<String> userRoleIds = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
        Set<String> roleIds = new HashSet<>(16);
        while (rs.next()) {
            String roleId = rs.getString("FROLEID");
            roleIds.add(roleId);
        }
                return roleIds;
            }
        });

        try {
            // No roles for this user on this dimension object answers 0 without waiting on the
            // future.
            if (userRoleIds.isEmpty()) {
                return 0;
            }
            // Waits for the permission-item roles; an empty set gives 0.
            Set<String> permRoleIds = permRoleIdsFuture.get();
            if (permRoleIds.isEmpty()) {
                return 0;
            }
            // 直接关联判定
            if (!userRoleIds.stream().anyMatch(permRoleIds::contains)) {
                // At least one shared role id is required for a 1.
                return 0;
            }

        } catch (Exception e) {
            // Any exception from the future is logged and answered as 0.
            log.error(e);
            return 0;
        }
        return 1;
    }

    /**
     * 重新设置过期时间
     */
    private static void resetCacheExpWithDim(String cacheKey, String cacheValue, long userId, long dimId, String dimType){
        // Computed outside the lambda so the task captures the mapped type that
        // checkPermissionWithDim also used, while cacheKey still carries the raw type.
        final String realDimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // Same expiry adjustment as the other variants, limited to assignments on dimId with the
        // mapped type.
        ThreadPools.executeOnceIncludeRequestContext("CommRolePermissionService_cacheCheckPermissionWithDim", () -> {
            // 最小的生效时间
            String sql = "SELECT MIN(UR.FSTARTTIME) MIN_STARTTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE " +
                    "UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FSTARTTIME";
            // Shared by both MIN queries below, which have identical placeholders.
            Object[] params = new Object[]{userId, dimId, realDimType};
            Date minStartDate = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    while (rs.next()) {
                        minStartTime = rs.getDate("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });
            // 最小过期时间
            String minEndTimeSql = "SELECT MIN(UR.FENDTIME) MIN_ENDTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE " +
                    "UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FENDTIME";
            // Earliest future end time among the same assignments; null if none.
            Date minEndDate = DB.query(DBRoute.permission, minEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        minEndDate = rs.getDate("MIN_ENDTIME");
                    }
                    return minEndDate;
                }
            });

            // 剔除空 日期
            List<Date> dateList = Arrays.asList(minStartDate, minEndDate);
            // Earliest non-null of the two dates; empty Optional leaves the default lifetime.
            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));
            minDate.ifPresent(d -> {
                // Seconds until that date, truncated; non-positive results become a lifetime of 1,
                // values under getExpireTime() replace it.
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = expLongTime.intValue();
                if (expInt <= 0) {
                    // 立刻过期，设置1
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    // 重新设置缓存过期时间，否则不处理
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });
        });
    }

    /**
     * 获取列表菜单中有权限的菜单ID
     *
     * @param userId              用户ID
     * @param menuAppEntityPermList 菜单列表中的应用ID，业务对象ID，权限项ID
     * @return
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        // Null or empty input returns an empty set without querying.
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()) {
            return new HashSet<>(16);
        }
        // 先拿到用户所对应的所有角色
        Set<String> comRoleIdSet = getCommonRoleIDsByUserId(userId);
        // A user with no enabled, currently valid role gets an empty result.
        if (comRoleIdSet == null || comRoleIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        // Role ids are written as quoted literals, e.g. {r1, r2} becomes "('r1','r2',", then
        // closed below.
        StringBuilder comRoleStr = new StringBuilder("(");
        for (String comRoleId : comRoleIdSet) {
            comRoleStr.append("'").append(comRoleId).append("',");
        }
        // Drops the trailing comma and closes the list, giving "('r1','r2')"; safe only because
        // the set was checked non-empty.
        comRoleStr.deleteCharAt(comRoleStr.length() - 1).append(')');
        // Each row yields application, entity and permission item concatenated with no separator
        // by the database's || operator, e.g. "a1", "e1", "p1" become "a1e1p1".
        StringBuilder sqlSB = new StringBuilder()
                .append("SELECT RPD.FBIZAPPID||RPD.FENTITYTYPEID||RPD.FPERMITEMID as result ")
                .append(" FROM T_PERM_ROLEPERM RP INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID")
                .append(" WHERE FROLEID IN ").append(comRoleStr);
        // This query has no bound parameters; the role ids are inline in the SQL text.
        Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appEntityPermSet = new HashSet<>(8);
                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }
                return appEntityPermSet;
            }
        });
        Set<String> menuIdSet = new HashSet<>();
        // No permission rows for the user's roles means no menu is permitted.
        if (appEntityPermSet.isEmpty()) {
            return menuIdSet;
        }

        // Each entry is read as [menu id, application, entity, permission item]; arrays with fewer
        // than four elements throw ArrayIndexOutOfBoundsException.
        for (Object[] objects : menuAppEntityPermList) {
            // String.valueOf turns a null element into "null", which is then part of the compared
            // text.
            String app = String.valueOf(objects[1]);
            String entity = String.valueOf(objects[2]);
            String permItem = String.valueOf(objects[3]);
            // Builds the same separator-free concatenation as the SQL, so a menu row ("m1", "a1",
            // "e1", "p1") is kept when "a1e1p1" is in the set.
            if (appEntityPermSet.contains(app + entity + permItem)) {
                menuIdSet.add(String.valueOf(objects[0]));
            }
        }
        return menuIdSet;
    }

    /**
     * Returns every enabled role assigned to the user, across all organizations and dimension
     * types; used by hasPermMenuList and not cached.
     */
    private static Set<String> getCommonRoleIDsByUserId(Long userId) {
        // Unlike the no-organization check, this does not filter on FDIMTYPE.
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND R.FENABLE = '1' ";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL) OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        Object[] params = new Object[]{userId};
        // Result is never null from this handler; an empty set means no matching role.
        return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> roleIds = new HashSet<>(16);
                while (rs.next()) {
                    String roleId = rs.getString("FROLEID");
                    roleIds.add(roleId);
                }
                return roleIds;
            }
        });
    }

    /**
     * 获取用户的一般角色在某个维度的有相应操作权限的维度，组织的层级数据不考虑
     *
     * @param userId
     * @param dimType
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        // Filled either from the cache or from the query, mapping each dimension object id to its
        // FISINCLUDESUBORG flag.
        Map<Long, String> commonRoleHasPermOrgs = new HashMap<>(16);
        List<String> orgInfos = new ArrayList<>(10);
        // Key made of user, dimension type, application, entity and item, e.g.
        // "cacheGetHasPermDimObj_100_t_a_e_p".
        String[] keyArr = new String[]{"cacheGetHasPermDimObj", userId + "", dimType, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        // The cached value is a JSON list of "id_flag" strings written at the end of this method.
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            // A hit rebuilds the map from the list; an empty list gives an empty map, and the
            // database is not queried.
            orgInfos = SerializationUtils.fromJsonString(cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    // Splits "10_1" into id 10 and flag "1"; only the first two parts are used.
                    String[] arr = orgInfo.split("_");
                    commonRoleHasPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }
            // Returned on every hit, even when the list was null or empty.
            return commonRoleHasPermOrgs;
        }

        // 用户的角色中，对某张表的某个功能点，某个权限项权限且为dimType的维度
        String commonRoleSql = "SELECT UR.FORGID, UR.FISINCLUDESUBORG FROM T_PERM_USERROLE UR  INNER JOIN T_PERM_ROLE R ON R.FID = UR.FROLEID  INNER JOIN T_PERM_ROLEPERM RP ON UR.FROLEID = RP.FROLEID  INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID  WHERE UR.FUSERID = ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND RPD.FBIZAPPID = ? AND RPD.FENTITYTYPEID = ? AND RPD.FPERMITEMID = ? ";
        // Adds the same optional validity-date clause as the permission checks.
        if (PermCommonUtil.isEnableValidateTime()) {
            commonRoleSql = commonRoleSql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL) OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        // Bind order matches the placeholders: user, dimension type, application, entity,
        // permission item.
        Object[] commomRoleParams = new Object[]{userId, dimType, appId, entityNum, permItemId};
        // The query's result replaces the empty map created above.
        commonRoleHasPermOrgs = DB.query(DBRoute.permission, commonRoleSql, commomRoleParams, new ResultSetHandler<Map<Long, String>>() {
            @Override
            public Map<Long, String> handle(ResultSet rs) throws Exception {
                Map<Long, String> hasPermOrg = new HashMap<>(16);
                while (rs.next()) {
                    // If the same dimension appears in several rows, a flag of "1" from any row is
                    // kept.
                    Long orgId = rs.getLong("FORGID");
                    // Rows (10, "0") then (10, "1") end as {10: "1"}; rows (10, "1") then (10,
                    // "0") also stay "1".
                    if (!"1".equals(hasPermOrg.get(orgId))) {
                        hasPermOrg.put(orgId, rs.getString("FISINCLUDESUBORG"));
                    }

                }
                return hasPermOrg;
            }
        });
        // 保存有权限维度数据的缓存
        for (Map.Entry<Long, String> entry : commonRoleHasPermOrgs.entrySet()) {
            // Flattens each entry to "id_flag", e.g. {10: "1"} becomes "10_1", the form the
            // cache-hit branch splits.
            orgInfos.add(entry.getKey() + "_" + entry.getValue());
        }
        // An empty result is cached too, as an empty JSON list, so later calls return an empty map
        // without querying; no lifetime adjustment is made for this key.
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, SerializationUtils.toJsonString(orgInfos));

        // Returns the freshly queried map.
        return commonRoleHasPermOrgs;
    }
}
