package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.query.UserDirectAssignPermQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Permission service implementation: user org and dimension-object lookups, operation and data
 * rule queries and matching, permission item and control type name lookups, and saving of custom
 * view schemes.
 */
public class PermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

    /**
     * 在获取用户有权限的业务单元时，如果该用户有所有业务单元权限，则返回所有业务单元
     * @param userId 当前需要查询的用户id
     * @param mustQueryAll 是否需要查询所有组织，若此参数为false,则退化为{@link #getUserHasPermOrgs(long)}
     */
    @Override
    public HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll) {
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        // The full business unit list is queried only when the caller asks for it and the user has
        // all-org permission. Otherwise the flag and the cached object list are returned as they
        // are.
        if (mustQueryAll && userHasPermDimObjs.hasAllDimObjPerm()) {
            // 有所有业务单元数据权限时，查询所有业务单元
            List<Long> org = OrgUnitServiceHelper.getAllOrg("15");
            return new HasPermOrgResultImpl(true, org);
        }
        return new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
    }

    @Override
    public HasPermOrgResult getUserHasPermOrgs(long userId) {
        // This stays null when the cache gives no result, so callers must handle a null return.
        HasPermOrgResult result = null;
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        if (userHasPermDimObjs != null) {
            result = new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(),
                    userHasPermDimObjs.getHasPermDimObjs());
        }
        return result;
    }

    @Override
    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        try (TraceSpan span = Tracer.create("Permission", "getUserHasPermDimObjs")) {
            span.addTag("userId", String.valueOf(userId));
            // String.valueOf turns a null dimType into the tag text "null" rather than failing.
            span.addTag("dimType", String.valueOf(dimType));
            return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, dimType);
        }
    }

    @Override
    public List<Long> getUserBeyondChargeOrg(long adminId) {
        // When the old admin mode is off, the extra users come from AdminPermCache and perm_admin
        // is not read.
        if (!PermCommonUtil.hasEnableOldAdmin()) {
            return AdminPermCache.getAdminExtraUser(adminId);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("perm_admin",
            "entryentity,entryentity.admin_exception_user", new QFilter[] {new QFilter("user", "=", adminId)});
        // A missing admin record or an empty entry list yields an empty mutable list, not null.
        if (dynamicObject == null) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (Utils.isListEmpty(collection)) {
            return new ArrayList<>(0);
        }
        List<Long> exUserIds = new ArrayList<>(collection.size());
        for (DynamicObject otherManagerUser : collection) {
            // The primary key of each entry's exception user is parsed from its string form into a
            // long.
            exUserIds.add(
                Long.parseLong(otherManagerUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
        }
        return exUserIds;
    }

    @Override
    public List<Long> getUsersByRoleID(String roleId) {
        return UserRoleCache.getUsersByRoleId(roleId);
    }

    @Override
    public List<Long> getUsersByRoleNum(String roleNum) {
        return UserRoleCache.getUsersByRoleNum(roleNum);
    }

    /**
     * 不支持根据业务单元进行判断
     */
    @Override
    @Deprecated
    public DataRule getOperationRule(String appId, String entityNum, String operationKey, Long orgId) {
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            // orgId may be null; String.valueOf records it as "null".
            span.addTag("orgId", String.valueOf(orgId));
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            // The form number is swapped for its entity type id only after checkPermAppId has been
            // worked out, so the app lookup still sees the form number. Moving this line above it
            // would change which app is used.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            // The user is null and the last flag is false, and the result is cast to DataRule. The
            // QFilter variants pass true and cast to QFilter, so the flag and the cast must be
            // changed together. The orgId only reaches the trace tag and has no effect on the
            // rule.
            return (DataRule)OperationRuleObjCache
                .queryOperationRule(null, checkPermAppId, entityNum, operationKey, new StringBuilder(), false);
        }
    }

    /**
     * @deprecated 不支持根据业务单元进行判断
     */
    @Override
    @Deprecated
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId) {
        return getOperationRuleFilter(appId, entityNum, operationKey, orgId, null);
    }

    @Override
    @Deprecated
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId,
        StringBuilder sbNotMatchTips) {
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            span.addTag("orgId", String.valueOf(orgId));
            // The user comes from the current request context, and the id must be a numeric string
            // or parseLong throws NumberFormatException.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 此处使用单据对应的应用编号计算权限信息
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            // The order matters here as well: checkPermAppId is taken from the form number before
            // entityNum is replaced by the entity type id.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            return (QFilter)OperationRuleObjCache
                .queryOperationRule(userId, checkPermAppId, entityNum, operationKey, sbNotMatchTips, true);
        }
    }

    @Override
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey,
        StringBuilder sbNotMatchTips) {
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 此处使用单据对应的应用编号计算权限信息
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            return (QFilter)OperationRuleObjCache
                .queryOperationRule(userId, checkPermAppId, entityNum, operationKey, sbNotMatchTips, true);
        }
    }

    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey,
        StringBuilder sbNotMatchTips) {
        // This passes a null user id, while the deprecated overload reads the user from the
        // current request.
        return getOperationRuleFilter(null, appId, entityNum, operationKey, sbNotMatchTips);
    }

    @Override
    public UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        return UserDirectAssignPermQuery.getUserDirectAssignedMenuInfo(userId);
    }

    @Override
    public AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        return UserDirectAssignPermQuery.getUserDirectAssignableMenuInfo(userId);
    }

    /**
     * 新建角色
     */
    @Override
    public boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return RoleCache.newRole(roleInfo, processInfo);
    }

    /**
     * 修改角色信息
     */
    @Override
    public boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return RoleCache.modifyRole(roleInfo, processInfo);
    }

    /**
     * 删除角色
     */
    @Override
    public boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return RoleCache.deleteRole(roleInfo, processInfo);
    }

    /**
     * 按条件查询角色
     */
    @Override
    public RoleInfo[] queryRoles(QFilter q) {
        return RoleCache.queryRoles(q);
    }

    /**
     * 为角色分配功能权限; Map入参格式:Map<"appId",Map<"entityId",List<"permItemId">>>
     */
    @Override
    public boolean roleAssignFuncPerm(String roleId,
        Map<String,Map<String,List<String>>> appEntityPermItemMap,
        boolean addOrRemove, StringBuilder processInfo) {
        return RoleCache.roleAssignFuncPerm(roleId, appEntityPermItemMap, addOrRemove, processInfo);
    }

    /**
     * 新建一张数据规则
     */
    @Override
    public boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        return DataRuleCache.newDataRule(dataRuleInfo, processInfo);
    }

    /**
     * 删除数据规则
     */
    @Override
    public boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        return DataRuleCache.delDataRule(qfilter, processInfo);
    }

    /**
     * 修改数据规则
     */
    @Override
    public boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        return DataRuleCache.modifyDataRule(oldDataRuleId, dataRuleInfo, processInfo);
    }

    @Override
    public DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        return DataRuleCache.queryDataRule(qfilter, processInfo);
    }

    @Override
    @Deprecated
    public DataRulesInfo queryUserDatatRules(Long userId) {
        return DataRuleCache.queryUserDatatRules(userId);
    }

    @Override
    public AssignDataRulesInfo queryUserDataRules(Long userId) {
        return DataRuleCache.queryUserDataRules(userId);
    }

    @Override
    public DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType) {
        return DataRuleCache.queryUserDataRules(userId, dimObjId, dimType);
    }

    @Override
    public DataRulesInfo queryRoleDatatRules(String roleId) {
        return DataRuleCache.queryRoleDatatRules(roleId);
    }

    /**
     * 为用户直接分配数据规则
     * 
     * @param userId 用户id
     * @param dataRulesInfo 需要关联的数据规则
     * @param assignMode 分配方式
     * @param processInfo 返回一些中间提示信息
     */
    @Override
    @Deprecated
    public boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode,
        StringBuilder processInfo) {
        return DataRuleCache.userAssignDataRules(userId, dataRulesInfo, assignMode, processInfo);
    }

    @Override
    public boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignMode,
        StringBuilder processInfo) {
        return DataRuleCache.userAssignDataRules(userId, assignDataRulesInfo, assignMode, processInfo);
    }

    @Override
    public boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode,
        StringBuilder processInfo) {
        return DataRuleCache.roleAssignDataRules(roleId, dataRulesInfo, assignMode, processInfo);
    }

    @Override
    public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 此处使用实体实际所在的应用编号计算权限信息
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        // A new empty custom map is built for each call, so no custom parameters carry over
        // between calls.
        Map<String, Object> customMap = new HashMap<>(16);
        return DataRuleCache.getDataRule(userId, checkPermAppId, entityNum, permItemId, customMap);
    }

    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
        List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 此处使用实体实际所在的应用编号计算权限信息
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataRuleCache.getDataRuleForBdProp(userId, checkPermAppId, entityNum, propKey, permItemId, dimObjIds,
            needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * 获取无维度信息的数据规则过滤条件
     * 
     * @param userId 用户id
     * @param appId 应用Id
     * @param entityNum 实体编号
     * @param permItemId 权限项id
     * @param dimObjIds 维度值
     * @param customParam 需要传递的参数
     * @return 符合条件的过滤条件
     */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
        List<Long> dimObjIds, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 此处使用单据对应的应用编号计算权限信息
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        return DataRuleCache.getDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, dimObjIds,
            customParam);
    }

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
        List<Long> dimObjIds) {
        // An empty custom parameter map is supplied so the full overload always gets a non-null
        // map.
        return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, new HashMap<>());
    }

    /**
     *通过数据规则判断权限是否通过
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编号
     * @param permItemId 权限项id
     * @param qFilters 待判断的数据
     * @return true:有权限;false:无权限;
     */
    @Override
    public boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 此处使用实体实际所在的应用编号计算权限信息
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        // matchDataRule gets a fresh empty custom map, and only its per-row results are kept.
        Map<String, Object> customParam = new HashMap<>();
        Map<Object, Boolean> matchDataRule =
                DataRuleCache.matchDataRule(userId, checkPermAppId, entityNum, permItemId, qFilters, customParam);
        // A null or empty match map counts as having permission.
        if (CollectionUtils.isEmpty(matchDataRule)) {
            return true;
        }
        boolean finalResult = true;
        for (Boolean oneRowMatchResult : matchDataRule.values()) {
            // 所有行都匹配才算有权限；无结果的行视为不匹配
            finalResult = finalResult && Boolean.TRUE.equals(oneRowMatchResult);
        }
        return finalResult;
    }

    /**
     *通过数据规则判断权限是否通过,这个接口是给列表使用的
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编号
     * @param permItemId 权限项id
     * @param qFilters 待判断的数据
     * @param customParam 需要传递的参数
     * @return 每行数据是否有权限
     */
    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
        QFilter[] qFilters, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 此处使用实体实际所在的应用编号计算权限信息
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataRuleCache.matchDataRule(userId, checkPermAppId, entityNum, permItemId, qFilters, customParam);
    }

    /**
     * 按给定维度值匹配数据规则
     */
    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
        QFilter[] qFilters, List<Long> dimObjIds) {
        Map<String, Object> custParam = new HashMap<>(16);
        return matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, custParam);
    }

    /**
     * 按给定维度值匹配数据规则,可传递自定义参数
     */
    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
        QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam) {
        // Unlike matchDataRule, the appId goes to the cache as given, with no suspected-app-number
        // conversion or checkPermAppId step.
        Map<Object, Boolean> matchDataRule =
            DataRuleCache.matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, custParam);
        return matchDataRule;
    }

    @Override
    public String getPermCtrlTypeNameByNumber(String number) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
            "perm_ctrltype", "name",
            QFilter.of("number = ?", number).toArray());
        // No matching control type gives null and not an empty string.
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return null;
        }
        // The map is known to be non-empty at this point, so get() cannot throw. If several rows
        // match, the name comes from whichever entry the map yields first.
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    @Override
    public String getPermItemNameById(String id) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
            "perm_permitem", "name",
            QFilter.of("id = ?", id).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return null;
        }
        // get() is safe here because the empty case returned above. With several matches, the
        // map's iteration order decides which name is returned.
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    @Override
    public String getPermItemNameByNumber(String number) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
            "perm_permitem", "name",
            QFilter.of("number = ?", number).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return null;
        }
        // The map is non-empty at this point. The first entry in iteration order supplies the
        // name.
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    @Override
    public boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long viewScheme) {
        // A null orgFunc makes the main overload take the org function from the view scheme's
        // treetypeid.
        return setOrgFuncAndViewScheme(appId, entityNum, null, viewScheme);
    }

    @Override
    public boolean setOrgFuncAndViewScheme(String appId, Long viewScheme) {
        // A single space stands for "no business object", so the app-level scheme is stored and
        // looked up under bizobject " ". This overload and the one taking orgFunc therefore share
        // the same row for an app.
        return setOrgFuncAndViewScheme(appId, " ", null, viewScheme);
    }

    @Override
    public boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long orgFunc, Long viewScheme) {
        // An empty app id or a null view scheme is rejected before any query runs.
        if (StringUtils.isEmpty(appId) || viewScheme == null) {
            logger.error("应用id，视图方案id字段不能为空");
            return false;
        }
        // When no orgFunc is given it is looked up from the view scheme. If the scheme id matches
        // no row, orgFunc stays null and null is saved.
        if (orgFunc == null) {
            DynamicObjectCollection query = QueryServiceHelper.query("bos_org_viewschema", "treetypeid",
                new QFilter[] {new QFilter("id", "=", viewScheme)});
            if (!query.isEmpty()) {
                orgFunc = query.get(0).getLong("treetypeid");
            }
        }
        try {
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("bizapp", "=", appId);
            filters[1] = new QFilter("bizobject", "=", entityNum);
            // Only orgfunc and viewscheme are loaded. These are the only fields changed on an
            // existing record before it is saved.
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_custviewscheme", "orgfunc, viewscheme", filters);
            // This is an upsert keyed by app and business object. It inserts when nothing matches
            // and otherwise updates only the first loaded record.
            if (arrDObj == null || arrDObj.length == 0) {
                DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_custviewscheme");
                dObj.set("bizapp", appId);
                dObj.set("bizobject", entityNum);
                dObj.set("orgfunc", orgFunc);
                dObj.set("viewscheme", viewScheme);
                SaveServiceHelper.save(new DynamicObject[] {dObj});
            } else {
                DynamicObject queryObject = arrDObj[0];
                queryObject.set("orgfunc", orgFunc);
                queryObject.set("viewscheme", viewScheme);
                SaveServiceHelper.save(new DynamicObject[] {queryObject});
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            return false;
        }
        return true;
    }

    @Override
    public boolean setOrgFuncAndViewScheme(String appId, Long orgFunc, Long viewScheme) {
        return setOrgFuncAndViewScheme(appId, " ", orgFunc, viewScheme);
    }

}
