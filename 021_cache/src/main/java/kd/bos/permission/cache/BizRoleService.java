/*
 * Manages business roles stored in perm_bizrole and their user bindings in perm_userbizrole,
 * through static methods that share no mutable state. Readers copy a role's common-role, org and
 * permission entry rows into BizRoleInfo objects. The common-role lookups run hand-built SQL on
 * the permission route and add a validity-window clause when PermCommonUtil.isEnableValidateTime()
 * is on. Writers validate input, write outcome text into a caller-supplied StringBuilder and,
 * inside TX.required(), push changes to bound users before saving or deleting through the entity
 * operation. Exceptions inside such a transaction are caught in the same method, marked for
 * rollback and reported as false.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.BizRoleInfo.BizRoleDisPerm;
import kd.bos.permission.api.BizRoleInfo.BizRoleOrg;
import kd.bos.permission.api.BizRoleInfo.BizRolePerm;
import kd.bos.permission.api.BizRoleInfo.CommonRole;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色服务类
 */
public class BizRoleService {
    /**
     * Key of the description field, used both when reading roles into BizRoleInfo and when writing
     * them back in newBizRole and modifyBizRole.
     */
    private static final String DESCRIPTION = "description";
    /**
     * Resource project key that every ResManager.loadKDString call in this class passes after the
     * default text and the resource id.
     */
    private static final String SYS_TYPE = "bos-permission-cache";
    /**
     * Code of the ErrorCode raised when a grant reports failure in modifyBizRoleCommRoles or
     * modifyBizRoleOrgs.
     */
    private static final String CLASSNAME = "BizRoleService";
    /**
     * ERRORCODE_1 is used by bizRoleAssignFuncPerm, ERRORCODE_2 by bizRoleDisFuncPerm and
     * ERRORCODE_3 by delBizRoleById; delBizRoleByNum builds its own code from a literal instead.
     */
    private static final String ERRORCODE_1 = "BizRoleService_bizRoleAssignFuncPerm";
    private static final String ERRORCODE_2 = "BizRoleService_bizRoleDisFuncPerm";
    private static final String ERRORCODE_3 = "delBizRoleById";
    /**
     * Used only to log failures of the optional form-rights notice. Those failures are caught and
     * logged, so they cannot turn a successful update into a false result.
     */
    private static final Log logger = LogFactory.getLog(BizRoleService.class);


    /**
     * These getters look up their text through ResManager at each call instead of holding it in a
     * constant. Several methods share one getter, so changing a text here changes it for all of
     * them.
     */
    private static String getMessage() {
        return ResManager.loadKDString("业务角色不存在", "BizRoleService_7", SYS_TYPE);
    }

    private static String getMessage1() {
        return ResManager.loadKDString("用户ID不能为空", "BizRoleService_26", SYS_TYPE);
    }

    private static String getMessage2() {
        return ResManager.loadKDString("bizRoleId不能为空", "BizRoleService_21", SYS_TYPE);
    }

    private static String getMessage3() {
        return ResManager.loadKDString("更新失败: ", "BizRoleService_24", SYS_TYPE);
    }

    private static String getMessage4() {
        return ResManager.loadKDString("业务角色ID不能为空", "BizRoleService_31", SYS_TYPE);
    }

    /**
     * These texts become both the ErrorCode message and the message of KDExceptions that are
     * caught inside this class. The catch blocks do not copy the exception text into processInfo,
     * so these strings do not reach the caller through it.
     */
    private static String getErrorMessage1() {
        return ResManager.loadKDString("为用户分配业务角色中的补充权限失败", "BizRoleService_13", SYS_TYPE);
    }

    private static String getErrorMessage2() {
        return ResManager.loadKDString("用户分配通用角色的权限失败", "BizRoleService_11", SYS_TYPE);
    }

    private static String getErrorMessage3() {
        return ResManager.loadKDString("为用户分配角色中的权限失败", "BizRoleService_17", SYS_TYPE);
    }

    private static String getErrorMessage4() {
        return ResManager.loadKDString("为用户分配禁用权限失败", "BizRoleService_19", SYS_TYPE);
    }

    private static String getErrorMessage5() {
        return ResManager.loadKDString("为用户分配业务角色中的禁用权限失败", "BizRoleService_16", SYS_TYPE);
    }

    private static String getErrorMessage6() {
        return ResManager.loadKDString("为用户分配补充权限失败", "BizRoleService_18", SYS_TYPE);
    }

    private static String getErrorMessage7() {
        return ResManager.loadKDString("删除业务角色与人员的绑定关系失败", "BizRoleService_41", SYS_TYPE);
    }

    private static String getErrorMessage8() {
        return ResManager.loadKDString("删除业务角色失败", "BizRoleService_44", SYS_TYPE);
    }


    /**
     * 获取业务角色列表
     *
     * @param q 查询条件
     * @return 业务角色信息，无结果时为null
     */
    public static BizRoleInfo[] queryBizRoles(QFilter q) {

        // The entry-level fields role, isenable, org, isincludesuborg and dimtype sit next to the
        // header fields, so the loaded objects carry the bizrolecomrole and bizroleorg rows that
        // the mapping below reads.
        StringBuilder selFields = new StringBuilder()
                .append("id")
                .append(",").append("number")
                .append(",").append("name")
                .append(",").append("usertype")
                .append(",").append(DESCRIPTION)
                .append(",").append("role")
                .append(",").append("isenable")
                .append(",").append("org")
                .append(",").append("isincludesuborg")
                .append(",").append("dimtype");

        // Loads full business objects rather than flat query rows, because the mapping walks their
        // entry collections; q alone decides which roles are returned.
        DynamicObject[] bizRoleDObjs = BusinessDataServiceHelper.load("perm_bizrole"
                , selFields.toString()
                , new QFilter[]{q});

        // When nothing matches, the result is null rather than an empty array, so callers must
        // check for null before iterating.
        if (bizRoleDObjs == null || bizRoleDObjs.length == 0) {
            return null;
        }

        // Each loaded role maps to one BizRoleInfo, in load order. Permission and
        // disabled-permission entries are not copied here; getBizRolePermByBizRoleId and
        // getBizRoleDisPermByBizRoleId read those.
        return Stream.of(bizRoleDObjs).map(x -> {

            BizRoleInfo bizRoleInfo = new BizRoleInfo();
            bizRoleInfo.setId(x.getLong("id"));
            bizRoleInfo.setNum(x.getString("number"));
            // The name is read as one string and stored under the current language key. The
            // resulting LocaleString therefore holds a single translation, not every language
            // saved on the role.
            bizRoleInfo.setLocaleName(new LocaleString(Lang.get().toString(), x.getString("name")));
            bizRoleInfo.setUserType(x.getString("usertype"));
            bizRoleInfo.setDescription(x.getString(DESCRIPTION));

            //业务角色关联通用角色
            List<CommonRole> commonRoleList = new ArrayList<>(16);
            // A role without common-role rows keeps the empty list built above, so callers get an
            // empty list, not null. Each role id is copied as the string form of role.id together
            // with the row's enable flag.
            DynamicObjectCollection commroleObjCollection = x.getDynamicObjectCollection("bizrolecomrole");
            if (commroleObjCollection != null && !commroleObjCollection.isEmpty()) {
                commonRoleList = commroleObjCollection.stream().map(roleObj -> {
                    BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
                    commonRole.setCommroleId(roleObj.getString("role.id"));
                    commonRole.setEnable(roleObj.getBoolean("isenable"));
                    return commonRole;
                }).collect(Collectors.toList());
            }
            bizRoleInfo.setCommonRoleList(commonRoleList);

            //业务角色关联组织
            List<BizRoleOrg> bizRoleOrgList = new ArrayList<>(16);
            // Each org row yields a BizRoleOrg with the org id read as a long, the include-sub
            // flag and the dimension type. As with common roles, a role with no org rows gets an
            // empty list.
            DynamicObjectCollection bizRoleOrgObjCollection = x.getDynamicObjectCollection("bizroleorg");
            if (bizRoleOrgObjCollection != null && !bizRoleOrgObjCollection.isEmpty()) {
                bizRoleOrgList = bizRoleOrgObjCollection.stream().map(bizRoleOrgObj -> {
                    BizRoleInfo.BizRoleOrg bizRoleOrg = new BizRoleInfo.BizRoleOrg();
                    bizRoleOrg.setOrgId(bizRoleOrgObj.getLong("org.id"));
                    bizRoleOrg.setIncludeSub(bizRoleOrgObj.getBoolean("isincludesuborg"));
                    bizRoleOrg.setDimType(bizRoleOrgObj.getString("dimtype"));
                    return bizRoleOrg;
                }).collect(Collectors.toList());
            }
            bizRoleInfo.setBizRoleOrgList(bizRoleOrgList);

            return bizRoleInfo;

        }).toArray(BizRoleInfo[]::new);
    }

    /**
     * 获取业务角色信息
     *
     * @param bizRoleId 业务角色id
     * @return 业务角色信息，不存在时为null
     */
    public static BizRoleInfo getBizRoleInfoById(Long bizRoleId) {

        // Same field list as queryBizRoles, and the mapping below repeats that method's lambda, so
        // a field added to one reader has to be added to the other for both to return the same
        // shape.
        StringBuilder selFields = new StringBuilder()
                .append("id")
                .append(",").append("number")
                .append(",").append("name")
                .append(",").append("usertype")
                .append(",").append(DESCRIPTION)
                .append(",").append("role")
                .append(",").append("isenable")
                .append(",").append("org")
                .append(",").append("isincludesuborg")
                .append(",").append("dimtype");

        DynamicObject bizRoleObject = BusinessDataServiceHelper
                .loadSingle(bizRoleId, "perm_bizrole"
                        , selFields.toString());

        // An id with no stored role returns null, matching the null result of queryBizRoles when
        // nothing matches.
        if (bizRoleObject == null) {
            return null;
        }

        BizRoleInfo bizRoleInfo = new BizRoleInfo();
        bizRoleInfo.setId(bizRoleObject.getLong("id"));
        bizRoleInfo.setNum(bizRoleObject.getString("number"));
        // As in queryBizRoles, only the current-language name is kept in the LocaleString.
        bizRoleInfo.setLocaleName(new LocaleString(Lang.get().toString(), bizRoleObject.getString("name")));
        bizRoleInfo.setUserType(bizRoleObject.getString("usertype"));
        bizRoleInfo.setDescription(bizRoleObject.getString(DESCRIPTION));

        //业务角色关联通用角色
        List<CommonRole> commonRoleList = new ArrayList<>(16);
        DynamicObjectCollection commroleObjCollection = bizRoleObject.getDynamicObjectCollection("bizrolecomrole");
        if (commroleObjCollection != null && !commroleObjCollection.isEmpty()) {
            commonRoleList = commroleObjCollection.stream().map(roleObj -> {
                BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
                commonRole.setCommroleId(roleObj.getString("role.id"));
                commonRole.setEnable(roleObj.getBoolean("isenable"));
                return commonRole;
            }).collect(Collectors.toList());
        }
        bizRoleInfo.setCommonRoleList(commonRoleList);

        //业务角色关联组织
        List<BizRoleOrg> bizRoleOrgList = new ArrayList<>(16);
        DynamicObjectCollection bizRoleOrgObjCollection = bizRoleObject.getDynamicObjectCollection("bizroleorg");
        if (bizRoleOrgObjCollection != null && !bizRoleOrgObjCollection.isEmpty()) {
            bizRoleOrgList = bizRoleOrgObjCollection.stream().map(bizRoleOrgObj -> {
                BizRoleInfo.BizRoleOrg bizRoleOrg = new BizRoleInfo.BizRoleOrg();
                bizRoleOrg.setOrgId(bizRoleOrgObj.getLong("org.id"));
                bizRoleOrg.setIncludeSub(bizRoleOrgObj.getBoolean("isincludesuborg"));
                bizRoleOrg.setDimType(bizRoleOrgObj.getString("dimtype"));
                return bizRoleOrg;
            }).collect(Collectors.toList());
        }
        bizRoleInfo.setBizRoleOrgList(bizRoleOrgList);
        return bizRoleInfo;
    }

    /**
     * 获取业务角色功能权限
     *
     * @param bizRoleId 业务角色id
     * @return 功能权限列表
     */
    public static List<BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {

        //业务角色直接分配的功能权限
        List<BizRolePerm> bizRolePermList = new ArrayList<>(16);

        // Only the three reference fields of the bizroleperm entry are requested, so header fields
        // such as number or name are not available on this object.
        DynamicObject bizRoleObject = BusinessDataServiceHelper
                .loadSingle(bizRoleId, "perm_bizrole"
                        , "permitem,entitytype,bizapp");

        // Unlike queryBizRoles, a missing role or an empty entry returns an empty list. Every
        // return path of this method yields a list, never null.
        if (bizRoleObject == null) {
            return bizRolePermList;
        }

        DynamicObjectCollection permObjCollection = bizRoleObject.getDynamicObjectCollection("bizroleperm");
        if (permObjCollection == null || permObjCollection.isEmpty()) {
            return bizRolePermList;
        }
        // Each entry row maps to a BizRolePerm that holds the ids of its permission item, entity
        // type and app, read from the referenced objects.
        bizRolePermList = permObjCollection.stream().map(permObj -> {
            DynamicObject permItemObj = permObj.getDynamicObject("permitem");
            DynamicObject entityObj = permObj.getDynamicObject("entitytype");
            DynamicObject appObj = permObj.getDynamicObject("bizapp");
            // A row with any of the three references unset is dropped: the lambda returns null and
            // the filter removes it. For three rows where one lacks its app, two BizRolePerm
            // objects come back.
            if (permItemObj != null && entityObj != null && appObj != null) {
                BizRoleInfo.BizRolePerm bzrPerm = new BizRoleInfo.BizRolePerm();
                bzrPerm.setPermitemId(permItemObj.getString("id"));
                bzrPerm.setEntitytypeid(entityObj.getString("id"));
                bzrPerm.setBizappid(appObj.getString("id"));
                return bzrPerm;
            }
            return null;
        }).filter(x -> x != null).collect(Collectors.toList());
        return bizRolePermList;
    }

    /**
     * 获取业务角色禁用功能权限
     *
     * @param bizRoleId 业务角色id
     * @return 禁用权限列表
     */
    public static List<BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
        //业务角色直接分配的禁用权限
        List<BizRoleDisPerm> bizRoleDisPermList = new ArrayList<>(16);

        // Requests only the forbid-side reference fields of the bizroledisperm entry.
        DynamicObject bizRoleObject = BusinessDataServiceHelper
                .loadSingle(bizRoleId, "perm_bizrole"
                        , "permitemforbid,entitytypeforbid,bizappforbid");

        if (bizRoleObject == null) {
            return bizRoleDisPermList;
        }

        DynamicObjectCollection disPermObjCollection = bizRoleObject.getDynamicObjectCollection("bizroledisperm");
        if (disPermObjCollection == null || disPermObjCollection.isEmpty()) {
            return bizRoleDisPermList;
        }

        // Every disabled-permission row yields one BizRoleDisPerm, with ids read through the ".id"
        // paths of the forbid references. Unlike the function-permission reader, no row is
        // filtered out for an unset reference.
        bizRoleDisPermList = disPermObjCollection.stream().map(disPermObj -> {
            BizRoleInfo.BizRoleDisPerm bzDisPerm = new BizRoleInfo.BizRoleDisPerm();
            bzDisPerm.setPermitemId(disPermObj.getString("permitemforbid.id"));
            bzDisPerm.setEntitytypeid(disPermObj.getString("entitytypeforbid.id"));
            bzDisPerm.setBizappid(disPermObj.getString("bizappforbid.id"));

            return bzDisPerm;
        }).collect(Collectors.toList());

        return bizRoleDisPermList;
    }

    /**
     * 获取用户关联的业务角色
     *
     * @param userId 用户id
     * @return 业务角色id
     */
    public static List<Long> getBizRolesByUserID(final Long userId) {
        // The set removes repeated bindings of the same role. Copying it into an ArrayList at the
        // end drops the ascending order the query asked for, so the order of the result is not
        // defined.
        Set<Long> bizRoleIds = new HashSet<>();
        // The first argument names the algo query. The returned DataSet holds resources until it
        // is closed.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("BizRoleService.getBizRolesByUserID",
                "perm_userbizrole",
                "bizrole.id", new QFilter[]{new QFilter("user", "=", userId)},
                "bizrole.id asc");
        // The finally block closes the DataSet even when reading a row throws, so an iteration
        // error does not leave it open.
        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                bizRoleIds.add(row.getLong("bizrole.id"));
            }
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }
        return new ArrayList<>(bizRoleIds);
    }


    /**
     * 根据用户Id获取用户关联的所有通用角色
     *
     * @param userId 用户Id
     * @return 通用角色id
     */
    public static Set<String> getCommRoleIdsByUserID(Long userId) {

        // Collects the distinct common-role ids the user reaches through business-role bindings. A
        // role is kept only when both the role itself and its row in the business role have enable
        // '1'. Orgs are not considered.
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT DISTINCT PBC.FROLEID ROLEID")
                .append(" FROM T_PERM_BIZROLECOMROLE PBC")
                .append(" INNER JOIN T_PERM_USERBIZROLE PUB ON PUB.FBIZROLEID=PBC.FID")
                .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID")
                .append(" WHERE PUB.FUSERID=? AND R.FENABLE='1' AND PBC.FENABLE='1'");

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // With validity checking on, a binding counts when now lies between start and end, and a
        // missing bound is treated as open. Start null with end ten days ahead counts; start set
        // with end null counts once start has passed; both null counts at any time.
        if (enableValidateTime) {
            sqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                    .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                    .append(")");
        }
        Object[] params = new Object[]{userId};
        // userId is bound to the single placeholder, and the handler gathers ROLEID values into a
        // set, so a user with no matching binding gets an empty set, not null.
        return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> commRoleIds = new HashSet<>(16);

                while (rs.next()) {
                    String roleId = rs.getString("ROLEID");
                    commRoleIds.add(roleId);
                }
                return commRoleIds;
            }
        });
    }

    /**
     * 根据用户和组织id获取用户关联的所有通用角色
     *
     * @param userId 用户id
     * @param orgId  组织id
     * @return 通用角色id
     */
    public static Set<String> getCommRoleIdsByUserIDAndOrgId(Long userId, Long orgId) {

        // Adds the org entry join and requires an exact org id match. The include-sub flag is not
        // consulted, so a role bound to a parent org with sub-orgs included does not match one of
        // its children here.
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT DISTINCT PBC.FROLEID ROLEID")
                .append(" FROM T_PERM_BIZROLECOMROLE PBC")
                .append(" INNER JOIN T_PERM_USERBIZROLE PUB ON PUB.FBIZROLEID=PBC.FID")
                .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID")
                .append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBC.FID=PBO.FID")
                .append(" WHERE PUB.FUSERID=? AND R.FENABLE='1' AND PBC.FENABLE='1' AND PBO.FORGID=?");
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                    .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                    .append(")");
        }
        // The values follow the placeholder order: the user id first, then the org id.
        Object[] params = new Object[]{userId, orgId};
        return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> commRoleIds = new HashSet<>(16);
                // 遍历返回的结果集
                while (rs.next()) {
                    String bizRoleId = rs.getString("ROLEID");
                    commRoleIds.add(bizRoleId);
                }
                return commRoleIds;
            }
        });
    }

    /**
     * 根据用户id、维度对象id和维度类型获取用户关联的所有通用角色
     *
     * @param userId  用户id
     * @param dimId   维度对象id
     * @param dimType 维度类型
     * @return 通用角色id
     */
    public static Set<String> getCommRoleIdsByUserIDAndDimId(Long userId, Long dimId, String dimType) {
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT DISTINCT PBC.FROLEID ROLEID")
                .append(" FROM T_PERM_BIZROLECOMROLE PBC")
                .append(" INNER JOIN T_PERM_USERBIZROLE PUB ON PUB.FBIZROLEID=PBC.FID")
                .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID");
        // The PBO alias is needed by both optional filters, so the join is added when either is
        // present. A dimId of 0 counts as absent; with neither filter, the query returns the same
        // roles as getCommRoleIdsByUserID.
        if (dimId != null && dimId != 0 || StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBC.FID=PBO.FID");
        }
        sqlSB.append(" WHERE PUB.FUSERID=? AND R.FENABLE='1' AND PBC.FENABLE='1'");
        if (dimId != null && dimId != 0) {
            sqlSB.append(" AND PBO.FORGID=").append(dimId);
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" AND PBO.FDIMTYPE=?");
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                    .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                    .append(")");
        }
        // The parameter array must match the placeholders. The user placeholder is always present
        // and the dimType one only when dimType is non-empty, while dimId is part of the SQL text.
        // For dimId 5 and an empty dimType, the SQL has one placeholder and params is {userId}.
        Object[] bizparams = StringUtils.isNotEmpty(dimType) ? new Object[]{userId, dimType} : new Object[]{userId};
        return DB.query(DBRoute.permission, sqlSB.toString(), bizparams, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> commRoleIds = new HashSet<>(16);
                // 遍历返回的结果集
                while (rs.next()) {
                    String bizRoleId = rs.getString("ROLEID");
                    commRoleIds.add(bizRoleId);
                }
                return commRoleIds;
            }
        });
    }

    /**
     * 根据用户id、维度对象id集合和维度类型获取用户关联的所有通用角色
     *
     * @param userId  用户id
     * @param dimIds  维度对象id集合
     * @param dimType 维度类型
     * @return 通用角色id
     */
    public static Set<String> getCommRoleIdsByUserIDAndDimIds(Long userId, List<Long> dimIds, String dimType) {
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT DISTINCT PBC.FROLEID ROLEID")
                .append(" FROM T_PERM_BIZROLECOMROLE PBC")
                .append(" INNER JOIN T_PERM_USERBIZROLE PUB ON PUB.FBIZROLEID=PBC.FID")
                .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID");
        // The org entry join is added when either the id list or dimType is given, because both
        // conditions below refer to PBO.
        if (dimIds != null
                && !dimIds.isEmpty()
                || StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBC.FID=PBO.FID");
        }
        // Here the user id is also written into the SQL text, so the only placeholder left is the
        // optional dimType one. That is why the parameter array below holds dimType or nothing.
        sqlSB.append(" WHERE PUB.FUSERID=").append(userId).append(" AND R.FENABLE=\'1\'")
                .append(" AND PBC.FENABLE=\'1\'");
        if (dimIds != null
                && !dimIds.isEmpty()) {
            sqlSB.append(" AND PBO.FORGID IN (");
            // Each id is quoted and followed by a comma, then the trailing comma is removed. For
            // [7, 9] the clause reads " AND PBO.FORGID IN ('7','9')".
            for (Long dimId : dimIds) {
                sqlSB.append('\'').append(dimId).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(')');
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" AND PBO.FDIMTYPE=?");
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                    .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                    .append(")");
        }
        Object[] params = StringUtils.isNotEmpty(dimType) ? new Object[]{dimType} : new Object[0];
        return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> commRoleIds = new HashSet<>(16);
                // 遍历返回的结果集
                while (rs.next()) {
                    String bizRoleId = rs.getString("ROLEID");
                    commRoleIds.add(bizRoleId);
                }
                return commRoleIds;
            }
        });
    }

    /**
     * 根据用户和上级组织id获取用户关联的包含下级的所有通用角色
     *
     * @param userId      用户id
     * @param superiorOrg 组织id
     * @param dimType     维度类型
     * @return 通用角色id
     */
    public static Set<String> getCommRoleIdsByUserIDAndDimIdWithSup(Long userId, List<Long> superiorOrg, String dimType) {
        // A null or empty list returns an empty set before any SQL is built, because the IN list
        // below needs at least one id to form a valid clause.
        if (superiorOrg == null || superiorOrg.isEmpty()) {
            return new HashSet<>(16);
        }
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT DISTINCT PBC.FROLEID ROLEID")
                .append(" FROM T_PERM_BIZROLECOMROLE PBC")
                .append(" INNER JOIN T_PERM_USERBIZROLE PUB ON PUB.FBIZROLEID=PBC.FID")
                .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID")
                .append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBC.FID=PBO.FID")
                .append(" WHERE PUB.FUSERID=").append(userId)
                .append(" AND R.FENABLE=\'1\' AND PBC.FENABLE=\'1\'")
                .append(" AND PBO.FORGID IN (");
        // Uses the same quoting and trailing-comma removal as getCommRoleIdsByUserIDAndDimIds, so
        // for [3] the clause reads IN ('3').
        for (int i = 0; i < superiorOrg.size(); i++) {
            sqlSB.append('\'').append(superiorOrg.get(i)).append("',");
        }
        sqlSB.deleteCharAt(sqlSB.length() - 1);
        sqlSB.append(')');

        if (StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" AND PBO.FDIMTYPE=?");
        }

        // Only org rows flagged to include sub-orgs match. The result is the set of roles whose
        // binding at one of the given orgs extends downward.
        sqlSB.append(" AND PBO.FISINCLUDESUBORG=\'1\'");

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                    .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                    .append(")");
        }

        // userId and the org ids are already in the SQL text, so the only bound value is the
        // optional dimType.
        Object[] params = StringUtils.isNotEmpty(dimType) ? new Object[]{dimType} : new Object[0];
        return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> commRoleIds = new HashSet<>(16);
                // 遍历返回的结果集
                while (rs.next()) {
                    String bizRoleId = rs.getString("ROLEID");
                    commRoleIds.add(bizRoleId);
                }
                return commRoleIds;
            }
        });
    }

    /**
     * 获取用户关联的通用角色及其组织、是否包含下级
     *
     * @param userId 用户id
     * @return key为通用角色id，value为组织id与是否包含下级的映射
     */
    public static Map<String, Map<Long, Boolean>> getComRoleDimObj(Long userId) {

        // There is no DISTINCT here. One row comes back for each combination of binding, common
        // role and org row, and the handler below folds the duplicates into the map.
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT PBC.FROLEID roleid,PBO.FORGID orgId,PBO.FISINCLUDESUBORG isincludesub ")
                .append("FROM T_PERM_BIZROLECOMROLE PBC").append(" INNER JOIN T_PERM_USERBIZROLE PUB")
                .append(" ON PUB.FBIZROLEID=PBC.FID")
                .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID")
                .append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBC.FID=PBO.FID")
                .append(" WHERE PUB.FUSERID=? AND R.FENABLE='1' AND PBC.FENABLE='1'");


        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                    .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
                    .append(")");
        }
        Object[] params = new Object[]{userId};
        return DB.query(DBRoute.permission, sqlSB.toString(), params,
                new ResultSetHandler<Map<String, Map<Long, Boolean>>>() {
                    @Override
                    public Map<String, Map<Long, Boolean>> handle(ResultSet rs) throws Exception {
                        Map<String, Map<Long, Boolean>> returmMap = new HashMap<>(16);
                        // 遍历返回的结果集
                        while (rs.next()) {
                            String bizRoleId = rs.getString("roleid");
                            Long orgId = rs.getLong("orgId");
                            String isincludesub = rs.getString("isincludesub");
                            // The flag column is compared with the string "1". Any other value
                            // counts as not including sub-orgs.
                            Boolean hasSub = isincludesub.equals("1");
                            // A true flag overwrites with put, while a false flag only fills an
                            // absent key, so true wins regardless of row order. Rows (r1, 10, '0')
                            // then (r1, 10, '1') give {r1={10=true}}, and the reverse order gives
                            // the same map.
                            if (hasSub) {
                                returmMap.computeIfAbsent(bizRoleId, k -> new HashMap<>(16)).put(orgId, hasSub);
                                continue;
                            }
                            returmMap.computeIfAbsent(bizRoleId, k -> new HashMap<>(16)).putIfAbsent(orgId, hasSub);
                        }
                        return returmMap;
                    }
                });
    }

    /**
     * 获取业务角色绑定的用户
     *
     * @param bizRoleId 业务角色id
     * @return 用户id
     */
    public static List<Long> getUsersByBizRoleID(final Long bizRoleId) {
        // Mirrors getBizRolesByUserID in the other direction: the set removes duplicates, and the
        // query's ascending order is not kept in the returned list.
        Set<Long> userIds = new HashSet<>();
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("BizRoleService.getUsersByBizRoleID",
                "perm_userbizrole", "user.id",
                new QFilter[]{new QFilter("bizrole", "=", bizRoleId)},
                "user.id asc");
        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                userIds.add(row.getLong("user.id"));
            }
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }
        return new ArrayList<>(userIds);
    }

    /**
     * 通过业务角色编码获取对应用户
     *
     * @param bizRoleNum 业务角色编码
     * @return 用户id
     */
    public static List<Long> getUsersByBizRoleNum(String bizRoleNum) {
        // Same as getUsersByBizRoleID, but it filters through the role's number via the bizrole
        // reference. An unknown number yields an empty list.
        Set<Long> userIds = new HashSet<>();
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("BizRoleService.getUsersByRoleNum",
                "perm_userbizrole", "user.id",
                new QFilter[]{new QFilter("bizrole.number", "=", bizRoleNum)},
                "user.id asc");
        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                userIds.add(row.getLong("user.id"));
            }
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }
        return new ArrayList<>(userIds);
    }

    /**
     * 创建业务角色
     * 必填：名称，适用用户类型，通用角色Id(集合)，组织Id(集合)
     *
     * @param bizRoleInfo 业务角色信息
     * @param processInfo 失败信息记录
     * @return true|false
     */
    public static boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        //错误信息更新
        if (processInfo == null) {
            // A null processInfo is replaced by a local builder, so the caller then sees only the
            // boolean. The checks below stop at the first failure and append exactly one message.
            processInfo = new StringBuilder();
        }

        if (bizRoleInfo == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空", "BizRoleService_0", SYS_TYPE));
            return false;
        }
        // Only the presence of the LocaleString is checked, not its content.
        ILocaleString localeName = bizRoleInfo.getLocaleName();
        if (localeName == null) {
            processInfo.append(ResManager.loadKDString("业务角色名称不能为空", "BizRoleService_1", SYS_TYPE));
            return false;
        }

        String userType = bizRoleInfo.getUserType();
        if (StringUtils.isEmpty(userType)) {
            processInfo.append(ResManager.loadKDString("业务角色“适用用户类型”不能为空", "BizRoleService_46", SYS_TYPE));
            return false;
        }


        // Each common role needs a non-empty id that exists in perm_role. exists runs one lookup
        // per role, and anyMatch stops at the first bad one, so one missing role rejects the whole
        // request.
        if (bizRoleInfo.getCommonRoleList() == null
                || bizRoleInfo.getCommonRoleList().isEmpty()
                //如果角色对象不存在
                || bizRoleInfo.getCommonRoleList().stream().anyMatch(x -> StringUtils.isEmpty(x.getCommroleId())
                || !QueryServiceHelper.exists("perm_role", x.getCommroleId()))) {
            processInfo.append(ResManager.loadKDString("业务角色关联的通用角色ID不能为空且角色对象必须存在", "BizRoleService_3", SYS_TYPE));
            return false;
        }

        // An org id of null or 0 rejects the request. dimType and the include-sub flag are not
        // validated.
        if (bizRoleInfo.getBizRoleOrgList() == null
                || bizRoleInfo.getBizRoleOrgList().isEmpty()
                || bizRoleInfo.getBizRoleOrgList().stream().anyMatch(x -> x.getOrgId() == null || x.getOrgId() == 0)) {
            processInfo.append(ResManager.loadKDString("业务角色关联的组织ID不能为空", "BizRoleService_4", SYS_TYPE));
            return false;
        }

        //所有检查通过，开始创建业务角色
        DynamicObject bizRoleDObj = BusinessDataServiceHelper.newDynamicObject("perm_bizrole");

        //取编码规则生成编号
        String num = CodeRuleServiceHelper.getNumber("perm_bizrole", bizRoleDObj, null);

        // The number comes from the perm_bizrole code rule applied to the still-empty object. When
        // the rule yields nothing, an ORM-generated string id becomes the number, so the role
        // still gets a non-empty number.
        if (StringUtils.isEmpty(num)) {
            //编码规则未生成编号时使用生成的字符串id
            num = ORM.create().genStringId("perm_bizrole");
        }

        // Rows are created from the collection's own row type and added to the new object's
        // collection. Setting the same collections back on the object later does not change them.
        DynamicObjectCollection bizRoleCommRoleDoc = bizRoleDObj.getDynamicObjectCollection("bizrolecomrole");
        bizRoleInfo.getCommonRoleList().stream().forEach(x -> {
            DynamicObject bizRoleCommRoleRow = new DynamicObject(bizRoleCommRoleDoc.getDynamicObjectType());
            bizRoleCommRoleRow.set("role", x.getCommroleId());
            bizRoleCommRoleRow.set("isenable", x.isEnable());
            bizRoleCommRoleDoc.add(bizRoleCommRoleRow);
        });


        DynamicObjectCollection bizRoleOrgDoc = bizRoleDObj.getDynamicObjectCollection("bizroleorg");
        bizRoleInfo.getBizRoleOrgList().stream().forEach(x -> {
            DynamicObject bizRoleOrgRow = new DynamicObject(bizRoleOrgDoc.getDynamicObjectType());
            bizRoleOrgRow.set("org", x.getOrgId());
            bizRoleOrgRow.set("isincludesuborg", x.isIncludeSub());
            bizRoleOrgRow.set("dimtype", x.getDimType());
            bizRoleOrgDoc.add(bizRoleOrgRow);
        });

        //填充相关字段
        bizRoleDObj.set("number", num);
        bizRoleDObj.set("name", localeName);
        bizRoleDObj.set("usertype", bizRoleInfo.getUserType());
        // A null description is stored as a single space rather than null.
        bizRoleDObj.set(DESCRIPTION, bizRoleInfo.getDescription() == null ? " " : bizRoleInfo.getDescription());
        bizRoleDObj.set("bizrolecomrole", bizRoleCommRoleDoc);
        bizRoleDObj.set("bizroleorg", bizRoleOrgDoc);

        // The creator is the current request user's id parsed as a long. This method has no try
        // block, so a parse failure or an exception from the save reaches the caller instead of
        // becoming false.
        bizRoleDObj.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleDObj.set("createtime", new Date());
        bizRoleDObj.set("status", "C");
        bizRoleDObj.set("enable", "1");
        // Saving through the save operation runs the entity's operation handling. No transaction
        // is opened and no user permission is pushed here; users are bound later through the
        // bundle methods.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole",
                new DynamicObject[]{bizRoleDObj}, OperateOption.create());
        if (executeOperate.isSuccess()) {
            processInfo.append(ResManager.loadKDString("保存成功", "BizRoleService_5", SYS_TYPE));
            // The first saved primary key is written back into bizRoleInfo, so the caller reads
            // the new id from the object it passed in.
            bizRoleInfo.setId((Long) executeOperate.getSuccessPkIds().get(0));
            return true;
        } else {
            processInfo.append(ResManager.loadKDString("保存失败: ", "BizRoleService_6", SYS_TYPE));
            recordErrorMessage(processInfo, executeOperate);
        }
        return false;
    }


    /**
     * Appends the operation message and a space, then one code,level,text line per operation
     * error, then the same line format for each error of each validation result.
     */
    private static void recordErrorMessage(StringBuilder processInfo, OperationResult executeOperate) {
        processInfo.append(executeOperate.getMessage()).append(' ');
        for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
            processInfo.append(opErrInfo.getErrorCode()).append(',')
                    .append(opErrInfo.getErrorLevel()).append(',')
                    .append(opErrInfo.getMessage()).append('\n');
        }
        for (ValidateResult validateResults : executeOperate.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
                processInfo.append(opErrInfo.getErrorCode()).append(',')
                        .append(opErrInfo.getErrorLevel()).append(',')
                        .append(opErrInfo.getMessage()).append('\n');
            }
        }
    }

    /**
     * 修改业务角色
     * 业务角色名称，适用用户类型，描述(选填)
     *
     * @param bizRoleInfo 业务角色信息
     * @param processInfo 失败信息记录
     * @return true|false
     */
    public static boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        //错误信息更新
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }

        if (bizRoleInfo == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空", "BizRoleService_0", SYS_TYPE));
            return false;
        }

        // The role is loaded in full by the id carried in bizRoleInfo. A role that is not found
        // ends with the not-exists message and false.
        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleInfo.getId(), "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(getMessage());
            return false;
        }

        // This is a partial update. A null name, an empty user type or an empty description leaves
        // the stored value unchanged, so this method cannot clear a description. Entries, orgs and
        // user permissions are not touched, and no transaction is opened.
        ILocaleString localeName = bizRoleInfo.getLocaleName();
        if (localeName != null) {
            bizRoleObj.set("name", localeName);
        }

        String userType = bizRoleInfo.getUserType();
        if (StringUtils.isNotEmpty(userType)) {
            bizRoleObj.set("usertype", bizRoleInfo.getUserType());
        }

        String description = bizRoleInfo.getDescription();
        if (StringUtils.isNotEmpty(description)) {
            bizRoleObj.set(DESCRIPTION, description);
        }

        //修改人员
        bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleObj.set("modifytime", new Date());
        // 保存
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole", new DynamicObject[]{bizRoleObj}, OperateOption.create());
        // On success, processInfo gets the update-succeeded text. On failure, the operation's
        // messages and errors follow the failure text.
        if (executeOperate.isSuccess()) {
            processInfo.append(ResManager.loadKDString("更新成功", "BizRoleService_8", SYS_TYPE));
            return true;
        } else {
            processInfo.append(ResManager.loadKDString("更新业务角色失败:", "BizRoleService_9", SYS_TYPE));
            recordErrorMessage(processInfo, executeOperate);
            return false;
        }
    }

    /**
     * 业务角色关联的通用角色的更新
     *
     * @param bizRoleId      业务角色Id
     * @param commonRoleList 通用角色id集合
     * @param processInfo    失败信息记录
     * @return true|false
     */
    public static boolean modifyBizRoleCommRoles(Long bizRoleId, List<CommonRole> commonRoleList, StringBuilder processInfo) {
        //错误信息更新
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }

        // A null id reports the same text that the other methods use for a null bizRoleInfo.
        if (bizRoleId == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空", "BizRoleService_0", SYS_TYPE));
            return false;
        }

        // Validation is the same as in newBizRole: the list must be non-empty and each id must
        // exist in perm_role.
        if (commonRoleList == null
                || commonRoleList.isEmpty()
                //如果角色对象不存在
                || commonRoleList.stream().anyMatch(x -> StringUtils.isEmpty(x.getCommroleId())
                || !QueryServiceHelper.exists("perm_role", x.getCommroleId()))) {
            processInfo.append(ResManager.loadKDString("业务角色关联的通用角色ID不能为空且角色对象必须存在", "BizRoleService_3", SYS_TYPE));
            return false;
        }

        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(getMessage());
            return false;
        }
        // Bound users are read before the transaction opens. The list is never null, so the block
        // below runs even for a role with no users: it replaces the entry rows and skips only the
        // grant calls.
        List<Long> userIds = getUsersByBizRoleID(bizRoleId);
        TXHandle txHandle = TX.required();

        //赋予角色权限
        try {
            if (userIds != null) {
                //收集业务角色关联的组织信息
                DynamicObjectCollection dimObjs = bizRoleObj.getDynamicObjectCollection("bizroleorg");
                Map<Long, Boolean> orgInfo = new HashMap<>(16);
                Map<Long, List<Long>> assignInfo = new HashMap<>(16);
                String dimType = null;
                // orgInfo maps each bound org to its include-sub flag, and assignInfo maps each
                // org to the full user list, which is the shape roleAssignOrgUser takes. For orgs
                // 10 and 20 and users [1, 2], assignInfo is {10=[1,2], 20=[1,2]}.
                for (DynamicObject dimObjRow : dimObjs) {
                    Long orgId = dimObjRow.getLong("org_id");
                    boolean includeSubOrg = dimObjRow.getBoolean("isincludesuborg");
                    dimType = dimObjRow.getString("dimtype");
                    orgInfo.put(orgId, includeSubOrg);
                    assignInfo.put(orgId, userIds);
                }

                DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
                // The existing common-role rows are cleared and rebuilt from commonRoleList, so
                // the given list replaces the current set rather than extending it.
                bizRoleCommRoleDoc.clear();
                for (CommonRole commonRole : commonRoleList) {
                    DynamicObject bizRoleCommRoleRow = new DynamicObject(bizRoleCommRoleDoc.getDynamicObjectType());
                    bizRoleCommRoleRow.set("role", commonRole.getCommroleId());
                    bizRoleCommRoleRow.set("isenable", commonRole.isEnable());
                    bizRoleCommRoleDoc.add(bizRoleCommRoleRow);
                    //启用通用角色，分配权限
                    if (commonRole.isEnable() && !userIds.isEmpty()) {
                        // A grant is made only for an enabled role with bound users. A disabled
                        // role is still stored in the entry but not granted. A false result
                        // throws, and the catch turns that into a rollback.
                        boolean roleAssignOrgUserResult = PermissionServiceHelper.roleAssignOrgUser(
                                commonRole.getCommroleId(),
                                dimType,
                                assignInfo,
                                orgInfo, true, "3", bizRoleId);
                        if (!roleAssignOrgUserResult) {
                            throw new KDException(new ErrorCode(CLASSNAME, getErrorMessage2()), getErrorMessage2());
                        }
                    }
                }
            }

            //修改人员
            bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizRoleObj.set("modifytime", new Date());
            // 保存
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole", new DynamicObject[]{bizRoleObj}, OperateOption.create());
            // The save runs inside the same transaction handle as the grants. On failure the
            // details are recorded before the throw, and the catch then appends its own
            // transaction-failed line after them.
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("更新成功", "BizRoleService_8", SYS_TYPE));
                return true;
            } else {
                processInfo.append(ResManager.loadKDString("业务角色关联通用角色失败:", "BizRoleService_12", SYS_TYPE));
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode("BizRoleService_modifyCommonRoles", getErrorMessage1()), getErrorMessage1());
            }
        } catch (Exception ex) {
            // Every exception from the try lands here, including the KDExceptions thrown above.
            // The handle is closed in finally whether or not rollback was marked.
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("修改事务失败", "BizRoleService_14", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }


    /**
     * 业务角色绑定组织的更新
     * 用新的组织集合替换原有绑定组织，并为绑定用户重新分配权限
     *
     * @param bizRoleId        业务角色关联的ID
     * @param bizRoleOrgIdList 绑定组织集合
     * @param processInfo      失败信息记录
     * @return true | false
     */
    public static boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleOrg> bizRoleOrgIdList, StringBuilder processInfo) {
        //错误信息更新
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }

        if (bizRoleId == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空", "BizRoleService_0", SYS_TYPE));
            return false;
        }

        // An org id of null or 0 anywhere in the list rejects the request before anything is
        // loaded.
        if (bizRoleOrgIdList == null
                || bizRoleOrgIdList.isEmpty()
                || bizRoleOrgIdList.stream().anyMatch(x -> x.getOrgId() == null || x.getOrgId() == 0)) {
            processInfo.append(ResManager.loadKDString("业务角色关联的组织ID不能为空", "BizRoleService_4", SYS_TYPE));
            return false;
        }

        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(getMessage());
            return false;
        }
        // Bound users are read before the transaction. With no users, all grants are skipped and
        // only the org rows are replaced and saved.
        List<Long> userIds = getUsersByBizRoleID(bizRoleId);
        TXHandle txHandle = TX.required();
        try {
            DynamicObjectCollection bizRoleOrgDoc = bizRoleObj.getDynamicObjectCollection("bizroleorg");
            if (userIds != null && !userIds.isEmpty()) {
                Map<Long, Boolean> orgInfo = new HashMap<>(16);
                Map<Long, List<Long>> assignInfo = new HashMap<>(16);
                String dimType = null;
                List<Long> orgIdList = new ArrayList<>(16);
                // The maps are built from the new org list. assignInfo maps each new org id to the
                // full user list, and orgIdList keeps the new ids in input order for the
                // disabled-permission call.
                for (BizRoleOrg x : bizRoleOrgIdList) {
                    dimType = x.getDimType();
                    orgInfo.put(x.getOrgId(), x.isIncludeSub());
                    assignInfo.put(x.getOrgId(), userIds);
                    orgIdList.add(x.getOrgId());
                }

                //重新赋予原有的通用角色
                DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
                // Each enabled common role already on the business role is granted again against
                // the new orgs. Disabled rows are skipped, and the first failed grant throws.
                for (DynamicObject roleRow : bizRoleCommRoleDoc) {
                    DynamicObject role = roleRow.getDynamicObject("role");
                    boolean enable = roleRow.getBoolean("isenable");
                    if (!enable) {
                        continue;
                    }
                    String roleId = role.getString("id");
                    boolean roleAssignOrgUserResult = PermissionServiceHelper.roleAssignOrgUser(
                            roleId,
                            dimType,
                            assignInfo,
                            orgInfo, true, "3", bizRoleId);
                    if (!roleAssignOrgUserResult) {
                        throw new KDException(new ErrorCode(CLASSNAME, getErrorMessage3()), getErrorMessage3());
                    }
                }

                //重新赋予业务角色的补充权限

                DynamicObjectCollection permCol = bizRoleObj.getDynamicObjectCollection("bizroleperm");
                // Supplementary permissions are grouped as app, then entity, then permission
                // items. Rows (a1,e1,p1), (a1,e1,p2), (a1,e2,p3) give {a1={e1=[p1,p2], e2=[p3]}}.
                if (permCol != null && !permCol.isEmpty()) {
                    Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
                    for (DynamicObject permRow : permCol) {
                        String permItemId = permRow.getString("permitem_id");
                        String entityId = permRow.getString("entitytype_id");
                        String appId = permRow.getString("bizapp_id");
                        appEntityPermItemMap.computeIfAbsent(appId, k -> new HashMap<>(16))
                                .computeIfAbsent(entityId, k -> new ArrayList<>(16))
                                .add(permItemId);
                    }
                    // Makes one direct-assignment call per new org and user, carrying that org's
                    // dimension type and include-sub flag. A KDException thrown in the forEach
                    // lambda leaves the stream and reaches the outer catch.
                    for (BizRoleOrg x : bizRoleOrgIdList) {
                        Long dimObjId = x.getOrgId();
                        String newDimType = x.getDimType();
                        Boolean isIncludeSub = x.isIncludeSub();
                        userIds.stream().forEach(userId -> {
                            PermissionService permService = ServiceFactory.getService(PermissionService.class);
                            boolean userDirAssignPermResult = permService.userDirectAssignPerm(userId,
                                    newDimType,
                                    dimObjId,
                                    appEntityPermItemMap, true,
                                    isIncludeSub,
                                    "3",
                                    bizRoleId);
                            if (!userDirAssignPermResult) {
                                throw new KDException(new ErrorCode(CLASSNAME, getErrorMessage6()), getErrorMessage3());
                            }
                        });
                    }

                }

                //重新赋予业务角色的禁用权限
                DynamicObjectCollection disPermCol = bizRoleObj.getDynamicObjectCollection("bizroledisperm");
                // Disabled permissions are grouped the same way, using the forbid reference ids.
                if (disPermCol != null && !disPermCol.isEmpty()) {
                    Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
                    for (DynamicObject permRow : disPermCol) {
                        String permItemId = permRow.getString("permitemforbid_id");
                        String entityId = permRow.getString("entitytypeforbid_id");
                        String appId = permRow.getString("bizappforbid_id");
                        appEntityPermItemMap.computeIfAbsent(appId, k -> new HashMap<>(16))
                                .computeIfAbsent(entityId, k -> new ArrayList<>(16))
                                .add(permItemId);
                    }
                    // Makes one call per user that covers every new org id at once, unlike the
                    // per-org loop used for supplementary permissions.
                    for (Long userId : userIds) {
                        boolean userDisFunPermResult = PermissionServiceHelper.userDisFuncPerm(
                                userId, dimType, orgIdList,
                                appEntityPermItemMap, true,
                                "3",
                                bizRoleId);
                        if (!userDisFunPermResult) {
                            throw new KDException(new ErrorCode(CLASSNAME, getErrorMessage4()), getErrorMessage4());
                        }
                    }
                }

            }

            // The org entry is replaced only after the grants, so a failed grant throws before the
            // org rows change or are saved.
            bizRoleOrgDoc.clear();
            bizRoleOrgIdList.stream().forEach(x -> {
                DynamicObject bizRoleOrgRow = new DynamicObject(bizRoleOrgDoc.getDynamicObjectType());
                bizRoleOrgRow.set("org", x.getOrgId());
                bizRoleOrgRow.set("isincludesuborg", x.isIncludeSub());
                bizRoleOrgRow.set("dimtype", x.getDimType());
                bizRoleOrgDoc.add(bizRoleOrgRow);
            });
            //修改人员
            bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizRoleObj.set("modifytime", new Date());
            // 保存
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole", new DynamicObject[]{bizRoleObj}, OperateOption.create());
            // On success, the login-org and permitted-dimension caches of the bound users are
            // cleared so later reads rebuild them. The form-rights notice runs only when enabled,
            // and its failure is logged without failing the update.
            if (executeOperate.isSuccess()) {
                // 清除缓存：用户登录组织
                UserHasPermOrgCache.clearUserLoginOrgs(userIds);
                // 清除用户有权限组织对象缓存
                UserHasPermDimObjCache.removeCache(userIds);
                processInfo.append(ResManager.loadKDString("更新成功", "BizRoleService_8", SYS_TYPE));
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception ex) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                    }
                }
                return true;
            } else {
                processInfo.append(ResManager.loadKDString("业务角色关联组织失败:", "BizRoleService_20", SYS_TYPE));
                recordErrorMessage(processInfo, executeOperate);
                // Throwing after the details are recorded sends control to the catch, which marks
                // the rollback and adds the transaction-failed line.
                throw new KDException(new ErrorCode("BizRoleService_modifyBizRoleOrgs", getErrorMessage1())
                        , getErrorMessage1());
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("修改事务失败", "BizRoleService_14", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 业务角色增加或移除补充权限，并同步到绑定用户
     * 通过业务角色权限关联的权限项，应用，实体，循环赋予用户方案权限
     *
     * @param bizRoleId    业务角色的id
     * @param processInfo  失败信息记录
     * @param addOrRemove  true 增加   false 移除
     * @param bizRolePerms 权限项
     * @return true | false
     */
    public static boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRolePerm> bizRolePerms, boolean addOrRemove, StringBuilder processInfo) {

        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage2());
            return false;
        }

        // Each item needs an app id, an entity type id and a permission item id. One incomplete
        // item rejects the whole list before the role is loaded.
        if (bizRolePerms == null
                || bizRolePerms.isEmpty()
                || bizRolePerms.stream().anyMatch(x -> StringUtils.isEmpty(x.getBizappid())
                || StringUtils.isEmpty(x.getEntitytypeid())
                || StringUtils.isEmpty(x.getPermitemId()))) {
            processInfo.append(ResManager.loadKDString("BizRolePerm中应用ID，实体编码和权限项ID均不能为空", "BizRoleService_22", SYS_TYPE));
            return false;
        }

        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到业务角色", "BizRoleService_23", SYS_TYPE));
            return false;
        }
        //补充权限
        DynamicObjectCollection bizRolePermDoc = bizRoleObj.getDynamicObjectCollection("bizroleperm");
        //业务角色所关联的组织
        DynamicObjectCollection bizRoleOrgDoc = bizRoleObj.getDynamicObjectCollection("bizroleorg");

        //需要同步给用户的功能权限
        List<BizRolePerm> userFunpermList = new ArrayList<>();

        // In add mode, a triple already in the entry is skipped. New rows are added while the list
        // is walked, so a triple repeated in the input is added and queued only once. In remove
        // mode, every matching entry row is removed and queued. Only queued triples are pushed to
        // users.
        bizRolePerms.stream().forEach(x -> {
            if (addOrRemove) {
                // The input ids are known to be non-empty from the check above, so calling equals
                // on them is safe even when a stored reference is unset.
                boolean permExist = bizRolePermDoc.stream().anyMatch(y -> {
                    String existAppid = y.getString("bizapp_id");
                    String existEntitytypeId = y.getString("entitytype_id");
                    String existPermitemId = y.getString("permitem_id");
                    return x.getBizappid().equals(existAppid)
                            && x.getEntitytypeid().equals(existEntitytypeId)
                            && x.getPermitemId().equals(existPermitemId);
                });

                //业务角色无此权限，则添加，并记录待同步给用户
                if (!permExist) {
                    DynamicObject bizRolePermRow = new DynamicObject(bizRolePermDoc.getDynamicObjectType());
                    bizRolePermRow.set("bizapp", x.getBizappid());
                    bizRolePermRow.set("entitytype", x.getEntitytypeid());
                    bizRolePermRow.set("permitem", x.getPermitemId());
                    bizRolePermDoc.add(bizRolePermRow);
                    userFunpermList.add(x);
                }
            } else {
                //移除业务角色此权限，并记录待从用户取消
                Iterator<DynamicObject> ite = bizRolePermDoc.iterator();
                // The iterator's remove deletes the row from the entry while scanning. If the
                // entry holds the same triple twice, both rows go and the triple is queued twice.
                while (ite.hasNext()) {
                    DynamicObject bizRolePermObj = ite.next();
                    String existAppid = bizRolePermObj.getString("bizapp_id");
                    String existEntitytypeId = bizRolePermObj.getString("entitytype_id");
                    String existPermitemId = bizRolePermObj.getString("permitem_id");
                    if (x.getBizappid().equals(existAppid)
                            && x.getEntitytypeid().equals(existEntitytypeId)
                            && x.getPermitemId().equals(existPermitemId)) {
                        ite.remove();
                        userFunpermList.add(x);
                    }
                }
            }
        });

        //修改人员
        bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleObj.set("modifytime", new Date());
        // Users are read after the in-memory change but before the transaction. The change is not
        // saved yet, so this read sees only stored bindings.
        List<Long> userIds = getUsersByBizRoleID(bizRoleId);

        // Groups only the changed triples as app, then entity, then items. Adding (a1,e1,p1) and
        // (a1,e1,p2) gives {a1={e1=[p1,p2]}}.
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (BizRolePerm bizRolePerm : userFunpermList) {
            appEntityPermItemMap.computeIfAbsent(bizRolePerm.getBizappid(), k -> new HashMap<>(16))
                    .computeIfAbsent(bizRolePerm.getEntitytypeid(), k -> new ArrayList<>(16))
                    .add(bizRolePerm.getPermitemId());
        }

        TXHandle txHandle = TX.required();
        try {
            boolean saveOrRemoveUserFuncPermResult = true;
            // With no bound users or no changed triple, no user call is made. The role is still
            // saved with the new modifier and time.
            if (userIds != null && !userIds.isEmpty() && !userFunpermList.isEmpty()) {
                // Makes one call per org row of the role and per user, with addOrRemove choosing
                // grant or revoke; two orgs and three users make six calls. The labelled break
                // leaves both loops at the first failed call.
                orgLoop:
                for (DynamicObject row : bizRoleOrgDoc) {
                    Long dimObjId = row.getLong("org_id");
                    String dimType = row.getString("dimtype");
                    Boolean isIncludeSub = row.getBoolean("isincludesuborg");
                    for (Long userId : userIds) {
                        PermissionService permService = ServiceFactory.getService(PermissionService.class);
                        boolean userDirectAssignPermResult = permService.userDirectAssignPerm(userId,
                                dimType,
                                dimObjId,
                                appEntityPermItemMap, addOrRemove,
                                isIncludeSub,
                                "3",
                                bizRoleId);
                        if (!userDirectAssignPermResult) {
                            //失败记录，结束
                            saveOrRemoveUserFuncPermResult = false;
                            break orgLoop;
                        }
                    }
                }
            }
            if (!saveOrRemoveUserFuncPermResult) {
                processInfo.append(getMessage3());
                throw new KDException(new ErrorCode(ERRORCODE_1, getErrorMessage1())
                        , getErrorMessage1());
            }
            // 保存
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            // The success path clears the same caches as modifyBizRoleOrgs and sends the optional
            // notice for the bound users.
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("更新成功", "BizRoleService_8", SYS_TYPE));
                // 清除缓存：用户登录组织
                UserHasPermOrgCache.clearUserLoginOrgs(userIds);
                // 清除用户有权限组织对象缓存
                UserHasPermDimObjCache.removeCache(userIds);
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception ex) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                    }
                }
                return true;
            } else {
                processInfo.append(getMessage3());
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode(ERRORCODE_1, getErrorMessage1())
                        , getErrorMessage1());
            }
        } catch (Exception ex) {
            // Unlike the org and common-role updates, this catch adds no text of its own.
            // processInfo keeps only what was appended before the throw.
            txHandle.markRollback();
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 业务角色增加或移除禁用权限，并同步到绑定用户
     * 通过业务角色权限关联的权限项，应用，实体，循环赋予用户方案权限
     *
     * @param bizRoleId          业务角色的id
     * @param processInfo        失败信息记录
     * @param addOrRemove        true 增加   false 移除
     * @param bizRoleDisPermList 权限项
     * @return true | false
     */
    public static boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {

        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage2());
            return false;
        }

        if (bizRoleDisPermList == null
                || bizRoleDisPermList.isEmpty()
                || bizRoleDisPermList.stream().anyMatch(x -> StringUtils.isEmpty(x.getBizappid())
                || StringUtils.isEmpty(x.getEntitytypeid())
                || StringUtils.isEmpty(x.getPermitemId()))) {
            processInfo.append(ResManager.loadKDString("BizRoleDisPerm中应用ID，实体编码和权限项ID均不能为空", "BizRoleService_25", SYS_TYPE));
            return false;
        }

        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到业务角色", "BizRoleService_23", SYS_TYPE));
            return false;
        }
        //禁用权限
        DynamicObjectCollection bizRoleDisPermDoc = bizRoleObj.getDynamicObjectCollection("bizroledisperm");
        //业务角色所关联的组织
        DynamicObjectCollection bizRoleOrgDoc = bizRoleObj.getDynamicObjectCollection("bizroleorg");

        //需要同步给用户的禁用权限
        List<BizRoleDisPerm> userFunDispermList = new ArrayList<>();

        // Uses the same add and remove bookkeeping as bizRoleAssignFuncPerm, matched on the forbid
        // reference ids.
        bizRoleDisPermList.stream().forEach(x -> {
            if (addOrRemove) {
                boolean permExist = bizRoleDisPermDoc.stream().anyMatch(y -> {
                    String existAppid = y.getString("bizappforbid_id");
                    String existEntitytypeId = y.getString("entitytypeforbid_id");
                    String existPermitemId = y.getString("permitemforbid_id");
                    return x.getBizappid().equals(existAppid)
                            && x.getEntitytypeid().equals(existEntitytypeId)
                            && x.getPermitemId().equals(existPermitemId);
                });

                //业务角色无此权限，则添加，并记录待同步给用户
                if (!permExist) {
                    DynamicObject bizRoleDisPermRow = new DynamicObject(bizRoleDisPermDoc.getDynamicObjectType());
                    bizRoleDisPermRow.set("bizappforbid", x.getBizappid());
                    bizRoleDisPermRow.set("entitytypeforbid", x.getEntitytypeid());
                    bizRoleDisPermRow.set("permitemforbid", x.getPermitemId());
                    bizRoleDisPermDoc.add(bizRoleDisPermRow);
                    userFunDispermList.add(x);
                }
            } else {
                //移除业务角色此权限，并记录待从用户取消
                Iterator<DynamicObject> ite = bizRoleDisPermDoc.iterator();
                while (ite.hasNext()) {
                    DynamicObject bizRoleDisPermObj = ite.next();
                    String existAppid = bizRoleDisPermObj.getString("bizappforbid_id");
                    String existEntitytypeId = bizRoleDisPermObj.getString("entitytypeforbid_id");
                    String existPermitemId = bizRoleDisPermObj.getString("permitemforbid_id");
                    if (x.getBizappid().equals(existAppid)
                            && x.getEntitytypeid().equals(existEntitytypeId)
                            && x.getPermitemId().equals(existPermitemId)) {
                        ite.remove();
                        userFunDispermList.add(x);
                    }
                }
            }
        });

        //修改人员
        bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleObj.set("modifytime", new Date());

        List<Long> userIds = getUsersByBizRoleID(bizRoleId);

        // Groups the changed disabled triples as app, then entity, then items, in the shape
        // userDisFuncPerm takes.
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (BizRoleDisPerm bizRoleDisPerm : userFunDispermList) {
            appEntityPermItemMap.computeIfAbsent(bizRoleDisPerm.getBizappid(), k -> new HashMap<>(16))
                    .computeIfAbsent(bizRoleDisPerm.getEntitytypeid(), k -> new ArrayList<>(16))
                    .add(bizRoleDisPerm.getPermitemId());
        }
        TXHandle txHandle = TX.required();
        try {
            boolean saveOrRemoveUserDisFuncPermResult = true;
            if (userIds != null && !userIds.isEmpty() && !userFunDispermList.isEmpty()) {
                // Loops over the role's org rows and users, stopping both loops at the first
                // failed call through the labelled break.
                orgLoop:
                for (DynamicObject row : bizRoleOrgDoc) {
                    Long dimObjId = row.getLong("org_id");
                    String dimType = row.getString("dimtype");
                    // A fresh one-element org list is built for each user, so each userDisFuncPerm
                    // call covers one org. The include-sub flag of the org row is not passed for
                    // disabled permissions.
                    List<Long> orgIdList = null;
                    for (Long userId : userIds) {
                        orgIdList = new ArrayList<>(16);
                        orgIdList.add(dimObjId);
                        boolean disFunPermResult = PermissionServiceHelper.userDisFuncPerm(userId, dimType, orgIdList,
                                appEntityPermItemMap, addOrRemove,
                                "3",
                                bizRoleId);
                        if (!disFunPermResult) {
                            //失败记录，结束
                            saveOrRemoveUserDisFuncPermResult = false;
                            break orgLoop;
                        }
                    }
                }
            }
            if (!saveOrRemoveUserDisFuncPermResult) {
                processInfo.append(getMessage3());
                throw new KDException(new ErrorCode(ERRORCODE_2, getErrorMessage5())
                        , getErrorMessage5());
            }
            // 保存
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("更新成功", "BizRoleService_8", SYS_TYPE));
                // 清除缓存：用户登录组织
                UserHasPermOrgCache.clearUserLoginOrgs(userIds);
                // 清除用户有权限组织对象缓存
                UserHasPermDimObjCache.removeCache(userIds);
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception ex) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                    }
                }
                return true;
            } else {
                processInfo.append(getMessage3());
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode(ERRORCODE_2, getErrorMessage5())
                        , getErrorMessage1());
            }
        } catch (Exception ex) {
            // As in bizRoleAssignFuncPerm, the catch marks the rollback without appending its own
            // text.
            txHandle.markRollback();
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 用户绑定业务角色
     *
     * @param userId      用户id
     * @param assignInfo  分配信息 key为业务角色id，value：0：开始时间，1：结束时间
     * @param processInfo 错误信息
     * @return true | false
     */
    public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (userId == null) {
            processInfo.append(getMessage1());
            return false;
        }

        if (assignInfo == null || assignInfo.isEmpty()) {
            processInfo.append(ResManager.loadKDString("角色绑定信息不能为空", "BizRoleService_27", SYS_TYPE));
            return false;
        }

        // Existing bindings are read first so roles the user already holds are skipped; their
        // start and end times are not updated.
        List<Long> bizRoleIds = getBizRolesByUserID(userId);
        TXHandle txHandle = TX.required();
        try {
            // Saves each new binding separately. v may be null or shorter than two: index 0 sets
            // starttime, index 1 sets endtime, and a null element leaves that bound unset. For
            // {5=[t1, null]}, role 5 is bound from t1 with no end.
            assignInfo.forEach((k, v) -> {
                //用户尚未绑定该业务角色时新增绑定
                if (!bizRoleIds.contains(k)) {
                    DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                    newDObj.set("user", userId);
                    newDObj.set("bizrole", k);
                    Object[] bizTimeObj = new Object[3];
                    bizTimeObj[0] = userId;
                    if (v != null) {
                        if (v.length > 0 && v[0] != null) {
                            newDObj.set("starttime", v[0]);
                            bizTimeObj[1] = v[0];
                        }
                        if (v.length > 1 && v[1] != null) {
                            newDObj.set("endtime", v[1]);
                            bizTimeObj[2] = v[1];
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{newDObj});
                }
            });
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("用户绑定业务角色失败", "BizRoleService_28", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 用户解除业务角色
     *
     * @param userId      用户id
     * @param bizRoleIds  绑定的业务角色
     * @param processInfo 错误信息
     * @return true|false
     */
    public static boolean userUnBundleBizRole(Long userId,
                                              Set<Long> bizRoleIds, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (userId == null) {
            processInfo.append(getMessage1());
            return false;
        }

        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            processInfo.append(ResManager.loadKDString("角色集合不能为空", "BizRoleService_29", SYS_TYPE));
            return false;
        }

        // Existing bindings are read before the transaction to decide which requested roles are
        // actually deleted.
        List<Long> existBizRoleIds = getBizRolesByUserID(userId);

        TXHandle txHandle = TX.required();
        try {
            // Requested roles the user does not hold are ignored, each held role is deleted
            // separately, and the method still returns true when nothing matched.
            bizRoleIds.stream().forEach(x -> {
                //如果用户存在此绑定角色则执行删除
                if (existBizRoleIds.contains(x)) {
                    DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                            new QFilter("user.id", "=", userId)
                                    .and(new QFilter("bizrole.id", "=", x))
                    });
                }
            });
            // 清除缓存：用户登录组织
            UserHasPermOrgCache.clearUserLoginOrgs(userId);
            // 清除用户有权限组织对象缓存
            UserHasPermDimObjCache.removeCache(userId);
            // The user's caches are cleared even when nothing was deleted. The notice takes a
            // list, so the single id is wrapped in one.
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    List<Long> userIds = new ArrayList<>(10);
                    userIds.add(userId);
                    FormConfigFactory.cancelShowFormRights(userIds);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("用户解除业务角色失败", "BizRoleService_30", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 业务角色绑定用户
     *
     * @param bizRoleId   将要绑定的业务角色
     * @param assignInfo  用户分配信息 key为用户id，value：0：开始时间，1：结束时间
     * @param processInfo 错误信息
     * @return true | false
     */
    public static boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage4());
            return false;
        }

        if (assignInfo == null || assignInfo.isEmpty()) {
            processInfo.append(ResManager.loadKDString("角色绑定信息不能为空", "BizRoleService_27", SYS_TYPE));
            return false;
        }

        // Rows are prepared outside the transaction. Users already bound are skipped, and their
        // times are not changed.
        List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);
        List<Object[]> insertUserList = new ArrayList<>(16);
        List<Long> insertUserIdList = new ArrayList<>(16);
        List<DynamicObject> forInsertObjs = new ArrayList<>(16);
        // Start and end times are read as in userBundleBizRole: index 0 is the start, index 1 is
        // the end, and null or missing elements leave that bound unset.
        assignInfo.forEach((k, v) -> {
            //如果用户存在则跳过
            if (!existUserIds.contains(k)) {
                DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                newDObj.set("user", k);
                newDObj.set("bizrole", bizRoleId);
                Object[] userIdTime = new Object[3];
                userIdTime[0] = k;
                if (v != null) {
                    if (v.length > 0 && v[0] != null) {
                        newDObj.set("starttime", v[0]);
                        userIdTime[1] = v[0];
                    }
                    if (v.length > 1 && v[1] != null) {
                        newDObj.set("endtime", v[1]);
                        userIdTime[2] = v[1];
                    }
                }
                forInsertObjs.add(newDObj);
                insertUserIdList.add(k);
                insertUserList.add(userIdTime);
            }
        });

        // One batch save inserts the new bindings. Login-org caches are then cleared only for the
        // new users, while the permitted-dimension cache is cleared for all users. With notice
        // enabled, both form rights and data rights are cancelled for the new users.
        TXHandle txHandle = TX.required();
        try {
            //批量保存绑定关系
            SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[forInsertObjs.size()]));
            // 清除缓存：用户登录组织
            UserHasPermOrgCache.clearUserLoginOrgs(insertUserIdList);
            // 清除所有用户有权限组织对象缓存
            UserHasPermDimObjCache.removeAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(insertUserIdList);
                    // 清除数据范围变更的登录缓存
                    FormConfigFactory.cancelShowFormDataRights(insertUserIdList);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存", ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("业务角色绑定用户失败", "BizRoleService_32", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 解绑用户
     *
     * @param bizRoleId   将要解绑的业务角色
     * @param userIds     用户id解绑
     * @param processInfo 错误信息
     * @return true | false
     */
    public static boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }

        if (bizRoleId == null) {
            processInfo.append(getMessage4());
            return false;
        }

        if (userIds == null || userIds.isEmpty()) {
            processInfo.append(ResManager.loadKDString("用户ID集合不能为空", "BizRoleService_33", SYS_TYPE));
            return false;
        }

        // Only requested users who hold the binding are deleted, one delete per user. Ids that are
        // not bound are dropped without a message.
        List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);
        //存在需要删除的用户
        List<Long> deleteUserList = userIds.stream().filter(userId -> existUserIds.contains(userId)).collect(Collectors.toList());

        TXHandle txHandle = TX.required();
        try {
            deleteUserList.stream().forEach(x -> {
                DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                        new QFilter("user.id", "=", x)
                                .and(new QFilter("bizrole.id", "=", bizRoleId))
                });
            });
            // Caches and notices cover only the users whose binding was deleted, apart from the
            // permitted-dimension cache, which is cleared for all users.
            UserHasPermOrgCache.clearUserLoginOrgs(deleteUserList);
            // 清除所有用户有权限组织对象缓存
            UserHasPermDimObjCache.removeAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(deleteUserList);
                    // 清除数据范围变更的登录缓存
                    FormConfigFactory.cancelShowFormDataRights(deleteUserList);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("业务角色解除用户绑定失败", "BizRoleService_34", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 清除指定业务角色与用户的绑定关系
     *
     * @param bizRoleId   业务角色的id
     * @param processInfo 错误信息
     * @return true | false
     */
    public static boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }

        if (bizRoleId == null) {
            processInfo.append(getMessage4());
            return false;
        }

        // Users are read before the delete. Once the bindings are gone they can no longer be
        // found, and their caches could not be cleared.
        List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);
        TXHandle txHandle = TX.required();
        try {
            // One delete filtered by role id removes every binding of the role.
            DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                    new QFilter("bizrole.id", "=", bizRoleId)
            });
            UserHasPermOrgCache.clearUserLoginOrgs(existUserIds);
            // 清除所有用户有权限组织对象缓存
            UserHasPermDimObjCache.removeAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(existUserIds);
                    // 清除数据范围变更的登录缓存
                    FormConfigFactory.cancelShowFormDataRights(existUserIds);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("业务角色解除对应的所有用户绑定失败", "BizRoleService_35", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 清除指定用户绑定的所有业务角色
     *
     * @param userId      用户的id
     * @param processInfo 错误信息
     * @return true | false
     */
    public static boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (userId == null) {
            processInfo.append(getMessage1());
            return false;
        }
        TXHandle txHandle = TX.required();
        try {
            // One delete filtered by user id removes every business-role binding of the user.
            DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                    new QFilter("user.id", "=", userId)
            });
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("用户解除所有业务角色绑定失败", "BizRoleService_39", SYS_TYPE));
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 删除业务角色
     * 先清除业务角色与用户的绑定关系，再删除业务角色
     *
     * @param bizRoleId   业务角色的id
     * @param processInfo 错误信息
     * @return true | false
     */
    public static boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage2());
            return false;
        }

        // The full object is loaded because it is the object handed to the delete operation below.
        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色", "BizRoleService_40", SYS_TYPE));
            return false;
        }

        // Bindings are cleared first through clearBizRoleUserBundingByBizRoleId, which opens its
        // own TX.required() handle inside this one. A false result is turned into an exception, so
        // this catch marks the rollback and the role is not deleted.
        TXHandle txHandle = TX.required();
        try {
            //清空当前业务角色与人员的绑定关系
            boolean clearResult = clearBizRoleUserBundingByBizRoleId(bizRoleId, processInfo);
            if (!clearResult) {
                throw new KDException(new ErrorCode(ERRORCODE_3, getErrorMessage7())
                        , getErrorMessage7());
            }
            //删除业务角色
            OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            // The role itself is removed through the delete operation, so the entity's delete
            // handling applies.
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("删除成功", "BizRoleService_42", SYS_TYPE));
                return true;
            } else {
                processInfo.append(ResManager.loadKDString("删除失败: ", "BizRoleService_43", SYS_TYPE));
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode(ERRORCODE_3, getErrorMessage8())
                        , getErrorMessage8());
            }

        } catch (Exception ex) {
            // This catch appends the delete-failed text even when the failure came from clearing
            // the bindings, after any text the inner call already added.
            txHandle.markRollback();
            processInfo.append(getErrorMessage8());
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 根据业务角色Num删除业务角色
     * 先清除业务角色与用户的绑定关系，再删除业务角色
     *
     * @param number      业务角色的number
     * @param processInfo 错误信息
     * @return true | false
     */
    public static boolean delBizRoleByNum(String number, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        // Only null is rejected; an empty number simply finds no role and ends with the not-found
        // message.
        if (number == null) {
            processInfo.append(ResManager.loadKDString("业务角色number不能为空", "BizRoleService_45", SYS_TYPE));
            return false;
        }

        // The first load fetches only the id by number. A second load by primary key then gets the
        // full object that the delete operation receives.
        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle("perm_bizrole", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色", "BizRoleService_40", SYS_TYPE));
            return false;
        }
        bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleObj.getPkValue(), "perm_bizrole");

        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色", "BizRoleService_40", SYS_TYPE));
            return false;
        }

        TXHandle txHandle = TX.required();
        try {
            //清空当前业务角色与人员的绑定关系
            boolean clearResult = clearBizRoleUserBundingByBizRoleId(bizRoleObj.getLong("id"), processInfo);
            // The id used for clearing bindings is read from the fully loaded object, and then the
            // same sequence as delBizRoleById follows.
            if (!clearResult) {
                throw new KDException(new ErrorCode("delBizRoleByNum", getErrorMessage7())
                        , getErrorMessage7());
            }
            //删除业务角色
            OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("删除成功", "BizRoleService_42", SYS_TYPE));
                return true;
            } else {
                processInfo.append(ResManager.loadKDString("删除失败: ", "BizRoleService_43", SYS_TYPE));
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode("delBizRoleByNum", getErrorMessage8())
                        , getErrorMessage8());
            }

        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(getErrorMessage8());
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }
}
