// Stand-in for the platform: the permission service contract; the project's permission service implements it and the host reaches it by its registration.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.model.User;
import kd.bos.permission.model.UserDirectAssginMenuInfo;

public interface PermissionService {
    boolean isSuperUser(long userId);

    boolean isAdminUser(long userId);

    boolean isAdminUser(long userId, String type);

    boolean isAdminUser(long userId, AdminType adminType);

    AdminType getAdminType(long userId);

    HasPermOrgResult getUserHasPermOrgs(long userId);

    boolean clearAllCache();

    boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
            Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
            Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub,
            String source, Long bizRoleId);

    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
            Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll);

    @Deprecated
    boolean hasSpecificPerm(long userId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);

    @Deprecated
    boolean hasNewPermission(long userId, String entityNum);

    boolean hasNewPermission(long userId, String appId, String entityNum);

    @Deprecated
    boolean hasViewPermission(long userId, String entityNum);

    boolean hasViewPermission(long userId, String appId, String entityNum);

    DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityNum, String permItemId, String fieldKey);

    @Deprecated
    List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId);

    @Deprecated
    HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId);

    @Deprecated
    List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean mustQuery);

    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId);

    @Deprecated
    int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId);

    int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId);

    int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum, String permItemId);

    @Deprecated
    int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType);

    @Deprecated
    DataRule getOperationRule(String entityNum, String operationKey);

    DataRule getOperationRule(String appId, String entityNum, String operationKey);

    @Deprecated
    DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum, String permItemId);

    @Deprecated
    FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum);

    FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum);

    List<Long> getUserOrgs(long userId);

    boolean isBindingAddNewPerm(String entityNum);

    boolean hasBindingFunctionPerm(String formNum);

    boolean hasBindingFunctionPerm(String formNum, String permItemId);

    boolean isBindingViewPerm(String entityNum);

    @Deprecated
    void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm);

    @Deprecated
    void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm, StringBuilder licErrorMsg);

    void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licErrorMsg);

    List<String> getUserBizApps(Long userId);

    Boolean checkUserBizApp(Long userId, String bizAppId);

    @Deprecated
    Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum);

    @Deprecated
    Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum);

    FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum);

    List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId);

    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    @Deprecated
    boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    @Deprecated
    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    void modifyUserAsOrgAdmin(List<AdminParam> paramList);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub);

    String getUsableEntitiesInfo(Long userId);

    @Deprecated
    FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum);

    FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum);

    QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum);

    QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds);

    QFilter getDataPermWithOrg(long userId, String appId, String entityNum,Map<String, Object> customParam);

    QFilter getDataPermWithOrg(long userId, String appId, String entityNum);

    Set<Long> getAppUser(String appId);

    Set<String> getRolesByUser(Long userId);

    Map<Long,Set<String>> getOrgRolesByUser(Long userId);

    RoleInfo getRoleInfos(String roleId);

    boolean clearAllUserAppCache();

    boolean createUser(User user,StringBuilder errorInfo);

    boolean createBizpartner(Bizpartner bizpartner,StringBuilder errorInfo);

    boolean createBizpartnerUser(BizpartnerUser bizpartner_user,StringBuilder errorInfo);

    boolean modifyUser(User user, StringBuilder errorInfo);

    boolean modifyBizpartner(Bizpartner bizpartner,StringBuilder errorInfo);

    boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo);

    boolean saveEntityAppRelation(Map<String,java.util.List<String>> entityAppMap,StringBuilder errorInfo);

    boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo);

    boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo);

    @Deprecated
    boolean deleteUser(List<Long> ids, StringBuilder errorInfo);

    User queryUser(Long id, StringBuilder errorInfo);

    Bizpartner queryBizpartner(Long id, StringBuilder errorInfo);

    BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo);

    @Deprecated
    boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String,List<String>>> appEntityPermItemMap, boolean addOrRemove,String source,Long bizRoleId);

    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);

    Map<String,List<String>> getAppEntityByRoleSet(Set<String> roleIdSet);

    Set<String> getRoles(final Long pUserId,final Long pOrgId);

    @Deprecated
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);

    List<Long> getAdminChargeOrgs(Long adminUserId);

    HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll);

    List<Long> getAdminChargeUsers(Long adminId);

    List<String> getAdminChargeApps(Long adminUserId);

    boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd);

    boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd);

    HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll);

    HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType);

    List<Long> getUserBeyondChargeOrg(long adminId);

    List<Long> getUsersByRoleID(String roleId);

    List<Long> getUsersByRoleNum(String roleNum);

    @Deprecated
    DataRule getOperationRule(String appId, String entityNum, String operationKey, Long orgId);

    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId);

    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId);

    AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId);

    boolean newRole(RoleInfo roleInfo, StringBuilder processInfo);

    boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo);

    boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo);

    RoleInfo[] queryRoles(QFilter q);

    boolean roleAssignFuncPerm(String roleId, Map<String,Map<String,List<String>>> appEntityPermItemMap, boolean addOrRemove, StringBuilder processInfo);

    boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo);

    boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo);

    boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo);

    DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo);

    @Deprecated
    DataRulesInfo queryUserDatatRules(Long userId);

    AssignDataRulesInfo queryUserDataRules(Long userId);

    DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType);

    DataRulesInfo queryRoleDatatRules(String roleId);

    @Deprecated
    boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo);

    boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignMode, StringBuilder processInfo);

    boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo);

    QFilter getDataRule(long userId, String appId, String entityNum, String permItemId);

    QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds);

    boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters);

    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, Map<String, Object> customParam);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, List<Long> dimObjIds);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam);

    String getPermCtrlTypeNameByNumber(String number);

    String getPermItemNameById(String id);

    String getPermItemNameByNumber(String number);

    boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long viewScheme);

    boolean setOrgFuncAndViewScheme(String appId, Long viewScheme);

    boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long orgFunc, Long viewScheme);

    boolean setOrgFuncAndViewScheme(String appId, Long orgFunc, Long viewScheme);

    Long queryViewSchemeCfg(String appId, String entityNum);

    Long queryViewSchemeCfg(String appId);

    boolean deleteViewSchemeCfg(String appId, String entityNum);

    boolean deleteViewSchemeCfg(String appId);

    Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId);

    Set<String> getAppBlackSet(Long userId);

    boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo);

    List<Long> getUserBizRoles(Long pUserID);

    boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey);

    List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey);

    boolean isEnableValidateTime();

    boolean isEnableSingleBizRole();

    int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId, boolean appointOrg);

    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam);

    @Deprecated
    boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo);

    @Deprecated
    QFilter getUserOverAllDataRule(Long userId, String entityNum);

    @Deprecated
    Map<String, QFilter> getUserOverAllDataRule(Long userId);

    @Deprecated
    QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum);

    boolean hasEnableOldAdmin();
}
