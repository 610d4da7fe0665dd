package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * 权限对外服务接口
 *
 */
public class PermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

    private static final String USER_ID = "userId";

    private static final String ENTITY_NUM = "entityNum";
    private static final String PERM_ITEM_ID = "permItemId";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "orgId";

    private static final String DIM_TYPE = "dimType";
    private static final String ORG_VIEW = "orgView";
    private static final String DIM_OBJ_ID = "dimObjId";
    private static final String COPY_DIS_FUN_PERM = "copyDisFunPerm";

    // 元数据属性
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String BOS_USER_ENTITY = "bos_user";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_ENTRYENTITY = "entryentity";
    private static final String BD_BIZPARTNER_ENTITY = "bd_bizpartner";
    private static final String PROP_BIZOBJECT = "bizobject";
    private static final String PERM_CUSTVIEWSCHEME_ENTITY = "perm_custviewscheme";
    private static final String PROP_ORGFUNC = "orgfunc";
    private static final String PROP_VIEWSCHEME = "viewscheme";
    private static final String PROP_VERSION = "version";
    private static final String TRACESPAN_TYPE = "Permission";

    private static final String TAG_ORGVIEWTYPE = "orgViewType";

    /**
     * 自定义权限实体表
     */
    public static final String USERAPP_ENTITYNUM = "perm_userapp";
    public static final String ADMIN_ENTITYNUM = "perm_admin";
    public static final String SUPERUSER_ENTITYNUM = "perm_superuser";
    public static final String ROLE_ENTITYNUM = "perm_role";
    public final static String PERM_ROLEPERM = "perm_roleperm";

    public static final String BIZPARTNERUSER_ENTITYNUM = "bos_bizpartneruser";
    public static final String CODERULE_ENTITYNUM = "bos_coderule";
    public static final String USERLICENSEGROUP_ENTITYNUM = "lic_userlicensegroup";

    public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";
    public static final String APPNUM_BASESERVICE = "base";

    public static final String BASEDATA_BIZAPPID = "0efa1992000000ac";

    public static final String CONFIGURATIONTOOL_BIZAPPID = "18XR3MJ0W0ET";

    public static final String SYSTEMMANAGEMENT_BIZAPPID = "18XSXYEL8//U";

    /**
     *超级管理员
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";
    /**
     *组织管理员
     */
    public static final String ADMINTYPE_ORGADMIN = "20";

    /**
     * 当前组织视图ID
     */
    public static final Long DEFAULT_VIEWID = Long.valueOf("15");

    /**
     * 获取模板侧规则的实现方法名
     */
    public static final String GET_OPERATION_RULE = "getOperationRule";

    /**
     * 操作权限标识
     */
    public static final String OPERATIONKEY = "operationKey";

    /**
     * 苍穹系统云ID
     */
    public static final String SYS_CLOUD_ID = "83bfebc800000bac";

    private String getErrorMessage() {
        return ResManager.loadKDString("反射获得的字段名在当前DynamicObject中找不到。", "PermissionServiceImpl_26", SYSTEM_TYPE);
    }

    @Deprecated
    @Override
    public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        // Delegates with a null appId, so the app is not narrowed.
        return hasSpecificPerm(userId, null, entityNum, permItemId);
    }

    /**
     * 校验特定用户是否具有指定业务对象下指定权限项的任意维度权限<br/>
     * 1.超管返回true<br/>
     * 2.业务对象未绑定功能权限时返回true，权限项无效时返回false<br/>
     * 3.维度为组织时：有全部组织权限或任一组织权限则返回true<br/>
     * 4.其他维度：有全部维度对象权限或任一维度对象权限则返回true<br/>
     */
    public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        // Try-with-resources closes the trace span on every return path, including the early
        // returns.
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "hasSpecificPerm")) {
            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(TAG_ORGVIEWTYPE, orgViewType);
            span.addTag(APP_ID, appId);
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);
            // 1.校验是否是超管用户
            boolean isSuperUser = isSuperUser(userId);
            if (isSuperUser) {
                return true;
            }

            // Order matters here. An entity with no bound function permission returns true before
            // permItemId is validated, so even an invalid item id grants access for it.
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            if (!hasBindingFunPerm) {
                return true;
            }
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            if (!validPermItemId) {
                return false;
            }

            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

            // A view id of 15, the same value as DEFAULT_VIEWID, is cleared to null before the
            // later checks.
            if ("15".equals(orgViewType)) {
                orgViewType = null;
            }

            // From here entityNum is the form's entity type id, not the form number passed in. The
            // first binding check above still used the original value.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
            // 2.校验是否是管理员
            if (isAdminUser(userId)) {
                List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
                // 仅系统云下且不在排除列表中的实体才校验管理员权限
                if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
                    boolean checkAdminPerm = false;
                    // When the old admin model is enabled, the check ignores permItemId and looks
                    // only at app and entity.
                    if (!PermCommonUtil.hasEnableOldAdmin()) {
                        checkAdminPerm = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
                    } else {
                        checkAdminPerm = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum);
                    }
                    // 如果是超级管理员，则直接返回校验结果用作是否有权限的判断
                    if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
                        return checkAdminPerm;
                    }
                    // 如果是组织管理员，根据校验结果，判断是否有权限。
                    if (checkAdminPerm) {
                        return checkAdminPerm;
                    }
                }
            }
            String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
            String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
            // Entities with no dimension object field are checked under the "DIM_NULL" dimension
            // with object id 0. Only a result of exactly 1 counts as granted.
            if (StringUtils.isEmpty(checkPermDimObjFieldKey)) {
                return checkPermission(Long.valueOf(userId), orgViewType, "DIM_NULL", Long.valueOf(0L), realAppId,
                        entityNum, permItemId) == 1;
            } else {
                boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
                if (!isBinding) {
                    return true;
                }
                // Both "DIM_ORG" and "bos_org" take the organisation path.
                if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                    // The main view is always added. The assist view is added only when an assist
                    // field is set and is not the literal text "null". The set collapses the two
                    // into one entry when they are equal.
                    Set<String> orgViewSet = new HashSet<>(2);
                    String mainPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
                    orgViewSet.add(mainPermCtrlOrgView);
                    String assistPermCtrlField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
                    if (StringUtils.isNotEmpty(assistPermCtrlField) && !"null".equalsIgnoreCase(assistPermCtrlField)) {
                        String assistPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
                        orgViewSet.add(assistPermCtrlOrgView);
                    }
                    HasPermOrgResult result = getAllPermOrgs(userId, orgViewSet, realAppId, entityNum, permItemId);
                    if (result.hasAllOrgPerm()) {
                        return true;
                    }
                    // Without full organisation permission, access needs at least one permitted
                    // organisation. An empty list means false.
                    return !result.getHasPermOrgs().isEmpty();
                }
                HasPermDimObjResult result = getHasPermDimObjs(userId, realAppId, entityNum, permItemId);
                if (result.hasAllDimObjPerm()) {
                    return true;
                }
                return !result.getHasPermDimObjs().isEmpty();
            }
        }
    }

    @Override
    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        // Delegates with a null orgViewType.
        return hasSpecificPerm(userId, null, appId, entityNum, permItemId);
    }

    @Override
    @Deprecated
    public boolean hasNewPermission(long userId, String entityNum) {
        return hasSpecificPerm(userId, entityNum, "47156aff000000ac");
    }

    @Override
    public boolean hasNewPermission(long userId, String appId, String entityNum) {
        return hasSpecificPerm(userId, appId, entityNum, "47156aff000000ac");
    }

    @Override
    @Deprecated
    public boolean hasViewPermission(long userId, String entityNum) {
        return hasSpecificPerm(userId, entityNum, "47150e89000000ac");
    }

    @Override
    public boolean hasViewPermission(long userId, String appId, String entityNum) {
        return hasSpecificPerm(userId, appId, entityNum, "47150e89000000ac");
    }

    @Override
    public DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId) {
        DimensionPermOrgResult result = new DimensionPermOrgResult();

        boolean superUser = SuperUserCache.isSuperUser(userId);
        boolean needDimControl = PermCommonUtil.needDimControl(entityNum);
        boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        // An invalid permItemId gives both dimensions the same result: no full permission and an
        // empty list. The superuser and binding flags above are computed before this check but are
        // not used on this path.
        if (!validPermItemId) {
            HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(false, new ArrayList<>(8));
            result.setMainDimension(hasPermOrgResult);
            result.setAssistDimension(hasPermOrgResult);
            return result;
        }

        List<Long> hasPermOrgs = new ArrayList<>(10);
        // The main and assist dimensions start as the same result object and share the hasPermOrgs
        // list, so adding to either list changes both. This default means full permission on both
        // dimensions.
        HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(true, hasPermOrgs);
        result.setMainDimension(hasPermOrgResult);
        result.setAssistDimension(hasPermOrgResult);
        // 如果是超级管理员或者非功能维度权限单据或者单据未绑定权限项，则默认具有所有组织的权限
        if (!superUser && needDimControl && isBind) {
            boolean isOrgDim = false;
            PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
            String dimType = permControl.getDimension();
            if ("DIM_ORG".equals(dimType)) {
                isOrgDim = true;
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            String dimensionField = PermCommonUtil.getCheckPermOrg(dataEntityType, "1");
            // An empty or literal "null" main dimension field falls back to the entity's main org.
            // If that is missing too, the default full-permission result is returned.
            if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
                dimensionField = dataEntityType.getMainOrg();
                if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
                    logger.info("[getAllPermDimObj]返回结果：" + SerializationUtils.toJsonString(result));
                    return result;
                }
            }
            // Only organisation dimensions resolve a view from the field. Every other dimension is
            // queried with DEFAULT_VIEWID.
            String dimensionFieldView = DEFAULT_VIEWID.toString();
            if (isOrgDim) {
                dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, dimensionField);
            }
            HasPermOrgResult dimensionResult = getAllPermOrgs(userId.longValue(), dimType, dimensionFieldView, appId,
                    entityNum, permItemId);
            result.setMainDimension(dimensionResult);

            String assistDimensionField = PermCommonUtil.getCheckPermOrg(dataEntityType, "2");
            if (StringUtils.isNotEmpty(assistDimensionField)
                    && !"null".equalsIgnoreCase(assistDimensionField)) {
                String assistDimensionFieldView = DEFAULT_VIEWID.toString();
                if (isOrgDim) {
                    assistDimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType,
                            assistDimensionField);
                }
                HasPermOrgResult assistDimensionResult;
                // When both fields resolve to the same view, the main result is reused instead of
                // querying again. The two dimensions then hold the same object.
                if (dimensionFieldView.equals(assistDimensionFieldView)) {
                    assistDimensionResult = dimensionResult;
                } else {
                    assistDimensionResult = getAllPermOrgs(userId.longValue(), dimType, assistDimensionFieldView,
                            appId, entityNum, permItemId);
                }
                result.setAssistDimension(assistDimensionResult);
            } else {
                // With no assist field, the assist dimension reports no full permission. It reuses
                // the still-empty hasPermOrgs list from the default result.
                HasPermOrgResult assistHasPermOrgResult = new HasPermOrgResultImpl(false, hasPermOrgs);
                result.setAssistDimension(assistHasPermOrgResult);
            }
            logger.info("[getAllPermDimObj]返回结果：" + SerializationUtils.toJsonString(result));
            return result;
        }

        return result;
    }

    @Override
    public HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityNum, String permItemId,
            String fieldKey) {
        logger.info("[getAppointFieldPermOrgs]入参： userId = " + userId + ", appId = " + appId + ", entityNum = " + entityNum
                + ", permItemId = " + permItemId + ", fieldKey = " + fieldKey);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        String dimType = permissionControlType.getDimension();
        String mainOrg = dataEntityType.getMainOrg();
        String dataDimensionField = permissionControlType.getDataDimensionField();
        String dataAssistDimensionField = permissionControlType.getDataAssistDimensionField();
        // For organisation dimensions, the main org and both dimension fields count as permission
        // fields. For other dimensions only the two dimension fields count. Any other field
        // returns full permission with an empty list. A null fieldKey throws a
        // NullPointerException at equals.
        if ("DIM_ORG".equals(dimType)) {
            if (!fieldKey.equals(mainOrg) && !fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)) {
                HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<>(10));
                logger.info("[getAppointFieldPermOrgs]组织隔离维度非权限控制字段，返回结果：" + SerializationUtils.toJsonString(hasPermOrgResult));
                return hasPermOrgResult;
            }
        } else if (!fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)) {
            HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<>(10));
            logger.info("[getAppointFieldPermOrgs]非组织隔离维度非权限控制字段，返回结果：" + SerializationUtils.toJsonString(hasPermOrgResult));
            return hasPermOrgResult;
        }
        String dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, fieldKey);
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
        logger.info("[getAppointFieldPermOrgs]返回结果：" + SerializationUtils.toJsonString(allPermOrgs));
        return allPermOrgs;
    }

    @Deprecated
    @Override
    public List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
        return FunctionPermission.getAllPermissionOrgs(userId, "", entityNum, permItemId);
    }

    @Deprecated
    @Override
    public HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "getAllPermOrgs_deprecated")) {
            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);
            return FunctionPermission.getAllPermOrgs(userId, "", entityNum, permItemId);
        }
    }

    @Deprecated
    @Override
    public List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "getAllPermissionOrgs_deprecated")) {
            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(APP_ID, appId);
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);
            // This overload resolves the app id used for the check before delegating. The
            // overloads without appId pass an empty string instead.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            return FunctionPermission.getAllPermissionOrgs(userId, checkPermAppId, entityNum, permItemId);
        }
    }

    @Override
    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId, boolean mustQuery) {
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
        // The full org list is fetched only when mustQuery is set and the user already has full
        // permission. It is appended to the result's own list, so that list is changed in place.
        if ((mustQuery) && (allPermOrgs.hasAllOrgPerm())) {
            allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgViewType));
        }
        return allPermOrgs;
    }

}
