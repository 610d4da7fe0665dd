/*
 * Decides whether a user holds a permission item on an entity, and lists the orgs, dimension
 * objects, entities and users that function permissions reach. In the dimension branches of check,
 * exclusions from direct user permissions and business roles are read before grants from the user,
 * common roles and business roles. So one exclusion hit returns 0 before any grant is looked at.
 * The entity listing methods share four name maps (cloud, app, entity, entity number to id) and a
 * cloud -> app -> entity-number tree. Grant queries add rows to them, exclusion queries remove
 * rows from the tree, and generateJsonStr turns the tree into a nested JSON array. Data comes from
 * cached permission services and from DataSet joins over the meta and permission databases, and
 * the DataSets are closed in finally or try-with-resources blocks.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.BizRoleFunPermService;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserDirectFunPermService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class FunctionPermission {
    /**
     * Only getRuntimeFormName and the business-role common-role phase of
     * getUsableEntInfoByUserPerm write to it; in both places an exception is logged and the caller
     * goes on with what it already has.
     */
    private static Log log = LogFactory.getLog(FunctionPermission.class);
    /**
     * Key, in the maps from getUserOrgIdSetMap and getUserDimObjIdSetMap, of the set of ids
     * granted together with their subordinates; callers must read the result with these exact
     * strings.
     */
    private static final String INCLUDESUBORGIDSETKEY = "includeSubOrgIdSetKey";
    /**
     * Key of the set of ids granted alone, without subordinates. It is the partner of
     * INCLUDESUBORGIDSETKEY, and the two sets never share an id once a method has returned.
     */
    private static final String EXCLUDESUBORGIDSETKEY = "excludeSubOrgIdSetKey";
    /**
     * Fallback locale used when the request language name is empty, so the localized name joins
     * (the *_l tables filtered by FLOCALEID) still match rows.
     */
    private static final String DEFAULT_LANG = "zh_CN";
    public FunctionPermission() {
    }


    /**
     * Returns every org id for a super user or for a user who passes the isAdminUser check with
     * "10". It does the same when the cached permission result reports permission on all orgs.
     * Otherwise it returns only the explicit org list from getAllPermOrgs, which reads the
     * "bos_org" dimension, so the result is never narrower than what that cache holds.
     */
    @SuppressWarnings("unchecked")
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (SuperUserCache.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10")) {
            return PermCommonUtil.getAllOrgIds();
        }
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
        if (allPermOrgs.hasAllOrgPerm()) {
            return PermCommonUtil.getAllOrgIds();
        }
        return  allPermOrgs.getHasPermOrgs();

    }

    /**
     * Wraps the single org id in a list, because the org service takes a list, and asks it for
     * subordinates under view 15 with the false flag. The HashSet copy removes duplicate ids.
     * Whether orgId itself ends up in the set depends entirely on what the service returns.
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> getSubOrgIdSet(long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(15), orgIds, false);

        Set<Long> subOrgIdSet = new HashSet<>();
        subOrgIdSet.addAll(orgIds);
        return subOrgIdSet;
    }

    /**
     * Builds the two org sets from two sources: user permission rows of dimension DIM_ORG, and all
     * user role rows, the second with no dimension filter. Both sets are then cut down to enabled
     * orgs, and any id left in both is kept only in the include set. Example: org 100 is flagged
     * include in a perm row and exclude in a role row. After the merge it is in both sets, and the
     * final removeAll leaves it in include only.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Set> getUserOrgIdSetMap(long userId) {
        Map<String, Set> result = new HashMap<>();
        Set<Long> includeSubOrgIdSet = new HashSet<>();
        Set<Long> excludeSubOrgIdSet = new HashSet<>();
        result.put(INCLUDESUBORGIDSETKEY, includeSubOrgIdSet);
        result.put(EXCLUDESUBORGIDSETKEY, excludeSubOrgIdSet);

        //首先查询范围维度的组织权限,高级权限
        Map<Object, DynamicObject> orgMapInfoFromUserPerm = BusinessDataServiceHelper.loadFromCache("perm_userperm",
                "org,includesuborg",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("dimtype", "=", "DIM_ORG")});

        //然后查询通用角色中的组织权限
        Map<Object, DynamicObject> orgMapInfoFromUserRole = BusinessDataServiceHelper.loadFromCache("perm_userrole",
                "org,includesuborg", new QFilter[]{new QFilter("user", "=", userId)});

        // A null or empty map simply adds nothing. Rows whose org reference is null are skipped,
        // so only rows tied to an org record count.
        if (orgMapInfoFromUserPerm != null && orgMapInfoFromUserPerm.size() > 0) {
            for (DynamicObject queryResult : orgMapInfoFromUserPerm.values()) {
                DynamicObject orgObj = queryResult.getDynamicObject("org");
                if (orgObj == null) {
                    //说明是范围维度的人员特权（perm_userperm）权限并且有可能是个人员等
                    continue;
                }
                // No check against the other set is made here, so one org can sit in both sets
                // until the final removeAll settles it.
                boolean includeSubOrg = queryResult.getBoolean("includesuborg");
                if (includeSubOrg) {
                    includeSubOrgIdSet.add(orgObj.getLong("id"));
                } else {
                    excludeSubOrgIdSet.add(orgObj.getLong("id"));
                }
            }
        }

        // Role rows go through the same split as perm rows. Because their query has no dimtype
        // filter, every role row with an org adds that org.
        if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {

            for (DynamicObject queryResult : orgMapInfoFromUserRole.values()) {
                DynamicObject orgObj = queryResult.getDynamicObject("org");
                if (orgObj == null) {
                    continue;
                }
                boolean includeSubOrg = queryResult.getBoolean("includesuborg");
                if (includeSubOrg) {
                    includeSubOrgIdSet.add(orgObj.getLong("id"));
                } else {
                    excludeSubOrgIdSet.add(orgObj.getLong("id"));
                }
            }
        }
        //如果已停用需要过滤掉
        Map<Object, DynamicObject> includeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter[]{
                        new QFilter("id", "in", includeSubOrgIdSet)
                        , new QFilter("enable", "=", "1")});
        // The set is cleared in place, not replaced, because result already holds this exact set
        // object. A new set would leave the map pointing at the unfiltered ids. After this step
        // only the keys of enabled bos_org rows remain.
        includeSubOrgIdSet.clear();
        if (includeSubMap != null && includeSubMap.size() > 0) {
            Set<Object> includeSubSet = includeSubMap.keySet();
            for (Object obj : includeSubSet) {
                // Map keys are taken as Long org ids. They replace the earlier contents, so a
                // disabled or deleted org silently drops out.
                includeSubOrgIdSet.add((Long) obj);
            }
        }
        Map<Object, DynamicObject> excludeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter[]{
                        new QFilter("id", "in", excludeSubOrgIdSet)
                        , new QFilter("enable", "=", "1")});
        // Cleared in place for the same reason as the include set: the returned map holds this
        // instance.
        excludeSubOrgIdSet.clear();
        if (excludeSubMap != null && excludeSubMap.size() > 0) {
            Set<Object> excludeSubSet = excludeSubMap.keySet();
            for (Object obj : excludeSubSet) {
                excludeSubOrgIdSet.add((Long) obj);
            }
        }
        //过滤higt中重复的排除子组织
        excludeSubOrgIdSet.removeAll(includeSubOrgIdSet);
        return result;
    }

    /**
     * 获取用户在指定维度下的维度对象id集合
     *
     * @param userId 用户id
     * @param dimType 维度类型
     * @return Map<String, Set < Long>> map里有两组id。
     * includeSubOrgIdSetKey的value中是包含子节点的维度对象 id set
     * excludeSubOrgIdSetKey的value中是不包含子节点的维度对象 id set.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<Long>> getUserDimObjIdSetMap(long userId, String dimType) {
        // Same algorithm as getUserOrgIdSetMap, but for any dimension. It reads the raw "org_id"
        // value instead of the org object, so it needs no loaded reference. The role query also
        // filters by dimtype. dimType must not be null, since it is compared with equals further
        // down.
        Map<String, Set<Long>> result = new HashMap<>();
        Set<Long> includeSubDimObjIdSet = new HashSet<>();
        Set<Long> excludeSubDimObjIdSet = new HashSet<>();
        result.put(INCLUDESUBORGIDSETKEY, includeSubDimObjIdSet);
        result.put(EXCLUDESUBORGIDSETKEY, excludeSubDimObjIdSet);

        Map<Object, DynamicObject> dimObjMapInfoFromUserPerm = BusinessDataServiceHelper.loadFromCache("perm_userperm",
                "org,includesuborg",
                new QFilter[]{new QFilter("user", "=", userId),
                        new QFilter("dimtype", "=", dimType)});

        Map<Object, DynamicObject> orgMapInfoFromUserRole = BusinessDataServiceHelper.loadFromCache("perm_userrole",
                "org,includesuborg",
                new QFilter[]{new QFilter("user", "=", userId),
                        new QFilter("dimtype", "=", dimType)});

        if (dimObjMapInfoFromUserPerm != null && dimObjMapInfoFromUserPerm.size() > 0) {
            for (DynamicObject queryResult : dimObjMapInfoFromUserPerm.values()) {
                // getLong returns a boxed Long here; rows whose dimension object id is null are
                // skipped rather than adding a null to the sets.
                Long dimObjId = queryResult.getLong("org_id");
                if (dimObjId == null) {
                    continue;
                }
                boolean includeSubDimObj = queryResult.getBoolean("includesuborg");
                if (includeSubDimObj) {
                    includeSubDimObjIdSet.add(dimObjId);
                } else {
                    excludeSubDimObjIdSet.add(dimObjId);
                }
            }
        }

        // Role rows are split into include and exclude sets just like the perm rows above; an id
        // flagged differently in the two sources lands in both sets for now.
        if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {

            for (DynamicObject queryResult : orgMapInfoFromUserRole.values()) {
                Long dimObjId = queryResult.getLong("org_id");
                if (dimObjId == null) {
                    continue;
                }
                boolean includeSubDimObj = queryResult.getBoolean("includesuborg");
                if (includeSubDimObj) {
                    includeSubDimObjIdSet.add(dimObjId);
                } else {
                    excludeSubDimObjIdSet.add(dimObjId);
                }
            }
        }

        // Only the org dimensions, "DIM_ORG" or "bos_org", are checked against enabled bos_org
        // rows. For other dimensions the ids are returned as loaded, disabled or not.
        if (dimType.equals("DIM_ORG") || dimType.equals("bos_org")) {
            //如果已停用需要过滤掉
            Map<Object, DynamicObject> includeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                    new QFilter[]{new QFilter("id", "in", includeSubDimObjIdSet),
                            new QFilter("enable", "=", "1")});
            // Cleared in place because result already references this set; afterwards it holds
            // only ids whose bos_org row is enabled.
            includeSubDimObjIdSet.clear();
            if (includeSubMap != null && includeSubMap.size() > 0) {
                Set<Object> includeSubSet = includeSubMap.keySet();
                for (Object obj : includeSubSet) {
                    includeSubDimObjIdSet.add((Long) obj);
                }
            }
            Map<Object, DynamicObject> excludeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                    new QFilter[]{new QFilter("id", "in", excludeSubDimObjIdSet),
                            new QFilter("enable", "=", "1")});
            excludeSubDimObjIdSet.clear();
            if (excludeSubMap != null && excludeSubMap.size() > 0) {
                Set<Object> excludeSubSet = excludeSubMap.keySet();
                for (Object obj : excludeSubSet) {
                    excludeSubDimObjIdSet.add((Long) obj);
                }
            }
        }
        //过滤higt中重复的排除子组织
        excludeSubDimObjIdSet.removeAll(includeSubDimObjIdSet);
        return result;
    }

    /**
     * 对单一业务角色机制下的用户权限进行校验
     *
     * @param userId userId
     * @param dimObjId dimObjId
     * @param appId appId
     * @param entityNum entityNum
     * @param permItemId permItemId
     * @return 有权限返回1，否则返回0
     */
    @SuppressWarnings("unchecked")
    public static int checkBySingleBizRole(long userId, long dimObjId, String appId, String entityNum,
                                           String permItemId) {
        // Single-business-role mode uses only the role the user has selected. The steps are: an
        // optional org range check, then the role's exclusion, then the role's own grant, then
        // grants from the common roles the role inherits. The first conclusive step decides the
        // result.
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        //正常情况下，用户登录时会给用户分配角色,这里可能是找不到角色
        if (bizRoleId.equals("")) {
            return 0;
        }
        // The org range check runs only when the entity has a field to check and a real object id
        // is passed; with dimObjId 0 the range check is skipped and only the item grants decide.
        String dimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        //验证单据的组织是否在范围之内（如果此单据对像是有组织字段）
        if (dimObjFieldKey != null && dimObjId != 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ").append("where a.fid= ? ");
            // The role id is bound as a string parameter here. Later queries bind it as a parsed
            // long.
            String[] filters = new String[] { bizRoleId };
            // Builds org id -> include-subordinates flag from the role's org rows. If the same org
            // appears twice, the last row read wins.
            Map<Long, String> orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs -> {
                Map<Long, String> ids = new HashMap<>(16);
                while (rs.next()) {
                    // 1、先得到orgId
                    Long id = rs.getLong(1);
                    // 2、得到来源数据
                    String isIncludeSubOrg = rs.getString(2);
                    ids.put(id, isIncludeSubOrg);
                }
                return ids;
            });
            List<Long> orgList = new ArrayList<Long>(10);
            List<Long> orgIncludeSub = new ArrayList<Long>(10);
            // Every role org goes into orgList for the exact-match test. Only orgs flagged "1"
            // also go into orgIncludeSub, which is used for the ancestor test.
            for (Entry<Long, String> org : orgMap.entrySet()) {
                if (org.getValue().equals("1")) {
                    orgIncludeSub.add(org.getKey());
                }
                orgList.add(org.getKey());
            }
            boolean isExist = false;
            // Example: the role has org A flagged "1" and org B flagged "0". For dimObjId C whose
            // superiors contain A, isExist becomes true. If only B is among C's superiors, the
            // result stays false and the method returns 0. B covers only itself.
            if (!orgList.contains(dimObjId)) {
                // The view type comes from the entity's view scheme config. It decides which org
                // tree getSuperiorOrgs walks to find C's ancestors.
                String orgViewType = new PermissionServiceImpl().queryViewSchemeCfg(appId, entityNum).toString();
                // 如果当前值所属组织不再权限组织范围中，判断所属组织逐层向上 这些父级组织是否包含于权限设置的组织中（且含子组织）
                List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(orgViewType, dimObjId);
                for (Long orgIncludeSubId : orgIncludeSub) {
                    if (superiorOrgs.contains(orgIncludeSubId)) {
                        isExist = true;
                        break;
                    }
                }
            } else {
                isExist = true;
            }
            if (!isExist) {
                //不在权限组织范围内
                return 0;
            }
        }
        // After the org passes, three queries run in a fixed order. Exclusion comes first, so an
        // excluded item is denied even if the role or an inherited common role grants it.
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid from t_perm_bizroledisperm a ").append("where a.fid = ? ")
                .append("and a.fbizappid = ? ").append("and a.fentitytypeid = ? ")
                .append("and a.fpermitemid = ? ");
        // One parameter array serves all three queries, all bound as role id, app, entity and
        // item. The empty-id branch yields 0L, but an empty role id has already returned above.
        Object[] filters = new Object[] { StringUtils.isEmpty(bizRoleId) ? 0L : Long.parseLong(bizRoleId), appId,
                entityNum, permItemId };
        //1.先查询业务角色权限排除
        boolean isDisPerm = (boolean) DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
        if (isDisPerm) {
            return 0;
        }
        // setLength(0) reuses the builder. Without it, the next query text would be appended to
        // the previous SQL.
        sql.setLength(0);
        sql.append("select a.fid from t_perm_bizroleperm a ").append("where a.fid =? ").append("and a.fbizappid = ? ")
                .append("and a.fentitytypeid = ? ").append("and a.fpermitemid = ? ");
        //2.查询业务角色权限包含
        boolean isPerm = (boolean) DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
        if (isPerm) {
            return 1;
        }
        // The inherited grant counts only when both the role-to-common-role link and the common
        // role are enabled ('1'). Rows for a disabled link or role are ignored.
        sql.setLength(0);
        //3.查询业务角色继承的通用角色的权限是否包含
        sql.append("select a.froleid from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ")
                .append("join t_perm_roleperm c on b.fid=c.froleid ").append("join t_perm_rolepermdetial d on c.fid=d.fid ")
                .append("where a.fid =? ").append("and a.fenable = '1' ").append("and b.fenable = '1' ")
                .append("and d.fbizappid = ? ").append("and d.fentitytypeid = ? ").append("and d.fpermitemid = ? ");
        isPerm = (boolean) DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
        if (isPerm) {
            return 1;
        }
        // Reached when no exclusion matched and no source grants the item.
        return 0;
    }


    /**
     * Returns 1 or 0. Super users always pass. In single-business-role mode everything goes to
     * checkBySingleBizRole, which ignores dimType and orgViewType. Otherwise empty dimType and
     * orgViewType are first derived from the entity, then one of four branches is chosen.
     */
    public static int check(long userId, String orgViewType, String dimType, long dimObjId, String appId,
                            String entityNum, String permItemId) {
        if (SuperUserCache.isSuperUser(userId)) {
            return 1;
        }
        // In this mode only the org range is checked; other dimension objects such as currency are
        // not restricted.
        boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        //启用的是单一业务角色方案，在单一业务角色仅check组织  其他的DimObj比如Currency等不作控制
        if (enableSingleBizRole) {
            return checkBySingleBizRole(userId, dimObjId, appId, entityNum, permItemId);
        }

        // These derived defaults matter for the routing below: with an empty dimType the entity's
        // own dimension decides the branch.
        if (StringUtils.isEmpty(dimType)) {
            dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        }

        if (StringUtils.isEmpty(orgViewType)) {
            orgViewType = PermCommonUtil.getPermOrgFuncId(entityNum);
        }

        // Routing: dimObjId 0 with a real dimension asks whether any object of that dimension is
        // permitted. "DIM_NULL" checks without a dimension, even when dimObjId is 0, because the
        // first test excludes it. Other non-org dimensions use the WithDim checks. The org
        // dimensions use the WithOrg checks with the view type.
        if (dimObjId == 0 && !"DIM_NULL".equals(dimType)) {
            return hasPermDimObjAppointPerm(userId, orgViewType, dimType, appId, entityNum, permItemId);
        } else if ("DIM_NULL".equals(dimType)) {
            // Only direct-user and business-role exclusions are consulted. Common roles have no
            // exclusion step, so a common-role grant can never be cancelled by a common role here.
            if (UserDirectFunPermService.cacheCheckDisPermWithOutOrg(userId, appId, entityNum, permItemId) == 1) {
                return 0;
            }

            if (BizRoleFunPermService.cacheCheckDisPermWithOutOrg(userId, appId, entityNum, permItemId) == 1) {
                return 0;
            }

            // Grants are tried in the order direct user, common role, business role; the first
            // source returning 1 ends the check, later sources are not queried.
            if (UserDirectFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId) == 1) {
                return 1;
            }
            if (CommRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId) == 1) {
                return 1;
            }

            if (BizRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId) == 1) {
                return 1;
            }
        } else if (!"DIM_ORG".equals(dimType) && !"bos_org".equals(dimType)) {
            // Non-org dimensions such as currency pass the object id and dimension type; the same
            // exclusion-before-grant order applies.
            if (UserDirectFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimType, appId, entityNum,
                    permItemId) == 1) {
                return 0;
            }
            if (BizRoleFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimType, appId, entityNum,
                    permItemId) == 1) {
                return 0;
            }

            if (UserDirectFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum,
                    permItemId) == 1) {
                return 1;
            }
            if (CommRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum,
                    permItemId) == 1) {
                return 1;
            }
            if (BizRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum,
                    permItemId) == 1) {
                return 1;
            }
        } else {
            // "DIM_ORG" and "bos_org" land here; orgViewType is passed so the services can read
            // org hierarchy when matching the object.
            if (UserDirectFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewType, appId, entityNum,
                    permItemId) == 1) {
                return 0;
            }
            if (BizRoleFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewType, appId, entityNum,
                    permItemId) == 1) {
                return 0;
            }

            if (UserDirectFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum,
                    permItemId) == 1) {
                return 1;
            }

            if (CommRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum,
                    permItemId) == 1) {
                return 1;
            }

            if (BizRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum,
                    permItemId) == 1) {
                return 1;
            }
        }
        // No branch found a grant, including the case where every service returned something other
        // than 1.
        return 0;
    }

    /**
     * Answers whether the user has permission on at least one object of the dimension when no
     * object is named. Direct, common-role and business-role grants are merged into id -> flag,
     * where "1" means the id is granted with its subordinates. When sources disagree, "1" replaces
     * "0"; otherwise the first value stays. Exclusions from the user and business roles are merged
     * the same way. Both maps are then expanded through the org tree and compared by size and
     * containment.
     */
    @SuppressWarnings("unchecked")
    private static int hasPermDimObjAppointPerm(long userId, String orgViewType, String dimType, String appId,
                                                String entityNum, String permItemId) {
        // 将通用权限的维度（公司、核算组织、利润中心等）特殊处理、校验时应该使用bos_org
        // 用户直接拥有的权限中的公司类型为bos_org，传进来的公司实际为DIM_ORG
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        // Index 0 is the type used for the user's direct grants and index 1 the type for all other
        // lookups. Direct exclusions also use index 1, because the dimension type stored with
        // direct grants can differ from the one passed in.
        String userDirectType = suitableDimType[0];
        String otherType = suitableDimType[1];
        //1.1查询用户直接拥有的该维度的权限
        Map<Long, String> hasPermOrgs = new HashMap<>(16);
        Map<Long, String> directHasPermOrgs = UserDirectFunPermService.cacheGetHasPermDimObj(userId, userDirectType, appId, entityNum, permItemId);
        hasPermOrgs.putAll(directHasPermOrgs);
        //1.2 查询通用角色拥有的该维度的权限
        Map<Long, String> commonRoleHasPermOrgs = CommRoleFunPermService.cacheGetHasPermDimObj(userId, otherType, appId, entityNum, permItemId);
        // Merge rule example: direct gives {7:"0"} and common role gives {7:"1", 8:"0"}. The
        // result is {7:"1", 8:"0"}, because 7 is upgraded to include subordinates and 8 is added.
        for (Entry<Long, String> commonRoleEntry : commonRoleHasPermOrgs.entrySet()) {
            Long key = commonRoleEntry.getKey();
            String newValue = commonRoleEntry.getValue();
            String oldValue = hasPermOrgs.get(key);
            // An empty stored flag counts as missing, so the newcomer's value is written
            // unconditionally.
            if (!StringUtils.isEmpty(oldValue)) {
                if ("0".equals(oldValue) && "1".equals(newValue)) {
                    hasPermOrgs.put(key, newValue);
                }
            } else {
                hasPermOrgs.put(key, newValue);
            }
        }
        //1.2 查询业务角色拥有的该维度的权限
        Map<Long, String> bizRoleHasPermOrgs = BizRoleFunPermService.cacheGetHasPermDimObj(userId, otherType, appId, entityNum, permItemId);
        for (Entry<Long, String> bizRoleEntry : bizRoleHasPermOrgs.entrySet()) {
            Long key = bizRoleEntry.getKey();
            String newValue = bizRoleEntry.getValue();
            String oldValue = hasPermOrgs.get(key);
            if (!StringUtils.isEmpty(oldValue)) {
                if ("0".equals(oldValue) && "1".equals(newValue)) {
                    hasPermOrgs.put(key, newValue);
                }
            } else {
                hasPermOrgs.put(key, newValue);
            }
        }
        // These two lists are shared by the grant pass and the exclusion pass, and they are
        // cleared between the passes.
        List<Long> orgIds = new ArrayList<>(1);
        List<Long> allSubordinateOrgs = new ArrayList<>(10);
        //1.3 计算出所有用户拥有的组织权限
        Set<Long> hasPermOrgsResult = new HashSet<>(16);
        for (Entry<Long, String> hasPermEntry : hasPermOrgs.entrySet()) {
            Long key = hasPermEntry.getKey();
            String value = hasPermEntry.getValue();
            // Ids flagged "1" are not added directly. Only what the subordinate lookup returns for
            // them enters the result, so whether the id itself counts depends on that service's
            // true flag.
            if ("1".equals(value)) {
                orgIds.add(key);
                continue;
            }
            hasPermOrgsResult.add(key);
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            // The lookup is skipped when no id is flagged "1". That keeps allSubordinateOrgs as
            // the empty list created above, so the addAll below is harmless.
            allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgIds, true);
        }
        hasPermOrgsResult.addAll(allSubordinateOrgs);

        //2.1查询用户直接排除的该维度的权限
        Map<Long, String> disPermOrgs = new HashMap<>(16);
        Map<Long, String> userDisPermOrgs = UserDirectFunPermService.cacheGetDisPermDimObj(userId, otherType, appId, entityNum, permItemId);
        disPermOrgs.putAll(userDisPermOrgs);
        //2.2 查询业务角色排除的该维度的权限
        Map<Long, String> bizRoledisPermOrgs = BizRoleFunPermService.cacheGetDisPermDimObj(userId, otherType, appId, entityNum, permItemId);
        for (Entry<Long, String> bizRoledisEntry : bizRoledisPermOrgs.entrySet()) {
            Long key = bizRoledisEntry.getKey();
            String newValue = bizRoledisEntry.getValue();
            String oldValue = disPermOrgs.get(key);
            if (!StringUtils.isEmpty(oldValue)) {
                if ("0".equals(oldValue) && "1".equals(newValue)) {
                    disPermOrgs.put(key, newValue);
                }
            } else {
                disPermOrgs.put(key, newValue);
            }
        }
        //2.3计算出所有被排除的组织权限
        orgIds.clear();
        // Clearing the list does not affect hasPermOrgsResult, since addAll copied the ids into
        // that set. The returned list object is simply reused for the exclusion pass.
        allSubordinateOrgs.clear();
        Set<Long> disPermOrgsResult = new HashSet<>(16);
        // The exclusion map is split exactly like the grant map: "0" ids go straight into the
        // exclusion set and "1" ids are expanded through the org tree first.
        for (Entry<Long, String> disPermEntry : disPermOrgs.entrySet()) {
            Long key = disPermEntry.getKey();
            String value = disPermEntry.getValue();
            if ("1".equals(value)) {
                orgIds.add(key);
                continue;
            }
            disPermOrgsResult.add(key);
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgIds, true);
        }
        disPermOrgsResult.addAll(allSubordinateOrgs);
        //3.计算权限
        //包含的权限大于排除的权限
        if (hasPermOrgsResult.size() > disPermOrgsResult.size()) {
            return 1;
        }
        // 包含与排除互不包含时，仍有未被排除的权限
        if (hasPermOrgsResult.containsAll(disPermOrgsResult) || disPermOrgsResult.containsAll(hasPermOrgsResult)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Passes a null view type, so check derives it from the entity number before any org branch
     * uses it.
     */
    public static int check(long userId, String dimType, long dimObjId, String appId, String entityNum,
                            String permItemId) {
        return check(userId, null, dimType, dimObjId, appId, entityNum, permItemId);
    }

    /**
     * Maps runtime app fid -> localized app name for the locale. It seeds appMap, so later
     * fallbacks to AppMetadataCache run only for apps missing here. The locale string is placed
     * into the SQL text and not bound as a parameter.
     */
    private static Map<String,String> getAllAppInfo(String localeId){
        Map<String,String> result = new HashMap<>();
        StringBuilder sql = new StringBuilder().append("SELECT t1.fid appid, t1.fappid appnum, t2.FNAME appname ")
                .append("FROM t_meta_appruntime t1 ")
                .append("INNER JOIN t_meta_appruntime_l t2 ON (t1.fappid = t2.fappid and flocaleid = '").append(localeId).append("') ");
        try (DataSet ds = DB.queryDataSet("FunctionPermission_getAllAppInfo", DBRoute.meta, sql.toString(), null)) {
            // The iterator is null-checked before hasNext; if an app id repeats, the later row's
            // name replaces the earlier one.
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                Row data = rowIterator.next();
                String appid = data.getString("appid");
                String appname = data.getString("appname");
                result.put(appid,appname);
            }
        }
        return result;
    }

    /**
     * Maps entity number -> localized name for bill, base and balance form models. It seeds
     * entityMap, so getRuntimeFormName is needed only for numbers absent here.
     */
    private static Map<String,String> getAllEntityInfo(String localeId){
        Map<String, String> result = new HashMap<>();
        StringBuilder sql = new StringBuilder()
                .append("SELECT t1.fid entitynum, t1.fdentityid entityid, t2.fname entityname").append(" FROM t_meta_mainentityinfo t1 ")
                .append(" inner join t_meta_mainentityinfo_l t2 on (t1.fid = t2.fid and t2.flocaleid ='").append(localeId).append("') ").append(" WHERE fmodeltype IN ('BillFormModel', 'BaseFormModel','BalanceModel') ");
        try (DataSet ds = DB.queryDataSet("FunctionPermission_getAllEntityInfo", DBRoute.meta, sql.toString(), null)) {
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                Row data = rowIterator.next();
                String entityNum = data.getString("entitynum");
                String entityName = data.getString("entityname");
                result.put(entityNum,entityName);
            }
        }
        return result;
    }

    /**
     * Walks the tree cloud -> app -> entity numbers and looks up names in the maps. It produces
     * [{id,name,children:[{id,name,children:[{id: entity number, name, fid: entity id}]}]}].
     * Example: tree {c1:{a1:{e1}}} gives one cloud with one app holding one entity. A name missing
     * from its map is put as null. Order follows HashMap and HashSet iteration, so it is not
     * stable.
     */
    private static String generateJsonStr(Map<String, String> cloudMap,
                                          Map<String, String> appMap, Map<String, String> entityMap,
                                          Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> map){
        List<JSONObject> allList = new ArrayList<>(100);
        for (Entry<String, Map<String, Set<String>>> cloudEntry : map.entrySet()) {
            JSONObject cloudObj = new JSONObject();
            String cloudId = cloudEntry.getKey();
            String cloudName = cloudMap.get(cloudId);
            cloudObj.put("id", cloudId);
            cloudObj.put("name", cloudName);

            List<JSONObject> appList = new ArrayList<>(100);
            Map<String, Set<String>> appInfo = cloudEntry.getValue();
            for (Entry<String, Set<String>> appEntry : appInfo.entrySet()) {
                JSONObject appObj = new JSONObject();
                String appId = appEntry.getKey();
                String appName = appMap.get(appId);
                appObj.put("id", appId);
                appObj.put("name", appName);

                List<JSONObject> entityList = new ArrayList<>(200);
                Set<String> entityInfo = appEntry.getValue();
                for (String entityNum : entityInfo) {
                    JSONObject entityObj = new JSONObject();
                    entityObj.put("id", entityNum);
                    entityObj.put("name", entityMap.get(entityNum));
                    String entityId = entityNumIdMap.get(entityNum);
                    entityObj.put("fid", entityId);
                    entityList.add(entityObj);
                }
                appObj.put("children", entityList);
                appList.add(appObj);
            }
            cloudObj.put("children", appList);
            allList.add(cloudObj);
        }
        return JSON.toJSONString(allList);
    }

    /**
     * Both the tree and the id map are passed as null, so the callee creates fresh ones. Only the
     * three caller maps keep data after the call.
     */
    public static String getSuperUserUsableEntitiesInfo(Map<String, String> cloudMap, Map<String, String> appMap,
                                                        Map<String, String> entityMap) {
        return getSuperUserUsableEntitiesInfo(null, null, cloudMap, appMap, entityMap);
    }

    /**
     * Lists every entity that permissions can control, with no per-user filtering. App-to-form
     * links come from two sources united into one DataSet: business-unit form relations, and
     * business-object apps mapped to form ids. These are joined with non-template entity designs
     * of the three model types and with deployed apps of each cloud. The caller's maps and tree
     * are filled, which lets getUsableEntitiesInfo merge admin and super-user results, and the
     * JSON is returned.
     */
    @SuppressWarnings("unchecked")
    public static String getSuperUserUsableEntitiesInfo(Map<String, Map<String, Set<String>>> allRelMap,
                                                        Map<String, String> entityNumIdMap,
                                                        Map<String, String> cloudMap, Map<String, String> appMap,
                                                        Map<String, String> entityMap) {
        // The language name of the current request picks the localized rows; an empty name falls
        // back to DEFAULT_LANG.
        String langStr = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(langStr)) {
            langStr = DEFAULT_LANG;
        }
        if (entityNumIdMap == null) {
            entityNumIdMap = new HashMap<String, String>();
        }
        if (allRelMap == null) {
            allRelMap = new HashMap<String, Map<String, Set<String>>>();
        }
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getSuperUserUsableEntitiesInfo.";
        DataSet bizUnitRelFormDS = null, bizObjAppDS = null, entityDesignDS = null,
                bizObjAppJoinEntityDesignDS = null, appEntDS = null,
                entDS = null, appEntPermItemDS2 = null, cloudAppDS = null,
                finalDS = null;
        try {
            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
                    "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

            // 需要添加业务对象和表单的关联关系
            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
                    "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

            // 转换为：app_id formId
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                    .select(new String[] { "entapp_appid", "ent_id" }).finish();

            // The next join refers to "burf_formid", so the united rows carry the column names of
            // bizUnitRelFormDS.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // 获取符合权限管控范围的表单
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
                    "select entd.FID entd_id, entd.fnumber entd_num, entdl.fname entdl_name  from t_meta_entitydesign entd  INNER JOIN t_meta_mainentityinfo_l entdl ON (entdl.FID = entd.FNUMBER and entdl.FLOCALEID = ?)  where entd.FISTEMPLATE = '0'  AND entd.FTYPE = '0'  AND entd.FMODELTYPE IN('BillFormModel', 'BaseFormModel','BalanceModel') ",
                    new Object[] { langStr });

            // 关联应用与表单
            appEntPermItemDS2 = appEntDS.join(entDS).on("burf_formid", "entd_id")
                    .select(new String[] { "burf_appid" }, new String[] { "entd_id", "entd_num", "entdl_name" })
                    .finish();

            // Only apps whose deploy status is '2' are joined, and the cloud and app names are
            // both bound to the same locale.
            StringBuilder sb = new StringBuilder(500).append("select cloudl.fid cloud_id, cloudl.fname cloud_name, ")
                    .append(" app.FID app_id, b.fname app_name").append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                    .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?) ")
                    .append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ")
                    .append(" WHERE app.FDEPLOYSTATUS = '2' ");

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sb.toString(),
                    new Object[] { langStr, langStr });

            // 计算最终符合权限管控范围的表单id
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[] { "entd_num", "entd_id", "entdl_name" },
                            new String[] { "cloud_id", "cloud_name", "app_id", "app_name" })
                    .finish();

            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloud_id");
                String cloudName = row.getString("cloud_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entdl_name");

                // Later rows for the same cloud overwrite the name with the same localized value.
                cloudMap.put(cloudId, cloudName);

                // The runtime name from AppMetadataCache replaces the row's name only when appMap
                // has no non-empty name for the app. Once stored, that name is kept for later rows
                // of the same app.
                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    //获取应用运行态名称
                    String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                            .getName().getLocaleValue();
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }

                // Unlike the other listing methods, the entity name is always overwritten here, so
                // the database name replaces any name the caller seeded.
                entityMap.put(entityNum, entityName);

                entityNumIdMap.put(entityNum, entityId);

                // The inner HashSet removes duplicates when one entity reaches the same app
                // through both link sources.
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }

            // 组装需要传递的信息
            return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
        } finally {
            // Runs after generateJsonStr has built its string, and also when any query or join
            // throws, so intermediate join results are released either way.
            PermCommonUtil.closeDataSet(new DataSet[] { bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
                    bizObjAppJoinEntityDesignDS, appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS });
        }
    }

    /**
     * Builds the JSON of entities the user may use. First admin entities are gathered (the admin
     * model is chosen by hasEnableOldAdmin). A super user then gets the super-user listing, merged
     * with the admin data, and returns early. Everyone else gets entities from their own
     * permissions, then every entity with no function permission configured, then every entity of
     * an app open to all users, and the combined tree becomes JSON.
     */
    public static String getUsableEntitiesInfo(Long userId) {
        String adminKey;
        if (PermCommonUtil.hasEnableOldAdmin()) {
            adminKey = CacheMrg.getType4AdminUserOld();
        } else {
            adminKey = CacheMrg.getType4AdminGroupUser();
        }
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getUsableEntitiesInfo.";
        //拼接应用下所有实体信息
        Map<String, String> entityNumIdMap = new HashMap<>();
        Map<String, Map<String, Set<String>>> allRelMap = new HashMap<>();
        Map<String, String> cloudMap = new HashMap<>();
        // The name maps are seeded in bulk for the locale, so the per-row fallbacks below call the
        // metadata caches only for missing names.
        Map<String, String> appMap = getAllAppInfo(localeId);
        Map<String, String> entityMap = getAllEntityInfo(localeId);
        //管理员信息统一返回供超管使用
        String adminUsableEntitiesInfo = null;
        // In the newer admin model the cached entry is JSON with "adminType" and "group". An empty
        // string or "{}" means no admin data, and admin entities are computed only when at least
        // one group id exists.
        if (!PermCommonUtil.hasEnableOldAdmin()) {
            boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
            if (adminUser) {
                String adminInfoStr = CacheMrg.getCache(adminKey, String.valueOf(userId));
                if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equalsIgnoreCase(adminInfoStr)) {
                    Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                    String adminTypeStr = adminInfo.get("adminType");
                    // adminType is parsed to a long and passed on; when getAdminSys yields null,
                    // the callee uses it to pick the admin scheme entries instead.
                    long adminType = Long.parseLong(adminTypeStr);
                    Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                    if (!CollectionUtils.isEmpty(adminGroupIds)) {
                        adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap, entityNumIdMap,
                                cloudMap, appMap, entityMap, getAdminSys(adminGroupIds));
                    }
                }
            }
        } else {
            // In the older admin model the admin type is read from perm_admin. A null group
            // DataSet makes the callee query the admin scheme by type.
            DynamicObject admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", "admintype",
                    new QFilter[] { new QFilter("user", "=", userId) });
            if (admin != null) {
                Long adminType = admin.getLong("admintype.id");
                adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap, entityNumIdMap,
                        cloudMap, appMap, entityMap, null);
            }
        }
        //超级用户同时是管理员时，在管理员结果的基础上合并
        if (PermissionServiceHelper.isSuperUser(userId)) {
            String superUserUsableEntitiesInfo = null;
            if (StringUtils.isNotEmpty(adminUsableEntitiesInfo)) {
                superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(allRelMap, entityNumIdMap, cloudMap, appMap, entityMap);
            } else {
                //取超级用户可用的全部实体
                superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(cloudMap, appMap, entityMap);
            }
            return superUserUsableEntitiesInfo;
        }
        //结构：云 -> 应用 -> 实体标识，实体标识对应表单实体id
        //启用单一业务角色时按所选业务角色取可用实体
        boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        // Exactly one of the two filling strategies runs. Both add grants to allRelMap and then
        // remove exclusions, which affects only what has been added up to that point.
        if (enableSingleBizRole) {
            getUsableEntInfoByUserSingleBizRolePerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap,
                    entityMap, algoKeyPrefix);
        } else {
            //查询单据的功能权限的相关信息
            getUsableEntInfoByUserPerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix);
        }

        //查询所有设置了功能权限的实体
        Set<String> hasPermItemEntityIds = new HashSet<>();
        // Collects every entity id that has at least one function permission row, for any user;
        // entities outside this set are treated as open to everyone below.
        StringBuilder hasFuncPermEntsql = new StringBuilder().append("SELECT distinct fp.FDENTITYTYPEID entid ")
                .append(" FROM t_perm_functionperm fp ");
        try (DataSet ds = DB.queryDataSet(algoKeyPrefix + "hasFuncPermEntsql", DBRoute.permission,
                hasFuncPermEntsql.toString())) {
            while (ds.hasNext()) {
                Row data = ds.next();
                hasPermItemEntityIds.add(data.getString("entid"));
            }
        }


        //查询所有实体(重复的只要一个)没设置功能权限的实体键值对
        StringBuilder noFuncPermEntSql = new StringBuilder("SELECT ent.fid entityId, ent.fnumber entityNum , entl.fname entityName, burf.fid AS burfId ");
        // Entities of the three model types that are not templates and have type '0', each paired
        // with its business-unit form relation id. That id is the join key to apps.
        noFuncPermEntSql.append(" FROM t_meta_entitydesign ent ");
        noFuncPermEntSql.append(" INNER JOIN t_meta_entitydesign_l entl ON (ent.fid = entl.fid and entl.FLOCALEID = ?) ");
        noFuncPermEntSql.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ");
        noFuncPermEntSql.append(" WHERE ent.FISTEMPLATE = '0' ");
        noFuncPermEntSql.append(" AND ent.FMODELTYPE IN('BillFormModel', 'BaseFormModel','BalanceModel') ");
        noFuncPermEntSql.append(" AND ent.ftype = '0' ");
        Object[] noFuncPermEntParams = new Object[]{localeId};
        //查询所有的业务应用与云的对应关系
        StringBuilder noFuncPermAppSql = new StringBuilder("SELECT cloud.fid AS cloudId, cloud.fname AS cloudName, t1.fid AS appId, t3.fname AS appName, burf.fid AS burfId ");
        noFuncPermAppSql.append(" FROM t_meta_appruntime t1 ");
        // A runtime app row matches a business app either by its own fid or by that app's
        // fmasterid, so one runtime app can pair with several business app rows.
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp t2 ON (t1.fid = t2.fid or t1.fid = t2.fmasterid) ");
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp_l t3 ON (t2.fid = t3.fid and t3.FLOCALEID = ?) ");
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizunitrelform burf ON t2.fid = burf.FBIZAPPID ");
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = t2.FBIZCLOUDID AND cloud.FLOCALEID = ?) ");
        Object[] noFuncPermAppParams = new Object[]{localeId, localeId};

        // The three DataSets are nested in try-with-resources, so the join result is closed before
        // its two inputs.
        try (DataSet noFuncPermEntDs = DB.queryDataSet(algoKeyPrefix + "noFuncPermEntSql", DBRoute.meta, noFuncPermEntSql.toString(), noFuncPermEntParams)) {
            try (DataSet noFuncPermAppDs = DB.queryDataSet(algoKeyPrefix + "noFuncPermAppSql", DBRoute.meta, noFuncPermAppSql.toString(), noFuncPermAppParams)) {
                try (DataSet ds = noFuncPermEntDs.join(noFuncPermAppDs,JoinType.INNER).on("burfId", "burfId")
                        .select(new String[]{"entityId", "entityNum", "entityName"}, new String[]{"cloudId", "cloudName", "appId", "appName" })
                        .finish()) {
                    while (ds.hasNext()) {
                        Row data = ds.next();
                        String cloudId = data.getString("cloudId");
                        String cloudName = data.getString("cloudName");
                        String appId = data.getString("appId");
                        String appName = data.getString("appName");
                        String entityId = data.getString("entityId");
                        String entityNum = data.getString("entityNum");
                        String entityName = data.getString("entityName");
                        // Entities with any configured function permission are skipped. Those are
                        // listed only if the user's own permissions added them earlier. Entity ids
                        // are compared as strings.
                        if (hasPermItemEntityIds.contains(entityId)) {
                            continue;
                        }

                        String appNameFromMap = appMap.get(appId);
                        if (StringUtils.isEmpty(appNameFromMap)) {
                            //获取应用运行态名称
                            String appRutimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                                    .getName().getLocaleValue();
                            if (StringUtils.isNotEmpty(appRutimeName)) {
                                appName = appRutimeName;
                            }
                            appMap.put(appId, appName);
                        }

                        // getRuntimeFormName is tried only when the seeded map lacks a name, and a
                        // null from it keeps the database name from the row.
                        String entityNameFromMap = entityMap.get(entityNum);
                        if (StringUtils.isEmpty(entityNameFromMap)) {
                            //获取单据运行态名称
                            String entityRuntimeName = getRuntimeFormName(entityNum);
                            if (StringUtils.isNotEmpty(entityRuntimeName)) {
                                entityName = entityRuntimeName;
                            }
                            entityMap.put(entityNum, entityName);
                        }

                        // The cloud name from this row replaces any name stored for the cloud; all
                        // rows of one cloud carry the same localized name.
                        cloudMap.put(cloudId, cloudName);

                        // The entity is added even if an earlier exclusion phase removed it,
                        // because exclusions ran before this step and are not applied again.
                        entityNumIdMap.put(entityNum, entityId);

                        allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                                .add(entityNum);
                    }
                }
            }
        }

        //查询设置为全局应用的实体-应用
        StringBuilder allUserEntSql = new StringBuilder("SELECT ent.fid entityId, ent.fnumber entityNum , entl.fname entityName, burf.fid AS burfId ");
        // Same entity query as above, but apps are limited to those flagged falluserapp = '1'. No
        // check against hasPermItemEntityIds is made, so every entity of such an app is listed
        // whatever permissions are configured.
        allUserEntSql.append(" FROM t_meta_entitydesign ent ");
        allUserEntSql.append(" INNER JOIN t_meta_entitydesign_l entl ON (ent.fid = entl.fid and entl.FLOCALEID = ?) ");
        allUserEntSql.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ");
        allUserEntSql.append(" WHERE ent.FISTEMPLATE = '0' ");
        allUserEntSql.append(" AND ent.FMODELTYPE IN('BillFormModel', 'BaseFormModel','BalanceModel') ");
        allUserEntSql.append(" AND ent.ftype = '0' ");
        Object[] allUserEntParams = new Object[]{localeId};
        StringBuilder allUserAppSql = new StringBuilder("SELECT cloud.fid AS cloudId, cloud.fname AS cloudName, t1.fid AS appId, t3.fname AS appName, burf.fid AS burfId ");
        allUserAppSql.append(" FROM t_meta_appruntime t1 ");
        allUserAppSql.append(" INNER JOIN t_meta_bizapp t2 ON (t1.fid = t2.fid or t1.fid = t2.fmasterid) ");
        allUserAppSql.append(" INNER JOIN t_meta_bizapp_l t3 ON (t2.fid = t3.fid and t3.FLOCALEID = ?) ");
        allUserAppSql.append(" INNER JOIN t_meta_bizunitrelform burf ON t2.fid = burf.FBIZAPPID ");
        allUserAppSql.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = t2.FBIZCLOUDID AND cloud.FLOCALEID = ?) ");
        allUserAppSql.append(" WHERE t1.falluserapp = '1' ");
        Object[] allUserAppParams = new Object[]{localeId, localeId};

        // Nested try-with-resources close the join result, then the app DataSet, then the entity
        // DataSet.
        try (DataSet allUserEntDs = DB.queryDataSet(algoKeyPrefix + "allUserEntSql", DBRoute.meta, allUserEntSql.toString(), allUserEntParams)) {
            try (DataSet allUserAppDs = DB.queryDataSet(algoKeyPrefix + "allUserAppSql", DBRoute.meta, allUserAppSql.toString(), allUserAppParams)) {
                try (DataSet ds = allUserEntDs.join(allUserAppDs,JoinType.INNER).on("burfId", "burfId")
                        .select(new String[]{"entityId", "entityNum", "entityName"}, new String[]{"cloudId", "cloudName", "appId", "appName" })
                        .finish()) {
                    while (ds.hasNext()) {
                        Row data = ds.next();
                        String cloudId = data.getString("cloudId");
                        String cloudName = data.getString("cloudName");
                        String appId = data.getString("appId");
                        String appName = data.getString("appName");
                        String entityId = data.getString("entityId");
                        String entityNum = data.getString("entityNum");
                        String entityName = data.getString("entityName");

                        // Name fallback is the same as for unconfigured entities: the runtime app
                        // name is used only when the seeded map has none, and it is stored for
                        // later rows.
                        String appNameFromMap = appMap.get(appId);
                        if (StringUtils.isEmpty(appNameFromMap)) {
                            //获取应用运行态名称
                            String appRutimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                                    .getName().getLocaleValue();
                            if (StringUtils.isNotEmpty(appRutimeName)) {
                                appName = appRutimeName;
                            }
                            appMap.put(appId, appName);
                        }

                        String entityNameFromMap = entityMap.get(entityNum);
                        if (StringUtils.isEmpty(entityNameFromMap)) {
                            //获取单据运行态名称
                            String entityRuntimeName = getRuntimeFormName(entityNum);
                            if (StringUtils.isNotEmpty(entityRuntimeName)) {
                                entityName = entityRuntimeName;
                            }
                            entityMap.put(entityNum, entityName);
                        }

                        cloudMap.put(cloudId, cloudName);

                        entityNumIdMap.put(entityNum, entityId);

                        // Adds to whatever earlier steps built; an entity already present under
                        // the same cloud and app is not duplicated.
                        allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                                .add(entityNum);
                    }
                }
            }
        }

        // 组装需要传递的信息
        return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
    }

    /**
     * For each admin group, walks up the parent chain until a group with admin function rows is
     * found, then unions those rows. Example: group G at level 3 has no rows and its parent P at
     * level 2 has rows, so P's rows are used for G. The walk stops once the level reaches 1. A
     * group whose level is 1 or lower never enters the loop, so the method returns null.
     */
    private static DataSet getAdminSys(Set<Long> adminGroupIds) {
        DataSet adminFuncPermDS = null;
        for (Long adminGroupId : adminGroupIds) {
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id,parent,level");
            long currentGroupId = adminGroupId;
            long parent = adminGroup.getLong("parent.id");
            long level = adminGroup.getLong("level");
            DataSet adminGroupSys = null;
            // copy().isEmpty() tests for rows on a copy, which keeps the original DataSet unread
            // for the union. In the loop condition, null means not queried yet.
            while (level > 1 && (adminGroupSys == null || adminGroupSys.copy().isEmpty())) {
                adminGroupSys = getEntityAdminGroupSys(currentGroupId);
                if (adminGroupSys.copy().isEmpty()) {
                    // Moving up replaces the current group, its parent and its level together. The
                    // next loop pass then queries the parent's rows.
                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id,parent,level");
                    currentGroupId = parent;
                    parent = adminGroup.getLong("parent.id");
                    level = adminGroup.getLong("level");
                }
            }
            // 沿上级管理员组逐层查找仍无定义时返回 null
            if (adminGroupSys == null || adminGroupSys.copy().isEmpty()) {
                // If any one group has no rows anywhere up its chain, the whole result is null,
                // even when other groups had rows. The caller then falls back to the admin scheme
                // query by admin type.
                return null;
            }
            if (adminFuncPermDS == null) {
                adminFuncPermDS = adminGroupSys;
            } else {
                // Union stacks each group's (app, entity number) rows. Duplicates across groups
                // remain, since no distinct is applied after the union.
                adminFuncPermDS = adminFuncPermDS.union(adminGroupSys);
            }

        }
        return adminFuncPermDS;
    }

    /**
     * Distinct (app, entity number) pairs for one admin group. The group id is a Long, so placing
     * it in the SQL text puts a number there.
     */
    private static DataSet getEntityAdminGroupSys(Long adminGroupId) {
        String sql = " SELECT DISTINCT fappid, fentitynum FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.queryDataSet("getEntityAdminGroupSys", DBRoute.permission, sql);
    }

    /**
     * Public entry that resolves admin data for a user the same way as getUsableEntitiesInfo and
     * returns that admin JSON. It returns null when the cache entry is empty or "{}", when the
     * group set is empty, or when perm_admin has no row. Fresh tree and id maps are created by the
     * callee.
     */
    public static String getAdminUsableEntitiesInfo(Long userId, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap) {
        String adminKey;
        if (PermCommonUtil.hasEnableOldAdmin()) {
            adminKey = CacheMrg.getType4AdminUserOld();
        } else {
            adminKey = CacheMrg.getType4AdminGroupUser();
        }
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }

        if (!PermCommonUtil.hasEnableOldAdmin()) {
            // userId + "" builds the cache key. A null userId produces the key "null" rather than
            // throwing.
            String adminInfoStr = CacheMrg.getCache(adminKey, userId + "");
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equalsIgnoreCase(adminInfoStr)) {
                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                String adminTypeStr = adminInfo.get("adminType");
                long adminType = Long.parseLong(adminTypeStr);
                Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                if (!CollectionUtils.isEmpty(adminGroupIds)) {
                    return getAdminUsableEntitiesInfo(adminType, localeId, null, null,
                            cloudMap, appMap, entityMap, getAdminSys(adminGroupIds));
                }
            }
        } else {
            DynamicObject admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", "admintype",
                    new QFilter[]{new QFilter("user", "=", userId)});
            if (admin != null) {
                Long adminType = admin.getLong("admintype.id");
                return getAdminUsableEntitiesInfo(adminType, localeId, null, null,
                        cloudMap, appMap, entityMap, null);
            }
        }
        return null;
    }

    /**
     * Starts from admin (app, entity number) pairs, either the group DataSet passed in or the
     * enabled admin scheme entries for adminType. These are joined with deployed apps and their
     * clouds, then with main entity info of the three model types, to get the entity id and name.
     * The rows fill the maps and tree, and the JSON is returned.
     */
    @SuppressWarnings("unchecked")
    private static String getAdminUsableEntitiesInfo(Long adminType, String localeId,
                                                     Map<String, Map<String, Set<String>>> allRelMap,
                                                     Map<String, String> entityNumIdMap, Map<String, String> cloudMap,
                                                     Map<String, String> appMap, Map<String, String> entityMap,
                                                     DataSet adminFuncPerm) {
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getAdminUsableEntitiesInfo.";
        if (entityNumIdMap == null) {
            entityNumIdMap = new HashMap<String, String>();
        }
        if (allRelMap == null) {
            allRelMap = new HashMap<String, Map<String, Set<String>>>();
        }

        DataSet adminFuncPermDS = null, cloudAppDS = null,
                entityDS = null, finalDS = null;
        try {
            // A DataSet passed in is owned from here on. It is closed in the finally block
            // together with the DataSets opened here.
            if (adminFuncPerm != null) {
                adminFuncPermDS = adminFuncPerm;
            } else {
                // Only entries of enabled schemes ('1') whose entry admin type equals adminType
                // count; DISTINCT removes pairs repeated across schemes.
                adminFuncPermDS = DB.queryDataSet(algoKeyPrefix + "adminFuncPermDS", DBRoute.permission,
                        " SELECT DISTINCT dtl.fbizappid, dtl.fentitynum FROM t_perm_adminschemedetail dtl "
                                + " INNER JOIN t_perm_adminschemeentry ent ON (dtl.fentryid = ent.fentryid AND ent.FADMINTYPE = ?) "
                                + " INNER JOIN t_perm_adminscheme ads ON (ads.FID = ent.FID AND ads.FENABLE = '1') "
                                + "ORDER BY dtl.fbizappid ",
                        new Object[] { adminType });
            }

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloud.fid cloud_id, cloud.fname cloud_name, app.fid app_id, app.fnumber app_num, b.fname app_name "
                            + " FROM t_meta_bizapp app "
                            + " INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = app.FBIZCLOUDID and cloud.FLOCALEID = ?) "
                            + " INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) "
                            + " WHERE app.FDEPLOYSTATUS = '2' ",
                    new Object[] { localeId, localeId });
            // The variable now holds the join result, and that result is what the finally block
            // closes under this name.
            adminFuncPermDS = adminFuncPermDS.join(cloudAppDS).on("fbizappid", "app_id")
                    .select(new String[] { "fbizappid", "fentitynum" },
                            new String[] { "cloud_id", "cloud_name", "app_name" })
                    .finish();

            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT mt.fdentityid mt_entid, mt.fid mt_entnum, mtl.fname mtl_entname FROM t_meta_mainentityinfo mt "
                            + " INNER JOIN t_meta_mainentityinfo_l mtl "
                            + " ON (mt.FID = mtl.FID AND mtl.FLOCALEID = ? ) "
                            + " WHERE mt.FMODELTYPE IN ('BillFormModel', 'BaseFormModel','BalanceModel') ",
                    new Object[]{localeId});

            // Admin rows without a matching main entity record are dropped by this join and never
            // reach the tree.
            finalDS = adminFuncPermDS.join(entityDS).on("fentitynum", "mt_entnum")
                    .select(new String[] { "cloud_id", "cloud_name", "fbizappid", "fentitynum", "app_name" },
                            new String[] { "mt_entid", "mtl_entname" })
                    .finish();

            while (finalDS.hasNext()) {
                Row data = finalDS.next();
                String cloudId = data.getString("cloud_id");
                String cloudName = data.getString("cloud_name");
                String appId = data.getString("fbizappid");
                String appName = data.getString("app_name");
                String entityId = data.getString("mt_entid");
                String entityNum = data.getString("fentitynum");
                String entityName = data.getString("mtl_entname");

                // The app name from the join is used only when appMap lacks a name and the runtime
                // cache also gives none.
                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    //获取应用运行态名称
                    String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                            .getName().getLocaleValue();
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }
                // As with apps, the seeded entity name wins; the runtime form name is tried next,
                // and the joined name is the last choice.
                String entityNameFromMap = entityMap.get(entityNum);
                if (StringUtils.isEmpty(entityNameFromMap)) {
                    //获取单据运行态名称
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if (StringUtils.isNotEmpty(entityRuntimeName)) {
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }

                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }

            // 组装需要传递的信息
            return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] { adminFuncPermDS,
                    cloudAppDS, entityDS, finalDS});
        }
    }

    /**
     * Collects ids of users reaching the app through four sources: user permission details, common
     * roles, common roles inherited through business roles, and business role grants. The first
     * two skip a detail when the user has a matching exclusion for the same app, item and entity;
     * the business role queries apply no exclusion. The set removes users found by several
     * sources.
     */
    public static Set<Long> getAppUser(String appId) {
        Set<Long> userIds = new HashSet<>();
        StringBuilder sql;
        // All four queries share this algo key.
        String algoKey = PermissionServiceImpl.class.getName();
        // 高级权限
        sql = new StringBuilder().append("SELECT distinct up.fuserid userid ")
                .append("FROM t_perm_userperm up ")
                .append("INNER JOIN t_perm_userpermdetail upd ON up.fid = upd.fid ")
                .append("WHERE upd.FBIZAPPID = ? ")
                .append("AND NOT EXISTS ( ")
                .append("SELECT 1 from t_perm_disfunperm dfp ")
                .append("WHERE dfp.FBIZAPPID = ? AND up.fuserid = dfp.fuserid ")
                .append("AND dfp.fpermitemid = upd.fpermitemid ")
                .append("AND dfp.fentitytypeid = upd.fentitytypeid) ");
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId, appId})) {
            // Rows are read through an iterator that is null-checked first; each user id is boxed
            // into the set.
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        }

        // An empty string adds no condition, so without time validation every user-role assignment
        // counts regardless of its dates.
        String validateSqlPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            // Four accepted cases: now between start and end, both null, start only with now ≥
            // start, or end only with now ≤ end. Example: start set and end null means valid from
            // start on.
            validateSqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
        }

        // 通用角色：功能权限
        sql = new StringBuilder()
                .append("SELECT distinct urr.fuserid userid ")
                .append("FROM t_perm_roleperm rp ")
                .append("INNER JOIN t_perm_rolepermdetial rpd ON rp.fid = rpd.fid ")
                .append("INNER JOIN (")
                .append("   SELECT DISTINCT ur.froleid, ur.fuserid FROM T_PERM_USERROLE ur ")
                .append("   INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
                .append("   WHERE r.fenable = '1' ")
                .append(validateSqlPart)
                .append(" ) urr on (urr.froleid = rp.froleid) ")
                .append(" WHERE rpd.FBIZAPPID = ? ")
                .append(" AND NOT EXISTS ( ")
                .append(" SELECT 1 from t_perm_disfunperm dfp ")
                .append(" WHERE dfp.FBIZAPPID = ? and urr.fuserid = dfp.fuserid ")
                .append(" AND rpd.fpermitemid = dfp.fpermitemid ")
                .append(" AND rpd.fentitytypeid = dfp.fentitytypeid) ");
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId, appId})) {
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        }


        // A second clause is built because the business role queries use the alias ubr, not ur;
        // the accepted cases are the same four.
        String validateSqlPartForBizRole = "";
        if (enableValidateTime) {
            validateSqlPartForBizRole = " and (now() between ubr.fstarttime and ubr.fendtime  or (ubr.fstarttime is null and ubr.fendtime is null)  or (now() >= ubr.fstarttime and ubr.fendtime is null)  or (ubr.fstarttime is null and now() <= ubr.fendtime)) ";
        }

        // 业务角色：通用角色功能权限
        sql = new StringBuilder()
                .append("SELECT distinct urr.fuserid userid ")
                .append("FROM t_perm_roleperm rp ")
                .append("INNER JOIN t_perm_rolepermdetial rpd ON rp.fid = rpd.fid ")
                .append("INNER JOIN (")
                .append("   SELECT DISTINCT brcr.froleid, ubr.fuserid ")
                .append("   FROM T_PERM_USERBIZROLE ubr ")
                .append("   INNER JOIN T_PERM_BIZROLECOMROLE brcr ON brcr.fid = ubr.FBIZROLEID ")
                .append("   INNER JOIN T_PERM_ROLE r ON r.fid = brcr.FROLEID ")
                .append("   WHERE r.fenable = '1' ")
                .append("   AND brcr.fenable = '1' ")
                .append(validateSqlPartForBizRole)
                .append(" ) urr on (urr.froleid = rp.froleid) ")
                .append(" WHERE rpd.FBIZAPPID = ? ");
        // Counts a user when an enabled common role, linked through an enabled link ('1') to one
        // of the user's business roles, has a detail for the app.
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId})) {
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        }

        // 业务角色：功能权限
        sql = new StringBuilder()
                .append("SELECT distinct ubr.fuserid userid ")
                .append("FROM T_PERM_BIZROLE br ")
                .append("INNER JOIN t_perm_bizroleperm brp ON br.fid = brp.fid ")
                .append("INNER JOIN t_perm_userbizrole ubr ON br.fid = ubr.fbizroleid ")
                .append("WHERE br.fenable = '1' ")
                .append(" AND brp.FBIZAPPID = ? ")
                .append(validateSqlPartForBizRole);
        // An enabled business role with a grant for the app counts its assigned users. The
        // validity clause fits here because this query also defines the alias ubr.
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId})) {
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        }

        return userIds;
    }

    /**
     * Two lookups are needed: the form config of formNum gives an entity type id, and that id's
     * form config gives the caption. Any exception is logged and null returned, so callers keep
     * the name they already hold.
     */
    private static String getRuntimeFormName(String formNum) {
        try {
            // 获取单据运行态名称
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            return FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Delegates to the per-user cache of permitted dimension objects.
     */
    public static HasPermDimObjResult getAllPermDimObjs(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, appId, entityNum, permItemId);
    }

    /**
     * Wraps the "bos_org" dimension result in the org result type, carrying both the all-objects
     * flag and the explicit ids.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        HasPermDimObjResult allPermDimObjs = getAllPermDimObjs(userId, "bos_org", appId, entityNum, permItemId);
        return new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(), allPermDimObjs.getHasPermDimObjs());
    }

    private static Set<Long> getSubDimObjIdSet(Long includeSubDimObjId) {
        Set<Long> subDimObjIdSet = new HashSet<Long>();
        return subDimObjIdSet;
    }



    /**
     * Fills the tree from the selected business role only, in three phases: the role's own grants
     * for item '47150e89000000ac', then grants of its enabled common roles, then the role's
     * exclusions removed from the tree. No selected role leaves the maps untouched. Removals
     * change only the tree, so names of removed entities stay in the name maps.
     */
    private static void getUsableEntInfoByUserSingleBizRolePerm(Long userId,
                                                                Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap,
                                                                Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap,
                                                                String algoKeyPrefix) {
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }
        // 获取业务角色拥有的功能权限
        DataSet bizRolePermDS = null, entityDS = null, cloudAppDS = null, finalDS = null, tempDS = null;
        try {
            // Grant rows for the role and item give (app id, entity number). They are later joined
            // to deployed apps and to non-template entity designs of the three model types.
            bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission,
                    " SELECT fbizappid brp_appid, fentitytypeid brp_entnum "
                            + " FROM t_perm_bizroleperm " + "  WHERE fid = ? AND fpermitemid= '47150e89000000ac' ",
                    new Object[] { Long.valueOf(bizRoleId) });

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, b.fname app_name "
                            + " FROM t_meta_bizapp app "
                            + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                            + " INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) "
                            + " WHERE app.FDEPLOYSTATUS = '2' ",
                    new Object[] { localeId, localeId });

            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name "
                            + " FROM t_meta_entitydesign entd "
                            + " INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) "
                            + " WHERE entd.FISTEMPLATE = '0' "
                            + " AND entd.FMODELTYPE IN('BillFormModel', 'BaseFormModel','BalanceModel') "
                            + " AND entd.FTYPE = '0' ",
                    new Object[] { localeId });

            // 转换为: brp_entnum, cloudl_id, cloudl_name, app_id, app_num, app_name
            // 这里删掉了brp_appid只保留app_id
            tempDS = bizRolePermDS.join(cloudAppDS).on("brp_appid", "app_id")
                    .select(new String[] { "brp_entnum" },
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
                    .finish();

            // 转换为: cloudl_id, cloudl_name, app_id, app_num, app_name, entd_num, entd_id, entd_name
            finalDS = tempDS.join(entityDS).on("brp_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
                            new String[] { "entd_num", "entd_id", "entd_name" })
                    .finish();

            // Rows whose app is not deployed or whose entity does not match a design have already
            // been dropped by the two inner joins.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloudl_id");
                String cloudName = row.getString("cloudl_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entd_name");

                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    //获取应用运行态名称
                    String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                            .getName().getLocaleValue();
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }

                // The first name stored for an entity number sticks, since later rows only fill in
                // a name when none is present.
                String entityNameFromMap = entityMap.get(entityNum);
                if (StringUtils.isEmpty(entityNameFromMap)) {
                    //获取单据运行态名称
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if (StringUtils.isNotEmpty(entityRuntimeName)) {
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }

                cloudMap.put(cloudId, cloudName);

                entityNumIdMap.put(entityNum, entityId);

                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }
        } finally {
            // Closes every DataSet of the first phase; the fresh queries below reopen cloud and
            // entity data.
            PermCommonUtil.closeDataSet(new DataSet[] { bizRolePermDS, cloudAppDS, entityDS, tempDS, finalDS });
        }

        // 业务角色拥有的通用角色权限
        DataSet comRolePermDS = null;
        // The shared variables are reset so the next finally does not close DataSets already
        // closed above if a later query fails.
        cloudAppDS = null;
        entityDS = null;
        finalDS = null;
        tempDS = null;
        try {
            // Common-role grants count only when both the role's link to the common role and the
            // common role itself are enabled ('1'); DISTINCT collapses repeated pairs.
            comRolePermDS = DB.queryDataSet(algoKeyPrefix + "comRolePermDS", DBRoute.permission,
                    "select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum "
                            + " from t_perm_bizrolecomrole a "
                            + " join t_perm_role b on a.froleid=b.fid "
                            + " join t_perm_roleperm c on b.fid=c.froleid "
                            + " join t_perm_rolepermdetial d on c.fid=d.fid "
                            + " WHERE a.fid = ? "
                            + " AND a.fenable = '1' "
                            + " AND b.fenable = '1' "
                            + " AND d.fpermitemid = '47150e89000000ac' ",
                    new Object[] { Long.valueOf(bizRoleId) });

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry, b.fname app_name"
                            + " FROM t_meta_bizapp app "
                            + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                            + " INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) "
                            + " WHERE app.FDEPLOYSTATUS = '2' ",
                    new Object[] { localeId, localeId });

            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name "
                            + " FROM t_meta_entitydesign entd "
                            + " INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) "
                            + " WHERE entd.FISTEMPLATE = '0' "
                            + " AND entd.FTYPE = '0' "
                            + " AND entd.FMODELTYPE IN('BillFormModel', 'BaseFormModel','BalanceModel') ",
                    new Object[] { localeId });

            tempDS = comRolePermDS.join(cloudAppDS).on("brcr_appid", "app_id")
                    .select(new String[] { "brcr_entnum" },
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
                    .finish();

            finalDS = tempDS.join(entityDS).on("brcr_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_name" },
                            new String[] { "entd_num", "entd_id", "entd_name" })
                    .finish();
            // Rows from common roles add to the same tree as the role's own grants; HashSet
            // membership keeps each entity once per app.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloudl_id");
                String cloudName = row.getString("cloudl_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entd_name");

                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    //获取应用运行态名称
                    String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                            .getName().getLocaleValue();
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }

                String entityNameFromMap = entityMap.get(entityNum);
                if (StringUtils.isEmpty(entityNameFromMap)) {
                    //获取单据运行态名称
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if (StringUtils.isNotEmpty(entityRuntimeName)) {
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }

                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] { comRolePermDS, cloudAppDS, entityDS, tempDS, finalDS });
        }

        // 获取业务角色拥有的功能权限排除
        DataSet roleDisfuncPermDS = null;
        cloudAppDS = null;
        entityDS = null;
        finalDS = null;
        tempDS = null;
        try {
            roleDisfuncPermDS = DB.queryDataSet(algoKeyPrefix + "bizRoleDisfuncPermDS", DBRoute.permission,
                    " SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid "
                            + " FROM t_perm_bizroledisperm disfuncp "
                            + " WHERE disfuncp.fid = ? AND disfuncp.fpermitemid= '47150e89000000ac' ",
                    new Object[] { Long.valueOf(bizRoleId) });

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, b.fname app_name "
                            + " FROM t_meta_bizapp app "
                            + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                            + " INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) "
                            + " WHERE app.FDEPLOYSTATUS = '2' ",
                    new Object[] { localeId, localeId });

            // No localized name join is needed, because exclusion rows only remove tree entries
            // and never write names.
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num " + " FROM t_meta_entitydesign entd "
                            + " WHERE entd.FISTEMPLATE = '0' "
                            + " AND entd.FMODELTYPE IN('BillFormModel', 'BaseFormModel','BalanceModel') "
                            + " AND entd.FTYPE = '0' ");

            tempDS = roleDisfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id")
                    .select(new String[] { "dfp_entnum" },
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
                    .finish();

            finalDS = tempDS.join(entityDS).on("dfp_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
                            new String[] { "entd_num", "entd_id" })
                    .finish();

            // Exclusions run after both grant phases, so they remove an entity whichever phase
            // added it.
            while (finalDS.hasNext()) {
                Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");

                // Returning null from computeIfPresent removes the key. Example: tree
                // {c1:{a1:{e1}}} with exclusion (c1,a1,e1) empties a1's set, so a1 is removed,
                // then c1 is empty and removed, and the tree becomes {}. An exclusion for an
                // absent cloud or app changes nothing.
                allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
                    appValue.computeIfPresent(appId, (appKey, entityValue) -> {
                        entityValue.remove(entityNum);
                        if (entityValue.size() == 0) {
                            return null;
                        }
                        return entityValue;
                    });
                    if (appValue.size() == 0) {
                        return null;
                    }
                    return appValue;
                });
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] { roleDisfuncPermDS, cloudAppDS, entityDS, tempDS, finalDS });
        }
    }

    /**
     * Fills the tree for a user without single-role mode, in six phases. Grants come from the
     * user's direct permissions, common roles, common roles inherited through business roles, and
     * business roles. Then business-role exclusions and the user's direct exclusions are removed.
     * One cloud/app query and one entity query are run once and copied per phase, because each
     * phase consumes and closes its own copies.
     */
    private static void getUsableEntInfoByUserPerm(final Long userId, Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap,
                                                   Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap, String algoKeyPrefix) {
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }
        DataSet cloudAppDSForDir = null, cloudAppDSForComRole = null, cloudAppDSForBizRolePerm = null, cloudAppDSForBizComRolePerm = null,
                cloudAppDSForBizRoleDisPerm = null, cloudAppDSForDisFun = null,
                entityDSForDir = null, entityDSForComRole = null, entityDSForBizRolePerm = null, entityDSForBizComRolePerm = null,
                entityDSForBizRoleDisPerm = null, entityDSForDisFun = null,
                userPermDS = null, finalDS = null, tempDS = null;
        // Fetching the common role ids behind the user's business roles runs on the common-role
        // pool with the current request context. It overlaps with the first two phases and is
        // awaited only in the third.
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserID(userId);
            }
        };
        // 利用通用角色的线程池，异步获取用户业务角色关联的通用角色id
        Future<Set<String>> bizCommRoleIdFuture = CommRoleFunPermService.pool.submit(roleIDsCallable, RequestContext.get());

        try {
            // cloudl_id, cloudl_name, app_id, app_num, app_name
            cloudAppDSForDir = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, b.fname app_name "
                            + " FROM t_meta_bizapp app "
                            + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                            + " INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) "
                            + " WHERE app.FDEPLOYSTATUS = '2' ",
                    new Object[] { localeId, localeId });
            // All copies are taken before the first join consumes cloudAppDSForDir; taking them
            // afterwards would copy a DataSet that had already been read.
            cloudAppDSForComRole = cloudAppDSForDir.copy();
            cloudAppDSForBizRolePerm = cloudAppDSForDir.copy();
            cloudAppDSForBizComRolePerm = cloudAppDSForDir.copy();
            cloudAppDSForBizRoleDisPerm = cloudAppDSForDir.copy();
            cloudAppDSForDisFun = cloudAppDSForDir.copy();

            // entd_id, entd_num, entd_name
            entityDSForDir = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name "
                            + " FROM t_meta_entitydesign entd "
                            + " INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) "
                            + " WHERE entd.FISTEMPLATE = '0' "
                            + " AND entd.FMODELTYPE IN('BillFormModel', 'BaseFormModel','BalanceModel') "
                            + " AND entd.FTYPE = '0' ",
                    new Object[] { localeId });
            // Same copying for entity data: one copy per later phase, made before entityDSForDir
            // is used.
            entityDSForComRole = entityDSForDir.copy();
            entityDSForBizRolePerm = entityDSForDir.copy();
            entityDSForBizComRolePerm = entityDSForDir.copy();
            entityDSForBizRoleDisPerm = entityDSForDir.copy();
            entityDSForDisFun = entityDSForDir.copy();

            // 获取用户拥有的功能权限
            StringBuilder userPermSql = new StringBuilder();
            userPermSql.append(" SELECT DISTINCT upd.fentitytypeid upd_entnum, upd.fbizappid upd_appid ")
                    .append(" FROM t_perm_userpermdetail upd WHERE upd.fid IN ( ")
                    .append(" SELECT up.fid FROM t_perm_userperm up WHERE up.fuserid = ? ) AND upd.fpermitemid= '47150e89000000ac' ");
            userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission, userPermSql.toString(),
                    new Object[] { userId });

            // 转换为: upd_entnum, cloudl_id, cloudl_name, app_id, app_num, app_name
            tempDS = userPermDS.join(cloudAppDSForDir).on("upd_appid", "app_id")
                    .select(new String[] { "upd_entnum" },
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
                    .finish();

            // 转换结果加上entity信息
            finalDS = tempDS.join(entityDSForDir).on("upd_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
                            new String[] { "entd_num", "entd_id", "entd_name" })
                    .finish();

            // Direct grants go in first; later phases only add to or remove from what this loop
            // builds.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloudl_id");
                String cloudName = row.getString("cloudl_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entd_name");

                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    //获取应用运行态名称
                    String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                            .getName().getLocaleValue();
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }

                String entityNameFromMap = entityMap.get(entityNum);
                if (StringUtils.isEmpty(entityNameFromMap)) {
                    //获取单据运行态名称
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if (StringUtils.isNotEmpty(entityRuntimeName)) {
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }

                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }
        } finally {
            // Only the direct-phase copies are closed here; the other copies must stay open for
            // the phases that follow.
            PermCommonUtil.closeDataSet(
                    new DataSet[] { userPermDS, cloudAppDSForDir, entityDSForDir, tempDS, finalDS });
        }

        // 获取用户通用角色拥有的功能权限
        DataSet rolePermDS = null, userRoleDS = null;
        finalDS = null;
        tempDS = null;
        // Read once and used by the common-role and both business-role phases, so all three apply
        // the same validity rule.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        try {
            String sqlPart = "";
            if (enableValidateTime) {
                sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
            }

            // Only enabled roles ('1') assigned to the user, and valid by date when validation is
            // on, are kept. Their ids filter the role grants below.
            userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission,
                    "SELECT DISTINCT ur.froleid roleid FROM T_PERM_USERROLE ur "
                            + " INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID "
                            + " WHERE ur.fuserid = ? AND r.fenable = '1' "
                            + sqlPart, new Object[] {userId});

            //role: rolepd_entnum, rolepd_appid, rolepd_permitemid, roleid
            rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
                    " SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid,rolep.froleid roleid "
                            + " FROM t_perm_roleperm rolep "
                            + " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID) "
                            + " WHERE rolepd.fpermitemid = '47150e89000000ac' ");

            // 按用户拥有的已启用角色过滤角色权限
            rolePermDS = rolePermDS.join(userRoleDS).on("roleid", "roleid")
                    .select(new String[] { "rolepd_entnum", "rolepd_appid", "rolepd_permitemid" }).finish();

            // 转换为: app_id, cloudl_id, cloudl_name
            tempDS = rolePermDS.join(cloudAppDSForComRole).on("rolepd_appid", "app_id")
                    .select(new String[]{"rolepd_entnum"},
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" }).finish();

            // 转换结果加上entity信息
            finalDS = tempDS.join(entityDSForComRole).on("rolepd_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_name" },
                            new String[]{"entd_num", "entd_id", "entd_name"}).finish();

            // Each row is a common-role grant of an enabled assigned role, already matched to a
            // deployed app and an entity design.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloudl_id");
                String cloudName = row.getString("cloudl_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entd_name");

                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    //获取应用运行态名称
                    String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                            .getName().getLocaleValue();
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }

                String entityNameFromMap = entityMap.get(entityNum);
                if (StringUtils.isEmpty(entityNameFromMap)) {
                    //获取单据运行态名称
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if(StringUtils.isNotEmpty(entityRuntimeName)) {
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }

                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] { rolePermDS, cloudAppDSForComRole, entityDSForComRole,
                    tempDS, finalDS });
        }

        // 业务角色拥有的通用角色权限
        DataSet bizComPermDS = null;
        finalDS = null;
        tempDS = null;
        try {
            // get() waits for the pool task. Any exception there, or in this phase, is caught and
            // logged below, so this phase adds nothing and the remaining phases still run.
            Set<String> bizComRoleIdSet = bizCommRoleIdFuture.get();
            if (bizComRoleIdSet != null && !bizComRoleIdSet.isEmpty()) {
                List<String> bizComRoleIdList = new ArrayList<>(bizComRoleIdSet);
                // One placeholder per role id is added to an OR chain. Example: 3 ids give "(
                // rolep.FROLEID=? or rolep.FROLEID=? or rolep.FROLEID=?)". The list is known to be
                // non-empty, so the first placeholder always has a value.
                StringBuilder sqlSb = new StringBuilder("SELECT rolepd.fentitytypeid rolepd_entnum,rolepd.FBIZAPPID rolepd_appid")
                        .append(" FROM t_perm_roleperm rolep INNER JOIN t_perm_rolepermdetial rolepd ON rolepd.FID = rolep.FID")
                        .append(" WHERE rolepd.fpermitemid= '47150e89000000ac' And ( rolep.FROLEID=?");
                for (int i = 1; i < bizComRoleIdList.size(); i++) {
                    sqlSb.append(" or rolep.FROLEID=?");
                }
                sqlSb.append(')');
                bizComPermDS = DB.queryDataSet(algoKeyPrefix + "bizComPermDS", DBRoute.permission, sqlSb.toString(),
                        bizComRoleIdList.toArray());

                // 转换为: app_id, cloudl_id, cloudl_name
                tempDS = bizComPermDS.join(cloudAppDSForBizComRolePerm).on("rolepd_appid", "app_id")
                        .select(new String[]{"rolepd_entnum"},
                                new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();

                // 转换结果加上entity信息
                finalDS = tempDS.join(entityDSForBizComRolePerm).on("rolepd_entnum", "entd_num")
                        .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                                new String[]{"entd_num", "entd_id", "entd_name"}).finish();

                // Grants from inherited common roles are merged into the same tree and name maps
                // as the other grant phases.
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String cloudId = row.getString("cloudl_id");
                    String cloudName = row.getString("cloudl_name");
                    String appId = row.getString("app_id");
                    String appName = row.getString("app_name");
                    String entityId = row.getString("entd_id");
                    String entityNum = row.getString("entd_num");
                    String entityName = row.getString("entd_name");

                    String appNameFromMap = appMap.get(appId);
                    if (StringUtils.isEmpty(appNameFromMap)) {
                        String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId)).getName().getLocaleValue();
                        if (StringUtils.isNotEmpty(appRuntimeName)) {
                            appName = appRuntimeName;
                        }
                        appMap.put(appId, appName);
                    }

                    String entityNameFromMap = entityMap.get(entityNum);
                    if (StringUtils.isEmpty(entityNameFromMap)) {
                        String entityRuntimeName = getRuntimeFormName(entityNum);
                        if(StringUtils.isNotEmpty(entityRuntimeName)) {
                            entityName = entityRuntimeName;
                        }
                        entityMap.put(entityNum, entityName);
                    }

                    cloudMap.put(cloudId, cloudName);
                    entityNumIdMap.put(entityNum, entityId);
                    allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                            .add(entityNum);
                }
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            PermCommonUtil.closeDataSet(
                    new DataSet[]{bizComPermDS, cloudAppDSForBizComRolePerm, entityDSForBizComRolePerm, tempDS, finalDS});
        }

        // 获取业务角色拥有的功能权限
        DataSet bizPermDS = null;
        finalDS = null;
        tempDS = null;
        try {
            // The user's business role assignments, limited by the same validity rule when it is
            // on, select the role grants for the item.
            StringBuilder bizpermSqlSB = new StringBuilder("SELECT pbp.fentitytypeid pbp_entnum, pbp.FBIZAPPID pbp_appid")
                    .append(" FROM t_perm_bizroleperm pbp INNER JOIN t_perm_userbizrole pub")
                    .append(" ON (pbp.FID = pub.FBIZROLEID) WHERE pub.FUSERID = ?")
                    .append(" AND pbp.fpermitemid= '47150e89000000ac' ");
            if (enableValidateTime) {
                bizpermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME")
                        .append(" OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                        .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL)")
                        .append(" OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                        .append(')');
            }

            bizPermDS = DB
                    .queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission, bizpermSqlSB.toString(),
                            new Object[]{userId});

            //pbp_entnum, app_id, cloudl_id, cloudl_name
            tempDS = bizPermDS.join(cloudAppDSForBizRolePerm).on("pbp_appid", "app_id")
                    .select(new String[] { "pbp_entnum" },
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
                    .finish();

            finalDS = tempDS.join(entityDSForBizRolePerm).on("pbp_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
                            new String[] { "entd_num", "entd_id", "entd_name" })
                    .finish();

            // Rows here repeat the name fallback and tree insertion of the earlier grant phases.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloudl_id");
                String cloudName = row.getString("cloudl_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entd_name");


                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    //获取应用运行态名称
                    String appRuntimeName = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId))
                            .getName().getLocaleValue();
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }

                String entityNameFromMap = entityMap.get(entityNum);
                if (StringUtils.isEmpty(entityNameFromMap)) {
                    //获取单据运行态名称
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if (StringUtils.isNotEmpty(entityRuntimeName)) {
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }

                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{bizPermDS, cloudAppDSForBizRolePerm, entityDSForBizRolePerm, tempDS, finalDS});
        }

        // 业务角色的功能权限排除项从结果中删除
        DataSet bizDisPermDS = null;
        finalDS = null;
        tempDS = null;
        try {
            // Business-role exclusions run after all four grant phases. So they remove an entity
            // even when a direct or common-role grant added it.
            StringBuilder bizDispermSqlSB = new StringBuilder("SELECT pbdp.fentitytypeid pbdp_entnum, pbdp.FBIZAPPID pbdp_appid ")
                    .append(" FROM t_perm_bizroledisperm pbdp INNER JOIN t_perm_userbizrole pub")
                    .append(" ON pbdp.FID = pub.FBIZROLEID WHERE pub.FUSERID = ?")
                    .append(" AND pbdp.fpermitemid= '47150e89000000ac' ");
            if (enableValidateTime) {
                bizDispermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME")
                        .append(" OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                        .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL)")
                        .append(" OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                        .append(')');
            }
            bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission,
                    bizDispermSqlSB.toString(), new Object[]{userId});

            //pbdp_entnum, cloudl_id, cloudl_name, app_id, app_num, app_name
            tempDS = bizDisPermDS.join(cloudAppDSForBizRoleDisPerm).on("pbdp_appid", "app_id")
                    .select(new String[] { "pbdp_entnum" },
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
                    .finish();

            //cloudl_id, cloudl_name, app_id, app_num, app_name, entd_num, entd_id
            finalDS = tempDS.join(entityDSForBizRoleDisPerm).on("pbdp_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
                            new String[] { "entd_num", "entd_id" })
                    .finish();

            while (finalDS.hasNext()) {
                Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");

                // Same pruning as in single-role mode: an emptied app and then an emptied cloud
                // are removed from the tree.
                allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
                    appValue.computeIfPresent(appId, (appKey, entityValue) -> {
                        entityValue.remove(entityNum);
                        if (entityValue.size() == 0) {
                            return null;
                        }
                        return entityValue;
                    });
                    if (appValue.size() == 0) {
                        return null;
                    }
                    return appValue;
                });
            }
        } finally {
            PermCommonUtil.closeDataSet(
                    new DataSet[]{bizDisPermDS, cloudAppDSForBizRoleDisPerm, entityDSForBizRoleDisPerm, tempDS, finalDS});
        }

        // The user's direct exclusions run last and remove matching entities from everything added
        // so far. They do not filter the later steps of getUsableEntitiesInfo, which add entities
        // afterwards.
        DataSet disfuncPermDS = null;
        finalDS = null;
        tempDS = null;
        try {
            //高级功能权限排除中的排除项从所有实体中删除
            disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission,
                    " SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid "
                            + " FROM t_perm_disfunperm disfuncp "
                            + " WHERE disfuncp.FUSERID = ? AND disfuncp.fpermitemid= '47150e89000000ac' ",
                    new Object[] { userId });

            // dfp_entnum, app_id, cloudl_id, cloudl_name
            tempDS = disfuncPermDS.join(cloudAppDSForDisFun).on("dfp_appid", "app_id")
                    .select(new String[] { "dfp_entnum" },
                            new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
                    .finish();

            // cloudl_id, cloudl_name, app_id, app_num, app_name, entd_num, entd_id
            finalDS = tempDS.join(entityDSForDisFun).on("dfp_entnum", "entd_num")
                    .select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
                            new String[] { "entd_num", "entd_id" })
                    .finish();

            while (finalDS.hasNext()) {
                Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");

                // Removing an entity that is not in the tree has no effect; only present clouds
                // and apps are visited.
                allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
                    appValue.computeIfPresent(appId, (appKey, entityValue) -> {
                        entityValue.remove(entityNum);
                        if (entityValue.size() == 0) {
                            return null;
                        }
                        return entityValue;
                    });
                    if (appValue.size() == 0) {
                        return null;
                    }
                    return appValue;
                });
            }
        } finally {
            PermCommonUtil.closeDataSet(
                    new DataSet[]{disfuncPermDS, cloudAppDSForDisFun, entityDSForDisFun, tempDS, finalDS});
        }
    }

    /**
     * Like the shorter overload, but passes an explicit org view and the app used for the check to
     * the cache.
     */
    public static HasPermDimObjResult getAllPermDimObjs(long userId, String dimType, String orgView,
                                                        String checkPermAppId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, checkPermAppId, entityNum,
                permItemId);
    }
}
