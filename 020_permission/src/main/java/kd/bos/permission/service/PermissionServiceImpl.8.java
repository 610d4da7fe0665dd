package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Answers permission-scope queries for dimension objects, orgs, users and apps. Each admin lookup
 * goes either through AdminPermCache/CacheMrg or through direct perm_admin reads, depending on
 * PermCommonUtil.hasEnableOldAdmin().
 */
public class PermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

    /**
     * 获取用户具有访问权限的维度对象，如果具有全部维度对象的权限，则返回true，调用方无需在查询时添加维度范围过滤条件
     */
    @Deprecated
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);
            // The incoming appId is normalised before every later check, so all branches below see
            // the resolved id rather than the caller's value.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 公共应用
            boolean hasPermInAllUserApp = isAllUserApp(appId, entityNum);
            if (hasPermInAllUserApp) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            // 1.判断功能控制, 如果无功能控制,则用户可以访问所有的权限维度对象
            PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
            boolean controlFunction = permCtrlType.isControlFunction();
            if (!controlFunction) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            // 2.查询单据 有权限控制 但是没有权限项直接返回
            Set<String> permItems = EntityMetadataCache.getPermissionItems(entityNum);
            if (CollectionUtils.isEmpty(permItems)) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

            // 3.管理员判断(系统云下)
            HasPermDimObjResultImpl impl = null;
            if (isAdminUser(userId)) {
                List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
                if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
                    // mustQueryAll is false here, so an admin charging all orgs may get only the
                    // all flag with an empty list.
                    HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                    boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                    List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
                    boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum);
                    // Type "10" admins return here and never merge the user's own dimension
                    // permissions. Without admin permission on this entity they get an empty,
                    // non-all result.
                    if (isAdminUser(userId, "10")) {
                        if (!adminPermResult) {
                            // 没有管理员权限时不返回任何组织
                            adminChargeOrgs = new ArrayList<>();
                            hasAllOrgPerm = false;
                        }
                        return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    }

                    // For other admins the charged orgs count only when the admin permission check
                    // passes; they are merged with the user's own result below.
                    if (adminPermResult) {
                        impl = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    }
                }
            }

            // 4.查询用户自身的维度权限,再与管理员结果合并
            HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, checkPermAppId, entityNum, permItemId);
            // If the user already has full access, or there is no admin-derived result, the user's
            // own result is returned unchanged.
            if (result.hasAllDimObjPerm() || impl == null) {
                return result;
            }

            if (impl.hasAllDimObjPerm()) {
                return impl;
            } else {
                // This appends the admin orgs into the list held by the user's result object
                // rather than building a new list.
                result.getHasPermDimObjs().addAll(impl.getHasPermDimObjs());
                return result;
            }
        }
    }

    public List<Long> getAdminChargeOrgs(Long adminUserId) {
        // mustQueryAll is true, so even an all-org admin gets an explicit org list.
        HasPermOrgResult adminChargeOrg = getAdminChargeOrg(adminUserId, "15", true);
        return adminChargeOrg.getHasPermOrgs();
    }

    /**
     * 获取被管理的组织
     *
     * @param adminUserId    管理员ID
     * @param orgViewType    组织视图类型
     * @param mustQueryAll   传入true则返回数据中一定有具体的组织范围，不会只给all标识
     * @return 组织范围，拥有全部组织时带有all标识
     */
    public HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        HasPermOrgResult result = null;
        List<Long> hasPermOrgs = new ArrayList<>();
        // Type "10" admins always get the all flag; the concrete list is filled only when
        // mustQueryAll is true, otherwise it stays empty.
        if (isAdminUser(adminUserId, "10")) {
            if (mustQueryAll) {
                hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
            }
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
        } else if (!isAdminUser(adminUserId, "20")) {
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
        } else if ("01".equals(orgViewType)) {
            HasPermOrgResult chargeAdminOrgs;
            if (!enableOldAdmin) {
                chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRange(adminUserId, orgViewType);
            } else {
                chargeAdminOrgs = getUserChargeAdminOrgs(adminUserId);
            }
            // With mustQueryAll the all flag is kept but the list is replaced by every org in view
            // "01"; without it the source result is returned as is.
            if (chargeAdminOrgs.hasAllOrgPerm()) {
                if (mustQueryAll) {
                    List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("01");
                    result = new HasPermOrgResultImpl(true, allOrg);
                } else {
                    result = chargeAdminOrgs;
                }
            } else {
                List<Long> hasPermOrgIds;
                hasPermOrgIds = chargeAdminOrgs.getHasPermOrgs();
                result = new HasPermOrgResultImpl(false, hasPermOrgIds);
            }
        } else if (!enableOldAdmin) {
            // 此处需要查询出具体的范围
            HasPermOrgResult chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRange(adminUserId, orgViewType);
            if (chargeAdminOrgs.hasAllOrgPerm()) {
                if (mustQueryAll) {
                    List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
                    // Only view "15" keeps the all flag. Other views report false with the full
                    // org list of that view, so callers always filter by explicit ids.
                    if (!"15".equals(orgViewType)) {
                        result = new HasPermOrgResultImpl(false, allOrg);
                    } else {
                        result = new HasPermOrgResultImpl(true, allOrg);
                    }
                } else {
                    // Even when mustQueryAll is false, views other than "15" still query the full
                    // list and clear the all flag.
                    if (!"15".equals(orgViewType)) {
                        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
                        result = new HasPermOrgResultImpl(false, allOrg);
                    } else {
                        result = chargeAdminOrgs;
                    }
                }
            } else {
                List<Long> permOrgs = chargeAdminOrgs.getHasPermOrgs();
                // 按组织视图的职能过滤组织
                if (!"15".equals(orgViewType)) {
                    // A partial range is narrowed to orgs that carry the duty of the requested
                    // view; view "15" skips this narrowing.
                    permOrgs = OrgUnitServiceHelper.filterOrgDuty(permOrgs, orgViewType);
                }
                result = new HasPermOrgResultImpl(false, permOrgs);
            }
        } else {
            // 下面是老版本的查询
            List<Long> bizUnits = new ArrayList<>();
            // This reads perm_admin directly. Rows whose orgid is 0 are skipped, and this path
            // never sets the all flag.
            DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
                    "id, bizlist.biznumber orgid", new QFilter[] {new QFilter("user", "=", adminUserId)}, null);
            if ((doc != null) && (doc.size() > 0)) {
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject dObj = (DynamicObject)doc.get(i);
                    Long orgId = dObj.getLong("orgid");
                    if (orgId != 0) {
                        bizUnits.add(orgId);
                    }
                }
            }
            if (!"15".equals(orgViewType)) {
                List<Long> filterOrgDuty = OrgUnitServiceHelper.filterOrgDuty(bizUnits, orgViewType);
                result = new HasPermOrgResultImpl(false, filterOrgDuty);
            } else {
                result = new HasPermOrgResultImpl(false, bizUnits);
            }
        }
        return result;
    }

    /**
     * Load or lookup failures are logged and treated as "not an admin", giving an empty non-all
     * result. An admin with no own org entries inherits the range of its parent admin.
     */
    private HasPermOrgResult getUserChargeAdminOrgs(Long adminUserId) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<>();
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin",
                    new QFilter[] {new QFilter("user", "=", adminUserId)});
        } catch (Exception e) {
            logger.error("查询管理员查询失败", e);
        }
        if (admin == null) {
            return new HasPermOrgResultImpl(false, adminOrgs);
        }
        // The check uses the user behind the loaded record, so a type "10" user gets the all flag
        // with an empty list.
        Long userId = admin.getLong("user_id");
        if (isAdminUser(userId, "10")) {
            return new HasPermOrgResultImpl(true, adminOrgs);
        }
        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        if ((adminOrgCollection != null) && !adminOrgCollection.isEmpty()) {
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            result = new HasPermOrgResultImpl(false, adminOrgs);
        } else {
            String parentAdminID = admin.getString("parent_id");
            // The walk continues through parent_id until an ancestor has org entries, is type
            // "10", or cannot be loaded.
            result = getUserChargeAdminOrgs(parentAdminID);
        }
        return result;
    }

    /*
     * 递归遍历上级管理员查询权限
     */
    private HasPermOrgResult getUserChargeAdminOrgs(String adminID) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<>();
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin",
                    new QFilter[] {new QFilter("id", "=", adminID)});
        } catch (Exception e) {
            logger.error("查询管理员查询失败", e);
        }
        if (admin == null) {
            return new HasPermOrgResultImpl(false, new ArrayList<>());
        }
        Long userId = admin.getLong("user_id");
        if (isAdminUser(userId, "10")) {
            return new HasPermOrgResultImpl(true, new ArrayList<>());
        }
        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        if ((adminOrgCollection != null) && !adminOrgCollection.isEmpty()) {
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            return new HasPermOrgResultImpl(false, adminOrgs);
        } else {
            // 如果没有管理范围,则往上递归查询
            String parentAdminID = admin.getString("parent_id");
            result = getUserChargeAdminOrgs(parentAdminID);
        }
        return result;
    }

    /**
     * 查询此管理员所管理的所有用户（通过配置的组织关系查询）
     *
     * @param adminId    管理员用户ID
     * @return           此管理员所管理的所有用户ID list
     */
    public List<Long> getAdminChargeUsers(Long adminId) {
        UserScopeResult adminChargeUser = getAdminChargeUser(adminId, true);
        return adminChargeUser.getUserIDs();
    }

    public UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        if (!isAdminUser(adminUserId)) {
            return new UserScopeResultImpl(false, new ArrayList<>());
        }
        UserScopeResult result = null;
        List<Long> userIds = new ArrayList<>(1000);
        // Users are read only when mustQueryAll is true. The DataSet is closed in finally so the
        // query is released even if reading a row throws.
        if (isAdminUser(adminUserId, "10")) {
            if (mustQueryAll) {
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "id", null, null);
                try {
                    for (Row row : dataSet) {
                        userIds.add(row.getLong("id"));
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
            result = new UserScopeResultImpl(true, userIds);
            return result;
        }
        DynamicObject adminObj = null;
        if (!enableOldAdmin) {
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), (adminUserId + ""));
            // A missing or "{}" cache entry means the admin belongs to no admin group, which gives
            // an empty scope.
            if (!StringUtils.isNotEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }
            Map adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            // The "group" value is itself a JSON string and is decoded a second time into the
            // group id set.
            Set<Long> userAdminGroupIds = SerializationUtils.fromJsonString((String)adminInfo.get("group"), Set.class);
            if (CollectionUtils.isEmpty(userAdminGroupIds)) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }
        } else {
            adminObj = BusinessDataServiceHelper.loadSingle("perm_admin",
                    "entryentity,entryentity.admin_exception_user", new QFilter[] {new QFilter("user", "=", adminUserId)});
            if (adminObj == null) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }
        }
        // 查询被管理的组织
        HasPermOrgResult adminChargeOrgs = getAdminChargeOrg(adminUserId, "01", true);
        // 如果此处传入mustQuery为true，那么无论如何，此处返回数据中都会有具体的组织范围
        if (adminChargeOrgs.hasAllOrgPerm() && !mustQueryAll) {
            // When mustQueryAll is false, an all-org admin gets only the all flag and an empty
            // list.
            result = new UserScopeResultImpl(true, userIds);
            return result;
        }
        // 根据这些组织查询出用户集合
        userIds = UserServiceHelper.getAllUsersOfOrg(adminChargeOrgs.getHasPermOrgs(), false);

        // 合作单位用户权限范围
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_bizpartneruser", "user",
                new QFilter[] {new QFilter("org", "in", adminChargeOrgs.getHasPermOrgs())});
        // Partner users bound to any charged org are added on top of the org members.
        for (DynamicObject dObj : loadFromCache.values()) {
            userIds.add(dObj.getLong("user_id"));
        }
        // 加入用户类型为2且enable为0的用户
        QFilter outterUserFilter = UserUtils.getUserTypeJoinFilter("2");
        // These users are added for every admin scope, whatever orgs the admin charges.
        QFilter forbidUserFilter = new QFilter("enable", "=", "0");
        Map<Object, DynamicObject> outterUser = BusinessDataServiceHelper.loadFromCache("bos_user", "id",
                new QFilter[] {outterUserFilter, forbidUserFilter});
        if (!CollectionUtils.isEmpty(outterUser)) {
            // The map keys are the bos_user ids and are cast to Long here.
            userIds.addAll(outterUser.keySet().stream().map(k -> (Long)k).collect(Collectors.toSet()));
        }
        // 将附加的用户加入范围
        if (!enableOldAdmin) {
            List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
            userIds.addAll(adminExtraUser);
        } else {
            // adminObj is non-null on this path because a missing record already returned above.
            DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
            if (additionUsers.size() > 0) {
                for (DynamicObject additionUser : additionUsers) {
                    // Each entry's referenced user primary key is converted to a long id.
                    userIds.add(Long.parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                }
            }
        }
        result = new UserScopeResultImpl(false, userIds);
        return result;
    }

    /**
     * Type "10" admins get every business app id. Others get the cached range or, on the
     * perm_admin path, their own app entries, falling back to their parent admin's apps when none
     * are set.
     */
    public List<String> getAdminChargeApps(Long adminUserId) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        List<String> appIDs = new ArrayList<>();
        DynamicObject admin = null;
        if (!isAdminUser(adminUserId)) {
            return appIDs;
        }
        if (isAdminUser(adminUserId, "10")) {
            DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
            if (allBizApps == null || allBizApps.isEmpty()) {
                return appIDs;
            }
            Iterator<DynamicObject> iterator = allBizApps.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                String appID = dynamicObject.getString("id");
                appIDs.add(appID);
            }
            return appIDs;
        }
        if (!enableOldAdmin) {
            // On this path the cached list replaces the local one and is returned directly.
            appIDs = AdminPermCache.getAdminChargeAppRange(adminUserId);
        } else {
            try {
                admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin",
                        new QFilter[] {new QFilter("user", "=", adminUserId)});
                // A missing record or a load failure yields an empty list instead of an exception.
                if (admin == null) {
                    return appIDs;
                }
            } catch (Exception e) {
                logger.error("查询用户ID为" + adminUserId + "的管理员失败", e);
                return appIDs;
            }
            DynamicObjectCollection appCollection = admin.getDynamicObjectCollection("entry_app");
            if (appCollection == null || appCollection.isEmpty()) {
                String parentID = admin.getString("parent_id");
                // The parent walk uses the perm_admin id overload and ends at the first ancestor
                // with app entries, an ancestor of type "10", or an ancestor that cannot be
                // loaded.
                return getAdminChargeApps(parentID);
            }
            Iterator<DynamicObject> iterator = appCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject appRow = iterator.next();
                String appID = appRow.getString("app_id");
                appIDs.add(appID);
            }
        }
        return appIDs;
    }

    /*
     * 递归遍历上级管理员查询权限
     */
    private List<String> getAdminChargeApps(String adminID) {
        List<String> appIDs = new ArrayList<>();
        DynamicObject admin = null;
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin",
                    new QFilter[] {new QFilter("id", "=", adminID)});
            if (admin == null) {
                return appIDs;
            }
        } catch (Exception e) {
            logger.error("查询ID为" + adminID + "的管理员失败", e);
            return appIDs;
        }
        Long adminUserId = admin.getLong("user_id");
        if (isAdminUser(adminUserId, "10")) {
            DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
            if (allBizApps == null || allBizApps.isEmpty()) {
                return appIDs;
            }
            Iterator<DynamicObject> iterator = allBizApps.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                String appID = dynamicObject.getString("id");
                appIDs.add(appID);
            }
            return appIDs;
        }
        DynamicObjectCollection appCollection = admin.getDynamicObjectCollection("entry_app");
        if (appCollection == null || appCollection.isEmpty()) {
            String parentID = admin.getString("parent_id");
            return getAdminChargeApps(parentID);
        } else {
            Iterator<DynamicObject> iterator = appCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject appRow = iterator.next();
                String appID = appRow.getString("app_id");
                appIDs.add(appID);
            }
        }
        return appIDs;
    }

    /**
     * 更新管理员管理的组织
     *
     * @param parentOrgId 上级组织ID
     * @param forUpdateOrgIds 待更新的组织ID
     * @param ifAdd true:增加;false:删除
     * @return true: 成功,false: 失败
     */
    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd) {
        // Defaults the org view to "15".
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", ifAdd);
    }

    /**
     * 更新管理员管理的组织
     *
     * @param parentOrgId 上级组织ID
     * @param forUpdateOrgIds 待更新的组织ID
     * @param orgViewType 组织视图类型
     * @param ifAdd true:增加;false:删除
     * @return true: 成功,false: 失败
     */
    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, orgViewType, ifAdd);
    }


}
