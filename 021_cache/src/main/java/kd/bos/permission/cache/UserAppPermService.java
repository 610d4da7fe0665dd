/*
 * Builds a user's function permissions, grouped by application, then entity type, then permission
 * item id, with no organisation scope, and works out how long that result may be cached.
 * getAppPermWithOutOrg has two modes. In the first it uses only the business role the user has
 * selected. In the second it gathers grants from direct user assignment, all of the user's
 * business roles and the user's enabled comm roles. Most queries run as tasks on
 * CommRoleFunPermService.pool while the caller thread fetches the business-role grants. All grants
 * are merged into one nested map first, and only then are the disabled items subtracted, dropping
 * any entity or app left empty. getAppCacheExp separately derives a cache lifetime in seconds from
 * the nearest future start or end time of the user's role assignments.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * Stateless holder of static query and merge methods. Every query goes to DBRoute.permission, and
 * each permission query returns the same appId -> entity type -> item id set shape.
 */
public class UserAppPermService {

    /**
     * Shared logger. The merge paths log failures here as stack-trace text instead of rethrowing
     * them.
     */
    private static Log log = LogFactory.getLog(UserAppPermService.class);

    /**
     * 获取用户应用维度的权限，不包含组织信息 过滤掉被禁用的角色，过滤掉过期或未到生效时间的权限
     * 返回结构: {appId: {entityTypeNum: [perm_item_id_1,perm_item_id_2,...]}}
     *
     * @param userId
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getAppPermWithOutOrg(long userId) {
        
        // 首先判断是否启用了独立业务角色
        // 如果启用了独立业务角色
        // 只获取用户的业务权限
        if (PermCommonUtil.isEnableSingleBizRole()) {
            // 获取由业务角色给予用户的权限
            Set<Long> bizRoleIds = new HashSet<>(1);
            // 获取用户当前所选的业务角色
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            // In single business role mode, a user with no selected role gets an empty map, and no
            // query or pool task is started.
            if (StringUtils.isEmpty(selBizRole)) {
                return new HashMap<>(64);
            }
            // The cached selection is a string. It is parsed to Long here so it fits the Set<Long>
            // that the business-role query helpers take.
            bizRoleIds.add(Long.valueOf(selBizRole));

            // 获取被禁用权限
            Callable<Map<String, Map<String, Set<String>>>> bizRoleDisPermCallable = () -> getBizRoleDisPermPermWithOutOrg(bizRoleIds);
            // The disabled-item query is submitted first, with the current RequestContext passed
            // along, so that it runs while this thread fetches the granted items on the next line.
            Future<Map<String, Map<String, Set<String>>>> bizRoleDisPermFuture = CommRoleFunPermService.pool.submit(bizRoleDisPermCallable, RequestContext.get());

            // Runs on the caller thread. This call itself submits one more pool task and merges
            // two grant sources before returning.
            Map<String, Map<String, Set<String>>> bizRolePermMap = getBizRolePermWithOutOrg(userId, bizRoleIds);
            
            // 处理数据
            Map<String, Map<String, Set<String>>> returnPermMap = new HashMap<>(64);
            // 处理由业务角色给予用户的权限
            if (bizRolePermMap != null && !bizRolePermMap.isEmpty()) {
                // Merge rule used for every grant source in this class. An app not yet in the
                // result takes the source's entity map as it is. An app already present gets each
                // entity's item set unioned, via Map.merge, into the set it already holds.
                for (Map.Entry<String, Map<String, Set<String>>> entry : bizRolePermMap.entrySet()) {
                    String appId = entry.getKey();
                    Map<String, Set<String>> entNumPermItemMap = entry.getValue();

                    Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
                    if (returnEntNumPermItemMap == null) {
                        returnPermMap.put(appId, entNumPermItemMap);
                    } else {
                        entNumPermItemMap.forEach((entityNum, permItemList) -> {
                            returnEntNumPermItemMap.merge(entityNum, permItemList, (returnPermItemList, permItemList2) -> {
                                returnPermItemList.addAll(permItemList2);
                                return returnPermItemList;
                            });
                        });
                    }
                }
            }
            // Disabled items are subtracted only after all grants are merged. Subtracting earlier
            // would let a later merge add a disabled item back.
            Map<String, Map<String, Set<String>>> disPermMap = null;
            // 禁用的业务权限
            try {
                // Waits for the disabled-item task. Any failure, including interruption, makes the
                // whole call return an empty map instead of grants that were never filtered.
                disPermMap = bizRoleDisPermFuture.get();
            } catch (Exception e) {
                log.error(Arrays.toString(e.getStackTrace()));
                return new HashMap<>(64);
            }
            if (disPermMap != null && !disPermMap.isEmpty()) {
                for (Map.Entry<String, Map<String, Set<String>>> disPermEntry : disPermMap.entrySet()) {
                    String appId = disPermEntry.getKey();
                    Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
                    // 如果返回权限数据没有当前的应用，那就不需要处理禁用的权限数据了
                    if (returnEntNumPermItemMap != null) {
                        Map<String, Set<String>> entNumPermItemMap = disPermEntry.getValue();
                        for (Map.Entry<String, Set<String>> disEntityEntry : entNumPermItemMap.entrySet()) {
                            Set<String> disPermItemSet = disEntityEntry.getValue();
                            Set<String> returnPermItemSet = returnEntNumPermItemMap.get(disEntityEntry.getKey());
                            // Plain set difference. For example, granted {a, b} minus disabled {a}
                            // leaves {b}.
                            if (returnPermItemSet != null && !returnPermItemSet.isEmpty()) {
                                returnPermItemSet.removeAll(disPermItemSet);
                            }
                            // When the difference empties the set (granted {a} minus disabled
                            // {a}), the entity key is removed so no empty set remains. For an
                            // entity that was never granted, the remove does nothing.
                            if (returnPermItemSet == null || returnPermItemSet.isEmpty()) {
                                returnEntNumPermItemMap.remove(disEntityEntry.getKey());
                            }
                        }
                    }
                    // An app whose entities have all been removed is dropped too. An app that was
                    // never granted is unaffected, because the remove is then a no-op.
                    if(returnEntNumPermItemMap == null || returnEntNumPermItemMap.isEmpty()){
                        returnPermMap.remove(appId);
                    }
                }
            }
            // The result holds only apps with at least one entity and entities with at least one
            // item.
            return returnPermMap;
        }

        // 获取用户所有权限
        // 获取用户所有的业务角色
        Set<Long> bizRoleIds = BizRoleFunPermService.getUserBizRoleIDs(userId);
        // 获取禁用业务权限
        Callable<Map<String, Map<String, Set<String>>>> bizRoleDisPermCallable = () -> getBizRoleDisPermPermWithOutOrg(bizRoleIds);
        // Full mode submits four independent queries to the pool: business-role disabled items,
        // comm-role grants, direct user grants and user disabled items. Meanwhile the
        // business-role grants are fetched on this thread. Each task carries the caller's
        // RequestContext.
        Future<Map<String, Map<String, Set<String>>>> bizRoleDisPermFuture = CommRoleFunPermService.pool.submit(bizRoleDisPermCallable, RequestContext.get());

        // 获取编码角色权限
        Callable<Map<String, Map<String, Set<String>>>> commRolePermCallable = () -> getCommRoleAppPermWithOutOrg(userId);
        Future<Map<String, Map<String, Set<String>>>> commRolePermFuture = CommRoleFunPermService.pool.submit(commRolePermCallable, RequestContext.get());

        // 获取用户被直接赋予的权限
        Callable<Map<String, Map<String, Set<String>>>> userDirectAssignPermCallable = () -> getUserDirectAssignPermWithOutOrg(userId);
        Future<Map<String, Map<String, Set<String>>>> userDirectAssignPermFuture = CommRoleFunPermService.pool.submit(userDirectAssignPermCallable, RequestContext.get());

        // 获取禁用功能权限
        Callable<Map<String, Map<String, Set<String>>>> userDirectDisPermCallable = () -> getUserDisPermWithOutOrg(userId);
        Future<Map<String, Map<String, Set<String>>>> userDirectDisPermFuture = CommRoleFunPermService.pool.submit(userDirectDisPermCallable, RequestContext.get());

        // 获取由业务角色给予用户的权限
        Map<String, Map<String, Set<String>>> bizRolePermMap = getBizRolePermWithOutOrg(userId, bizRoleIds);

        // 处理数据
        Map<String, Map<String, Set<String>>> returnPermMap = new HashMap<>(64);
        // Each Future.get below sits in this one try block. A failure in any awaited task goes to
        // the catch and yields an empty map.
        try {
            // 先处理用户被直接授权的权限信息
            Map<String, Map<String, Set<String>>> userDirectAssianPermMap = userDirectAssignPermFuture.get();
            // An empty or null direct-assignment result leaves the fresh empty map as the base.
            if (userDirectAssianPermMap != null && !userDirectAssianPermMap.isEmpty()) {
                // The direct-assignment map itself becomes the base result, so the business-role
                // and comm-role merges write into it instead of copying it.
                returnPermMap = userDirectAssianPermMap;
            }
            // 处理业务角色赋予的权限
            if (bizRolePermMap != null && !bizRolePermMap.isEmpty()) {
                // Business-role grants are merged with the same rule: a new app is inserted whole,
                // an existing app has its item sets unioned per entity.
                for (Map.Entry<String, Map<String, Set<String>>> entry : bizRolePermMap.entrySet()) {
                    String appId = entry.getKey();
                    Map<String, Set<String>> entNumPermItemMap = entry.getValue();

                    Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
                    if (returnEntNumPermItemMap == null) {
                        returnPermMap.put(appId, entNumPermItemMap);
                    } else {
                        entNumPermItemMap.forEach((entityNum, permItemList) -> {
                            returnEntNumPermItemMap.merge(entityNum, permItemList, (returnPermItemList, permItemList2) -> {
                                returnPermItemList.addAll(permItemList2);
                                return returnPermItemList;
                            });
                        });
                    }
                }
            }
            // 处理编码角色赋予的权限
            Map<String, Map<String, Set<String>>> commRolePermMap = commRolePermFuture.get();
            // Comm-role grants are merged last among the grants, using the same union rule.
            // Because union does not depend on order, the order of the three grant sources does
            // not change the content of the result.
            if (commRolePermMap != null && !commRolePermMap.isEmpty()) {
                for (Map.Entry<String, Map<String, Set<String>>> entry : commRolePermMap.entrySet()) {
                    String appId = entry.getKey();
                    Map<String, Set<String>> entNumPermItemMap = entry.getValue();

                    Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
                    if (returnEntNumPermItemMap == null) {
                        returnPermMap.put(appId, entNumPermItemMap);
                    } else {
                        entNumPermItemMap.forEach((entityNum, permItemList) -> {
                            returnEntNumPermItemMap.merge(entityNum, permItemList, (returnPermItemList, permItemList2) -> {
                                returnPermItemList.addAll(permItemList2);
                                return returnPermItemList;
                            });
                        });
                    }
                }
            }
            
            Map<String, Map<String, Set<String>>> disPermMap = null;
            // 禁用的用户被授权的权限
            disPermMap = userDirectDisPermFuture.get();
            // User-level disabled items are removed first, then business-role disabled items. Both
            // passes are set differences with the same pruning, so swapping them gives the same
            // final map.
            if (disPermMap != null && !disPermMap.isEmpty()) {
                for (Map.Entry<String, Map<String, Set<String>>> disPermEntry : disPermMap.entrySet()) {
                    String appId = disPermEntry.getKey();
                    Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
                    // 如果返回权限数据没有当前的应用，那就不需要处理禁用的权限数据了
                    if (returnEntNumPermItemMap != null) {
                        Map<String, Set<String>> entNumPermItemMap = disPermEntry.getValue();
                        for (Map.Entry<String, Set<String>> disEntityEntry : entNumPermItemMap.entrySet()) {
                            Set<String> disPermItemSet = disEntityEntry.getValue();
                            Set<String> returnPermItemSet = returnEntNumPermItemMap.get(disEntityEntry.getKey());
                            if (returnPermItemSet != null && !returnPermItemSet.isEmpty()) {
                                returnPermItemSet.removeAll(disPermItemSet);
                            }
                            if (returnPermItemSet == null || returnPermItemSet.isEmpty()) {
                                returnEntNumPermItemMap.remove(disEntityEntry.getKey());
                            }
                        }
                    }
                    if (returnEntNumPermItemMap == null || returnEntNumPermItemMap.isEmpty()) {
                        returnPermMap.remove(appId);
                    }
                }
            }
            
            // 禁用的业务权限
            disPermMap = bizRoleDisPermFuture.get();
            // The business-role disabled items were started first, but they are awaited last, once
            // every grant has been merged.
            if (disPermMap != null && !disPermMap.isEmpty()) {
                for (Map.Entry<String, Map<String, Set<String>>> disPermEntry : disPermMap.entrySet()) {
                    String appId = disPermEntry.getKey();
                    Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
                    // 如果返回权限数据没有当前的应用，那就不需要处理禁用的权限数据了
                    if (returnEntNumPermItemMap != null) {
                        Map<String, Set<String>> entNumPermItemMap = disPermEntry.getValue();
                        for (Map.Entry<String, Set<String>> disEntityEntry : entNumPermItemMap.entrySet()) {
                            Set<String> disPermItemSet = disEntityEntry.getValue();
                            Set<String> returnPermItemSet = returnEntNumPermItemMap.get(disEntityEntry.getKey());
                            if (returnPermItemSet != null && !returnPermItemSet.isEmpty()) {
                                returnPermItemSet.removeAll(disPermItemSet);
                            }
                            if (returnPermItemSet == null || returnPermItemSet.isEmpty()) {
                                returnEntNumPermItemMap.remove(disEntityEntry.getKey());
                            }
                        }
                    }
                    if(returnEntNumPermItemMap == null || returnEntNumPermItemMap.isEmpty()){
                        returnPermMap.remove(appId);
                    }
                }
            }
        } catch (Exception e) {
            // Only the stack frames are logged. An empty map is then returned, so no partly merged
            // or partly filtered result is handed back.
            log.error(Arrays.toString(e.getStackTrace()));
            return new HashMap<>(64);
        }
        return returnPermMap;
    }

    /**
     * 获取编码角色就对应用维度的权限 返回结构: {bizAppId:{entityNum:[permItemIdList]}}
     *
     * @param userId
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getCommRoleAppPermWithOutOrg(long userId) {
        // 判断是否启用了有效期限制，如果从启用了有效期限制，则需要过滤掉当前的时间不在有效期中的角色
        Set<String> commRoleIds = getUserCommRoleIds(userId);
        // With no active comm roles, no SQL runs and an empty map is returned at the end of the
        // method.
        if (commRoleIds != null && !commRoleIds.isEmpty()) {
            List<String> commRoleIdList = new ArrayList<>();
            commRoleIdList.addAll(commRoleIds);
            // Reads the detail rows of every role permission header that belongs to the listed
            // roles. DISTINCT drops items that several roles grant in common.
            StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT RPD.FBIZAPPID,RPD.FENTITYTYPEID,RPD.FPERMITEMID FROM T_PERM_ROLEPERM RP");
            sqlSB.append(" INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID");
            sqlSB.append(" WHERE  RP.FROLEID IN (");
            // Each id is quoted and followed by a comma, and the trailing comma is deleted below.
            // For example, ids r1 and r2 give IN ('r1','r2' ). The non-empty check above
            // guarantees that a comma exists to delete.
            for (int i = 0; i < commRoleIdList.size(); i++) {
                sqlSB.append("'").append(commRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");
            // No parameters are bound. The ids are already written into the SQL text.
            return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                    Map<String, Map<String, Set<String>>> map = new HashMap<>(32);
                    while (rs.next()) {
                        String appId = rs.getString("FBIZAPPID");
                        String entNum = rs.getString("FENTITYTYPEID");
                        String permItemID = rs.getString("FPERMITEMID");
                        // Rows with an empty app, entity or item column are skipped, so every set
                        // placed in the map holds at least one item.
                        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                            map.computeIfAbsent(appId, k -> new HashMap<>(32))
                                    .computeIfAbsent(entNum, k -> new HashSet<>(16))
                                    .add(permItemID);
                        }
                    }
                    return map;
                }
            });
        }
        // Reached when the user has no comm role that passes the enable and validity filters.
        return new HashMap<>();
    }

    // 获取用户所有的编码角色ID

    private static Set<String> getUserCommRoleIds(long userId) {
        // Returns only enabled roles (FENABLE='1') that are linked to the user through
        // T_PERM_USERROLE. DISTINCT removes repeated links to the same role.
        String sql = "SELECT DISTINCT PR.FID FROLEID FROM T_PERM_ROLE PR INNER JOIN T_PERM_USERROLE PUR ON PR.FID = PUR.FROLEID WHERE PR.FENABLE='1' AND PUR.FUSERID= ? ";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            // With validity checking on, an assignment counts when now falls inside its window,
            // when it has no bounds, when it only has a start already passed, or when it only has
            // an end not yet reached. For example, a start yesterday with no end is kept, while a
            // start tomorrow is excluded.
            sql += " AND ( NOW() BETWEEN PUR.FSTARTTIME AND PUR.FENDTIME OR (PUR.FSTARTTIME IS NULL AND PUR.FENDTIME IS NULL) OR ( NOW() >= PUR.FSTARTTIME AND PUR.FENDTIME IS NULL) OR (PUR.FSTARTTIME IS NULL AND NOW() <=  PUR.FENDTIME ))";
        }
        // The user id is bound as a parameter rather than written into the SQL text.
        Object[] params = new Object[] { userId };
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
     * 获取角色赋予用户的权限
     * 
     * @param bizRoleIds
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getBizRolePermWithOutOrg(long userId, final Set<Long> bizRoleIds) {
        // Null or empty ids give an empty map without starting any task.
        if (bizRoleIds != null && !bizRoleIds.isEmpty()) {
            // 获取业务角色直接赋予的权限
            Callable<Map<String, Map<String, Set<String>>>> bizRoleDirectAssignPermCallable = () -> getBizRoleDirectAssignPermPermWithOutOrg(bizRoleIds);
            // Direct business-role grants run on the pool while the two-step comm-role lookup runs
            // on this thread.
            Future<Map<String, Map<String, Set<String>>>> bizRoleDirectAssignPermFuture = CommRoleFunPermService.pool.submit(bizRoleDirectAssignPermCallable, RequestContext.get());

            // 获取业务角色被赋予的编码角色的权限
            Map<String, Map<String, Set<String>>> bizCommRolePermMap = getBizRoleCommRolePermWithOutOrg(bizRoleIds);
            // 合并两个Map
            Map<String, Map<String, Set<String>>> returnPermMap = bizCommRolePermMap;
            try {
                Map<String, Map<String, Set<String>>> bizRoleDirectAssignPerm = bizRoleDirectAssignPermFuture.get();
                // If the comm-role side found nothing, the direct-grant map is returned as it is.
                // Otherwise the direct entries are merged into the comm-role map using the union
                // rule.
                if (returnPermMap != null && !returnPermMap.isEmpty()) {
                    for (Map.Entry<String, Map<String, Set<String>>> entry : bizRoleDirectAssignPerm.entrySet()) {
                        String appId = entry.getKey();
                        Map<String, Set<String>> entNumPermItemMap = entry.getValue();

                        Map<String, Set<String>> returnEntPermItemMap = returnPermMap.get(appId);
                        if (returnEntPermItemMap == null) {
                            returnPermMap.put(appId, entNumPermItemMap);
                        } else {
                            entNumPermItemMap.forEach((entityNum, permItemList) -> {
                                returnEntPermItemMap.merge(entityNum, permItemList, (returnPermItemList, permItemList2) -> {
                                    returnPermItemList.addAll(permItemList2);
                                    return returnPermItemList;
                                });
                            });
                        }
                    }
                } else {
                    returnPermMap = bizRoleDirectAssignPerm;
                }
            } catch (Exception e) {
                // If the wait fails or is interrupted, the error is logged and the comm-role part
                // alone is returned, without the direct grants.
                log.error(Arrays.toString(e.getStackTrace()));
            }

            return returnPermMap;
        }
        // Reached only for null or empty ids.
        return new HashMap<>();
    }

    /**
     * 获取禁用的业务角色赋予的权限
     * 
     * @param bizRoleIds
     * @return
     */
    private static Map<String, Map<String, Set<String>>> getBizRoleDisPermPermWithOutOrg(Set<Long> bizRoleIds) {
        // Null or empty ids give an empty map, so no IN clause is ever built without a value.
        if (bizRoleIds != null && !bizRoleIds.isEmpty()) {
            List<Long> bizRoleIdList = new ArrayList<>();
            bizRoleIdList.addAll(bizRoleIds);
            // Reads the disabled items of the given business roles. The inner join keeps only
            // roles that have a row in T_PERM_BIZROLEORG. DISTINCT collapses the repeats that this
            // join yields when a role has several such rows.
            StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBDP.FBIZAPPID,PBDP.FENTITYTYPEID,PBDP.FPERMITEMID FROM T_PERM_BIZROLEDISPERM PBDP");
            sqlSB.append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID");
            sqlSB.append(" WHERE PBDP.FID IN (");
            for (int i = 0; i < bizRoleIdList.size(); i++) {
                // Long ids are written as quoted literals in set iteration order. For example, {7,
                // 9} gives IN ('7','9' ).
                sqlSB.append("'").append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");
            // Rows with any empty column are skipped, exactly as in the grant queries, so the
            // subtraction compares like with like.
            return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                    Map<String, Map<String, Set<String>>> disPermMap = new HashMap<>(64);
                    while (rs.next()) {
                        String appId = rs.getString("FBIZAPPID");
                        String entNum = rs.getString("FENTITYTYPEID");
                        String permItemID = rs.getString("FPERMITEMID");
                        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                            disPermMap.computeIfAbsent(appId, k -> new HashMap<>(64))
                                    .computeIfAbsent(entNum, k -> new HashSet<>(10))
                                    .add(permItemID);
                        }
                    }
                    return disPermMap;
                }
            });

        }
        return new HashMap<>(8);
    }

    /**
     * 获取由业务角色直接赋予的权限
     * 
     * @param bizRoleIds
     * @return
     */
    private static Map<String, Map<String, Set<String>>> getBizRoleDirectAssignPermPermWithOutOrg(Set<Long> bizRoleIds) {
        // Same guard as the disabled query: null or empty ids skip the SQL.
        if (bizRoleIds != null && !bizRoleIds.isEmpty()) {
            List<Long> bizRoleIdList = new ArrayList<>();
            bizRoleIdList.addAll(bizRoleIds);
            StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBP.FBIZAPPID,PBP.FENTITYTYPEID,PBP.FPERMITEMID FROM T_PERM_BIZROLEPERM PBP");
            // The same T_PERM_BIZROLEORG join applies, so only roles that have a row there
            // contribute granted items.
            sqlSB.append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID");
            sqlSB.append(" WHERE  PBP.FID IN (");
            for (int i = 0; i < bizRoleIdList.size(); i++) {
                sqlSB.append("'").append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");
            // Although the local map is named disPermMap, it collects the roles' granted items
            // from T_PERM_BIZROLEPERM.
            return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                    Map<String, Map<String, Set<String>>> disPermMap = new HashMap<>(32);
                    while (rs.next()) {
                        String appId = rs.getString("FBIZAPPID");
                        String entNum = rs.getString("FENTITYTYPEID");
                        String permItemID = rs.getString("FPERMITEMID");
                        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                            disPermMap.computeIfAbsent(appId, k -> new HashMap<>(64))
                                    .computeIfAbsent(entNum, k -> new HashSet<>(10))
                                    .add(permItemID);
                        }
                    }
                    return disPermMap;
                }
            });
        }
        return new HashMap<>(8);
    }

    /**
     * 获取业务角色被赋予的编码角色的权限
     * 
     * @param bizRoleIds
     * @return
     */
    private static Map<String, Map<String, Set<String>>> getBizRoleCommRolePermWithOutOrg(Set<Long> bizRoleIds) {
        if (bizRoleIds != null && !bizRoleIds.isEmpty()) {
            List<Long> bizRoleIdList = new ArrayList<>();
            bizRoleIdList.addAll(bizRoleIds);
            // Step one maps business roles to comm roles. A comm role is kept only when both the
            // role itself and its link row are enabled.
            StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBC.FROLEID ROLEID FROM T_PERM_ROLE PR INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PR.FID=PBC.FROLEID");
            sqlSB.append(" WHERE PR.FENABLE='1' AND PBC.FENABLE='1'");
            sqlSB.append(" AND  PBC.FID IN (");
            for (int i = 0; i < bizRoleIdList.size(); i++) {
                sqlSB.append("'").append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");
            // Step one returns a list of role ids. DISTINCT in the SQL keeps a comm role shared by
            // two business roles from appearing twice.
            List<String> commonRoleIds = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<List<String>>() {

                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> commonRoleId = new ArrayList<>(50);
                    while (rs.next()) {
                        String roleId = rs.getString("ROLEID");
                        // Null role ids are skipped so that they never reach the second IN list.
                        if (roleId != null) {
                            commonRoleId.add(roleId);
                        }
                    }
                    return commonRoleId;
                }
            });
            // Step two runs the same detail query as the user's comm roles, on the resolved ids.
            // When step one found none, an empty map is returned without a second query.
            if (commonRoleIds != null && !commonRoleIds.isEmpty()) {
                sqlSB = new StringBuilder("SELECT DISTINCT RPD.FBIZAPPID,RPD.FENTITYTYPEID,RPD.FPERMITEMID FROM T_PERM_ROLEPERM RP");
                sqlSB.append(" INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON RP.FID = RPD.FID");
                sqlSB.append(" WHERE  RP.FROLEID IN (");
                for (int i = 0; i < commonRoleIds.size(); i++) {
                    sqlSB.append("'").append(commonRoleIds.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");
                return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                    @Override
                    public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                        Map<String, Map<String, Set<String>>> map = new HashMap<>(32);
                        while (rs.next()) {
                            String appId = rs.getString("FBIZAPPID");
                            String entNum = rs.getString("FENTITYTYPEID");
                            String permItemID = rs.getString("FPERMITEMID");
                            if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                                map.computeIfAbsent(appId, k -> new HashMap<>(64))
                                        .computeIfAbsent(entNum, k -> new HashSet<>(10))
                                        .add(permItemID);
                            }
                        }
                        return map;
                    }
                });
            }
            return new HashMap<>(8);
        }
        return new HashMap<>(8);
    }

    /**
     * 获取用户被直接授权的权限
     * 
     * @param userId
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getUserDirectAssignPermWithOutOrg(long userId) {
        // Direct grants come from this user's permission headers joined to their detail rows.
        // Unlike the comm-role path, no enable or validity filter applies here.
        StringBuilder sqlSB = new StringBuilder().append("SELECT DISTINCT UPD.FBIZAPPID BIZAPPID, UPD.FENTITYTYPEID ENTNUM, UPD.FPERMITEMID PERMITEMID ").append(" FROM T_PERM_USERPERM UP ")
                .append(" INNER JOIN T_PERM_USERPERMDETAIL UPD ON UP.FID = UPD.FID ").append(" WHERE UP.FUSERID = ? ");

        Object[] params = new Object[] { userId };
        // Column aliases BIZAPPID, ENTNUM and PERMITEMID are the names read back in the handler.
        // Changing one side requires changing the other.
        return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
            @Override
            public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<String>>> map = new HashMap<>(32);
                while (rs.next()) {
                    String appId = rs.getString("BIZAPPID");
                    String entNum = rs.getString("ENTNUM");
                    String permItemID = rs.getString("PERMITEMID");
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                        map.computeIfAbsent(appId, k -> new HashMap<>(64))
                                .computeIfAbsent(entNum, k -> new HashSet<>(10))
                                .add(permItemID);
                    }
                }
                return map;
            }
        });
    }

    /**
     * 获取从用户维度禁用的应用/实体对应的功能权限
     * 
     * @param userId
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getUserDisPermWithOutOrg(long userId) {
        // The user's disabled items come from one table with no join. The aliases DFP_APPID,
        // DFP_ENTNUM and DFP_PERMITEMID must match the names read below.
        StringBuilder sqlSB = new StringBuilder().append("SELECT DISTINCT DFP.FBIZAPPID DFP_APPID, DFP.FENTITYTYPEID DFP_ENTNUM, DFP.FPERMITEMID DFP_PERMITEMID")
                .append(" FROM T_PERM_DISFUNPERM DFP").append(" WHERE DFP.FUSERID = ? ");
        Object[] params = new Object[] { userId };
        return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
            @Override
            public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<String>>> map = new HashMap<>(32);
                while (rs.next()) {
                    String appId = rs.getString("DFP_APPID");
                    String entNum = rs.getString("DFP_ENTNUM");
                    String permItemID = rs.getString("DFP_PERMITEMID");
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                        map.computeIfAbsent(appId, k -> new HashMap<>(64))
                                .computeIfAbsent(entNum, k -> new HashSet<>(10))
                                .add(permItemID);
                    }
                }
                return map;
            }
        });
    }

    /**
     * 计算用户应用权限缓存的过期时间（秒），未开启有效期控制时返回0
     * 
     * @param userId
     * @return
     */
    public static int getAppCacheExp(long userId) {
        // 首先判断是否开启了有效期控制，
        // 如果开启了有效期控制，则需要去数据库中查找与该用户相关的最小的开始时间和最小的结束时间

        // 设置用户业务角色的缓存时间
        if (!PermCommonUtil.isEnableValidateTime()) {
            // 0 is returned when validity checking is off, meaning no validity-based lifetime was
            // computed.
            return 0;
        }
        // Four queries each find the earliest boundary that is still in the future: a start and an
        // end over business-role assignments, then a start and an end over enabled comm-role
        // assignments. MIN over no matching rows yields one NULL row, which is read as null.
        String bizMinStartSql = "SELECT MIN(PUB.FSTARTTIME) MIN_STARTTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FSTARTTIME";
        Object[] params = new Object[] { userId };
        Date bizMinStartDate = null;
        Date bizMinEndDate = null;
        Date commRoleMinStartDate = null;
        Date commRoleMinEndDate = null;
        try {
            // Each handler keeps the value of the last row it reads. An aggregate query without
            // GROUP BY returns exactly one row.
            bizMinStartDate = DB.query(DBRoute.permission, bizMinStartSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    while (rs.next()) {
                        minStartTime = rs.getDate("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });

            String bizMinEndTimeSql = "SELECT MIN(PUB.FENDTIME) MIN_ENDTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FENDTIME";
            bizMinEndDate = DB.query(DBRoute.permission, bizMinEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        minEndDate = rs.getDate("MIN_ENDTIME");
                    }
                    return minEndDate;
                }
            });

            // 设置用户编码角色的缓存时间
            String commRoleMinStartSql = "SELECT MIN(UR.FSTARTTIME) MIN_STARTTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND R.FENABLE = '1' AND  NOW() < UR.FSTARTTIME";
            // The comm-role queries also require R.FENABLE = '1', so boundaries of disabled roles
            // do not shorten the lifetime.
            commRoleMinStartDate = DB.query(DBRoute.permission, commRoleMinStartSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    while (rs.next()) {
                        minStartTime = rs.getDate("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });

            String commRoleMinEndTimeSql = "SELECT MIN(UR.FENDTIME) MIN_ENDTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND R.FENABLE = '1' AND  NOW() < UR.FENDTIME";
            commRoleMinEndDate = DB.query(DBRoute.permission, commRoleMinEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        minEndDate = rs.getDate("MIN_ENDTIME");
                    }
                    return minEndDate;
                }

            });
        } catch (Exception e) {
            // A failing query is logged. Dates read before the failure are still used, and the
            // rest stay null.
            log.error(e);
        }
        // Arrays.asList accepts the null entries. They are filtered out before the minimum is
        // taken, and if all four are null the default lifetime is kept.
        List<Date> dateList = Arrays.asList(bizMinStartDate, bizMinEndDate, commRoleMinStartDate, commRoleMinEndDate);

        Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));
        // Default lifetime. It is used when no future boundary exists or when the nearest boundary
        // lies beyond it.
        Integer expTime = CacheMrg.getExpireTime();
        if (minDate.isPresent()) {
            // Milliseconds until the nearest boundary, truncated to whole seconds by integer
            // division. For example, 90 500 ms gives 90.
            Long expLongTime = minDate.get().getTime() - Instant.now().toEpochMilli();
            expLongTime = expLongTime / 1000;
            Integer expIntTime = expLongTime.intValue();
            // A boundary less than one second away truncates to 0, or is negative if it passed
            // during the queries. It still yields 1, so the result is always positive here.
            if (expIntTime <= 0) {
                expTime = 1;
            } else if (expIntTime > 0 && expIntTime < CacheMrg.getExpireTime()) {
                // Example: with a default of 3600, a boundary 90 s away gives 90, while a boundary
                // 7200 s away keeps 3600.
                expTime = expIntTime;
            }
        }
        // Seconds until the cached permissions may change because an assignment starts or ends,
        // capped at the default lifetime.
        return expTime;
    }
}
