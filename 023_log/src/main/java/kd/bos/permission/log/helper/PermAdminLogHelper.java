/*
 * Builds JSON snapshots of an admin group's permission state for change logging.
 * adminGroupPermSaveImage first checks that the group id is set and present in t_perm_admingroup.
 * It then reads five lists (function permissions, business units, managed orgs, extra users and
 * apps), each from a single query on a t_perm_admingroup* table. Ids in each row are turned into
 * names through cached lookup maps, and Jackson serialises the result. An after image also fills
 * in the affected users, using the before image the caller passes in, while adminEventImage
 * records only the affected users of an admin change. Both public image methods return the
 * exception message instead of JSON when anything fails.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.log.model.LogAdmOrg;
import kd.bos.permission.log.model.LogAdmOrgUser;
import kd.bos.permission.log.model.LogAdminGroupPermSave;
import kd.bos.permission.log.model.LogAdminSave;
import kd.bos.permission.log.model.LogApp;
import kd.bos.permission.log.model.LogBusiUnit;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.util.StringUtils;

public class PermAdminLogHelper {
    private static Log log = LogFactory.getLog(PermAdminLogHelper.class);
    /**
     * adminEventImage skips the existence check for this id, matching it case-insensitively, so it
     * is never passed to Long.valueOf.
     */
    public static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /***
     * @brief adminEventImage 管理员变更事件日志镜像
     * @param adminGroupId
     * @param langStr
     * @param userIdSet
     * @return java.lang.String
     */
    public static String adminEventImage(String adminGroupId, String langStr, Set<Long> userIdSet) {

        LogAdminSave adminSave = new LogAdminSave();

        try {
            // A null or empty id yields the serialised empty LogAdminSave, which has no affected
            // users.
            if (StringUtils.isEmpty(adminGroupId)) {
                log.info("PermAdminLogHelper.adminEventImage adminGroupId illegal, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
                return new ObjectMapper().writeValueAsString(adminSave);
            }

            // Any other id is parsed with Long.valueOf; a non-numeric id throws
            // NumberFormatException, which the catch turns into the returned message.
            if (!ID_ROOTNODE.equalsIgnoreCase(adminGroupId)) {
                boolean existAdminGroup = existAdminGroup(Long.valueOf(adminGroupId));
                if (!existAdminGroup) {
                    log.info("PermAdminLogHelper.adminEventImage adminGroup not exist, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
                    return new ObjectMapper().writeValueAsString(adminSave);
                }
            }

            // The affected users are resolved from the caller's id set in langStr; the admin group
            // itself contributes nothing to the image.
            adminSave.setAffectUserList(UserHelper.getUserListBySet(userIdSet, langStr));
            return new ObjectMapper().writeValueAsString(adminSave);
        } catch (Exception e) {
            log.error("PermAdminLogHelper.adminEventImage error, adminGroupId:{}, langStr:{}", adminGroupId, langStr, e);
            // Callers receive the exception text rather than JSON here, so anything that parses
            // the result must allow for a non-JSON string.
            return e.getMessage();
        }
    }

    /***
     * @brief adminGroupPermSaveImage 管理组授权变更日志镜像
     * @param adminGroupId
     * @param langStr
     * @param isAfterImage true:after image,false:before image
     * @param preImg
     * @return java.lang.String
     */
    public static String adminGroupPermSaveImage(Long adminGroupId, String langStr, boolean isAfterImage, String preImg) {

        try {
            // A null or zero id short-circuits to a serialised empty LogAdminGroupPermSave without
            // touching the database.
            if (null == adminGroupId || 0 == adminGroupId) {
                log.info("PermAdminLogHelper.adminGroupPermSaveImage adminGroupId illegal, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
                return new ObjectMapper().writeValueAsString(new LogAdminGroupPermSave());
            }
            boolean existAdminGroup = existAdminGroup(adminGroupId);
            if (!existAdminGroup) {
                log.info("PermAdminLogHelper.adminGroupPermSaveImage adminGroup not exist, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
                return new ObjectMapper().writeValueAsString(new LogAdminGroupPermSave());
            }
            // 功能授权列表
            List<LogFuncPerm> funcPermList = getFuncPermList(adminGroupId, langStr);
            // 业务单元列表
            List<LogBusiUnit> busiUnitList = getBusiUnitList(adminGroupId, langStr);
            // 管理范围列表
            List<LogAdmOrg> admOrgList = getAdmOrgList(adminGroupId, langStr);
            // 管理范围用户列表
            List<LogAdmOrgUser> admOrgUserList = getAdmOrgUserList(adminGroupId, langStr);
            // 管理的应用列表
            List<LogApp> appList = getAppList(adminGroupId, langStr);

            // The five lists are gathered before this point, so every image, before or after,
            // carries the same permission content; only the affected users differ.
            LogAdminGroupPermSave permSave = new LogAdminGroupPermSave(funcPermList, busiUnitList, admOrgList, admOrgUserList, appList);

            // For a before image, nothing is added to this list, so it keeps whatever the
            // constructor put there.
            List<User> userList = permSave.getAffectUserList();
            // 后镜像中受影响的用户是该管理组的管理用户和管理范围之外的用户（含前镜像中的）
            if (isAfterImage) {
                // This set is extended in place below, so it ends up as the union of admin users,
                // current extra users and, if present, the extra users from the before image.
                Set<Long> adminUserIdSet = AdminGroupHelper.getAdminUserIds(adminGroupId);
                // These are the users added outside the managed org range, taken from the list
                // just built for this image.
                Set<Long> admOrgExceptUsers = admOrgUserList.stream().map(LogAdmOrgUser::getUserId).collect(Collectors.toSet());
                adminUserIdSet.addAll(admOrgExceptUsers);

                // With no before image, the affected users are the admin users plus the current
                // extra users only.
                if (StringUtils.isEmpty(preImg)) {
                    userList.addAll(UserHelper.getUserListBySet(adminUserIdSet, langStr));
                    return new ObjectMapper().writeValueAsString(permSave);
                }

                // The before image is parsed back with Jackson; if it is not valid JSON, for
                // example an error message from an earlier call, the exception is caught and its
                // message returned.
                LogAdminGroupPermSave pre = new ObjectMapper().readValue(preImg, LogAdminGroupPermSave.class);
                // A before image without extra users adds nothing, so this path gives the same
                // result as having no before image.
                if (null == pre || CollectionUtils.isEmpty(pre.getAdmOrgUserList())) {
                    userList.addAll(UserHelper.getUserListBySet(adminUserIdSet, langStr));
                    return new ObjectMapper().writeValueAsString(permSave);
                }

                // Example: admin users {1,2}, current extra users {3}, before-image extra users
                // {3,4} give affected users {1,2,3,4}. User 4, who was removed, is still logged as
                // affected.
                Set<Long> preUserSet = pre.getAdmOrgUserList().stream().map(LogAdmOrgUser::getUserId).collect(Collectors.toSet());
                adminUserIdSet.addAll(preUserSet);

                userList.addAll(UserHelper.getUserListBySet(adminUserIdSet, langStr));
            }

            // Setting the list back ensures the serialised object holds the users appended above.
            permSave.setAffectUserList(userList);
            return new ObjectMapper().writeValueAsString(permSave);
        } catch (Exception e) {
            log.error("PermAdminLogHelper.adminGroupPermSaveImage error, adminGroupId:{}, langStr:{}", adminGroupId, langStr, e);
            return e.getMessage();
        }
    }

    /***
     * @brief getAppList 获取应用列表
     * @param adminGroupId
     * @param langStr
     * @return java.util.List<kd.bos.permission.log.model.LogApp>
     */
    private static List<LogApp> getAppList(Long adminGroupId, String langStr) {
        // Both maps are loaded once before the query, so each result row needs only in-memory
        // lookups.
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
        StringBuilder sb = new StringBuilder("select fappid from t_perm_admingroupapp where fusergroupid = ? ");
        Object[] params = new Object[]{ adminGroupId };
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogApp>>() {
            @Override
            public List<LogApp> handle(ResultSet rs) throws Exception {
                List<LogApp> list = new ArrayList<>(8);
                LogApp one = null;
                String cloudId = "", cloudName = "", appName = "";
                // Cloud fields are reset on every row so that an app missing from allCloudMap does
                // not inherit the previous row's cloud. appName comes straight from the map and is
                // null for an unknown app id.
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    cloudId = "";
                    cloudName = "";
                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    appName = allAppIdNameMap.get(appId);

                    one = new LogApp(cloudId, cloudName, appId, appName);

                    list.add(one);
                }
                return list;
            }
        });
    }

    /***
     * @brief getAdmOrgUserList 获取管理范围之外用户列表
     * @param adminGroupId
     * @param langStr
     * @return java.util.List<kd.bos.permission.log.model.LogAdmOrgUser>
     */
    private static List<LogAdmOrgUser> getAdmOrgUserList(Long adminGroupId, String langStr) {
        // Returns an empty list when the group has no extra user ids, or when none of them resolve
        // to users.
        Set<Long> admOrgAddUserIds = AdminGroupHelper.getAdmOrgAddUserIds(adminGroupId);
        if (CollectionUtils.isEmpty(admOrgAddUserIds)) {
            return new ArrayList<>(1);
        }
        List<User> userList = UserHelper.getUserListBySet(admOrgAddUserIds, langStr);
        if (CollectionUtils.isEmpty(userList)) {
            return new ArrayList<>(1);
        }
        // Each user is copied into a log record; userNumber and userName are both taken from
        // getFusername.
        return userList.stream().map(x -> {
            LogAdmOrgUser user = new LogAdmOrgUser();
            user.setUserId(x.getFid());
            user.setTrueName(x.getFtruename());
            user.setUserNumber(x.getFusername());
            user.setUserName(x.getFusername());
            user.setPhone(x.getFphone());
            user.setEmail(x.getFemail());
            return user;
        }).collect(Collectors.toList());
    }

    /***
     * @brief getAdmOrgList 获取管理范围列表
     * @param adminGroupId
     * @param langStr
     * @return java.util.List<kd.bos.permission.log.model.LogAdmOrg>
     */
    private static List<LogAdmOrg> getAdmOrgList(Long adminGroupId, String langStr) {
        // The whole org map is fetched up front and each forgid row is resolved against it.
        Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();
        StringBuilder sb = new StringBuilder("select forgid from t_perm_admingrouporg where fusergroupid = ? ");
        Object[] params = new Object[]{ adminGroupId };
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogAdmOrg>>() {
            @Override
            public List<LogAdmOrg> handle(ResultSet rs) throws Exception {
                List<LogAdmOrg> list = new ArrayList<>(8);
                LogAdmOrg one = null;
                String admOrgNumber = "", admOrgName = "";
                while (rs.next()) {
                    // For a SQL NULL, getLong returns 0, which normally misses the map, leaving
                    // the number and name empty.
                    Long admOrgId = rs.getLong("forgid");
                    // These are reset each row so that an id not found in orgMap is logged with
                    // empty strings rather than the previous org's values.
                    admOrgNumber = "";
                    admOrgName = "";
                    Org org = orgMap.get(admOrgId);
                    if (null != org) {
                        admOrgNumber = org.getOrgNumber();
                        admOrgName = org.getOrgName();
                    }

                    one = new LogAdmOrg(admOrgId, admOrgNumber, admOrgName);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /***
     * @brief getBusiUnitList 获取业务单元列表
     * @param adminGroupId
     * @param langStr
     * @return java.util.List<kd.bos.permission.log.model.LogBusiUnit>
     */
    private static List<LogBusiUnit> getBusiUnitList(Long adminGroupId, String langStr) {
        // Follows the same pattern as getAdmOrgList but reads t_perm_admingroupbizunit, so both
        // lists resolve names from the same org map.
        Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();
        StringBuilder sb = new StringBuilder("select forgid from t_perm_admingroupbizunit where fusergroupid = ? ");
        Object[] params = new Object[]{ adminGroupId };
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogBusiUnit>>() {
            @Override
            public List<LogBusiUnit> handle(ResultSet rs) throws Exception {
                List<LogBusiUnit> list = new ArrayList<>(8);
                LogBusiUnit one = null;
                String busiUnitNumber = "", busiUnitName = "";
                while (rs.next()) {
                    Long busiUnitId = rs.getLong("forgid");
                    busiUnitNumber = "";
                    busiUnitName = "";

                    Org org = orgMap.get(busiUnitId);
                    if (null != org) {
                        busiUnitNumber = org.getOrgNumber();
                        busiUnitName = org.getOrgName();
                    }

                    one = new LogBusiUnit(busiUnitId, busiUnitNumber, busiUnitName);

                    list.add(one);
                }
                return list;
            }
        });
    }

    /***
     * @brief getFuncPermList 管理组功能授权列表
     * @param adminGroupId
     * @param langStr
     * @return java.util.List<kd.bos.permission.log.model.LogFuncPerm>
     */
    public static List<LogFuncPerm> getFuncPermList(Long adminGroupId, String langStr) {
        // As a public method, it guards its own input and returns an empty list for a null or zero
        // id instead of querying.
        if (null == adminGroupId || 0 == adminGroupId) {
            return new ArrayList<>(1);
        }
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
        // Entity names are the only localised lookup here; they are taken from the map built for
        // langStr.
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermitemMap();
        StringBuilder sb = new StringBuilder("select fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm where fusergroupid = ? ");
        Object[] params = new Object[]{ adminGroupId };
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogFuncPerm>>() {
            @Override
            public List<LogFuncPerm> handle(ResultSet rs) throws Exception {
                List<LogFuncPerm> list = new ArrayList<>(8);
                LogFuncPerm one = null;
                String cloudId = "", cloudName = "", appName = "", entityName = "", permItemName = "";
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    String entityId = rs.getString("fentitynum");
                    String permItemId = rs.getString("fpermitemid");
                    // Only the cloud fields need resetting, because appName, entityName and
                    // permItemName are reassigned from map lookups on every row; a missing key
                    // makes each of them null.
                    cloudId = "";
                    cloudName = "";

                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    appName = allAppIdNameMap.get(appId);
                    entityName = entityNameMap.get(entityId);
                    permItemName = allPermitemMap.get(permItemId);

                    one = new LogFuncPerm(cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName);

                    list.add(one);
                }
                return list;
            }
        });
    }

    /***
     * @brief existAdminGroup 判断数据库中是否存在当前广义的管理组ID
     * @param adminGroupId
     * @return boolean
     */
    private static boolean existAdminGroup(Long adminGroupId) {
        // The query matches on fid only; any row found means the group exists.
        StringBuilder sb = new StringBuilder("select fid from t_perm_admingroup where fid = ?");
        Object[] params = new Object[]{ adminGroupId };
        Boolean exists = DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                // Only the first row is checked, so duplicate fids still yield TRUE.
                if (rs.next()) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        });
        return exists;
    }


}
