/*
 * Resolves data-permission rules for a user or role and an entity, and keeps the results in
 * CacheMrg caches keyed by user, app, entity and, optionally, organizations. The two legacy entry
 * points, getDataPermWithOrg and getDataPermWithoutOrg, run only when
 * PermCommonUtil.hasEnableOldDataRule() is true; otherwise they hand the work to DataRuleCache. On
 * a cache miss the private loaders query the permission tables for direct user grants, common
 * roles, and business roles mapped to common roles, and gather the rule JSON. That JSON is cached,
 * later turned into a QFilter, and logged before and after PermCommonUtil.convertQFilter. Empty
 * lookups are recorded with CacheMrg.loaded so repeat calls skip the database, and the remove
 * methods clear those entries.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.model.PermBizRoleOrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * All members are static and the class keeps no state of its own beyond the logger; cached results
 * live in CacheMrg under the types returned by its getType4... methods.
 */
public class DataPermissionCache {

    private static Log logger = LogFactory.getLog(DataPermissionCache.class);
    /**
     * Alias given to the selected rule column in the ORM queries below, so rows are read back with
     * getString(PROP_RULE) whether the path is "entitytypelist.rule" or
     * "datapermid.entitytypelist.rule".
     */
    private static final String PROP_RULE = "rule";
    /**
     * Resource system type passed to ResManager.loadKDString when building the localized log
     * prefixes.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Key for the per-object list of data-permission ids; e.g. ("1001", "0", 200L) gives
     * "1001_0_200", and a null orgId gives "1001_0_null". removeUserRoleCache must build the same
     * key to clear the entry.
     */
    private static String buildKey(String objectId, String objectType, Long orgId) {
        return String.format("%s_%s_%s", objectId, objectType, orgId);
    }

    /**
     * Key for the legacy with-org result; e.g. user 5, app "ap", entity "ent" gives
     * "dataPermWithOrg_5_ap_ent". These keys share the getType4DataPermObj cache type with
     * buildKey's keys, and the prefix keeps them apart.
     */
    private static String buildKeyWithOrg(Long userId, String appId, String entityNum) {
        return String.format("dataPermWithOrg_%s_%s_%s", userId, appId, entityNum);
    }

    /**
     * Adds the organization list to the key so each org set is cached separately; e.g. orgs [3, 4]
     * give "dataPermWithoutOrg_5_ap_ent_[3, 4]". Order matters, so [4, 3] gives a different key. A
     * null or empty list falls back to the three-part key.
     */
    private static String buildKeyWithoutOrg(Long userId, String appId, String entityNum, List<Long> orgIds) {
        if ((orgIds != null) && (orgIds.size() != 0)) {
            return String.format("dataPermWithoutOrg_%s_%s_%s_%s", userId, appId, entityNum,
                Arrays.toString(orgIds.toArray()));
        } else {
            return buildKeyWithoutOrg(userId, appId, entityNum);
        }
    }

    private static String buildKeyWithoutOrg(Long userId, String appId, String entityNum) {
        return String.format("dataPermWithoutOrg_%s_%s_%s", userId, appId, entityNum);
    }

    /**
     * 获取 数据规则 角色/用户+组织 维度
     *
     * @param objectType 0：用户，其他：角色
     */
    public static List<DataRule> getDataRule(String objectId, String objectType, Long orgId, String appId,
                                             String entityNum) {

        // The id list for this object and org is cached under getType4DataPermObj, and each rule
        // under getType4DataPerm, so a full hit needs no database access at all.
        String type = CacheMrg.getType4DataPermObj();

        String key = buildKey(objectId, objectType, orgId);

        List<String> dataPermIdList = null;
        String value = CacheMrg.getCache(type, key);
        // A cached value counts only when CacheMrg reports it loaded. A loaded value that isData
        // rejects means an earlier lookup found nothing, so the list stays null and no query runs.
        // Any other value triggers loadCache, which queries the database and fills the cache.
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                dataPermIdList = PermCommonUtil.str2List(value);
            }
        } else {
            dataPermIdList = loadCache(type, key, objectId, objectType, orgId);
        }
        List<DataRule> ruleList = null;
        if (dataPermIdList != null) {
            ruleList = loadDataPermCache(dataPermIdList, appId, entityNum);
        }
        // Never returns null: a missing id list or no matching rules yields an empty list.
        if (ruleList == null || ruleList.size() == 0) {
            ruleList = new ArrayList<>();
        }
        return ruleList;
    }

    /**
     * Reads the data-permission ids bound to a user in one org (objectType "0") or to a role, and
     * caches them under key. The role query ignores orgId even though orgId is part of the key, so
     * the same role is cached once per org it is asked for. select distinct removes repeated ids.
     */
    private static List<String> loadCache(String type, String key, String objectId, String objectType, Long orgId) {
        // objectType must not be null, since equals is called on it before anything else.
        String sql = null;
        SqlParameter[] params = null;
        // 根据用户
        if (objectType.equals("0")) {
            sql =
                "select distinct t1.FDATAPERMID from T_PERM_USERDATAPERM t1 inner join T_PERM_DATAPERM t2 on t1.FDATAPERMID = t2.FID where t1.FUSERID = ? and t1.FORGID = ? ";
            params = new SqlParameter[2];
            // For users, objectId must parse as a long or Long.parseLong throws
            // NumberFormatException; role ids are bound as VARCHAR instead.
            params[0] = new SqlParameter(":FUSERID", Types.BIGINT, Long.parseLong(objectId));
            params[1] = new SqlParameter(":FORGID", Types.BIGINT, orgId);
        } else {
            sql =
                "select distinct t1.FDATAPERMID from T_PERM_ROLEDATAPERM t1 inner join T_PERM_DATAPERM t2 on t1.FDATAPERMID = t2.FID where t1.FROLEID = ?  ";
            params = new SqlParameter[1];
            params[0] = new SqlParameter(":FROLEID", Types.VARCHAR, objectId);
        }
        List<String> dataPermIdList = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> retList = new ArrayList<>();
                while (rs.next()) {
                    retList.add(rs.getString("FDATAPERMID"));
                }
                return retList;
            }
        });
        // A non-empty result is stored as the string from PermCommonUtil.list2Str, which
        // getDataRule turns back into a list with str2List. An empty result is only marked loaded,
        // so the next call returns no rules without another query.
        if (dataPermIdList != null && dataPermIdList.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(dataPermIdList));
        } else {
            CacheMrg.loaded(type, key);
        }
        return dataPermIdList;
    }

    /**
     * For each id, looks up its rule under the key id_appId_entityNum. A cached rule becomes a
     * DataRule directly, a loaded-but-empty marker is skipped, and a miss goes to
     * reLoadDataPermCache. Ids with no rule for this app and entity add nothing, so the result can
     * be shorter than the input.
     */
    private static List<DataRule> loadDataPermCache(List<String> dataPermIdList, String appId, String entityNum) {
        List<DataRule> ruleList = new ArrayList<>();
        for (String dataPermId : dataPermIdList) {

            DataRule dataRule = null;
            String type = CacheMrg.getType4DataPerm();
            // removeDataPermCache relies on this key layout when it clears entries by the prefix
            // dataPermId + "_".
            String key = dataPermId + "_" + appId + "_" + entityNum;
            String value = CacheMrg.getCache(type, key);
            if (CacheMrg.isLoaded(value)) {
                if (CacheMrg.isData(value)) {
                    dataRule = new DataRule();
                    dataRule.setId(dataPermId);
                    dataRule.setFilterConditionJson(value);
                }
            } else {
                dataRule = reLoadDataPermCache(dataPermId, appId, entityNum);
            }
            if (dataRule != null) {
                ruleList.add(dataRule);
            }
        }
        return ruleList;
    }

    /**
     * Loads the rule JSON of one data permission for one entity and app from T_PERM_DATAPERMENTRY.
     * Only the first returned row is read; any further matching rows are ignored.
     */
    private static DataRule reLoadDataPermCache(String dataPermId, String appId, String entityNum) {

        String type = CacheMrg.getType4DataPerm();

        StringBuilder sbSql = new StringBuilder();

        sbSql.append("select t1.FRULE from T_PERM_DATAPERMENTRY t1 ")
            .append(" where t1.FID = ? and t1.FENTITYTYPEID = ? ").append(" and t1.FBIZAPPID = ? ");

        String sql = sbSql.toString();

        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FID", Types.VARCHAR, dataPermId);
        params[1] = new SqlParameter(":FENTITYTYPEID", Types.VARCHAR, entityNum);
        params[2] = new SqlParameter(":FBIZAPPID", Types.VARCHAR, appId);

        String ruleJson = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                String result = null;
                if (rs.next()) {
                    result = rs.getString("FRULE");
                }
                return result;
            }
        });
        DataRule dataRule = null;
        String key = dataPermId + "_" + appId + "_" + entityNum;
        // A null or empty rule is recorded as loaded with no data, so loadDataPermCache skips this
        // id on later calls instead of querying again.
        if (StringUtils.isNotEmpty(ruleJson)) {
            dataRule = new DataRule();
            dataRule.setId(dataPermId);
            dataRule.setFilterConditionJson(ruleJson);
            CacheMrg.putCache(type, key, ruleJson);
        } else {
            CacheMrg.loaded(type, key);
        }
        return dataRule;
    }

    /**
     * Rebuilds the key with buildKey, so the arguments must match those given to getDataRule for
     * that entry to be cleared.
     */
    public static void removeUserRoleCache(String objectId, String objectType, Long orgId) {
        String type = CacheMrg.getType4DataPermObj();
        String key = buildKey(objectId, objectType, orgId);

        CacheMrg.clearCache(type, key);
    }

    /**
     * Clears the entries of one data permission for every app and entity. The trailing "_" keeps
     * id "12" from matching the keys of id "123".
     */
    public static void removeDataPermCache(String dataPermId) {
        String type = CacheMrg.getType4DataPerm();
        CacheMrg.clearCacheByPrekey(type, dataPermId + "_");
    }

    /**
     * Clears five cache types wholesale; three of them (the data rule object, data rule and custom
     * data rule types) are not otherwise used in this class.
     */
    public static void removeAllCache() {

        CacheMrg.clearCache(CacheMrg.getType4DataPermObj());

        CacheMrg.clearCache(CacheMrg.getType4DataPerm());

        CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());

        CacheMrg.clearCache(CacheMrg.getType4DataRule());

        CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
    }

    /**
     * Builds the legacy DataRuleResult for a user and entity. It holds the user's direct grants,
     * which loadUserDataPermWithDimObj adds to drr, plus one single result per role that has a
     * rule, each carrying the orgs the role is held in and whether each org includes
     * sub-organizations. Returns null only when the user has neither direct grant rows nor any
     * role.
     */
    private static DataRuleResult loadDataPermWithOrgs(long pUserId, String pAppId, String pEntityNum) {

        DataRuleResult drr = new DataRuleResult();

        // 根据 entityNum 计算应具有权限的功能类型分类
        String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
        // suitableDimType is read at indexes 0 and 1, so getSuitableDimType must return at least
        // two entries.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(suitableDimType[0]);
        dimTypes.add(suitableDimType[1]);
        // 计算基础资料是否勾选“要求分配权限的组织”
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        String checkPermOrgKey = PermCommonUtil.getCheckPermOrg(dataEntityType);
        // needDimCtrl is set to false only when the entity has no "assign permission org" value;
        // otherwise it keeps DataRuleResult's default. getDataPermWithOrg compares this flag with
        // the entity's current setting to decide whether a cached result is stale.
        if (StringUtils.isEmpty(checkPermOrgKey)) {
            // "要求分配权限的组织" 里面没有填值
            drr.setNeedDimCtrl(false);
        }
        // roleOrgMap maps each role id to the orgs in which the user holds that role.
        // userRoleInculueSubMap is keyed by org alone, so one org's include-sub flag is shared by
        // every role held in that org.
        Map<String, Set<Long>> roleOrgMap = new HashMap<>();
        Set<String> forQueryRoleIds = new HashSet<>();
        Map<Long, Boolean> userRoleInculueSubMap = new HashMap<>();

        // 获取通用角色的情况
        getCurUserRoleByCommRole(pUserId, dimTypes, roleOrgMap, forQueryRoleIds, userRoleInculueSubMap);
        // 获取业务角色的情况
        getCurUserRoleByBizRole(pUserId, suitableDimType, roleOrgMap, forQueryRoleIds, userRoleInculueSubMap);

        // 获取用户直接授权的数据权限
        DynamicObjectCollection userDataPermDoc =
            loadUserDataPermWithDimObj(pUserId, pAppId, pEntityNum, drr);
        // Order matters: direct grants are loaded before these checks, so when the user has no
        // roles drr already carries the direct-grant results and is returned as it is.
        if (CollectionUtils.isEmpty(userDataPermDoc) && CollectionUtils.isEmpty(forQueryRoleIds)) {
            return null;
        }
        if (CollectionUtils.isEmpty(forQueryRoleIds)) {
            return drr;
        }
        // 通过“角色”获取数据权限的规则
        DynamicObjectCollection roleDataPermDoc =
            getCurUserRoleDataPerm(pAppId, pEntityNum, forQueryRoleIds);
        // When the roles have no rule rows, drr is still returned; it may hold only direct grants,
        // or nothing at all.
        if (null == roleDataPermDoc || roleDataPermDoc.isEmpty()) {
            return drr;
        }
        // 构建 map，角色 id -> 角色 规则
        Map<String, String> roleRuleMap = new HashMap<>();
        DataRuleSingleResult drsr0;
        // If a role has several rule rows for this entity, put keeps only the last one read, so at
        // most one single result is produced per role.
        for (DynamicObject dObj : roleDataPermDoc) {
            String roleId = dObj.getString("role");
            String ruleJson = dObj.getString(PROP_RULE);
            roleRuleMap.put(roleId, ruleJson);
        }
        // Roles with no rule for this entity and app are skipped. Example: role R held in org 10
        // (flag true) and org 20 (flag false) yields one single result with {10=true, 20=false};
        // an org with no flag entry defaults to false.
        for (Map.Entry<String, Set<Long>> entry : roleOrgMap.entrySet()) {
            // 角色id
            String roleId = entry.getKey();
            // 规则json
            String ruleJson = roleRuleMap.get(roleId);
            if (StringUtils.isEmpty(ruleJson)) {
                continue;
            }
            drsr0 = new DataRuleSingleResult();
            drsr0.setFilterJson(ruleJson);
            Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>();
            Set<Long> dimObjIdsSet = entry.getValue();
            for (Long dimObjId : dimObjIdsSet) {
                Boolean includeSub = userRoleInculueSubMap.get(dimObjId);
                if (includeSub == null) {
                    dimObjIncludeSubInfo.put(dimObjId, Boolean.FALSE);
                } else {
                    dimObjIncludeSubInfo.put(dimObjId, includeSub);
                }
            }
            drsr0.setDimObjIncludeSubInfo(dimObjIncludeSubInfo);
            drr.getSingleResultList().add(drsr0);
        }
        return drr;
    }

    /**
     * Queries the rules of the given roles for this entity through perm_roledataperm. The app
     * filter is added only when pAppId is non-empty, so an empty app id returns matching rules
     * from every app.
     */
    private static DynamicObjectCollection getCurUserRoleDataPerm(String pAppId, String pEntityNum,
                                                                  Set<String> forQueryRoleIds) {
        StringBuilder selectedFields = new StringBuilder();
        selectedFields.append("id").append(',').append("role").append(',')
                .append("datapermid.entitytypelist" + ".rule").append(" " + PROP_RULE);
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("datapermid.entitytypelist.entitytype", "=", pEntityNum));
        filterList.add(new QFilter("role", "in", forQueryRoleIds));
        if (StringUtils.isNotEmpty(pAppId)) {
            filterList.add(new QFilter("datapermid.entitytypelist.bizapp", "=", pAppId));
        }
        return QueryServiceHelper.query("perm_roledataperm", selectedFields.toString(),filterList.toArray(new QFilter[0]));
    }

    /**
     * Collects the user's enabled common roles whose dim type is one of the two suitable types,
     * and fills the three shared collections that getCurUserRoleByBizRole then extends.
     */
    private static void getCurUserRoleByCommRole(long pUserId, List<String> dimTypes,
                                          Map<String, Set<Long>> roleOrgMap,
                                          Set<String> forQueryRoleIds,
                                          Map<Long, Boolean> userRoleInculueSubMap) {
        StringBuilder selectedFields = new StringBuilder();
        selectedFields.append("id").append(',')
                .append("org").append(',')
                .append("role").append(',')
                .append("includesuborg");
        DynamicObjectCollection roleDoc =
                QueryServiceHelper.query("perm_userrole", selectedFields.toString(),
                        new QFilter[] {new QFilter("user", "=", pUserId), new QFilter("dimtype", "in", dimTypes),
                                new QFilter("role.enable", "=", "1")});

        for (DynamicObject roleDObj : roleDoc) {
            Long orgId = roleDObj.getLong("org");
            String roleId = roleDObj.getString("role");
            boolean includeSub = roleDObj.getBoolean("includesuborg");
            // The include-sub flag per org is only ever raised: an absent or false flag takes the
            // new value, and true is kept. Example: rows for org 100 with false then true give
            // true, and true then false also give true.
            Boolean preIncludeSub = userRoleInculueSubMap.get(orgId);
            if (null == preIncludeSub) {
                userRoleInculueSubMap.put(orgId, includeSub);
            } else {
                if (Boolean.FALSE.equals(preIncludeSub)) {
                    userRoleInculueSubMap.put(orgId, includeSub);
                }
            }
            forQueryRoleIds.add(roleId);
            // forQueryRoleIds holds the same role ids as roleOrgMap's keys; the set is what drives
            // the later rule query.
            roleOrgMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(orgId);
        }
    }

    /**
     * Adds the common roles reached through the user's business roles. It first reads each
     * business role's orgs, then the common roles each business role maps to, and credits every
     * org of a business role to each of its common roles.
     */
    private static void getCurUserRoleByBizRole(long pUserId, String[] suitableDimType,
                                          Map<String, Set<Long>> roleOrgMap,
                                          Set<String> forQueryRoleIds,
                                          Map<Long, Boolean> userRoleInculueSubMap) {
        List<PermBizRoleOrg> myList = new ArrayList<>(640);
        StringBuilder sql_1 = new StringBuilder()
                .append("select a.fid, a.forgid, a.fisincludesuborg, a.fdimtype from t_perm_bizroleorg a ")
                .append(" inner join t_perm_userbizrole b on a.fid = b.fbizroleid ").append(" where b.fuserid = ? ");
        // When validity times are on, an assignment counts if now lies between start and end, if
        // both are null, if start has passed and end is null, or if start is null and end has not
        // passed.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sql_1.append(" AND ( NOW() BETWEEN b.fstarttime AND b.fendtime OR (b.fstarttime IS NULL AND b.fendtime IS NULL)")
                    .append(" OR ( now() >= b.fstarttime AND b.fendtime IS NULL) OR (b.fstarttime IS NULL AND now() <=  b.fendtime )")
                    .append(')');
        }
        Object[] params_1 = {pUserId};
        DB.query(DBRoute.permission, sql_1.toString(), params_1, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                // 遍历结果集
                while (rs.next()) {
                    // 只保留适用的组织类型
                    String dimtype = rs.getString("fdimtype");
                    // Dim types are filtered here in Java, not in SQL: empty types and any type
                    // other than the two suitable ones are dropped before a row is kept.
                    if (StringUtils.isEmpty(dimtype)
                            || !suitableDimType[0].equals(dimtype) && !suitableDimType[1].equals(dimtype)) {
                        continue;
                    }
                    // 业务角色id
                    Long busiRoleId = rs.getLong("fid");
                    // 权限组织
                    Long orgId = rs.getLong("forgid");
                    // 是否包含下级
                    boolean includeSub = rs.getBoolean("fisincludesuborg");
                    PermBizRoleOrg permBizRoleOrg = new PermBizRoleOrg(busiRoleId, orgId, includeSub, dimtype);
                    myList.add(permBizRoleOrg);
                }
                return null;
            }
        });
        // With no matching business-role org rows there is nothing to add, and returning here also
        // avoids building an empty "in ()" list below.
        if (CollectionUtils.isEmpty(myList)) {
            return;
        }
        // The numeric ids are joined with commas into a literal IN list, and a business role with
        // several orgs appears several times in it. Example: rows (7, org 1), (7, org 2), (9, org
        // 1) give "7,7,9" and a map of 7 to two rows and 9 to one row.
        List<Long> busiRoleIdList = myList.stream().map(PermBizRoleOrg::getBusiRoleId).collect(Collectors.toList());
        String busiRoleIds = busiRoleIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
        Map<Long, List<PermBizRoleOrg>> bizRoleOrgMap =
                myList.stream().collect(Collectors.groupingBy(PermBizRoleOrg::getBusiRoleId));
        // Only mappings where both the common role and the mapping itself are enabled are
        // returned.
        StringBuilder sql_2 = new StringBuilder()
                .append("select pbc.fid, pbc.froleid from  t_perm_bizrolecomrole  pbc ")
                .append(" INNER JOIN t_perm_role r ON r.fid=pbc.froleid ").append(" where pbc.fid in(")
                .append(busiRoleIds).append(") AND r.fenable='1' AND pbc.fenable='1' ");
        DB.query(DBRoute.permission, sql_2.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                // 遍历结果集
                while (rs.next()) {
                    Long busiRoleId = rs.getLong("fid");
                    List<PermBizRoleOrg> permBizRoleOrgs = bizRoleOrgMap.get(busiRoleId);
                    if (null == permBizRoleOrgs) {
                        continue;
                    }
                    // 角色id
                    String roleId = rs.getString("froleid");
                    forQueryRoleIds.add(roleId);
                    // Uses the same raise-only merge of the include-sub flag as
                    // getCurUserRoleByCommRole, so an org granted with sub-orgs through any role
                    // keeps true.
                    for (PermBizRoleOrg permBizRoleOrg : permBizRoleOrgs) {
                        Long orgId = permBizRoleOrg.getOrgId();
                        Boolean includeSub = permBizRoleOrg.getIncludeSub();
                        Boolean preIncludeSub = userRoleInculueSubMap.get(orgId);
                        if (null == preIncludeSub) {
                            userRoleInculueSubMap.put(orgId, includeSub);
                        } else {
                            if (Boolean.FALSE.equals(preIncludeSub)) {
                                userRoleInculueSubMap.put(orgId, includeSub);
                            }
                        }
                        roleOrgMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(orgId);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Loads the user's direct data-permission grants for the entity and appends one single result
     * per matching rule to drr. Each result is tied to the org the grant was made in and to that
     * org's include-sub flag from perm_userperm. Returns the raw grant rows, which the callers
     * here use only to test whether any grant exists.
     */
    private static DynamicObjectCollection loadUserDataPermWithDimObj(long pUserId, String pAppId, String pEntityNum,
                                                                      DataRuleResult drr) {
        // 计算应具有权限的功能类型分类
        String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(suitableDimType[0]);
        dimTypes.add(suitableDimType[1]);
        // 用户数据权限与组织的映射 Map
        Map<String, Long> userDataPermOrgMap = new HashMap<>(16);
        // 查询字段
        StringBuilder selectedFields = new StringBuilder();
        selectedFields.append("id").append(',').append("org").append(',').append("dataperm");
        DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm", selectedFields.toString(),
                new QFilter[] {new QFilter("user", "=", pUserId), new QFilter("dimtype", "in", dimTypes)});

        Set<String> userDataPermIds = new HashSet<>();
        Map<Object, Boolean> userDataPermIncludeSubInfo = new HashMap<>();
        // The include-sub lookup and the rule query are skipped entirely when the user has no
        // grant rows.
        if (!CollectionUtils.isEmpty(userDataPermDoc)) {
            DynamicObjectCollection userPermDoc = QueryServiceHelper.query("perm_userperm",
                    new StringBuilder("org").append(",").append("includesuborg").toString(),
                    new QFilter[] {new QFilter("user", "=", pUserId), new QFilter("dimtype", "in", dimTypes)});
            if (!CollectionUtils.isEmpty(userPermDoc)) {
                for (DynamicObject dObj : userPermDoc) {
                    Long orgId = dObj.getLong("org");
                    boolean isIncludeSub = dObj.getBoolean("includesuborg");
                    // If perm_userperm has several rows for one org, the last one read decides
                    // that org's flag.
                    userDataPermIncludeSubInfo.put(orgId, isIncludeSub);
                }
            }
            for (DynamicObject dObj : userDataPermDoc) {
                String dataPermId = dObj.getString("dataperm");
                Long orgId = dObj.getLong("org");
                userDataPermIds.add(dataPermId);
                // Each data permission keeps a single org: if the same permission is granted in
                // several orgs, the later row's org replaces the earlier one.
                userDataPermOrgMap.put(dataPermId, orgId);
            }
            if (!userDataPermIds.isEmpty()) {
                selectedFields = new StringBuilder();
                selectedFields.append("id").append(',').append("entitytypelist.id").append(',')
                        .append("entitytypelist.rule").append(" "+PROP_RULE);
                List<QFilter> filterList = new ArrayList<>();
                filterList.add(new QFilter("entitytypelist.entitytype", "=", pEntityNum));
                filterList.add(new QFilter("id", "in", userDataPermIds));
                // As with roles, the app filter applies only when pAppId is non-empty.
                if (StringUtils.isNotEmpty(pAppId)) {
                    filterList.add(new QFilter("entitytypelist.bizapp", "=", pAppId));
                }
                DynamicObjectCollection dataPermDoc =
                        QueryServiceHelper.query("perm_dataperm", selectedFields.toString(), filterList.toArray(new QFilter[0]));
                if (dataPermDoc != null && !dataPermDoc.isEmpty()) {
                    DataRuleSingleResult drsr0;
                    for (int i = 0; i < dataPermDoc.size(); i++) {
                        DynamicObject dObj = dataPermDoc.get(i);
                        String ruleJson = dObj.getString(PROP_RULE);
                        String dataPermId = dObj.getString("id");
                        drsr0 = new DataRuleSingleResult();
                        drsr0.setFilterJson(ruleJson);
                        // An org with no perm_userperm row gets false. Example: a grant of P in
                        // org 10 with a perm_userperm row (10, true) gives {10=true}; with no such
                        // row it gives {10=false}.
                        Long dimObjId = userDataPermOrgMap.get(dataPermId);
                        Boolean includeSub = userDataPermIncludeSubInfo.get(dimObjId);
                        Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>();
                        if (includeSub == null) {
                            dimObjIncludeSubInfo.put(dimObjId, Boolean.FALSE);
                        } else {
                            dimObjIncludeSubInfo.put(dimObjId, includeSub);
                        }
                        drsr0.setDimObjIncludeSubInfo(dimObjIncludeSubInfo);
                        drr.getSingleResultList().add(drsr0);
                    }
                }
            }
        }
        return userDataPermDoc;
    }

    /**
     * 获取数据规则缓存 角色与授权组织
     */
    public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum) {
        // Supplies an empty custom parameter map, which only the new-rule path receives.
        Map<String, Object> customParam = new HashMap<>();
        return getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
    }

    /**
     * 获取数据规则缓存 角色与授权组织
     */
    public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum,
                                             Map<String, Object> customParam) {

        // The legacy path ignores customParam; it is passed on only to DataRuleCache when the old
        // data rule is off.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            String type = CacheMrg.getType4DataPermObj();

            String buildKeyWithOrg = buildKeyWithOrg(pUserId, pAppId, pEntityNum);

            QFilter result = null;
            DataRuleResult drr = null;
            String value = CacheMrg.getCache(type, buildKeyWithOrg);
            // An empty cached value is a miss. A loaded result is stored as JSON, and a null
            // result is stored as a loaded marker, so later calls take the else branch.
            if (StringUtils.isEmpty(value)) {
                drr = loadDataPermWithOrgs(pUserId, pAppId, pEntityNum);
                if (drr == null) {
                    CacheMrg.loaded(type, buildKeyWithOrg);
                    return null;
                } else {
                    CacheMrg.putCache(type, buildKeyWithOrg, SerializationUtils.toJsonString(drr));
                }
            } else {
                // Cached values equal to the literal "PERM_DATA_LOADED" or to "{}" mean no rule,
                // and null is returned without deserializing.
                if ("PERM_DATA_LOADED".equals(value) || "{}".equals(value)) {
                    return null;
                }
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }

            // 校验 "要求分配权限的组织" 是否勾选
            boolean isNeedDimCtrlNow = StringUtils.isNotEmpty(PermCommonUtil.getCheckPermOrg(pEntityNum));
            // 比较DataRuleResult()里过程变量
            // 与当前基础资料中勾选项是否一致
            if ((drr != null) && (drr.isNeedDimCtrl() != isNeedDimCtrlNow)) {
                drr = loadDataPermWithOrgs(pUserId, pAppId, pEntityNum);
                if (drr == null) {
                    CacheMrg.loaded(type, buildKeyWithOrg);
                    return null;
                } else {
                    CacheMrg.putCache(type, buildKeyWithOrg, SerializationUtils.toJsonString(drr));
                }
            }
            // The filter is logged before and after conversion, and the converted filter is the
            // one returned. convertRuleRowMap is a fresh map on each call and is not read
            // afterwards.
            result = PermCommonUtil.convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum);
            if (result != null) {

                String filterInfo =
                    String.format(
                        ResManager.loadKDString("原始的数据规则（旧）:", "DataPermissionCache_0",
                            SYSTEM_TYPE)
                            + " %s [userId:%s, appId:%s, entityNum:%s]",
                        result.toCurrentString(), pUserId, pAppId, pEntityNum);
                logger.info(filterInfo);

                Map<String, QFilter> convertRuleRowMap = new HashMap<>();
                result = PermCommonUtil.convertQFilter(pEntityNum, result, convertRuleRowMap);
                String filterInfoAfter =
                    String.format(
                        ResManager.loadKDString("转换后的数据规则（旧）:", "DataPermissionCache_1",
                            SYSTEM_TYPE)
                            + " %s [userId:%s, appId:%s, entityNum:%s]",
                        result.toCurrentString(), pUserId, pAppId, pEntityNum);
                logger.info(filterInfoAfter);
            }
            return result;
        } else {
            // The new-rule path skips every cache used in this class.
            return DataRuleCache.getDataRule(pUserId, pAppId, pEntityNum, "47150e89000000ac", customParam);
        }
    }

    /**
     * Gathers raw rule JSON strings for the user and entity, restricted to pOrgIds when given, and
     * returns them as one JSON array string, or null when none is found. Direct grants and role
     * grants go into the same list, so the same rule can appear more than once.
     */
    private static String loadDataPermWithoutOrg(long pUserId, String pAppId, String pEntityNum,
                                                 List<Long> pOrgIds) {
        // 计算应具有权限的功能类型分类
        String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(suitableDimType[0]);
        dimTypes.add(suitableDimType[1]);

        // 提取出与传入的组织有相同祖先的组织
        // 在 UserPerm 没有 pOrgId，可能祖先有
        Set<Long> checkRuleOrgIdsInUserPerm = new HashSet<>();
        boolean hasLoadAllSuperOrg = false;
        Set<Long> allSuperiorOrgs = new HashSet<>();
        String permOrgFuncId = "";
        // With no orgs given this block is skipped, and all of the user's direct grants are read
        // below.
        if (!CollectionUtils.isEmpty(pOrgIds)) {
            Set<Long> orgIncludeSubSet = new HashSet<>();
            DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm",
                    new StringBuilder("org").toString(),
                    new QFilter[] {new QFilter("user", "=", pUserId), new QFilter("dimtype", "in", dimTypes)});

            if (!CollectionUtils.isEmpty(userDataPermDoc)) {
                List<Long> orgIdsInUserDataPerm = new ArrayList<>();
                for (DynamicObject userDataPermRow : userDataPermDoc) {
                    long orgId = userDataPermRow.getLong("org");
                    orgIdsInUserDataPerm.add(orgId);
                }
                // Looks up perm_userperm only for orgs where the user has grant rows, to learn
                // which of those orgs include sub-orgs.
                DynamicObjectCollection userPermDoc = QueryServiceHelper.query("perm_userperm",
                        new StringBuilder("org").append(",").append("includesuborg").toString(),
                        new QFilter[] {new QFilter("user", "=", pUserId), new QFilter("dimtype", "in", dimTypes),
                                new QFilter("org", "in", orgIdsInUserDataPerm)});
                if (!CollectionUtils.isEmpty(userPermDoc)) {
                    boolean ifFoundOrgIdInUserPerm = false;
                    for (DynamicObject dObj : userPermDoc) {
                        Long orgId = dObj.getLong("org");
                        boolean isIncludeSub = dObj.getBoolean("includesuborg");
                        // 传入的组织直接授权
                        if (pOrgIds.contains(orgId)) {
                            ifFoundOrgIdInUserPerm = true;
                            checkRuleOrgIdsInUserPerm.add(orgId);
                        }
                        // 记录包含下级的组织
                        if (isIncludeSub) {
                            orgIncludeSubSet.add(orgId);
                        }
                    }
                    // Ancestors are fetched only when some granted org includes sub-orgs, since
                    // only such an ancestor can extend a grant down to a requested org.
                    if (!CollectionUtils.isEmpty(orgIncludeSubSet)) {
                        permOrgFuncId = PermCommonUtil.getPermOrgFuncId(pEntityNum);
                        for (Long orgId : pOrgIds) {
                            List<Long> tempSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(permOrgFuncId, orgId);
                            allSuperiorOrgs.addAll(tempSuperiorOrgs);
                        }
                        // Marks that allSuperiorOrgs now holds every ancestor of the given
                        // organizations. The business-role branch below then skips loading them
                        // again and uses this set as it stands.
                        hasLoadAllSuperOrg = true;
                        // 取交集
                        Set<Long> includeSubSuperiorOrgs = new HashSet<>(allSuperiorOrgs);
                        // Example: requested org 30 has ancestors {10, 20}, and granted orgs 10
                        // (includes sub) and 25 (does not) give {10}, so a grant in org 10 applies
                        // to org 30. Org 30 itself is added only if it has its own perm_userperm
                        // row.
                        includeSubSuperiorOrgs.retainAll(orgIncludeSubSet);
                        checkRuleOrgIdsInUserPerm.addAll(includeSubSuperiorOrgs);
                    }
                }
            }
        }
        QFilter[] qArr = null;
        // When orgs are given but none matches directly or through an ancestor, qArr stays null
        // and no direct grant is read; only role grants can then contribute.
        if (CollectionUtils.isEmpty(pOrgIds)) {
            qArr = new QFilter[] {new QFilter("user", "=", pUserId), new QFilter("dimtype", "in", dimTypes)};
        } else if (!CollectionUtils.isEmpty(checkRuleOrgIdsInUserPerm)) {
            qArr = new QFilter[] {new QFilter("user", "=", pUserId), new QFilter("dimtype", "in", dimTypes),
                    new QFilter("org", "in", checkRuleOrgIdsInUserPerm)};
        }
        StringBuilder sbSelectedFields = new StringBuilder();
        sbSelectedFields.append("id").append(',').append("dataperm");
        String selectedFields = sbSelectedFields.toString();
        List<String> dataRuleStrList = new ArrayList<>();
        if (qArr != null) {
            DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm", selectedFields, qArr);
            Set<String> dataPermIds = new HashSet<>();
            if (!CollectionUtils.isEmpty(userDataPermDoc)) {
                for (DynamicObject dObj : userDataPermDoc) {
                    String dataPermId = dObj.getString("dataperm");
                    dataPermIds.add(dataPermId);
                }
            }
            if (!CollectionUtils.isEmpty(dataPermIds)) {
                sbSelectedFields = new StringBuilder();
                sbSelectedFields.append("id").append(',').append("entitytypelist.id").append(',')
                        .append("entitytypelist.rule").append(" "+PROP_RULE);
                selectedFields = sbSelectedFields.toString();
                // Unlike getCurUserRoleDataPerm, this query applies the bizapp filter even when
                // pAppId is empty.
                DynamicObjectCollection dataPermDoc = QueryServiceHelper.query("perm_dataperm", selectedFields,
                        new QFilter[] {new QFilter("entitytypelist.bizapp", "=", pAppId),
                                new QFilter("entitytypelist.entitytype", "=", pEntityNum),
                                new QFilter("id", "in", dataPermIds)});
                if (!CollectionUtils.isEmpty(dataPermDoc)) {
                    for (int i = 0; i < dataPermDoc.size(); i++) {
                        DynamicObject dObj = dataPermDoc.get(i);
                        String ruleJson = dObj.getString(PROP_RULE);
                        dataRuleStrList.add(ruleJson);
                    }
                }
            }
        }


        DynamicObjectCollection userRoleDoc = null;
        Set<String> roleIds = new HashSet<>();
        // In single-business-role mode only the business role the user has selected counts.
        // Otherwise roles come from UserRoleCache for the given orgs and only the second suitable
        // dim type.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            String selBizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
            if (StringUtils.isNotEmpty(selBizRoleId)) {
                userRoleDoc = QueryServiceHelper.query("perm_bizrole",
                        "bizrolecomrole.role role,bizroleorg.org org, bizroleorg.isincludesuborg includesuborg",
                        new QFilter[] {new QFilter("id", "=", Long.valueOf(selBizRoleId)),
                                new QFilter("bizroleorg.dimtype", "in", dimTypes),
                                new QFilter("bizrolecomrole.ISENABLE", "=", "1")});
                if (!CollectionUtils.isEmpty(userRoleDoc)) {
                    if (!CollectionUtils.isEmpty(pOrgIds) && !hasLoadAllSuperOrg) {
                        // 提取出与传入的组织有相同祖先的组织
                        // 在 UserRole 没有 pOrgId，可能祖先有
                        permOrgFuncId = PermCommonUtil.getPermOrgFuncId(pEntityNum);
                        for (Long orgId : pOrgIds) {
                            List<Long> tempSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(
                                    permOrgFuncId, orgId);
                            // The null check keeps an absent ancestor list out of addAll, which
                            // would throw on null.
                            if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
                                allSuperiorOrgs.addAll(tempSuperiorOrgs);
                            }
                        }
                    }
                    for (DynamicObject dObj : userRoleDoc) {
                        Long curOrgId = dObj.getLong("org");
                        String roleId = dObj.getString("role");
                        boolean includeSubOrg = dObj.getBoolean("includesuborg");
                        // A role row counts if its org is a requested org, or if its org is an
                        // ancestor of one and granted with sub-orgs; with no orgs given every row
                        // counts. Example: for requested org 30, a row in ancestor org 10 with
                        // includesuborg false is left out.
                        if (!CollectionUtils.isEmpty(pOrgIds)) {
                            if (pOrgIds.contains(curOrgId)) {
                                roleIds.add(roleId);
                            } else if (allSuperiorOrgs.contains(curOrgId) && includeSubOrg) {
                                roleIds.add(roleId);
                            }
                        } else {
                            roleIds.add(roleId);
                        }
                    }
                }
            }
        } else {
            roleIds = UserRoleCache.getRolesByUserId(Long.valueOf(pUserId), pOrgIds, dimTypes.get(1));
        }

        // Role rules are filtered by bizapp even when pAppId is empty, the same as the direct
        // grants above.
        if (!CollectionUtils.isEmpty(roleIds)) {

            sbSelectedFields = new StringBuilder();
            sbSelectedFields.append("id").append(',').append("datapermid.entitytypelist.rule").append(" "+PROP_RULE);
            selectedFields = sbSelectedFields.toString();
            DynamicObjectCollection roleDataPermDoc = QueryServiceHelper.query("perm_roledataperm", selectedFields,
                    new QFilter[] {new QFilter("datapermid.entitytypelist.bizapp", "=", pAppId),
                            new QFilter("datapermid.entitytypelist.entitytype", "=", pEntityNum),
                            new QFilter("role", "in", roleIds)});
            if (!CollectionUtils.isEmpty(roleDataPermDoc)) {
                for (DynamicObject dObj : roleDataPermDoc) {
                    String ruleJson = dObj.getString(PROP_RULE);
                    dataRuleStrList.add(ruleJson);
                }
            }
        }
        if (dataRuleStrList.isEmpty()) {
            return null;
        }
        // fastjson writes the list as a JSON array of strings, which getDataPermWithoutOrg parses
        // back with JSONObject.parseObject.
        return JSONObject.toJSONString(dataRuleStrList);
    }

    /**
     * 获取数据规则缓存 角色与授权组织
     */
    public static QFilter getDataPermWithoutOrg(long pUserId, String pAppId, String pEntityNum) {
        // Passing null orgs means no org restriction and the three-part cache key.
        return getDataPermWithoutOrg(pUserId, pAppId, pEntityNum, null);
    }

    /**
     * 获取数据规则缓存 角色与授权组织
     */
    public static QFilter getDataPermWithoutOrg(long pUserId, String pAppId, String pEntityNum,
                                                List<Long> pDimObjIds) {
        // Unlike getDataPermWithOrg, no metadata check is made here, so a cached value is reused
        // until it is cleared.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            String type = CacheMrg.getType4DataPermObj();
            String buildKeyWithoutOrg = buildKeyWithoutOrg(pUserId, pAppId, pEntityNum, pDimObjIds);

            QFilter result = null;
            String value = CacheMrg.getCache(type, buildKeyWithoutOrg);
            // Empty or "[]" results are not stored; the key is only marked loaded.
            if (StringUtils.isEmpty(value)) {
                value = loadDataPermWithoutOrg(pUserId, pAppId, pEntityNum, pDimObjIds);
                if (StringUtils.isNotEmpty(value) && !"[]".equals(value)) {
                    CacheMrg.putCache(type, buildKeyWithoutOrg, value);
                } else {
                    // 标记为已加载
                    CacheMrg.loaded(type, buildKeyWithoutOrg);
                }
            }
            // On a fresh miss the value may still be null or "[]" at this point, so this check
            // covers both the just-loaded case and a cached marker.
            if (StringUtils.isEmpty(value) || "[]".equals(value) || "PERM_DATA_LOADED".equals(value)) {
                logger.info("DataPermission.getDataPermWithoutOrg 查无规则");
                return null;
            }
            // The rules are combined with or: the first non-null filter is copied and each later
            // one is or-ed onto it. Example: [A, "", B] gives A, skips the empty string, then A or
            // B; if A yields a null filter, B is copied instead.
            List<String> dataRuleStrList = JSONObject.parseObject(value, List.class);
            int allDataRuleCount = dataRuleStrList.size();
            // Entity metadata is fetched once and reused for every rule string.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
            for (int i = 0; i < allDataRuleCount; i++) {
                String ruleStr = dataRuleStrList.get(i);
                if (StringUtils.isEmpty(ruleStr)) {
                    continue;
                }
                QFilter curFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleStr);
                if (i == 0) {
                    if (curFilter != null) {
                        result = curFilter.copy();
                    }
                } else {
                    if (result != null) {
                        result = result.or(curFilter);
                    } else {
                        if (curFilter != null) {
                            result = curFilter.copy();
                        }
                    }
                }
            }
            if (result != null) {
                String orgIdsArrayInfo = "";
                // The org list appears in the log only when it is non-empty; otherwise orgIds is
                // logged as empty.
                if ((pDimObjIds != null) && (!pDimObjIds.isEmpty())) {
                    orgIdsArrayInfo = Arrays.toString(pDimObjIds.toArray());
                }
                String filterInfo =
                    String.format(
                        ResManager.loadKDString("原始的数据规则（旧）:", "DataPermissionCache_0",
                            SYSTEM_TYPE)
                            + " %s [userId:%s, appId:%s, entityNum:%s, orgIds:%s]",
                        result.toCurrentString(), pUserId, pAppId, pEntityNum, orgIdsArrayInfo);
                logger.info(filterInfo);

                Map<String, QFilter> convertRuleRowMap = new HashMap<>();
                result = PermCommonUtil.convertQFilter(pEntityNum, result, convertRuleRowMap);
                String filterInfoAfter =
                    String.format(
                        ResManager.loadKDString("转换后的数据规则（旧）:", "DataPermissionCache_1",
                            SYSTEM_TYPE)
                            + " %s [userId:%s, appId:%s, entityNum:%s, orgIds:%s]",
                        result.toCurrentString(), pUserId, pAppId, pEntityNum, orgIdsArrayInfo);
                logger.info(filterInfoAfter);
            }
            return result;
        } else {
            return DataRuleCache.getDataRuleWithoutDim(pUserId, pAppId, pEntityNum, "47150e89000000ac", pDimObjIds);
        }
    }

    /**
     * 不考虑权限组织的数据权限
     */
    public static DataRuleResult loadUserDataPermWithoutDimObj(long pUserId, String pAppId, String pEntityNum,
        List<Long> dimObjIds) {
        // Builds a DataRuleResult of the user's direct-grant rules only, optionally limited to
        // grants made in dimObjIds. No org is attached to the single results and no roles are
        // read. The result is not cached.
        DataRuleResult drr = new DataRuleResult();
        StringBuilder sbSelectedFields = new StringBuilder();
        sbSelectedFields.append("id").append(',').append("dataperm");
        String selectedFields = sbSelectedFields.toString();

        // 计算应具有权限的功能类型分类
        String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);

        QFilter[] qFilters = null;
        // A null or empty dimObjIds means no org filter.
        if ((dimObjIds != null) && (!dimObjIds.isEmpty())) {
            qFilters = new QFilter[] {new QFilter("user", "=", pUserId),
                new QFilter("dimtype", "in", Arrays.asList(suitableDimType[0], suitableDimType[1])),
                new QFilter("org", "in", dimObjIds)};
        } else {
            qFilters = new QFilter[] {new QFilter("user", "=", pUserId),
                new QFilter("dimtype", "in", Arrays.asList(suitableDimType[0], suitableDimType[1]))};
        }
        DynamicObjectCollection userDataPermDoc =
            QueryServiceHelper.query("perm_userdataperm", selectedFields, qFilters);
        List<String> dataPermIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(userDataPermDoc)) {
            for (DynamicObject dObj : userDataPermDoc) {
                String dataPermId = dObj.getString("dataperm");
                dataPermIds.add(dataPermId);
            }
            if (!CollectionUtils.isEmpty(dataPermIds)) {
                sbSelectedFields = new StringBuilder();
                sbSelectedFields.append("id").append(',').append("entitytypelist.id").append(',')
                        .append("entitytypelist.rule").append(" "+PROP_RULE);
                selectedFields = sbSelectedFields.toString();
                // The bizapp filter is applied here even when pAppId is empty.
                DynamicObjectCollection dataPermDoc = QueryServiceHelper.query("perm_dataperm", selectedFields,
                        new QFilter[] {new QFilter("entitytypelist.bizapp", "=", pAppId),
                                new QFilter("entitytypelist.entitytype", "=", pEntityNum),
                                new QFilter("id", "in", dataPermIds)});
                if (!CollectionUtils.isEmpty(dataPermDoc)) {
                    DataRuleSingleResult sr;
                    for (int i = 0; i < dataPermDoc.size(); i++) {
                        DynamicObject dObj = dataPermDoc.get(i);
                        String ruleJson = dObj.getString(PROP_RULE);
                        sr = new DataRuleSingleResult();
                        sr.setFilterJson(ruleJson);
                        drr.getSingleResultList().add(sr);
                    }
                }
            }
        }
        // needDimCtrl is set last so it holds even when no rule is found; an empty drr is
        // returned, never null.
        drr.setNeedDimCtrl(false);
        return drr;
    }

    /**
     * 加载用户的权限组织
     */
    public static DataRuleResult loadUserDataPermWithDimObj(long pUserId, String pAppId, String pEntityNum) {
        // Sets needDimCtrl from the entity metadata the same way loadDataPermWithOrgs does, then
        // loads direct grants only, without roles. Returns null when the user has no grant rows at
        // all, but a drr with no single results when grant rows exist yet none has a rule for this
        // entity and app.
        DataRuleResult drr = new DataRuleResult();

        // 计算基础资料是否勾选“要求分配权限的组织”
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        String checkPermOrgKey = PermCommonUtil.getCheckPermOrg(dataEntityType);
        if (StringUtils.isEmpty(checkPermOrgKey)) {
            // "要求分配权限的组织" 里面没有填值
            drr.setNeedDimCtrl(false);
        }
        DynamicObjectCollection userDataPermDoc =
            loadUserDataPermWithDimObj(pUserId, pAppId, pEntityNum, drr);
        if (CollectionUtils.isEmpty(userDataPermDoc)) {
            return null;
        }
        return drr;
    }
}
