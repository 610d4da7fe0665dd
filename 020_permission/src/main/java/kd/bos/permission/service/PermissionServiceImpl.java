/*
 * Answers permission questions and writes permission assignments for the platform. Read calls
 * decide whether a user may perform a permission item on an entity, which organisations or
 * dimension objects that holds for, and which field, data and operation rules apply. Write calls
 * assign roles, direct and disabled-function permissions, copy one user's permissions to another,
 * maintain admin ranges, create and edit user and partner records, and store org view scheme
 * settings. The function checks follow a shared order: super user first, then entities with no
 * bound function permission, invalid permission items, app id resolution, admin permission for
 * system-cloud entities, and finally FunctionPermission or the caches. Role, direct-permission and
 * copy writes clear the caches that those reads consult, so both sides must change together.
 */
package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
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
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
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
import kd.bos.permission.query.UserDirectAssignPermQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 权限对外服务接口
 *
 */
public class PermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

    /**
     * Tag keys for trace spans. Several methods use these constants while others write the same
     * literals ("userId", "appId"), so renaming a constant does not rename the tag everywhere.
     */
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
    /**
     * Entity and property keys. The methods below also write these names as literals, for example
     * "bos_user" in createUser and "perm_custviewscheme" in setOrgFuncAndViewScheme, so the
     * literals must change together with the constants.
     */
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

    /**
     * Trace tag for the org view type argument of hasSpecificPerm.
     */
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

    /**
     * Localized message logged when a field name found by reflection has no property on the target
     * DynamicObject. createObject, modifyObject and queryObject log it and go on to the next field
     * instead of failing.
     */
    private String getErrorMessage() {
        return ResManager.loadKDString("反射获得的字段名在当前DynamicObject中找不到。", "PermissionServiceImpl_26", SYSTEM_TYPE);
    }

    /**
     * Passes null as the app id and targets the four-argument public overload; turning a null app
     * id into an app is left to PermCommonUtil.
     */
    @Deprecated
    @Override
    public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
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
        // The span is opened in try-with-resources, so it is closed on each of the many early
        // returns below.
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

            // An entity with no bound function permission passes before the permission item is
            // validated, so even an invalid item id returns true here.
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            if (!hasBindingFunPerm) {
                return true;
            }
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            if (!validPermItemId) {
                return false;
            }

            // The caller may pass an app number instead of an app id; it is resolved to the id
            // first, because the check app id and FunctionPermission expect ids.
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

            // View type "15" (the value of DEFAULT_VIEWID) is cleared to null, so the later calls
            // use the same path as a caller that passed no view type.
            if ("15".equals(orgViewType)) {
                orgViewType = null;
            }

            // The form number is replaced by its entity type id before the check app id is
            // derived, so everything below works on the entity behind the form, not on the form
            // itself.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
            // 2.校验是否是管理员
            if (isAdminUser(userId)) {
                List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
                // 仅系统云下且不在排除列表中的实体才校验管理员权限
                if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
                    boolean checkAdminPerm = false;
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
            // An entity with no dimension field is checked with the pseudo dimension "DIM_NULL"
            // and object id 0. The private checkPermission then returns 1 for allowed, and that is
            // compared here.
            if (StringUtils.isEmpty(checkPermDimObjFieldKey)) {
                return checkPermission(Long.valueOf(userId), orgViewType, "DIM_NULL", Long.valueOf(0L), realAppId,
                        entityNum, permItemId) == 1;
            } else {
                boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
                if (!isBinding) {
                    return true;
                }
                // Organisation dimensions merge the main ("1") and, when present, assist ("2")
                // permission views. The literal text "null" counts as no assist field, the same as
                // an empty string.
                if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                    Set<String> orgViewSet = new HashSet<>(2);
                    String mainPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
                    orgViewSet.add(mainPermCtrlOrgView);
                    String assistPermCtrlField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
                    if (StringUtils.isNotEmpty(assistPermCtrlField) && !"null".equalsIgnoreCase(assistPermCtrlField)) {
                        String assistPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
                        orgViewSet.add(assistPermCtrlOrgView);
                    }
                    // The set overload returns the first view result that grants all
                    // organisations; otherwise it returns the union of the permitted org lists. A
                    // non-empty union means the user holds the item in at least one organisation.
                    HasPermOrgResult result = getAllPermOrgs(userId, orgViewSet, realAppId, entityNum, permItemId);
                    if (result.hasAllOrgPerm()) {
                        return true;
                    }
                    return !result.getHasPermOrgs().isEmpty();
                }
                // Non-organisation dimensions go through getHasPermDimObjs. The user passes with
                // all-object permission or with at least one permitted object.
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
        return hasSpecificPerm(userId, null, appId, entityNum, permItemId);
    }

    @Override
    @Deprecated
    public boolean hasNewPermission(long userId, String entityNum) {
        // Uses the fixed permission item id that hasNewPermission and isBindingAddNewPerm share;
        // with a null app id it goes through the deprecated overload above.
        return hasSpecificPerm(userId, entityNum, "47156aff000000ac");
    }

    @Override
    public boolean hasNewPermission(long userId, String appId, String entityNum) {
        return hasSpecificPerm(userId, appId, entityNum, "47156aff000000ac");
    }

    @Override
    @Deprecated
    public boolean hasViewPermission(long userId, String entityNum) {
        // Uses the fixed permission item id that the view checks and isBindingViewPerm share.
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
        if (!validPermItemId) {
            HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(false, new ArrayList<>(8));
            result.setMainDimension(hasPermOrgResult);
            result.setAssistDimension(hasPermOrgResult);
            return result;
        }

        List<Long> hasPermOrgs = new ArrayList<>(10);
        HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(true, hasPermOrgs);
        result.setMainDimension(hasPermOrgResult);
        result.setAssistDimension(hasPermOrgResult);
        // 如果是超级管理员或者非功能维度权限单据或者单据未绑定权限项，则默认具有所有组织的权限
        if (!superUser && needDimControl && isBind) {
            boolean isOrgDim = false;
            PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
            String dimType = permControl.getDimension();
            // isOrgDim only decides how the view is found. Organisation dimensions read the view
            // scheme bound to the field, while other dimensions use DEFAULT_VIEWID as text ("15").
            if ("DIM_ORG".equals(dimType)) {
                isOrgDim = true;
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            // The main dimension field comes from the entity's permission setting "1" and falls
            // back to the entity's main org. If both are empty, the default "all orgs" result from
            // above is returned.
            String dimensionField = PermCommonUtil.getCheckPermOrg(dataEntityType, "1");
            if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
                dimensionField = dataEntityType.getMainOrg();
                if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
                    logger.info("[getAllPermDimObj]返回结果：" + SerializationUtils.toJsonString(result));
                    return result;
                }
            }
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
                // When both fields resolve to the same view, the main result object is reused
                // instead of being queried a second time.
                if (dimensionFieldView.equals(assistDimensionFieldView)) {
                    assistDimensionResult = dimensionResult;
                } else {
                    assistDimensionResult = getAllPermOrgs(userId.longValue(), dimType, assistDimensionFieldView,
                            appId, entityNum, permItemId);
                }
                result.setAssistDimension(assistDimensionResult);
            } else {
                // With no assist field, the assist dimension reports no all-org permission and the
                // same empty list that was created above.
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
        // The view comes from the field's own org view scheme, so a main field and an assist field
        // can give different org lists.
        String dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, fieldKey);
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
        logger.info("[getAppointFieldPermOrgs]返回结果：" + SerializationUtils.toJsonString(allPermOrgs));
        return allPermOrgs;
    }

    @Deprecated
    @Override
    public List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
        // Passes an empty app id, leaving the app choice to FunctionPermission.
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
            // Unlike the newer overloads, the app id is not first converted from an app number
            // before the check app id is derived.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            return FunctionPermission.getAllPermissionOrgs(userId, checkPermAppId, entityNum, permItemId);
        }
    }

    /**
     * With mustQuery and an all-org result, the org list is filled with every org of orgViewType
     * while the all flag stays true. This relies on the list being mutable, which holds for the
     * lists built by the overloads below.
     */
    @Override
    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId, boolean mustQuery) {
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
        if ((mustQuery) && (allPermOrgs.hasAllOrgPerm())) {
            allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgViewType));
        }
        return allPermOrgs;
    }


	/**
	 * Fullest form of the organisation lookup. The all-user-app checks grant everything first.
	 * Admin results are then held aside and merged after the user's own dimension objects are read
	 * from FunctionPermission.
	 */
	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum,
			String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "getAllPermOrgs-allparams")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("dimType", dimType);
			trace.addTag("orgView", orgView);
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			logger.info("[getAllPermOrgs-allparams]全参获取有权组织:userId = " + userId + ", dimType = " + dimType + ", orgView = "
					+ orgView + ", appId = " + appId + ", entityNum = " + entityNum + ", permItemId = " + permItemId);

			HasPermOrgResult hasPermOrgResultImpl = null;

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			// Entities that all users may use, and entities inside an all-user app, return "all
			// orgs" before any admin or user data is read.
			boolean allUserAppEntHasPerm = PermCommonUtil.checkPermAllUserAppEntity(checkPermAppId, entityNum);
			if (allUserAppEntHasPerm) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			if (hasPermInAllUserApp) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			if (isAdminUser(userId)) {
				List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
				if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
					// Here the admin check always uses the app and entity only, whatever
					// hasEnableOldAdmin says; the item-level admin check appears in
					// hasSpecificPerm and checkPermission.
					boolean adminPermResult = AdminPermCache.checkAdminPerm(Long.valueOf(userId), checkPermAppId,
							entityNum);

					// The admin's charged range is always read for view "15", whatever orgView was
					// requested.
					HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
					boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
					List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
					// A super admin returns here. Without admin permission on the entity the
					// result is an empty list with the all flag false, so nothing is granted.
					if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
						if (!adminPermResult) {
							adminChargeOrgs = new ArrayList();
							hasAllOrgPerm = false;
						}
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
						return hasPermOrgResultImpl;
					}
					if (adminPermResult) {
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
					}
				}
			}

			// A null or empty dimension type is read from the entity's permission control type.
			// The five-argument overload passes null to reach this default.
			if (StringUtils.isEmpty(dimType)) {
				PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
				dimType = permControl.getDimension();
			}

			HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(userId, dimType, orgView,
					checkPermAppId, entityNum, permItemId);
			HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
					allPermDimObjs.getHasPermDimObjs());
			// The org admin's range is merged in only when the user's own result is not "all". An
			// admin "all" result wins; otherwise the admin orgs are appended without removing
			// duplicates, e.g. user [1,2] plus admin [2,3] gives [1,2,2,3].
			if ((!result.hasAllOrgPerm()) && (hasPermOrgResultImpl != null)) {
				if (hasPermOrgResultImpl.hasAllOrgPerm()) {
					return hasPermOrgResultImpl;
				}
				result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
			}

			return result;
		}
	}

	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		// Passes a null dimension type, so the type is read from the entity's metadata.
		return getAllPermOrgs(userId, null, orgViewType, appId, entityNum, permItemId);
	}

	/**
	 * A view whose result grants all orgs ends the loop and is returned as is. A null result from
	 * one view is skipped. With an empty set the result is no orgs and an empty list.
	 */
	public HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum,
			String permItemId) {
		HasPermOrgResult allPermOrgs = new HasPermOrgResultImpl(false, new ArrayList());
		for (String orgView : orgViews) {
			HasPermOrgResult tempResult = getAllPermOrgs(userId, orgView, appId, entityNum, permItemId);
			if ((tempResult != null) && (tempResult.hasAllOrgPerm())) {
				return tempResult;
			}
			if ((tempResult != null) && (!tempResult.hasAllOrgPerm())) {
				allPermOrgs.getHasPermOrgs().addAll(tempResult.getHasPermOrgs());
			}
		}
		return allPermOrgs;
	}

	/**
	 * Same flow as the full-parameter overload, but without a view. The dimension type always
	 * comes from entity metadata, and FunctionPermission is called through its overload that takes
	 * no org view.
	 */
	public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "getAllPermOrgs")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			HasPermOrgResult hasPermOrgResultImpl = null;

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			boolean allUserAppEntHasPerm = PermCommonUtil.checkPermAllUserAppEntity(checkPermAppId, entityNum);
			if (allUserAppEntHasPerm) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			if (hasPermInAllUserApp) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			if (isAdminUser(userId)) {
				List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
				if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
					boolean adminPermResult = AdminPermCache.checkAdminPerm(Long.valueOf(userId), checkPermAppId,
							entityNum);

					HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
					boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
					List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
					if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
						if (!adminPermResult) {
							adminChargeOrgs = new ArrayList();
							hasAllOrgPerm = false;
						}
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
						return hasPermOrgResultImpl;
					}
					if (adminPermResult) {
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
					}
				}
			}

			PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
			String dimType = permControl.getDimension();

			HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(Long.valueOf(userId), dimType,
					checkPermAppId, entityNum, permItemId);
			HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
					allPermDimObjs.getHasPermDimObjs());
			if ((!result.hasAllOrgPerm()) && (hasPermOrgResultImpl != null)) {
				if (hasPermOrgResultImpl.hasAllOrgPerm()) {
					return hasPermOrgResultImpl;
				}
				result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
			}

			return result;
		}
	}

	@Deprecated
	public int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
		// Maps the old organisation check onto the dimension overload with the fixed type
		// "DIM_ORG" and no app id.
		return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
	}

	/**
	 * Core single-object check: 1 means permitted and 0 means not. The order of steps matters.
	 * Cheap grants (super user, unbound entity, all-user app, unbound item) come before the admin
	 * lookup, and FunctionPermission is consulted last.
	 */
	private int checkPermission(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
			String entityNum, String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "checkPermission")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("dimType", String.valueOf(dimType));
			trace.addTag("dimObjId", String.valueOf(dimObjId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			// Unlike the public hasSpecificPerm, this reads SuperUserCache directly instead of
			// going through isSuperUser.
			if (SuperUserCache.isSuperUser(userId)) {
				return 1;
			}

			boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
			if (!hasBindingFunPerm) {
				return 1;
			}

			boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
			if (!validPermItemId) {
				return 0;
			}

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			boolean allUserAppEntHasPerm = PermCommonUtil.checkPermAllUserAppEntity(checkPermAppId, entityNum);
			if (allUserAppEntHasPerm) {
				return 1;
			}

			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			if (hasPermInAllUserApp) {
				return 1;
			}

			// Binding is checked twice: for the entity as a whole above, and here for this
			// permission item. An entity bound only to other items passes for this one.
			boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
			if (!isBinding) {
				return 1;
			}

			// The user with id 10 passes for the two admin setup entities without any further
			// check.
			if ((isCosmicUser(userId))
					&& ((entityNum.equals("perm_admintype")) || (entityNum.equals("perm_adminscheme")))) {
				return 1;
			}

			if (isAdminUser(userId.longValue())) {
				List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
				if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
					boolean adminPermResult = false;
					if (!PermCommonUtil.hasEnableOldAdmin()) {
						adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
					} else {
						adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum);
					}
					// A super admin gets the admin answer as final only when AdminUtil does not
					// allow admin business operations. Otherwise the admin result only grants, and
					// a false result falls through to FunctionPermission like an org admin's.
					if (isAdminUser(userId.longValue(), ADMINTYPE_SUPERADMIN)) {
						if (!AdminUtil.isAllowAdminBizOperate()) {
							if (adminPermResult) {
								return 1;
							}
							return 0;
						}
					}
					if (adminPermResult) {
						return 1;
					}
				}
			}

			// dimObjId must be non-null by this point, because it is unboxed. Callers without a
			// dimension object pass 0, as hasSpecificPerm does.
			return FunctionPermission.check(userId.longValue(), orgViewType, dimType, dimObjId.longValue(),
					checkPermAppId, entityNum, permItemId);
		}
	}

	public int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
		// Uses view type "15", which the next overload clears to null.
		return checkPermission(userId, orgId, "15", appId, entityNum, permItemId);
	}

	public int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		if ("15".equals(orgViewType)) {
			orgViewType = null;
		}
		// Organisation checks use the dimension type "bos_org" with the org id as the dimension
		// object.
		return checkPermission(userId, orgViewType, "bos_org", orgId, appId, entityNum, permItemId);
	}

	public int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
			String permItemId) {
		// Passes a null org view type, so the view is left to FunctionPermission.
		return checkPermission(Long.valueOf(userId), null, dimType,
				Long.valueOf(dimObjId), appId, entityNum, permItemId);
	}

	/**
	 * Returns 1 when any one org in the map passes under its own view type. An empty map gives 0
	 * before the super user check, so even a super user gets 0. The shared pre-checks are repeated
	 * here so an invalid item fails without looping.
	 */
	public int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum,
			String permItemId) {
		if (CollectionUtils.isEmpty(orgIdViewTypeMap)) {
			return 0;
		}

		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}

		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}

		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}

		for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
			Long orgId = entry.getKey();
			String orgViewType = entry.getValue();
			int tempCheckResult = checkPermission(userId, orgId, orgViewType, appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Same "any object passes" rule for a list of dimension objects. An empty list gives 0, even
	 * for a super user.
	 */
	public int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum,
			String permItemId) {
		if (CollectionUtils.isEmpty(dimObjIds)) {
			return 0;
		}

		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}

		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}

		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}

		for (Long dimObjId : dimObjIds) {
			int tempCheckResult = checkPermission(userId.longValue(), dimType,
					dimObjId.longValue(), appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * The app is the given id or, when that is empty, the app that owns the form. A missing app,
	 * an app without info, or a lookup exception all give false; the exception is only logged.
	 */
	private boolean isAllUserApp(String appId, String entityNum) {
		if (StringUtils.isEmpty(appId)) {
			appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
			if (StringUtils.isEmpty(appId)) {
				return false;
			}
		}

		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
			if (appInfo == null) {
				return false;
			}
			return appInfo.isAllUserApp();
		} catch (Exception ex) {
			logger.error(ex);
		}
		return false;
	}

	@Deprecated
	public int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType) {
		// Note the argument order: the dimension type comes last here but second in the call.
		return checkPermission(userId, dimType, dimObjId, null, entityNum, permItemId);
	}

	@Deprecated
	public DataRule getOperationRule(String entityNum, String operationKey) {
		// Deprecated entry point that returns null without a lookup; the overloads with an app id
		// do the query.
		return null;
	}

	public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
		// Passes a null org, and the four-argument overload ignores the org anyway.
		return getOperationRule(appId, entityNum, operationKey, null);
	}

	@Deprecated
	public DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum,
			String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "getDataPermission");) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("orgId", String.valueOf(orgId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			// The permission item is only recorded on the span; DataPermission receives user, org,
			// app and entity.
			return DataPermission.getDataPermission(userId, orgId, appId, entityNum);
		}
	}

	@Deprecated
	public FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum) {
		try (TraceSpan trace = Tracer.create("Permission", "getFieldControlRule_deprecated")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("orgId", String.valueOf(orgId));
			trace.addTag("entityNum", entityNum);

			// Passes an empty app id to FieldPermission.
			return FieldPermission.getFieldControlRule(userId, orgId, "", entityNum);
		}
	}

	public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
		try (TraceSpan trace = Tracer.create("Permission", "getFieldControlRule")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("orgId", String.valueOf(orgId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);

			// A non-zero org is reset to 0 when the entity has no dimension control, so such
			// entities read their field rules with no org.
			if (Long.compare(orgId, 0L) != 0) {
				orgId = PermCommonUtil.needDimControl(entityNum) ? orgId : 0L;

				logger.info("获取编码为" + entityNum + "的字段权限隔离维度对象ID为" + orgId);
			}

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			return FieldPermission.getFieldControlRule(userId, orgId, checkPermAppId, entityNum);
		}
	}

	public List<Long> getUserOrgs(long userId) {
		try (TraceSpan trace = Tracer.create("Permission", "getUserOrgs")) {
			trace.addTag("userId", String.valueOf(userId));

			// Reads the user's organisations from the dimension-object cache; the copy and
			// unbundle paths clear that cache.
			return UserHasPermDimObjCache.getUserOrgs(userId);
		}
	}

	public boolean isBindingAddNewPerm(String entityNum) {
		try (TraceSpan trace = Tracer.create("Permission", "isBindingAddNewPerm")) {
			trace.addTag("entityNum", entityNum);

			// Checks the item binding with the same item id that hasNewPermission uses.
			return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47156aff000000ac");
		}
	}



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
        // Passes a null licence message buffer, so licence errors from the direct-permission copy
        // are not reported.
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
            // The assert runs only when the JVM is started with assertions enabled; otherwise ids
            // of zero or less pass through.
            assert sourceUserId > 0 && targetUserId > 0;

            if (copyUserPerm) {
                UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
                // The licence error is written only when the caller's buffer is still empty, so
                // the first message is kept and later ones are dropped.
                String errorMsg = copyUserLicence(sourceUserId, targetUserId);
                if(errorMsg != null && licErrorMsg != null && licErrorMsg.length() == 0){
                    licErrorMsg.append(errorMsg);
                }
                FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
                DataPermission.copyUserDataPerm(sourceUserId, targetUserId);
            }
            if (copyRole) {
                UserRoleDuplicator.copy(sourceUserId, targetUserId);
                // Licences are granted for every app and entity reached by the source user's
                // roles, as read from UserRoleCache.
                Set<String> roles = getRolesByUser(sourceUserId);//复制的角色集合
                Map<String,List<String>> appEntityMap = getAppEntityByRoleSet(roles);
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);//设置角色对应的license
            }
            if (copyDisFunPerm) {
                DataSet sourceUserPermDataSet = UserDisFunPermDuplicator.queryUserPerm(sourceUserId, true);
                DataSet targetUserPermDataSet = UserDisFunPermDuplicator.queryUserPerm(targetUserId, false);
                // Only the rows the source has and the target lacks, as computed by doCompare, are
                // written to the target.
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
                String errorMsg = copyUserLicence(sourceUserId, targetUserId);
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
                    // The two boolean flags select which role sources RoleCache reads; this branch
                    // asks for the case without business roles, as its comment says.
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
        for(Map.Entry<String, Map<String, List<String>>> entry : userPermDetail.entrySet()){
            String appId = entry.getKey();
            Map<String, List<String>> entityPermitemMap = entry.getValue();
            Set<String> keySet = entityPermitemMap.keySet();
            List<String> entityList = new ArrayList<>(keySet);
            appEntityMap.put(appId, entityList);
        }
        Map<String, Object> licAssignResult = LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
        Object object = licAssignResult.get("success");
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
            // Reads the user's app list from UserAppCache, which the role, copy and direct-assign
            // writes clear.
            return UserAppCache.getCache(userId);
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

            if(SuperUserCache.isSuperUser(userId)){
                return Boolean.TRUE;
            }

            // 扩展应用ID和原始ID映射
            Map< String, String> extAppAndOrgnlAppRel = PermCommonUtil.getExtAppAndOrgnlAppRel(bizAppId);
            String originAppId = extAppAndOrgnlAppRel.get(bizAppId);

            if(isAdminUser(userId)){
                List<String> hasPermAppIds = AdminPermCache.getHasPermAppIds(userId);
                boolean isHasPermApp = hasPermAppIds.contains(originAppId);
                // 类型为"10"的管理员，直接返回是否有该应用权限
                if(isAdminUser(userId, ADMINTYPE_SUPERADMIN)){
                    return isHasPermApp;
                }
                // 有该应用权限则直接返回true
                else if(isHasPermApp){
                    return Boolean.TRUE;
                }
            }

            List<String> bizAppIdList = getUserBizApps(userId);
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
        // An empty type asks AdminUserCache whether the user is an admin of any type.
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
            // The user id is turned into a decimal string because AdminUserCache is keyed by text.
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
            // A null AdminType means "any admin", the same as an empty type string in the overload
            // above.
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
            // Passes an empty app id to FieldPermission.
            return FieldPermission.getAllFieldControlRule(pUserId, "", entityNum);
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
            // Converts an app number to an id, then derives the app whose permissions apply to the
            // entity.
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            //获取权限校验的appid
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId,pEntityNum);
            return FieldPermission.getAllFieldControlRule(pUserId, checkPermAppId, pEntityNum);
        }
    }

    /**
     * 用户在某个应用下，某个实体下所有字段的权限校验
     * appId支持传编码或主键，出现异常时返回空的控制规则
     * eg: 用户id,应用编码,实体编码
     */
    @Override
    public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        // Any exception, including one from span creation or from the lookup, is logged and turned
        // into an empty FieldControlRules, so callers never get an exception here.
        try {
            try (TraceSpan span = Tracer.create("Permission", "getFieldControlRules")) {
                span.addTag("userId", String.valueOf(pUserId));
                span.addTag("appId", pAppId);
                span.addTag("entityNum", pEntityNum);
                pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
                //获取权限校验的appid
                String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
                return FieldPermission.getFieldControlRules(pUserId, checkPermAppId, pEntityNum);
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
        // Compares against the boxed constant 10; a null userId would throw here.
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
            // Reads the menus the user may not see in the app from UserMenuCache, which is cleared
            // on role and direct-permission changes.
            return UserMenuCache.getCache(userId, appId);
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
        // Fills in "bos_org" as the dimension type for the organisation form of this call.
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
        // Binding uses the include-sub flags. Unbinding ignores dimObjInfo and deletes by role,
        // dimension object and user.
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
            Map<Long, List<Long>> newAssignInfo = new HashMap<>(assignInfo.size());
            for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                Long orgId = entry.getKey();
                List<Object[]> userInfos = entry.getValue();
                ArrayList<Long> list = new ArrayList<>(8);
                for (Object[] userInfo :userInfos){
                    list.add((Long) userInfo[0]);
                }
                newAssignInfo.put(orgId, list);
            }
            return this.roleUnbundleOrgUser(roleId, dimType, newAssignInfo);
        }

    }

	

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, 
			String source, Long bizRoleId)
	{
		// The source and business role id arguments are ignored; the call is the same as the
		// five-argument form.
		return this.roleAssignOrgUser(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.roleAssignOrgUser(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.roleAssignOrgUser(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	
	/**
	 * 为指定角色分配或移除人员与组织
	 * @param roleId	角色ID
	 * @param dimType	维度类型
	 * @param assignInfo	key为人员ID，value为组织ID列表
	 * @param dimObjInfo	key为维度对象ID，value为是否包含下级组织
	 * @param ifAdd		true 分配，false 移除
	 * @return 分配结果
	 */
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		// Keyed by user instead of organisation: binding and unbinding both turn the map around to
		// organisation keys before the rows are written.
		boolean result=false;
		if(ifAdd)
			result=roleBundleUserOrg(roleId, dimType, assignInfo,dimObjInfo);
		else
			result=roleUnbundleUserOrg(roleId, dimType, assignInfo);
		return result;
	}
	
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		boolean result=false;
	if(ifAdd)
			result=roleBundleUserOrg(roleId, assignInfo,dimType,dimObjInfo);
		else
		{
			// Only the first element of each org info array, the org id, is kept, so removal
			// ignores time windows.
			Map<Long, List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
			{
				Long userId=entry.getKey();
				List<Object[]> orgInfos=entry.getValue();
				ArrayList<Long> list=new ArrayList<>(8);
				for(Object[] orgInfo:orgInfos)
				{
					list.add((Long)orgInfo[0]);
				}
				newAssignInfo.put(userId, list);
			}
			result=roleUnbundleUserOrg(roleId, dimType, newAssignInfo);
		}
		return result;
	}
	
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd)
	{
		// Organisation dimension with user keys; delegates with "bos_org".
		return this.roleAssignUserOrg(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.roleAssignUserOrg(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.roleAssignUserOrg(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	
	/**
	 * 为指定人员分配或移除角色
	 * @param userId	人员ID
	 * @param assignInfo	key为组织ID，value为角色ID列表
	 * @param orgInfo	key为组织ID，value为是否包含下级组织
	 * @param ifAdd		分配模式
	 * 						true 新增分配角色
	 * 						false 移除已经分配的角色
	 * @return	分配结果
	 */
	public boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
		// Keyed by organisation with role id lists for one user, using the "bos_org" dimension.
		boolean result=false;;
		if(ifAdd)
		{
			result=userBundleRole(userId, "bos_org", assignInfo, orgInfo);
		}
		else
			result=userUnbundleRole(userId, "bos_org", assignInfo);
		return result;
	}
	
	public boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		boolean result=false;;
		if(ifAdd)
		{
			result=userBundleRole(userId, dimType, assignInfo, dimObjInfo);
		}
		else
			result=userUnbundleRole(userId, dimType, assignInfo);
		return result;
	}
	
	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		boolean result=false;
		if(ifAdd)
			result=userBundleRole(userId,assignInfo,dimType,dimObjInfo);
		else
		{
			// Only the first element of each role info array, the role id, is kept for removal.
			Map<Long, List<String>> newAssignInfo=new HashMap<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
			{
				Long orgId=entry.getKey();
				List<Object[]> roleInfos=entry.getValue();
				ArrayList<String> list=new ArrayList<>();
				for(Object[] roleInfo:roleInfos)
				{
					list.add((String)roleInfo[0]);
				}
				newAssignInfo.put(orgId, list);
			}
			result=userUnbundleRole(userId, dimType, newAssignInfo);
		}
		return result;
	}

	@Deprecated
	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId)
	{
		return this.userAssignRole(userId,assignInfo,dimType,orgInfo,ifAdd);
	}

	@Deprecated
	public boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.userAssignRole(userId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	
	
	
	/**
	 *  移除指定角色下的某些机构与人员的维度信息
	 * 
	 * @param  roleId 								角色ID
	 * @param dimType                                        维度类型
	 * @param unbundleInfo 						key为组织ID，value为人员ID列表
	 * @return 移除结果
	 * 目前实现：不处理业务角色
	 */
	private boolean roleUnbundleOrgUser(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {
		try
		{
			QFilter newFilter=null;
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet())
			{
				Long orgId=entry.getKey();
				List<Long> valueList=entry.getValue();
				for(Long userId:valueList)
				{
					QFilter qfilter = new QFilter("role", "=",roleId).and(new QFilter("org", "=", orgId)).and(new QFilter("user", "=", userId));
					if(newFilter==null)
						newFilter=qfilter;
					else
						newFilter=newFilter.or(qfilter);
				}
			}
			if(newFilter==null)
				return false;
			DeleteServiceHelper.delete("perm_userrole", new QFilter[]{newFilter});
			
			
			// Users affected by the delete are collected so their login orgs and any UI permission
			// state can be reset; the other caches are cleared for all users.
			Set<Long> forClearCacheUserIds = new HashSet<Long>();
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet())
			{
				List<Long> userIds=entry.getValue();
				for(Long userId:userIds) {
					forClearCacheUserIds.add(userId);
				}
			}
			//清除缓存
			UserAppCache.removeUserAppCache();
			UserMenuCache.removeUserMenuAllCache();
			UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
			UserHasPermDimObjCache.removeAllCache();
			FieldPermissionCache.removeAllCache();
			DataPermissionCache.removeAllCache();
			DataRuleCache.removeAllCache();
			CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
			//清除领域的领域涉及用户信息的缓存
			if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
				try {
					FormConfigFactory.cancelShowFormRights(new ArrayList<Long>(forClearCacheUserIds));
				}
				catch(Exception ex) {
					logger.error("[clearDynamicCache]清除领域缓存异常",ex);
				}
			}
			return true;
		}
		catch(Exception e)
		{
			logger.error(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * 移除指定角色下的某些人员与机构的维度信息
	 * 
	 * @param  roleId 					角色ID
	 * @param dimType                                        维度类型
	 * @param unbundleInfo 	key为人员ID，value为组织ID列表
	 * @return 移除结果
	 */
	private boolean roleUnbundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {
		boolean result=false;
		try
		{
			// Turns user-keyed lists into org-keyed lists, e.g. {user 1: [100, 200]} becomes {100:
			// [1], 200: [1]}, which is the shape roleUnbundleOrgUser expects.
			Map<Long, List<Long>> unbundleInfoForOrg=new HashMap<>();
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet())
			{
				Long userId = entry.getKey();
				List<Long> orgIds = entry.getValue();
				for(Long orgId:orgIds)
				{
					unbundleInfoForOrg.computeIfAbsent(orgId, k-> new ArrayList<>()).add(userId);
				}
			}
			result=roleUnbundleOrgUser(roleId, dimType, unbundleInfoForOrg);
			return result;
		}
		catch(Exception e)
		{
			logger.error(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 *  移除指定人员下的机构与角色的维度信息
	 * 
	 * @param userId                                                人员ID
	 * @param dimType                                        维度类型
	 * @param unbundleInfo key为维度对象ID，value为角色ID列表
	 * @return 移除结果
	 * 目前实现：不处理业务角色
	 */
	private boolean userUnbundleRole(Long userId, String dimType, Map<Long, List<String>> unbundleInfo) {
		boolean result=true;
		Map<String, Map<Long, List<Long>>> roleUnbundleOrgUserMap=new HashMap<>();
		try (TXHandle txHandle =TX.required()){
			try {
				for(Map.Entry<Long, List<String>> entry:unbundleInfo.entrySet())
				{
					Long dimObjId=entry.getKey();
					List<String> roleIds=entry.getValue();
					for(String roleId:roleIds)
					{
						roleUnbundleOrgUserMap.computeIfAbsent(roleId, k-> new HashMap<Long, List<Long>>())
	                      .computeIfAbsent(dimObjId, k -> new ArrayList<Long>()).add(userId);
					}
				}
				for(Map.Entry<String, Map<Long, List<Long>>> entry:roleUnbundleOrgUserMap.entrySet())
				{
					String roleId=entry.getKey();
					Map<Long, List<Long>> orgUserMap=entry.getValue();
					result=result&&roleUnbundleOrgUser(roleId, dimType, orgUserMap);
				}
			} catch (Exception e) {
				txHandle.markRollback();
				logger.error(e.getLocalizedMessage());
				result= false;
			}
		}
		finally
		{
			//成功时缓存已在roleUnbundleOrgUser中清除
			if(!result)
			{
				//清除userId角色变更信息的相关缓存
				Set<Long> forClearCacheUserIds = new HashSet<Long>();
				for(Map.Entry<String, Map<Long, List<Long>>> entry:roleUnbundleOrgUserMap.entrySet())
				{
					Map<Long, List<Long>> orgUserMap = entry.getValue();
					for(Map.Entry<Long, List<Long>> subEntry:orgUserMap.entrySet()) {
						List<Long> userIds = subEntry.getValue();
						for(Long tempUserId:userIds) {
							forClearCacheUserIds.add(tempUserId);
						}
					}
				}
				//清除缓存
				UserAppCache.removeUserAppCache();
				UserMenuCache.removeUserMenuAllCache();
				UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
				UserHasPermDimObjCache.removeAllCache();
				FieldPermissionCache.removeAllCache();
				DataPermissionCache.removeAllCache();
				DataRuleCache.removeAllCache();
				CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
				//清除领域的领域涉及用户信息的缓存
				if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
					try {
						FormConfigFactory.cancelShowFormRights(new ArrayList<Long>(forClearCacheUserIds));
					}
					catch(Exception ex) {
						logger.error("[clearDynamicCache]清除领域缓存异常",ex);
					}
				}
			}
		}
		
		return result;
	}

	
	/**
	 * <pre>
	 * 把组织与人员的绑定信息保存到单据里
	 * 已经绑定的只更新是否包含下级组织
	 * </pre>
	 * 
	 * @param roleId 	角色的ID
	 * @param assignInfo      key为组织ID，value为人员信息（人员ID，可选的开始时间、结束时间）
	 * @param dimType 		维度类型
	 * @param dimObjInfo         维度与是否包含下级组织
	 * @return 绑定结果
	 */
	private boolean roleBundleOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo) {
		// Dimension names from permission metadata are changed to the entity numbers stored in
		// perm_userrole, so later matches and inserts use one spelling.
		if(dimType.equals("DIM_ORG")){dimType="bos_org";}
		if(dimType.equals("DIM_BCM_MODEL")){dimType="bcm_model";}
		//判断角色id是否存在
		DynamicObject roleObj=BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
		if(roleObj==null) return false;
		// A null dimObjInfo becomes an empty map, which makes include-sub false for every
		// dimension object.
		if(dimObjInfo==null) {
			dimObjInfo=new HashMap<Long, Boolean>();
		}
		
			try
			{
				//获取该角色已经存在的组织人员，去重后再绑定
				
				String selectedField=new StringBuilder().append("id")
						.append(",").append("org")
						.append(",").append("user")
						.append(",").append("dimtype")
						.append(",").append("source")
								.append(",").append("bizroleid")
								.append(",").append("includesuborg")
								.append(",").append("starttime")
								.append(",").append("endtime").toString();
				QFilter[] arrQf = {
						new QFilter("role", "=", roleId),
						new QFilter("dimtype","=",dimType)
				};
				
				DynamicObject[] arrDObj=BusinessDataServiceHelper.load("perm_userrole", selectedField, arrQf);
				
				List<DynamicObject> forInsertObjs = new ArrayList<>();
				List<DynamicObject> forUpdateObjs = new ArrayList<>();
				// Each requested user is looked up by a linear scan of the role's existing rows,
				// so the cost grows with the number of requests times the number of existing rows.
				if(arrDObj!=null && arrDObj.length!=0) {	
					for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
					{
						//分配指定人员维度信息
						Long orgId=entry.getKey();
						Boolean includeSubOrg=dimObjInfo.get(orgId);
						if(includeSubOrg==null) includeSubOrg=false;
						
						List<Object[]> userInfos=entry.getValue();
						//组装数据包
						for(Object[] userInfo:userInfos)
						{
							//在arrDObj中查找，如存在，则进行更新，否则进行保存
							boolean ifFound=false;
							for(DynamicObject dObj:arrDObj)
							{
								Long tempOrgId=dObj.getLong("org.id");
								Long tempUserId=dObj.getLong("user.id");
								Date startTime=dObj.getDate("starttime");
								Date endTime=dObj.getDate("endtime");
								// A one-element user info matches any existing row for that org
								// and user. A three-element info matches only a row with equal
								// start and end times. A two-element info never matches and is
								// always inserted.
								if(tempOrgId.equals(orgId)&&tempUserId.equals(userInfo[0])
								&&(userInfo.length==1||(userInfo.length>2&&Objects.equals(startTime,userInfo[1])&&Objects.equals(endTime,userInfo[2]))))	{
									//更新包含下级组织字段
									dObj.set("includesuborg", includeSubOrg);
									forUpdateObjs.add(dObj);
									ifFound=true;
									break;
								}
							}
							if (!ifFound) {
								DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
								newDObj.set("org", orgId);
								newDObj.set("user", userInfo[0]);
								newDObj.set("role", roleId);
								newDObj.set("includesuborg", includeSubOrg);
								newDObj.set("dimtype", dimType);
								// Rows created here carry source "2" and business role id 0, which
								// tells them apart from rows with other sources.
								newDObj.set("source", "2");
								newDObj.set("bizroleid", (Long)0L);
								if(userInfo.length>1&&userInfo[1]!=null) {
									newDObj.set("starttime",userInfo[1]);
								}
								if(userInfo.length>2&&userInfo[2]!=null) {
									newDObj.set("endtime",userInfo[2]);
								}
								forInsertObjs.add(newDObj);
							}
						}
					}
				} else {
					for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
					{
						//分配指定人员维度信息
						Long orgId=entry.getKey();
						Boolean includeSubOrg=dimObjInfo.get(orgId);
						if(includeSubOrg==null) includeSubOrg=false;
						
						List<Object[]> userInfos=entry.getValue();
						//组装数据包
						for(Object[] userInfo:userInfos)
						{
							DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
							newDObj.set("org", orgId);
							newDObj.set("user", userInfo[0]);
							newDObj.set("role", roleId);
							newDObj.set("includesuborg", includeSubOrg);
							newDObj.set("dimtype", dimType);
							newDObj.set("source", "2");
							newDObj.set("bizroleid", (Long)0L);
							// On this path, when the role has no rows yet, times are set only when
							// both are supplied (length > 2). The path above sets each time on its
							// own when it is present and non-null.
							if(userInfo.length>2) {
								newDObj.set("starttime", userInfo[1]);
								newDObj.set("endtime", userInfo[2]);
							}
							forInsertObjs.add(newDObj);
						}
					}
				}
				
				// New rows are saved before updated ones; both happen before the caches are
				// cleared, so readers rebuild from the saved state.
				SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(forUpdateObjs.toArray(new DynamicObject[0]));
				
				
				//清除userId角色变更信息的相关缓存
				Set<Long> forClearCacheUserIds = new HashSet<Long>();
				for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
				{
					List<Object[]> userInfos=entry.getValue();
					for(Object[] userInfo:userInfos)
					{
						forClearCacheUserIds.add((Long) userInfo[0]);
					}
				}
				//清除缓存
				UserAppCache.removeUserAppCache();
				UserMenuCache.removeUserMenuAllCache();
				UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
				UserHasPermDimObjCache.removeAllCache();
				FieldPermissionCache.removeAllCache();
				DataPermissionCache.removeAllCache();
				DataRuleCache.removeAllCache();
				CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
				//清除领域的领域涉及用户信息的缓存
				if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
					try {
						FormConfigFactory.cancelShowFormRights(new ArrayList<Long>(forClearCacheUserIds));
					}
					catch(Exception ex) {
						logger.error("[clearDynamicCache]清除领域缓存异常",ex);
					}
				}
			}
			catch(Exception e)
			{
				logger.error(e.getLocalizedMessage());
				return false;
			}
		return true;
	}

	
	/**
	 * 把组织与人员的绑定信息保存到单据里
	 * 
	 * @param roleId 	角色的ID
	 * @param dimType 		维度类型
	 * @param assignInfo	key为组织ID，value为人员ID列表
	 * @param dimObjInfo         维度与是否包含下级组织
	 * @return 绑定结果
	 */
	private boolean roleBundleOrgUser(String roleId, String dimType,  Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo) {
		// An empty map returns false before anything is loaded. Each user id becomes a one-element
		// array, so the matching ignores time windows and only updates include-sub on existing
		// rows.
		HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<Long, List<Object[]>>();
		if(assignInfo.isEmpty()) return false;
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet())
		{
			List<Object[]> newUserInfos=new ArrayList<>(8);
			Long orgId=entry.getKey();
			List<Long> userInfos=entry.getValue();
			for(Long userId:userInfos)
			{
				newUserInfos.add(new Object[] {userId});
			}
			newAssignInfo.put(orgId, newUserInfos);
		}
		return roleBundleOrgUser(roleId, newAssignInfo, dimType, dimObjInfo);
	}

	/**
	 * 把人员与组织的绑定信息保存到单据里
	 * 
	 * @param roleId 	角色的ID
	 * @param dimType 		维度类型
	 * @param assignInfo	key为人员ID，value为组织ID列表
	 * @param orgInfo         组织与是否包含下级组织
	 * @return 绑定结果
	 */
	private boolean roleBundleUserOrg(String roleId, String dimType,  Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> orgInfo) {
		// An empty map returns false. Each org id becomes a one-element array before the turn to
		// org-keyed lists.
		HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<Long, List<Object[]>>();
		if(assignInfo.isEmpty()) return false;
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet())
		{
			List<Object[]> newOrgInfos=new ArrayList<>(8);
			Long userId=entry.getKey();
			List<Long> orgIds=entry.getValue();
			for(Long orgId:orgIds)
			{
				newOrgInfos.add(new Object[] {orgId});
			}
			newAssignInfo.put(userId, newOrgInfos);
		}
		return roleBundleUserOrg(roleId, newAssignInfo, dimType, orgInfo);
	}


    /**
     * 用户维度授角色
     * 
     * @param roleId 授权的角色
     * @param assignInfo 授权的用户对象
     * @param dimType 用户的主维度类型（这个单据实体类型）
     * @param orgInfo 用户的组织/岗位和其附带属性的映射关系
     * @return 是否更新成功
     */
    private boolean roleBundleUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
            Map<Long, Boolean> orgInfo) {
        boolean result = false;
        try {
            Map<Long, List<Object[]>> assignInfoForOrg = new HashMap<Long, List<Object[]>>();// 转换成组织维度
            for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                Long userId = entry.getKey();
                List<Object[]> orgInfos = entry.getValue();
                for (Object[] orgObj : orgInfos) {
                    if (orgObj.length == 1) {
                        assignInfoForOrg
                            .computeIfAbsent((Long)orgObj[0], k -> new ArrayList<Object[]>()).add(new Object[] {userId});
                    } else {
                        assignInfoForOrg.computeIfAbsent((Long)orgObj[0], k -> new ArrayList<Object[]>())
                            .add(new Object[] {userId, orgObj[1], orgObj[2]});
                    }
                }
            }
            result = this.roleBundleOrgUser(roleId, assignInfoForOrg, dimType, orgInfo);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            result = false;
        }
        return result;
    }

    /**
     * 角色维度授权人员
     * 
     * @param userId 用户ID
     * @param dimType 用户的主维度类型（这个单据实体类型）
     * @param assignInfo 用户角色和组织/岗位的映射关系
     * @param dimObjInfo 用户的组织/岗位和其附带属性的映射关系
     * @return 是否更新成功
     */
    private boolean userBundleRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
        Map<Long, Boolean> dimObjInfo) {
        HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<Long, List<Object[]>>();
        if (assignInfo.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, List<String>> entry : assignInfo.entrySet()) {
            Long orgId = entry.getKey();
            List<String> roleInfos = entry.getValue();
            List<Object[]> newRoleInfos = new ArrayList<Object[]>();
            for (String roleInfo : roleInfos) {
                Object[] srtArray = new Object[] {roleInfo};
                newRoleInfos.add(srtArray);
            }
            newAssignInfo.put(orgId, newRoleInfos);
        }
        return this.userBundleRole(userId, newAssignInfo, dimType, dimObjInfo);
    }

    /**
     * 角色维度授权人员
     * 
     * @param userId 用户ID
     * @param dimType 用户的主维度类型（这个单据实体类型）
     * @param assignInfo 用户角色和组织/岗位的映射关系
     * @param dimObjInfo 用户的组织/岗位和其附带属性的映射关系
     * @return 是否更新成功
     */
    private boolean userBundleRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
        Map<Long, Boolean> dimObjInfo) {
        boolean result = true;
        Map<String, Map<Long, List<Object[]>>> roleAssignOrgUserMap = new HashMap<String, Map<Long, List<Object[]>>>();
        try (TXHandle h = TX.required()) {
            try {
                for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                    Long dimObjId = entry.getKey();
                    List<Object[]> roleInfos = entry.getValue();
                    for (Object[] roleInfo : roleInfos) {
                        if (roleInfo.length == 1) {
                            roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], k -> new HashMap<Long, List<Object[]>>())
                                .computeIfAbsent(dimObjId, k -> new ArrayList<Object[]>()).add(new Object[] {userId});
                        } else {
                            roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], k -> new HashMap<Long, List<Object[]>>())
                                .computeIfAbsent(dimObjId, k -> new ArrayList<Object[]>())
                                .add(new Object[] {userId, roleInfo[1], roleInfo[2]});
                        }
                    }
                }
                for (Map.Entry<String, Map<Long, List<Object[]>>> entry : roleAssignOrgUserMap.entrySet()) {
                    String roleId = entry.getKey();
                    Map<Long, List<Object[]>> dimUserMap = entry.getValue();
                    result = result && roleBundleOrgUser(roleId, dimUserMap, dimType, dimObjInfo);
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getLocalizedMessage());
                result = false;
            }
        } finally {
            // On success roleBundleOrgUser has cleared the caches. On failure clearUserRoleCache
            // drops the broader set of cache types.
            if (!result) {
                this.clearUserRoleCache();
            }
        }
        return result;
    }

    /**
     * 设置或取消设置人员为组织管理员
     * 
     * @param paramList 参数
     */
    @Override
    public void modifyUserAsOrgAdmin(List<AdminParam> paramList) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        int count = paramList.size();
        List<Long> orgIds = new ArrayList<>(count);
        List<Long> userIds = new ArrayList<>(count);
        Map<Long, Map<Long, AdminParam>> adminMap = new HashMap<>(count);
        for (AdminParam param : paramList) {
            long userId = param.getUserId();
            // A zero user id fails that parameter and skips it. A zero org id fails it too, but
            // after the user id was added to userIds, so that user is still loaded.
            if (userId == 0L) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员ID不能为空", "PermissionServiceImpl_0",
                    "bos-mservice-permission", new Object[0]));
                continue;
            }
            userIds.add(userId);
            long orgId = param.getOrgId();
            if (orgId == 0L) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("组织ID不能为空", "PermissionServiceImpl_1",
                    "bos-mservice-permission", new Object[0]));
                continue;
            }
            orgIds.add(orgId);
            // Parameters are indexed by user and then org. A repeated (user, org) pair replaces
            // the earlier parameter, and the earlier one receives no outcome from the later steps.
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            if (orgMap == null) {
                orgMap = new HashMap<>();
            }
            orgMap.put(orgId, param);
            adminMap.put(userId, orgMap);
        }
        if (adminMap.isEmpty()) {
            return;
        }
        Map<Long, String> userMap = new HashMap<>();
        List<AdminParam> editUserList = new ArrayList<>();
        this.saveUserAsOrgAdmin(editUserList, adminMap, userMap, userIds);
        this.modifyYzjUserAsOrgAdmin(editUserList, orgIds, userMap);
    }

    /**
     * 保存设置人员为组织管理员结果
     */
    private void saveUserAsOrgAdmin(List<AdminParam> editUserList, Map<Long, Map<Long, AdminParam>> adminMap,
        Map<Long, String> userMap, List<Long> userIds) {
        String selectProperties = "id,name,useropenid,enable,entryentity.isincharge,entryentity.dpt";
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        if (userArr == null || userArr.length == 0) {
            return;
        }
        List<Long> changeUserList = new ArrayList<>();
        Map<Long, Map<Long, AdminParam>> existsMap = new HashMap<>();
        for (DynamicObject user : userArr) {
            long userId = user.getLong("id");
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            // A disabled user fails all of that user's parameters and is not considered further.
            if (!user.getBoolean("enable")) {
                // 被禁用
                String msg = String.format(ResManager.loadKDString("人员(%s)已被禁用", "PermissionServiceImpl_2",
                    "bos-mservice-permission", new Object[0]), user.getString("name"));
                if (orgMap != null) {
                    for (Map.Entry<Long, AdminParam> entry : orgMap.entrySet()) {
                        AdminParam param = entry.getValue();
                        param.setSuccess(false);
                        param.setMsg(msg);
                    }
                }
                continue;
            }
            userMap.put(userId, user.getString("useropenid"));
            DynamicObjectCollection posCol = user.getDynamicObjectCollection("entryentity");
            if (posCol == null || posCol.isEmpty()) {
                continue;
            }
            for (DynamicObject pos : posCol) {
                DynamicObject org = pos.getDynamicObject("dpt");
                if (org == null) {
                    continue;
                }
                long orgId = org.getLong("id");
                if (orgMap == null || !orgMap.containsKey(orgId)) {
                    continue;
                }
                AdminParam param = orgMap.get(orgId);
                Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
                if (existsOrgMap == null) {
                    existsOrgMap = new HashMap<>();
                }
                existsOrgMap.put(orgId, param);
                existsMap.put(userId, existsOrgMap);
                // A position that already has the wanted flag is left as is, and its parameter is
                // not added to editUserList, so nothing is sent to Yzj for it.
                if (param.isAdmin() == pos.getBoolean("isincharge")) {
                    continue;
                }
                pos.set("isincharge", param.isAdmin());
                changeUserList.add(userId);
                editUserList.add(param);
            }
        }
        // All loaded users are saved together, including unchanged ones, and a history entry is
        // written for the changed user ids, which may repeat when one user changed in several
        // orgs.
        if (!changeUserList.isEmpty()) {
            SaveServiceHelper.save(userArr);
            UserHistoryUtils.saveUserHistory(changeUserList);
        }
        // After the save, requested pairs never found on a position get failure messages: an
        // unknown user when none of that user's orgs matched, or "not in this organisation" for
        // each missing org.
        for (Map.Entry<Long, Map<Long, AdminParam>> entry : adminMap.entrySet()) {
            long userId = entry.getKey();
            Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
            if (existsOrgMap == null) {
                for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {// 用户不存在
                    AdminParam param = orgEntry.getValue();
                    param.setSuccess(false);
                    param.setMsg(ResManager.loadKDString("人员不存在，请重新设置人员内码", "PermissionServiceImpl_3",
                        "bos-mservice-permission", new Object[0]));
                }
                continue;
            }
            for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
                long orgId = orgEntry.getKey();
                if (existsOrgMap.containsKey(orgId)) {
                    continue;
                }
                AdminParam param = orgEntry.getValue();// 用户不在该组织下
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员不在该组织下，请重新设置组织内码", "PermissionServiceImpl_4",
                    "bos-mservice-permission", new Object[0]));
            }
        }
    }

    /**
     * 设置云之家管理员
     */
    private void modifyYzjUserAsOrgAdmin(List<AdminParam> paramList, List<Long> orgIds, Map<Long, String> userMap) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        IYzjUserService yzjService = YzjServiceFactory.getUserService();
        YzjConfig yzjConfig = yzjService.getConfig();
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjConfig.getSyncMode()) {
            return;
        }
        Map<Long, String> fullNameMap = OrgViewUtils.getOrgYzjFullname(orgIds);
        List<YzjUserModel> addList = new ArrayList<>();
        List<YzjUserModel> deleteList = new ArrayList<>();
        for (AdminParam param : paramList) {
            if (!param.isSuccess()) {
                continue;
            }
            long orgId = param.getOrgId();
            String orgFullName = fullNameMap.get(orgId);
            if (StringUtils.isBlank(orgFullName)) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("查找组织长名称失败", "PermissionServiceImpl_5", "bos-mservice-permission", new Object[0]));
                continue;
            }
            YzjUserModel userModel = new YzjUserModel();
            userModel.setOpenId(userMap.get(param.getUserId()));
            userModel.setDepartmentID(orgId);
            userModel.setDepartment(orgFullName);
            if (param.isAdmin()) {
                addList.add(userModel);
                continue;
            }
            deleteList.add(userModel);
        }
        yzjService.deleteOrgAdmin(deleteList);
        yzjService.addOrgAdmin(addList);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        // Passes false for include-sub.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub,
        String source, Long bizRoleId) {
        // The source and business role id arguments are ignored.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source,
        Long bizRoleId) {
        // Passes false for include-sub; source and business role id are ignored.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    /**
     * Adds or removes direct function permissions for one user on one dimension object. Returns
     * false when any argument is null or empty. Both names that getSuitableDimType returns are
     * searched, so rows stored under either spelling are found.
     */
    @Override
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub) {
        if (userId == null || StringUtils.isEmpty(dimType) || dimObjId == null || appEntityPermItemMap == null
            || appEntityPermItemMap.size() == 0) {
            return false;
        }
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(dimTypeInfo[0]);
        dimTypes.add(dimTypeInfo[1]);

        if (addOrRemove) {
            // Only the id is loaded here, and the full record is then reloaded from the first
            // match. With several matching headers, only the first one receives new rows.
            DynamicObject[] old =
                BusinessDataServiceHelper.load("perm_userperm", "id", new QFilter[] {
                    new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
                    new QFilter("user", "=", userId),});

            DynamicObject userPermObj = null;
            Long dUserId = 0L, dDimId = 0L;
            String dDimType = "";
            Boolean dInclude = Boolean.FALSE;
            // An existing header keeps its own user, org, dimension type and include-sub values,
            // which are copied into every new detail row. isIncludeSub from the caller applies
            // only to a header created here.
            if (old != null && old.length > 0) {
                String id = old[0].getString("id");
                userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
                dUserId = userPermObj.getLong("user_id");
                dDimId = userPermObj.getLong("org_id");
                dDimType = userPermObj.getString("dimtype");
                dInclude = userPermObj.getBoolean("includesuborg");
            } else {
                userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                userPermObj.set("org", dimObjId);
                userPermObj.set("user", userId);
                userPermObj.set("dimtype", dimTypeInfo[0]);
                userPermObj.set("includesuborg", isIncludeSub);
                dUserId = userId;
                dDimId = dimObjId;
                dDimType = dimTypeInfo[0];
                dInclude = isIncludeSub;
            }

            for (Map.Entry<String, Map<String, List<String>>> entry : appEntityPermItemMap.entrySet()) {
                String appId = entry.getKey();
                Map<String, List<String>> entityPermItemMap = entry.getValue();
                for (Map.Entry<String, List<String>> mapEntry : entityPermItemMap.entrySet()) {
                    String entityNum = mapEntry.getKey();
                    List<String> permitemIds = mapEntry.getValue();

                    DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");
                    // 如果本来就已经存在就不加了
                    List<String> pitems = new ArrayList<>(permitemIds);
                    // Items already present for the same app and entity are dropped from the
                    // request, e.g. a request for [A, B] with an existing A row adds only B. Each
                    // existing row removes one matching occurrence.
                    for (int i = 0; i < userPermEntry.size(); i++) {
                        DynamicObject entryRowFromDB = userPermEntry.get(i);
                        if (appId.equals(entryRowFromDB.getString("bizapp"))
                            && entityNum.equals(entryRowFromDB.getString("entitytype.id"))
                            && pitems.contains(entryRowFromDB.getString("permitem.id"))) {
                            pitems.remove(pitems.indexOf(entryRowFromDB.getString("permitem.id")));
                            if (pitems.size() == 0) {
                                break;
                            }
                        }
                    }
                    // 不存在的添加进去
                    for (String permitemId : pitems) {
                        DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
                        newRow.set("bizapp", appId);
                        newRow.set("entitytype", entityNum);
                        newRow.set("permitem", permitemId);
                        // New rows get control mode "10", source "1" and business role id 0.
                        // Source "1" is what the removal branch looks for.
                        newRow.set("controlmode", "10");
                        newRow.set("source", "1");
                        newRow.set("bizroleid", 0L);
                        newRow.set("userfield", dUserId);
                        newRow.set("dim_id", dDimId);
                        // Organisation dimension types are stored as "bos_org" in the detail row.
                        // include-sub is stored as the text "1" or "0", with null counted as "0".
                        newRow.set("dim_type", IsoDimHelper.checkOrgDim(dDimType) ? "bos_org" : dDimType);
                        newRow.set("includesub", null != dInclude && !Boolean.FALSE.equals(dInclude) ? "1" : "0");
                        userPermEntry.add(newRow);
                    }
                }
            }

            SaveServiceHelper.save(new DynamicObject[] {userPermObj,});

        } else {
            // Removal does not read appEntityPermItemMap. It strips every detail row with source
            // "1", or with an empty source, from each matching header and keeps rows with any
            // other source.
            List<String> idListForDel = new ArrayList<>();
            QFilter[] qFilters =
                new QFilter[] {new QFilter("dimtype", "in", dimTypes),
                    new QFilter("org", "=", dimObjId), new QFilter("user", "=", userId)};
            StringBuilder selField = new StringBuilder();
            selField.append("id").append(",");
            selField.append("org").append(",");
            selField.append("user").append(",");
            selField.append("includesuborg").append(",");
            selField.append("dimtype").append(",");
            selField.append("entryentity.source").append(",");
            selField.append("entryentity.bizroleid").append(",");
            selField.append("entryentity.controlmode").append(",");
            selField.append("entryentity.bizapp").append(",");
            selField.append("entryentity.entitytype").append(",");
            selField.append("entryentity.permitem");

            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("perm_userperm", selField.toString(), qFilters);
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject userPerm : dynamicObjects) {
                    String id = userPerm.getString("id");
                    DynamicObjectCollection userPermDetail = userPerm.getDynamicObjectCollection("entryentity");

                // 删除来源为"1"（或来源为空）的明细
                Iterator<DynamicObject> iterator = userPermDetail.iterator();
                while (iterator.hasNext()) {
                        DynamicObject dynamicObject = iterator.next();
                    String permSource = dynamicObject.getString("source");
                        if (StringUtils.isEmpty(permSource)) {
                            permSource = "1";
                        }
                    if (permSource.equals("1")) {
                            iterator.remove();
                    }
                }

                // Headers left with no detail rows are deleted after all headers are saved, so a
                // user keeps no empty header for this dimension object.
                if (userPermDetail.isEmpty()) {
                    idListForDel.add(id);
                }

                }
                SaveServiceHelper.save(dynamicObjects);

                if (!CollectionUtils.isEmpty(idListForDel)) {
                    DeleteServiceHelper.delete(dynamicObjects[0].getDataEntityType(), idListForDel.toArray());
                }
            }
        }
        // 整理缓存
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        UserHasPermDimObjCache.removeCache(userId);
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());

        return true;
    }

    // 获取用户可用的单据信息
    @Override
    public String getUsableEntitiesInfo(Long userId) {
        // Returns FunctionPermission's text description of the entities the user can use.
        return FunctionPermission.getUsableEntitiesInfo(userId);
    }


    @Deprecated
    public FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum)
    {
        try(TraceSpan span = Tracer.create("Permission","getFieldRulesSum_deprecated")){
        	span.addTag("userId", String.valueOf(pUserId));
        	span.addTag("entityNum", pEntityNum);		
            // Passes an empty app id to FieldPermission.
            return FieldPermission.getFieldRulesSum(pUserId, "", pEntityNum);
        }
    }

    public FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum)
    {
        try(TraceSpan span = Tracer.create("Permission","getFieldRulesSum")){
        	span.addTag("userId", String.valueOf(pUserId));
        	span.addTag("appId", pAppId);
        	span.addTag("entityNum", pEntityNum);		
 
            // Converts an app number to an id before deriving the check app id.
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            String checkPermAppId=PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
            
            return FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
        }
    }

    public QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum) {
    	try(TraceSpan span = Tracer.create("Permission","getDataPermission_noorg")){
    		span.addTag("userId", String.valueOf(pUserId));
        	span.addTag("appId", String.valueOf(pAppId));
        	span.addTag("entityNum", pEntityNum);	
 
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            // Data-permission and data-rule paths use getCheckPermAppId2, while the function and
            // field paths use getCheckPermAppId. A new data path should use the same variant as
            // its neighbours.
            String checkPermAppId=PermCommonUtil.getCheckPermAppId2(pAppId, pEntityNum);
           
    		return DataPermission.getDataPerm(pUserId, checkPermAppId, pEntityNum);
    	}
	}
    
    public QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds){
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId=PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        
    	// Restricts the data permission filter to the given org ids; there is no trace span here,
    	// unlike the overload above.
    	return DataPermission.getDataPerm(userId, checkPermAppId, entityNum, orgIds);
    }

    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum,Map<String, Object> customParam) {
    	try(TraceSpan span = Tracer.create("Permission","getDataPermWithOrg")){
    		span.addTag("userId", String.valueOf(userId));
        	span.addTag("appId", appId);
        	span.addTag("entityNum", entityNum);	
 
            appId=PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId=PermCommonUtil.getCheckPermAppId2(appId, entityNum);
            // Returns null when checkBaseDataCtrl gives TRUE or null; only an explicit FALSE leads
            // to the DataPermission filter.
            Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
            if (Boolean.FALSE.equals(checkBaseDataCtrl)) {
                return DataPermission.getDataPermWithOrg(userId, checkPermAppId, entityNum, customParam);
            }
            return null;
    	}
	}
    
    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum){
        Map<String, Object> customMap = new HashMap<String, Object>();
        // Passes an empty custom parameter map.
        return getDataPermWithOrg(userId, appId, entityNum, customMap);
    }

	public Set<Long> getAppUser(String appId) {
		// Returns the users FunctionPermission finds for the app.
		return FunctionPermission.getAppUser(appId);
	}

	public Set<String> getRolesByUser(Long userId) {
		// Role ids come from UserRoleCache; the copy methods use this set for licence grants.
		return UserRoleCache.getRolesByUserId(userId);
	}

	public Map<Long,Set<String>> getOrgRolesByUser(Long userId) {
        try(TraceSpan span = Tracer.create("Permission","getOrgRolesByUser")){  
        	span.addTag("userId", String.valueOf(userId));
        	
        	// Map from org id to the role ids the user holds there.
        	return UserRoleCache.getOrgRoleAssignMap(userId);
        }
	}

	public RoleInfo getRoleInfos(String roleId) {
		return RoleCache.getRoleInfoById(roleId);
	}

	/**
	 * Clears every permission cache through CacheMrg. An exception is logged and reported as
	 * false; it is not rethrown.
	 */
	public boolean clearAllCache() {
		try {
			CacheMrg.clearAllCache();
			return true;
		} catch (Exception e) {
			logger.error("PermissionServiceImpl-clearAllCache-清理权限缓存出错: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Clears the data, rule, user, app, menu, role, dimension-object and common role cache types.
	 * userBundleRole uses it after a failed assignment. Failures are logged and reported as false.
	 */
	private boolean clearUserRoleCache() {
		try {
			CacheMrg.clearCache(CacheMrg.getType4DataPerm());
			CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
			CacheMrg.clearCache(CacheMrg.getType4DataRule());
			CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
			CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
			CacheMrg.clearCache(CacheMrg.getType4UserApp());
			CacheMrg.clearCache(CacheMrg.getType4UserMenu());
			CacheMrg.clearCache(CacheMrg.getType4User());
			CacheMrg.clearCache(CacheMrg.getType4UserRole());
			CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
			CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
			return true;
		}
		catch (Exception e)
		{
			logger.error("PermissionServiceImpl-clearUserRoleCache-清理用户角色缓存出错: "+e.getMessage(),e);
		}
		return false;
	}

	/**
	 * Clears the app and menu caches of all users; exceptions become false.
	 */
	public boolean clearAllUserAppCache() {
		try{
			UserAppCache.removeUserAppCache();
			UserMenuCache.removeUserMenuAllCache();
			return true;
		}
		catch (Exception e)
		{
			logger.error("PermissionServiceImpl-clearAllUserAppCache-清理权限缓存出错 ", e);
		}
		return false;
	}
	
	/**
	 * Capitalises the first character to build getter and setter names, e.g. "phone" becomes
	 * "Phone". An empty string throws, but declared field names are never empty.
	 */
	private String upperFirstLetterCase(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
    /**
     * Copies bean values into a DynamicObject by reflection. Each field declared on the object's
     * own class with a public "get" + Name method copies its non-null value into the property of
     * the same name. Inherited fields and "is" getters are not read. A missing property is logged
     * and skipped; any other failure appends a message and returns false.
     */
    public Boolean createObject(Object obj, String name, StringBuilder errorInfo, DynamicObject dynamicObject) {
		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthds = obj.getClass().getMethods();
		ArrayList<String> mthdNames = new ArrayList<String>();
		for (Method mthd : mthds) {
			mthdNames.add(mthd.getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try 
			{
					String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
					if (mthdNames.contains(curMethodName)) {
						Object value = obj.getClass().getMethod(curMethodName)
								.invoke(obj);
						if (value != null) {
						    try {
    							dynamicObject.set(fields[i].getName(), value);
						    }catch(ORMDesignException e) {
						        //实体上没有的属性只记录日志，不中断
						        logger.error(getErrorMessage(), e);
						    }
						}
					}
			} catch (Exception e) {
			    String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：", "PermissionServiceImpl_6", "bos-mservice-permission", new Object[0])+ fields[i];
                logger.error(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			}
		}
		return true;
	}
    
    /**
     * Same reflective copy as createObject, used by the modify methods. A null errorInfo returns
     * false before anything is copied. Null bean values are skipped, so they leave stored values
     * unchanged.
     */
    private Boolean modifyObject(Object obj, String entityNum,
            StringBuilder errorInfo, DynamicObject dynamicObject) {
        if(errorInfo == null)
            return false;
        Field[] fields = obj.getClass().getDeclaredFields();
        Method[] mthds = obj.getClass().getMethods();
        ArrayList<String> mthdNames = new ArrayList<String>();
        for (Method mthd : mthds) {
            mthdNames.add(mthd.getName());
        }
        for (int i = 0; i < fields.length; i++) {
            try {
                String curMethodName = "get"
                        + upperFirstLetterCase(fields[i].getName());
                if (mthdNames.contains(curMethodName)) {
                    Object value = obj.getClass().getMethod(curMethodName)
                            .invoke(obj);
                    if (value != null) {
                        try {
                            dynamicObject.set(fields[i].getName(), value);
                        }catch(ORMDesignException e) {
                            //实体上没有的属性只记录日志，不中断
                            logger.error(getErrorMessage(), e);
                        }
                    }
                }
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：", "PermissionServiceImpl_6", "bos-mservice-permission", new Object[0])+ fields[i];
                logger.error(errorMsg, e);
                errorInfo.append(errorMsg);
                return false;
            }
        }
        return true;
    }
		
    /**
     * 创建用户
     * @param user 用户对象，phone、name、usertype不能为空
     * @param errorInfo 如果创建用户出错，提供相应的错误信息
     * @return 是否创建成功。true表示创建成功，false表示创建失败
     */
    public boolean createUser(User user,StringBuilder errorInfo) {       
        try{if(errorInfo == null)
            return false;
        
        if(user == null) {
            errorInfo.append(ResManager.loadKDString("user不能为空", "PermissionServiceImpl_7", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(user.getPhone())) {
            errorInfo.append(ResManager.loadKDString("user phone不能为空", "PermissionServiceImpl_8", "bos-mservice-permission", new Object[0]));
            return false;
        }
        String username = user.getName();
        if(StringUtils.isEmpty(user.getName())) {
            errorInfo.append(ResManager.loadKDString("user name不能为空", "PermissionServiceImpl_9", "bos-mservice-permission", new Object[0]));
            return false;
        }
        if(StringUtils.isEmpty(user.getUsertype())) {
            errorInfo.append(ResManager.loadKDString("usertype不能为空", "PermissionServiceImpl_10", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        // The three messages above go to errorInfo, but this null case returns false without a
        // message.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_user");
        if(dynamicObject == null)
            return false;
        
        boolean createResult = createObject(user,"bos_user",errorInfo,dynamicObject );
        if(!createResult)
            return false;
        
        // Pinyin is built from the name; a failure adds a message and is rethrown to the outer
        // catch, which returns false.
        try{
            String simple = HZPinyin.getFirstSpell(username);
            dynamicObject.set("simplepinyin",simple);        
            
            String full = HZPinyin.getFullSpell(username);
            dynamicObject.set("fullpinyin",full);
        } catch(Exception e) {
            errorInfo.append(ResManager.loadKDString("user 简拼或全拼生成出错", "PermissionServiceImpl_11", "bos-mservice-permission", new Object[0]));
            throw e;
        }
        
        dynamicObject.set("enable","1");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", TimeServiceHelper.now());
        
        dynamicObject.set("startdate", Utils.getDate(0));
        dynamicObject.set("enddate", Utils.getEndDate());        
        dynamicObject.set("picturefield", "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
        dynamicObject.set("password",UserServiceHelper.getUserDefaultPsw());   
        dynamicObject.set("status", "C");
        
        // The id is generated before the save and written to both id and masterid and back into
        // the bean, so the caller learns the new id.
        long newId = DB.genLongId("bos_user");
        dynamicObject.set("id", newId);
        dynamicObject.set("masterid", newId);
        user.setId(newId);
                
        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
      
        // The licence group is assigned after the save. If it throws, false is returned although
        // the user row already exists.
        if(dynamicObject.getPkValue() != null) {
            Long userId = Long.parseLong(dynamicObject.getPkValue().toString());
            try {
                LicenseServiceHelper.addUser2LicGroupDif(userId);
            }catch(NumberFormatException e) {
                logger.error(this.getClass().getName()
                        + "创建用户时出错, userId:" + userId, e);
                throw e;
            }        
        }
        
        return true;
        }catch(Exception e) {
            logger.error(this.getClass().getName()
                    + "创建用户时出错："+ errorInfo, e);
            return false;
        }
    }
    
    /**
     * 创建商务伙伴，编码由编码规则生成
     * @param bizpartner 商务伙伴对象，name、type不能为空
     * @param errorInfo 如果创建出错，提供相应的错误信息
     * @return 是否创建成功
     */
    public boolean createBizpartner(Bizpartner bizpartner,StringBuilder errorInfo) {       
       if(errorInfo == null)
           return false;
       
       if(bizpartner == null) {
           errorInfo.append(ResManager.loadKDString("bizpartner不能为空", "PermissionServiceImpl_12", "bos-mservice-permission", new Object[0]));
           return false;
       }
       
       if(StringUtils.isEmpty(bizpartner.getName())) {
           errorInfo.append(ResManager.loadKDString("bizpartner name不能为空", "PermissionServiceImpl_13", "bos-mservice-permission", new Object[0]));
           return false;
       }
       
       if(StringUtils.isEmpty(bizpartner.getType())) {
           errorInfo.append(ResManager.loadKDString("bizpartner usertype不能为空", "PermissionServiceImpl_14", "bos-mservice-permission", new Object[0]));
           return false;
       }
       
       DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
       boolean createResult = createObject(bizpartner,"bd_bizpartner",errorInfo,dynamicObject );
       if(!createResult)
           return false;
              
       dynamicObject.set("enable","1");
       dynamicObject.set("creator", RequestContext.get().getUserId());
       dynamicObject.set("createtime", TimeServiceHelper.now());
       
       dynamicObject.set("status", "C");
       
       long newId = DB.genLongId("bd_bizpartner");
       dynamicObject.set("id", newId);
       dynamicObject.set("masterid",newId);
       // The number comes from the code rule and is computed after the id is set on the object.
       String number = CodeRuleServiceHelper.getNumber("bd_bizpartner", dynamicObject, null);
       dynamicObject.set("number",number);
       
       bizpartner.setId(newId);

       SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
  
       return true;
    }
    
    /**
     * Creates a bos_bizpartneruser row once partner, user, user type and partner type are present.
     * The status is "A", unlike the "C" used for users and partners.
     */
    public boolean createBizpartnerUser(BizpartnerUser bizpartner_user,StringBuilder errorInfo) {
        if(errorInfo == null)
           return false;
           
        if(bizpartner_user == null) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user不能为空"
                    , "PermissionServiceImpl_15", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getBizpartner())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartner不能为空"
                    , "PermissionServiceImpl_16", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getUser())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user user不能为空"
                    , "PermissionServiceImpl_17", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getUsertype())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user usertype不能为空"
                    , "PermissionServiceImpl_18", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getBizpartnertype())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartnertype不能为空"
                    , "PermissionServiceImpl_19", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
        boolean createResult = createObject(bizpartner_user,"bos_bizpartneruser",errorInfo,dynamicObject );
        if(!createResult)
            return false;
       
        dynamicObject.set("enable","1");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", TimeServiceHelper.now());
        
        dynamicObject.set("status", "A");
        
        long newId = DB.genLongId("bos_bizpartneruser");
        dynamicObject.set("id", newId);
        dynamicObject.set("masterid", newId);
        bizpartner_user.setId(newId);

        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
       
        return true;
    }

	@Override
	public boolean modifyUser(User user, StringBuilder errorInfo) {
		if(errorInfo == null){
			return false;
		}
		if(user == null || user.getId() == null){
			errorInfo.append(ResManager.loadKDString("user或 user.Id不能为空", "PermissionServiceImpl_20","bos-mservice-permission"));
			return false;
		}

		// Loads the row by id, copies the bean's non-null values onto it and stamps modifier and
		// time. A bean field left null does not clear the stored value.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user");
		boolean modifyResult = modifyObject(user, "bos_user", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId()); // 记录操作人
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}
	
	@Override
	public boolean modifyBizpartner(Bizpartner bizpartner,StringBuilder errorInfo) {
		if(errorInfo == null){
			return false;
		}
		if(bizpartner == null || bizpartner.getId() == null){
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "PermissionServiceImpl_21","bos-mservice-permission"));
			return false;
		}

		// Same load-copy-stamp-save sequence as modifyUser, for partners.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				bizpartner.getId(), "bd_bizpartner");
		boolean modifyResult = modifyObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId()); // 记录操作人
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}
	
	
	@Override
	public boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user,
			StringBuilder errorInfo) {
		if(errorInfo == null){
			return false;
		}
		if(bizpartner_user == null || bizpartner_user.getId() == null){
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "PermissionServiceImpl_21","bos-mservice-permission"));
			return false;
		}

		// Same sequence for partner users.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				bizpartner_user.getId(), "bos_bizpartneruser");
		boolean modifyResult = modifyObject(bizpartner_user, "bos_bizpartneruser", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId()); // 记录操作人
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}
	
	/**
	 * Each entity with a non-empty app list gets one new perm_bizobjapp row per app. Each entity
	 * with a null or empty list has all its rows deleted. Rows already present for listed entities
	 * are not removed first.
	 */
	@Override
	public boolean saveEntityAppRelation(Map<String,java.util.List<String>> entityAppMap,StringBuilder errorInfo) {
		if(entityAppMap.size() == 0){
			errorInfo.append(ResManager.loadKDString("entityAppMap不能为空", "PermissionServiceImpl_22","bos-mservice-permission"));
			return false;
		}
		DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
		ArrayList<String> deleteArray = new ArrayList<String>();
		for(Map.Entry<String, java.util.List<String>> entry : entityAppMap.entrySet()){
			if(entry.getValue()!=null && entry.getValue().size() != 0){
				for(String appId : entry.getValue()){
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.newDynamicObject("perm_bizobjapp");
					dynamicObject.set("bizobj", entry.getKey()); // 业务对象编码
					dynamicObject.set("bizapp", appId); // 应用id
					dynamicCollection.add(dynamicObject);
				} 
			}else{
				deleteArray.add(entry.getKey());
			}
		}
		// The delete runs even when no entity asked for deletion; the save is skipped when nothing
		// was collected.
		DeleteServiceHelper.delete("perm_bizobjapp",
				new QFilter[] { new QFilter("bizobj", "in", deleteArray) });
		if(dynamicCollection.size() == 0){
			return true;
		}
		SaveServiceHelper.save(dynamicCollection.getDynamicObjectType(), dynamicCollection.toArray());
		return true;
	}

	/**
	 * Deletes rows by id. An exception appends the entity number and the message to errorInfo and
	 * gives false.
	 */
	private boolean deleteObj(String entityNum, List<Long> ids,StringBuilder errorInfo) {
		try{
			DeleteServiceHelper.delete(entityNum,new QFilter[] { new QFilter("id", "in", ids) });
		}catch(Exception e){
			errorInfo.append(String.format(ResManager.loadKDString("删除%s时出现异常:", "PermissionServiceImpl_23","bos-mservice-permission"), entityNum)).append(e.getMessage());
			logger.error(errorInfo.toString(), e);
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bd_bizpartner", ids, errorInfo);
	}

	@Override
	public boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bos_bizpartneruser", ids, errorInfo);
	}

	@Override
	@Deprecated
	public boolean deleteUser(List<Long> ids, StringBuilder errorInfo) {
		// Deprecated; deletes nothing and returns true.
		return true;
	}
	
	/**
	 * Fills a bean from a stored row by reflection, the reverse of createObject. Each declared
	 * field reads the property of the same name, and missing properties are skipped. Locale
	 * strings become their current text, and references become their id as String or Long to suit
	 * the setter. An id with no row ends in the outer catch and gives false.
	 */
	private boolean queryObject (Object obj,String entityNum, Long id, StringBuilder errorInfo) {
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(id,entityNum);
		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthArr = obj.getClass().getMethods();
		for (int i = 0; i < fields.length; i++) {
			try {
				String fieldName = fields[i].getName();
				Object value;
				try {
					value = userObj.get(fieldName);
				} catch (ORMDesignException e) {
					logger.error(getErrorMessage(), e);
					continue;
				}
				if(value != null){
					if(value instanceof ILocaleString){
						value = ((ILocaleString)value).getLocaleValue();
					} 
					String curMethodName = "set" +
					upperFirstLetterCase(fields[i].getName());
					for (Method method : mthArr) {
						// The first public method with the setter name is used. Overloaded setters
						// resolve by declaration order from getMethods, not by type.
						if(method.getName().equals(curMethodName)){
							if(value instanceof DynamicObject){
								if(method.getParameterTypes()[0] == String.class){
									value = ((DynamicObject) value).getString("id");
								}else if(method.getParameterTypes()[0] == Long.class){
									value = ((DynamicObject) value).getLong("id");
								}
							}
							method.invoke(obj, value);
							break;
						}
					}
					
				} 
				
			} catch (Exception e) {
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Fields为：", "PermissionServiceImpl_24","bos-mservice-permission") + fields[i] + ResManager.loadKDString(", 主要原因：", "PermissionServiceImpl_25","bos-mservice-permission") + e.getMessage();
				logger.error(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			} 
		}
		return true;
	}

	
	@Override
	public User queryUser(Long id, StringBuilder errorInfo) {
		User user = new User();
		// Returns null when the reflective fill failed; the reason is in errorInfo.
		boolean queryResult = queryObject(user, "bos_user", id, errorInfo);
		if (!queryResult) {
			user = null;
		}
		if(user != null){
			logger.info("user.phone:" + user.getPhone());
		}
		return user;
	}

	
	@Override
	public Bizpartner queryBizpartner(Long id, StringBuilder errorInfo) {
		Bizpartner bizpartner = new Bizpartner();
		boolean queryResult = queryObject(bizpartner, "bd_bizpartner", id, errorInfo);
		if (!queryResult) {
			bizpartner = null;
		}
		return bizpartner;
	}
	
	
	@Override
	public BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo) {
		BizpartnerUser bizpartnerUser = new BizpartnerUser();
		boolean queryResult = queryObject(bizpartnerUser, "bos_bizpartneruser", id, errorInfo);
		if (!queryResult) {
			bizpartnerUser = null;
		}
		return bizpartnerUser;
	}
	
	/**
	 * 
	 * @param userId 用户
	 * @param appEntityPermItemMap 应用、业务对象、操作项
	 * @param addOrRemove add或者remove操作
	 */
	@Deprecated
	@Override
	public boolean userDisFuncPerm(Long userId,String dimType, List<Long> dimObjIds,
			Map<String, Map<String,List<String>>> appEntityPermItemMap,
			boolean addOrRemove,String source,Long bizRoleId) {
		// The source and business role id arguments are ignored.
		return this.userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
	}
	

	/**
	 * 按应用、业务对象、操作项控权到用户
	 * @param userId 用户
	 * @param orgIds 组织
	 * @param appEntityPermItemMap 应用、业务对象、操作项
	 * @param addOrRemove add或者remove操作
	 */
	@Deprecated
	@Override
	public boolean userDisFuncPerm(Long userId, List<Long> orgIds,
			Map<String, Map<String,List<String>>> appEntityPermItemMap,
			boolean addOrRemove,String source,Long bizRoleId) {
		// Uses the "bos_org" dimension; source and business role id are ignored.
		return this.userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
	}
	
	/**
	 * Adds or removes disabled-function rows (perm_disfunperm) for a user on several dimension
	 * objects. A null user or empty object list gives false; adding also needs a non-empty map.
	 * Removal deletes every row for the user and objects and ignores the map.
	 */
	@Override
	public boolean userDisFuncPerm(Long userId, String dimType,
			List<Long> dimObjIds,
			Map<String, Map<String, List<String>>> appEntityPermItemMap,
			boolean addOrRemove) {
		if (userId == null || dimObjIds == null || dimObjIds.size() == 0) {
			return false;
		}
		String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
		if (addOrRemove) {
			if (appEntityPermItemMap == null || appEntityPermItemMap.size() == 0) {
				return false;
			}
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_disfunperm", "bizapp,entitytype,permitem,bizroleid",
					new QFilter[] { new QFilter("org", "in", dimObjIds),
							new QFilter("user", "=", userId),
							new QFilter("dimtype","in",Arrays.asList(dimTypeInfo))});
			// Existing rows are keyed as "app#entity|item", and they are loaded across all the
			// given dimension objects together.
			int disObjLength = dynamicObjects.length;
			List<String> appEntityPermItems = new ArrayList<String>(disObjLength);
			for (int i = 0; i < disObjLength; i++) {
				String bizAppId = dynamicObjects[i].getString("bizapp_id");
				String entityId = dynamicObjects[i].getString("entitytype_id");
				String permItemId = dynamicObjects[i].getString("permitem_id");
				StringBuilder sbAppEntityPermItem = new StringBuilder().append(bizAppId)
						.append('#').append(entityId).append('|')
						.append(permItemId);
				appEntityPermItems.add(sbAppEntityPermItem.toString());
			}
			// Already present items are removed from the caller's map in place, so the caller sees
			// the pruned map and must pass mutable maps and lists. An item present for one object
			// is pruned for all, e.g. existing on org 1 means nothing is added for org 2.
			Iterator<Entry<String, Map<String, List<String>>>> iterAppEntityPermItem =
					appEntityPermItemMap.entrySet().iterator();
			while (iterAppEntityPermItem.hasNext()) {
				Map.Entry<String, Map<String, List<String>>> entry = iterAppEntityPermItem
						.next();
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				Iterator<Entry<String, List<String>>> iterEntityPermItem =
						entityPermItemMap.entrySet().iterator();
				while (iterEntityPermItem.hasNext()) {
					Map.Entry<String, List<String>> ventry = iterEntityPermItem
							.next();
					String entity = ventry.getKey();
					List<String> permItemList = ventry.getValue();
					Iterator<String> iterPermItem = permItemList.iterator();
					while (iterPermItem.hasNext()) {
						String permItem = iterPermItem.next();
						StringBuilder sbStr = new StringBuilder(appId).append('#')
								.append(entity).append('|').append(permItem);
						if (appEntityPermItems.contains(sbStr.toString())) {
							iterPermItem.remove();
						}
					}
					if (permItemList.isEmpty()) {
						iterEntityPermItem.remove();
					}
				}
				if (entityPermItemMap.size() == 0) {
					iterAppEntityPermItem.remove();
				}
			}
			List<DynamicObject> objList = new ArrayList<DynamicObject>();
			for(Entry<String, Map<String, List<String>>> appEntityPermItemEntry:
				appEntityPermItemMap.entrySet()){
				String appId = appEntityPermItemEntry.getKey();
				Map<String,List<String>> entityPermItemMap = appEntityPermItemEntry.getValue();
				for(Entry<String,List<String>> entityPermItemEntry:
					entityPermItemMap.entrySet()){
					String entityId = entityPermItemEntry.getKey();
					List<String> permItemList = entityPermItemEntry.getValue();
					// One row is inserted per app, entity, item and dimension object, stored under
					// the second name from getSuitableDimType with "from" set to 0.
					for(String permItemId:permItemList){
						for (Long dimObjId : dimObjIds) {
							DynamicObject disFuncPerm = BusinessDataServiceHelper
									.newDynamicObject("perm_disfunperm");
							disFuncPerm.set("user", userId);
							disFuncPerm.set("org", dimObjId);
							disFuncPerm.set("dimtype", dimTypeInfo[1]);
							disFuncPerm.set("bizapp", appId);
							disFuncPerm.set("entitytype", entityId);
							disFuncPerm.set("permitem", permItemId);
							disFuncPerm.set("from", 0);
							objList.add(disFuncPerm);
						}
					}
				}
			}
			if(objList != null && objList.size()>0){
				SaveServiceHelper.save(objList.get(0).getDataEntityType(),
						objList.toArray());
			}
		} else {
			QFilter[] qFilters = null;
			qFilters = new QFilter[] {
					new QFilter("org", "in", dimObjIds), new QFilter("dimtype",
							"in", Arrays.asList(dimTypeInfo)),
					new QFilter("user", "=", userId) };
			DeleteServiceHelper.delete("perm_disfunperm", qFilters);
		}
		// Clears the direct and business-role function permission caches for both add and remove.
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
		return true;
	}
	
	@Override
	public Map<String,List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
		return getAppEntityByRoleSetWithSql(roleIdSet);
	}
	
	/**
	 * Returns app id to entity numbers reachable through the role permission details of the given
	 * roles. A null or empty set returns null, not an empty map.
	 */
	private Map<String,List<String>> getAppEntityByRoleSetWithSql(Set<String> roleIdSet) {
		if(roleIdSet == null || roleIdSet.isEmpty()) {
			return null;
		}
		Map<String,List<String>> appEntityMap = new HashMap<String,List<String>>();
		Map<String,Set<String>> appEntity = new HashMap<String,Set<String>>();
		// one bind parameter per role id
		String placeholders = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
		StringBuilder roldetailSql = new StringBuilder("select distinct a.fbizappid, a.fentitytypeid ");
		roldetailSql.append(" from t_perm_rolepermdetial a ");
		roldetailSql.append(" inner join t_perm_roleperm b on a.fid = b. fid ");
		roldetailSql.append(" where b.froleid in (").append(placeholders).append(") ");
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, roldetailSql.toString(), roleIdSet.toArray());) {
			while(ds.hasNext()) {
				Row data =  ds.next();
				String appId = data.getString("fbizappid");
				String entityNum = data.getString("fentitytypeid");
				appEntity.computeIfAbsent(appId, k-> new HashSet<String>()).add(entityNum);
			}
		}
		// A set gathers each app's entities first, so duplicates are removed before the lists are
		// built.
		for(Entry<String,Set<String>> entry : appEntity.entrySet()) {
			String appId = entry.getKey();
			appEntityMap.computeIfAbsent(appId, k->new ArrayList<String>()).addAll(entry.getValue());
		}
		return appEntityMap;
	}
	
	
	@Override
	public Set<String> getRoles(final Long pUserId,final Long pOrgId){
		// Returns the role ids the user holds in the given org, from UserRoleCache.
		return UserRoleCache.getRoles(pUserId,pOrgId);
	}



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
                    HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                    boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                    List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
                    // The admin check here uses app and entity only and does not consult
                    // hasEnableOldAdmin.
                    boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum);
                    if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
                        if (!adminPermResult) {
                            // 没有管理员权限时不返回任何组织
                            adminChargeOrgs = new ArrayList<>();
                            hasAllOrgPerm = false;
                        }
                        return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    }

                    if (adminPermResult) {
                        impl = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    }
                }
            }

            // 4.查询用户自身的维度权限,再与管理员结果合并
            HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, checkPermAppId, entityNum, permItemId);
            // The user's own "all" result, or the lack of an admin range, returns the user result
            // unchanged. Otherwise an admin "all" wins, and a partial range is appended, possibly
            // with duplicates.
            if (result.hasAllDimObjPerm() || impl == null) {
                return result;
            }

            if (impl.hasAllDimObjPerm()) {
                return impl;
            } else {
                result.getHasPermDimObjs().addAll(impl.getHasPermDimObjs());
                return result;
            }
        }
    }

    public List<Long> getAdminChargeOrgs(Long adminUserId) {
        // Asks for the view "15" range with mustQueryAll, so an admin with all orgs still gets a
        // concrete list.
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
        if (isAdminUser(adminUserId, ADMINTYPE_SUPERADMIN)) {
            if (mustQueryAll) {
                hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
            }
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
        } else if (!isAdminUser(adminUserId, ADMINTYPE_ORGADMIN)) {
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
        } else if ("01".equals(orgViewType)) {
            HasPermOrgResult chargeAdminOrgs;
            if (!enableOldAdmin) {
                chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRange(adminUserId, orgViewType);
            } else {
                chargeAdminOrgs = getUserChargeAdminOrgs(adminUserId);
            }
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
            // For views other than "15", an all range is returned as an explicit list of that
            // view's orgs with the all flag false, so callers filter by the list. Only view "15"
            // keeps the all flag.
            if (chargeAdminOrgs.hasAllOrgPerm()) {
                if (mustQueryAll) {
                    List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
                    if (!"15".equals(orgViewType)) {
                        result = new HasPermOrgResultImpl(false, allOrg);
                    } else {
                        result = new HasPermOrgResultImpl(true, allOrg);
                    }
                } else {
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
                    // view, except in view "15".
                    permOrgs = OrgUnitServiceHelper.filterOrgDuty(permOrgs, orgViewType);
                }
                result = new HasPermOrgResultImpl(false, permOrgs);
            }
        } else {
            // 下面是老版本的查询
            List<Long> bizUnits = new ArrayList<>();
            // Old admin path: reads the organisation ids stored on the admin's perm_admin rows and
            // skips 0. The result never carries the all flag.
            DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
                    "id, bizlist.biznumber orgid", new QFilter[] {new QFilter("user", "=", adminUserId)}, null);
            if ((doc != null) && (doc.size() > 0)) {
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject dObj = doc.get(i);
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
     * Old-admin range lookup that starts from the admin's user id. A missing row gives nothing, a
     * super admin gives all, and an admin without entries inherits its parent's range through the
     * id-based overload.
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
        // The user id is read from the loaded row instead of the parameter, so the super admin
        // test applies to the row actually found.
        Long userId = admin.getLong("user_id");
        if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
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
        if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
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
        // Requests the concrete list with mustQueryAll, so the returned ids are filled even for
        // admins with all orgs.
        UserScopeResult adminChargeUser = getAdminChargeUser(adminId, true);
        return adminChargeUser.getUserIDs();
    }

    /**
     * Users an admin may manage: the users of the charged "01" organisations, their partner users,
     * disabled users of type "2", and the admin's extra users. Non-admins and admins without any
     * groups, or without a perm_admin row, get an empty, non-all result.
     */
    public UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        if (!isAdminUser(adminUserId)) {
            return new UserScopeResultImpl(false, new ArrayList<>());
        }
        UserScopeResult result = null;
        List<Long> userIds = new ArrayList<>(1000);
        if (isAdminUser(adminUserId, ADMINTYPE_SUPERADMIN)) {
            if (mustQueryAll) {
                // Super admins with mustQueryAll read every bos_user id; the dataset is closed in
                // finally even when iteration fails.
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
            // The cache stores admin information as JSON; an empty value or "{}" means the admin
            // has no groups.
            if (!StringUtils.isNotEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }
            Map adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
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
            result = new UserScopeResultImpl(true, userIds);
            return result;
        }
        // 根据这些组织查询出用户集合
        userIds = UserServiceHelper.getAllUsersOfOrg(adminChargeOrgs.getHasPermOrgs(), false);

        // 合作单位用户权限范围
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_bizpartneruser", "user",
                new QFilter[] {new QFilter("org", "in", adminChargeOrgs.getHasPermOrgs())});
        // The partner, disabled-user and extra-user additions are appended without removing
        // duplicates, so one id may appear more than once.
        for (DynamicObject dObj : loadFromCache.values()) {
            userIds.add(dObj.getLong("user_id"));
        }
        // 加入用户类型为2且enable为0的用户
        QFilter outterUserFilter = UserUtils.getUserTypeJoinFilter("2");
        QFilter forbidUserFilter = new QFilter("enable", "=", "0");
        Map<Object, DynamicObject> outterUser = BusinessDataServiceHelper.loadFromCache("bos_user", "id",
                new QFilter[] {outterUserFilter, forbidUserFilter});
        if (!CollectionUtils.isEmpty(outterUser)) {
            userIds.addAll(outterUser.keySet().stream().map(k -> (Long)k).collect(Collectors.toSet()));
        }
        // 将附加的用户加入范围
        if (!enableOldAdmin) {
            List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
            userIds.addAll(adminExtraUser);
        } else {
            // Old admin path: each entry row names one additional user by reference, whose primary
            // key is parsed as a long.
            DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
            if (additionUsers.size() > 0) {
                for (DynamicObject additionUser : additionUsers) {
                    userIds.add(Long.parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                }
            }
        }
        result = new UserScopeResultImpl(false, userIds);
        return result;
    }

    /**
     * App ids an admin may manage. Non-admins get none and super admins get every business app.
     * New-style admins read the cached range; old-style admins read the entry_app rows and inherit
     * from the parent admin when there are none.
     */
    public List<String> getAdminChargeApps(Long adminUserId) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        List<String> appIDs = new ArrayList<>();
        DynamicObject admin = null;
        if (!isAdminUser(adminUserId)) {
            return appIDs;
        }
        if (isAdminUser(adminUserId, ADMINTYPE_SUPERADMIN)) {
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
            appIDs = AdminPermCache.getAdminChargeAppRange(adminUserId);
        } else {
            try {
                admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin",
                        new QFilter[] {new QFilter("user", "=", adminUserId)});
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
        if (isAdminUser(adminUserId, ADMINTYPE_SUPERADMIN)) {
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
        // Uses view "15" for the range update.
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


    /**
     * 在获取用户有权限的业务单元时，如果该用户有所有业务单元权限，则返回所有业务单元
     * @param userId 当前需要查询的用户id
     * @param mustQueryAll 是否需要查询所有组织，若此参数为false,则退化为{@link #getUserHasPermOrgs(long)}
     */
    @Override
    public HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll) {
        // Reads the "bos_org" dimension objects; with mustQueryAll and an all result, the list is
        // filled with every view "15" org.
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        if (mustQueryAll && userHasPermDimObjs.hasAllDimObjPerm()) {
            // 有所有业务单元数据权限时，查询所有业务单元
            List<Long> org = OrgUnitServiceHelper.getAllOrg("15");
            return new HasPermOrgResultImpl(true, org);
        }
        return new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
    }

    @Override
    public HasPermOrgResult getUserHasPermOrgs(long userId) {
        HasPermOrgResult result = null;
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        // Returns null when the cache gives no result.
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
            span.addTag("dimType", String.valueOf(dimType));
            return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, dimType);
        }
    }

    @Override
    public List<Long> getUserBeyondChargeOrg(long adminId) {
        // New-style admins read the extra users from AdminPermCache; old-style admins read them
        // from perm_admin entry rows, and a missing row or empty entries give an empty list.
        if (!PermCommonUtil.hasEnableOldAdmin()) {
            return AdminPermCache.getAdminExtraUser(adminId);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("perm_admin",
            "entryentity,entryentity.admin_exception_user", new QFilter[] {new QFilter("user", "=", adminId)});
        if (dynamicObject == null) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (Utils.isListEmpty(collection)) {
            return new ArrayList<>(0);
        }
        List<Long> exUserIds = new ArrayList<>(collection.size());
        for (DynamicObject otherManagerUser : collection) {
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
        // The org argument is only traced. The check app id is derived before the form number is
        // replaced by its entity type id, the reverse of the order in hasSpecificPerm. With no
        // user and the last flag false, the cache returns a DataRule.
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            span.addTag("orgId", String.valueOf(orgId));
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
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
        // Passes a null tips buffer.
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
            // The user id is parsed from the request context; the org argument is only traced.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 此处使用单据对应的应用编号计算权限信息
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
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
            // The last flag true makes the cache return a QFilter, and mismatch tips are written
            // to sbNotMatchTips.
            return (QFilter)OperationRuleObjCache
                .queryOperationRule(userId, checkPermAppId, entityNum, operationKey, sbNotMatchTips, true);
        }
    }

    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey,
        StringBuilder sbNotMatchTips) {
        // Passes a null user id; unlike the deprecated overload, it does not read the request
        // context here.
        return getOperationRuleFilter(null, appId, entityNum, operationKey, sbNotMatchTips);
    }

    @Override
    public UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        // Menus directly assigned to the user.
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
        // Persists the role through RoleCache; processInfo collects its messages.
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
        // The map has the shape app id to entity id to permission item ids; addOrRemove picks
        // grant or revoke.
        return RoleCache.roleAssignFuncPerm(roleId, appEntityPermItemMap, addOrRemove, processInfo);
    }

    /**
     * 新建一张数据规则
     */
    @Override
    public boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        // Data rule writes are done by DataRuleCache; processInfo collects its messages.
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
        // assignMode is handed to DataRuleCache unchanged.
        return DataRuleCache.userAssignDataRules(userId, assignDataRulesInfo, assignMode, processInfo);
    }

    @Override
    public boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode,
        StringBuilder processInfo) {
        return DataRuleCache.roleAssignDataRules(roleId, dataRulesInfo, assignMode, processInfo);
    }

    @Override
    public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        // Converts an app number to an id, then uses the data variant getCheckPermAppId2; an empty
        // custom map is passed.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 此处使用实体实际所在的应用编号计算权限信息
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        Map<String, Object> customMap = new HashMap<>(16);
        return DataRuleCache.getDataRule(userId, checkPermAppId, entityNum, permItemId, customMap);
    }

    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
        List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        // Same app resolution as getDataRule; propKey and the dimension objects pick the base data
        // property filter.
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
        // This data-rule path uses getCheckPermAppId, as its inline comment says, unlike the
        // neighbouring paths that use getCheckPermAppId2.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 此处使用单据对应的应用编号计算权限信息
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        return DataRuleCache.getDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, dimObjIds,
            customParam);
    }

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
        List<Long> dimObjIds) {
        // Passes an empty custom parameter map.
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
        Map<String, Object> customParam = new HashMap<>();
        // The cache answers per row. No answer at all counts as permitted, but every row must be
        // TRUE, and a null row counts as a miss, e.g. {1: true, 2: null} gives false.
        Map<Object, Boolean> matchDataRule =
                DataRuleCache.matchDataRule(userId, checkPermAppId, entityNum, permItemId, qFilters, customParam);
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
        // Returns the per-row map as is, so the caller decides how to treat rows marked false or
        // null.
        return DataRuleCache.matchDataRule(userId, checkPermAppId, entityNum, permItemId, qFilters, customParam);
    }

    /**
     * 按给定维度值匹配数据规则
     */
    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
        QFilter[] qFilters, List<Long> dimObjIds) {
        Map<String, Object> custParam = new HashMap<>(16);
        // Passes an empty custom parameter map sized 16.
        return matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, custParam);
    }

    /**
     * 按给定维度值匹配数据规则,可传递自定义参数
     */
    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
        QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam) {
        // The app id is passed to DataRuleCache unchanged, without the app number conversion the
        // other data-rule methods do.
        return DataRuleCache.matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, custParam);
    }

    @Override
    public String getPermCtrlTypeNameByNumber(String number) {
        // Returns the name of one matching control type, or null when none match; with several
        // matches, the entry chosen follows the map's iteration order.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
            "perm_ctrltype", "name",
            QFilter.of("number = ?", number).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return null;
        }
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    @Override
    public String getPermItemNameById(String id) {
        // Same lookup as above against permission items, by id.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
            "perm_permitem", "name",
            QFilter.of("id = ?", id).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return null;
        }
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    @Override
    public String getPermItemNameByNumber(String number) {
        // Same lookup against permission items, by number.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
            "perm_permitem", "name",
            QFilter.of("number = ?", number).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return null;
        }
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    @Override
    public boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long viewScheme) {
        // Passes a null org function, which is then read from the view scheme.
        return setOrgFuncAndViewScheme(appId, entityNum, null, viewScheme);
    }

    @Override
    public boolean setOrgFuncAndViewScheme(String appId, Long viewScheme) {
        // A single space as the entity number marks the app-level setting;
        // queryViewSchemeCfg(appId) and deleteViewSchemeCfg(appId) use the same key.
        return setOrgFuncAndViewScheme(appId, " ", null, viewScheme);
    }

    /**
     * Saves or updates the app-and-entity view scheme row. A missing org function is taken from
     * the view scheme's tree type; if no scheme is found it stays null. When several rows match,
     * only the first is updated. Exceptions are logged and give false.
     */
    @Override
    public boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long orgFunc, Long viewScheme) {
        if (StringUtils.isEmpty(appId) || viewScheme == null) {
            logger.error("应用id，视图方案id字段不能为空");
            return false;
        }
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
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_custviewscheme", "orgfunc, viewscheme", filters);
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
        // App-level form with an explicit org function, using the single-space entity key.
        return setOrgFuncAndViewScheme(appId, " ", orgFunc, viewScheme);
    }

	/**
	 * 当前组织视图ID
	 */
	public static final Long DEFAULT_VIEWID = Long.valueOf("15");

	/**
	 * Finds the view scheme for an entity in four steps: the main org field's own scheme, an
	 * app-and-entity row, any row of the app, then the field's org function. A missing entity
	 * number or main org gives DEFAULT_VIEWID.
	 */
	@Override
	public Long queryViewSchemeCfg(String appId, String entityNum) {
		if (StringUtils.isEmpty(entityNum)) {
			logger.error("实体编码字段不能为空");
			return DEFAULT_VIEWID;
		}

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String mainOrg = dataEntityType.getMainOrg();
		if (mainOrg == null) {
			return DEFAULT_VIEWID;
		}

		// The main org property is cast to OrgProp, so entities whose main org is another property
		// type throw here.
		OrgProp orgProp = (OrgProp) (Object) dataEntityType.getProperty(mainOrg);
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();

		// 1. 业务对象, 最高优先级
		if (orgViewScheme != null) {
			return Long.valueOf(orgViewScheme.getId());
		}

		// 2. 应用+业务对象
		QFilter[] filters = { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", entityNum) };
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}

		// 3. 应用, 较低优先级
		filters = new QFilter[] { new QFilter("bizapp", "=", appId) };
		query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}

		// 4. 业务模型默认, 最低优先级
		String orgFunc = orgProp.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			// The org function text is parsed as a long; Long.valueOf throws NumberFormatException
			// for a non-numeric value.
			return Long.valueOf(orgFunc);
		}

		return DEFAULT_VIEWID;
	}

	/**
	 * App-level lookup: the single-space row first, then the app's own org function, then
	 * DEFAULT_VIEWID.
	 */
	@Override
	public Long queryViewSchemeCfg(String appId) {
		// 逻辑类似于上面的函数
		if (StringUtils.isEmpty(appId)) {
			logger.error("应用id字段不能为空");
			return DEFAULT_VIEWID;
		}

		// 1. 应用
		QFilter[] filters = { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", " ") };
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}
		// 2. 应用默认
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		if (appInfo == null) {
			return DEFAULT_VIEWID;
		}
		String orgFunc = appInfo.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	/**
	 * Returns true only when at least one row was deleted; no match is logged and gives false, as
	 * an exception does.
	 */
	@Override
	public boolean deleteViewSchemeCfg(String appId, String entityNum) {
		try {
			QFilter[] filters = { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", entityNum) };
			int rows = DeleteServiceHelper.delete("perm_custviewscheme", filters);
			if (rows > 0) {
				return true;
			}
			logger.error("没有符合查询条件的数据");
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return false;
		}
		return false;
	}

	@Override
	public boolean deleteViewSchemeCfg(String appId) {
		// 删除应用默认组织视图
		return this.deleteViewSchemeCfg(appId, " ");
	}

	/**
	 * Returns the privacy statement the user still has to accept for this form and locale, as
	 * pkid, content and formid, or an empty map when none is published or the latest matching
	 * record says "1". Only enabled statements with status "C" are considered.
	 */
	@Override
	public Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId) {
		Map<String, String> userPrivacyStmt = new HashMap<>();

		QFilter formFilter = new QFilter("form", "=", formid);
		QFilter localeFilter = new QFilter("locale.number", "=", locale);
		QFilter[] filter = new QFilter[] { formFilter, localeFilter, new QFilter("status", "=", "C"),
				new QFilter("enable", "=", Boolean.TRUE) };

		DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement",
				"id, number, name, version, locale, form, content_tag", filter);
		if (CollectionUtils.isEmpty(privacystmts)) {
			return userPrivacyStmt;
		}

		// 读取最大版本
		DynamicObject privacystmt;
		if (privacystmts.size() == 1) {
			privacystmt = privacystmts.get(0);
		} else {
			// 取最大版本
			privacystmt = privacystmts.stream().max(Comparator.comparing(p -> p.getString("version"))).get();
		}
		Object pkid = privacystmt.get("id");
		String version = privacystmt.getString("version");

		// 读取用户的隐私声明同意情况
		QFilter userFilter = new QFilter("user", "=", userId);
		QFilter privacystmtFilter = new QFilter("privacystmt", "=", pkid);
		QFilter[] filters = { userFilter, privacystmtFilter };

		DynamicObject[] privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmt",
				"id, privacystmt, isagree, modifytime", filters);
		boolean isNeedSign = false;

		// privacystmtSigns为空表示用户没有隐私声明的操作记录，需判断隐私声明历史
		if (privacystmtSigns.length == 0) {
			privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmthistory",
					"id, privacystmt, isagree, modifytime", filters);
			// 隐私声明历史中的的最新一条不是同意，则需要签署隐私声明
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		} else {
			// 若userprivacystmt数据表中的最新一条不是同意当前版本隐私声明，则需要签署
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		}

		if (isNeedSign) {
			String content = privacystmt.getString("content_tag");
			userPrivacyStmt.put("pkid", pkid.toString());
			userPrivacyStmt.put("content", content);
			userPrivacyStmt.put("formid", formid);
		}
		return userPrivacyStmt;
	}

	/**
	 * 获取当前版本隐私声明签署记录中最新一条的同意标记
	 */
	private String getLatestPrivacystmtSign(List<DynamicObject> privacystmtSigns, String version) {
		// 通过modifytime获取最新一条
		Optional<DynamicObject> optional = privacystmtSigns.stream()
				.filter(ps -> ps.getDynamicObject("privacystmt").getString("version").equals(version))
				.max(Comparator.comparing(p -> p.getString("modifytime")));
		if (optional.isPresent()) {
			DynamicObject privacystmtSign = optional.get();
			return privacystmtSign.getString("isagree");
		}
		return null;
	}

	/**
	 * Returns the apps blocked for every one of the user's positions: an all-user-app blacklist
	 * entry applies to a position's org when it names that org, or names a superior in view "01"
	 * with include-sub set. The sets are intersected, e.g. {x, y} and {y, z} give {y}.
	 */
	@Override
	public Set<String> getAppBlackSet(Long userId) {
		Set<String> appBlackSet = new HashSet<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter alluserApp = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist",
				"id, org, app, isincludesuborg", new QFilter[] { enableFilter, alluserApp });
		if (appBlackList == null || appBlackList.length == 0) {
			return appBlackSet;
		}
		// 用户所在组织
		List<Map<String, Object>> userInfos = UserServiceHelper.getPosition(Collections.singletonList(userId));
		if (CollectionUtils.isEmpty(userInfos)) {
			return appBlackSet;
		}
		List<Map<String, DynamicObject>> orgInfos = (List<Map<String, DynamicObject>>) userInfos.get(0)
				.get("entryentity");
		if (CollectionUtils.isEmpty(orgInfos)) {
			return appBlackSet;
		}

		// 用户所在组织的应用黑名单集合
		Map<Long, List<String>> map = new HashMap<>();
		int num = 0;
		for (Map<String, DynamicObject> orgInfo : orgInfos) {
			Long orgId = orgInfo.get("dpt").getLong("masterid");
			List<String> orgAppBlackList = new ArrayList<>();
			// 用户所在组织的上级组织
			List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
			for (DynamicObject appBlack : appBlackList) {
				boolean isincludesuborg = appBlack.getBoolean("isincludesuborg");
				DynamicObject org = appBlack.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObject app = appBlack.getDynamicObject("app");
				if (app == null) {
					continue;
				}
				Long appOrgId = org.getLong("id");
				String appId = app.getString("id");
				// 包含下级
				if (isincludesuborg) {
					if (superiorOrgs.contains(appOrgId) || orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				} else {
					// 不包含下级
					if (orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				}
			}
			// When one position org has no applicable entry the intersection must be empty, so the
			// loop stops and the count check below returns the empty set.
			if (CollectionUtils.isEmpty(orgAppBlackList)) {
				break;
			}
			num++;
			map.put(orgId, orgAppBlackList);
		}
		// 用户所在的所有组织的应用黑名单，取交集即为用户的应用黑名单
		if (num != orgInfos.size()) {
			return appBlackSet;
		}

		// retainAll changes the first list in place; the lists are local, so nothing outside is
		// affected.
		List<String> result = map.values().stream().reduce((a, b) -> {
			a.retainAll(b);
			return a;
		}).orElseGet(ArrayList::new);
		appBlackSet.addAll(result);
		return appBlackSet;
	}

	/**
	 * Removes all permission data of the given users in one required transaction: direct
	 * permissions and details, role and business role links, disabled-function rows, field and
	 * data permissions, data rules and super user rows. An empty list returns true; on an
	 * exception the transaction rolls back, the message is appended and false is returned.
	 */
	@Override
	public boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
		if (userIds == null || userIds.isEmpty()) {
			return true;
		}
		if (errorInfo == null) {
			// A null buffer is replaced by a local one, so the caller does not see error text in
			// that case.
			errorInfo = new StringBuilder();
		}
		logger.info("deleteUserPermission -- userID : " + userIds);

		// 删除用户权限数据, 以及用户的角色
		boolean result = true;
		QFilter userFilter = new QFilter("user", "in", userIds);
		try (TXHandle h = TX.required()) {
			try {
				List<String> collect = userIds.stream().map(String::valueOf).collect(Collectors.toList());
				// The ids are joined into the IN list, e.g. [1, 2] gives "in(1,2)".
				String userIdStr = String.join(",", collect);

				String directSql = "delete from t_perm_userperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directSql, null);

				String directDetailSql = "delete from t_perm_userpermdetail where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directDetailSql, null);

				DeleteServiceHelper.delete("perm_userrole", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_userbizrole", new QFilter[] { userFilter });

				// 分配功能点权限
				String userDisPermSql = "delete from t_perm_disfunperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userDisPermSql, null);

				DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_userdataperm", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_userdatarules", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_superuser", new QFilter[] { userFilter });

			} catch (Exception e) {
				// 回滚事务
				h.markRollback();
				logger.error("删除指定用户权限异常", e);
				result = false;
				errorInfo.append(e.getMessage());
			}
		}
		// All caches are cleared after the transaction, whether it committed or rolled back.
		clearAllCache();
		return result;
	}

	@Override
	public List<Long> getUserBizRoles(Long pUserID) {
		// Business role ids of the user, from UserBizRoleCache.
		return UserBizRoleCache.getUserBizRoles(pUserID);
	}

	@Override
	public boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appID);
		QFilter entityFilter = new QFilter("operationruleobj.entitytype", "=", entityNum);
		QFilter opKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter userFilter = new QFilter("director", "=", userID);
		QFilter[] qFilters = null;
		// A null org leaves out the org filter, so a director for the rule in any org counts.
		if (orgID == null) {
			qFilters = new QFilter[] { appFilter, entityFilter, opKeyFilter, userFilter };
		} else {
			QFilter orgFilter = new QFilter("org", "=", orgID);
			qFilters = new QFilter[] { appFilter, entityFilter, opKeyFilter, userFilter, orgFilter };
		}

		return QueryServiceHelper.exists("perm_director", qFilters);
	}

	/**
	 * Orgs for which the user is director of the operation rule; only rule objects with objenabled
	 * "1" are read. The org primary key is cast to Long.
	 */
	@Override
	public List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey) {
		List<Long> inchargeOrgs = new ArrayList<>();
		ORM orm = ORM.create();

		// 查询字段
		String selectFields = "id, org.id";
		// 实体
		QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
		// 操作key
		QFilter operateKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		// 对象启用的
		QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
		// 责任人
		QFilter directorFilter = new QFilter("director.id", "=", userId);
		// 所属应用
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);

		QFilter[] filters = new QFilter[] { entityFilter, operateKeyFilter, objenabledFilter, directorFilter,
				appFilter };
		List<DynamicObject> list = orm.query("perm_director", selectFields, filters);
		if (list == null || list.size() == 0) {
			return inchargeOrgs;
		}

		DynamicObject org = null;
		for (DynamicObject director : list) {
			org = director.getDynamicObject("org");
			inchargeOrgs.add((Long) org.getPkValue());
		}
		return inchargeOrgs;
	}

	@Override
	public boolean isEnableValidateTime() {
		return PermCommonUtil.isEnableValidateTime();
	}

	@Override
	public boolean isEnableSingleBizRole() {
		return PermCommonUtil.isEnableSingleBizRole();
	}

	/**
	 * appointOrg true checks each given org under its view type and passes when any one passes; an
	 * empty map then gives 0. appointOrg false ignores the map and the dimension type and asks
	 * hasSpecificPerm whether the user holds the item anywhere.
	 */
	@Override
	public int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId,
			String entityNum, String permItemId, boolean appointOrg) {
		// 如果没有指定组织, 而且需要指定组织的权限返回没有权限
		if (CollectionUtils.isEmpty(orgIdViewTypeMap) && appointOrg) {
			// 返回0,表示数据异常,无法判断权限结果true|false

			return 0;
		}
		// 管超判断
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}

		// 判断实体和功能绑定的关系
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}

		// 验证功能权限点
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			// 返回0,表示数据异常,无法判断权限结果true|false
			return 0;
		}

		// 获取适用的维度类型
		dimType = PermCommonUtil.getSuitableDimType(dimType)[0];

		// 如果指定组织检查权限的则校验数据
		if (appointOrg) {
			for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
				Long orgId = entry.getKey();
				String orgViewType = entry.getValue();
				int tempCheckResult = this.checkPermission(userId, orgViewType, dimType, orgId, appId, entityNum,
						permItemId);
				// 任一组织有权限即返回有权限
				if (tempCheckResult == 1) {
					return 1;
				}
			}
			// 所有指定组织都没有权限
			return 0;
		} else {
			// 查一下该用户是否有当前实体的权限
			boolean result = this.hasSpecificPerm(userId.longValue(), null, appId, entityNum, permItemId);
			if (result) {
				return 1;
			} else {
				// 没有权限
				return 0;
			}
		}
	}

	/**
	 * Returns the parameters the user may not act on: the main org is set, not permitted on the
	 * main view, and the assist org is not permitted either. An empty list means nothing is
	 * denied, while null means empty input or no permitted org at all, so callers must handle
	 * both.
	 */
	@Override
	public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
			List<CheckDimObjParam> checkDimObjParam) {
		List<CheckDimObjParam> result = null;

		// An item not bound to the entity leaves nothing to deny, so an empty list comes back
		// before the input is looked at.
		boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
		if (!isBind) {
			return new ArrayList<CheckDimObjParam>(10);
		}

		if (CollectionUtils.isEmpty(checkDimObjParam)) {
			return result;
		}

		// 获取主维度授权视图
		String dimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
		// 获取辅助维度授权视图
		String assistDimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");

		// 获取dimension has perm orgs
		HasPermOrgResult dimensionResult = this.getAllPermOrgs(userId.longValue(), dimensionFieldView, appId, entityNum,
				permItemId);
		// 如果dimension 有所有组织权限则返回空
		if (dimensionResult.hasAllOrgPerm()) {
			result = new ArrayList<CheckDimObjParam>(10);
		} else {
			List<Long> dimensioinHasPermOrgs = dimensionResult.getHasPermOrgs();

			// 如果dimensionFieldView = assistDimensionFieldView
			// 那么两个维度使用同一组有权组织检查
			if (dimensionFieldView.equals(assistDimensionFieldView)) {
				if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
					result = null;
				} else {
					// 有dimension组织, 但dimension和assistDimension组织都没有权限的
					result = checkDimObjParam.stream().filter(x -> x.getDimensionOrg() != null
							&& !dimensioinHasPermOrgs.contains(x.getDimensionOrg()))
							.filter(y -> !dimensioinHasPermOrgs.contains(y.getAssistDimensionOrg()))
							.collect(Collectors.toList());
				}
			} else {
				// 获取assist dimension has perm orgs
				HasPermOrgResult assistDimensionResult = this.getAllPermOrgs(userId.longValue(),
						assistDimensionFieldView, appId, entityNum, permItemId);
				// 如果assistDimension 有所有组织权限则返回空
				if (assistDimensionResult.hasAllOrgPerm()) {
					result = new ArrayList<CheckDimObjParam>(10);
				} else {
					List<Long> assistDimensionHasPermOrgs = assistDimensionResult.getHasPermOrgs();

					if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)
							&& CollectionUtils.isEmpty(assistDimensionHasPermOrgs)) {
						// 两个维度都没有有权组织
						result = null;
					} else {
						// 有dimension组织, 但dimension和assistDimension组织都没有权限的
						result = checkDimObjParam.stream().filter(x -> x.getDimensionOrg() != null
								&& !dimensioinHasPermOrgs.contains(x.getDimensionOrg()))
								.filter(y -> !assistDimensionHasPermOrgs.contains(y.getAssistDimensionOrg()))
								.collect(Collectors.toList());
					}
				}
			}
		}

		return result;
	}

	@Deprecated
	@Override
	public boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {

		// Deprecated whole-data-rule assignment, handled by DataRuleCache.
		return DataRuleCache.userAssignOverAllDataRules(userId, ovrallDataRuleList, assignMode, processInfo);
	}

	@Deprecated
	@Override
	public QFilter getUserOverAllDataRule(Long userId, String entityNum) {

		return DataRuleCache.getUserOverAllDataRules(userId, entityNum);
	}

	@Deprecated
	@Override
	public Map<String, QFilter> getUserOverAllDataRule(Long userId) {
		return DataRuleCache.getUserOverAllDataRules(userId);
	}

	@Deprecated
	@Override
	public QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
		return DataRuleCache.getUserOverAllDataRulesFilter(userId, billEntityNum);
	}

	/**
	 * 系统老的管超切换是否生效
	 */
	@Override
	public boolean hasEnableOldAdmin() {
		// Switch read by the admin paths: when it is on, admin ranges come from perm_admin rows
		// and parent walks, and admin checks ignore the permission item.
		return PermCommonUtil.hasEnableOldAdmin();
	}

}
