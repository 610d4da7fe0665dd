/*
 * Builds JSON snapshots of a business role, meant as before/after images for permission logs. Each
 * snapshot method loads the role's localized header, then reads its linked common roles, granted
 * and forbidden permission items, and organization ranges. It also reads assigned users, and
 * serializes the result with Jackson. Lookup maps for clouds, apps, entities, permission items and
 * organizations are fetched before each query and joined in memory row by row. The assign-user
 * snapshot compares its after image with a serialized before image, so the caller must keep the
 * first string and pass it back in.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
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
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.log.model.LogBizRole;
import kd.bos.permission.log.model.LogBusiRoleAssignUser;
import kd.bos.permission.log.model.LogBusiRoleSave;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogPermBc;
import kd.bos.permission.log.model.LogPermDis;
import kd.bos.permission.log.model.LogUser;
import kd.bos.util.StringUtils;

/**
 * Stateless helper; every method is static and reads the basedata route, so calls can be made in
 * any order.
 */
public class PermBusiRoleLogHelper {

    /**
     * Shared logger for the info messages on early returns and the error messages in the catch
     * blocks.
     */
    private static Log log = LogFactory.getLog(PermBusiRoleLogHelper.class);

    /**
     * Serializes a LogBusiRoleSave for the role in the given locale. Exceptions are caught and
     * logged, and the method then returns the exception message rather than JSON, so callers
     * cannot assume the result always parses.
     */
    public static String busiRoleEventImage(Long bizRoleId, String langStr, boolean isAfterImage) {
        LogBusiRoleSave saveLog = new LogBusiRoleSave();
        try {
            // A null or zero id skips all queries and yields the JSON of a default-constructed
            // LogBusiRoleSave.
            if (null == bizRoleId || 0 == bizRoleId) {
                log.info("PermBusiRoleLogHelper.busiRoleEventImage bizRoleId illegal, bizRoleId:{}, langStr:{}", bizRoleId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }

            LogBizRole baseInfo = getRoleBaseInfo(bizRoleId, langStr);
            if (null == baseInfo) {
                log.info("PermBusiRoleLogHelper.busiRoleEventImage baseInfo is empty, bizRoleId:{}, langStr:{}", bizRoleId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }
            // These four reads run as separate queries, each filtered by the same role id; only
            // the common-role query also filters by locale.
            List<LogCommonRole> commonRoleDiffList = getCommonRoleList(bizRoleId, langStr);
            List<LogPermBc> bcDiffList = getPermBcDiffList(bizRoleId, langStr);
            List<LogPermDis> forbidDiffList = getPermDisDiffList(bizRoleId, langStr);
            List<LogDimRange> orgRangeDiffList = getOrgDiffList(bizRoleId, langStr);
            // The before image keeps this empty list, so affected users are listed only when
            // isAfterImage is true.
            List<User> userList = new ArrayList<>(1);
            if (isAfterImage) {
                userList = PermBusiRoleHelper.getUserList(bizRoleId, langStr);
            }

            // The header and detail lists are combined only after every read succeeded; a failure
            // in any read falls through to the catch.
            saveLog = new LogBusiRoleSave(baseInfo, commonRoleDiffList, bcDiffList, forbidDiffList, orgRangeDiffList);
            saveLog.setAffectUserList(userList);
            return new ObjectMapper().writeValueAsString(saveLog);
        } catch (Exception e) {
            log.error("PermBusiRoleLogHelper.busiRoleEventImage error, bizRoleId:{}, langStr:{}",bizRoleId, langStr, e);
            return e.getMessage();
        }
    }

    /**
     * Serializes the role's current user assignment. For an after image, the affected users are
     * the union of the users assigned now and those in preImg, the JSON previously returned by
     * this method for the before state.
     */
    public static String busiRoleAssignUserImage(Long bizRoleId, String langStr, boolean isAfterImage, String preImg) {
        LogBusiRoleAssignUser assignLog = new LogBusiRoleAssignUser();
        try {
            // Same guard as the save snapshot: a null or zero id returns an empty
            // LogBusiRoleAssignUser as JSON.
            if (null == bizRoleId || 0 == bizRoleId) {
                log.info("PermBusiRoleLogHelper.busiRoleAssignUserImage bizRoleId illegal, bizRoleId:{}, langStr:{}", bizRoleId, langStr);
                return new ObjectMapper().writeValueAsString(assignLog);
            }

            LogBizRole baseInfo = getRoleBaseInfo(bizRoleId, langStr);
            if (null == baseInfo) {
                log.info("PermBusiRoleLogHelper.busiRoleAssignUserImage baseInfo is empty, bizRoleId:{}, langStr:{}",bizRoleId, langStr);
                return new ObjectMapper().writeValueAsString(assignLog);
            }

            // 后镜像记录 本次分配的人员
            List<LogUser> logUserList = getUsersByRoleId(bizRoleId, langStr);
            // Only the role number and name are copied from the header into the assignment log;
            // the rest of the header is not serialized here.
            assignLog = new LogBusiRoleAssignUser(baseInfo.getFnumber(), baseInfo.getFname(), logUserList);
            List<User> affectUserList = assignLog.getAffectUserList();

            if (isAfterImage) {
                // 当前用户列
                Set<Long> userIdSet = logUserList.stream().map(LogUser::getUserId).collect(Collectors.toSet());

                // With no before image, every currently assigned user counts as affected.
                if (StringUtils.isEmpty(preImg)) {
                    affectUserList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
                    assignLog.setAffectUserList(affectUserList);
                    return new ObjectMapper().writeValueAsString(assignLog);
                }

                // Jackson parsing of the before image; malformed JSON throws and ends in the
                // catch, which returns the exception message.
                LogBusiRoleAssignUser pre = new ObjectMapper().readValue(preImg, LogBusiRoleAssignUser.class);
                // A before image with no users reduces to the same case as a missing one: the
                // current users alone are affected.
                if (null == pre || CollectionUtils.isEmpty(pre.getUserList())){
                    affectUserList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
                    assignLog.setAffectUserList(affectUserList);
                    return new ObjectMapper().writeValueAsString(assignLog);
                }

                // 前镜像分配的用户列
                Set<Long> preUserSet = pre.getUserList().stream().map(LogUser::getUserId).collect(Collectors.toSet());
                // 变化的用户列
                userIdSet.addAll(preUserSet);
                // Because userIdSet now holds ids assigned before and after, removed and added
                // users are both reported. For example, current {1,2} and previous {2,3} give
                // affected users {1,2,3}.
                affectUserList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));

                assignLog.setAffectUserList(affectUserList);
                return new ObjectMapper().writeValueAsString(assignLog);
            }

            // Before images reach this line and carry whatever affected-user list the
            // LogBusiRoleAssignUser constructor set up.
            assignLog.setAffectUserList(affectUserList);
            return new ObjectMapper().writeValueAsString(assignLog);
        } catch (Exception e) {
            log.error("PermBusiRoleLogHelper.busiRoleAssignUserImage error, bizRoleId:{}, langStr:{}",bizRoleId, langStr, e);
            return e.getMessage();
        }
    }

    /**
     * Reads the user ids linked to the role and turns them into LogUser records through
     * UserHelper. An empty list is returned when there are no links or no user resolves.
     */
    public static List<LogUser> getUsersByRoleId(Long bizRoleId, String langStr) {
        StringBuilder sql = new StringBuilder("select fuserid from t_perm_userbizrole where fbizroleid=?");
        Object[] params = new Object[]{bizRoleId};

        // A set drops duplicate links, so each user is looked up once.
        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // getLong returns 0 for a SQL NULL, so a null user id would enter the set as
                    // 0.
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        // Skips the UserHelper call entirely when the role has no assigned users.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new ArrayList<>(1);
        }
        List<User> userList = UserHelper.getUserListBySet(userIdSet, langStr);
        if (CollectionUtils.isEmpty(userList)) {
            return new ArrayList<>(1);
        }
        // Each resolved User is copied field by field into a LogUser; users that UserHelper does
        // not return are simply absent.
        return userList.stream().map(x -> {
            LogUser logUser = new LogUser();
            logUser.setUserId(x.getFid());
            logUser.setTrueName(x.getFtruename());
            logUser.setUserNumber(x.getFusername());
            logUser.setUserName(x.getFusername());
            logUser.setPhone(x.getFphone());
            logUser.setEmail(x.getFemail());
            return logUser;
        }).collect(Collectors.toList());
    }

    /**
     * Lists the common roles bundled into the business role, with number and localized name. The
     * inner joins drop any role that has no name row for langStr, so the list depends on the
     * locale.
     */
    public static List<LogCommonRole> getCommonRoleList(Long bizRoleId, String langStr) {
        StringBuilder sb = new StringBuilder("select a.froleid, b.fnumber, c.fname, a.fenable");
        sb.append(" from t_perm_bizrolecomrole a");
        sb.append(" inner join t_perm_role b on a.froleid  = b.fid");
        sb.append(" inner join t_perm_role_l c on a.froleid  = c.fid");
        sb.append(" where a.fid = ? and c.flocaleid = ? ");

        Object[] params = new Object[]{bizRoleId, langStr};
        return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogCommonRole>>() {
            @Override
            public List<LogCommonRole> handle(ResultSet rs) throws SQLException {
                List<LogCommonRole> list = new ArrayList<>(8);
                LogCommonRole one = null;
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    String fnumber = rs.getString("fnumber");
                    String fname = rs.getString("fname");
                    String fenable = rs.getString("fenable");
                    // Maps the raw enable flag to a display text: null, empty or "0" give the
                    // disable text, and any other value, such as "1", gives the enable text.
                    String enableDesc = StringUtils.isEmpty(fenable) || "0".equals(fenable) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable();
                    one = new LogCommonRole(froleid, fnumber, fname, fenable, enableDesc);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Lists the permission items granted to the role, enriched with cloud, app, entity and item
     * names. The four lookup maps are loaded in full on every call, before the query, and then
     * read once per row.
     */
    private static List<LogPermBc> getPermBcDiffList(Long bizRoleId, String langStr) {
        Map<String, DynamicObject> appCloudMap = AppHelper.getAllCloudMap();
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermitemMap();

        StringBuilder sb = new StringBuilder("select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroleperm where fid = ? ");
        Object[] params = new Object[]{ bizRoleId };
        return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogPermBc>>() {
            @Override
            public List<LogPermBc> handle(ResultSet rs) throws SQLException {
                List<LogPermBc> list = new ArrayList<>(8);
                LogPermBc one = null;
                String cloudId = "";
                String cloudName = "";
                String appName = "";
                String entityName = "";
                String permItemName = "";

                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");

                    // Cloud fields are reset for each row so an app with no cloud entry does not
                    // inherit the previous row's cloud.
                    cloudId = "";
                    cloudName = "";
                    DynamicObject cloudObj = appCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }

                    // A missing key makes Map.get return null, so unknown app, entity or item ids
                    // produce null names rather than failing.
                    appName = appIdNameMap.get(appId);
                    entityName= entityNameMap.get(entityId);
                    permItemName = allPermitemMap.get(permItemId);

                    one = new LogPermBc(cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Same enrichment as the granted list, but reading the forbidden-permission table into
     * LogPermDis records.
     */
    private static List<LogPermDis> getPermDisDiffList(Long bizRoleId, String langStr) {
        Map<String, DynamicObject> appCloudMap = AppHelper.getAllCloudMap();
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermitemMap();

        StringBuilder sb = new StringBuilder("select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroledisperm where fid = ? ");
        Object[] params = new Object[]{ bizRoleId };
        return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogPermDis>>() {
            @Override
            public List<LogPermDis> handle(ResultSet rs) throws SQLException {
                List<LogPermDis> list = new ArrayList<>(8);
                LogPermDis one = null;
                String cloudId = "";
                String cloudName = "";
                String appName = "";
                String entityName = "";
                String permItemName = "";

                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");

                    // Reset per row for the same reason as in the granted list: a missing cloud
                    // entry must leave both fields empty.
                    cloudId = "";
                    cloudName = "";
                    DynamicObject cloudObj = appCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }

                    appName = appIdNameMap.get(appId);
                    entityName = entityNameMap.get(entityId);
                    permItemName = allPermitemMap.get(permItemId);

                    one = new LogPermDis(cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName);
                    list.add(one);
                }
                return list;
            }
        });
    }

    /**
     * Lists the organization ranges attached to the role, resolving number and name from the full
     * organization map loaded once before the query.
     */
    public static List<LogDimRange> getOrgDiffList(Long bizRoleId, String langStr) {
        Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();
        StringBuilder sb = new StringBuilder("select forgid, fisincludesuborg, fdimtype from t_perm_bizroleorg where fid = ? ");
        Object[] params = new Object[]{ bizRoleId };

        return DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogDimRange>>() {
            @Override
            public List<LogDimRange> handle(ResultSet rs) throws SQLException {
                List<LogDimRange> list = new ArrayList<>(8);
                LogDimRange one = null;
                String orgNumber = "";
                String orgName = "";

                while (rs.next()) {
                    // A SQL NULL org id arrives here as 0 and is looked up as such.
                    Long forgid = rs.getLong("forgid");
                    String fisincludesuborg = rs.getString("fisincludesuborg");
                    String fdimtype = rs.getString("fdimtype");

                    // Cleared per row so an org missing from the map shows empty strings instead
                    // of the previous row's values.
                    orgNumber = "";
                    orgName = "";
                    Org org = orgMap.get(forgid);
                    if (null != org) {
                        orgNumber = org.getOrgNumber();
                        orgName = org.getOrgName();
                    }
                    // 是否包含子组织描述
                    String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? ""
                            :"1".equals(fisincludesuborg) ? ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude();

                    // Both the raw flag and its description are kept, together with the dimension
                    // type as read.
                    one = new LogDimRange(forgid, orgNumber, orgName, fisincludesuborg, fisincludesuborgDesc, fdimtype);
                    list.add(one);
                }

                return list;
            }
        });
    }

    /**
     * Loads the role header joined with its name and description for langStr. The handler always
     * builds a LogBizRole, so no matching row gives an object with its fields unset rather than a
     * null from the handler.
     */
    public static LogBizRole getRoleBaseInfo(Long bizRoleId, String langStr) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid, a.fmasterid, a.fnumber, a.fusertype, a.fstatus, a.fenable,");
        sql.append(" a.fcreatetime, a.fcreatorid, a.fmodifytime, a.fmodifierid, a.fdisablerid, a.fdisabledate, b.fname, b.fdescription");
        sql.append(" from t_perm_bizrole a ");
        sql.append(" inner join t_perm_bizrole_l b on a.fid = b.fid ");
        sql.append(" where a.fid = ? and b.flocaleid = ? ");

        // The locale is bound as a parameter; a role with no translation row for it matches
        // nothing because of the inner join.
        Object[] queryParams = new Object[]{ bizRoleId, langStr };
        return DB.query(DBRoute.basedata, sql.toString(), queryParams, new ResultSetHandler<LogBizRole>() {
            @Override
            public LogBizRole handle(ResultSet rs) throws SQLException {
                LogBizRole role = new LogBizRole();
                // If several rows match, each one overwrites the fields, so the last row read
                // wins.
                while (rs.next()) {
                    role.setFid(rs.getLong("fid"));
                    role.setFmasterid(rs.getLong("fmasterid"));
                    role.setFnumber(rs.getString("fnumber"));
                    role.setFusertype(rs.getString("fusertype"));
                    role.setFstatus(rs.getString("fstatus"));
                    role.setFenable(rs.getString("fenable"));
                    // Timestamps are read as strings, so the serialized log keeps the driver's
                    // text form of the dates.
                    role.setFcreatetime(rs.getString("fcreatetime"));
                    role.setFcreatorid(rs.getLong("fcreatorid"));
                    role.setFmodifytime(rs.getString("fmodifytime"));
                    role.setFmodifierid(rs.getLong("fmodifierid"));
                    role.setFdisablerid(rs.getLong("fdisablerid"));
                    role.setFdisabledate(rs.getString("fdisabledate"));
                    role.setFname(rs.getString("fname"));
                    role.setFdescription(rs.getString("fdescription"));
                }
                return role;
            }
        });
    }

}
