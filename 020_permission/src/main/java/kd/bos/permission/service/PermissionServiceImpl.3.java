package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Each public method with logic opens a trace span under "Permission" and tags it with its inputs,
 * then delegates to caches, PermCommonUtil or the duplicators.
 */
public class PermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

    /**
     * 是否已绑定功能点公共API
     */
    @Override
    public boolean hasBindingFunctionPerm(String formNum){
        return PermCommonUtil.hasBindingFunctionPerm(formNum);
    }

    /**
     * 是否已绑定功能点公共API
     */
    @Override
    public boolean hasBindingFunctionPerm(String formNum, String permItemId){
        return PermCommonUtil.hasBindingFunctionPerm(formNum,permItemId);
    }

    /**
     * 指定实体是否绑定查看权限
     */
    @Override
    public boolean isBindingViewPerm(String entityNum){
        try(TraceSpan span= Tracer.create("Permission","isBindingViewPerm")){
            span.addTag("entityNum",entityNum);
            return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47150e89000000ac");
        }
    }

    /**
     * 复制用户权限
     */
    @Override
    @Deprecated
    public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm) {
        copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, copyDisFunPerm, null);
    }

    /**
     * 复制用户权限
     */
    @Override
    @Deprecated
    public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm, StringBuilder licErrorMsg){
        try(TraceSpan span= Tracer.create("Permission","copyUserPermission")) {
            span.addTag("sourceUserId",String.valueOf(sourceUserId));
            span.addTag("targetUserId", String.valueOf(targetUserId));
            span.addTag("copyUserPerm", String.valueOf(copyUserPerm));
            span.addTag("copyRole", String.valueOf(copyRole));
            span.addTag("copyDisFunPerm", String.valueOf(copyDisFunPerm));
            if(licErrorMsg!=null){
                span.addTag("copyDisFunPerm", licErrorMsg.toString());
            }else{
                span.addTag("copyDisFunPerm", "");
            }
            // The assert runs only when the JVM has assertions enabled. Otherwise non-positive ids
            // reach the duplicators unchecked.
            assert sourceUserId > 0 && targetUserId > 0;

            if (copyUserPerm) {
                UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
                String errorMsg = copyUserLicence(sourceUserId, targetUserId);
                if(errorMsg != null && licErrorMsg != null && licErrorMsg.length() == 0){
                    licErrorMsg.append(errorMsg);
                }
                FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
                DataPermission.copyUserDataPerm(sourceUserId, targetUserId);
            }
            if (copyRole) {
                UserRoleDuplicator.copy(sourceUserId, targetUserId);
                Set<String> roles = getRolesByUser(sourceUserId);//复制的角色集合
                Map<String,List<String>> appEntityMap = getAppEntityByRoleSet(roles);
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);//设置角色对应的license
            }
            if (copyDisFunPerm) {
                DataSet sourceUserPermDataSet = UserDisFunPermDuplicator.queryUserPerm(sourceUserId, true);
                DataSet targetUserPermDataSet = UserDisFunPermDuplicator.queryUserPerm(targetUserId, false);
                List<Map> differenceDataSet = UserDisFunPermDuplicator.doCompare(sourceUserPermDataSet, targetUserPermDataSet);
                UserDisFunPermDuplicator.updateTargetUserPerm(differenceDataSet, targetUserId);
            }
            /** 清理缓存 */
            UserHasPermDimObjCache.removeCache(targetUserId);
        }
    }

    /**
     * 复制用户权限（感知“用户与角色关系”，“用户与业务角色关系”的拷贝）
     */
    @Override
    public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm,
                                   boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licErrorMsg) {
        try(TraceSpan span= Tracer.create("Permission","copyUserPermission")) {
            span.addTag("sourceUserId",String.valueOf(sourceUserId));
            span.addTag("targetUserId", String.valueOf(targetUserId));
            span.addTag("copyUserPerm", String.valueOf(copyUserPerm));
            span.addTag("copyRole", String.valueOf(copyRole));
            span.addTag("copyBizRole", String.valueOf(copyBizRole));
            span.addTag("copyDisFunPerm", String.valueOf(copyDisFunPerm));
            if(licErrorMsg!=null){
                span.addTag("copyDisFunPerm", licErrorMsg.toString());
            }else{
                span.addTag("copyDisFunPerm", "");
            }
            assert sourceUserId > 0 && targetUserId > 0;

            // 复制直接权限
            if (copyUserPerm) {
                UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
                // The licence step reads the source user's permission detail rather than the
                // copied rows, so its result does not depend on the copy above.
                String errorMsg = copyUserLicence(sourceUserId, targetUserId);
                // Only the first licence error survives: the message is appended only when the
                // caller passed a buffer and it is still empty, so later failures never overwrite
                // or join it.
                if(errorMsg != null && licErrorMsg != null && licErrorMsg.length() == 0){
                    licErrorMsg.append(errorMsg);
                }
                FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
                DataPermission.copyUserDataPerm(sourceUserId, targetUserId);
            }
            // 复制 “用户与角色关系”
            if (copyRole) {
                UserRoleDuplicator.copy(sourceUserId, targetUserId);

                // 复制 “用户与业务角色关系”
                // 设置角色对应的license
                if(copyBizRole){
                    UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
                    // 复制包含业务角色
                    Set<String> roles = getRolesByUser(sourceUserId);
                    Map<String, List<String>> appEntityMap = getAppEntityByRoleSet(roles);
                    LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
                }
                // 复制不包含业务角色
                else{
                    // Without copyBizRole the role set comes from RoleCache with the flags (true,
                    // false). The business-role-only branch below uses (false, true), so each
                    // branch licenses only the roles it copied.
                    Set<String> roles = RoleCache.getRolesByUserId(sourceUserId, null,null,true,false);
                    Map<String, List<String>> appEntityMap = getAppEntityByRoleSet(roles);
                    LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
                }
            }

            // 复制 “用户与业务角色关系”
            // 设置角色对应的license
            else if (copyBizRole){
                UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
                // 复制包含业务角色
                Set<String> roles = RoleCache.getRolesByUserId(sourceUserId, null,null,false,true);
                Map<String, List<String>> appEntityMap = getAppEntityByRoleSet(roles);
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
            }

            // 复制单据状态直接分配的权限
            if (copyDisFunPerm) {
                DataSet sourceUserPermDataSet = UserDisFunPermDuplicator.queryUserPerm(sourceUserId, true);
                DataSet targetUserPermDataSet = UserDisFunPermDuplicator.queryUserPerm(targetUserId, false);
                List<Map> differenceDataSet = UserDisFunPermDuplicator.doCompare(sourceUserPermDataSet, targetUserPermDataSet);
                UserDisFunPermDuplicator.updateTargetUserPerm(differenceDataSet, targetUserId);
            }

            /* 清理缓存 */
            //用户有权限的机构、实体、应用、菜单
            UserHasPermDimObjCache.removeCache(targetUserId);
            UserAppCache.removeCache(targetUserId);
            UserMenuCache.removeCache(targetUserId);
            //字段控制、数据权限、功能点规则、单据状态控制缓存
            FieldPermissionCache.removeAllCache();
            DataPermissionCache.removeAllCache();
            DataRuleCache.removeAllCache();
            OperationRuleObjCache.removeAllCache();
            //清理用户角色缓存
            CacheMrg.clearCache(CacheMrg.getType4UserRole());
            // 清理单据状态权限缓存
            CacheMrg.clearCache(CacheMrg.getType4DisFunPerm());
        }
    }

    /**
     * 复制License
     */
    private String copyUserLicence(Long sourceUserId, Long targetUserId){
        String Message = null;
        // 查询源用户的权限明细
        Map<String, Map<String, List<String>>> userPermDetail = PermCommonUtil.getUserPermDetailByUser(sourceUserId);
        Map<String, List<String>> appEntityMap = new HashMap<>(200);
        // Turns the source user's app -> entity -> permission items detail into app -> entity
        // list, dropping the item lists. For example {a1: {e1: [p1], e2: [p2, p3]}} becomes {a1:
        // [e1, e2]}.
        for(Map.Entry<String, Map<String, List<String>>> entry : userPermDetail.entrySet()){
            String appId = entry.getKey();
            Map<String, List<String>> entityPermitemMap = entry.getValue();
            Set<String> keySet = entityPermitemMap.keySet();
            List<String> entityList = new ArrayList<>(keySet);
            appEntityMap.put(appId, entityList);
        }
        Map<String, Object> licAssignResult = LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
        Object object = licAssignResult.get("success");
        // Boolean.parseBoolean counts only "true" (any case) as success, so any other value in
        // "success" is a failure and "msg" is read. The map must hold a "success" entry, and a
        // "msg" entry when it fails.
        if(!Boolean.parseBoolean(object.toString())){
            Message = licAssignResult.get("msg").toString();
        }
        return Message;
    }
    /**
     * 用户所属的应用范围
     */
    @Override
    public List<String> getUserBizApps(Long userId) {
        try(TraceSpan span= Tracer.create("Permission","getUserBizApps")){
            span.addTag("userId",String.valueOf(userId));
            List<String> bizAppIdList = UserAppCache.getCache(userId);

            return bizAppIdList;
        }
    }

    /**
     * 验证用户是否在传入的业务应用范围内。
     */
    @Override
    public Boolean checkUserBizApp(Long userId, String bizAppId) {
        logger.info("[checkUserBizApp]入参：userID = " + userId + ", bizAppId = " + bizAppId);

        try(TraceSpan span= Tracer.create("Permission","checkUserBizApp")){
            span.addTag("userId",String.valueOf(userId));
            span.addTag("bizAppID",bizAppId);

            // Super users pass before any mapping or cache lookups.
            if(SuperUserCache.isSuperUser(userId)){
                return Boolean.TRUE;
            }

            // 扩展应用ID和原始ID映射
            Map< String, String> extAppAndOrgnlAppRel = PermCommonUtil.getExtAppAndOrgnlAppRel(bizAppId);
            // Extension app ids are mapped back to their original app id before any lookup. If the
            // map has no entry for bizAppId, originAppId is null and the contains checks decide
            // the result on null.
            String originAppId = extAppAndOrgnlAppRel.get(bizAppId);

            if(isAdminUser(userId)){
                List<String> hasPermAppIds = AdminPermCache.getHasPermAppIds(userId);
                boolean isHasPermApp = hasPermAppIds.contains(originAppId);
                // 类型为"10"的管理员，直接返回是否有该应用权限
                if(isAdminUser(userId, "10")){
                    return isHasPermApp;
                }
                // 有该应用权限则直接返回true
                else if(isHasPermApp){
                    return Boolean.TRUE;
                }
            }

            List<String> bizAppIdList = getUserBizApps(userId);
            // getUserBizApps may return null, which counts as having no apps.
            if (bizAppIdList != null && bizAppIdList.contains(originAppId)){
                return Boolean.TRUE;
            }

            logger.info("[checkUserBizApp]用户（" + userId + " ）无应用（" + bizAppId + "）的权限");
            return Boolean.FALSE;
        }
    }

    /**
     * 判断是否为超级管理员
     */
    @Override
    public boolean isSuperUser(long userId){
        return PermCommonUtil.isSuperUser(userId);
    }

    /*
     * 判断给定用户是否为管理员
     */
    @Override
    public boolean isAdminUser(long userId) {
        // Passes "" so the type-free cache check is used.
        return isAdminUser(userId, "");
    }

    /*
     * 判断给定用户是否为管理员
     */
    @Override
    public boolean isAdminUser(long userId, String type) {
        try(TraceSpan span= Tracer.create("Permission","isAdminUser")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("type", type);

            boolean isAdminUser = false;
            String key = Long.toString(userId);
            // An empty or null type means any admin type matches. A non-empty type must match that
            // type.
            if (StringUtils.isEmpty(type)) {
                isAdminUser = AdminUserCache.isAdminUser(key);
            } else {
                isAdminUser = AdminUserCache.isAdminUser(key, type);
            }
            return isAdminUser;
        }
    }

    /*
     * 判断给定用户是否为管理员
     */
    @Override
    public boolean isAdminUser(long userId, AdminType adminType) {
        try(TraceSpan span= Tracer.create("Permission","isAdminUser")) {
            span.addTag("userId", String.valueOf(userId));
            String adminTypeStr = null;
            if(adminType != null){
                adminTypeStr = adminType.toString();
            }else{
                adminTypeStr = "";
            }
            span.addTag("adminType", adminTypeStr);

            boolean isAdminUser = false;
            String key = Long.toString(userId);
            // A null adminType means any admin type. The span tag records "" for it so the tag is
            // never null.
            if (adminType == null) {
                isAdminUser = AdminUserCache.isAdminUser(key);
            } else {
                isAdminUser = AdminUserCache.isAdminUser(key, adminType);
            }
            return isAdminUser;
        }
    }

    /*
     * 根据给定用户ID查询该用户的管理员类型
     */
    @Override
    public AdminType getAdminType(long userId) {
        try(TraceSpan span= Tracer.create("Permission","getAdminType")){
            span.addTag("userId",String.valueOf(userId));
            return AdminUserCache.getAdminType(Long.toString(userId));
        }
    }

    /**
     * @deprecated
     * 获取某个实体所有权限项对应的控制规则
     */
    @Override
    @Deprecated
    public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum) {
        try(TraceSpan span= Tracer.create("Permission","getAllFieldControlRule_deprecated")){
            span.addTag("userId",String.valueOf(pUserId));
            span.addTag("entityNum", entityNum);
            // This variant passes "" as the app id straight through, skipping the app id
            // normalisation the three-argument overload does.
            Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, "", entityNum);
            return fcrMap;
        }
    }

    /**
     * @deprecated
     * 用户在某个应用下，某个实体下所有权限项对应的控制规则。
     * eg: 用户id,应用编码,实体编码
     */
    @Override
    @Deprecated
    public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
        try(TraceSpan span= Tracer.create("Permission","getAllFieldControlRule")){
            span.addTag("userId",String.valueOf(pUserId));
            span.addTag("appId", pAppId);
            span.addTag("entityNum", pEntityNum);
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            //获取权限校验的appid
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId,pEntityNum);
            Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, checkPermAppId, pEntityNum);
            return fcrMap;
        }
    }

    /**
     * 用户在某个应用下，某个实体下所有字段的权限校验
     * appId支持传编码或主键，出现异常时返回空的控制规则
     * eg: 用户id,应用编码,实体编码
     */
    @Override
    public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        // The outer try also covers creating the span, so any exception, even from tracing, is
        // logged and turned into an empty FieldControlRules. Callers never see it thrown.
        try {
            try (TraceSpan span = Tracer.create("Permission", "getFieldControlRules")) {
                span.addTag("userId", String.valueOf(pUserId));
                span.addTag("appId", pAppId);
                span.addTag("entityNum", pEntityNum);
                // The app id may arrive as a code or a primary key. It is normalised first because
                // getCheckPermAppId takes the normalised id.
                pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
                //获取权限校验的appid
                String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
                FieldControlRules fieldControlRules = FieldPermission.getFieldControlRules(pUserId, checkPermAppId, pEntityNum);
                return fieldControlRules;
            }
        } catch(Exception e){
            logger.error("[getFieldControlRules]获取用户字段权限配置异常", e);
            return new FieldControlRules();
        }
    }

    /**
     * 检查用户是否为ID为10的内置用户
     *
     * @param userId 用户ID
     * @return 是否为该内置用户
     */
    private boolean isCosmicUser(Long userId){
        // Matches only the exact Long value 10, and a null userId throws.
        return userId.equals(10L) ;
    }

    /**
     * 获取给定应用下的没有权限的菜单
     * @param userId
     * @param appId
     */
    @Override
    public List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId){
        try(TraceSpan span= Tracer.create("Permission","getAllNoPermMenuIdsByAppId")){
            span.addTag("userId",String.valueOf(userId));
            span.addTag("appId", appId);
            List<String> menuIdList = UserMenuCache.getCache(userId, appId);
            return menuIdList;
        }
    }

    /**
     * 分配角色关系，默认机构为组织维度。
     * @param roleId 角色id
     * @param assignInfo 待分配的用户，key为分配上的机构id，value为对应的用户id列表
     * @param orgInfo 被分配的机构信息，key为待分配的机构ID，value为对应的是否包含下级机构标识
     * @param ifAdd 是否累加
     */
    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo,
        Map<Long, Boolean> orgInfo, boolean ifAdd){
        // Defaults the dimension type to "bos_org".
        return roleAssignOrgUser(roleId, "bos_org", assignInfo, orgInfo, ifAdd);
    }

    /**
     * 分配角色关系，指定维度分配用户
     * @param roleId 角色ID
     * @param dimType 被分配的维度类型，标准维度为bos_org
     * @param assignInfo 待分配的用户，key为分配上的维度ID，value为对应的用户ID列表
     * @param dimObjInfo 待分配的维度信息，key为维度ID，value为对应的是否包含下级维度标识
     * @param ifAdd 是否新增false-解绑
     * @return true-执行成功
     */
    @Override
    public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
                                     Map<Long, Boolean> dimObjInfo, boolean ifAdd){
        // ifAdd true binds users to the role, and dimObjInfo is used only then. Otherwise the
        // listed users are unbound and dimObjInfo is ignored.
        if(ifAdd){
            return this.roleBundleOrgUser(roleId, dimType, assignInfo, dimObjInfo);
        }else{
            return this.roleUnbundleOrgUser(roleId, dimType, assignInfo);
        }
    }

    /**
     * 分配角色关系，指定维度分配用户
     * @param roleId 角色ID
     * @param assignInfo 待分配的用户，key为分配上的维度ID，value为用户信息数组列表，数组首元素为用户ID
     * @param dimType 被分配的维度类型，标准维度为bos_org
     * @param dimObjInfo 待分配的维度信息，key为维度ID，value为对应的是否包含下级维度标识
     * @param ifAdd 是否新增false-解绑
     * @return true-执行成功
     */
    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo,
                                     String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd){
        if(ifAdd){
            return this.roleBundleOrgUser(roleId, assignInfo, dimType, dimObjInfo);
        }else {
            // Reshapes dimension -> user info arrays into dimension -> user ids, the form
            // roleUnbundleOrgUser takes. For example {5: [[7L, x], [9L, y]]} becomes {5: [7L,
            // 9L]}.
            Map<Long, List<Long>> newAssignInfo = new HashMap<>(assignInfo.size());
            for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                Long orgId = entry.getKey();
                List<Object[]> userInfos = entry.getValue();
                ArrayList<Long> list = new ArrayList<>(8);
                for (Object[] userInfo :userInfos){
                    // When unbinding, only the first element of each array is used and it must be
                    // a Long, or the cast throws. Binding passes the full arrays unchanged.
                    list.add((Long) userInfo[0]);
                }
                newAssignInfo.put(orgId, list);
            }
            return this.roleUnbundleOrgUser(roleId, dimType, newAssignInfo);
        }

    }

}
