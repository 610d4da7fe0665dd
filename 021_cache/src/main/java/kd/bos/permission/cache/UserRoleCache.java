/*
 * Resolves which role ids a user holds by merging two sources: roles assigned directly in
 * T_PERM_USERROLE (or the perm_userrole entity), and the common roles contained in the user's
 * business roles, which BizRoleService supplies. Where both sources are combined, the
 * business-role lookup is usually submitted to CommRoleFunPermService.pool before the direct query
 * runs, so the two overlap, and it is joined afterwards; a failed join is logged and whatever was
 * gathered so far is returned. When PermCommonUtil.isEnableValidateTime() is on, only assignments
 * whose start/end window covers the current time count. The two reloadUserRoles overloads write a
 * user's role list for one org into CacheMrg under "userId_orgId". loadUserRolesCache keeps the
 * org's superior list under "userId_orgId_orgFunc" to decide whether that cached role list can be
 * reused. Other methods build role-to-org and org-to-role maps, expanding assignments flagged to
 * include subordinate orgs, and list the users holding a role.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class UserRoleCache {

    /**
     * Row property names for an assignment's effective window; they are read back with getDate
     * only when time validation is on and the properties were requested through
     * PROPPART_EFFECTIVE_TIME.
     */
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    /**
     * Logger shared by every method; each failed business-role join is reported here with a
     * message naming the method it came from.
     */
    private static Log log = LogFactory.getLog(BizRoleFunPermService.class);

    /**
     * Suffix appended to an ORM select list, turning "role,org,includesuborg" into
     * "role,org,includesuborg, starttime, endtime " so the rows carry the dates that
     * isInValidateTime checks in Java.
     */
    private static final String PROPPART_EFFECTIVE_TIME = ", " + STARTTIME + ", " + ENDTIME + " ";
    /**
     * Raw SQL counterpart of PROPPART_EFFECTIVE_TIME, used by the dimension-aware reloadUserRoles;
     * its columns are read back as "fstarttime" and "fendtime".
     */
    private static final String SQLPART_EFFECTIVE_TIME = ", fstarttime, fendtime ";

    /**
     * Key of the cached role list for one user and org; for example, user 1001 and org 300 give
     * "1001_300". Both reloadUserRoles overloads write under this key, whatever the dimension.
     */
    private static String buildCacheKey(long userId, long orgId) {
        return String.format("%s_%s", userId, orgId);
    }

    /**
     * Key of the cached superior-org list, for example "1001_300_" followed by orgFunc. It shares
     * the user-role cache type with the role-list key, and the extra segment keeps the two entries
     * apart.
     */
    private static String buildCacheKey(long userId, long orgId, String orgFunc) {
        return String.format("%s_%s_%s", userId, orgId, orgFunc);
    }

    /**
     * Rebuilds the role list of a user at exactly one org, with no superior-org or dimension
     * handling. Direct assignments at orgId come first, followed by the business-role common roles
     * not already listed. The result is written to the cache before returning, so the caller gets
     * the same list a later cache read would give.
     */
    public static List<String> reloadUserRoles(long userId, long orgId) {
        List<String> roleList = new ArrayList<>(100);
        // 获取用户的业务角色
        Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndOrgId(userId, orgId);
            }
        };
        // Submitted before the SQL runs so the business-role lookup overlaps the direct query; the
        // current RequestContext is handed to the pool together with the task.
        Future<Set<String>> bizComRoleIDsFuture = CommRoleFunPermService.pool.submit(bizComRoleIDsCallable, RequestContext.get());
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // 获取用户的通用角色
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FORGID = ? AND R.FENABLE = '1' ";
        // An assignment counts when now lies inside [start, end], when both dates are null, when
        // only the start is set and has passed, or when only the end is set and has not passed; a
        // null bound is treated as open.
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)"
                    + " OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        Object[] params = {userId, orgId};
        // DISTINCT in the SQL means each direct role id appears once, even if the same role was
        // assigned several times at this org.
        List<String> comRoleList = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> roleIds = new ArrayList<>(16);
                while (rs.next()) {
                    String roleId = rs.getString("FROLEID");
                    roleIds.add(roleId);
                }
                return roleIds;
            }
        });

        roleList.addAll(comRoleList);
        // 获取业务角色包含的通用角色
        try {
            // get() blocks until the task ends. An exception from the task or from the wait is
            // only logged, which leaves roleList holding the direct roles alone.
            Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
            bizComRoleIdSet.stream().forEach(x -> {
                // The contains check keeps roleList free of duplicates between the two sources; it
                // scans the list, so its cost grows with the number of roles already collected.
                if (!roleList.contains(x)) {
                    roleList.add(x);
                }
            });
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_reloadUserRoles,获取业务角色包含的通用角色异常", e);
        }

        // 写缓存
        String type = CacheMrg.getType4UserRole();
        String key = buildCacheKey(userId, orgId);
        // A non-empty list is stored as one string through list2Str. An empty list is recorded
        // with CacheMrg.loaded instead; loadUserRolesCache checks that entry with isLoaded and
        // isData and reads no roles from it.
        if (roleList.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(roleList));
        } else {
            CacheMrg.loaded(type, key);
        }

        return roleList;
    }

    /**
     * Turns the user's cached or reloaded role ids for orgId into RoleInfo objects through
     * RoleCache, skipping ids for which RoleCache returns null; a null id list gives an empty
     * result.
     */
    public static List<RoleInfo> getUserRolesIncludeSuperior(long userId, long orgId, String orgFunc, String dimension) {
        List<RoleInfo> roleList = new ArrayList<>();
        List<String> roleIdList = loadUserRolesCache(userId, orgId, orgFunc, dimension);

        if (roleIdList != null) {
            for (String id : roleIdList) {
                RoleInfo roleInfo = RoleCache.getRoleInfoById(id);
                if (roleInfo != null) {
                    roleList.add(roleInfo);
                }
            }
        }

        return roleList;
    }

    /**
     * Reads the cached role list only while the org's current superior orgs match those cached on
     * an earlier call, and otherwise leaves val null. The match matters because the
     * dimension-aware reload counts roles assigned at superior orgs, so a changed hierarchy would
     * change the list. Whether to use val or reload is then decided by CacheMrg.isLoaded.
     */
    private static List<String> loadUserRolesCache(long userId, long orgId, String orgFunc, String dimension) {
        List<String> roleList = null;

        String type = CacheMrg.getType4UserRole();
        String key = buildCacheKey(userId, orgId);

        String orgKey = buildCacheKey(userId, orgId, orgFunc);
        String val = null;

        // The dimension argument is replaced by element 1 of getSuitableDimType's result before it
        // reaches the reload query.
        dimension = PermCommonUtil.getSuitableDimType(dimension)[1];
        // Fetched on every call, cache hit or not, because the comparison below needs the current
        // hierarchy.
        List<Long> newSuperiorOrg = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);

        String oldSuperiorOrgStr = CacheMrg.getCache(type, orgKey);
        // 如果从缓存中查到的上级组织不为空，则处理，否则直接放入缓存
        if (StringUtils.isNotEmpty(oldSuperiorOrgStr)) {
            // The two lists are compared as sets, using containsAll in both directions, so order
            // and repeats are ignored. For example, cached [100, 200] and current [200, 100]
            // match, while cached [100] and current [100, 200] do not.
            List<Long> oldSuperiorOrg = SerializationUtils.fromJsonStringToList(CacheMrg.getCache(type, orgKey), Long.class);
            // 如果新旧一致，则取缓存的角色
            if (newSuperiorOrg.containsAll(oldSuperiorOrg) && oldSuperiorOrg.containsAll(newSuperiorOrg)) {
                // Only reached when the hierarchy is unchanged; when no superior list was cached
                // yet, it is stored in the else branch and val stays null.
                val = CacheMrg.getCache(type, key);
            }
        } else {
            // 缓存上级信息
            CacheMrg.putCache(type, orgKey, SerializationUtils.toJsonString(newSuperiorOrg));
        }
        // 已经load
        if (CacheMrg.isLoaded(val)) {
            // 是角色列表
            if (CacheMrg.isData(val)) {
                // A loaded entry that isData rejects leaves roleList null, which
                // getUserRolesIncludeSuperior turns into an empty list.
                roleList = PermCommonUtil.str2List(val);
            }
        } else {// 未load
            // 重新查询
            roleList = reloadUserRoles(userId, orgId, newSuperiorOrg, dimension);
        }

        return roleList;
    }

    /**
     * Rebuilds the role list for one org within one dimension. It counts direct assignments made
     * at orgId itself, direct assignments at any org in superiorOrg that include subordinate orgs,
     * and business-role common roles for the org and for its superiors. The list is cached under
     * the same "userId_orgId" key as the other overload, so the two overwrite each other.
     */
    public static List<String> reloadUserRoles(long userId, long orgId, List<Long> superiorOrg, String dimension) {
        // 获取用户的业务角色
        Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndDimId(userId, orgId, dimension);
            }
        };
        // Both business-role tasks are submitted before the SQL runs, so all three lookups
        // overlap; the tasks are joined only after the direct rows have been read.
        Future<Set<String>> bizComRoleIDsFuture = CommRoleFunPermService.pool.submit(bizComRoleIDsCallable, RequestContext.get());

        // 获取用户上级组织的业务角色
        Callable<Set<String>> supbizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(userId, superiorOrg, dimension);
            }
        };
        Future<Set<String>> supbizComRoleIDsFuture = CommRoleFunPermService.pool.submit(supbizComRoleIDsCallable, RequestContext.get());

        // Builds the literal IN list from orgId followed by the superiors; for example, org 300
        // with superiors [100, 200] gives "(300,100,200)", and a null or empty superior list gives
        // "(300)".
        StringBuilder param = new StringBuilder("(").append(orgId);
        if (!CollectionUtils.isEmpty(superiorOrg)) {
            for (Long superiorOrgId : superiorOrg) {
                param.append(',').append(superiorOrgId);
            }
        }
        param.append(')');
        String sqlPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // With validation on, the date columns are selected and each row is filtered in Java with
        // isInValidateTime, rather than in SQL as the single-org overload does.
        if (enableValidateTime) {
            sqlPart = SQLPART_EFFECTIVE_TIME;
        }

        // The OR condition makes a row match when it sits on orgId itself or carries
        // FISINCLUDESUBORG '1'. An assignment at a superior org therefore reaches orgId only when
        // it covers subordinates, and the IN list keeps out rows at unrelated orgs.
        StringBuilder sql = new StringBuilder("SELECT FROLEID ").append(sqlPart).
                append(" FROM T_PERM_USERROLE ur INNER JOIN T_PERM_ROLE r on r.fid=ur.FROLEID")
                .append(" WHERE ur.FUSERID = ? AND ur.FDIMTYPE = ? AND (ur.FISINCLUDESUBORG = '1' OR ur.FORGID = ?) ")
                .append(" and r.FENABLE='1'")
                .append(" AND ur.FORGID IN ").append(param);

        // Three values for the three ? placeholders, in their textual order: the user, the
        // dimension type, then the org compared with FORGID.
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FUSERID", java.sql.Types.BIGINT, userId);
        params[1] = new SqlParameter(":FDIMTYPE", java.sql.Types.VARCHAR, dimension);
        params[2] = new SqlParameter(":FORGID", java.sql.Types.BIGINT, orgId);

        List<String> roleList = new ArrayList<>(100);
        // Rows are read in query order. The SELECT has no DISTINCT, so a role matched on several
        // listed orgs is appended once per row.
        List<String> commroleList = DB.query(DBRoute.permission, sql.toString(), params, rs -> {
            List<String> roleList1 = new ArrayList<>(20);
            while (rs.next()) {
                if (enableValidateTime) {
                    Date startTime = rs.getDate("fstarttime");
                    Date endTime = rs.getDate("fendtime");
                    if (PermCommonUtil.isInValidateTime(startTime, endTime)) {
                        roleList1.add(rs.getString("FROLEID"));
                    }
                } else {
                    roleList1.add(rs.getString("FROLEID"));
                }
            }
            return roleList1;
        });
        roleList.addAll(commroleList);
        try {
            // 用户的业务角色
            Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
            // 获取父组织的业务角色
            Set<String> supbizComRoleIdSet = supbizComRoleIDsFuture.get();
            // The superior-org set is merged into the set the first task returned, and this union
            // is then appended to roleList, skipping ids already present.
            bizComRoleIdSet.addAll(supbizComRoleIdSet);
            bizComRoleIdSet.stream().forEach(x -> {
                if (!roleList.contains(x)) {
                    roleList.add(x);
                }
            });
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_reloadUserRoles_long userId,long orgId,List<Long> superiorOrg,String dimension,获取业务角色包含的通用角色异常", e);
        }

        // 写缓存
        String type = CacheMrg.getType4UserRole();
        String key = buildCacheKey(userId, orgId);
        if (roleList.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(roleList));
        } else {
            CacheMrg.loaded(type, key);
        }

        return roleList;
    }

    // 查询当前用户的单业务角色and通用角色包含的角色对应的组织（不进行穿透）
    public static Map<String, Map<Long, Boolean>> getRoleDimObjAssignMapSimple(Long pUserId) {
        // Maps role id to org id to whether that assignment includes subordinate orgs; subordinate
        // orgs are not expanded here.
        Map<String, Map<Long, Boolean>> roleOrgAssignMap = new HashMap<>();
        // With single business role mode on, only the business role the user has selected counts:
        // its enabled common roles, each paired with every org row of that role. When nothing is
        // selected the map comes back empty, and direct assignments are ignored in this mode.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            String selBizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
            if (StringUtils.isNotEmpty(selBizRoleId)) {
                DynamicObjectCollection userRoleDoc = QueryServiceHelper.query("perm_bizrole",
                        "bizrolecomrole.role role," + "bizroleorg.org org, bizroleorg.isincludesuborg includesuborg",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(selBizRoleId)), new QFilter("bizrolecomrole.ISENABLE", "=", "1")});
                for (DynamicObject dObj : userRoleDoc) {
                    Long curOrgId = dObj.getLong("org");
                    String roleId = dObj.getString("role");
                    boolean includeSubOrg = dObj.getBoolean("includesuborg");
                    // In this branch a later row for the same role and org overwrites the earlier
                    // flag, unlike the true-wins merge used in the other branch.
                    roleOrgAssignMap.computeIfAbsent(roleId, k -> new HashMap<>()).put(curOrgId, includeSubOrg);
                }
            }
        } else {
            // 获取用户的业务角色包含的通用角色以及分配权限的组织
            Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
                @Override
                public Map<String, Map<Long, Boolean>> call() throws Exception {
                    return BizRoleService.getComRoleDimObj(pUserId);
                }
            };
            Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture =
                    CommRoleFunPermService.pool.submit(bizComRoleMapCallable, RequestContext.get());
            Map<String, Map<Long, Boolean>> bizComRoleMap = new HashMap<>(32);
            // 组合执行sql，使用缓存查询
            String propPart = "";
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            if (enableValidateTime) {
                propPart = PROPPART_EFFECTIVE_TIME;
            }
            // Loaded through the entity cache before waiting on the future, so this read overlaps
            // the business-role task.
            Map<Object, DynamicObject> mapResult = BusinessDataServiceHelper.loadFromCache("perm_userrole",
                    "role,org,includesuborg" + propPart, new QFilter[]{new QFilter("user", "=", pUserId)});
            try {
                bizComRoleMap = bizComRoleMapFuture.get();
                //组装成 角色id--组织id map索引
                for (Map.Entry<String, Map<Long, Boolean>> bizComRoleEntry : bizComRoleMap.entrySet()) {
                    String roleId = bizComRoleEntry.getKey();
                    Map<Long, Boolean> orgIncluMap = bizComRoleEntry.getValue();
                    orgIncluMap.forEach((k, v) -> {
                        // When a role reaches the same org more than once, true overwrites and
                        // false is stored only if absent. The flag therefore ends up true if any
                        // source includes subordinates: false then true gives true, and true then
                        // false keeps true.
                        if (v) {
                            roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashMap<>()).put(k, v);
                        } else {
                            roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashMap<>()).putIfAbsent(k, v);
                        }
                    });
                }
            } catch (Exception e) {
                log.error("bos-permission-cache_UserRoleCache_getRoleDimObjAssignMapSimple,获取业务角色包含的通用角色异常", e);
            }

            // 获取用户的通用角色
            for (DynamicObject dObj : mapResult.values()) {
                // Assignments outside their effective window are skipped before they can touch the
                // map.
                if (enableValidateTime) {
                    Date startTime = dObj.getDate(STARTTIME);
                    Date endTime = dObj.getDate(ENDTIME);
                    if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                        continue;
                    }
                }

                Long curOrgId = dObj.getLong("org_id");
                String roleId = dObj.getString("role_id");
                Boolean includeSub = dObj.getBoolean("includesuborg");
                // Same true-wins merge as for the business-role entries, so the result does not
                // depend on which source was read first.
                if (includeSub) {
                    roleOrgAssignMap.computeIfAbsent(roleId, k -> new HashMap<>()).put(curOrgId, includeSub);
                } else {
                    roleOrgAssignMap.computeIfAbsent(roleId, k -> new HashMap<>()).putIfAbsent(curOrgId, includeSub);
                }
            }
        }

        return roleOrgAssignMap;
    }

    public static Map<String, Set<Long>> getRoleOrgAssignMap(Long pUserId) {
        // Maps role id to the set of orgs it applies to, with each subordinate-including
        // assignment expanded to that org's subordinates through OrgUnitServiceHelper. Unlike
        // getRoleDimObjAssignMapSimple, there is no single business role branch, and the direct
        // rows come from QueryServiceHelper.query rather than the entity cache.
        Map<String, Set<Long>> roleOrgAssignMap = new HashMap<>();
        // 获取用户的业务角色包含的通用角色以及分配权限的组织
        Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
            @Override
            public Map<String, Map<Long, Boolean>> call() throws Exception {
                return BizRoleService.getComRoleDimObj(pUserId);
            }
        };
        Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture = CommRoleFunPermService.pool.submit(bizComRoleMapCallable, RequestContext.get());
        // 组合执行sql
        String propPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            propPart = PROPPART_EFFECTIVE_TIME;
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_userrole",
                "role,org,includesuborg" + propPart, new QFilter[]{new QFilter("user", "=", pUserId)});
        try {
            Map<String, Map<Long, Boolean>> bizComRoleMap = bizComRoleMapFuture.get();
            //组装成 角色id--组织id map索引
            for (Map.Entry<String, Map<Long, Boolean>> bizComRoleEntry : bizComRoleMap.entrySet()) {
                String roleId = bizComRoleEntry.getKey();
                Map<Long, Boolean> orgIncluMap = bizComRoleEntry.getValue();
                orgIncluMap.forEach((k, v) -> {
                    // The assigned org is always added. When its flag is true, the subordinates
                    // from getAllSubordinateOrgs are added to the same set, which costs one
                    // service call per such assignment.
                    roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashSet<>()).add(k);
                    if (v) {
                        List<Long> curOrgList1 = new ArrayList<>();
                        curOrgList1.add(k);
                        List<Long> allSubordinateOrgs1 =
                                OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), curOrgList1, false);
                        // get(roleId) is non-null here because computeIfAbsent on the line above
                        // has just created or found the set.
                        roleOrgAssignMap.get(roleId).addAll(allSubordinateOrgs1);
                    }
                });
            }
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getRoleDimObjAssignMapSimple,获取业务角色包含的通用角色异常", e);
        }

        // 获取用户的通用角色
        for (DynamicObject dObj : doc) {
            if (enableValidateTime) {
                Date startTime = dObj.getDate(STARTTIME);
                Date endTime = dObj.getDate(ENDTIME);
                if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                    continue;
                }
            }

            Long curOrgId = dObj.getLong("org");
            String roleId = dObj.getString("role");
            Boolean includeSubOrg = dObj.getBoolean("includesuborg");
            // Direct assignments are merged into the same sets as the business-role ones, so a
            // role held both ways lists each org once.
            roleOrgAssignMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(curOrgId);
            // 如果包含下级组织处理
            if (includeSubOrg) {
                List<Long> curOrgList = new ArrayList<>();
                curOrgList.add(curOrgId);
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), curOrgList, false);
                roleOrgAssignMap.get(roleId).addAll(allSubordinateOrgs);
            }
        }

        return roleOrgAssignMap;
    }

    // 查询当前用户的通用角色（不包括业务角色）
    public static Set<String> getComRolesByUserId(Long userId) {
        // 获取用户的通用角色
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // Covers every org and dimension in which the user holds direct assignments; business
        // roles are not consulted. The time filter is the same as in the single-org reload.
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND R.FENABLE = '1' ";
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)"
                    + " OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        Object[] params = {userId};
        // The result is a HashSet, so its iteration order is unspecified.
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
     * Unions every direct role of the user, across all orgs and dimensions, with every common role
     * from the user's business roles; if the business-role task fails, only the direct roles are
     * returned.
     */
    public static Set<String> getRolesByUserId(Long userId) {
        Set<String> roleidSet = new HashSet<>(100);
        // 获取用户的业务角色
        Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserID(userId);
            }
        };
        Future<Set<String>> bizComRoleIDsFuture = CommRoleFunPermService.pool.submit(bizComRoleIDsCallable, RequestContext.get());
        // 获取用户的通用角色
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND R.FENABLE = '1' ";
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)"
                    + " OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        Object[] params = {userId};
        Set<String> comRoleList = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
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
        roleidSet.addAll(comRoleList);
        // 获取业务角色包含的通用角色
        try {
            Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
            roleidSet.addAll(bizComRoleIdSet);
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_reloadUserRoles,获取业务角色包含的通用角色异常", e);
        }
        return roleidSet;
    }

    public static Set<String> getComRolesByUserIdAndDimtype(Long userId, String dimType) {
        // An empty or null dimType falls back to the user's direct roles in every dimension.
        if (StringUtils.isEmpty(dimType)) {
            return getComRolesByUserId(userId);
        }
        // 获取用户的通用角色
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' ";
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)"
                    + " OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        Object[] params = {userId, dimType};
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

    public static Set<String> getRolesByUserIdAndDimtype(Long userId, String dimType) {
        // An empty dimType falls back to getRolesByUserId(userId), the union over all dimensions.
        if (StringUtils.isEmpty(dimType)) {
            return getRolesByUserId(userId);
        }
        Set<String> roleidSet = new HashSet<>(100);
        // 获取用户的业务角色
        Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndDimId(userId, null, dimType);
            }
        };
        Future<Set<String>> bizComRoleIDsFuture = CommRoleFunPermService.pool.submit(bizComRoleIDsCallable, RequestContext.get());
        // 获取用户的通用角色
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        String sql = "SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' ";
        if (enableValidateTime) {
            sql = sql + " AND (NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)"
                    + " OR  (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME )) ";
        }
        Object[] params = {userId, dimType};
        Set<String> comRoleList = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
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

        roleidSet.addAll(comRoleList);
        // 获取业务角色包含的通用角色
        try {
            Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
            roleidSet.addAll(bizComRoleIdSet);
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getRolesByUserIdAndDimtype,获取业务角色包含的通用角色异常", e);
        }
        return roleidSet;
    }

    // 控制台，只有指定维度信息的角色+业务角色穿透（包括角色下级组穿透）
    public static Set<String> getRolesByUserId(Long userId, List<Long> dimObjIds, String dimType) {
        // For a list of dimension objects, combines four sources: direct assignments at the
        // objects, direct assignments at their superiors that include subordinates, and the
        // business-role common roles for the objects and for their superiors.
        Set<String> result = new HashSet<>(100);
        // "DIM_NULL" is mapped to "bos_org" before normalization, and dimType then becomes element
        // 1 of getSuitableDimType's result.
        if ("DIM_NULL".equals(dimType)) {
            dimType = "bos_org";
        }
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        // In single business role mode, the answer is only the common roles of the selected
        // business role, loaded from the entity cache, regardless of dimObjIds and dimType; no
        // selection gives an empty set.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
            if (StringUtils.isEmpty(bizRoleId)) {
                return new HashSet<>();
            }
            // 查列表组装map
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("id", "=", Long.valueOf(bizRoleId)));
            Map<Object, DynamicObject> resultMap =
                    BusinessDataServiceHelper.loadFromCache("perm_bizrole", "bizrolecomrole.role",
                            qFilterList.toArray(new QFilter[qFilterList.size()]));
            if (CollectionUtils.isEmpty(resultMap)) {
                result = new HashSet<>();
            } else {
                result = new HashSet<>(resultMap.size());
                for (DynamicObject dObj : resultMap.values()) {
                    // Each loaded business role holds a bizrolecomrole collection, and the id of
                    // every role reference in it is collected.
                    DynamicObjectCollection doc = dObj.getDynamicObjectCollection("bizrolecomrole");
                    for (DynamicObject roleDObj : doc) {
                        result.add(roleDObj.getString("role.id"));
                    }
                }
            }
            return result;
        }

        // With a null or empty dimObjIds, the method falls back to getRolesByUserIdAndDimtype,
        // which has no org scope.
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            // The superiors of all objects are merged into one set, so an org shared by several
            // objects is queried once; for example, objects 300 and 310 that both sit under 100
            // contribute 100 a single time.
            Set<Long> allSuperiorOrgs = new HashSet<>();
            // 获取管理组织的高级权限法人上级组，去掉冗余，执行sql时，组织id取所有的并集组
            for (Long orgId : dimObjIds) {
                List<Long> tempSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId);
                if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
                    allSuperiorOrgs.addAll(tempSuperiorOrgs);
                }
            }
            // 获取组织的所有上级用做上级组织的查询id
            List<Long> allSupOrgList = new ArrayList<>();
            allSupOrgList.addAll(allSuperiorOrgs);
            // 获取业务角色包含的通用角色
            String finalDimType = dimType;
            Callable<Set<String>> bizComRoleSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return BizRoleService.getCommRoleIdsByUserIDAndDimIds(userId, dimObjIds, finalDimType);
                }
            };
            // 执行下级穿透
            Future<Set<String>> bizComRoleSetFuture = CommRoleFunPermService.pool.submit(bizComRoleSetCallable, RequestContext.get());

            // 获取管理组织额上级业务角色包含的通用角色
            Callable<Set<String>> supbizComRoleSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(userId, allSupOrgList, finalDimType);
                }
            };
            // 执行上级穿透
            Future<Set<String>> supbizComRoleSetFuture = CommRoleFunPermService.pool.submit(supbizComRoleSetCallable, RequestContext.get());

            // 获取用户在本组织的通用角色
            Callable<Set<String>> comRoleSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return getComRoleIdsByUserIDAndDimIds(userId, dimObjIds, finalDimType);
                }
            };
            // 执行本组织查询
            Future<Set<String>> comRoleSetFuture = CommRoleFunPermService.pool.submit(comRoleSetCallable, RequestContext.get());

            // 获取用户在上级组织的通用角色
            // 执行上级组织colum查询
            Set<String> supComRoleSet = getComRoleIdsByUserIDAndDimIdsWithSup(userId, allSupOrgList, finalDimType);
            // 组装触发查询
            try {
                // The superior direct query has just run on the calling thread while the three
                // pool tasks proceeded. Results are added in sequence, so if one get() throws, the
                // sources after it are missing while those before it stay. For example, a failed
                // business-role task also drops the superior business roles and the direct roles
                // at the objects.
                result.addAll(supComRoleSet);
                // 组装业务下级穿透
                result.addAll(bizComRoleSetFuture.get());
                // 上级穿透
                result.addAll(supbizComRoleSetFuture.get());
                // 本组织查询
                result.addAll(comRoleSetFuture.get());
            } catch (Exception e) {
                log.error("bos-permission-cache_UserRoleCache_getRolesByUserId,获取业务角色包含的通用角色异常", e);
            }
            return result;
        } else {
            // 兼容请求上下文无维度信息查询用户角色id
            return getRolesByUserIdAndDimtype(userId, dimType);
        }
    }

    // 通过上级组织idset获取角色id
    private static Set<String> getComRoleIdsByUserIDAndDimIdsWithSup(Long userId, List<Long> superiorOrg, String dimType) {
        // Returns the roles the user holds directly at any of the given superior orgs, counting
        // only assignments flagged FISINCLUDESUBORG '1', since only those reach the orgs beneath.
        // A null or empty list gives an empty set without running a query.
        if (superiorOrg != null && !superiorOrg.isEmpty()) {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            StringBuilder sqlSb = new StringBuilder()
                    .append("SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID")
                    .append(" WHERE UR.FUSERID=").append(userId).append(" AND UR.FORGID IN (");
            // Each id is written as a quoted literal followed by a comma, and the trailing comma
            // is removed, so [100, 200] becomes "IN ('100','200')". The user id is also inlined,
            // which leaves dimType as the only bound parameter.
            for (int i = 0; i < superiorOrg.size(); i++) {
                sqlSb.append("'").append(superiorOrg.get(i)).append("',");
            }
            sqlSb.deleteCharAt(sqlSb.length() - 1);
            sqlSb.append(") AND R.FENABLE = '1' AND UR.FISINCLUDESUBORG='1' AND UR.FDIMTYPE=?");
            if (enableValidateTime) {
                sqlSb.append(" AND ( NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)")
                        .append(" OR (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME ) ) ");
            }
            return DB.query(DBRoute.permission, sqlSb.toString(), new Object[]{dimType}, new ResultSetHandler<Set<String>>() {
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
        } else {
            return new HashSet<>(16);
        }
    }

    // 根据维度idset（可以是单个组织）获取角色id-（角色+用户严格绑定的组织id -- 无组织穿透）
    private static Set<String> getComRoleIdsByUserIDAndDimIds(Long userId, List<Long> dimIDs, String dimType) {
        // Returns the roles the user holds directly at exactly the given dimension objects,
        // whatever their subordinate flag. With a null or empty list, it instead returns the
        // user's roles for the whole dimension type, which is wider than the result for any
        // non-empty list.
        if (dimIDs != null && !dimIDs.isEmpty()) {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            StringBuilder sqlSb = new StringBuilder()
                    .append("SELECT DISTINCT R.FID FROLEID FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID")
                    .append(" WHERE UR.FUSERID=").append(userId).append(" AND UR.FORGID IN (");
            for (int i = 0; i < dimIDs.size(); i++) {
                sqlSb.append("'").append(dimIDs.get(i)).append("',");
            }
            sqlSb.deleteCharAt(sqlSb.length() - 1);
            sqlSb.append(")");
            sqlSb.append(" AND R.FENABLE = '1' AND UR.FDIMTYPE=?");
            if (enableValidateTime) {
                sqlSb.append(" AND ( NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)")
                        .append(" OR (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME ) ) ");
            }

            return DB.query(DBRoute.permission, sqlSb.toString(), new Object[]{dimType}, new ResultSetHandler<Set<String>>() {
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
        } else {
            // 根据userId返回角色id
            return getComRolesByUserIdAndDimtype(userId, dimType);
        }
    }

    // 批量控制台，有维度信息的（通用+业务角色穿透+组织穿透）
    public static Set<String> getRolesByUserId(Long userId, List<Long> dimObjIds, String dimType, boolean containRole,
                                               boolean containBizRole) {
        // 获取用户的通用角色
        Set<String> result = new HashSet<>(100);
        // Batch form of the three-argument overload: containRole selects the two direct-assignment
        // sources and containBizRole the two business-role sources. dimType goes through the same
        // "DIM_NULL" and getSuitableDimType normalization.
        if ("DIM_NULL".equals(dimType)) {
            dimType = "bos_org";
        }
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        // Single business role mode is checked before the flags, so it returns the selected
        // business role's common roles even when both flags are false.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
            if (StringUtils.isEmpty(bizRoleId)) {
                return new HashSet<>();
            }
            // 查列表组装map
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("id", "=", Long.valueOf(bizRoleId)));
            Map<Object, DynamicObject> resultMap =
                    BusinessDataServiceHelper.loadFromCache("perm_bizrole", "bizrolecomrole.role",
                            qFilterList.toArray(new QFilter[qFilterList.size()]));
            if (CollectionUtils.isEmpty(resultMap)) {
                result = new HashSet<>();
            } else {
                result = new HashSet<>(resultMap.size());
                for (DynamicObject dObj : resultMap.values()) {
                    DynamicObjectCollection doc = dObj.getDynamicObjectCollection("bizrolecomrole");
                    for (DynamicObject roleDObj : doc) {
                        result.add(roleDObj.getString("role.id"));
                    }
                }
            }
            return result;
        }

        // With neither flag set, no source is queried and the result is empty.
        if (!containRole && !containBizRole) {
            return new HashSet<>();
        }

        Set<Long> allSuperiorOrgs = new HashSet<>();
        // With a null or empty dimObjIds, the superior list stays empty, so the superior direct
        // query returns nothing while the object-level direct query falls back to the whole
        // dimension type.
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            for (Long orgId : dimObjIds) {
                List<Long> tempSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId);
                if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
                    allSuperiorOrgs.addAll(tempSuperiorOrgs);
                }
            }
        }
        List<Long> allSupOrgList = new ArrayList<>();
        allSupOrgList.addAll(allSuperiorOrgs);

        // Futures stay null for sources whose flag is off, and the join below skips null futures.
        Future<Set<String>> comRoleSetFuture = null;
        Future<Set<String>> supComRoleSetFuture = null;
        Future<Set<String>> bizComRoleSetFuture = null;
        Future<Set<String>> supbizComRoleSetFuture = null;
        // 获取用户在本组织的通用角色
        String finalDimType = dimType;
        // Unlike the three-argument overload, both direct queries also run on the pool, so the
        // calling thread only waits.
        if (containRole) {
            Callable<Set<String>> comRoleSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return getComRoleIdsByUserIDAndDimIds(userId, dimObjIds, finalDimType);
                }
            };
            // 执行本组织查询
            comRoleSetFuture = CommRoleFunPermService.pool.submit(comRoleSetCallable, RequestContext.get());
            // 获取用户在上级组织的通用角色
            Callable<Set<String>> supComRoleSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return getComRoleIdsByUserIDAndDimIdsWithSup(userId, allSupOrgList, finalDimType);
                }
            };
            // 执行构建的上级组织查询
            supComRoleSetFuture = CommRoleFunPermService.pool.submit(supComRoleSetCallable, RequestContext.get());
        }

        if (containBizRole) {
            // 获取业务角色包含的通用角色
            Callable<Set<String>> bizComRoleSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return BizRoleService.getCommRoleIdsByUserIDAndDimIds(userId, dimObjIds, finalDimType);
                }
            };
            // 获取本层级
            bizComRoleSetFuture = CommRoleFunPermService.pool.submit(bizComRoleSetCallable, RequestContext.get());
            // 获取上级
            Callable<Set<String>> supbizComRoleSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(userId, allSupOrgList, finalDimType);
                }
            };
            // 查询上级业务角色包含的角色
            supbizComRoleSetFuture = CommRoleFunPermService.pool.submit(supbizComRoleSetCallable, RequestContext.get());
        }
        try {
            // Joined in a fixed order; an exception from one get() skips the remaining ones, so
            // the result holds only the sources joined before it.
            if (comRoleSetFuture != null) {
                result.addAll(comRoleSetFuture.get());
            }
            if (supComRoleSetFuture != null) {
                result.addAll(supComRoleSetFuture.get());
            }
            if (bizComRoleSetFuture != null) {
                result.addAll(bizComRoleSetFuture.get());
            }
            if (supbizComRoleSetFuture != null) {
                result.addAll(supbizComRoleSetFuture.get());
            }
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getRolesByUserId,获取业务角色包含的通用角色异常", e);
        }
        return result;
    }

    /**
     * Resolves role ids for one org through getRoles, which also counts superior orgs'
     * subordinate-including assignments, and maps them to RoleInfo through RoleCache, dropping ids
     * without a RoleInfo.
     */
    public static List<RoleInfo> getRoleInfos(long userId, long orgId) {
        Set<String> roleIds = getRoles(userId, orgId);
        List<RoleInfo> roleList = new ArrayList<RoleInfo>();
        if (!CollectionUtils.isEmpty(roleIds)) {
            for (String id : roleIds) {
                RoleInfo roleInfo = RoleCache.getRoleInfoById(id);
                if (roleInfo != null) {
                    roleList.add(roleInfo);
                }
            }
        }
        return roleList;
    }

    public static Set<String> getRoles(Long pUserId, Long pOrgId) {
        // A null orgViewId here becomes "15" in the list overload.
        return getRoles(pUserId, pOrgId, null);
    }

    public static Set<String> getRoles(Long pUserId, Long pOrgId, String orgViewId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(pOrgId);
        return getRoles(pUserId, orgIds, orgViewId);
    }

    public static Set<String> getRoles(Long pUserId, List<Long> pOrgIds, String pOrgViewId) {
        // Decides membership per role from all of the user's assignments, both direct and
        // business-role, using "15" when pOrgViewId is empty. A role qualifies when any org it is
        // assigned at is one of pOrgIds, or is a superior of one of them and that assignment
        // includes subordinates.
        if (StringUtils.isEmpty(pOrgViewId)) {
            pOrgViewId = "15";
        }
        Set<String> result = new HashSet<>();
        Set<Long> allSuperiorOrgs = new HashSet<>();
        // 获取管理组织的高级权限法人上级组，去掉冗余，执行sql时，组织id取所有的并集组
        for (Long orgId : pOrgIds) {
            List<Long> tempSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(pOrgViewId, orgId);
            if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
                allSuperiorOrgs.addAll(tempSuperiorOrgs);
            }
        }
        // 获取用户的业务角色包含的通用角色以及分配权限的组织
        Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
            @Override
            public Map<String, Map<Long, Boolean>> call() throws Exception {
                return BizRoleService.getComRoleDimObj(pUserId);
            }
        };
        Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture = CommRoleFunPermService.pool.submit(bizComRoleMapCallable, RequestContext.get());

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // Selects every enabled role assignment of the user, with no dimension filter. The user id
        // is inlined into the SQL text, so the query has no bound parameters.
        StringBuilder sqlSb = new StringBuilder()
                .append(
                        "SELECT R.FID roleid,UR.FORGID orgid,UR.FISINCLUDESUBORG isincludesub FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID")
                .append(" WHERE UR.FUSERID=").append(pUserId).append(" AND R.FENABLE = '1'");
        if (enableValidateTime) {
            sqlSb.append(" AND ( NOW() BETWEEN UR.FSTARTTIME AND UR.FENDTIME OR (UR.FSTARTTIME IS NULL AND  UR.FENDTIME IS NULL)")
                    .append(" OR (NOW() >= UR.FSTARTTIME AND UR.FENDTIME IS NULL) OR (UR.FSTARTTIME IS NULL AND NOW() <=  UR.FENDTIME ) ) ");
        }
        // 查询用户+角色+组织id+是否包含子组织
        Map<String, Map<Long, Boolean>> roleIdOrgIncludeSubMap =
                DB.query(DBRoute.permission, sqlSb.toString(), new ResultSetHandler<Map<String, Map<Long, Boolean>>>() {
                    @Override
                    public Map<String, Map<Long, Boolean>> handle(ResultSet rs) throws Exception {
                        Map<String, Map<Long, Boolean>> returmMap = new HashMap<>(16);
                        while (rs.next()) {
                            String roleid = rs.getString("roleid");
                            Long orgId = rs.getLong("orgid");
                            String isincludesub = rs.getString("isincludesub");
                            // Any value other than "1" counts as false.
                            Boolean hasSub = isincludesub.equals("1");
                            // 组装返回
                            if (hasSub) {
                                // True-wins merge, so the flag for a role and org repeated across
                                // rows does not depend on row order.
                                returmMap.computeIfAbsent(roleid, k -> new HashMap<>(16)).put(orgId, hasSub);
                            } else {
                                returmMap.computeIfAbsent(roleid, k -> new HashMap<>(16)).putIfAbsent(orgId, hasSub);
                            }
                        }
                        return returmMap;
                    }
                });
        // 组装构造角色id
        for (Map.Entry<String, Map<Long, Boolean>> entry : roleIdOrgIncludeSubMap.entrySet()) {
            String roleId = entry.getKey();
            Map<Long, Boolean> orgMap = entry.getValue();
            // && binds tighter than ||, so the test reads "requested org, or (superior and flag
            // true)". Example: pOrgIds [300] with superiors {100, 200}: a role at 300 qualifies
            // with either flag, a role at 100 flagged true qualifies, and a role at 200 flagged
            // false does not.
            if (orgMap.keySet().stream().anyMatch(orgid -> pOrgIds.contains(orgid)
                    || allSuperiorOrgs.contains(orgid) && orgMap.get(orgid))) {
                result.add(roleId);
            }
        }

        // 查询业务角色维度信息map
        try {
            Map<String, Map<Long, Boolean>> bizRoleIdOrgIncludeSubMap = bizComRoleMapFuture.get();
            for (Map.Entry<String, Map<Long, Boolean>> bizRoleOrgEntry : bizRoleIdOrgIncludeSubMap.entrySet()) {
                String roleId = bizRoleOrgEntry.getKey();
                Map<Long, Boolean> orgMap = bizRoleOrgEntry.getValue();
                // The same rule is applied to the business-role common roles; if this join fails,
                // only the direct roles found above are returned.
                if (orgMap.keySet().stream().anyMatch(orgid -> pOrgIds.contains(orgid)
                        || allSuperiorOrgs.contains(orgid) && orgMap.get(orgid))) {
                    result.add(roleId);
                }
            }
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getRoles,获取业务角色包含的通用角色异常bizRoleIdOrgIncludeSubMap", e);
        }

        return result;
    }

    // 获取管理单元的权限分配情况map,赋权组织自身和下级org--roleset
    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId) {

        // 获取用户的业务角色包含的通用角色以及分配权限的组织
        Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
            @Override
            public Map<String, Map<Long, Boolean>> call() throws Exception {
                return BizRoleService.getComRoleDimObj(pUserId);
            }
        };
        Future<Map<String, Map<Long, Boolean>>> bizComRoleOrgMapFuture = CommRoleFunPermService.pool.submit(bizComRoleMapCallable, RequestContext.get());
        // Maps each org id to the role ids that apply there. An org receives roles by direct
        // assignment, through a business role, or by lying beneath an org where an assignment
        // includes subordinates.
        Map<Long, Set<String>> orgRoleAssignMap = new HashMap<>();
        // 执行查询，查询用户+orgset+角色set
        String propPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            propPart = PROPPART_EFFECTIVE_TIME;
        }
        // 组合执行sql
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_userrole",
                "role,org,includesuborg" + propPart, new QFilter[]{new QFilter("user", "=", pUserId)});
        // Without any direct user-role rows, only the business-role assignments below are used.
        List<DynamicObject> userRoleRows = doc == null ? new ArrayList<>() : doc;
        // Collects the orgs where at least one assignment includes subordinates. The expansion
        // waits until both sources are merged, so roles from business roles propagate too.
        Set<Long> orgIncludeSubOrg = new HashSet<>();
        for (DynamicObject dObj : userRoleRows) {
            if (enableValidateTime) {
                Date startTime = dObj.getDate(STARTTIME);
                Date endTime = dObj.getDate(ENDTIME);
                if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                    continue;
                }
            }
            Long curOrgId = dObj.getLong("org");
            String roleId = dObj.getString("role");
            Boolean includeSubOrg = dObj.getBoolean("includesuborg");
            orgRoleAssignMap.computeIfAbsent(curOrgId, k -> new HashSet<>()).add(roleId);
            // 如果包含下级组织处理
            if (includeSubOrg) {
                orgIncludeSubOrg.add(curOrgId);
            }
        }
        //组装业务与角色的map
        try {
            Map<String, Map<Long, Boolean>> bizComRoleOrgMap = bizComRoleOrgMapFuture.get();
            //组装成 角色id--组织id map索引
            for (Map.Entry<String, Map<Long, Boolean>> bizComRoleOrgEntry : bizComRoleOrgMap.entrySet()) {
                String roleId = bizComRoleOrgEntry.getKey();
                Map<Long, Boolean> orgMap = bizComRoleOrgEntry.getValue();
                orgMap.forEach((k, v) -> {
                    // Business-role entries add to the same per-org sets, so duplicates across the
                    // two sources collapse.
                    orgRoleAssignMap.computeIfAbsent(k, key -> new HashSet<>(10)).add(roleId);
                    if (v) {
                        orgIncludeSubOrg.add(k);
                    }
                });
            }
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getOrgRoleAssignMap,获取业务角色包含的通用角色与组织的map异常bizComRoleMapFuture", e);
        }

        //对于包含下级组织处理
        for (Long curOrgId : orgIncludeSubOrg) {
            List<Long> curOrgList = new ArrayList<>();
            curOrgList.add(curOrgId);
            // The set is non-null because every org in orgIncludeSubOrg was also added to
            // orgRoleAssignMap. All roles recorded at the org at this point are copied to each of
            // its subordinates.
            Set<String> roleIds = orgRoleAssignMap.get(curOrgId);
            // 加上下级组织
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), curOrgList, false);
            // A null or empty subordinate list leaves the map unchanged for that org.
            if (allSubordinateOrgs != null && allSubordinateOrgs.size() != 0) {
                for (Long subOrgId : allSubordinateOrgs) {
                    orgRoleAssignMap.computeIfAbsent(subOrgId, k -> new HashSet<>()).addAll(roleIds);
                }
            }
        }
        return orgRoleAssignMap;
    }

    // 根据roleId获取用户id列表
    public static List<Long> getUsersByRoleId(String roleId) {
        // Collects the ids of users directly assigned the role in perm_userrole, skipping
        // assignments outside their window when validation is on; business roles are not
        // consulted.
        Set<Long> userIds = new HashSet<>();
        // 组合执行sql
        String propPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            propPart = PROPPART_EFFECTIVE_TIME;
        }

        //查询通用角色包含的用户
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("RoleCache.getUsersByRoleId",
                "perm_userrole", "user.id" + propPart, new QFilter[]{new QFilter("role", "=", roleId)}, "user.id asc");

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = queryDataSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (enableValidateTime) {
                    Date startTime = row.getDate(STARTTIME);
                    Date endTime = row.getDate(ENDTIME);
                    if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                        continue;
                    }
                }
                userIds.add(row.getLong("user.id"));
            }
        }
        // The HashSet removes a user who holds the role at several orgs, but it also drops the
        // ascending order the query requests, so the list's order is unspecified.
        return new ArrayList<>(userIds);
    }

    /**
     * Same as getUsersByRoleId, but matches the role through its number with the "role.number"
     * filter; the query name passed to queryDataSet is the same one getUsersByRoleId uses.
     */
    public static List<Long> getUsersByRoleNum(String roleNum) {
        Set<Long> userIds = new HashSet<>();
        // 组合执行sql
        String propPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            propPart = PROPPART_EFFECTIVE_TIME;
        }

        //查询通用角色包含的用户
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("RoleCache.getUsersByRoleId",
                "perm_userrole", "user.id" + propPart, new QFilter[]{new QFilter("role.number", "=", roleNum)}, "user.id asc");

        try (DataSet dataSet = queryDataSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (enableValidateTime) {
                    Date startTime = row.getDate(STARTTIME);
                    Date endTime = row.getDate(ENDTIME);
                    if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                        continue;
                    }
                }
                userIds.add(row.getLong("user.id"));
            }
        }
        return new ArrayList<>(userIds);
    }
}
