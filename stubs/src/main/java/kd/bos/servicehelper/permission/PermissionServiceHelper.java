// Stand-in for the platform: the permission facade; each call goes to the registered permission service.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;

public class PermissionServiceHelper {

    private static PermissionService service() {
        PermissionService s = ServiceFactory.getService(PermissionService.class);
        if (s == null) {
            throw new IllegalStateException("service not registered: " + PermissionService.class.getName());
        }
        return s;
    }

    /** The orgs the administrator manages. */
    @SuppressWarnings("unchecked")
    public static List<Long> getAdminChargeOrgs(Long adminUserId) {
        return (List<Long>) kd.bos.host.Services.invoke(service(), "getAdminChargeOrgs", new Object[] {adminUserId});
    }

    /** The orgs of the view the administrator manages. */
    /** The orgs the administrator is in charge of in the org view type. */
    public static HasPermOrgResult getAdminChargeOrg(long adminUserId, String orgViewType) {
        return getAdminChargeOrg(Long.valueOf(adminUserId), orgViewType, false);
    }

    public static HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        return (HasPermOrgResult) kd.bos.host.Services.invoke(service(), "getAdminChargeOrg", new Object[] {adminUserId, orgViewType, mustQueryAll});
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return (Boolean) kd.bos.host.Services.invoke(service(), "hasSpecificPerm", new Object[] {userId, appId, entityNum, permItemId});
    }

    /** The users the administrator manages. */
    @SuppressWarnings("unchecked")
    public static List<Long> getAdminChargeUsers(long adminUserId) {
        return (List<Long>) kd.bos.host.Services.invoke(service(), "getAdminChargeUsers", new Object[] {adminUserId});
    }

    public static boolean isSuperUser(long userId) {
        return service().isSuperUser(userId);
    }

    public static boolean isAdminUser(long userId) {
        return service().isAdminUser(userId);
    }

    public static boolean isAdminUser(long userId, String type) {
        return service().isAdminUser(userId, type);
    }

    public static boolean isAdminUser(long userId, AdminType adminType) {
        return service().isAdminUser(userId, adminType);
    }

    public static AdminType getAdminType(long userId) {
        return service().getAdminType(userId);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return service().getUserHasPermOrgs(userId);
    }

    public static boolean clearAllCache() {
        return service().clearAllCache();
    }

    public static boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
            Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return service().roleAssignOrgUser(roleId, dimType, assignInfo, dimObjInfo, ifAdd, source, bizRoleId);
    }

    public static boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
            Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        return service().userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove);
    }

    public static boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
            Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
        return service().userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, source, bizRoleId);
    }

    public static boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
            Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
        return service().userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove, source, bizRoleId);
    }

    public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        return service().getAdminChargeUser(adminUserId, mustQueryAll);
    }

    public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(Long adminUserId) {
        return service().getAdminChargeUser(adminUserId, false);
    }

    /** The orgs of the org view type where the user holds the permission item on the entity of the app. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return service().getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
    }

    /** The orgs where the user holds the permission item on the entity of the app. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return (HasPermOrgResult) kd.bos.host.Services.invoke(service(), "getAllPermOrgs", new Object[] {userId, appId, entityNum, permItemId});
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return (Integer) kd.bos.host.Services.invoke(service(), "checkFunctionPermission", new Object[] {userId, orgId, entityNum, permItemId});
    }

    /** Whether the user has the permission item on the entity in the org (dimension type, e.g. DIM_ORG): 1 yes, 0 no. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return (Integer) kd.bos.host.Services.invoke(service(), "checkPermission", new Object[] {userId, dimType, dimId, appId, entityNum, permItemId});
    }

    public static int checkPermission(long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, dimType, dimId == null ? 0L : dimId.longValue(), appId, entityNum, permItemId);
    }

    /** The orgs where the user has the permission item on the entity. */
    @SuppressWarnings("unchecked")
    public static List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
        return (List<Long>) kd.bos.host.Services.invoke(service(), "getAllPermissionOrgs", new Object[] {userId, entityNum, permItemId});
    }

    /** The data rule filter of the user on the entity in those orgs, or null. */
    public static kd.bos.orm.query.QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        return (kd.bos.orm.query.QFilter) kd.bos.host.Services.invoke(service(), "getDataPermission", new Object[] {userId, appId, entityNum, orgIds});
    }

    /** Copies a user's permissions (own permissions, roles, forbidden functions) to other users. */
    public static void copyUserPermission(long sourceUserId, List<Long> targetUserIds, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm) {
        // the service copies to one user at a time
        for (Long target : targetUserIds) {
            kd.bos.host.Services.invoke(service(), "copyUserPermission", new Object[] {sourceUserId, target.longValue(), copyUserPerm, copyRole, copyDisFunPerm});
        }
    }

    /** Whether the user has the permission item of the app's entity in the org: 1 yes, 0 no. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return (Integer) kd.bos.host.Services.invoke(service(), "checkPermission", new Object[] {userId, orgId, appId, entityNum, permItemId});
    }

    /** The apps the admin is in charge of (the apps of the admin's group). */
    @SuppressWarnings("unchecked")
    public static List<String> getAdminChargeApps(Long adminUserId) {
        return (List<String>) kd.bos.host.Services.invoke(service(), "getAdminChargeApps", new Object[] {adminUserId});
    }

    public static boolean roleAssignDataRules(String roleId, kd.bos.permission.model.DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {
        return (Boolean) kd.bos.host.Services.invoke(service(), "roleAssignDataRules", new Object[] {roleId, dataRulesInfo, assignMode, processInfo});
    }

    public static kd.bos.permission.model.DataRulesInfo queryRoleDatatRules(String roleId) {
        return (kd.bos.permission.model.DataRulesInfo) kd.bos.host.Services.invoke(service(), "queryRoleDatatRules", new Object[] {roleId});
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getAppEntityByRoleSet(java.util.Set<String> roleIdSet) {
        return (Map<String, List<String>>) kd.bos.host.Services.invoke(service(), "getAppEntityByRoleSet", new Object[] {roleIdSet});
    }

    /** The apps the user may use. */
    @SuppressWarnings("unchecked")
    public static List<String> getUserBizApps(Long userId) {
        return (List<String>) kd.bos.host.Services.invoke(service(), "getUserBizApps", new Object[] {userId});
    }

    /** Whether the old admin model is on: the switch perm_oldadminenable (id 1), on when never set. */
    public static boolean hasEnableOldAdmin() {
        kd.bos.dataentity.entity.DynamicObject d = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(Long.valueOf(1L), "perm_oldadminenable");
        return d == null || d.getBoolean("enable_admin");
    }

    /** Copies a user's permissions (own, roles, business roles, forbidden functions) to one user; licence messages go to licErrorMsg. */
    public static void copyUserPermission(long sourceUserId, Long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licErrorMsg) {
        kd.bos.host.Services.invoke(service(), "copyUserPermission", new Object[] {sourceUserId, targetUserId.longValue(), copyUserPerm, copyRole, copyBizRole, copyDisFunPerm, licErrorMsg});
    }

    /** Clears the users' permissions; false with the reason in errorInfo when it fails. */
    public static boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
        return (Boolean) kd.bos.host.Services.invoke(service(), "deleteUserPermission", new Object[] {userIds, errorInfo});
    }

    /** Whether the user has the permission item of the app's form in the current org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return checkPermission(Long.valueOf(userId), kd.bos.context.RequestContext.get().getOrgId(), appId, entityNum, permItemId) == 1;
    }
}
