/*
 * Caches, per user and app, the list of menu ids the user may not open, and builds that list on a
 * cache miss. getCache reads the entry keyed "userId_appId": the DATA_LOADED marker stands for an
 * empty list, a JSON string is parsed, and an empty value triggers loadIntoCache followed by
 * putCache. loadIntoCache returns a two-slot array holding the denied ids and either null or a
 * remaining expiry time that replaces the default one. It settles special users early. For
 * everyone else it merges grants and denials from several permission services, some run in
 * parallel, then applies admin restrictions and computeSeniorMenu so that parents whose children
 * are all denied are hidden too.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * All members are static, so the cache store in CacheMrg is the only state, shared across callers.
 */
public class UserMenuCache {
    private static Log logger = LogFactory.getLog(UserMenuCache.class);

    /**
     * Passed to isAdminUser as the admin type for every super-admin check in this class.
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";

    /**
     * 数据已检查过，无无权限菜单
     */
    public static final String DATA_HASLOADED = "DATA_LOADED";

    /**
     * Uses the default expiry from CacheMrg.getExpireTime().
     */
    public static void putCache(Long userId, String appId, List<String> menuIds) {
        putCache(userId, appId, menuIds, CacheMrg.getExpireTime());
    }

    /**
     * The key is the user id, an underscore and the app id, so user 42 and app "abc" give
     * "42_abc". An empty list is stored as the DATA_LOADED marker rather than as JSON, so that a
     * later read can tell "checked, nothing denied" apart from a miss.
     */
    public static void putCache(Long userId, String appId, List<String> menuIds, int remainExpireTime) {
        CacheMrg.putCache(CacheMrg.getType4UserMenu(), String.valueOf(userId) + "_" + appId,
                CollectionUtils.isEmpty(menuIds) ? DATA_HASLOADED : SerializationUtils.toJsonString(menuIds),
                remainExpireTime);
    }

    /**
     * 获取用户在应用下无权限菜单id
     *
     * @return 获取应用下无权限菜单id
     */
    public static List<String> getCache(Long pUserID, String pAppId) {
        // Builds the same key format that putCache writes.
        String userMenuJson = CacheMrg.getCache(CacheMrg.getType4UserMenu(), String.valueOf(pUserID) + "_" + pAppId);
        // The marker maps to a new mutable empty list, not a shared instance.
        if (DATA_HASLOADED.equals(userMenuJson)) {
            // 数据已检查过，无无权限菜单
            return new ArrayList<String>();
        }
        // On a miss the list is computed, stored and returned directly, without a second read from
        // the cache.
        if (StringUtils.isEmpty(userMenuJson)) {
            Object[] results = loadIntoCache(pUserID, pAppId);
            List<String> resultList = (List<String>) results[0];
            Integer remainExpireTime = (Integer) results[1];
            // A null second slot means the default expiry. An integer sets this entry's lifetime
            // to the value loadIntoCache got from UserAppPermService.getAppCacheExp.
            if (remainExpireTime == null) {
                putCache(pUserID, pAppId, resultList);
            } else {
                putCache(pUserID, pAppId, resultList, remainExpireTime);
            }
            return resultList;
        }
        // Parsed as a raw List, whose elements are the strings putCache serialized.
        return SerializationUtils.fromJsonString(userMenuJson, List.class);
    }

    /**
     * 删除一个用户的菜单缓存
     */
    public static void removeCache(Long userId) {
        // Clears every entry whose key starts with the user id, which covers all of that user's
        // "userId_appId" keys.
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserMenu(), String.valueOf(userId));
    }

    /**
     * 清除所有的用户菜单
     */
    public static void removeUserMenuAllCache() {
        // Drops the whole user-menu cache type for all users and apps.
        CacheMrg.clearCache(CacheMrg.getType4UserMenu());
    }

    /**
     * Returns {denied menu ids, remaining expiry or null}. Each early return below uses null, so
     * the caller falls back to the default expiry.
     */
    public static Object[] loadIntoCache(Long userId, String appId) {
        String appNum = null;
        AppInfo appInfo = null;
        String cloudId = null;
        List<AppMenuInfo> menuList = null;
        // Any failure while resolving the app, its cloud or its menus yields an empty denial list,
        // so nothing is hidden.
        try {
            appNum = AppMetadataCache.getAppNumberById(appId);
            appInfo = AppMetadataCache.getAppInfo(appNum);
            cloudId = appInfo.getCloudId();
            menuList = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        } catch (Exception e) {
            logger.error("获取应用及其菜单缓存信息异常", e);
            return new Object[]{new ArrayList<>(0), null};
        }
        // An app with no menus has nothing to deny.
        if (menuList == null || menuList.isEmpty()) {
            return new Object[]{new ArrayList<>(0), null};
        }
        int menuListSize = menuList.size();
        List<String> noPermMenuIds = new ArrayList<>(menuListSize);

        // A super admin is denied every menu of the app when the app's cloud id differs from this
        // constant and AdminUtil does not allow admin business operations.
        if (PermissionServiceHelper.isAdminUser(userId, ADMINTYPE_SUPERADMIN)
                && !cloudId.equals("83bfebc800000bac") && !AdminUtil.isAllowAdminBizOperate()) {
            //其他云下的超管，屏蔽所有菜单
            for (AppMenuInfo menuInfo : menuList) {
                noPermMenuIds.add(menuInfo.getId());
            }
            return new Object[]{noPermMenuIds, null};
        }

        /**
         * 所有人可用的应用，默认所有人都有权限
         */
        boolean isAllUserApp = appInfo.isAllUserApp();
        // For an app open to all users, the empty list is returned, so every menu is allowed.
        if (isAllUserApp) {
            return new Object[]{noPermMenuIds, null};
        }

        /**
         * 管理员在该云应用下的无权限菜单
         */
        List<String> adminNoPermMenuIds = null;
        // For any admin in that cloud, the denial list starts from the ids that AdminPermCache
        // gives for this user and app.
        if (PermissionServiceHelper.isAdminUser(userId) && cloudId.equals("83bfebc800000bac")) {
            adminNoPermMenuIds = AdminPermCache.getAdminNoPermMenuIds(userId, appId);
            if (adminNoPermMenuIds != null && !adminNoPermMenuIds.isEmpty()) {
                noPermMenuIds.addAll(adminNoPermMenuIds);
            }
            // 超管
            if (PermissionServiceHelper.isAdminUser(userId, ADMINTYPE_SUPERADMIN) && !AdminUtil.isAllowAdminBizOperate()) {
                computeSeniorMenu(appId, menuList, noPermMenuIds);
                return new Object[]{noPermMenuIds, null};
            }
            // 其余管理员先移除，后面与普通权限结果取交集
            noPermMenuIds.removeAll(adminNoPermMenuIds);
        }

        /**
         * 宇宙版用户只保留以下菜单
         */
        List<String> cosmicMenus = new ArrayList<>(8);
        // Three fixed menu ids that isCosmicUser users keep and all other users are denied.
        cosmicMenus.add("/SLXLT9=3VCC");
        cosmicMenus.add("/SLXJ2Z=GE0J");
        cosmicMenus.add("/SLXK+KV6J9S");
        boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
        // Such a user is denied every menu except the three above, and no other check runs.
        if (isCosmic) {
            for (AppMenuInfo appMenuInfo : menuList) {
                String menuId = appMenuInfo.getId();
                if (cosmicMenus.contains(menuId)) {
                    continue;
                }
                noPermMenuIds.add(menuId);
            }
            return new Object[]{noPermMenuIds, null};
        }
        // For every other user these three ids are denied.
        noPermMenuIds.addAll(cosmicMenus);

        boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
        // Built for every remaining user. For a super user this list alone is returned, so the
        // AdminPermCache ids gathered above are not part of that result.
        List<String> superUserDisMenuList = superUserDisMenuList(userId, menuList);
        superUserDisMenuList.addAll(cosmicMenus);
        if (isSuperUser) {
            return new Object[]{superUserDisMenuList, null};
        }

        /**
         *  管理员屏蔽的菜单
         */
        List<String> adminDisMenuList = adminDisMenuList(userId, menuList);

        /**
         * 普通用户--需要处理功能权限
         */

        /**
         * 取出所有的表单,若表单有映射的实体，再判断是否有配置权限 （启用权限控制，但又未配置权限时，该功能不做控制，所有人均有权限）
         */
        List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
        // Filled by getHasBindPermFormNums as an out-parameter: entity number to the permission
        // item ids bound to it. The loop below reads it.
        Map<String, Set<String>> entityPermItemMap = new HashMap<>();
        List<String> hasBindingPermEntNums = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap);
        Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap(appId, hasBindingPermEntNums);
        Map<String, String> formNumEntityNumMap = PermCommonUtil.getEntityNumsByFormNums(allMenuFormNums);

        List<Object[]> menuAppEntityPermList = new ArrayList<>(64);
        Set<String> needCheckPermMenuId = new HashSet<>(8);
        // Builds one tuple {menuId, checking app id, entity number, permission item id} per menu
        // whose form maps to an entity with bound permissions. Menus without a form, without an
        // entity or with an unbound entity are never denied by this check.
        for (AppMenuInfo appMenuInfo : menuList) {
            String menuId = appMenuInfo.getId();
            String formNum = appMenuInfo.getFormId();
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            String entityNum = formNumEntityNumMap.get(formNum);
            if (entityNum == null || StringUtils.isEmpty(entityNum)) {
                logger.info(String.format("表单%s找不到对应实体", formNum));
                continue;
            }
            //没有绑定实体或者权限的不需要判断权限
            if (!hasBindingPermEntNums.contains(entityNum)) {
                continue;
            }
            String permItemId = appMenuInfo.getPermission();
            String parameterType = appMenuInfo.getParamType();
            // With no item set on the menu, a default is chosen by show-parameter type. List,
            // report, form and unknown types share one item, while bill and base use the other.
            if (StringUtils.isEmpty(permItemId)) {
                //未配置权限项时按页面打开参数取默认权限项
                if ("ListShowParameter".equalsIgnoreCase(parameterType)
                        || "ReportShowParameter".equalsIgnoreCase(parameterType)
                        || "FormShowParameter".equalsIgnoreCase(parameterType)) {
                    permItemId = "47150e89000000ac";
                } else if ("BillShowParameter".equalsIgnoreCase(parameterType)
                        || "BaseShowParameter".equalsIgnoreCase(parameterType)) {
                    permItemId = "47156aff000000ac";
                } else {
                    permItemId = "47150e89000000ac";
                }
            }
            //检查权限表单分配的权限项，决定是否需要判断权限
            Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
            // Only a menu whose resolved item is among the entity's bound items can be denied
            // later. Other menus still go into the tuple list, but never into needCheckPermMenuId.
            if (bindingPermItemIds != null && !bindingPermItemIds.isEmpty()
                    && bindingPermItemIds.contains(permItemId)) {
                needCheckPermMenuId.add(menuId);
            }
            Object[] menuAppEntityPermObj = {menuId, checkPermEntityAppMap.get(entityNum), entityNum, permItemId};
            menuAppEntityPermList.add(menuAppEntityPermObj);

        }

        // A menu whose checking app is one of the all-user apps counts as granted, whatever the
        // role services return.
        Set<String> hasPermMenuIdsInCheckPermAllUserApp = new HashSet<>();
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        for (Object[] menuAppEntityPermObj : menuAppEntityPermList) {
            String menuId = (String) menuAppEntityPermObj[0];
            String checkPermAppId = (String) menuAppEntityPermObj[1];
            if (StringUtils.isEmpty(checkPermAppId) || !allUserAppIds.contains(checkPermAppId)) {
                continue;
            }
            hasPermMenuIdsInCheckPermAllUserApp.add(menuId);
        }

        // Four lookups run on CommRoleFunPermService.pool with the current RequestContext, and the
        // business-role grant lookup runs on this thread. All five read the same tuple list, which
        // is not changed after the loop above.
        Callable<Set<String>> userDirectFunPermMenuSetCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return UserDirectFunPermService.hasPermMenuList(userId, menuAppEntityPermList);
            }

        };
        Future<Set<String>> userDirectFunPermMenuSetFuture = CommRoleFunPermService.pool.submit(
                userDirectFunPermMenuSetCallable, RequestContext.get());

        Callable<Set<String>> comRoleFunPermMenuSetCallable = new Callable<Set<String>>() {

            @Override
            public Set<String> call() throws Exception {
                return CommRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);
            }

        };
        Future<Set<String>> comRoleFunPermMenuSetFuture = CommRoleFunPermService.pool.submit(
                comRoleFunPermMenuSetCallable, RequestContext.get());

        Callable<Set<String>> userDirectDisPermMenuSetCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return UserDirectFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
            }

        };
        Future<Set<String>> userDirectDisPermMenuSetFuture = CommRoleFunPermService.pool.submit(
                userDirectDisPermMenuSetCallable, RequestContext.get());

        Callable<Set<String>> bizRoleDisPermMenuSetCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
            }

        };
        Future<Set<String>> bizRoleDisPermMenuSetFuture = CommRoleFunPermService.pool.submit(
                bizRoleDisPermMenuSetCallable, RequestContext.get());

        Set<String> bizRolePermMenuSet = BizRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);

        // Stays empty if any future fails. The error is only logged, so every menu in
        // needCheckPermMenuId then ends up denied.
        Set<String> finalHasPermMenuSet = new HashSet<>(64);
        try {
            Set<String> userDirectFunPermMenuSet = userDirectFunPermMenuSetFuture.get();
            Set<String> comRoleFunPermMenuSet = comRoleFunPermMenuSetFuture.get();
            Set<String> userDirectDisPermMenuSet = userDirectDisPermMenuSetFuture.get();
            Set<String> bizRoleDisPermMenuSet = bizRoleDisPermMenuSetFuture.get();

            Set<String> allHasPermMenuSet = new HashSet<>(64);
            allHasPermMenuSet.addAll(userDirectFunPermMenuSet);
            allHasPermMenuSet.addAll(comRoleFunPermMenuSet);
            allHasPermMenuSet.addAll(bizRolePermMenuSet);
            allHasPermMenuSet.addAll(hasPermMenuIdsInCheckPermAllUserApp);

            // Granted means in any grant set and in neither denial set. Example: menu M granted by
            // a common role but present in userDirectDisPermMenuSet is dropped, so if M needs
            // checking it is denied.
            finalHasPermMenuSet = allHasPermMenuSet.stream()
                    .filter(x -> (!userDirectDisPermMenuSet.contains(x)) && (!bizRoleDisPermMenuSet.contains(x)))
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            logger.error(e);
        }
        // Checked menus left without a grant become denials.
        needCheckPermMenuId.removeAll(finalHasPermMenuSet);
        noPermMenuIds.addAll(needCheckPermMenuId);

        /**
         * 获取直接分配的应用权限cache剩余时间
         */
        int remainExpireTime = UserAppPermService.getAppCacheExp(userId);

        /**
         * 管理员权限的菜单交集
         */
        if (adminNoPermMenuIds != null) {
            // For admins in that cloud with a non-empty AdminPermCache list, only ids denied by
            // both sources are kept, in that list's order. Example: the admin list {A,B} and
            // computed denials {B,C} leave {B}. Ids not on the admin list, including the three
            // fixed ids, drop out here.
            int adminNoPermMenuIdsSize = adminNoPermMenuIds.size();
            if (adminNoPermMenuIdsSize > 0) {
                List<String> interSectResult = new ArrayList<>(adminNoPermMenuIdsSize);
                for (String adminNoPermMenuId : adminNoPermMenuIds) {
                    if (noPermMenuIds.contains(adminNoPermMenuId)) {
                        interSectResult.add(adminNoPermMenuId);
                    }
                }
                noPermMenuIds = interSectResult;
            }
        }

        /**
         * 管理员的无权限菜单
         */
        noPermMenuIds.addAll(adminDisMenuList);

        // These ids, which include the three fixed ones, are added after the intersection, so they
        // are always present in this path. Duplicates are possible because a list is used.
        noPermMenuIds.addAll(superUserDisMenuList);

        // Runs last so that parent rollup sees every denial gathered above.
        computeSeniorMenu(appId, menuList, noPermMenuIds);

        // A zero from getAppCacheExp maps to null, which means the default expiry.
        if (remainExpireTime == 0) {
            return new Object[]{noPermMenuIds, null};
        }
        return new Object[]{noPermMenuIds, remainExpireTime};
    }

    /**
     * 子菜单均无权限时，上级菜单也加入无权限菜单
     */
    private static void computeSeniorMenu(String appId, List<AppMenuInfo> menuList, List<String> noPermMenuIds) {

        // menuMap maps a parent to its children, and menuNodeMap maps a child to its parent. Menus
        // whose parent is empty or the app id itself are top level, so they are left out of both
        // maps and never rolled up.
        Map<String, List<String>> menuMap = new HashMap<>(menuList.size());
        Map<String, String> menuNodeMap = new HashMap<>(menuList.size());
        for (AppMenuInfo menuInfo : menuList) {
            String id = menuInfo.getId();
            String parentId = menuInfo.getParentId();
            if (StringUtils.isEmpty(parentId) || parentId.equals(appId)) {
                continue;
            }
            menuMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
            menuNodeMap.put(id, parentId);
        }

        if (menuMap.size() > 0) {
            // For each parent, denied children are removed from its child list, which changes the
            // lists in menuMap. An empty list denies the parent, and then the grandparent is
            // checked the same way. There is no further climbing within one entry.
            for (Map.Entry<String, List<String>> entry : menuMap.entrySet()) {
                String menuId = entry.getKey();
                List<String> menuIdList = entry.getValue();
                Iterator<String> iterator = menuIdList.iterator();
                while (iterator.hasNext()) {
                    String childMenuId = iterator.next();
                    if (noPermMenuIds.contains(childMenuId)) {
                        iterator.remove();
                    }
                }
                if (menuIdList.isEmpty()) {
                    // The parent may already be on the list, in which case it is added again.
                    noPermMenuIds.add(menuId);
                } else {
                    continue;
                }
                String parentId = menuNodeMap.get(menuId);
                if (StringUtils.isEmpty(parentId)) {
                    continue;
                }
                menuIdList = menuMap.get(parentId);
                // Top-level parents have no entry in menuMap, so rollup stops there.
                if (menuIdList == null || menuIdList.isEmpty()) {
                    continue;
                }
                Iterator<String> iterator1 = menuIdList.iterator();
                while (iterator1.hasNext()) {
                    String childMenuId = iterator1.next();
                    if (noPermMenuIds.contains(childMenuId)) {
                        iterator1.remove();
                    }
                }
                if (menuIdList.isEmpty()) {
                    noPermMenuIds.add(parentId);
                }
            }
        }
    }

    /**
     * 处理管理员无权限
     */
    private static List<String> adminDisMenuList(Long userId, List<AppMenuInfo> menuList) {
        // Collects menus hidden by the JSON flags in each menu's params. Menus without a form id
        // or without params are skipped.
        List<String> noPermMenuIds = new ArrayList<>();
        boolean isAdminType = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
        boolean isSuperAdminType = PermissionServiceHelper.isAdminUser(userId, ADMINTYPE_SUPERADMIN);
        for (AppMenuInfo appMenuInfo : menuList) {
            String formNum = appMenuInfo.getFormId();
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            String menuId = appMenuInfo.getId();
            String parmName = appMenuInfo.getParams();
            String formId = appMenuInfo.getFormId();
            if (StringUtils.isNotEmpty(parmName)) {
                Map parmInfo = SerializationUtils.fromJsonString(parmName, Map.class);
                // "administratorOnlyUse" set to "true" hides the menu unless the user has the
                // Administrator admin type.
                String isAdminApp = (String) parmInfo.get("administratorOnlyUse");
                if ("true".equals(isAdminApp) && !isAdminType) {
                    String adminAppId = appMenuInfo.getId();
                    noPermMenuIds.add(adminAppId);
                }
                if ("bd_ksql_query_function".equals(formId)) {
                    String tenantId = RequestContext.get().getTenantId();
                    // The visibility switch is a JVM system property named by the tenant id plus
                    // "_queryAnalyzer". When it is unset the menu stays visible, and when it is
                    // set to anything other than "true" (case-insensitive) the menu is hidden from
                    // all but super admins.
                    String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
                    if (isVisible != null && !"true".equalsIgnoreCase(isVisible)
                            && !isSuperAdminType) {
                        noPermMenuIds.add(menuId);
                    }
                }
                String isSuperAdminApp = (String) parmInfo.get("superAdminOnlyUse");
                // A menu flagged "superAdminOnlyUse" is hidden unless the user is both a super
                // admin and of the Administrator type.
                if ("true".equals(isSuperAdminApp) && (!isSuperAdminType || !isAdminType)) {
                    noPermMenuIds.add(menuId);
                }
            }
        }

        return noPermMenuIds;
    }

    //超级用户需屏蔽的菜单
    private static List<String> superUserDisMenuList(Long userId, List<AppMenuInfo> menuList) {
        // Applies the same kind of flag checks to super users, with a different key and no
        // super-admin exemption for the query-function menu.
        boolean isadmintype = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);

        List<String> noPermMenuIds = new ArrayList<>();
        for (AppMenuInfo appMenuInfo : menuList) {
            String formNum = appMenuInfo.getFormId();
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            String menuId = appMenuInfo.getId();
            String parmName = appMenuInfo.getParams();
            String formId = appMenuInfo.getFormId();
            if (StringUtils.isNotEmpty(parmName)) {
                Map parmInfo = SerializationUtils.fromJsonString(parmName, Map.class);
                // "administratorOnlyUseExcSuperUser" set to "true" hides the menu unless the user
                // has the Administrator admin type.
                String isAdminMenu = (String) parmInfo.get("administratorOnlyUseExcSuperUser");
                if ("true".equals(isAdminMenu) && !isadmintype) {
                    noPermMenuIds.add(menuId);
                }
                if ("bd_ksql_query_function".equals(formId)) {
                    String tenantId = RequestContext.get().getTenantId();
                    String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
                    // Same tenant property rule as in adminDisMenuList, but here a value other
                    // than "true" hides the menu from every user.
                    if (isVisible != null && !"true".equalsIgnoreCase(isVisible)) {
                        noPermMenuIds.add(menuId);
                    }
                }
            }
        }
        return noPermMenuIds;
    }
}
