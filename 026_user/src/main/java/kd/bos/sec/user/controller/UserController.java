/*
 * Restricts which users a user list or selector may show by adding filters to the event's filter
 * list. buildBaseDataCoreFilter lets the parent build its filters, then adds a filter on the user
 * ids the current user may manage or reach through department permission, and last a filter on
 * user types chosen from the list's custom parameters. The permitted id list is stored as JSON in
 * the page cache under one key, so later queries on the same page reuse it. An empty string stored
 * there records that no id limit applies. Without a page cache, the permission lookups run on
 * every call.
 */
package kd.bos.sec.user.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasedataController;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用户设置，数据控制类
 *
 */
public class UserController extends AbstractBasedataController {

    /**
     * Page-cache key for the JSON list of permitted user ids; an empty stored value means the
     * lookup ran and found no id limit.
     */
    private static final String CACHE_ADMIN_CHARGE_USER = "cache_admin_charge_user";

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // Parent filters come first; both helpers below only append to the same event filter list.
        super.buildBaseDataCoreFilter(event);

        ListShowParameter listShowParameter = event.getListShowParameter();

        // The page cache is only available when the event source is a form plugin; otherwise null
        // goes down and nothing is cached.
        IPageCache pageCache = null;
        Object source = event.getSource();
        if (source instanceof AbstractFormPlugin) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) event.getSource();
            pageCache = plugin.getPageCache();
        }

        addAdminChargeUsersFilter(event.getQfilters(), listShowParameter, pageCache);
        addUserTypeFilter(event);
    }

    /**
     *
     * @param filters
     *          当前上下文过滤
     * @param listShowParameter
     *           列表/树叶节点
     * @param pageCache
     *           列表页面缓存工具，可为空
     * 过滤逻辑：
     * 1、树叶节点查询不做处理
     * 2、非弹出控件查询
     *      当前用户为管理员时，按可管理的用户过滤；
     *      非管理员时，无查看商务伙伴权限则只显示内部用户
     * 3、有权限的用户列表会缓存在 pageCache 中
     *
     */
    private void addAdminChargeUsersFilter(List<QFilter> filters, ListShowParameter listShowParameter, IPageCache pageCache) {
        // 树叶节点过滤方式
        // 添加参数标识是树叶查询
        if (listShowParameter.getCustomParams().containsKey("buildTreeListFilter_External_nodeId")) {
            // Tree leaf-node queries get no id filter here; only the user type filter added later
            // applies.
            return;
        }
        // 要处理员工列表，跟非管理员员工的所属组织有关系
        long userId = RequestContext.get().getCurrUserId();

        // For a non-lookup list, isOrgBaseAdmin is set to true, so an admin falls through to the
        // managed-user branch below. A non-admin returns here with no id filter.
        if (!listShowParameter.isLookUp()) {
            // 不是弹出控件查询时设置自定义过滤参数
            listShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            if (!PermissionServiceHelper.isAdminUser(userId)) {
                // 非管理员增加权限控制
                if (!UserOperationUtils.hasViewPermissionOfBizPartner(pageCache)) {
                    // A non-admin without business-partner view permission sees only users whose
                    // type joins code "1", which the method comment calls internal users.
                    filters.add(UserUtils.getUserTypeJoinFilter("1"));
                }
                // 不是超级管理员在列表页, 和引用控件不需要处理
                return;
            }
        }
        String cacheAdminChargeUsers = null;
        if (pageCache != null) {
            // pageCache 为空则每次执行都需要获取有权限的用户列表
            cacheAdminChargeUsers = pageCache.get(CACHE_ADMIN_CHARGE_USER);
        }

        List<Long> userIds = null;
        // A null cache value means not yet computed. A blank value means computed with no limit,
        // and then userIds stays null.
        if (cacheAdminChargeUsers == null) {
            Map<String, Object> customParams = listShowParameter.getCustomParams();
            Object isAddChargeOrgFilter = customParams.get("isOrgBaseAdmin");
            // The admin branch is taken only when isOrgBaseAdmin parses as true. If the managed
            // scope covers all users, userIds stays null and no id filter is added.
            if (isAddChargeOrgFilter != null && Boolean.parseBoolean(isAddChargeOrgFilter.toString())) {
                // 根据当前用户授权组织判断可管理的用户列表
                UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(userId, false);
                if (!adminChargeUser.isAllUser()) {
                    userIds = adminChargeUser.getUserIDs();
                    // Appends business-partner users (type code "2") to the managed ids when the
                    // viewer may see them.
                    addBizPartnerUserIds(userIds, pageCache);
                }
            }
            // 按有权限的部门过滤用户
            else {
                // Otherwise the ids come from the viewer's permitted departments; this returns
                // null when that check is off or all departments are allowed.
                userIds = getUserIdByPermOrg(userId, listShowParameter, pageCache);
            }
            if (pageCache != null) {
                // Null is stored as an empty string so later calls skip the lookup but still add
                // no filter.
                if (userIds == null) {
                    pageCache.put(CACHE_ADMIN_CHARGE_USER, "");
                } else {
                    pageCache.put(CACHE_ADMIN_CHARGE_USER, SerializationUtils.toJsonString(userIds));
                }
            }
        } else if (StringUtils.isNotBlank(cacheAdminChargeUsers)) {
            userIds = SerializationUtils.fromJsonString(cacheAdminChargeUsers, List.class);
        }
        if (userIds != null) {
            QFilter chargeFilter = new QFilter("id", "in", userIds);
            filters.add(chargeFilter);
        }
    }

    /**
     * Adds all type "2" users to userIds in place; it does nothing when the viewer lacks
     * business-partner view permission.
     */
    private void addBizPartnerUserIds(List<Long> userIds, IPageCache pageCache) {
        if (!UserOperationUtils.hasViewPermissionOfBizPartner(pageCache)) {
            return;
        }
        userIds.addAll(getUserIds(UserUtils.getUserTypeJoinFilter("2")));
    }

    /**
     * Loads only the id field of matching users through the cached loader. An empty result still
     * returns a new mutable list, so callers can addAll onto it.
     */
    private List<Long> getUserIds(QFilter filter) {
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id",
                new QFilter[] { filter });
        if (CollectionUtils.isEmpty(userObjMap)) {
            return new ArrayList<>(0);
        }
        List<Long> userIds = new ArrayList<>(userObjMap.size());
        for (DynamicObject userObj : userObjMap.values()) {
            userIds.add(userObj.getLong("id"));
        }
        return userIds;
    }

    /**
     * Returns null, meaning no limit, unless the isAddUserPermOrgFilter parameter parses as true
     * and the user lacks permission on all orgs. Otherwise it returns the users whose position
     * entry department is among the permitted orgs.
     */
    private List<Long> getUserIdByPermOrg(long userId, ListShowParameter listShowParameter, IPageCache pageCache) {
        Object isAddUserPermOrgFilter = listShowParameter.getCustomParams().get("isAddUserPermOrgFilter");
        if (isAddUserPermOrgFilter != null && Boolean.parseBoolean(isAddUserPermOrgFilter.toString())) {
            HasPermOrgResult permOrg = PermissionServiceHelper.getUserHasPermOrgs(userId);
            if (permOrg.hasAllOrgPerm()) {
                //拥有所有部门权限,无需处理
                return null;
            }
            QFilter dptFilter = new QFilter("entryentity.dpt", "in", permOrg.getHasPermOrgs());
            List<Long> userIds = getUserIds(dptFilter);
            // Partner users are added only when at least one department user matched, so an empty
            // match stays empty.
            if (!userIds.isEmpty() && UserOperationUtils.hasViewPermissionOfBizPartner(pageCache)) {
                userIds.addAll(getUserIds(UserUtils.getUserTypeJoinFilter("2")));
            }
            return userIds;
        }
        return null;
    }

    /**
     * buildTreeUserTypeFilter
     * externalUserType
     * isOnlyShowExternalUser
     */
    private void addUserTypeFilter(BaseDataCustomControllerEvent event) {
        // Chooses user type ids. With a blank externalUserType on a non-LIST source, it uses
        // category "2" if isOnlyShowExternalUser is set and "1" if not. With "all", it uses
        // category "2" or every category. Any other value goes to getExternalUserTypeFilter.
        ListShowParameter listShowParameter = event.getListShowParameter();

        String externalUserType = (String) listShowParameter.getCustomParam("externalUserType");
        Boolean isOnlyShowExternalUser = (Boolean) listShowParameter.getCustomParam("isOnlyShowExternalUser");
        if (isOnlyShowExternalUser == null) {
            isOnlyShowExternalUser = false;
        }
        List<Long> userTypeIds = null;
        if (StringUtils.isBlank(externalUserType)) {
            // With a blank type on a plain list source, userTypeIds stays null, so only the
            // tree-node types or the default below apply.
            if (event.getSourceEnum() != BasedataControllerSourceEnum.LIST) {
                if (isOnlyShowExternalUser) {
                    userTypeIds = UserUtils.getUserTypeByCategory("2");
                } else {
                    userTypeIds = UserUtils.getUserTypeByCategory("1");
                }
            }
        } else if ("all".equalsIgnoreCase(externalUserType)) {
            if (isOnlyShowExternalUser) {
                userTypeIds = UserUtils.getUserTypeByCategory("2");
            } else {
                userTypeIds = UserUtils.getUserTypeByCategory(null);
            }
        } else {
            userTypeIds = getExternalUserTypeFilter(externalUserType, isOnlyShowExternalUser);
        }
        // Tree-node types are intersected in place with the computed types. Example: tree [1,2,3]
        // and computed [1,5] give [1]. A null computed list leaves the tree types as they are.
        List<Long> listTreeNodeFilter = (List<Long>) listShowParameter.getCustomParam("buildTreeUserTypeFilter");
        if (listTreeNodeFilter == null) {
            listTreeNodeFilter = userTypeIds;
        } else {
            //若无用户类型，保持原用户类型过滤
            if (userTypeIds != null) {
                listTreeNodeFilter.retainAll(userTypeIds);
            }
        }
        QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(listTreeNodeFilter);
        // When no like-filter can be built from the list, the default excludes users whose type is
        // "7".
        if (userTypesFilter == null) {
            // 默认值，[不等于] 用户类型 7
            userTypesFilter = UserUtils.getUserTypeJoinNotEqualsFilter("7");
        }
        event.getQfilters().add(userTypesFilter);
    }

    /**
     * With isOnlyShowExternalUser set, only the types parsed from the parameter are returned.
     * Otherwise category "1" types are added to them, or returned alone when the parsed list is
     * empty.
     */
    private List<Long> getExternalUserTypeFilter(String externalUserType, Boolean isOnlyShowExternalUser) {
        List<Long> userTypeIds = UserOperationUtils.getUserTypeIds(externalUserType);
        if (isOnlyShowExternalUser) {
            return userTypeIds;
        }
        if (userTypeIds.isEmpty()) {
            return UserUtils.getUserTypeByCategory("1");
        }
        userTypeIds.addAll(UserUtils.getUserTypeByCategory("1"));
        return userTypeIds;
    }


}
