/*
 * Works out what an administrator user may reach: permitted app ids, menus to hide in an app,
 * whether an entity and permission item may be used, extra users, and the business units and apps
 * a user is in charge of. Most methods start from a cached record under
 * CacheMrg.getType4AdminGroupUser() keyed by user id: a JSON map whose "group" entry holds the
 * user's admin group ids. Within this class, only getAdminHasPermAppIds(Long, AdminType) writes
 * that record, and the other readers return empty, false or null-like results when it is missing.
 * For each group, methods climb the perm_admingroup parent chain while level is above 1 until a
 * group with its own grants appears. If none does, the user is handled as a virtual system
 * administrator, and the enabled admin scheme rows for the admin type decide instead.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员权限缓存
 */
public class AdminPermCache {

    /**
     * 基础平台服务应用id
     */
    public static final String APPID_BASE = "83bfebc8000037ac";

    /**
     * 系统云ID
     */
    public static final String SYSCLOUDID = "83bfebc800000bac";

    /**
     * 超级管理员类型
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";

    /**
     * 权限管理业务实体
     */
    public static final String ENTITY_ADMIN = "perm_admin_edit";


    /**
     * 获取管理员有权限的应用id
     * 若当前管理员是框架管理员, 则去权限方案(适用范围)的应用范围
     * 若是系统管理员,去管理员组的应用范围
     * 任何管理员应用都有基础平台服务应用
     *
     * @param pUserID- 管理员用户
     */
    public static List<String> getHasPermAppIds(Long pUserID) {
        // Non-admins get this empty list back, without the fixed app ids appended at the end.
        List<String> hasPermAppIds = new ArrayList<>();
        boolean isBosAdmin = PermissionServiceHelper.isAdminUser(pUserID);
        if (!isBosAdmin) {
            return hasPermAppIds;
        }
        //判断是系统管理员还是框架管理员, 如果是系统管理员, 查询管理员组的应用范围,
        //如果是框架管理员, 查询权限方案的应用范围
        AdminType adminType = PermissionServiceHelper.getAdminType(pUserID);
        // A user who passes isAdminUser but has no usable admin type also gets an empty list.
        if (adminType == null || adminType == AdminType.NotAdmin) {
            return hasPermAppIds;
        }
        // This presized list is replaced by whichever branch below runs, so the allocation only
        // matters if a branch is added that appends to it.
        hasPermAppIds = new ArrayList<>(100);
        //是否启用旧的管理员模式
        boolean hasEnableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        // Old admin mode off: the super admin type "10" takes its apps from the admin scheme, and
        // other admins go through their admin groups. Old admin mode on: every admin takes the
        // scheme path.
        if (!hasEnableOldAdmin) {
            //如果是框架管理员,则走权限方案
            if (PermissionServiceHelper.isAdminUser(pUserID, ADMINTYPE_SUPERADMIN)) {
                // The scheme path keys on the admin type, not the user, so every admin of the same
                // type gets the same list here.
                hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);
            } else {
                //如果是系统管理员,则走管理员组
                hasPermAppIds = getAdminHasPermAppIds(pUserID, adminType);
            }
        } else {
            hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);
        }

        //处理其他信息
        //所有管理员都具备基础应用的权限
        if (!hasPermAppIds.contains(APPID_BASE)) {
            // The contains check stops the base app from being listed twice when the scheme or
            // group grants already include it.
            hasPermAppIds.add(APPID_BASE);
        }
        // A second fixed app id is appended under the same no-duplicate rule. The result keeps the
        // computed ids first and the fixed ids after them.
        String appId_cadc = "L+YYPU4WNDE";
        if (!hasPermAppIds.contains(appId_cadc)) {
            hasPermAppIds.add(appId_cadc);
        }
        return hasPermAppIds;
    }

    /**
     * 获取管理拥有的应用id
     *
     * @param userId
     * @return
     */
    public static List<String> getAdminHasPermAppIds(Long userId, AdminType adminType) {
        // The cache type is fetched once and reused both for the lookup and for the write inside
        // the query handler.
        String type = CacheMrg.getType4AdminGroupUser();
        Set<Long> userAdminGroupIds = new HashSet<>();
        List<String> hasPermAppIds = new ArrayList<>(100);
        // The cache key is the user id as a decimal string, the same key every other reader in
        // this class builds with adminId + "".
        String adminInfoStr = CacheMrg.getCache(type, userId + "");
        // "{}" counts as a miss. The handler below writes "{}" when the user has no rows, so a
        // user without groups is queried again on every call rather than served from the cache.
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            // The "group" value is itself a JSON array string, so it is parsed a second time into
            // a set of group ids.
            userAdminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
        } else {
            // Only groups whose admin scheme is enabled are joined in. Ordering by level makes the
            // first row per user the lowest-level group.
            String newAdminGroupSql = " SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype FROM t_perm_useradmingroup uap "
                    + " INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid "
                    + " INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme "
                    + " WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
            userAdminGroupIds = DB.query(DBRoute.permission, newAdminGroupSql, new Object[]{userId}, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    // The handler both returns the group ids and builds the map that is written to
                    // the cache, so one query serves this call and later cached reads.
                    Map<String, String> adminInfo = new HashMap<>(16);
                    Set<String> userIds = new HashSet<>(16);
                    Set<Long> adminGroupIds = new HashSet<>(16);
                    String userID = "";
                    while (rs.next()) {
                        userID = rs.getString("FUSERID");
                        Long adminGroupId = rs.getLong("FADMINGROUPID");
                        adminGroupIds.add(adminGroupId);
                        // Every row contributes its group id, but adminRootType and adminType are
                        // taken from the first row only. Because of the ORDER BY, that is the
                        // user's lowest-level group.
                        if (userIds.contains(userID)) {
                            continue;
                        }
                        userIds.add(userID);
                        //管理员的管理级别,如果是超管或者一级管理员,就是系统管理员
                        String adminRootType;
                        // Level 1 maps to root type "10" and any other level to "20". For example,
                        // rows at levels 2 and 1 arrive ordered 1 then 2, so the cached root type
                        // is "10".
                        if (rs.getLong("FLEVEL") == 1) {
                            adminRootType = "10";
                        } else {
                            adminRootType = "20";
                        }
                        //管理范围,如果是机构范围,就用"机构ID"字段去关联业务单元,如果是应用范围,就用"应用ID"去关联应用,检查权限
                        String adminType = rs.getString("FADMINTYPE");
                        adminInfo.put("adminRootType", adminRootType);
                        adminInfo.put("adminType", adminType);
                    }
                    // The "group" key is written only when at least one row was read. With no
                    // rows, the cached map serializes to "{}".
                    if (adminGroupIds.size() > 0) {
                        adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
                    }
                    // The cache write happens inside the handler, so it occurs on every database
                    // lookup, including lookups that find nothing.
                    CacheMrg.putCache(type, userId + "", SerializationUtils.toJsonString(adminInfo));
                    return adminGroupIds;
                }
            });
        }
        Set<String> appIds = new HashSet<>(100);
        for (Long adminGroupId : userAdminGroupIds) {
            Set<String> adminGroupIdBizAppIds = null;
            // Each group is loaded through the business-data cache with only id, parent and level,
            // which is all the climb below needs.
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id,parent,level");
            long level = adminGroup.getLong("level");
            long parentId = adminGroup.getLong("parent.id");
            //如果是一级管理组, 则认为是系统管理员
            //如果是管理组, 并且没有对实体赋权, 则认为是虚拟系统管理员, 下放权限方案的实体权限
            //如果是子管理组, 对分级实体赋权了则以分级实体的权限为准, 没有赋值则查找此子管理组的父组, 直至一级管理组
            while (level > 1 && CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                //对业务实体赋权
                adminGroupIdBizAppIds = getEntityAdminHasPermAppIds(adminGroup.getLong("id"));
                // With no app grants of its own, the walk moves to the parent group. For example,
                // a level-3 group with no rows whose level-2 parent has rows for apps A and B
                // contributes A and B. The loop stops at a group with grants or at level 1.
                if (CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parentId, "perm_admingroup", "id,parent,level");
                    level = adminGroup.getLong("level");
                    parentId = adminGroup.getLong("parent.id");
                }
            }
            // No grants anywhere up the chain, including a starting group already at level 1 where
            // the loop never ran, makes the whole call return the scheme apps for the admin type.
            // Apps gathered from earlier groups are dropped.
            if (!CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                appIds.addAll(adminGroupIdBizAppIds);
            } else {
                //如果是虚拟系统管理员取虚拟系统管理员的应用范围
                return getVirtualAdminHasPermAppIds(adminType);
            }
        }
        // hasPermAppIds is still the empty list created above at this point, so the merged set
        // from all groups is always copied in.
        if (CollectionUtils.isEmpty(hasPermAppIds)) {
            hasPermAppIds.addAll(appIds);
        }
        return hasPermAppIds;
    }

    /**
     * 获取管理员有权限的应用
     *
     * @param userId
     * @return
     */
    public static List<String> getAdminHasPermAppIds(Long userId) {
        List<String> hasPermAppIds = new ArrayList<>();
        // The admin type comes from AdminUserCache here, whereas getHasPermAppIds reads it through
        // PermissionServiceHelper.
        AdminType adminType = AdminUserCache.getAdminType(userId.toString());
        // Non-admins and unknown types get an empty list without any database or cache access.
        if (adminType != null && adminType != AdminType.NotAdmin) {
            hasPermAppIds = getAdminHasPermAppIds(userId, adminType);
        }
        return hasPermAppIds;
    }

    /**
     * 获取有权限应用列表(实体)
     *
     * @param adminGroupId
     * @return
     */
    private static Set<String> getEntityAdminHasPermAppIds(Long adminGroupId) {
        // Reads the distinct app ids a group was granted in its function permissions. An empty set
        // tells the caller to move up to the parent group.
        StringBuilder sql = new StringBuilder();
        sql.append(" select distinct fappid from t_perm_admingroupfunperm where fusergroupid = ? ");
        return DB.query(DBRoute.basedata, sql.toString(), new Object[]{adminGroupId}, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> set = new HashSet<>(100);
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    set.add(appId);
                }
                return set;
            }
        });
    }

    /**
     * 获取虚拟系统管理员的应用范围
     *
     * @param adminType
     * @return
     */
    private static List<String> getVirtualAdminHasPermAppIds(AdminType adminType) {
        // Joins scheme, entry and detail rows and keeps only enabled schemes whose entry matches
        // the admin type. DISTINCT removes apps listed under several entries.
        StringBuilder sql = new StringBuilder("select distinct dtl.fbizappid from t_perm_adminscheme ads ")
                .append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
                .append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
                .append(" where ads.fenable = '1' and ent.fadmintype = ? ");
        // The admin type's text form is parsed as a long for the BIGINT parameter, so it must be
        // numeric text. Otherwise Long.parseLong throws NumberFormatException.
        return DB.query(DBRoute.basedata, sql.toString(),
                new Object[]{new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.parseLong(adminType.toString()))},
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> list = new ArrayList<>(200);
                        while (rs.next()) {
                            String appId = rs.getString("fbizappid");
                            list.add(appId);
                        }
                        return list;
                    }
                });

    }

    /**
     * 获取管理员没有权限的菜单ID
     *
     * @param adminId
     * @param appId
     * @return 没有权限的菜单ID列表; 非管理员或非系统云应用时返回null
     */
    public static List<String> getAdminNoPermMenuIds(Long adminId, String appId) {
        //处理特殊情况,配置了明令禁止只能超级管理使用的菜单
        List<String> noPermMenuIds = new ArrayList<>(100);
        // For the base app, three fixed menu ids are denied to every user id except 10. They are
        // added before the admin check, so they only reach a caller when the user is an admin.
        if ((APPID_BASE.equals(appId)) && !adminId.equals(10L)) {
            List<String> cosmicMenus = new ArrayList<>(10);
            cosmicMenus.add("/SLXLT9=3VCC");
            cosmicMenus.add("/SLXJ2Z=GE0J");
            cosmicMenus.add("/SLXK+KV6J9S");
            noPermMenuIds.addAll(cosmicMenus);
        }
        AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
        // Non-admins get null rather than a list, so callers must tell null apart from an empty
        // "nothing denied" list.
        if (adminType == null || adminType == AdminType.NotAdmin) {
            return null;
        }
        // The app id is turned into an app number first, because both the app info and its menu
        // list are looked up by number.
        String appNum = AppMetadataCache.getAppNumberById(appId);
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        String cloudId = appInfo.getCloudId();

        // Apps outside the system cloud also return null, which drops the fixed base-app denials
        // gathered above.
        if (!cloudId.equals(SYSCLOUDID)) {//判断是否是系统云
            return null;
        }
        // isVirtual decides the key shape compared later: app + entity for the scheme path, app +
        // entity + permission item for group grants.
        boolean isVirtual = false;//是否是虚拟系统管理员
        //管理员拥有的有赋权的业务实体
        List<String> hasPermEntityNums = new ArrayList<>(10);
        boolean hasEnableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        if (!hasEnableOldAdmin) {
            Set<String> hasPermEntity = new HashSet<>(100);
            //查询管理员的管理组
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
            // On a cache miss, hasPermEntityNums stays empty and isVirtual stays false, so every
            // menu that reaches the final check is denied.
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                for (Long adminGroupId : adminGroupIds) {
                    Set<String> adminGroupHasPermEntity = new HashSet<>(100);
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                    // currentGroupId is tracked apart from the loaded object because the grant
                    // query needs the id of the group currently being checked, which changes as
                    // the walk climbs.
                    long currentGroupId = adminGroupId;
                    long level = adminGroup.getLong("level");
                    long parent = adminGroup.getLong("parent.id");
                    //如果是一级管理组, 则认为是系统管理员
                    //如果是管理组, 并且没有对实体赋权, 则认为是虚拟系统管理员, 下放权限方案的实体权限
                    //如果是子管理组, 对分级实体赋权了则以分级实体的权限为准, 没有赋值则查找此子管理组的父组, 直至一级管理组
                    while (level > 1 && CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                        //查询管理组拥有权限的实体
                        adminGroupHasPermEntity = getEntityAdminHasPermEntity(currentGroupId);
                        // Stops at the first group in the chain that has entity grants. Its keys
                        // stand in for the whole chain.
                        if (!CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                            break;
                        }
                        //如果是虚拟系统管理员, 找管理组的父组
                        adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                        currentGroupId = parent;
                        level = adminGroup.getLong("level");
                        parent = adminGroup.getLong("parent.id");
                    }
                    // A chain without grants switches the whole user to scheme keys and stops
                    // looking at the remaining groups, so one such group overrides every granted
                    // group.
                    if (CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                        isVirtual = true;
                        hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
                        break;
                    } else {
                        hasPermEntity.addAll(adminGroupHasPermEntity);
                    }
                }
                // Group keys are copied only when no group fell back to the scheme, because the
                // scheme path already filled the list.
                if (CollectionUtils.isEmpty(hasPermEntityNums)) {
                    hasPermEntityNums = new ArrayList<>(hasPermEntity);
                }
            }
        } else {
            //启用旧的管理员模式时, 虚拟为系统管理员, 去权限方案中取实体的权限范围
            isVirtual = true;
            // In old admin mode, every admin is checked against the scheme keys for its type.
            hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
        }
        List<AppMenuInfo> menuList = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        // With no menus, a new empty list is returned, so the fixed base-app entries gathered
        // above are not returned in this case.
        if (menuList == null || menuList.size() == 0) {
            return new ArrayList<>();
        }
        List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
        Map<String, Set<String>> entityPermItemMap = new HashMap<>();
        // The empty map is passed in and read later through entityPermItemMap.get, so the
        // permission-item checks below depend on what this call puts into it.
        List<String> hasBindingPermForms = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap);
        // 获取实体映射
        Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap(appId, hasBindingPermForms);
        /**
         * 1.判断菜单有没有绑定表单标识的超管明令禁止配置;
         * 2.判断菜单有没有绑定表单标识的控制, 如果是:
         * 根据菜单的表单标识, 查找表单绑定的实体, 实体绑定的权限项和操作类型
         * 再根据权限划分的实体, 如果是分级实体, 查找分级实体的权限, 检查分级实体用户组是否有权限
         * 如果是非分级实体, 查找权限组和权限, 检查主数据的用户组是否有权限
         * 根据分级实体/主数据, 加上绑定的权限项检查是否有权限
         * 根据菜单绑定的权限项, 检查是否有权限
         */
        for (AppMenuInfo appMenuInfo : menuList) {
            String formNum = appMenuInfo.getFormId();
            String menuId = appMenuInfo.getId();
            // Menus without a form, or whose form resolves to no entity, are never denied by the
            // loop.
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            String entityNum = PermCommonUtil.getEntityNumByFormNum(formNum);
            if (entityNum == null) {
                continue;
            }
            //超级管理员明令禁用的菜单
            Map<String, Object> paramInfo = new HashMap<>(16);
            // Menu params are optional JSON. Without them the flags below read as null and the
            // super-admin-only rule does not apply.
            String paramName = appMenuInfo.getParams();
            if (StringUtils.isNotEmpty(paramName)) {
                paramInfo = SerializationUtils.fromJsonString(paramName, Map.class);
            }
            String superAdminOnlyUse = (String) paramInfo.get("superAdminOnlyUse");
            String superAdminOnlyUseExcSuperUser = (String) paramInfo.get("superAdminOnlyUseExcSuperUser");
            boolean isadmintype = PermissionServiceHelper.isAdminUser(adminId, AdminType.Administrator);
            boolean issuperadmintype = PermissionServiceHelper.isAdminUser(adminId, ADMINTYPE_SUPERADMIN);
            // A menu flagged for super admin only is denied unless the user passes both the
            // Administrator check and the type "10" check.
            if (("true".equals(superAdminOnlyUse) || "true".equals(superAdminOnlyUseExcSuperUser))  // 仅允许超级管理员使用
                    && (!issuperadmintype || !isadmintype)) {
                noPermMenuIds.add(menuId);
            }
            // 判断明细权限
            if (!hasBindingPermForms.contains(entityNum)) {
                continue;
            }
            // Only menus whose entity has bound function permissions go on to the detailed check.
            // Others stay visible apart from the rule above.
            String permItemId = appMenuInfo.getPermission();
            String parameterType = appMenuInfo.getParamType();
            // With no permission item on the menu, a default is chosen from the show-parameter
            // type. List, report, form and any unrecognized type share one id, and bill and base
            // forms use another.
            if (StringUtils.isEmpty(permItemId)) {
                if ("ListShowParameter".equalsIgnoreCase(parameterType)
                        || "ReportShowParameter".equalsIgnoreCase(parameterType)
                        || "FormShowParameter".equalsIgnoreCase(parameterType)) {
                    // 列表/ 报表 / 表单
                    permItemId = "47150e89000000ac";
                } else if ("BillShowParameter".equalsIgnoreCase(parameterType)
                        || "BaseShowParameter".equalsIgnoreCase(parameterType)) {
                    // 新单据界面
                    permItemId = "47156aff000000ac";
                } else {
                    permItemId = "47150e89000000ac";
                }
            }
            Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
            // The menu is left visible if its entity has no bound items or the chosen item is not
            // among them.
            if (CollectionUtils.isEmpty(bindingPermItemIds) || !bindingPermItemIds.contains(permItemId)) {
                // 没有配置操作的权限项
                continue;
            }
            String checkPermAppId = checkPermEntityAppMap.get(entityNum);
            String checkPermKey;
            // For example, with check app "A1", entity "E1" and item "P1", the virtual key is
            // "A1E1" and the group key is "A1E1P1". These match the concatenations built by the
            // two SQL queries below.
            if (isVirtual) {
                checkPermKey = checkPermAppId + entityNum;
            } else {
                checkPermKey = checkPermAppId + entityNum + permItemId;
            }

            // 判断是否有权限, 判断用户能看到菜单, 如果有权限, 放行, 没有权限, 加入没有权限Id集合
            boolean contains = hasPermEntityNums.contains(checkPermKey);
            // A missing key denies the menu. The list is matched with contains, so it is scanned
            // once for each menu.
            if (!contains) {
                noPermMenuIds.add(menuId);
            }
        }
        // One fixed menu id is always taken off the result. List.remove(Object) removes only its
        // first occurrence.
        noPermMenuIds.remove("18XQ/L5XWABD");
        return noPermMenuIds;
    }

    /**
     * 根据管理组id获取有权限实体
     *
     * @param adminGroupId
     * @return
     */
    private static Set<String> getEntityAdminHasPermEntity(Long adminGroupId) {
        // fappid, fentitynum and fpermitemid are joined with || into one string per row, the same
        // key shape compared against in getAdminNoPermMenuIds. This query runs on the permission
        // route.
        String sql = " SELECT DISTINCT fappid||fentitynum||fpermitemid as res FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> entity = new HashSet<>(200);
                while (rs.next()) {
                    String entityNum = rs.getString("res");
                    entity.add(entityNum);
                }
                return entity;
            }
        });
    }

    /**
     * 获取虚拟系统管理员业务实体权限
     *
     * @param adminType
     * @return
     */
    private static List<String> getVirtualAdminHasPermEntity(String adminType) {
        // Produces app + entity keys for the enabled scheme entries of the admin type. These match
        // the virtual key built in getAdminNoPermMenuIds.
        StringBuffer stringBuffer = new StringBuffer("select distinct dtl.fbizappid||dtl.fentitynum as res from t_perm_adminscheme ads ")
                .append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
                .append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
                .append(" where ads.fenable = '1' ")
                .append(" and ent.fadmintype = ? ");
        String sql = stringBuffer.toString();
        // The admin type text is converted with Long.valueOf, so non-numeric text throws
        // NumberFormatException.
        return DB.query(DBRoute.basedata, sql, new Object[]{new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.valueOf(adminType))}, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<>(200);
                while (rs.next()) {
                    String res = rs.getString("res");
                    list.add(res);
                }
                return list;
            }
        });
    }


    /**
     * 验证管理员对业务实体操作的权限
     *
     * @param adminId   (管理员用户ID)
     * @param appId     (应用ID)
     * @param entityNum (业务实体标识)
     * @return
     */
    @Deprecated
    public static boolean checkAdminPerm(Long adminId, String appId, String entityNum) {
        // A null permission item skips the binding-item check and drops the item filter in
        // checkEntityAdminPerm, so any granted item counts.
        return checkAdminPerm(adminId, appId, entityNum, null);
    }

    /**
     * 验证管理员使用对业务实体操作的权限id
     *
     * @param adminId   (管理员用户ID)
     * @param appId     (应用ID)
     * @param formId    (业务实体标识)
     * @param permItemId (能使用的操作列表变量)
     * @return
     */
    public static boolean checkAdminPerm(Long adminId, String appId, String formId, String permItemId) {
        // 获取验证权限应用ID
        appId = PermCommonUtil.getCheckPermAppId(appId, formId);
        // 非管理员直接无权限
        boolean isBosAdmin = PermissionServiceHelper.isAdminUser(adminId);
        // Non-admins fail before any binding or cloud check.
        if (!isBosAdmin) {
            return false;
        }
        //两个条件, 业务实体必须绑定分级实体/主数据的功能权限 AND 业务实体绑定的权限项中是否包含要判断的权限项
        //如果未绑定功能权限, 则直接返回true
        boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(formId);
        // Forms without bound function permissions are open to every admin, even in apps outside
        // the system cloud, because the cloud check comes later.
        if (!isBinding) {
            return true;
        }
        //如果绑定的权限项为空, 则不判断权限项, 判断是否对业务实体赋权
        //如果绑定了权限项, 则判断是否勾选了操作
        if (StringUtils.isNotEmpty(permItemId)) {
            // A requested item that is not bound to the form is also allowed without looking at
            // grants.
            boolean isBindingPerm = PermCommonUtil.hasBindingFunctionPerm(formId, permItemId);
            if (!isBindingPerm) {
                return true;
            }
        }
        String appNum = AppMetadataCache.getAppNumberById(appId);
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        String cloudId = appInfo.getCloudId();
        // 判断是否是系统云
        if (!cloudId.equals(SYSCLOUDID)) {
            // Past the binding checks, apps outside the system cloud are refused.
            return false;
        }

        // 权限管理实体无需验证
        if (ENTITY_ADMIN.equals(formId)) {
            // The admin-management entity itself is always allowed once the earlier checks pass.
            return true;
        }

        // 管理员类型
        AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
        int hasPermNum;
        boolean hasEnableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        // The new admin mode walks the cached admin groups. Old admin mode goes straight to the
        // scheme check.
        if (!hasEnableOldAdmin) {
            // 查询管理员的管理组
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
            // Without cached groups the loop is skipped and the method returns false.
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                for (Long adminGroupId : adminGroupIds) {
                    // The count is reset for each group so one group's result cannot carry over
                    // into the next.
                    hasPermNum = 0;
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                    long currentGroupId = adminGroupId;
                    long level = adminGroup.getLong("level");
                    long parent = adminGroup.getLong("parent.id");
                    //如果是一级管理组, 则认为是系统管理员
                    //如果是管理组, 并且没有对实体赋权, 则认为是虚拟系统管理员, 下放权限方案的实体权限
                    //如果是子管理组, 对分级实体赋权了则以分级实体的权限为准, 没有赋值则查找此子管理组的父组, 直至一级管理组
                    while (level > 1) {
                        //查询管理组拥有权限的实体
                        hasPermNum = countEntityAdminGroupPerm(currentGroupId);
                        // Climbs to the parent while the group has no grant rows at all. A
                        // starting group at level 1 skips the loop and keeps a count of 0.
                        if (hasPermNum != 0) {
                            break;
                        }
                        //如果是虚拟系统管理员, 找管理组的父组
                        adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                        currentGroupId = parent;
                        level = adminGroup.getLong("level");
                        parent = adminGroup.getLong("parent.id");
                    }
                    // A chain with no grants settles the whole call with the scheme check, without
                    // looking at the user's other groups.
                    if (hasPermNum == 0) {
                        // 虚拟管理员
                        return checkVirtualAdminPerm(adminType, appId, formId);
                    } else {
                        //查询管理组拥有权限的实体
                        boolean entityAdminPerm = checkEntityAdminPerm(currentGroupId, appId, formId, permItemId);
                        if (entityAdminPerm) {
                            return entityAdminPerm;
                        }
                    }
                }
            }
            // Reached on a cache miss or when no group's grants matched the app, entity and item.
            return false;
        } else {
            // 虚拟管理员
            return checkVirtualAdminPerm(adminType, appId, formId);
        }
    }

    /**
     * True when at least one row matches all four values exactly. An empty permItemId matches
     * any item.
     */
    private static boolean checkEntityAdminPerm(Long adminGroupId, String appId, String entityNum, String permItemId) {
        // The item condition is appended only for a non-empty permItemId, so the SQL has three or
        // four placeholders.
        String sql = " SELECT count(0) cnt FROM t_perm_admingroupfunperm " +
                "WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? " +
                (StringUtils.isEmpty(permItemId) ? "" : "AND fpermitemid = ? ");
        Object[] params = new Object[]{new SqlParameter(":fusergroupid", java.sql.Types.BIGINT, adminGroupId),
                        new SqlParameter(":fappid", java.sql.Types.VARCHAR, appId),
                        new SqlParameter(":fentitynum", java.sql.Types.VARCHAR, entityNum),
                        new SqlParameter(":fpermitemid", java.sql.Types.VARCHAR, permItemId)};
        if (StringUtils.isEmpty(permItemId)) {
            // Arrays.copyOf keeps the first three parameters, so the list matches the three
            // placeholders when the item clause is absent.
            params = Arrays.copyOf(params, 3);
        }
        Boolean exists = DB.query(DBRoute.permission, sql,
                params,
                new ResultSetHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        // count(0) returns one row, so a count of 1 or more means at least one
                        // matching grant.
                        if (rs.next()) {
                            int count = rs.getInt("cnt");
                            if (count >= 1) {
                                return Boolean.TRUE;
                            }
                        }
                        return Boolean.FALSE;
                    }
                });
        // The Boolean from the handler is unboxed here, which needs the handler's non-null result.
        return exists;
    }

    /**
     * 统计管理组对业务实体赋权的数量
     *
     * @param adminGroupId
     * @return
     */
    public static int countEntityAdminGroupPerm(Long adminGroupId) {
        // Counts every function-permission row of the group, whatever the app or entity. Any
        // non-zero value means the group has its own grants.
        String sql = " SELECT count(0) cnt FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        int count = DB.query(DBRoute.permission, sql, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int count = 0;
                // A missing row leaves the count at 0, which callers read as "no grants".
                if (rs.next()) {
                    count = rs.getInt("cnt");
                }
                return count;
            }
        });
        return count;
    }

    /**
     * 虚拟系统管理员业务实体权限
     *
     * @param adminType
     * @param appId
     * @param entityNum
     * @return
     */
    public static boolean checkVirtualAdminPerm(AdminType adminType, String appId, String entityNum) {
        // Counts enabled scheme detail rows matching the admin type, app and entity. No permission
        // item is checked on the scheme path.
        String sql = new StringBuffer("select count(1) cnt from t_perm_adminscheme ads ")
                .append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
                .append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
                .append(" where ads.fenable = '1' ")
                .append(" and ent.fadmintype = ? ")
                .append(" and dtl.fbizappid = ? ")
                .append(" and dtl.fentitynum = ? ").toString();
        Boolean exists = DB.query(DBRoute.permission, sql,
                new Object[]{new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.valueOf(adminType.toString())),
                        new SqlParameter(":fbizappid", java.sql.Types.VARCHAR, appId),
                        new SqlParameter(":fentitynum", java.sql.Types.VARCHAR, entityNum)},
                new ResultSetHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            int count = rs.getInt("cnt");
                            if (count >= 1) {
                                return Boolean.TRUE;
                            }
                        }
                        return Boolean.FALSE;
                    }
                });
        return exists;
    }

    /**
     * 获取管理员额外添加的用户
     *
     * @param userId
     * @return
     */
    public static List<Long> getAdminExtraUser(Long userId) {
        // Collected in a set, so a user added to several groups appears once in the returned list.
        Set<Long> adminGroupExtraUsers = new HashSet<>(100);
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        // A cache miss returns an empty list without querying.
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);

            StringBuilder sql = new StringBuilder();
            // The group ids are appended as literals with a trailing comma, which deleteCharAt
            // then removes. For example, groups 5 and 7 give "IN (5,7)".
            sql.append(" SELECT fuserid FROM t_perm_admingroupadduser WHERE fusergroupid IN (");
            for (Long adminGroupId : adminGroupIds) {
                sql.append(adminGroupId).append(',');
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(')');
            Set<Long> adminGroupExtraUser = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> userIds = new HashSet<>(100);
                    while (rs.next()) {
                        Long userId = rs.getLong("fuserid");
                        userIds.add(userId);
                    }
                    return userIds;
                }
            });
            // Unlike the other range methods, this one takes extra users straight from each cached
            // group and does not climb to parent groups.
            adminGroupExtraUsers.addAll(adminGroupExtraUser);
        }
        return new ArrayList<>(adminGroupExtraUsers);
    }

    /**
     * 获取管理员负责的业务单元
     *
     * @param userId
     * @param viewType
     * @return
     */
    public static HasPermOrgResult getAdminChargeOrgRange(Long userId, String viewType) {
        List<Long> adminOrgRangeList = new ArrayList<>();
        // Super admin type "10" gets a true flag with an empty list, the same result returned
        // below for a virtual admin.
        boolean isSysAdmin = AdminUserCache.isAdminUser(userId.toString(), ADMINTYPE_SUPERADMIN);
        if (isSysAdmin) {
            return new HasPermOrgResultImpl(true, adminOrgRangeList);
        }

        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        // A cache miss falls through to a false flag with an empty list.
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            Set<Long> adminOrgRanges = new HashSet<>(100);
            for (Long adminGroupId : adminGroupIds) {
                Set<Long> adminOrgRange = new HashSet<>(100);
                // Each group climbs its parent chain until a group with its own org range is
                // found.
                DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                long currentGroupId = adminGroupId;
                long level = adminGroup.getLong("level");
                long parent = adminGroup.getLong("parent.id");
                //如果是一级管理组, 则认为是系统管理员
                //如果是管理组, 并且没有对实体赋权, 则认为是虚拟系统管理员, 下放权限方案的实体权限
                //如果是子管理组, 对分级实体赋权了则以分级实体的权限为准, 没有赋值则查找此子管理组的父组, 直至一级管理组
                while (level > 1 && CollectionUtils.isEmpty(adminOrgRange)) {
                    //查询管理组负责的业务单元
                    adminOrgRange = getEntityAdminGroupOrgRange(currentGroupId, viewType);
                    if (!CollectionUtils.isEmpty(adminOrgRange)) {
                        break;
                    }
                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                    currentGroupId = parent;
                    level = adminGroup.getLong("level");
                    parent = adminGroup.getLong("parent.id");
                }
                // A group without a range anywhere up its chain returns the true-flag result at
                // once, ignoring ranges gathered from other groups.
                if (CollectionUtils.isEmpty(adminOrgRange)) {
                    // 虚拟管理员, 下放所有业务单元
                    return new HasPermOrgResultImpl(true, adminOrgRangeList);
                } else {
                    adminOrgRanges.addAll(adminOrgRange);
                }
            }
            // The union of every group's range is returned with a false flag.
            adminOrgRangeList.addAll(adminOrgRanges);
        }
        return new HasPermOrgResultImpl(false, adminOrgRangeList);
    }

    /**
     * 管理组负责的业务单元(用在授权用户权限)
     *
     * @param adminGroupId
     * @return
     */
    private static Set<Long> getEntityAdminGroupOrgRange(Long adminGroupId, String viewType) {
        String table = null;
        // viewType "01" reads the organization table. Any other value, including null, reads the
        // business-unit table.
        if ("01".equals(viewType)) {
            table = "t_perm_admingrouporg";
        } else {
            table = "t_perm_admingroupbizunit";
        }

        // Both tables share the fusergroupid and forgid columns, so one query shape serves either
        // one.
        String adminOrgRange = " SELECT forgid FROM " + table + " WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, adminOrgRange, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> appRange = new HashSet<>(100);
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    appRange.add(orgId);
                }
                return appRange;
            }
        });
    }

    /**
     * 管理员负责的应用(用在授权应用权限)
     *
     * @param userId
     * @return
     */
    public static List<String> getAdminChargeAppRange(Long userId) {
        // A cache miss returns this empty list.
        List<String> appRange = new ArrayList<>(1000);

        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            Set<String> adminGroupAppRanges = new HashSet<>(100);
            for (Long adminGroupId : adminGroupIds) {
                Set<String> adminGroupAppRange = new HashSet<>(100);
                // Each group climbs its parent chain until a group with its own app range is
                // found.
                DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                long currentGroupId = adminGroupId;
                long level = adminGroup.getLong("level");
                long parent = adminGroup.getLong("parent.id");
                //如果是一级管理组, 则认为是系统管理员
                //如果是管理组, 并且没有对实体赋权, 则认为是虚拟系统管理员, 下放权限方案的实体权限
                //如果是子管理组, 对分级实体赋权了则以分级实体的权限为准, 没有赋值则查找此子管理组的父组, 直至一级管理组
                while (level > 1 && CollectionUtils.isEmpty(adminGroupAppRange)) {
                    //查询管理组负责的应用
                    adminGroupAppRange = getEntityAdminGroupAppRange(currentGroupId);
                    if (!CollectionUtils.isEmpty(adminGroupAppRange)) {
                        break;
                    }
                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                    currentGroupId = parent;
                    level = adminGroup.getLong("level");
                    parent = adminGroup.getLong("parent.id");
                }
                // A group without an app range anywhere up its chain makes the call return every
                // business app, discarding ranges from other groups.
                if (CollectionUtils.isEmpty(adminGroupAppRange)) {
                    // 虚拟管理员, 下放所有应用
                    return getVirtualAdminGroupAppRange();
                } else {
                    adminGroupAppRanges.addAll(adminGroupAppRange);
                }
            }
            // Otherwise the de-duplicated union of all group app ranges is returned.
            appRange.addAll(adminGroupAppRanges);
        }
        return appRange;
    }

    /**
     * 虚拟系统管理员 -- 查询所有应用
     *
     * @return
     */
    private static List<String> getVirtualAdminGroupAppRange() {
        List<String> appRange = new ArrayList<>(100);
        // A null or empty collection from BizAppServiceHelp gives an empty list.
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if (allBizApps == null || allBizApps.isEmpty()) {
            return appRange;
        }
        for (DynamicObject dynamicObject : allBizApps) {
            // Each app contributes its "id" value, so the result holds ids in the order the helper
            // returned them.
            String appId = dynamicObject.getString("id");
            appRange.add(appId);
        }
        return appRange;
    }

    /**
     * 子管理组负责的应用
     *
     * @param adminGroupId
     * @return
     */
    private static Set<String> getEntityAdminGroupAppRange(Long adminGroupId) {
        // Reads the app ids set directly on a group. An empty set makes the caller move up to the
        // parent group.
        String appRange = " SELECT fappid FROM t_perm_admingroupapp WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, appRange, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appRange = new HashSet<>(100);
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    appRange.add(appId);
                }
                return appRange;
            }
        });
    }

}
