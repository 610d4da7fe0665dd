/*
 * Helpers shared by organisation lists: reading the "show frozen" flag from the list model,
 * filling in the function type and view schema parameters before a view opens, and finding the
 * orgs the current user may manage. Each method works only from its arguments, the request context
 * and service calls, so they need no order of calls.
 */
package kd.bos.org.utils;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织列表、组织树列表的公共方法：视图方案参数、是否包含封存组织、可管理的组织
 */
public class OrgBillListCommon {

    private static final String ORG_FUNC_ID = "orgFuncId";

    private static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";

    /**
     * 列表是否显示封存的组织：列表上“显示封存”（isshowdisabled）勾选时为是，没有该字段时为否
     */
    public static boolean isIncludeFreeze(IDataModel model) {
        if (model == null || model.getDataEntityType() == null || model.getDataEntityType().getProperty("isshowdisabled") == null) {
            return false;
        }
        Object value = model.getValue("isshowdisabled");
        // Booleans are used as they are; any other value is true only as "1" or "true" in any
        // case, so "TRUE" gives true while "0" or null gives false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * 补齐界面参数中的职能类型（缺省为 defaultViewType）和视图方案编码（缺省为该职能类型的默认视图方案）
     */
    public static void initializeOrgView(FormShowParameter formShowParameter, String defaultViewType) {
        Object orgFuncId = formShowParameter.getCustomParam(ORG_FUNC_ID);
        String viewType = orgFuncId == null || orgFuncId.toString().trim().isEmpty() ? defaultViewType : orgFuncId.toString();
        // The function type is always written back, so later reads of the parameter see the
        // defaulted value too.
        formShowParameter.setCustomParam(ORG_FUNC_ID, viewType);
        Object viewNumber = formShowParameter.getCustomParam(ORG_VIEW_SCHEME_NUMBER);
        // A non-blank view schema number that was passed in is kept; only a missing or blank one
        // is looked up.
        if (viewNumber != null && !viewNumber.toString().trim().isEmpty()) {
            return;
        }
        QFilter[] filters = {new QFilter("treetype", "=", viewType), new QFilter("isdefault", "=", Boolean.TRUE)};
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "number", filters);
        // With no default schema for the type, the type itself is stored as the schema number.
        formShowParameter.setCustomParam(ORG_VIEW_SCHEME_NUMBER, view == null ? viewType : view.getString("number"));
    }

    /**
     * 当前用户在视图方案中可管理的组织；null 表示可管理所有组织（超级管理员、全部组织的权限，或选择组织的 F7）
     */
    public static List<Long> getPermOrgs(IFormView view, String orgViewNumber, Map<String, Object> customParams, boolean isOrgF7) {
        if (isOrgF7) {
            return null;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        Object orgFuncId = customParams == null ? null : customParams.get(ORG_FUNC_ID);
        // orgFuncId in the custom params wins over the view number as the type passed to the
        // admin-charge lookup.
        String viewType = orgFuncId == null ? orgViewNumber : orgFuncId.toString();
        HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, viewType, false);
        // A null result is handled like full permission, so null is returned in both cases.
        if (result == null || result.hasAllOrgPerm()) {
            return null;
        }
        return result.getHasPermOrgs();
    }
}
