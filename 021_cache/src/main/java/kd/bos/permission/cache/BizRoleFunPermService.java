/*
 * Answers business-role function-permission questions for a user: whether a permission item on an
 * app entity is granted or denied, either overall, for one org and its superiors in an org view,
 * or for another dimension object, and which orgs or menus a grant or denial covers. Most checks
 * submit several permission-database queries to CommRoleFunPermService.pool as Futures so they run
 * side by side, then intersect the role ids they return with the user's roles from
 * getUserBizRoleIDs. A grant reaches a business role either through its own permission rows or
 * through an enabled link to an enabled common role that holds the item. The public cacheCheck*
 * and cacheGet* methods keep their answers in CacheMrg's business-role store, and the int checks
 * let resetCacheExp shorten an entry's life. The int checks return 1 or 0; when their try block
 * catches an exception, grant checks return 0 and denial checks return 1.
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
import kd.bos.threads.ThreadPools;

/**
 * All members are static, so calls share only the logger, the cache store, the database and the
 * pool, with no per-instance state.
 */
public class BizRoleFunPermService {
    private static Log log = LogFactory.getLog(BizRoleFunPermService.class);






    /**
     * 根据用户id获取对应的业务角色id集合
     * @param userId 用户id
     * @return 业务角色id集合
     */
    public static Set<Long> getUserBizRoleIDs(Long userId) {

        // DISTINCT collapses repeated assignments of one role, and the join to T_PERM_BIZROLE
        // keeps only roles whose FENABLE is '1', so a disabled role never counts even while still
        // assigned to the user.
        String sqlString = "SELECT DISTINCT PB.FID BIZROLEID FROM T_PERM_BIZROLE PB INNER JOIN T_PERM_USERBIZROLE PUB ON PB.FID=PUB.FBIZROLEID WHERE PB.FENABLE = '1' AND PUB.FUSERID=? ";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // When validity checking is on, an assignment counts if NOW() lies between start and end,
        // if both are null, if only a start is set and has passed, or if only an end is set and
        // has not been reached; for example start null and end tomorrow is kept, while start
        // tomorrow is dropped.
        if (enableValidateTime) {
            // 只取在有效期内的用户业务角色
            sqlString += " AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL) OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME ))";
        }
        // The validity clause adds no placeholders, so userId stays the only bound value whether
        // or not the clause was appended.
        Object[] params = new Object[] { userId };
        // The handler builds a fresh set from the rows, so the result is empty rather than null
        // when the user holds no roles; every check method relies on calling isEmpty on it.
        return DB.query(DBRoute.permission, sqlString, params, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> bizRoleIds = new HashSet<>(16);
                while (rs.next()) {
                    Long bizRoleId = rs.getLong("BIZROLEID");
                    bizRoleIds.add(bizRoleId);
                }
                return bizRoleIds;
            }
        });
    }



    /**
     * 获取对应功能权限和业务对象权限的业务角色
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @param requextContext 请求上下文
     */
    private static Future<Set<Long>> getPermBizRoleIDs(String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // 获取有权限的业务用户角色
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // Roles with a permission row for this app, entity and item; the inner join to
                // T_PERM_BIZROLEORG requires the role to have at least one org or dimension row of
                // any type, though which org it is does not matter here.
                String sql = "SELECT DISTINCT PBP.FID BIZROLEID FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=?";

                Object[] params = new Object[] { appId, entityNum, permItemId };

                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }
                        return bizRoleIds;
                    }
                });
            }
        };
        // The caller's RequestContext is handed to the pool with the task; the returned Future
        // blocks on get and wraps a query failure in an ExecutionException, which the check
        // methods catch.
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * 获取对应功能权限和业务对象权限的业务角色和业务组织
     * @param orgId 校验的组织id
     * @param orgView 视图编码
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @param requextContext 请求上下文
     */
    private static Future<Set<Long>> getPermBizRoleIDsWithOrg(Long orgId, String orgView, String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // 获取有权限的业务用户角色
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                StringBuilder sql=new StringBuilder();
                // Matches only a direct grant on exactly orgId with dimension type bos_org, and
                // the org must appear in T_ORG_STRUCTURE under the given view; sub-org flags are
                // not consulted here because superior orgs are handled separately.
                sql.append(" SELECT DISTINCT PBP.FID BIZROLEID FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID ")
                    .append(" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID = PBO.FORGID ")
                    .append(" WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=? AND PBO.FORGID=? and PBO.FDIMTYPE='bos_org' AND OS.FVIEWID = ? ");
                // orgView is parsed with Long.valueOf inside the task, so a non-numeric view
                // throws there and surfaces only when the caller reaches get on this Future.
                Object[] params = new Object[] { appId, entityNum, permItemId, orgId, Long.valueOf(orgView) };
                return DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }
                        return bizRoleIds;
                    }
                });
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }


    /**
     * 获取对应功能权限和业务对象权限的业务角色和业务组织
     * @param supOrgIds 校验的组织id的上级组织id集合
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @param requextContext 请求上下文
     */
    private static Future<Set<Long>> getPermBizRoleIDsWithSupOrg(List<Long> supOrgIds, String appId, String entityNum, String permItemId, RequestContext requextContext) {
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // A null or empty superior-org list returns an empty set without querying, which
                // keeps the IN list below from ever being empty.
                if(supOrgIds!=null && !supOrgIds.isEmpty()) {
                    StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBP.FID BIZROLEID FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID");
                    // Only rows flagged FISINCLUDESUBORG='1' count, so a grant on a superior org
                    // reaches the checked org only when that grant covers sub-orgs; no view filter
                    // is applied to these rows.
                    sqlSB.append(" WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=? AND PBO.FISINCLUDESUBORG='1' and PBO.FDIMTYPE='bos_org' AND  PBO.FORGID IN (");
                    for (int i = 0; i < supOrgIds.size(); i++) {
                        // Each id is written as a quoted literal followed by a comma and the last
                        // comma is then removed; for ids 10 and 20 the clause ends IN ('10','20').
                        sqlSB.append('\'').append(supOrgIds.get(i)).append("',");
                    }
                    sqlSB.deleteCharAt(sqlSB.length() - 1);
                    sqlSB.append(')');
                    // Only the three leading placeholders are bound; the org ids are already part
                    // of the SQL text.
                    Object[] params = new Object[]{appId, entityNum, permItemId};
                    return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<Long>>() {
                        @Override
                        public Set<Long> handle(ResultSet rs) throws Exception {
                            Set<Long> bizRoleIds = new HashSet<>(16);
                            while (rs.next()) {
                                Long bizRoleId = rs.getLong("BIZROLEID");
                                bizRoleIds.add(bizRoleId);
                            }
                            return bizRoleIds;
                        }
                    });
                }else{
                    return new HashSet<>(16);
                }
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }


    /**
     * 获取对应功能权限和公共角色
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @param requextContext 请求上下文
     */
    private static Future<Set<String>> getCommRoleIDs(String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // 获取有权限的公共角色
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {

                // Common roles whose permission detail rows include the item; T_PERM_ROLEPERM is
                // joined to its detail table on FID to reach the app, entity and item columns.
                String sql = "SELECT DISTINCT RP.FROLEID FROM T_PERM_ROLEPERM RP " +
                             "INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID " +
                             "WHERE RPD.FBIZAPPID= ? and RPD.FENTITYTYPEID= ? and RPD.FPERMITEMID=?";

                Object[] params = new Object[] { appId, entityNum, permItemId };

                Set<String> commRoleIDs = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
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
                // An empty result returns at once, skipping the enabled-role query, which would
                // otherwise be built with an empty IN list.
                if (commRoleIDs.isEmpty()) {
                    return commRoleIDs;
                }else{
                    List<String> commRoleList=new ArrayList<>(commRoleIDs.size());
                    commRoleList.addAll(commRoleIDs);
                    // The second query keeps only ids that exist in T_PERM_ROLE with FENABLE '1',
                    // so common roles that are disabled or missing from that table drop out of the
                    // returned set.
                    StringBuilder roleEnableSB = new StringBuilder("SELECT FID FROM T_PERM_ROLE");
                    roleEnableSB.append(" WHERE FID IN (");
                    for (int i = 0; i < commRoleList.size(); i++) {
                        roleEnableSB.append('\'').append(commRoleList.get(i)).append("',");
                    }
                    roleEnableSB.deleteCharAt(roleEnableSB.length() - 1);
                    // After the trailing comma is removed the text continues with the enabled
                    // filter; for roles a and b it reads WHERE FID IN ('a','b' ) AND FENABLE='1'.
                    roleEnableSB.append(" ) AND FENABLE='1'");
                    return DB.query(DBRoute.permission, roleEnableSB.toString(), new ResultSetHandler<Set<String>>() {
                        @Override
                        public Set<String> handle(ResultSet rs) throws Exception {
                            Set<String> enableRoleIds = new HashSet<>(16);
                            while (rs.next()) {
                                String roleId = rs.getString("FID");
                                enableRoleIds.add(roleId);
                            }
                            return enableRoleIds;
                        }
                    });
                }
            }
        };
        return CommRoleFunPermService.pool.submit(roleIDsCallable, requextContext);
    }


    /**
     * 获取带有有效的公共角色且满足组织的业务角色
     * @param orgId 校验的组织id
     * @param orgView 视图编码
     * @param commRoleIdList 公共角色id集合
     * @param requextContext 请求上下文
     */
    private static Future<Set<Long>> getOrgBizRoleIDs(Long orgId, String orgView, List<String> commRoleIdList, RequestContext requextContext) {
        // 获取有权限的业务用户角色
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // A null org or an empty common-role list returns an empty set without querying.
                if(orgId != null && commRoleIdList != null && !commRoleIdList.isEmpty()) {
                    // Business roles that have a bos_org row for exactly orgId in the given view
                    // and an enabled link to one of the given common roles; orgId and the parsed
                    // view are written into the SQL text as numbers rather than bound.
                    StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBO.FID BIZROLEID FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PBO.FID=PBC.FID");
                    sqlSB.append(" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID = PBO.FORGID");
                    sqlSB.append(" WHERE PBO.FORGID=").append(orgId);
                    sqlSB.append(" and PBO.FDIMTYPE='bos_org' AND PBC.FENABLE='1'");
                    sqlSB.append(" AND OS.FVIEWID = ").append(Long.valueOf(orgView));
                    sqlSB.append(" AND PBC.FROLEID IN (");
                    for (int i = 0; i < commRoleIdList.size(); i++) {
                        sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
                    }
                    sqlSB.deleteCharAt(sqlSB.length() - 1);
                    sqlSB.append(" )");
                    // The overload without a parameter array is used because every value in this
                    // statement is already inline.
                    return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<Long>>() {
                        @Override
                        public Set<Long> handle(ResultSet rs) throws Exception {
                            Set<Long> bizRoleIds = new HashSet<>(16);
                            while (rs.next()) {
                                Long bizRoleId = rs.getLong("BIZROLEID");
                                bizRoleIds.add(bizRoleId);
                            }
                            return bizRoleIds;
                        }
                    });
                }else{
                    return new HashSet<>(16);
                }
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }



    /**
     * 校验特定组织是否有无角色业务功能权限
     * @param userId 用户id
     * @param orgId 校验的组织id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    @Deprecated
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String appId, String entityNum, String permItemId){
        // Each call logs at info level before delegating, and the result, including its cache
        // entry, is the one the six-argument form gives for the fixed view.
        log.info("[BizRoleFunPermService][cacheCheckPermissionWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");
        // 固定使用视图"15"
        return cacheCheckPermissionWithOrg(userId,orgId,"15",appId,entityNum,permItemId);
    }

    /**
     * 校验特定组织是否有无角色业务功能权限
     * @param userId 用户id
     * @param orgId 校验的组织id
     * @param orgView 视图编码
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        // The key joins the method name and every argument with underscores, e.g.
        // cacheCheckPermissionWithOrg_1001_2002_15_app_entity_item; a null argument is joined as
        // the text "null".
        String [] keyArr=new String[]{"cacheCheckPermissionWithOrg",userId+"",orgId+"",orgView,appId,entityNum,permItemId};
        String key = String.join("_",keyArr);
        // A hit holds "1" or "0" as text and returns without touching the database or the pool.
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null){
            return Integer.parseInt(cacheValue);
        }else{
            int hasPermission= checkPermissionWithOrg(userId,orgId,orgView,appId,entityNum,permItemId);
            // The plain put makes the answer readable right away; resetCacheExp may then re-put
            // the same value with a shorter life when one of the user's role assignments starts or
            // ends sooner.
            CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key,hasPermission+"");
            resetCacheExp(key,hasPermission+"",userId);
            return hasPermission;
        }
    }

    /**
     * 校验特定组织是否有无角色业务功能权限(不走缓存)
     * @param userId 用户id
     * @param orgId 校验的组织id
     * @param orgView 视图编码
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @return 1有权限，0无权限
     */
    private static int checkPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        // 获取用户拥有的业务用户角色
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                return BizRoleFunPermService.getUserBizRoleIDs(userId);
            }
        };
        // The user-role lookup goes to the pool so that it, the exact-org grant query, the
        // common-role query and the superior-org grant query all run at the same time.
        Future<Set<Long>> userBizRoleIDsFuture = CommRoleFunPermService.pool.submit(userBizRoleIDsCallable, RequestContext.get());

        Future<Set<Long>> permBizRoleIdFuture = getPermBizRoleIDsWithOrg(orgId,orgView,appId, entityNum, permItemId, RequestContext.get());
        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());

        // The superior-org list is fetched on the calling thread because the superior-org task
        // needs it; this call sits outside the try block, so an exception here reaches the caller
        // instead of turning into 0.
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
        Future<Set<Long>> supPermBizRoleIdFuture = getPermBizRoleIDsWithSupOrg(superOrgIds, appId, entityNum, permItemId, RequestContext.get());

        try {
            // 用户没有业务用户角色
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            // With no roles the answer is 0 at once; the other submitted tasks are not waited on.
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }
            // 特殊用户角色有权限
            Set<Long> permBizRoleIDSet = permBizRoleIdFuture.get();
            // A direct grant on the exact org through a role the user holds wins immediately; for
            // user roles {5,7} and granted roles {7,9}, role 7 matches and the result is 1.
            if (!permBizRoleIDSet.isEmpty() && permBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }
            // 上级组织用户角色有权限
            Set<Long> supPermBizRoleIDSet = supPermBizRoleIdFuture.get();
            // Next, a direct grant on any superior org whose row covers sub-orgs, matched against
            // the same user roles.
            if(!supPermBizRoleIDSet.isEmpty() && supPermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))){
                return 1;
            }

            // 用户角色
            Set<String> permRoleIdSet = permRoleIdsFuture.get();
            // Every remaining path goes through common roles, so when no enabled common role holds
            // the item nothing further can grant and the answer is 0.
            if (permRoleIdSet.isEmpty()) {
                return 0;
            }
            // The set is copied into a list because the SQL builders below walk it by index and
            // the same list feeds both the pooled task and the inline query.
            List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
            commRoleIdList.addAll(permRoleIdSet);
            //特殊组织有权限
            Future<Set<Long>> orgPermBizRoleIdFuture = getOrgBizRoleIDs(orgId,orgView, commRoleIdList,RequestContext.get());
            //上级组织有权限
            if (superOrgIds != null && !superOrgIds.isEmpty()) {
                // Superior-org grants through common roles are queried on this thread while the
                // exact-org common-role task runs in the pool; the statement carries two inline IN
                // lists, superior org ids then common role ids, each with its trailing comma
                // removed, and applies no view filter.
                StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBO.FID BIZROLEID FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PBO.FID=PBC.FID");
                sqlSB.append(" WHERE PBO.FISINCLUDESUBORG='1' and PBO.FDIMTYPE='bos_org' AND PBC.FENABLE='1' AND  PBO.FORGID IN (");
                for (int i = 0; i < superOrgIds.size(); i++) {
                    sqlSB.append('\'').append(superOrgIds.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");
                sqlSB.append(" AND  PBC.FROLEID IN (");
                for (int i = 0; i < commRoleIdList.size(); i++) {
                    sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");
                Set<Long> supPermBizRoleIdSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }
                        return bizRoleIds;
                    }
                });
                // A match through a superior org returns 1 without waiting for the exact-org
                // common-role result.
                if(!supPermBizRoleIdSet.isEmpty() && supPermBizRoleIdSet.stream().anyMatch(userBizRoleIDSet::contains)){
                    return 1;
                }
            }
            //特殊组织有权限
            Set<Long> orgPermBizRoleIdSet = orgPermBizRoleIdFuture.get();
            // Last path: a common-role grant on the exact org; 0 here means none of the four paths
            // matched.
            if(orgPermBizRoleIdSet.isEmpty()|| !orgPermBizRoleIdSet.stream().anyMatch(userBizRoleIDSet::contains)){
                return 0;
            }
            return 1;
        } catch (Exception e) {
            // Any exception from a Future or the inline query is logged and treated as no
            // permission; the caller caches this 0 like any other answer.
            log.error(e);
            return 0;
        }
    }


    /**
     * 为缓存设置过期时间(过期失效则重新缓存计算|过期时间可以保证未生效和及临时有效数据失效后和正常数据一样可计算的)
     * @param cacheKey 缓存key
     * @param cacheValue 缓存value
     * @param userId 用户id
     */
    private static void resetCacheExp(String cacheKey,String cacheValue,long userId){
        // The expiry work is passed as a lambda to ThreadPools under a fixed task name, so the
        // caller returns its answer without computing the expiry itself.
        ThreadPools.executeOnceIncludeRequestContext("BizRoleFunPermService_resetCacheExp",()-> {
            //未生效-开始时间的最小值
            String sql="SELECT MIN(PUB.FSTARTTIME) MIN_STARTTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FSTARTTIME";
            Object[] params=new Object[]{userId};
            // MIN returns a single row whose value is null when no assignment matches, so the loop
            // leaves null in that case.
            Date minStartDate= DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime=null;
                    while (rs.next()) {
                        minStartTime=rs.getDate("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });

            //临时有效-结束时间的最小值
            String minEndTimeSql="SELECT MIN(PUB.FENDTIME) MIN_ENDTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FENDTIME";
            // The earliest future end time is when a currently counted role stops counting; the
            // same one-element parameter array is reused.
            Date minEndDate= DB.query(DBRoute.permission, minEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate=null;
                    while (rs.next()) {
                        minEndDate=rs.getDate("MIN_ENDTIME");
                    }
                    return minEndDate;
                }
            });

            //开始时间 结束时间 最小值中的 最小值
            List<Date> dateList= Arrays.asList(minStartDate,minEndDate);
            // Null bounds are filtered out before taking the earlier of the two; when both are
            // null the Optional is empty and the entry keeps the life given by the plain put.
            Optional<Date> minDate=dateList.stream().filter(x->x!=null).min((o1, o2) ->o1.compareTo(o2));
            minDate.ifPresent(d->{
                //计算出与当前时间相差的秒数量
                Long expLongTime=d.getTime()-Instant.now().toEpochMilli();
                expLongTime=expLongTime/1000;
                Integer expInt=expLongTime.intValue();
                // A gap of zero or less re-puts the value with a one-second life so the next read
                // after that recomputes; a gap between zero and CacheMrg.getExpireTime() re-puts
                // it with exactly that many seconds; a larger gap leaves the entry as the plain
                // put wrote it.
                if(expInt <= 0){
                    // 已失效-立即失效
                    CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),cacheKey,cacheValue,1);
                }else if(expInt>0 && expInt<CacheMrg.getExpireTime()){
                    // 未失效|未生效 剩余存活时间在合理范围内 重置缓存时间缓存
                    CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),cacheKey,cacheValue,expInt);
                }
            });

        });
    }


    /**
     * 校验是否有无角色业务功能权限(不区分组织)
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId){
        // Same key scheme without org or view, e.g.
        // cacheCheckPermissionWithOutOrg_1001_app_entity_item.
        String [] keyarr=new String[]{"cacheCheckPermissionWithOutOrg",userId+"",appId,entityNum,permItemId};
        String key = String.join("_",keyarr);
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null){
            return  Integer.parseInt(cacheValue);
        }else{
            int hasPermission= checkPermissionWithOutOrg(userId,appId,entityNum,permItemId);
            // As in the org check, the plain put comes first and resetCacheExp may shorten the
            // entry's life afterwards.
            CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key,hasPermission+"");
            resetCacheExp(key,hasPermission+"",userId);
            return hasPermission;
        }
    }



    /**
     * Org-independent grant check: the result is 1 when one of the user's roles has a direct
     * permission row for the item, or is linked by an enabled link to an enabled common role
     * holding the item; which org a role is attached to is never looked at.
     */
    private static int checkPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId){
        // Both permission lookups are submitted before the user-role query so they overlap with
        // it.
        Future<Set<Long>> permBizRoleIdFuture = getPermBizRoleIDs(appId, entityNum, permItemId, RequestContext.get());
        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());

        try {
            // 用户没有业务用户角色
            Set<Long>  userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }
            // 特殊用户角色有权限
            Set<Long>  permBizRoleIDSet = permBizRoleIdFuture.get();
            // A direct grant through any held role answers 1 before the common-role results are
            // read.
            if(! permBizRoleIDSet.isEmpty() && permBizRoleIDSet.stream().anyMatch(x->userBizRoleIDSet.contains(x))){
                return 1;
            }
            // 用户角色
            Set<String> permRoleIdSet = permRoleIdsFuture.get();
            if (permRoleIdSet.isEmpty()) {
                return 0;
            }
            List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
            commRoleIdList.addAll(permRoleIdSet);
            // Business roles linked through an enabled link to one of the enabled common roles;
            // only the link table is read, so no org row is required for this path.
            StringBuilder sqlSB=new StringBuilder("SELECT DISTINCT PBC.FID BIZROLEID FROM T_PERM_BIZROLECOMROLE PBC WHERE PBC.FENABLE='1'");
            sqlSB.append(" AND PBC.FROLEID IN (");
            for (int i = 0; i < commRoleIdList.size(); i++) {
                sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            Set<Long> comRolePermBizRoleIdSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> bizRoleIds = new HashSet<>(16);
                    while (rs.next()) {
                        Long bizRoleId = rs.getLong("BIZROLEID");
                        bizRoleIds.add(bizRoleId);
                    }
                    return bizRoleIds;
                }
            });
            // 1 only when at least one of these linked roles is also one of the user's roles.
            if(comRolePermBizRoleIdSet.isEmpty() || !comRolePermBizRoleIdSet.stream().anyMatch(x->userBizRoleIDSet.contains(x))){
                return 0;
            }
            return 1;
        } catch (Exception e) {
            // Errors count as no permission, and the caller caches that 0.
            log.error(e);
            return 0;
        }
    }


    /**
     * 校验特定维度对象是否有无角色业务功能权限
     * @param userId 用户id
     * @param dimId 维度对象id
     * @param dimType 维度对象类型id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static int cacheCheckPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId){
        // Key includes the dimension id and the raw dimType as passed in, e.g.
        // cacheCheckPermissionWithDim_1001_300_type_app_entity_item.
        String [] keyArr=new String[]{"cacheCheckPermissionWithDim",userId+"",dimId+"",dimType,appId,entityNum,permItemId};
        String key = String.join("_",keyArr);
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null){
            return Integer.parseInt(cacheValue);
        }else{
            int hasPermission= checkPermissionWithDim(userId,dimId,dimType,appId,entityNum,permItemId);
            CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key,hasPermission+"");
            resetCacheExp(key,hasPermission+"",userId);
            return hasPermission;
        }
    }

    /**
     * 校验特定维度对象是否有无角色业务功能权限
     * @param userId 用户id
     * @param dimId 维度对象id
     * @param dimType 维度对象类型id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    private static int checkPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId){
        // The second element of getSuitableDimType's array replaces dimType; this value is bound
        // in the common-role query below and is also handed to getPermBizRoleIDsWithDim, which
        // runs getSuitableDimType on it again.
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];

        // Both lookups are submitted first so they run while the user roles are read on this
        // thread.
        Future<Set<Long>> permBizRoleIdFuture = getPermBizRoleIDsWithDim(dimId,dimType,appId, entityNum, permItemId, RequestContext.get());
        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());

        try {
            // 用户没有业务用户角色
            Set<Long>  userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }
            // 特殊用户角色有权限
            Set<Long>  permBizRoleIDSet = permBizRoleIdFuture.get();
            // A direct grant on this exact dimension object through a held role returns 1 at once.
            if(! permBizRoleIDSet.isEmpty() && permBizRoleIDSet.stream().anyMatch(x->userBizRoleIDSet.contains(x))){
                return 1;
            }
            // 用户角色
            Set<String> permRoleIdSet = permRoleIdsFuture.get();
            if (permRoleIdSet.isEmpty()) {
                return 0;
            }
            List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
            commRoleIdList.addAll(permRoleIdSet);
            // Common-role path limited to business roles with a row whose FORGID equals dimId and
            // whose FDIMTYPE equals the normalized type, so the dimension object id is matched
            // against the org id column.
            StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBO.FID BIZROLEID FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PBO.FID=PBC.FID");
            sqlSB.append(" WHERE PBO.FORGID=? AND PBO.FDIMTYPE=? AND PBC.FENABLE='1'");
            sqlSB.append(" AND PBC.FROLEID IN (");
            for (int i = 0; i < commRoleIdList.size(); i++) {
                sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            // dimId and dimType fill the two placeholders that come before the inline IN list, in
            // that order.
            Object[] params = new Object[] { dimId, dimType};
            Set<Long> comrolePermBizRoleIdSet = DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> bizRoleIds = new HashSet<>(16);
                    while (rs.next()) {
                        Long bizRoleId = rs.getLong("BIZROLEID");
                        bizRoleIds.add(bizRoleId);
                    }
                    return bizRoleIds;
                }
            });
            // 0 unless one of the linked roles is held by the user.
            if(comrolePermBizRoleIdSet.isEmpty() || !comrolePermBizRoleIdSet.stream().anyMatch(x->userBizRoleIDSet.contains(x))){
                return 0;
            }
            return 1;
        } catch (Exception e) {
            log.error(e);
            return 0;
        }
    }

    /**
     * 获取对应功能权限和业务对象权限的业务角色和业务维度
     * @param requextContext 请求上下文
     * @param dimId 校验的维度对象id
     * @param dimType 维度对象类型id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    private static Future<Set<Long>> getPermBizRoleIDsWithDim(long dimId, String dimType, String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // The type is normalized on the calling thread and captured by the task; the task only
        // reads it.
        String realDimType=PermCommonUtil.getSuitableDimType(dimType)[1];
        // 获取有权限的业务用户角色
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // A direct grant here needs an exact match on the dimension object and its type;
                // there is no sub-object expansion as with superior orgs.
                String sql = "SELECT DISTINCT PBP.FID BIZROLEID FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=? AND PBO.FORGID=? AND PBO.FDIMTYPE = ?";

                Object[] params = new Object[] { appId, entityNum, permItemId, dimId, realDimType };

                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }
                        return bizRoleIds;
                    }
                });
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }


    /**
     * 校验特定组织是否有无角色业务功能禁止权限
     * @param userId 用户id
     * @param orgId 校验的组织id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    @Deprecated
    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String appId, String entityNum, String permItemId){
        // Each call logs at info level and then delegates with the fixed view, sharing that view's
        // cache entry with direct six-argument calls.
        log.info("[BizRoleFunPermService][cacheCheckDisPermWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");
        // 固定使用视图"15"
        return cacheCheckDisPermWithOrg(userId,orgId,"15",appId,entityNum,permItemId);
    }

    /**
     * 校验特定组织是否有无角色业务功能禁止权限
     * @param userId 用户id
     * @param orgId 校验的组织id
     * @param orgView 视图编码
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        // Key prefix cacheCheckDisPermWithOrg keeps denial answers apart from grant answers for
        // the same arguments.
        String [] keyArr=new String[]{"cacheCheckDisPermWithOrg",userId+"",orgId+"",orgView,appId,entityNum,permItemId};
        String key = String.join("_",keyArr);
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null){
            return Integer.parseInt(cacheValue);
        }else{
            // The value stored is 1 when denied and 0 when not; resetCacheExp may shorten its life
            // as for grants.
            int hasPermission= checkDisPermWithOrg(userId,orgId,orgView,appId,entityNum,permItemId);
            CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key,hasPermission+"");
            resetCacheExp(key,hasPermission+"",userId);
            return hasPermission;
        }
    }

    /**
     * 校验特定组织是否有无角色业务功能禁止权限(不走缓存)
     * @param userId 用户id
     * @param orgId 校验的组织id
     * @param orgView 视图编码
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @return 1有禁止权限，0无禁止权限
     */
    private static int checkDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        // 获取用户拥有的业务用户角色
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                return BizRoleFunPermService.getUserBizRoleIDs(userId);
            }
        };
        // User roles, the exact-org denial query and, once superior orgs are known, the
        // superior-org denial query run in the pool side by side.
        Future<Set<Long>> userBizRoleIDsFuture = CommRoleFunPermService.pool.submit(userBizRoleIDsCallable, RequestContext.get());

        Future<Set<Long>> disPermBizRoleIdFuture = getDisPermBizRoleIDsWithOrg(orgId,orgView,appId, entityNum, permItemId, RequestContext.get());

        // Fetched on the calling thread and outside the try block, so an exception from this call
        // is not turned into a denial.
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
        Future<Set<Long>> supdisPermBizRoleIdFuture = getDisPermBizRoleIDsWithSupOrg(superOrgIds, appId, entityNum, permItemId, RequestContext.get());

        try {
            // 用户没有业务用户角色
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            // A user with no roles is never denied, so the answer is 0.
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }
            // 特殊用户角色有禁止权限
            Set<Long> dispermBizRoleIDSet = disPermBizRoleIdFuture.get();
            // A denial row on the exact org for any held role returns 1.
            if (!dispermBizRoleIDSet.isEmpty() && dispermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }
            // 上级组织用户角色有禁止权限
            Set<Long> supPermBizRoleIDSet = supdisPermBizRoleIdFuture.get();
            // Otherwise only a denial on a superior org that covers sub-orgs can still deny;
            // denials have no common-role path.
            if(supPermBizRoleIDSet.isEmpty() || !supPermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))){
                return 0;
            }
            return 1;
        } catch (Exception e) {
            log.error(e);
            // On an exception the answer leans to denial, 1, and the caller caches it.
            return 1;
        }
    }

    /**
     * 获取对应功能权限和业务对象禁用权限的业务角色和业务组织
     * @param orgId 校验的组织id
     * @param orgView 视图编码
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @param requextContext 请求上下文
     */
    private static Future<Set<Long>> getDisPermBizRoleIDsWithOrg(Long orgId, String orgView, String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // 获取有禁止权限的业务用户角色
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                StringBuilder sql=new StringBuilder();
                // Same shape as the exact-org grant query but reading the denial table
                // T_PERM_BIZROLEDISPERM, still restricted to bos_org rows in the given view.
                sql.append(" SELECT DISTINCT PBDP.FID BIZROLEID FROM T_PERM_BIZROLEDISPERM PBDP ")
                    .append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID ")
                    .append(" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID = PBO.FORGID ")
                    .append(" WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? AND PBO.FORGID=? AND PBO.FDIMTYPE='bos_org' AND OS.FVIEWID = ? ");

                // orgView is parsed with Long.valueOf inside the task, so a non-numeric view fails
                // at get and the caller answers 1.
                Object[] params = new Object[] { appId, entityNum, permItemId, orgId, Long.valueOf(orgView)};

                return DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }
                        return bizRoleIds;
                    }
                });
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * Denial counterpart of the superior-org grant lookup: a null or empty list yields an empty
     * set without a query, otherwise only sub-org-covering bos_org denial rows on the listed orgs
     * count.
     */
    private static Future<Set<Long>> getDisPermBizRoleIDsWithSupOrg(List<Long> supOrgIds, String appId, String entityNum, String permItemId, RequestContext requextContext) {
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                if(supOrgIds!=null && !supOrgIds.isEmpty()) {
                    StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBDP.FID BIZROLEID FROM T_PERM_BIZROLEDISPERM PBDP INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID");
                    // Org ids go inline as quoted literals with the trailing comma removed, e.g.
                    // IN ('10','20'); only app, entity and item are bound.
                    sqlSB.append(" WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? AND PBO.FISINCLUDESUBORG='1' and PBO.FDIMTYPE='bos_org' AND  PBO.FORGID IN (");
                    for (int i = 0; i < supOrgIds.size(); i++) {
                        sqlSB.append('\'').append(supOrgIds.get(i)).append("',");
                    }
                    sqlSB.deleteCharAt(sqlSB.length() - 1);
                    sqlSB.append(')');
                    Object[] params = new Object[]{appId, entityNum, permItemId};
                    return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<Long>>() {
                        @Override
                        public Set<Long> handle(ResultSet rs) throws Exception {
                            Set<Long> bizRoleIds = new HashSet<>(16);
                            while (rs.next()) {
                                Long bizRoleId = rs.getLong("BIZROLEID");
                                bizRoleIds.add(bizRoleId);
                            }
                            return bizRoleIds;
                        }
                    });
                }else{
                    return new HashSet<>(16);
                }
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }


    /**
     * 校验是否有无角色业务功能禁止权限(不区分组织)
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId){
        // Key prefix cacheCheckDisPermWithOutOrg separates this answer from the org and dimension
        // variants.
        String [] keyarr=new String[]{"cacheCheckDisPermWithOutOrg",userId+"",appId,entityNum,permItemId};
        String key = String.join("_",keyarr);
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null){
            return  Integer.parseInt(cacheValue);
        }else{
            int hasPermission= checkDisPermWithOutOrg(userId,appId,entityNum,permItemId);
            CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key,hasPermission+"");
            resetCacheExp(key,hasPermission+"",userId);
            return hasPermission;
        }
    }

    /**
     * Org-independent denial: the result is 1 when any held role has a denial row for the item
     * together with at least one bos_org org row.
     */
    private static int checkDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        Future<Set<Long>> disPermBizRoleIdFuture = getDisPermBizRoleIDsWithOutOrg(appId, entityNum, permItemId, RequestContext.get());

        try {
            // 用户没有业务用户角色
            Set<Long>  userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }
            // 特殊用户角色有禁止权限
            Set<Long> dispermBizRoleIDSet = disPermBizRoleIdFuture.get();
            // No denial rows or no overlap with the user's roles gives 0.
            if (dispermBizRoleIDSet.isEmpty() || !dispermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 0;
            }
            return 1;
        } catch (Exception e) {
            log.error(e);
            // Errors are treated as denied.
            return 1;
        }
    }

    /**
     * 获取对应功能权限和业务对象禁用权限的业务角色
     * @param requextContext 请求上下文
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    private static Future<Set<Long>> getDisPermBizRoleIDsWithOutOrg(String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // 获取有禁止权限的业务用户角色
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // Unlike the org-independent grant lookup, this one filters the joined rows to
                // bos_org, so a role whose only attachments are other dimension types is not
                // counted.
                String sql = "SELECT DISTINCT PBDP.FID BIZROLEID FROM T_PERM_BIZROLEDISPERM PBDP INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? and PBO.FDIMTYPE='bos_org' ";

                Object[] params = new Object[] { appId, entityNum, permItemId };

                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }
                        return bizRoleIds;
                    }
                });
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * 校验特定维度对象是否有无角色业务功能禁止权限
     * @param userId 用户id
     * @param dimId 维度对象id
     * @param dimType 维度对象类型id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static int cacheCheckDisPermWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId){
        // Key keeps the raw dimType, so two spellings that normalize to the same type get separate
        // entries.
        String [] keyArr=new String[]{"cacheCheckDisPermWithDim",userId+"",dimId+"",dimType,appId,entityNum,permItemId};
        String key = String.join("_",keyArr);
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null){
            return Integer.parseInt(cacheValue);
        }else{
            int hasPermission= checkDisPermWithDim(userId,dimId,dimType,appId,entityNum,permItemId);
            CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key,hasPermission+"");
            resetCacheExp(key,hasPermission+"",userId);
            return hasPermission;
        }
    }


    /**
     * Dimension denial check: 1 when a held role has a denial row on exactly this dimension
     * object; the raw dimType is normalized inside getDisPermBizRoleIDsWithDim.
     */
    private static int checkDisPermWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId){
        Future<Set<Long>> disPermBizRoleIdFuture = getDisPermBizRoleIDsWithDim(dimId,dimType,appId, entityNum, permItemId, RequestContext.get());
        try {
            // 用户没有业务用户角色
            Set<Long>  userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                // No roles means not denied.
                return 0;
            }
            // 特殊用户角色有禁止权限
            Set<Long> disPermBizRoleIDSet = disPermBizRoleIdFuture.get();
            // Overlap between denying roles and held roles decides the answer.
            if (disPermBizRoleIDSet.isEmpty() || !disPermBizRoleIDSet.stream().anyMatch(userBizRoleIDSet::contains)) {
                return 0;
            }
            return 1;
        } catch (Exception e) {
            log.error(e);
            // Errors are treated as denied, and the caller caches the 1.
            return 1;
        }
    }

    /**
     * 获取对应功能权限和业务对象禁用权限的业务角色
     * @param requextContext 请求上下文
     * @param dimId 维度对象id
     * @param dimType 维度对象类型id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    private static Future<Set<Long>> getDisPermBizRoleIDsWithDim(long dimId, String dimType, String appId, String entityNum, String permItemId, RequestContext requextContext) {
        // The normalized type is computed on the calling thread and captured for the task.
        String realDimType=PermCommonUtil.getSuitableDimType(dimType)[1];
        // 获取有禁止权限的业务用户角色
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // Denial rows matched to the exact dimension object id in FORGID and to its
                // normalized type.
                String sql = "SELECT DISTINCT PBDP.FID BIZROLEID FROM T_PERM_BIZROLEDISPERM PBDP INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? AND PBO.FORGID=? AND PBO.FDIMTYPE = ?";
                Object[] params = new Object[] { appId, entityNum, permItemId, dimId, realDimType};
                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }
                        return bizRoleIds;
                    }
                });
            }
        };
        return CommRoleFunPermService.pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * 获取指定业务对象上拥有某个功能权限的组织
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static Map<Long, Boolean> getHasPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // 获取用户拥有的业务用户角色
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                return BizRoleFunPermService.getUserBizRoleIDs(userId);
            }
        };
        // User roles and the common-role lookup run in the pool while the direct-grant query below
        // runs on this thread.
        Future<Set<Long>> userBizRoleIDsFuture = CommRoleFunPermService.pool.submit(userBizRoleIDsCallable, RequestContext.get());

        // 查询有该功能权限的公共角色
        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());

        // Collects rows of {business role id, org id, covers-sub-orgs flag} from both grant
        // sources before they are filtered by the user's roles.
        List<Object[]> orgPermList=new ArrayList<>();
        // 获取特殊用户角色的组织
        String sql = "SELECT DISTINCT PBO.FID BIZROLEID,PBO.FORGID ORGID, PBO.FISINCLUDESUBORG HASSUB FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=? and PBO.fdimtype='bos_org'";
        Object[] params = new Object[]{appId, entityNum, permItemId};
        List<Object[]> bizRoleIdOrgPermList = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> bizRoleIdOrgList = new ArrayList<>(32);
                while (rs.next()) {
                    Long bizRoleId = rs.getLong("BIZROLEID");
                    Long orgId = rs.getLong("ORGID");
                    String hasSub = rs.getString("HASSUB");
                    // The flag becomes true only for the exact string "1".
                    Object[] obj = new Object[]{bizRoleId, orgId, hasSub.equals("1")};
                    bizRoleIdOrgList.add(obj);
                }
                return bizRoleIdOrgList;
            }
        });
        orgPermList.addAll(bizRoleIdOrgPermList);

        try {
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            // With no user roles the rows already read are discarded and an empty map is returned.
            if (userBizRoleIDSet.isEmpty()) {
                return new HashMap<>(8);
            } else {
                Set<String> permRoleIdSet = permRoleIdsFuture.get();
                // Common-role rows are added only when some enabled common role holds the item;
                // otherwise only direct-grant rows are used.
                if (!permRoleIdSet.isEmpty()) {
                    List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
                    commRoleIdList.addAll(permRoleIdSet);
                    // Business roles linked through an enabled link to those common roles, with
                    // each of their bos_org org rows.
                    StringBuilder sqlSB = new StringBuilder().append("SELECT DISTINCT PBO.FID BIZROLEID,PBO.FORGID ORGID, PBO.FISINCLUDESUBORG HASSUB FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_BIZROLECOMROLE PBC")
                                                             .append(" ON PBO.FID=PBC.FID WHERE PBC.FENABLE='1' and PBO.fdimtype='bos_org'");
                    sqlSB.append(" AND  PBC.FROLEID IN (");
                    for (int i = 0; i < commRoleIdList.size(); i++) {
                        sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
                    }
                    sqlSB.deleteCharAt(sqlSB.length() - 1);
                    sqlSB.append(" )");
                    List<Object[]> commRoleOrgPermList = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<List<Object[]>>() {
                        @Override
                        public List<Object[]> handle(ResultSet rs) throws Exception {
                            List<Object[]> commRoleOrgList = new ArrayList<>(32);
                            while (rs.next()) {
                                Long bizRoleId = rs.getLong("BIZROLEID");
                                Long orgId = rs.getLong("ORGID");
                                String hasSub = rs.getString("HASSUB");
                                Object[] obj = new Object[]{bizRoleId, orgId, hasSub.equals("1")};
                                commRoleOrgList.add(obj);
                            }
                            return commRoleOrgList;
                        }
                    });
                    orgPermList.addAll(commRoleOrgPermList);
                }
                // The map goes from org id to whether the grant covers sub-orgs; for user roles
                // {5,7} and rows (5,100,false), (7,100,true), (9,200,true) the result is
                // {100=true}, since org 200 is reached only through role 9.
                Map<Long, Boolean> returnMap = new HashMap<>(32);
                // When two matching rows name the same org, their include-sub-org flags are
                // combined with OR.
                orgPermList.stream()
                           .filter(obj -> userBizRoleIDSet.contains((Long) obj[0]))
                           .forEach(obj -> returnMap.merge((Long) obj[1], (Boolean) obj[2], Boolean::logicalOr));
                return returnMap;
            }
        } catch (Exception e) {
            // Errors yield an empty map, meaning no org is granted.
            log.error(e);
            return new HashMap<>(8);
        }
    }

    /**
     * 获取指定业务对象上拥有某个功能禁止权限的组织
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     */
    public static Map<Long, Boolean> getHasDisPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // 获取用户拥有的业务用户角色
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                return BizRoleFunPermService.getUserBizRoleIDs(userId);
            }
        };
        // User roles are fetched in the pool while the denial rows are read on this thread.
        Future<Set<Long>> userBizRoleIDsFuture = CommRoleFunPermService.pool.submit(userBizRoleIDsCallable, RequestContext.get());

        // 获取特殊用户角色的组织
        String sql = "SELECT DISTINCT PBO.FID BIZROLEID,PBO.FORGID ORGID, PBO.FISINCLUDESUBORG HASSUB FROM T_PERM_BIZROLEDISPERM PBDP INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? and pbo.fdimtype='bos_org'";
        Object[] params = new Object[]{appId, entityNum, permItemId};
        // Denial roles with each of their bos_org org rows and sub-org flags; only "1" maps to
        // true.
        List<Object[]> bizRoleIdOrgdisPermList = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> bizRoleIdOrgList = new ArrayList<>(32);
                while (rs.next()) {
                    Long bizRoleId = rs.getLong("BIZROLEID");
                    Long orgId = rs.getLong("ORGID");
                    String hasSub = rs.getString("HASSUB");
                    Object[] obj = new Object[]{bizRoleId, orgId, hasSub.equals("1")};
                    bizRoleIdOrgList.add(obj);
                }
                return bizRoleIdOrgList;
            }
        });

        // With no denial rows the method returns without waiting for the user-role Future.
        if (bizRoleIdOrgdisPermList == null || bizRoleIdOrgdisPermList.isEmpty()) {
            return new HashMap<>(8);
        }

        try {
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            if (userBizRoleIDSet.isEmpty()) {
                return new HashMap<>(8);
            } else {
                Map<Long, Boolean> returnMap = new HashMap<>(32);
                // put replaces any earlier value, so when one org appears in several matching rows
                // the flag from the last row read wins, rather than being combined as in
                // getHasPermOrgs.
                bizRoleIdOrgdisPermList.stream()
                                       .filter(obj -> userBizRoleIDSet.contains((Long) obj[0]))
                                       .forEach(obj -> returnMap.put((Long) obj[1], (Boolean) obj[2]));
                return returnMap;
            }
        } catch (Exception e) {
            log.error(e);
            return new HashMap<>(8);
        }
    }

    /**
     * 获取用户可访问的维度对象id集合
     * @param userId 用户id
     * @param dimType 维度对象类型
     * @return 可访问的维度对象id集合
     */    public static Map<Long, Boolean> getUserHasPermDimObjs(long userId, String dimType) {
        // 根据业务角色判断
        String sqlString = "SELECT DISTINCT PBO.FORGID ORGID, PBO.FISINCLUDESUBORG HASSUB FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_USERBIZROLE PUB ON PBO.FID=PUB.FBIZROLEID WHERE PUB.FUSERID=? AND PBO.FDIMTYPE=?";
        // No permission item is involved: the map lists every dimension object attached to any
        // role assigned to the user; this query does not join T_PERM_BIZROLE, so the role's
        // FENABLE flag is not part of it.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            // Same validity-window clause as in getUserBizRoleIDs; it has no placeholders, so
            // userId and dimType still fill the two in order.
            sqlString += " AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL) OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME ))";
        }
        // Normalization happens after the SQL text is built, but only the bound value uses it, so
        // the normalized type is what gets matched.
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        Object[] params = new Object[] { userId, dimType };
        return DB.query(DBRoute.permission, sqlString, params, new ResultSetHandler<Map<Long, Boolean>>() {
            @Override
            public Map<Long, Boolean> handle(ResultSet rs) throws Exception {
                Map<Long, Boolean> returnMap = new HashMap<>(32);
                while (rs.next()) {
                    Long orgId = rs.getLong("ORGID");
                    String hasSub = rs.getString("HASSUB");
                    // Only "1" counts as covering sub-orgs; for rows (100,"0") then (100,"1") the
                    // entry ends as 100=true.
                    Boolean hasSubValue = hasSub.equals("1");
                    if (returnMap.containsKey(orgId)) {
                        //存在多个记录时是否包含下级取或
                        returnMap.computeIfPresent(orgId, (k,v) -> hasSubValue || v);
                    } else {
                        returnMap.put(orgId, hasSubValue);
                    }
                }
                return returnMap;
            }
        });

    }

    /**
     * 批量验权菜单对应实体功能权限点
     * @param userId 当前用户id
     * @param menuAppEntityPermList 菜单对应应用、实体、功能权限点
     * @return 有权限的菜单id
     */
    public static Set<String> hasPermMenuList(Long userId,List<Object[]> menuAppEntityPermList){
        // Each array is read as [0] menu id, [1] app, [2] entity, [3] permission item; a null or
        // empty list returns an empty set without any query.
        if(menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()){
            return new HashSet<>(16);
        }
        // A user without business roles gets no menus from either path, since this return comes
        // before the common-role check.
        Set<Long> bizRoleIdSet = getUserBizRoleIDs(userId);
        if(bizRoleIdSet==null || bizRoleIdSet.isEmpty()){
            return new HashSet<>(16);
        }

        // Menu matching through the user's own business-role grants runs in the pool while the
        // common-role path runs here.
        Callable<Set<String>> addPermMenuIdSetCallable=new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return hasPermMenuListByAddedPerm(menuAppEntityPermList,bizRoleIdSet);
            }
        };
        Future<Set<String>> addPermMenuIdSetFuture = CommRoleFunPermService.pool.submit(addPermMenuIdSetCallable, RequestContext.get());

        // 基于基础权限
        Set<String> userComRoleIdSet = BizRoleService.getCommRoleIdsByUserID(userId);
        Set<String> menuIDByComRoleSet=new HashSet<>(8);
        // With no common roles the common-role path adds nothing and only the pooled result is
        // used.
        if(!userComRoleIdSet.isEmpty()) {
            StringBuilder comRoleIds = new StringBuilder("(");
            for (String comRoleId : userComRoleIdSet) {
                comRoleIds.append('\'').append(comRoleId).append("',");
            }
            comRoleIds.deleteCharAt(comRoleIds.length() - 1).append(')');

            // The database concatenates app, entity and item into one key, e.g. a, e and p give
            // "aep", which is compared with the same three menu values joined in Java through
            // String.valueOf.
            StringBuilder sqlSB = new StringBuilder().append("SELECT RPD.FBIZAPPID||RPD.FENTITYTYPEID||RPD.FPERMITEMID as result ")
                                                     .append(" FROM T_PERM_ROLEPERM RP INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID")
                                                     .append(" WHERE RP.FROLEID IN ").append(comRoleIds);

            Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> res=new HashSet<>(8);
                    while (rs.next()) {
                        res.add(rs.getString("result"));
                    }
                    return res;
                }
            });
            if(!appEntityPermSet.isEmpty()) {
                // A menu is added when its joined key is among the keys granted to any of the
                // user's common roles.
                for (int i = 0; i < menuAppEntityPermList.size(); i++) {
                    String app = String.valueOf(menuAppEntityPermList.get(i)[1]);
                    String entity = String.valueOf(menuAppEntityPermList.get(i)[2]);
                    String permItem = String.valueOf(menuAppEntityPermList.get(i)[3]);
                    if (appEntityPermSet.contains(app + entity + permItem)) {
                        menuIDByComRoleSet.add(String.valueOf(menuAppEntityPermList.get(i)[0]));
                    }
                }
            }
        }

        Set<String> menuIdSet=new HashSet<>();
        try {
            // The result is the union of both paths; an exception from the pooled task discards
            // both and returns an empty set.
            menuIdSet.addAll(addPermMenuIdSetFuture.get());
            menuIdSet.addAll(menuIDByComRoleSet);
            return menuIdSet;
        } catch (Exception e) {
            log.error(e);
            return new HashSet<>(16);
        }
    }

    /**
     * 获取拥有选中菜单应用 实体 功能权限对应的菜单集合
     * @param menuAppEntityPermList 菜单对应应用|实体|功能权限
     * @param bizRoleIDset 业务角色集合
     * @return 拥有对应权限的菜单id集合
     */
    private static Set<String> hasPermMenuListByAddedPerm(List<Object[]> menuAppEntityPermList, Set<Long> bizRoleIDset) {
        // Callers must pass a non-empty role set: with none, removing the last character would
        // delete the opening parenthesis itself.
        if(menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()){
            return new HashSet<>(16);
        }

        StringBuilder bizRoleStr=new StringBuilder("(");
        for (Long bizRoleId : bizRoleIDset) {
            // Role ids are numeric, so they are written unquoted, e.g. {3,8} becomes (3,8).
            bizRoleStr.append(bizRoleId).append(',');
        }
        bizRoleStr.deleteCharAt(bizRoleStr.length() - 1).append(')');

        // Any direct permission row of a held role counts, whatever org it is attached to.
        StringBuilder sqlSB = new StringBuilder().append("SELECT PBP.FBIZAPPID||PBP.FENTITYTYPEID||PBP.FPERMITEMID as result ")
                                                 .append(" FROM T_PERM_BIZROLEPERM PBP ")
                                                 .append(" WHERE PBP.FID in ").append(bizRoleStr);

        Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                HashSet<String> appEntityPermSet = new HashSet<>(8);
                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }
                return appEntityPermSet;
            }
        });

        Set<String> menuIdSet=new HashSet<>();
        if(!appEntityPermSet.isEmpty()) {
            for (Object[] objects : menuAppEntityPermList) {
                String app = String.valueOf(objects[1]);
                String entity = String.valueOf(objects[2]);
                String permItem = String.valueOf(objects[3]);
                // Same joined-key comparison as the common-role path; a menu is kept when its app,
                // entity and item were granted to one of the roles.
                if (appEntityPermSet.contains(app + entity + permItem)) {
                    menuIdSet.add(String.valueOf(objects[0]));
                }
            }
        }
        return menuIdSet;
    }

    /**
     * 批量验权菜单对应实体功能禁止权限点
     * @param userId 当前用户id
     * @param menuAppEntityPermList 菜单对应应用、实体、功能权限点
     * @return 被禁止的菜单id
     */
    public static Set<String> hasDisPermMenuList(Long userId,List<Object[]> menuAppEntityPermList){
        if(menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()){
            return new HashSet<>(16);
        }

        // With no business roles nothing can be denied, so an empty set is returned.
        Set<Long> bizRoleIdSet = getUserBizRoleIDs(userId);
        if(bizRoleIdSet==null || bizRoleIdSet.isEmpty()){
            return new HashSet<>(16);
        }

        // The IN list is built from the non-empty role set checked just above, e.g. {3,8} gives
        // (3,8).
        StringBuilder bizRoleStr=new StringBuilder("(");
        for (Long bizRoleId : bizRoleIdSet) {
            bizRoleStr.append(bizRoleId).append(',');
        }
        bizRoleStr.deleteCharAt(bizRoleStr.length() - 1).append(')');

        // Keys are built the same way as in the grant path, but from the denial table, and the
        // query has no org filter.
        StringBuilder sqlSB = new StringBuilder().append("SELECT PBDP.FBIZAPPID||PBDP.FENTITYTYPEID||PBDP.FPERMITEMID as result ")
                                                 .append(" FROM T_PERM_BIZROLEDISPERM PBDP")
                                                 .append(" WHERE FID in ").append(bizRoleStr);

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

        // A menu id is returned when its joined app, entity and item key matches a denial of any
        // held role.
        Set<String> menuIdSet=new HashSet<>();
        if(!appEntityPermSet.isEmpty()) {
            for (Object[] objects : menuAppEntityPermList) {
                String app = String.valueOf(objects[1]);
                String entity = String.valueOf(objects[2]);
                String permItem = String.valueOf(objects[3]);
                if (appEntityPermSet.contains(app + entity + permItem)) {
                    menuIdSet.add(String.valueOf(objects[0]));
                }
            }
        }
        return menuIdSet;
    }


    /**
     *  用户通过业务角色拥有的对应功能权限业务对象(允许)
     * @param userId 用户id
     * @param dimType 维度对象类型
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @return 允许的id
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId){
        // Values are the raw FISINCLUDESUBORG text for each org, not booleans.
        Map<Long,String> bizRoleHasPermOrgs=new HashMap<>(16);
        List<String> orgInfos=new ArrayList<>(10);
        // Key keeps the raw dimType and has no org part, e.g.
        // cacheGetHasPermDimObj_1001_type_app_entity_item.
        String [] keyArr=new String[]{"cacheGetHasPermDimObj",userId+"",dimType,appId,entityNum,permItemId};
        String key = String.join("_",keyArr);
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null){
            // The cached form is a JSON list of "orgId_flag" strings; "1001_1" becomes 1001 mapped
            // to "1", and a cached empty list still counts as a hit and gives an empty map.
            orgInfos=(List<String>)SerializationUtils.fromJsonString(cacheValue,List.class);
            if(orgInfos != null) {
                for (String orgInfo:orgInfos) {
                    String [] arr=orgInfo.split("_");
                    bizRoleHasPermOrgs.put(Long.valueOf(arr[0]),arr[1]);
                }
            }
            return bizRoleHasPermOrgs;
        }

        // The same app, entity and item values are bound in both grant queries.
        Object[] bizRoleCommonRoleParams = new Object[]{appId, entityNum, permItemId};
        // 通过 业务角色-功能权限
        String bizRoleExtraSql =  " SELECT BP.FID FROM T_PERM_BIZROLEPERM BP "
                                + " WHERE BP.FBIZAPPID = ? AND BP.FENTITYTYPEID = ? AND BP.FPERMITEMID = ? ";
        // Every business role with a direct permission row for the item, with no org join and no
        // enabled check at this point.
        Set<Long> hasPermBizRoleIds=DB.query(DBRoute.permission, bizRoleExtraSql, bizRoleCommonRoleParams, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> hasPermBizRoleIds=new HashSet<>(16);
                while (rs.next()) {
                    hasPermBizRoleIds.add(rs.getLong("FID"));
                }
                return hasPermBizRoleIds;
            }
        });
        // 通过业务角色-公共角色-功能权限
        String bizRoleCommonRoleSql =  " SELECT BC.FID FROM T_PERM_BIZROLECOMROLE BC "
                                      + " INNER JOIN T_PERM_ROLEPERM RP ON BC.FROLEID = RP.FROLEID "
                                      + " INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID "
                                      + " WHERE BC.FENABLE = '1' AND RPD.FBIZAPPID = ? AND RPD.FENTITYTYPEID = ? AND RPD.FPERMITEMID = ? ";
        // Business roles linked by an enabled link to a common role whose permission details
        // include the item; these ids are merged into the direct set before the user filter is
        // applied.
        Set<Long> hasRolePermBizRoleIds=DB.query(DBRoute.permission, bizRoleCommonRoleSql, bizRoleCommonRoleParams, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> hasPermBizRoleIds=new HashSet<>(16);
                while (rs.next()) {
                    hasPermBizRoleIds.add(rs.getLong("FID"));
                }
                return hasPermBizRoleIds;
            }
        });
        // Union of roles granted directly and roles granted through an enabled common role, kept
        // only for the user's enabled business roles in their validity window.
        hasPermBizRoleIds.addAll(hasRolePermBizRoleIds);
        hasPermBizRoleIds.retainAll(getUserBizRoleIDs(userId));

        // All org rows of the user's assignments for the given type; role ids outside the filtered
        // grant set are dropped in the handler.
        String userBizRoleSql= " SELECT UR.FBIZROLEID, BO.FORGID, BO.FISINCLUDESUBORG FROM T_PERM_USERBIZROLE UR "
                             + " INNER JOIN T_PERM_BIZROLEORG BO ON UR.FBIZROLEID = BO.FID "
                             + " WHERE UR.FUSERID = ? AND BO.FDIMTYPE = ? ";
        // dimType is used as given here, without normalization.
        Object[] userBizRoleParams = new Object[]{userId, dimType};
        // The map built here replaces the empty one created at the top of the method.
        bizRoleHasPermOrgs=DB.query(DBRoute.permission, userBizRoleSql, userBizRoleParams, new ResultSetHandler<Map<Long,String>>() {
            @Override
            public Map<Long,String> handle(ResultSet rs) throws Exception {
                Map<Long,String> hasPermOrg=new HashMap<>(16);
                while (rs.next()) {
                    Long bizRoleId=rs.getLong("FBIZROLEID");
                    Long orgId=rs.getLong("FORGID");
                    String isIncludesuborg= rs.getString("FISINCLUDESUBORG");
                    if(hasPermBizRoleIds.contains(bizRoleId)) {
                        // When one org appears with several roles, a flag of "1" from any row is
                        // kept.
                        if (!"1".equals(hasPermOrg.get(orgId))) {
                            hasPermOrg.put(orgId, isIncludesuborg);
                        }
                    }
                }
                return hasPermOrg;
            }
        });

        // Serialized as "orgId_flag" strings so the cache-hit branch can split them back;
        // {1001="1"} becomes ["1001_1"].
        for (Map.Entry<Long, String> entry : bizRoleHasPermOrgs.entrySet()) {
            orgInfos.add(entry.getKey()+"_"+entry.getValue());
        }
        // Stored with a plain put only; resetCacheExp is not applied to this entry.
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key, SerializationUtils.toJsonString(orgInfos));
        return bizRoleHasPermOrgs;
    }

    /**
     *  用户通过业务角色-组织/国家/区域-功能权限拥有的对应功能权限业务对象(禁止)
     * @param userId 用户id
     * @param dimType 维度对象类型
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 功能权限编码
     * @return 禁止的id
     */
    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId){
        // Values are the raw FISINCLUDESUBORG text of the denial's org rows.
        Map<Long,String> bizRoledisPermOrgs=new HashMap<>(16);
        List<String> orgInfos=new ArrayList<>(10);
        String [] keyArr=new String[]{"cacheGetDisPermDimObj",userId+"",dimType,appId,entityNum,permItemId};
        String key = String.join("_",keyArr);
        String cacheValue=CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(),key);
        if(cacheValue != null) {
            // Same "orgId_flag" JSON list format as the allow variant, split on underscores when
            // read back.
            orgInfos = (List<String>) SerializationUtils.fromJsonString(cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    String[] arr = orgInfo.split("_");
                    bizRoledisPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }
            return bizRoledisPermOrgs;
        }

        // 通过 业务角色-功能权限
        String bizRoleDisPermSql= " SELECT BDP.FID FROM T_PERM_BIZROLEDISPERM BDP "
                                + "WHERE BDP.FBIZAPPID = ? AND BDP.FENTITYTYPEID = ? AND BDP.FPERMITEMID = ? ";
        Object[] bizRoleDisPermParams=new Object[]{appId, entityNum, permItemId};
        // Every business role with a denial row for the item, with no org filter.
        Set<Long> disPermBizRoleIds=DB.query(DBRoute.permission, bizRoleDisPermSql, bizRoleDisPermParams, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> bizRoleIds=new HashSet<>(16);
                while (rs.next()) {
                    bizRoleIds.add(rs.getLong("FID"));
                }
                return bizRoleIds;
            }
        });

        String userBizRoleSql= " SELECT UR.FBIZROLEID, BO.FORGID, BO.FISINCLUDESUBORG FROM T_PERM_USERBIZROLE UR "
                             + " INNER JOIN T_PERM_BIZROLEORG BO ON UR.FBIZROLEID = BO.FID "
                             + " WHERE UR.FUSERID = ? AND BO.FDIMTYPE = ? ";
        // The user's assignments of the given type are matched to the denying roles; unlike the
        // allow variant, the ids are not intersected with getUserBizRoleIDs, so neither the role's
        // enabled flag nor the validity window is applied here.
        Object[] userBizRoleParams=new Object[]{userId,dimType};
        bizRoledisPermOrgs=DB.query(DBRoute.permission, userBizRoleSql, userBizRoleParams, new ResultSetHandler<Map<Long,String>>() {
            @Override
            public Map<Long,String> handle(ResultSet rs) throws Exception {
                Map<Long,String> disPermOrg=new HashMap<>(16);
                while (rs.next()) {
                    Long bizRoleId=rs.getLong("FBIZROLEID");
                    Long orgId=rs.getLong("FORGID");
                    String isIncludesuborg= rs.getString("FISINCLUDESUBORG");
                    if(disPermBizRoleIds.contains(bizRoleId)) {
                        // put replaces earlier values, so for an org reached by several denying
                        // roles the last row's flag is the one kept.
                        disPermOrg.put(orgId,isIncludesuborg);
                    }
                }
                return disPermOrg;
            }
        });

        for (Map.Entry<Long, String> entry : bizRoledisPermOrgs.entrySet()) {
            orgInfos.add(entry.getKey()+"_"+entry.getValue());
        }
        // The serialized list is stored with a plain put, and the freshly built map is returned
        // rather than one read back from the cache.
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(),key, SerializationUtils.toJsonString(orgInfos));

        return bizRoledisPermOrgs;
    }
}
