/*
 * Builds JSON snapshots of a user's permission state for permission-change logs. The snapshots
 * cover direct grants, base roles with forbidden functions, business roles, permission copies to
 * target users, and permission cache clears. Each of the five image methods first rejects a null
 * or zero user id, then confirms the user exists through UserHelper. Next it gathers detail lists,
 * either through the query helpers below or from the user records, wraps them in a log model, and
 * serializes that with Jackson. The query helpers run parameterized SQL against the basedata or
 * base route. They turn ids into display names using maps loaded once per call from AppHelper,
 * FormHelper, PermItemHelper and OrgHelper. Calls share no state apart from the static logger.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogCopyTarUser;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.LogDimNewDr;
import kd.bos.permission.log.model.LogDimNewDrPr;
import kd.bos.permission.log.model.LogDimNewDrWrapper;
import kd.bos.permission.log.model.LogDimRole;
import kd.bos.permission.log.model.LogUserAsignBusiRole;
import kd.bos.permission.log.model.LogUserAsignRole;
import kd.bos.permission.log.model.LogUserClearPermSave;
import kd.bos.permission.log.model.LogUserCopyPermSave;
import kd.bos.permission.log.model.LogUserDirectSave;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRuleInfo.BdPropsDataRule;
import kd.bos.permission.model.DataRuleInfo.PermItemsDataRule;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 *说明：权限直授赋权日志辅助类
 */
public class PermDirectLogHelper {
    /**
     * Shared logger: the image methods log invalid input at info level and failures at error
     * level, passing the exception along with the user id and locale.
     */
    private static Log log = LogFactory.getLog(PermDirectLogHelper.class);


    /**
     * 【直授赋权】 记录用户保存前、后的镜像信息
     * @param userId
     * @param langStr
     * @param isAfterImage 是否需要在保存后的镜像改成保存后的用户信息
     * @return
     */
    public static String userDirectSaveImage(Long userId, String langStr, boolean isAfterImage) {
        // The empty record is created before the try. An invalid or unknown user therefore still
        // yields the JSON of a default LogUserDirectSave rather than nothing.
        LogUserDirectSave saveLog = new LogUserDirectSave();
        try {
            // The null check runs first so that unboxing userId in the zero comparison cannot
            // throw. An id of 0 is treated the same as a missing id.
            if (null == userId || 0 == userId) {
                log.info("PermDirectLogHelper.userDirectSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }
            //镜像用户信息
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(Sets.newHashSet(userId), langStr);
            // No user found for the id also produces the default record, so both early exits
            // return serialized JSON of an empty log model.
            if (CollectionUtils.isEmpty(baseInfoMap)) {
                log.info("PermDirectLogHelper.userDirectSaveImage baseInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }

            // The map was queried with this single id, so the lookup uses that same key.
            User baseInfo = baseInfoMap.get(userId);
            //功能授权
            List<LogDimFunc> funcPermList = getFuncPermList(userId, langStr);
            // 字段授权
            List<LogDimField> filedPermList = getFieldPermList(userId, langStr);
            //数据规则
            LogDimNewDrWrapper dimNewDrWrapper = getNewDataRule(userId, langStr);
            // The before-image leaves the affected-user list empty. Only when isAfterImage is true
            // does it hold the user: a call with false serializes an empty list, a call with true
            // a one-element list.
            List<User> userList = new ArrayList<>(1);
            if (isAfterImage) {
                userList = Collections.singletonList(baseInfo);
            }

            // The rule and property lists come from the wrapper built by getNewDataRule, which may
            // have merged entries from several data-rule rows into each list.
            saveLog = new LogUserDirectSave(baseInfo, funcPermList, filedPermList,
                    dimNewDrWrapper.getRuleList(), dimNewDrWrapper.getPropList());
            saveLog.setAffectUserList(userList);

            return new ObjectMapper().writeValueAsString(saveLog);
        } catch (Exception e) {
            log.error("PermDirectLogHelper.userDirectSaveImage error, userId:{}, langStr:{}", userId, langStr, e);
            // On any failure inside the try, the exception message is returned instead of
            // serialized JSON. The caller then receives that plain text.
            return e.getMessage();
        }
    }


    /**
     * 【基础角色授权】 记录用户保存前、后的镜像信息
     * @param userId
     * @param langStr
     * @param isAfterImage 是否需要在保存后的镜像改成保存后的用户信息
     * @return
     */
    public static String userAssignRoleSaveImage(Long userId, String langStr, boolean isAfterImage) {
        // Same flow as userDirectSaveImage, but the record carries base roles and forbidden
        // functions instead of direct grants.
        LogUserAsignRole saveLog = new LogUserAsignRole();
        try {
            if (null == userId || 0 == userId) {
                log.info("PermDirectLogHelper.userAssignRoleSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }
            //镜像用户信息
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(Sets.newHashSet(userId), langStr);
            if (CollectionUtils.isEmpty(baseInfoMap)) {
                log.info("PermDirectLogHelper.userAssignRoleSaveImage baseInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }

            User baseInfo = baseInfoMap.get(userId);
            //基础角色
            List<LogDimRole> dimRoleList = getDimRoleList(userId, langStr);
            //禁止功能权限
            List<LogDimDis> dimDisList = getDimDisList(userId, langStr);

            // An empty list for the before-image, a one-element list holding the user for the
            // after-image.
            List<User> userList = new ArrayList<>(1);
            if (isAfterImage) {
                userList = Collections.singletonList(baseInfo);
            }

            // Unlike the direct-grant image, the user's base info is not passed to the record's
            // constructor. It reaches the JSON only through the affected-user list, when
            // isAfterImage is true.
            saveLog = new LogUserAsignRole(dimRoleList, dimDisList);
            saveLog.setAffectUserList(userList);

            return new ObjectMapper().writeValueAsString(saveLog);
        } catch (Exception e) {
            log.error("PermDirectLogHelper.userAssignRoleSaveImage error, userId:{}, langStr:{}", userId, langStr, e);
            return e.getMessage();
        }
    }


    /**
     * 【业务角色授权】 记录用户保存前、后的镜像信息
     * @param userId
     * @param langStr
     * @param isAfterImage 是否需要在保存后的镜像改成保存后的用户信息
     * @return
     */
    public static String userAssignBusiRoleSaveImage(Long userId, String langStr, boolean isAfterImage) {
        // Same flow again, with business roles as the only detail list.
        LogUserAsignBusiRole saveLog = new LogUserAsignBusiRole();
        try {
            if (null == userId || 0 == userId) {
                log.info("PermDirectLogHelper.userAssignBusiRoleSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }
            //镜像用户信息
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(Sets.newHashSet(userId), langStr);
            if (CollectionUtils.isEmpty(baseInfoMap)) {
                log.info("PermDirectLogHelper.userAssignBusiRoleSaveImage baseInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }

            User baseInfo = baseInfoMap.get(userId);
            //业务角色
            List<LogBusiRole> dimRoleList = getBusiRoleList(userId, langStr);

            List<User> userList = new ArrayList<>(1);
            if (isAfterImage) {
                userList = Collections.singletonList(baseInfo);
            }

            // The record holds only the business-role list returned by getBusiRoleList.
            saveLog = new LogUserAsignBusiRole(dimRoleList);
            saveLog.setAffectUserList(userList);

            return new ObjectMapper().writeValueAsString(saveLog);
        } catch (Exception e) {
            log.error("PermDirectLogHelper.userAssignBusiRoleSaveImage error, userId:{}, langStr:{}", userId, langStr, e);
            return e.getMessage();
        }
    }


    /**
     * 【复制权限】 记录镜像信息
     * @param userId
     * @param langStr
     * @param targetUserIds
     * @param isCopyRole
     * @param isCopyBizRole
     * @param isCopyDisfunperm
     * @param isCopyUserperm
     * @return
     */
    public static String copyPermSaveImage(Long userId, String langStr, boolean isAfterImage, List<Long> targetUserIds
            ,boolean isCopyRole, boolean isCopyBizRole, boolean isCopyDisfunperm, boolean isCopyUserperm) {
        // Records which permission groups are copied to which target users. The detail comes from
        // the target users, not from the source user's grants.
        LogUserCopyPermSave saveLog = new LogUserCopyPermSave();
        try {
            if (null == userId || 0 == userId) {
                log.info("PermDirectLogHelper.copyPermSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }
            //镜像用户信息
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(Sets.newHashSet(userId), langStr);
            // The source user must exist before any target is read, even though only the target
            // users are written into the record. A null targetUserIds throws inside the try, so
            // the exception message is returned.
            if (CollectionUtils.isEmpty(baseInfoMap)) {
                log.info("PermDirectLogHelper.copyPermSaveImage baseInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }

            //目标用户
            List<User> userList = UserHelper.getUserListBySet(new HashSet<>(targetUserIds), langStr);
            // One target can contribute up to four entries, one per enabled copy flag, each naming
            // the same user with a different operation text. For example, two targets with
            // isCopyRole and isCopyUserperm set yield four entries. Duplicate target ids were
            // already collapsed by the HashSet built above.
            List<LogCopyTarUser> tarUserList = new ArrayList<>(userList.size());
            // The flags are checked in a fixed order, so each user's entries come out as common
            // role, business role, forbidden permission, then direct permission.
            userList.stream().forEach(x -> {
                if (isCopyRole) {
                    LogCopyTarUser logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyCommonRole());
                    tarUserList.add(logCopyTarUser);
                }
                if (isCopyBizRole) {
                    LogCopyTarUser logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyBusiRole());
                    tarUserList.add(logCopyTarUser);
                }
                if (isCopyDisfunperm) {
                    LogCopyTarUser logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyForbidPerm());
                    tarUserList.add(logCopyTarUser);
                }
                if (isCopyUserperm) {
                    LogCopyTarUser logCopyTarUser = new LogCopyTarUser();
                    logCopyTarUser.setUserId(x.getFid());
                    logCopyTarUser.setTrueName(x.getFtruename());
                    logCopyTarUser.setUserNumber(x.getFnumber());
                    logCopyTarUser.setUserName(x.getFusername());
                    logCopyTarUser.setOpDesc(ConstantsHelper.getCopyDirectPerm());
                    tarUserList.add(logCopyTarUser);
                }

            });

            saveLog = new LogUserCopyPermSave(tarUserList);
            // The affected users are the full target list loaded above, whatever value
            // isAfterImage has.
            saveLog.setAffectUserList(userList);

            return new ObjectMapper().writeValueAsString(saveLog);
        } catch (Exception e) {
            log.error("PermDirectLogHelper.copyPermSaveImage error, userId:{}, langStr:{}", userId, langStr, e);
            return e.getMessage();
        }
    }

    /**
     * 【清除权限缓存】 记录镜像信息
     * @param userId
     * @param langStr
     * @return
     */
    public static String clearPermSaveImage(Long userId, String langStr, boolean isAfterImage) {
        // Records only which user had permissions cleared. The log model gets no detail lists,
        // just the affected-user list for the after-image.
        LogUserClearPermSave saveLog = new LogUserClearPermSave();
        try {
            if (null == userId || 0 == userId) {
                log.info("PermDirectLogHelper.clearPermSaveImage userId illegal, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }
            //镜像用户信息
            Map<Long, User> baseInfoMap = UserHelper.getUserInfoMapByIds(Sets.newHashSet(userId), langStr);
            if (CollectionUtils.isEmpty(baseInfoMap)) {
                log.info("PermDirectLogHelper.clearPermSaveImage baseInfo is empty, userId:{}, langStr:{}", userId, langStr);
                return new ObjectMapper().writeValueAsString(saveLog);
            }

            // The user is appended to the list the record hands back from its getter, instead of
            // being passed to setAffectUserList as the other image methods do.
            List<User> affectUserList = saveLog.getAffectUserList();
            if (isAfterImage) {
                // For the after-image, the user is loaded again by id through getUserListBySet.
                // The before-image leaves the list as the record's constructor created it.
                Set<Long> set = new HashSet<>(1);
                set.add(userId);
                affectUserList.addAll(UserHelper.getUserListBySet(set, langStr));
            }

            return new ObjectMapper().writeValueAsString(saveLog);
        } catch (Exception e) {
            log.error("PermDirectLogHelper.clearPermSaveImage error, userId:{}, langStr:{}", userId, langStr, e);
            return e.getMessage();
        }
    }

    /**
     * 根据用户id查询业务角色列表
     * @param userId
     * @return
     */
    public static List<LogBusiRole> getBusiRoleList(Long userId, String langStr) {
        // A null or zero id returns an empty mutable list without touching the database. Each
        // query helper below opens with the same guard.
        if (null == userId || 0 == userId) {
            return new ArrayList<>(1);
        }

        // The localized name comes from the translation row whose flocaleid equals langStr. The
        // left joins keep an assignment row even when the role or its translation is missing; the
        // role columns then read as null.
        StringBuilder sql = new StringBuilder("select b.fid, b.fnumber , b.fname bName, c.fname cName ");
        sql.append(" from t_perm_userbizrole a ");
        sql.append(" left join t_perm_bizrole b on a.fbizroleid  = b.fid");
        sql.append(" left join t_perm_bizrole_l c on c.fid = b.fid and c.flocaleid = ?");
        sql.append(" where a.fuserid = ?");
        // The parameter order follows the placeholders: the locale in the join comes before the
        // user id in the where clause.
        final Object[] params = new Object[] {langStr, userId};
        List<LogBusiRole> list = (List)DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<LogBusiRole>>() {
            @Override
            public List<LogBusiRole> handle(ResultSet rs) throws SQLException {
                List<LogBusiRole> list = new ArrayList<>(8);
                LogBusiRole one = null;
                while (rs.next()) {
                    one = new LogBusiRole();
                    one.setRoleNumber(rs.getString("fnumber"));
                    one.setBizRoleId(rs.getString("fid"));
                    String bName = rs.getString("bName");
                    String cName = rs.getString("cName");
                    // The translated name wins. An empty or null translation falls back to the
                    // base name, so a row with cName null and bName set logs bName.
                    one.setRoleName(StringUtils.isEmpty(cName) ? bName : cName);
                    list.add(one);
                }
                return list;
            }
        });
        return list;
    }


    /**
     * 根据用户id查询禁止功能列表
     * @param userId
     * @return
     */
    private static List<LogDimDis> getDimDisList(Long userId, String langStr) {
        if (null == userId || 0 == userId) {
            return new ArrayList<>(1);
        }

        // All lookup maps are loaded once before the query, so each result row resolves app,
        // entity, permission item and org names from memory.
        Map<String, DynamicObject> appCloudMap = AppHelper.getAllCloudMap();
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermitemMap();
        Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();

        // Forbidden-function rows keep their dimension id in forgid and the sub-org flag in
        // fisincludesuborg. The detail table read by getFuncPermList uses fdimid and fisincludesub
        // instead.
        StringBuilder sb = new StringBuilder("select a.forgid, a.fdimtype, a.fpermitemid, a.fbizappid , a.fentitytypeid , a.fisincludesuborg");
        sb.append(" from t_perm_disfunperm a");
        sb.append(" where a.fuserid = ? ");
        Object[] params = new Object[] {userId};
        List<LogDimDis> list = (List) DB.query(DBRoute.basedata, sb.toString(), params, new ResultSetHandler<List<LogDimDis>>() {
            @Override
            public List<LogDimDis> handle(ResultSet rs) throws SQLException {
                List<LogDimDis> list = new ArrayList<>(8);
                LogDimDis one = null;
                String cloudId = "", cloudName = "", appName = "", entityName = "", permItemName = "";
                Long dimId = 0L;
                String dimNumber = "", dimName = "";
                String includesuborg = "", includesuborgDesc = "";
                String dimType = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");

                    // The cloud id and name are read from the app's cloud object through its
                    // bizcloud reference. That lookup only happens when the app id is a key of the
                    // map.
                    DynamicObject cloudObj = appCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    appName = appIdNameMap.get(appId);
                    entityName = entityNameMap.get(entityId);
                    permItemName = allPermitemMap.get(permItemId);

                    one = new LogDimDis(cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName);

                    // The dimension id is looked up in the org map. Its number and name are set
                    // from the org only when the id is a key of that map.
                    dimId = rs.getLong("forgid");
                    Org org = orgMap.get(dimId);
                    if (null != org) {
                        dimNumber = org.getOrgNumber();
                        dimName = org.getOrgName();
                    }
                    includesuborg = rs.getString("fisincludesuborg");//0 or 1
                    // Flag text: an empty value gives an empty description, "1" gives the include
                    // text, and any other value, such as "0", gives the not-include text.
                    includesuborgDesc = StringUtils.isEmpty(includesuborg) ? "" : "1".equals(includesuborg) ?
                            ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude();
                    dimType = rs.getString("fdimtype");
                    one.setDim(dimId, dimNumber, dimName, includesuborg, includesuborgDesc,dimType);
                    list.add(one);
                }
                return list;
            }
        });

        return list;
    }

    /**
     * 根据用户id查询基础角色列表
     * @param userId
     * @return
     */
    public static List<LogDimRole> getDimRoleList(Long userId, String langStr) {
        if (null == userId || 0 == userId) {
            return new ArrayList<>(1);
        }

        // A single query joins the role and org tables, each with its translation table filtered
        // by locale, so the rows need no per-row lookups.
        StringBuilder sql = new StringBuilder("select a.fdimtype, a.fisincludesuborg, a.froleid, a.forgid,");
        sql.append(" b.fnumber roleNumber, b.fname bName, c.fname cName,");
        sql.append(" d.fnumber dimNumber, d.fname dName, e.fname eName");

        sql.append(" from t_perm_userrole a");
        sql.append(" left join t_perm_role b on b.fid = a.froleid");
        sql.append(" left join t_perm_role_l c on c.fid = b.fid and c.flocaleid = ?");
        sql.append(" left join t_org_org d on d.fid = a.forgid");
        sql.append(" left join t_org_org_l e on e.fid = d.fid and e.flocaleid = ?");

        sql.append(" where fuserid = ?");
        // The locale appears twice because both translation joins use a placeholder, and both come
        // before the user id.
        final Object[] params = new Object[] {langStr, langStr, userId};
        List<LogDimRole> list = (List) DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<LogDimRole>>() {
            @Override
            public List<LogDimRole> handle(ResultSet rs) throws SQLException {
                List<LogDimRole> list = new ArrayList<>(8);
                LogDimRole one = null;
                while (rs.next()) {
                    one = new LogDimRole();
                    one.setRoleNumber(rs.getString("roleNumber"));
                    one.setRoleId(rs.getString("froleid"));
                    String bName = rs.getString("bName");
                    String cName = rs.getString("cName");
                    one.setRoleName(StringUtils.isEmpty(cName) ? bName : cName);
                    // JDBC getLong returns 0 for SQL NULL, so an assignment without an org reads
                    // as dimension 0.
                    one.setDimId(rs.getLong("forgid"));
                    one.setDimNumber(rs.getString("dimNumber"));
                    String dName = rs.getString("dName");
                    String eName = rs.getString("eName");
                    // The org name uses the same translation-first fallback as the role name.
                    one.setDimName(StringUtils.isEmpty(eName) ? dName : eName);
                    String fisincludesuborg = rs.getString("fisincludesuborg");
                    one.setIncludesuborg(fisincludesuborg);
                    // Same flag text rule as in getDimDisList: empty gives empty text, "1" gives
                    // include, anything else gives not-include.
                    String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? "" : "1".equals(fisincludesuborg) ?
                            ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude();
                    one.setIncludesuborgDesc(fisincludesuborgDesc);
                    one.setDimType(rs.getString("fdimtype"));
                    list.add(one);
                }
                return list;
            }
        });
        return list;
    }


    /**
     * 根据用户id查询功能权限列表
     * @param userId
     * @return
     */
    public static List<LogDimFunc> getFuncPermList(Long userId, String langStr) {
        if (null == userId || 0 == userId) {
            return new ArrayList<>(1);
        }

        //提前将所有应用、所有实体、所有组织一次性查询出来，缓存到map中
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermitemMap();
        Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();


        StringBuilder sb = new StringBuilder();
        sb.append("select a.fdimtype, a.fdimid , a.fisincludesub, a.fbizappid , a.fentitytypeid , a.fpermitemid, b.fname bName, c.fname cName");
        sb.append(" from t_perm_userpermdetail a");
        sb.append(" left join t_perm_permitem b on a.fpermitemid = b.fid");
        sb.append(" left join t_perm_permitem_l c on b.fid = c.fid and c.flocaleid = ?");
        sb.append(" where a.fuserid = ?");
        // Sorting by app, entity and permission item keeps the returned list grouped in that
        // order, which is the order the log shows.
        sb.append(" order by fbizappid asc, fentitytypeid asc, fpermitemid asc");
        final Object[] params = new Object[] {langStr, userId};
        // This query goes to the base route, while the role, business-role and forbidden-function
        // queries use basedata.
        List<LogDimFunc> list = (List) DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogDimFunc>>() {
            @Override
            public List<LogDimFunc> handle(ResultSet rs) throws Exception {
                List<LogDimFunc> list = new ArrayList<>(8);
                LogDimFunc one = null;
                String cloudId = "", cloudName = "", appName = "", entityName = "", permItemName = "";
                Long dimId = 0L;
                String dimNumber = "", dimName = "";
                String includesuborg = "", includesuborgDesc = "";
                String dimType = "";
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");

                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    appName = allAppIdNameMap.get(appId);
                    entityName = entityNameMap.get(entityId);
                    // The permission item name is taken from the preloaded map keyed by item id,
                    // and the app and entity names from their own maps.
                    permItemName = allPermitemMap.get(permItemId);

                    one = new LogDimFunc(cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName);

                    // The dimension id comes from fdimid here, and getLong gives 0 when it is
                    // NULL.
                    dimId = rs.getLong("fdimid");
                    Org org = orgMap.get(dimId);
                    if (null != org) {
                        dimNumber = org.getOrgNumber();
                        dimName = org.getOrgName();
                    }
                    includesuborg = rs.getString("fisincludesub");//0 or 1
                    includesuborgDesc = StringUtils.isEmpty(includesuborg) ? "" : "1".equals(includesuborg) ?
                            ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude();
                    dimType = rs.getString("fdimtype");
                    one.setDim(dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType);
                    list.add(one);
                }
                return list;
            }
        });
        return list;
    }


    /**
     * 根据用户id查询字段授权
     * @param userId
     * @return
     */
    public static List<LogDimField> getFieldPermList(Long userId, String langStr) {
        if (null == userId || 0 == userId) {
            return new ArrayList<>(1);
        }

        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
        Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();

        StringBuilder sb = new StringBuilder();
        // Assignment rows are joined to their detail by ffieldpermid. The detail supplies the app,
        // entity, field name and control mode, so a row with no matching detail reads null for all
        // four.
        sb.append("select a.forgid, a.fdimtype, a.fisincludesuborg, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode");
        sb.append(" from t_perm_userfieldperm a ");
        sb.append(" left join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid");
        sb.append(" where a.fuserid = ?");
        final Object[] params = new Object[] {userId};
        List<LogDimField> list = (List) DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogDimField>>() {
            @Override
            public List<LogDimField> handle(ResultSet rs) throws Exception {
                List<LogDimField> list = new ArrayList<>(8);
                LogDimField one = null;
                String cloudId = "", cloudName = "", appName = "";
                String entityName = "", fieldComment = "", controlModeDesc = "";
                Long dimId = 0L;
                String dimNumber = "", dimName = "";
                String includesuborg = "", includesuborgDesc = "";
                String dimType = "";

                //组装实体对字段的map 减少查询次数
                Map<String, Map<String, Object>> hasLoadMap = new HashMap(8);

                // hasLoadMap lives for the whole result set and is passed to every
                // getEntityFieldNameMultiEnt call. Rows of the same entity therefore share the
                // field names loaded for it.
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityId = rs.getString("fentitytypeid");

                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    appName = allAppIdNameMap.get(appId);
                    entityName = entityNameMap.get(entityId);

                    String ffieldname = rs.getString("ffieldname");
                    fieldComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, ffieldname);

                    String fcontrolmode = rs.getString("fcontrolmode");
                    // The raw control mode code is kept alongside the display text ConstantsHelper
                    // derives from it.
                    controlModeDesc = ConstantsHelper.getControlModelDesc(fcontrolmode);

                    one = new LogDimField(cloudId, cloudName, appId, appName, entityId, entityName, ffieldname,
                            fieldComment, fcontrolmode, controlModeDesc);
                    // The dimension and sub-org handling matches the other helpers: org lookup by
                    // forgid, and "1" means include.
                    dimId = rs.getLong("forgid");
                    Org org = orgMap.get(dimId);
                    if (null != org) {
                        dimNumber = org.getOrgNumber();
                        dimName = org.getOrgName();
                    }
                    includesuborg = rs.getString("fisincludesuborg");//0 or 1
                    includesuborgDesc = StringUtils.isEmpty(includesuborg) ? "" : "1".equals(includesuborg) ?
                            ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude();
                    dimType = rs.getString("fdimtype");
                    one.setDim(dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType);
                    list.add(one);
                }
                return list;
            }
        });
        return list;
    }


    /** 根据用户id查询数据规则列表
     * @param userId
     * @param langStr
     * @return
     */
    public static LogDimNewDrWrapper  getNewDataRule(Long userId, String langStr) {
        // The wrapper starts empty. It is returned unchanged for an invalid id, a user with no
        // data-rules row, or a rules object whose entry collection is empty.
        LogDimNewDrWrapper wrapper = new LogDimNewDrWrapper();
        if (null == userId || 0 == userId) {
            return wrapper;
        }

        StringBuilder sql = new StringBuilder("select fdatarulesid from t_perm_userdatarules where fuserid = ?");
        Object[] params = new Object[] {userId};
        // Only the first row's fdatarulesid is used, and no row gives 0. The query has no
        // ordering, so if several rows exist, the database decides which one comes first.
        Long fdatarulesid = DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Long>() {

            @Override
            public Long handle(ResultSet rs) throws SQLException {
                if(rs.next()){
                    return rs.getLong("fdatarulesid");
                }
                return 0L;
            }
        });
        // The comparison unboxes the Long. The handler returns a value in both branches, and 0
        // means the user has no data rules.
        if (0 == fdatarulesid) {
            return wrapper;
        }
        // Loads the data-rules object with the listed properties. Its entries are then read from
        // the entryentity collection.
        DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingle(fdatarulesid, "perm_datarules",
                "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
        DynamicObjectCollection entryc = dataRulesObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryc)) {
            return wrapper;
        }

        //得到所有应用id
        Set<String> appIdsSet = entryc.stream().map(rowObj -> rowObj.getString("bizapp_id")).collect(Collectors.toSet());
        // The cloud map is loaded only for the apps the entries use. App names, entity names and
        // permission items come from full maps.
        Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<>(appIdsSet));
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);

        String cloudId = "", cloudName = "";
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermitemMap();

        // Each entry names an app, an entity and a data rule. The rule is fetched from
        // DataRuleCache by its id, and only the first match is used.
        for (DynamicObject rowObj : entryc) {
            String appId = rowObj.getString("bizapp_id");
            String appName = appIdNameMap.get(appId);

            String entityId = rowObj.getString("entity_id");
            // The entity name is read from the entry's entity reference. entityNameMap is only
            // used below for the entities named by property rules.
            String entityName = rowObj.getString("entity.name");

            DynamicObject cloudObj = appCloudMap.get(appId);
            if (null != cloudObj) {
                cloudId = cloudObj.getString("bizcloud.id");
                cloudName = cloudObj.getString("bizcloud.name");
            }
            Long dataRuleId = rowObj.getLong("datarule_id");
            StringBuilder processInfo = new StringBuilder();
            DataRuleInfo[] queryDataRule = DataRuleCache.queryDataRule(new QFilter[] {new QFilter("id", "=",dataRuleId)}, processInfo);
            if(ArrayUtils.isNotEmpty(queryDataRule)) {
                // Results accumulate across entries: the wrapper's list is reused when it is
                // non-empty. For example, two entries with two and one permission-item rules give
                // a rule list of three.
                List<LogDimNewDr> rList = CollectionUtils.isEmpty(wrapper.getRuleList()) ? new ArrayList(1) : wrapper.getRuleList();
                DataRuleInfo dataRuleInfo = queryDataRule[0];
                List<PermItemsDataRule> permItemsDataRule = dataRuleInfo.getPermItemsDataRule();
                if(!CollectionUtils.isEmpty(permItemsDataRule)){
                    List<LogDimNewDr> ruleList = new ArrayList<>(permItemsDataRule.size());
                    LogDimNewDr newDataRule = null;
                    for (PermItemsDataRule dataRule : permItemsDataRule) {
                        // Each permission-item rule becomes one LogDimNewDr. It carries the rule
                        // id and its name in the current locale, plus the item's name from
                        // allPermitemMap.
                        DataRuleInfo rule = dataRule.getDataRule();
                        String permItemId = dataRule.getPermItemId();
                        Long id = rule.getId();
                        String name = rule.getName().getLocaleValue();
                        newDataRule = new LogDimNewDr(cloudId, cloudName, appId, appName, entityId, entityName, permItemId,
                                allPermitemMap.get(permItemId), id, name);
                        ruleList.add(newDataRule);
                    }

                    rList.addAll(ruleList);
                    wrapper.setRuleList(rList);
                }

                // Property rules are collected the same way and appended to the wrapper's property
                // list.
                List<BdPropsDataRule> bdPropsDataRule = dataRuleInfo.getBdPropsDataRule();
                if(!CollectionUtils.isEmpty(bdPropsDataRule)){
                    List<LogDimNewDrPr> pList = CollectionUtils.isEmpty(wrapper.getPropList()) ? new ArrayList(1) : wrapper.getPropList();

                    List<LogDimNewDrPr> propList = new ArrayList<>(bdPropsDataRule.size());
                    // 实体ID  对应的  实体对应的字段和翻译 Map<字段,翻译>
                    Map<String, Map<String, Object>> hasLoadMap = new HashMap(8);
                    LogDimNewDrPr newDataRuleProp = null;
                    // Property display names are resolved against the entry's entity. hasLoadMap
                    // is rebuilt for each entry, so it only spares repeated loads within one
                    // entry's properties.
                    for (BdPropsDataRule prop : bdPropsDataRule) {
                        String propKey = prop.getPropKey();
                        String propName = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, propKey);
                        String propEntNum = prop.getPropEntNum();//可能为空
                        DataRuleInfo rule = prop.getDataRule();
                        Long id = rule.getId();
                        String name = rule.getName().getLocaleValue();
                        String propEntName = entityNameMap.get(propEntNum);
                        // A null or empty propEntNum is stored as an empty string. The property
                        // entity's name is still looked up with the raw value.
                        newDataRuleProp = new LogDimNewDrPr(cloudId, cloudName, appId, appName, entityId, entityName, propKey,
                                propName, StringUtils.isEmpty(propEntNum) ? "" : propEntNum, propEntName, id, name);
                        propList.add(newDataRuleProp);
                    }

                    pList.addAll(propList);
                    wrapper.setPropList(pList);
                }

            }
        }
        // Both lists keep the order of the entries and, within an entry, the order in which
        // DataRuleInfo returns its rules.
        return wrapper;
    }
}
