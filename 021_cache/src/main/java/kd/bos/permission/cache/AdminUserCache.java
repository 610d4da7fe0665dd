/*
 * Answers whether a user is a permission administrator and of which kind, and maintains the org
 * ranges those administrators manage. Reads go through getAdminInfo, which looks up a JSON map
 * keyed by user id in a cache region chosen by the old-admin switch. On a miss or an unparsable
 * entry, it loads the map from the permission database under a per-user distributed lock and
 * writes it back. The public checks derive their answers from that map's "adminRootType" and
 * "adminType" entries. updateAdminChargeOrgs edits the charge-org tables of either the admin-group
 * model or the old admin model, and the put/remove methods refresh or invalidate entries in the
 * same cache region.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class AdminUserCache {

    private static final String LOADED_KEY = "LOADED";
    private static Log logger;

    static {
        logger = LogFactory.getLog(AdminUserCache.class);
    }

    /**
     * 判断是否为系统管理员
     *
     * @param key 用户id
     * @return true：是，false：不是
     */
    public static boolean isAdminUser(String key) {
        // A user with no admin rows gets an empty map and a null type, so any non-null type counts
        // as administrator.
        return getAdminType(key) != null;
    }

    /**
     * 用户是否有某种类型管理员权限
     *
     * @param key
     * @param virtualType
     */
    public static boolean isAdminUser(String key, String virtualType) {
        // A null or empty virtualType returns false without touching the cache; otherwise the
        // user's stored root type must equal the argument exactly, e.g. "10" matches only a user
        // whose first enabled group has level 1.
        if (StringUtils.isNotEmpty(virtualType)) {
            return virtualType.equals(getVirtualType(key, virtualType));
        }
        return false;
    }


    /**
     * 判断是否为某种管理员类型
     *
     * @param key
     * @param adminType
     */
    public static boolean isAdminUser(String key, AdminType adminType) {
        // A null adminType short-circuits to false; a non-admin resolves to null and so never
        // equals a real type.
        if (adminType != null) {
            return adminType.equals(getAdminType(key));
        }
        return false;
    }

    /**
     * 系统权限管理员存储管理员根类型
     *
     * @param userId
     */
    public static String getVirtualType(String userId, String virtualType) {
        // Reads only the "adminRootType" entry of the cached map; users without admin data yield
        // null.
        Map<String, String> adminInfo = getAdminInfo(userId);
        if (adminInfo.isEmpty()) {
            return null;
        }
        return adminInfo.get("adminRootType");
    }

    /**
     * 系统权限管理员的管理员等级
     *
     * @param userId
     * @return 系统权限管理员的管理员等级
     */
    public static AdminType getAdminType(String userId) {
        Map<String, String> adminInfo = getAdminInfo(userId);
        if (adminInfo.isEmpty()) {
            return null;
        }
        // The stored string code is turned into the enum by AdminType.getAdminType.
        return AdminType.getAdminType(adminInfo.get("adminType"));
    }

    private static Map<String, String> getAdminInfo(String userId) {
        // The region depends on the old-admin switch, so the same user id addresses different
        // entries under the two models; putCache and the remove methods repeat this choice so they
        // hit the same region.
        String type = (!PermCommonUtil.hasEnableOldAdmin()) ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        String strAdminInfo = CacheMrg.getCache(type, userId);
        // 输出日志
        logger.info("[AdminUserCache][getAdminType]入参:key={}@, 出参查询:redisKey={},field={},value={}", userId, type, userId, strAdminInfo);
        Map<String, String> adminInfo;
        // Any non-null value counts as a hit, including the empty map that loadCache stores for
        // non-admins, so those users are not reloaded on every call.
        if (StringUtils.isNotNull(strAdminInfo)) {
            try {
                // If the stored text cannot be parsed as a map, the catch below reloads from the
                // database, and that reload overwrites the bad entry.
                adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(strAdminInfo,
                        Map.class);
            } catch (Exception e) {
                adminInfo = loadCache(type, userId);
            }
        } else {
            adminInfo = loadCache(type, userId);
        }
        return adminInfo;
    }

    // 加载管理员虚拟类型、管理员等级
    private static Map<String, String> loadCache(String type, String userId) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        // The lock name embeds the user id, so concurrent loads for one user run one at a time
        // while different users load in parallel; finally releases it even when the query throws.
        DLock dl = DLock.create("loadAdminVirtualType_" + userId);
        dl.lock();
        try {
            // 用户id作为参数绑定，避免拼接进SQL
            Object[] params = new Object[] { userId == null ? null : Long.valueOf(userId.trim()) };
            if (!enableOldAdmin) {
                // Joins the user's group memberships to their groups and keeps only groups of
                // enabled schemes; ordering by flevel puts the lowest level first, which the
                // handler relies on.
                final String newSql = " SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype FROM t_perm_useradmingroup uap "
                        + " INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid "
                        + " INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme "
                        + " WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
                return DB.query(DBRoute.permission, newSql, params, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        Map<String, String> adminInfo = new HashMap<>(3);
                        Set<String> userIds = new HashSet<>(16);
                        Set<Long> adminGroupIds = new HashSet<>(16);

                        String userID = "";
                        while (rs.next()) {
                            userID = rs.getString("FUSERID");
                            long adminGroupId = rs.getLong("FADMINGROUPID");
                            // Every row's group id is collected before the duplicate check, so the
                            // "group" entry lists all enabled groups, not just the first.
                            adminGroupIds.add(adminGroupId);
                            // The query filters on one user id, so only the first row sets the
                            // type values and the lowest-level group wins; e.g. rows at levels 1
                            // and 3 give root "10" and the level-1 group's admin type.
                            if (userIds.contains(userID)) {
                                continue;
                            }
                            userIds.add(userID);

                            String adminRootType;
                            // Level 1 maps to root type "10"; every other level maps to "20".
                            if (rs.getLong("FLEVEL") == 1) {
                                adminRootType = "10";
                            } else {
                                adminRootType = "20";
                            }
                            String adminType = rs.getString("FADMINTYPE");

                            adminInfo.put("adminRootType", adminRootType);
                            adminInfo.put("adminType", adminType);
                        }

                        // "group" holds a JSON array of the group ids and is omitted when there
                        // are none, leaving an empty map.
                        if (adminGroupIds.size() > 0) {
                            adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
                        }

                        // 输出日志
                        logger.info("[AdminUserCache]loadAdminNew userId={},type={},value={}", userId, type, SerializationUtils.toJsonString(adminInfo));

                        // The map is cached from inside the handler even when empty, so the lookup
                        // in getAdminInfo hits next time.
                        CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
                        return adminInfo;
                    }
                });
            } else {
                // 加载管理员类型
                final String sql = "select FUSERID, FTYPE, FADMINTYPE from T_PERM_Admin "
                        + " where fuserid = ?"
                        + " AND fadmintype in ( "
                        + " select e.fadmintype from t_perm_adminscheme m inner join t_perm_adminschemeentry e on (m.fid =e.fid and m.FENABLE = '1')) ";

                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        Map<String, String> adminInfo = new HashMap<>(3);
                        String adminRootType = null;
                        String adminType = null;
                        // Each row overwrites both entries, so with several rows the last one read
                        // decides the result.
                        while (rs.next()) {
                            adminRootType = rs.getString("FTYPE");
                            adminType = rs.getString("FADMINTYPE");
                            adminInfo.put("adminRootType", adminRootType);
                            adminInfo.put("adminType", adminType);
                        }
                        // 输出日志
                        logger.info("[AdminUserCache]loadAdminOld userId={},type={},value={}", userId, type, SerializationUtils.toJsonString(adminInfo));
                        CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
                        return adminInfo;
                    }
                });
            }
        } catch (Exception e) {
            // The error is logged and rethrown; getAdminInfo does not catch it, so the public
            // checks propagate it instead of returning false.
            logger.error("[AdminUserCache]初始化管理员[" + userId + "]信息异常：", e);
            throw e;
        } finally {
            dl.unlock();
        }
    }

    /**
     * 更新组织时，更新管理员管辖范围中的组织信息，默认是业务单元
     *
     * @param parentOrgId     用于确定需要更新的管理员的组织id
     * @param forUpdateOrgIds 需要添加或删除的组织id集合
     * @param isAdd           true：向管辖范围含parentOrgId的管理员添加forUpdateOrgIds，false：从中删除forUpdateOrgIds
     * @return 更新结果
     */
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds,
                                                boolean isAdd) {
        // Defaults the org view type to "15", business units.
        return updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", isAdd);
    }


    /**
     * 更新组织时，更新管理员管辖范围中的组织信息，支持业务单元和行政组织
     *
     * @param parentOrgId     用于确定需要更新的管理员的组织id
     * @param forUpdateOrgIds 需要添加或删除的组织id集合
     * @param orgViewType     组织视图类型(15：业务单元，01：行政组织)
     * @param isAdd           true：向管辖范围含parentOrgId的管理员添加forUpdateOrgIds，false：从中删除forUpdateOrgIds
     * @return 更新结果
     */
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean isAdd) {
        // The switch is read once, so every table choice and SQL text in this call follows one
        // model.
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        // Missing input is reported by returning false with an error log rather than by throwing.
        if (parentOrgId == null) {
            logger.error("parentOrgId不能为空，更新管理员管辖范围失败");
            return false;
        }

        if (forUpdateOrgIds == null || forUpdateOrgIds.isEmpty()) {
            logger.error("forUpdateOrgIds不能为空，更新管理员管辖范围失败");
            return false;
        }

        logger.info(String.format("AdminUserCache.updateAdminChargeOrgs() param: %s, %s, %s, %s", parentOrgId, Arrays.toString(forUpdateOrgIds.toArray()), orgViewType, isAdd));

        // 进行的是哪种类型：业务单元还是行政组织
        String tableName = "";
        String idField = "";
        String entryKey = "";
        // The new model stores group-to-org rows keyed by fusergroupid with forgid; the old model
        // stores entry rows under an admin FID, and entryKey names the perm_admin entry collection
        // used only by the old removal path.
        if ("15".equals(orgViewType)) {
            if (!enableOldAdmin) {
                tableName = "t_perm_admingroupbizunit";
                idField = "forgid";
            } else {
                tableName = "t_perm_adminbizentry";
                idField = "fbizorgid";
                entryKey = "bizlist";
            }
        } else if ("01".equals(orgViewType)) {
            if (!enableOldAdmin) {
                tableName = "t_perm_admingrouporg";
                idField = "forgid";
            } else {
                tableName = "t_perm_adminorgentry";
                idField = "fadminorgid";
                entryKey = "entry_adminorg";
            }
        } else {
            logger.error("更新管理员管辖范围：组织视图类型不为业务单元或行政组织，orgViewType = " + orgViewType);
            return false;
        }

        try {
            // 先查出需要更新的集合id
            StringBuilder sbIds = new StringBuilder();
            // Joins the ids with commas for the IN clauses, e.g. [101, 102] becomes "101,102".
            for (int i = 0; i < forUpdateOrgIds.size(); i++) {
                sbIds.append(forUpdateOrgIds.get(i));
                if (i != forUpdateOrgIds.size() - 1) {
                    sbIds.append(',');
                }
            }

            List<String> resultIds = null;
            StringBuilder sb = new StringBuilder();
            if (!enableOldAdmin) {
                // Add: groups that manage parentOrgId but hold none of the given orgs. Example:
                // group G has org 5, parentOrgId is 5, orgs [7, 8]; G is picked only if it has
                // neither 7 nor 8.
                if (isAdd) {
                    sb.append(" SELECT fusergroupid FROM ").append(tableName).append(" t1 WHERE ").append(idField).append(" = ").append(parentOrgId)
                            .append(" AND NOT EXISTS (").append(" SELECT 1 FROM ").append(tableName).append(" t2 WHERE t1.fusergroupid = t2.fusergroupid AND t2.")
                            .append(idField).append(" IN (").append(sbIds).append("))");
                } else {
                    // Remove: rows whose org is in the list and whose group also manages
                    // parentOrgId; the row fid is returned with the group id so it can be deleted
                    // by key later.
                    sb.append(" SELECT fusergroupid, fid FROM ").append(tableName).append(" t1 WHERE ").append(idField).append(" IN (").append(sbIds).append(')')
                            .append(" AND EXISTS (").append(" SELECT 1 FROM ").append(tableName).append(" t2 WHERE t1.fusergroupid = t2.fusergroupid AND t2.")
                            .append(idField).append(" = ").append(parentOrgId).append(')');
                }

                resultIds = DB.query(DBRoute.basedata, sb.toString(), new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        // Add yields plain group ids; remove yields "groupId_fid" strings that the
                        // delete step splits apart.
                        List<String> result = new ArrayList<>(1000);
                        while (rs.next()) {
                            String adminGroupId = null;
                            if (isAdd) {
                                adminGroupId = rs.getString(1);
                            } else {
                                adminGroupId = rs.getString(1);
                                String fid = rs.getString(2);
                                adminGroupId = adminGroupId + "_" + fid;
                            }
                            result.add(adminGroupId);
                        }

                        return result;
                    }
                });
            } else {
                if (isAdd) {
                    // Same selection for the old model keyed on the admin FID; removal returns
                    // "FID_FENTRYID" pairs.
                    sb.append(" select FID from ").append(tableName).append(" t1 where ").append(idField)
                            .append(" = ").append(parentOrgId).append(" and not exists (")
                            .append(" select 1 from ").append(tableName).append(" t2 where t1.fid = t2.fid and t2.")
                            .append(idField).append(" in (").append(sbIds).append("))");
                } else {
                    sb.append(" select FID, FENTRYID from ").append(tableName).append(" t1 where ").append(idField)
                            .append(" in (").append(sbIds).append(')')
                            .append(" and exists (").append(" select 1 from ").append(tableName).append(" t2 where t1.fid = t2.fid and t2.")
                            .append(idField).append(" = ").append(parentOrgId).append(')');
                }
                resultIds = DB.query(DBRoute.basedata, sb.toString(), null, new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> result = new ArrayList<>(1000);
                        while (rs.next()) {
                            String id = null;
                            if (isAdd) {
                                id = rs.getString(1);
                            } else {
                                id = rs.getString(1);
                                String entryId = rs.getString(2);
                                id = id + "_" + entryId;
                            }
                            result.add(id);
                        }

                        return result;
                    }
                });
            }

            // When nothing matches, the method logs the query text and returns false, so a no-op
            // update is reported as not done.
            if (resultIds == null || resultIds.isEmpty()) {
                StringBuilder sbErrInfo = new StringBuilder();
                sbErrInfo.append(ResManager.loadKDString("更新管理员管辖范围失败：未查到需要更新的数据 ", "AdminUserCache_0", "bos-permission-cache", new Object[0])).append(sb);
                logger.info(sbErrInfo.toString());
                return false;
            }

            // 更新管辖范围表
            sb = new StringBuilder();
            if (isAdd) {
                int resultIdsSize = resultIds.size();
                int forUpdateOrgIdsSize = forUpdateOrgIds.size();
                if (!enableOldAdmin) {
                    // One new id per (group, org) pair, consumed in order through idsIndex; e.g. 2
                    // groups and 3 orgs need 6 ids.
                    long[] genEntryIds = DB.genLongIds(tableName, resultIdsSize * forUpdateOrgIdsSize);
                    int idsIndex = 0;
                    for (int i = 0; i < resultIdsSize; i++) {
                        String adminGroupId = resultIds.get(i);

                        for (int j = 0; j < forUpdateOrgIdsSize; j++) {
                            Long forUpdateOrgId = forUpdateOrgIds.get(j);

                            // All inserts are joined into one semicolon-separated script and sent
                            // in a single DB.execute call.
                            sb.append("INSERT INTO ").append(tableName).append("(FID, FUSERGROUPID, FORGID ").append(") VALUES (")
                                    .append(genEntryIds[idsIndex++])
                                    .append(", ")
                                    .append(adminGroupId)
                                    .append(", ")
                                    .append(forUpdateOrgId)
                                    .append(");");
                        }
                    }

                    logger.info(sb.toString());

                    DB.execute(DBRoute.permission, sb.toString());
                    // Clears the ORM data-entity cache for perm_admin so later entity loads read
                    // the inserted rows.
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("perm_admin"));
                    cacheManager.removeByDt();
                } else {
                    String[] genEntryIds = DB.genStringIds(tableName, resultIdsSize * forUpdateOrgIdsSize);
                    int idsIndex = 0;
                    for (int i = 0; i < resultIdsSize; i++) {
                        String adminId = resultIds.get(i);

                        for (int j = 0; j < forUpdateOrgIdsSize; j++) {
                            Long forUpdateOrgId = forUpdateOrgIds.get(j);

                            // Old-model entry rows use string ids from genStringIds and FSEQ 0,
                            // with the admin FID quoted as text.
                            sb.append("INSERT INTO ").append(tableName).append("(FID, FENTRYID, FSEQ, ").append(idField).append(") VALUES ('")
                                    .append(adminId).append("', '")
                                    .append(genEntryIds[idsIndex++]).append("', 0, ")
                                    .append(forUpdateOrgId)
                                    .append(");");
                        }
                    }

                    logger.info(sb.toString());

                    DB.execute(DBRoute.permission, sb.toString());
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("perm_admin"));
                    cacheManager.removeByDt();
                }

            } else {
                // 从管辖范围中删除forUpdateOrgIds
                if (!enableOldAdmin) {
                    StringBuilder delIds = new StringBuilder();
                    for (String resultId : resultIds) {
                        // Index 1 is the row fid appended after the underscore by the removal
                        // query handler.
                        String[] idArr = resultId.split("_");
                        delIds.append(idArr[1]).append(',');
                    }
                    // Drops the trailing comma; resultIds is non-empty after the earlier check, so
                    // at least one id was appended.
                    delIds = delIds.deleteCharAt(delIds.length() - 1);
                    StringBuilder deleteSql = new StringBuilder();
                    deleteSql.append(" DELETE FROM ").append(tableName).append(" WHERE fid IN (").append(delIds).append(')');

                    DB.execute(DBRoute.permission, deleteSql.toString());
                } else {
                    // The old model removes through the entity API: it loads the affected admins
                    // with only their id and entry ids, strips matching entries, and saves only if
                    // something was removed.
                    Set<String> ids = new HashSet<>(1000);
                    Set<String> entryIds = new HashSet<>(1000);
                    for (String resultId : resultIds) {
                        String[] idArr = resultId.split("_");
                        ids.add(idArr[0]);
                        entryIds.add(idArr[1]);
                    }
                    DynamicObject[] adminObjs = BusinessDataServiceHelper.load("perm_admin",
                            "id," + entryKey + "." + "id",
                            new QFilter[] { new QFilter("id", "in", ids) });
                    if (ArrayUtils.isNotEmpty(adminObjs)) {
                        boolean ifChangeData = false;
                        for (DynamicObject adminObj : adminObjs) {
                            DynamicObjectCollection orgs = adminObj.getDynamicObjectCollection(entryKey);
                            Iterator<DynamicObject> iterator = orgs.iterator();
                            while (iterator.hasNext()) {
                                DynamicObject orgDObj = iterator.next();
                                if (entryIds.contains(orgDObj.getString("id"))) {
                                    // Removing through the iterator avoids a
                                    // ConcurrentModificationException while the collection is
                                    // being walked.
                                    iterator.remove();
                                    ifChangeData = true;
                                }
                            }
                        }
                        if (ifChangeData) {
                            SaveServiceHelper.save(adminObjs);
                        }
                    }
                }
            }

            logger.info("更新管理员管辖范围成功");
            return true;
        } catch (Exception e) {
            logger.error("更新管理员管辖范围时出现异常", e);
            return false;
        }
    }

    /**
     * The value is stored as given; it must be the JSON map format getAdminInfo parses, or the
     * next read falls back to a database reload.
     */
    public static void putCache(String key, String value) {
        String type = (!PermCommonUtil.hasEnableOldAdmin()) ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.putCache(type, key, value);
    }

    /**
     * After clearing, the next lookup for this user reloads from the database.
     */
    public static void removeCache(String key) {
        String type = (!PermCommonUtil.hasEnableOldAdmin()) ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type, key);
    }

    /**
     * The list is converted to an array for one batch clear in the current model's region.
     */
    public static void removeCache(List<String> userIds) {
        String type = (!PermCommonUtil.hasEnableOldAdmin()) ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type, userIds.toArray(new String[0]));
    }

    /**
     * Clears the whole region of the current model only; entries stored under the other model's
     * region remain.
     */
    public static void removeAllCache() {
        String type = (!PermCommonUtil.hasEnableOldAdmin()) ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type);
    }
}
