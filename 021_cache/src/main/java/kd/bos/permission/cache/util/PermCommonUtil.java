/*
 * Static helpers for the permission cache layer. They read grants and metadata from the
 * permission, meta, basedata and main databases and turn them into nested maps of app, entity and
 * permission item. They also decide which app an entity's permission is checked in, and they turn
 * stored data rules into QFilter conditions. The main path is getUserPermInfo to
 * getUserPermWithNoOrg: direct grants and role grants are merged, disabled items are subtracted,
 * and role assignment times are then scanned to limit how long the result may be cached. Feature
 * switches come from system parameters read with one fixed AppParam. Caller-supplied maps such as
 * convertRuleRowMap and ifControlMap hold memoized results across calls and are changed in place.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.session.SessionQuery;
import kd.bos.util.StringUtils;

/**
 *
 * 权限功能通用方法
 */
public class PermCommonUtil {

    /**
     * Key under which removeExtraColumn reads the field name from each filter-column map.
     */
    private static final String FIELDNAME = "fieldName";

    private static final String ENTRYENTITY = "entryentity";

    private static final String FIELDCAPTION = "fieldCaption";

    private static final String LONGNUMBER = "longnumber";

    private static final String FIELD_ENTD_NUM = "entd_num";

    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

    // 管理员菜单
    public static final String MENUID_ADMINTYPE = "/SLXK+KV6J9S";
    public static final String MENUID_VIRTUAL_ADMIN = "/SLXJ2Z=GE0J";
    // 管理员权限注册
    public static final String MENUID_ADMIN_PERM = "/SLXLT9=3VCC";
    public static final String MENUID_ADMIN = "18XQ/L5XWABD";

    // 默认的控制第一个维度/主维度字段的序号
    public static final String SEQ_FIRST_PERMCTRLFIELD = "1";

    // 控制第二个维度/辅助维度字段的序号
    public static final String SEQ_SEC_PERMCTRLFIELD = "2";

    // 全字段单据实体标识
    public static final String ENTNUM_PERM_ALLFIELDBILL = "perm_allfieldbill";

    // 根组织
    private static final long ROOT_ORG_ID = 100000L;

    // sql in 查询的最大数量
    private static final long SQL_IN_MAX_NUM = 200L;

    // 是否已经从缓存中读取过了
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

    /**
     * 
     * 用户权限明细查询结果中实体标识列的别名
     * 
     */
    private static final String PROP_UPD_ENTNUM = "upd_entnum";

    /**
     * 
     * 应用与实体关系查询结果中实体标识列的别名
     * 
     */
    private static final String PROP_ENT_NUM = "ent_num";

    /**
     * 
     * 应用与实体关系查询结果中实体ID列的别名
     * 
     */
    private static final String PROP_ENT_ID = "ent_id";

    /**
     * 
     * 角色权限明细查询结果中实体标识列的别名
     * 
     */
    private static final String PROP_RPD_ENTNUM = "rpd_entnum";

    /**
     * 
     * 禁用权限查询结果中实体标识列的别名
     * 
     */
    private static final String PROP_DFP_ENTNUM = "dfp_entnum";

    /**
     * 
     * 禁用权限查询结果中权限项ID列的别名
     * 
     */
    private static final String PROP_DFP_PERMITEMID = "dfp_permitemid";

    /**
     * 
     * 禁用权限查询结果中应用ID列的别名
     * 
     */
    private static final String PROP_DFP_APPID = "dfp_appid";

    /**
     * 
     * 业务角色权限查询结果中实体标识列的别名
     * 
     */
    private static final String PROP_BRP_ENTNUM = "brp_entnum";

    /**
     * 
     * 业务角色关联的通用角色权限查询结果中实体标识列的别名
     * 
     */
    private static final String PROP_BRCR_ENTNUM = "brcr_entnum";

    /**
     * 获取用户的直接授权权限信息<br>
     * 
     * 返回结构如下：<br>
     * 
     * key=应用编码 v=Map{key=实体编码 v=List(功能1，功能2...)}<br>
     * 备注：此时直接在数据库查询，无需经过缓存<br>
     * 
     * @param userId 用户ID
     * @return Map<应用编码, Map<实体编码, List [ 功能1, 功能2 ..]>>
     */
    public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(final Long userId)
    {

        // A null user returns an empty mutable map at once, and no query runs.
        if (userId == null)
        {
            return new HashMap<>(16);
        }
        // The anonymous handler captures this map, so the map must be final. The handler fills it
        // and returns null, so the result comes from this local and not from the return value of
        // DB.query.
        final Map<String, Map<String, List<String>>> appEntityPermitemMap = new HashMap<>(16);
        // This query joins each user permission header to its detail rows on FId. It runs on
        // DBRoute.basedata, unlike most queries in this class, which use DBRoute.permission.
        StringBuilder sql = new StringBuilder("SELECT B.fbizappid , B.fentitytypeid, B.fpermitemid ");
        sql.append(" FROM t_perm_userperm A ");
        sql.append(" INNER JOIN t_perm_userpermdetail B ON B.FId=A.FId ");
        sql.append(" WHERE A.fuserid = ?");
        DB.query(DBRoute.basedata, sql.toString(), new Object[] {userId}, new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Each row is appended to app, then entity, then a list. Lists keep
                    // duplicates, so an item granted twice for the same entity appears twice.
                    String appId = rs.getString("fbizappid");
                    String entityNum = rs.getString("fentitytypeid");
                    String permitemId = rs.getString("fpermitemid");

                    ((List) ((Map) appEntityPermitemMap.computeIfAbsent(appId, k -> new HashMap<>(16)))
                            .computeIfAbsent(entityNum, k -> new ArrayList<String>(10))).add(permitemId);
                }

                return null;
            }
        });

        return appEntityPermitemMap;
    }

    /**
     * Returns the fid of every row whose fbasedataid is '6'. The handler always builds a list, so
     * the result is empty and not null when nothing matches.
     */
    public static List<Long> getRobotIds() {
        StringBuilder robotIds = new StringBuilder()
            .append("select fid from t_sec_usertypes where fbasedataid = '6' ");
        return DB.query(DBRoute.permission, robotIds.toString(), new ResultSetHandler<List<Long>>() {

            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> resultList = new ArrayList<Long>(1);
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    resultList.add(fid);
                }
                return resultList;
            }
        });
    }

    /**
     * 
     * 根据角色ID，获取有此角色的用户列表
     * 
     * @param roleId
     *            角色ID
     * @return
     */
    public static List<Long> getUserByRole(String roleId) {
        // 获取此角色用户<br>
        // 查询条件
        QFilter[] userRoleFilters = {new QFilter("role", "=", roleId)};
        // Loads only the "user" reference of each perm_userrole row whose role equals roleId.
        DynamicObject[] users = BusinessDataServiceHelper.load("perm_userrole", "user", userRoleFilters);

        List<Long> userIdList = null;
        if (users != null && users.length > 0) {
            // The set collapses a user who appears in several rows, and it drops missing or
            // disabled users. The list built from it follows HashSet order, not load order.
            Set<Long> userIdSet = new HashSet<>(users.length);
            for (DynamicObject row : users) {
                DynamicObject user = row.getDynamicObject("user");
                if (user != null && user.getBoolean("enable"))// 过滤未启用用户
                    userIdSet.add(user.getLong("id"));
            }
            userIdList = new ArrayList<>(userIdSet);
        } else {
            // Returns an empty list rather than null when no rows load. getUserByBizRole behaves
            // differently here.
            userIdList = new ArrayList<>(10);
        }

        return userIdList;

    }

    /**
     * 
     * 根据角色IDs，获取有此角色的用户列表
     * 
     * @param roleIds
     *            角色ID列表
     * @return
     */
    public static List<Long> getUserByRole(List<String> roleIds) {
        // 获取此角色用户<br>
        // 查询条件
        QFilter[] userRoleFilters = {new QFilter("role", "in", roleIds)};
        // Same as the single-role overload, but the filter uses "in", so a user holding any of the
        // roles is returned once.
        DynamicObject[] users = BusinessDataServiceHelper.load("perm_userrole", "user", userRoleFilters);

        List<Long> userIdList = null;
        if (users != null && users.length > 0) {
            Set<Long> userIdSet = new HashSet<>(users.length);
            for (DynamicObject row : users) {
                DynamicObject user = row.getDynamicObject("user");
                if (user != null && user.getBoolean("enable"))// 过滤未启用用户
                    userIdSet.add(user.getLong("id"));
            }
            userIdList = new ArrayList<>(userIdSet);
        } else {
            userIdList = new ArrayList<>(10);
        }

        return userIdList;

    }

    /**
     * 根据多个角色获取多个变动用户<br>
     * 获取的结果包括普通授权用户，也包括业务角色授权的变动用户
     *
     * @param roleIds
     * @return
     */
    public static List<Long> getInfluencedUserByRole(List<String> roleIds) {

        // This guard is required and not only a shortcut. With zero ids the placeholder builder
        // below would delete its own "(" and produce broken SQL.
        if (CollectionUtils.isEmpty(roleIds))
            return new ArrayList<>(10);

        // 先获取常规权限用户（即普通授权方式）
        List<Long> users = getUserByRole(roleIds);

        // 再获取业务角色授权用户
        StringBuilder roleIdsBuilder = new StringBuilder().append('(');
        // Adds one placeholder per role id. For two ids the builder holds "( ?, ?," and the
        // deleteCharAt below turns it into "( ?, ?) ".
        for (int i = 0; i < roleIds.size(); i++) {
            roleIdsBuilder.append(" ?,");
        }
        roleIdsBuilder.deleteCharAt(roleIdsBuilder.length() - 1).append(") ");

        // The WHERE tests brcr columns, so rows without a matching business-role link are dropped
        // and the LEFT JOIN acts like an inner join. Only links with fenable '1' count. The role
        // ids are bound positionally through roleIds.toArray().
        StringBuilder sql = new StringBuilder()
            .append("SELECT DISTINCT ubr.fuserid FROM t_perm_userbizrole ubr ")
            .append("LEFT JOIN t_perm_bizrolecomrole brcr ON ubr.fbizroleid = brcr.fid ")
            .append("WHERE brcr.froleid IN ").append(roleIdsBuilder)
            .append("AND brcr.fenable = '1' ");

        // 结果格式为- [ userId1, userId2 ... ]
        Set<Long> bizUsers = DB.query(DBRoute.permission, sql.toString(), roleIds.toArray(),
                new ResultSetHandler<Set<Long>>() {

            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> result = new HashSet<>(16);
                while (rs.next()) {
                    // The value is read by position, so it must stay the first selected column,
                    // fuserid.
                    Long userId = rs.getLong(1);
                    result.add(userId);
                }

                return result;
            }
        });

        // Merging into the set removes users found by both paths. The returned list has no defined
        // order.
        bizUsers.addAll(users);

        return new ArrayList<>(bizUsers);
    }

    /**
     * 
     * 根据业务角色ID，获取此业务角色对应的人员列表
     * 
     * @param bizRoleId
     * @return 没有任何用户时返回null
     */
    public static List<Long> getUserByBizRole(String bizRoleId) {
        // 获取此角色用户<br>
        // 查询条件
        QFilter[] userRoleFilters = {new QFilter("bizrole", "=", bizRoleId)};
        // Same loading pattern as getUserByRole, but against perm_userbizrole filtered by bizrole.
        DynamicObject[] users = BusinessDataServiceHelper.load("perm_userbizrole", "user", userRoleFilters);

        // Stays null when nothing loads, so callers must check for null before iterating.
        List<Long> userIdList = null;
        if (users != null && users.length > 0) {
            Set<Long> userIdSet = new HashSet<>(users.length);
            for (DynamicObject row : users) {
                DynamicObject user = row.getDynamicObject("user");
                if (user != null && user.getBoolean("enable"))// 过滤未启用用户
                    userIdSet.add(user.getLong("id"));
            }
            userIdList = new ArrayList<>(userIdSet);
        }

        return userIdList;

    }

    /**
     * 
     * 根据业务角色ID，获取对应的业务应用与实体信息<br>
     * 
     * 包括业务角色以及其关联的共享角色<br>
     * 
     * 返回结构<br>
     * 
     * Map< 业务应用ID，List< 实体标识>>
     * 
     * @param bizRoleId
     *            业务角色ID
     * @return
     */
    public static Map<String, List<String>> getAppEntityByBizRole(final Long bizRoleId) {
        // The first branch takes items of the common roles linked to the business role, counting
        // only enabled links. The second branch takes the business role's own items. UNION removes
        // duplicate (app, entity) pairs, so each entity appears at most once per app. bizRoleId is
        // bound twice, once for each branch.
        Map<String, List<String>> appEntity = null;
        // 当有多个业务角色与一个共享角色有关联关系的时候，最终获取的业务应用与实体可能会重复
        // 结果会进行去重
        // 获取业务角色的权限（共享角色的权限包含在内）<br>
        String sql = new StringBuilder().append("SELECT rpd.FBIZAPPID AS BIZAPPID, rpd.FENTITYTYPEID AS ENTITYTYPEID ")
            .append("FROM t_perm_bizrolecomrole brcr ").append("INNER JOIN t_perm_roleperm rp ON brcr.FROLEID = rp.FROLEID ")
            .append("INNER JOIN t_perm_rolepermdetial rpd ON rpd.FID = rp.FID ").append("WHERE brcr.FID = ?")
            .append(" AND brcr.FENABLE = '1' ").append("UNION ")
            .append("SELECT brp.FBIZAPPID AS BIZAPPID, brp.FENTITYTYPEID AS ENTITYTYPEID ")
            .append("FROM t_perm_bizroleperm brp ").append("WHERE FID = ?").toString();
        // 结果格式为： Map< BIZAPPID , List< ENTITYTYPEID > >
        // 执行sql
        appEntity = DB.query(DBRoute.permission, sql, new Object[] {bizRoleId, bizRoleId},
                new ResultSetHandler<Map<String, List<String>>>() {

            public Map<String, List<String>> handle(ResultSet rs) throws Exception {

                Map<String, List<String>> bizAppEntity = new HashMap<String, List<String>>(16);

                while (rs.next()) {
                    String appId = rs.getString("BIZAPPID");
                    String entityId = rs.getString("ENTITYTYPEID");
                    // Groups entity ids under their app id. A null app id becomes an ordinary
                    // HashMap key.
                    bizAppEntity.computeIfAbsent(appId, k -> {
                        return new ArrayList<String>(10);
                    }).add(entityId);
                }

                return bizAppEntity;
            }
        });

        // 返回
        return appEntity;
    }

    /**
     * 
     * 判断用户是否拥有功能权限<br>
     * 
     * 未绑定该功能权限项的实体视为拥有权限
     * 
     * @param entityNum
     *            需要检查功能权限的实体编码
     * @param permItemId
     *            功能权限ID
     * @param hasPermMap
     *            用户拥有权限的情况数据结构 应用编码， 实体编码， 功能权限ID
     * @param checkPermEntityAppMap
     *            实体与校验权限应用的对应关系
     * @return
     */
    @Deprecated
    public static boolean hasPermInSpecificMap(String entityNum, String permItemId,
            Map<String, Map<String, Set<String>>> hasPermMap, Map<String, String> checkPermEntityAppMap) {

        // 未绑定该权限项的业务实体不参与此次检查
        String appIdForCheckPerm = checkPermEntityAppMap.get(entityNum);
        // An entity that does not bind permItemId passes before hasPermMap is looked at, so it
        // returns true even for an empty grant map. appIdForCheckPerm is null when the entity is
        // missing from checkPermEntityAppMap; hasPermMap.get(null) then finds nothing and the
        // method returns false.
        Set<String> bindPermItems = EntityMetadataCache.getPermissionItems(entityNum);
        if (!bindPermItems.contains(permItemId)) {
            return true;
        }

        if (hasPermMap == null || hasPermMap.size() == 0) {
            return false;
        }

        // The lookup goes app, then entity, then item. For example, a grant map
        // {appA:{bill:{view}}} with the entity mapped to appA and item "view" gives true, while an
        // entity mapped to appB gives false.
        Map<String, Set<String>> entityPermMap = hasPermMap.get(appIdForCheckPerm);

        if (entityPermMap == null || entityPermMap.size() == 0) {
            return false;
        }
        Set<String> permItemIds = entityPermMap.get(entityNum);
        if (permItemIds == null || permItemIds.size() == 0) {
            return false;
        }
        if (permItemIds.contains(permItemId)) {
            return true;
        }
        return false;
    }

    /**
     * 
     * 获取由表单编码到实体编码的转换<br>
     * 
     * 当表单对应的实体编码为empty的时候，使用表单编码代替实体编码
     * 
     * @param formNum
     *            表单编码
     * @return 实体编码
     */
    public static String getEntityNumByFormNum(String formNum) {
        // Any exception, including a missing form config, is logged and turns into a null result
        // and not a thrown error.
        String entityNum = null;
        try {
            // 缓存读取
            entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        } catch (Exception e) {
            logger.error(String.format("获取表单 %s 对应的实体标识时出错", formNum), e);
            return null;
        }
        // The literal "empty" marks a form with no bound entity. For example, form "abc" with
        // entity id "empty" returns "abc".
        if (entityNum != null && entityNum.equals("empty")) {
            // 使用表单编码代理
            entityNum = formNum;
        }
        return entityNum;
    }

    /**
     * 批量转换
     */
    public static Map<String, String> getEntityNumsByFormNums(List<String> pFormNums) {
        // Reads bos_formmeta from cache for all given form numbers in one filter. "basedatafield"
        // is the form's entity reference.
        Map<String, String> results = new HashMap<>(16);
        Map<Object, DynamicObject> allFormMeta = BusinessDataServiceHelper.loadFromCache("bos_formmeta",
                "number, basedatafield", new QFilter[] {new QFilter("number", "in", pFormNums)});
        // A form that is missing, has a blank number or has no entity is skipped, so the result
        // can have fewer keys than the input. Unlike getEntityNumByFormNum, there is no "empty"
        // substitution here.
        for (DynamicObject dObj : allFormMeta.values()) {
            if (dObj == null) {
                continue;
            }
            String formNum = dObj.getString("number");
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            DynamicObject entObj = dObj.getDynamicObject("basedatafield");
            if (entObj == null) {
                continue;
            }
            String entNum = entObj.getString("number");
            if (StringUtils.isEmpty(entNum)) {
                continue;
            }

            results.put(formNum, entNum);
        }
        return results;
    }

    /**
     * 
     * 判断用户是否是超级用户
     * 
     * @return
     */
    public static boolean isSuperUser(long userId) {
        return SuperUserCache.isSuperUser(userId);
    }

    /**
     * 
     * 根据应用菜单信息，获取其菜单对应的表单编码<br>
     * 
     * 没有表单编码的菜单不会计入
     * 
     * @return
     */
    public static List<String> getFormNumFromMenuMeta(List<AppMenuInfo> menuList) {
        // Keeps menu order and duplicates. Only menus with a blank form id are skipped.
        List<String> allMenuFormNums = new ArrayList<String>(100);
        for (AppMenuInfo appMenuInfo : menuList) {
            String formNum = appMenuInfo.getFormId();
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            allMenuFormNums.add(formNum);
        }
        return allMenuFormNums;
    }

    /**
     * 获取应用中配置了功能权限的表单列表，当前用户和管理员共用这里的校验逻辑<br>
     * 
     * 返回结构：List<实体编码>
     */
    public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums) {
        // Passes null as the item map, so hasBindFuncPermFormNums collects no permission items.
        return getHasBindPermFormNums(allMenuFormNums, null);
    }

    /**
     * 获取应用中配置了功能权限的表单列表<br>
     * 
     * entityPermItemMap 实体与其拥有的权限项
     * 
     * 返回结构：List<实体编码>
     * 
     */
    public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums,
            Map<String, Set<String>> entityPermItemMap) {

        // Four steps: drop blank form numbers, map the forms to entities in one batch, keep
        // entities whose control type controls function, then keep those still present in
        // t_perm_functionperm. Despite the name, the result holds entity numbers.
        List<String> numList = new ArrayList<>(10);

        if (allMenuFormNums == null || allMenuFormNums.size() == 0) {
            // 此应用下不存在任何实体则直接返回
            return numList;
        }

        // 筛选出非空的表单编码
        List<String> formNums = new ArrayList<>(10);
        for (int i = 0; i < allMenuFormNums.size(); i++) {
            String formNum = allMenuFormNums.get(i);
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            formNums.add(formNum);
        }
        // 查询出所有的表单的实体类型
        Map<String, String> formNumEntityNumMap = getEntityNumsByFormNums(formNums);

        // Two forms bound to the same entity put that entity in numList twice. The DISTINCT query
        // and the set in hasBindFuncPermFormNums remove the duplicate.
        for (String entityNum : formNumEntityNumMap.values()) {

            // The control type is used without a null check, so every mapped entity must have one
            // in EntityMetadataCache.
            boolean isCtrlFunction = EntityMetadataCache.getPermissionControlType(entityNum).isControlFunction();
            if (isCtrlFunction) {
                numList.add(entityNum);
            }
        }

        // This return is needed as well as cheap. An empty list passed on would drop the WHERE
        // clause below and return every entity in t_perm_functionperm.
        if (numList.isEmpty()) {
            return numList;
        }

        // 继续在功能权限表进行过滤，排除功能权限已经全部被删除的实体编码
        return hasBindFuncPermFormNums(numList, entityPermItemMap);
    }

    /**
     * 从功能权限表中筛选出拥有权限项的实体<br>
     * 
     * @param entityNums
     *            所有实体标识
     * @return 拥有权限项的实体标识
     */
    public static List<String> hasBindFuncPermFormNums(List<String> entityNums) {
        return hasBindFuncPermFormNums(entityNums, null);
    }

    /**
     * 从功能权限表中筛选出拥有权限项的实体<br>
     * 
     * 如果入参的entityPermItemMap为空，则不往entityPermItemMap中塞数据<br>
     * 
     * @param entityNums
     *            所有实体标识
     * @param entityPermItemMap
     *            实体与其自身拥有的权限项, 不参与到判断逻辑中，只是一个附属数据的获取
     * @return 拥有权限项的实体标识
     */
    public static List<String> hasBindFuncPermFormNums(List<String> entityNums,
            Map<String, Set<String>> entityPermItemMap) {

        // emptyMap is true only when the caller passed null. An empty but non-null map still gets
        // filled, because the map is only an extra output and plays no part in the filtering.
        List<String> resultNumList = new ArrayList<String>(10);
        boolean emptyMap = entityPermItemMap == null;

        // 从t_perm_functionperm这张表中进行查找，有些实体的权限项可能已被全部删掉
        StringBuilder sb = new StringBuilder()
            .append("select distinct FENTITYTYPEID ");

        // When items are collected, the DISTINCT applies to (entity, item) pairs, so each entity
        // comes back once per item.
        if (!emptyMap)
        {
            sb.append(", FPERMITEMID ");
        }

        sb.append(" from t_perm_functionperm ");

        Object[] params = null;
        // With a null or empty list no WHERE is added and params stays null, so the whole table is
        // read. For ["a","b"] the clause becomes " where FENTITYTYPEID in (?,?)".
        if (entityNums != null && !entityNums.isEmpty()) {
            sb.append(" where FENTITYTYPEID in (");
            int size = entityNums.size();
            params = new Object[size];
            for (int i = 0; i < size; i++) {
                sb.append('?');
                params[i] = entityNums.get(i);
                if (i != size - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
        }

        resultNumList = DB.query(DBRoute.permission, sb.toString(), params, new ResultSetHandler<List<String>>() {

            public List<String> handle(ResultSet rs) throws Exception {
                // The set removes repeated entity numbers, which occur whenever FPERMITEMID is
                // also selected.
                Set<String> hasBindNumList = new HashSet<>(1000);
                while (rs.next()) {
                    String entityNum = rs.getString("FENTITYTYPEID");
                    hasBindNumList.add(entityNum);

                    if (!emptyMap)
                    {
                        String permItemId = rs.getString("FPERMITEMID");
                        // Fills the caller's map as a side effect while the rows stream, grouping
                        // item ids per entity.
                        entityPermItemMap.computeIfAbsent(entityNum, k -> new HashSet<>()).add(permItemId);
                    }
                }

                return new ArrayList<String>(hasBindNumList);
            }
        });

        return resultNumList;
    }

    /**
     * 
     * 获取实体对应的权限校验的应用<br>
     * 
     * 实体选择应用的规则：<br>
     * 
     * A.如果此实体被发布到了当前应用，则选择当前应用<br>
     * B.如果当前应用为全用户应用，且实体对应的表单被分配到了当前应用的菜单，则选择当前应用<br>
     * C.否则，使用实体所属应用（扩展应用切换为原始应用）<br>
     * 
     * @param curAppId
     *            当前操作所在的应用
     * @param entityNums
     *            实体列表
     * @return 结构Map<实体标识,应用标识>
     * 
     */
    public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums) {

        // 入参检查<br>
        if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {

            // With no current app, or with "bos", rule C is applied to every entity: its own app,
            // translated to its original app. A null from the relation map is stored as the value.
            // Exceptions from getAppIdByFormNum are not caught in this branch.
            Map<String, String> result = new HashMap<>(entityNums.size());
            Map<String, String> extAppOrgnlAppMap = getExtAppAndOrgnlAppRel();
            for (String entityNum : entityNums) {
                String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
                appId = extAppOrgnlAppMap.get(appId);
                result.put(entityNum, appId);
            }
            return result;
        }

        // 没有在当前应用下发布的实体
        List<String> noPublishEntityNums = new ArrayList<>(10);

        // 1.从被发布应用获取<br>
        Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);

        // After rule A, a non-all-user app sends every unpublished entity straight to rule C. An
        // all-user app, or a null AppInfo, goes through the menu check of rule B first.
        AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
        if (appInfo != null && !appInfo.isAllUserApp()) {
            for (String tempEntityNum : entityNums) {
                if (!result.containsKey(tempEntityNum)) {
                    noPublishEntityNums.add(tempEntityNum);
                }
            }
        } else {
            // 2.需要从菜单表单获取
            List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(curAppId);
            // 所有表单标识
            List<String> formNumsFromMenu = new ArrayList<String>(8);
            for (AppMenuInfo appMenu : appMenus) {
                // 从应用下的菜单中获取对应的表单
                String formNumFromMenu = appMenu.getFormId();
                if (StringUtils.isEmpty(formNumFromMenu)) {
                    continue;
                }
                formNumsFromMenu.add(formNumFromMenu);
            }
            // Resolves every menu form to its entity in one batch, so the inner loop below only
            // does map lookups.
            Map<String, String> formNumAndEntNumMap = getEntityNumsByFormNums(formNumsFromMenu);

            // 判断哪些实体在应用下有输出的菜单
            for (String tempEntityNum : entityNums) {
                if (!result.containsKey(tempEntityNum)) {
                    boolean ifFound = false;
                    // Scans all menus for each unpublished entity, so the cost grows with entities
                    // times menus. The first menu whose form resolves to the entity ends the scan.
                    for (AppMenuInfo appMenu : appMenus) {
                        // 从应用下的菜单中获取对应的表单
                        String formNumFromMenu = appMenu.getFormId();
                        if (StringUtils.isEmpty(formNumFromMenu)) {
                            continue;
                        }

                        String entityNumFromFormId = formNumAndEntNumMap.get(formNumFromMenu);
                        if (!StringUtils.isEmpty(entityNumFromFormId) && tempEntityNum.equals(entityNumFromFormId)) {
                            ifFound = true;
                            break;
                        }
                    }
                    // 满足此要求的实体可以在此应用下进行直接授权
                    if (ifFound) {
                        result.put(tempEntityNum, curAppId);
                    } else {
                        noPublishEntityNums.add(tempEntityNum);
                    }
                }
            }

        }

        // Rule C. An entity whose app lookup throws is logged and left out, so callers reading the
        // map get null for it.
        if (!noPublishEntityNums.isEmpty()) {

            //获取原始应用与扩展应用之间的关系
            Map<String, String> extAppOrgnlAppMap = getExtAppAndOrgnlAppRel();
            for (String entityNum : noPublishEntityNums) {
                String appId = null;
                try {
                    appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
                } catch (Exception e) {
                    logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
                    continue;
                }
                // 当获取的应用为扩展应用，需要切换为原始应用进行校验
                appId = extAppOrgnlAppMap.get(appId);
                // getExtAppAndOrgnlAppRel maps an original app to itself, so only extension apps
                // actually change here.
                result.put(entityNum, appId);
            }
        }

        return result;
    }

    /**
     * 
     * 获取实体对应的权限校验的应用<br>
     * 
     * 实体选择应用的规则：<br>
     * 
     * A.如果此实体被发布到了当前应用，则选择当前应用<br>
     * B.否则，使用实体所属应用（扩展应用切换为原始应用）<br>
     * 
     * @param curAppId
     *            当前操作所在的应用
     * @param entityNums
     *            实体列表
     * @return 结构Map<实体标识,应用标识>
     * 
     */
    public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums) {

        // 入参检查<br>
        if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {

            // Same fallback as in getCheckPermEntityAppMap, used when there is no current app or
            // it is "bos".
            Map<String, String> result = new HashMap<>(entityNums.size());
            Map<String, String> extAppOrgnlAppMap = getExtAppAndOrgnlAppRel();
            for (String entityNum : entityNums) {
                String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
                appId = extAppOrgnlAppMap.get(appId);
                result.put(entityNum, appId);
            }
            return result;
        }

        List<String> noPublishEntityNums = new ArrayList<>();

        // 1.从被发布应用获取<br>
        Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);

        AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
        // There is no menu check here. When AppInfo is null no entity is queued for rule C, so
        // only entities published to curAppId get an entry. For example, an entity published to
        // app X maps to X, and an unpublished one maps to its own original app.
        if (appInfo != null) {
            for (String tempEntityNum : entityNums) {
                if (!result.containsKey(tempEntityNum)) {
                    noPublishEntityNums.add(tempEntityNum);
                }
            }

        }

        if (!noPublishEntityNums.isEmpty()) {

            //获取原始应用与扩展应用之间的关系
            Map<String, String> extAppOrgnlAppMap = getExtAppAndOrgnlAppRel();
            // Same rule C loop as the first variant: failures are logged and skipped, and
            // extension apps are translated to their original app.
            for (String entityNum : noPublishEntityNums) {
                String appId = null;
                try {
                    appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
                } catch (Exception e) {
                    logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
                    continue;
                }
                appId = extAppOrgnlAppMap.get(appId);
                result.put(entityNum, appId);
            }
        }

        return result;
    }

    /**
     * 获取所有应用与其原始应用的对应关系
     * 
     * @return HashMap<String 应用id，String 原始应用id>
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return getExtAppAndOrgnlAppRel(null);
    }

    /**
     * 获取应用与其原始应用的对应关系，原始应用对应其自身
     * @param appId 应用id（可为空，为空时查询所有应用）
     * @return HashMap<String 应用id，String 原始应用id>
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId)
    {
        // With a blank appId the filter stays null and every app row is loaded from cache.
        Map<String, String> map = new HashMap<>(16);
        QFilter[] qFilters = null;
        if (StringUtils.isNotEmpty(appId))
        {
            qFilters = new QFilter[] {new QFilter("id", "=", appId)};
        }
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id, masterid", qFilters);
        for (DynamicObject dObj : appInfoMap.values())
        {
            String id = dObj.getString("id");
            String masterid = dObj.getString("masterid");
            // An app without masterid is an original app and maps to itself. For example,
            // extension E with masterid M gives E→M, and M gives M→M.
            if (StringUtils.isEmpty(masterid))
            {
                map.put(id, id);
                continue;
            }
            map.put(id, masterid);
        }

        return map;
    }

    /**
     * 根据扩展应用或者原始应用id 来获取相关的所有应用id
     * @param appIds 应用id 可为空，为空时返回所有应用
     * @return id或原始应用id在指定应用id中的所有应用id
     */
    public static List<String> getExtAppByAppId(List<String> appIds)
    {
        List<String> result = new ArrayList<>(10);
        QFilter[] qFilters = null;
        if (!CollectionUtils.isEmpty(appIds))
        {
            // Matching on id or masterid means that passing an original app id returns that app
            // plus all of its extension apps.
            qFilters = new QFilter[] {new QFilter("id", "in", appIds).or("masterid", "in", appIds)};
        }
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id, masterid", qFilters);
        for (DynamicObject dObj : appInfoMap.values())
        {
            String id = dObj.getString("id");
            result.add(id);
        }

        return result;
    }

    /**
     * 计算被发布到指定应用的实体
     * 
     * @param appId
     * @return
     */
    public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums) {
        // The value is always appId. An entity is included only when its control type lists appId
        // among its publish apps.
        Map<String, String> result = new HashMap<>(16);

        for (String entityNum : entityNums) {
            // Entities with no control type or with no publish apps are skipped without error.
            PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
            if (pct == null)
                continue;
            List<String> publishApps = pct.getPublishApps();
            if (publishApps == null || publishApps.size() == 0)
                continue;
            if (publishApps.contains(appId)) {
                result.put(entityNum, appId);
            }

        }

        return result;
    }

    /**
     * 
     * 获取用户的所有权限<br>
     * 
     * 未经过组织处理的数据结构<br>
     * 
     * Map<应用ID,Map<实体标识,Set<操作标识>>>
     * 
     * @param userId
     *            用户ID
     * @return Map<应用ID,Map<实体标识,Set<操作标识>>>
     * 
     */
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
        // Delegates with no app filter and no entity filter.
        return getUserPermWithNoOrg(userId, null);
    }

    /**
     * 
     * 获取用户的所有权限<br>
     * 
     * 未经过组织处理的数据结构<br>
     * 
     * Map<应用ID,Map<实体标识,Set<操作标识>>>
     * 
     * @param userId
     *            用户ID
     * @param pAppId
     *            应用ID
     * @return Map<应用ID,Map<实体标识,Set<操作标识>>>
     * 
     */
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
        return getUserPermWithNoOrg(userId, pAppId, null);
    }

    /**
     * Delegates to the three-argument version with no app filter and no entity filter.
     */
    public static UserPermResult getUserPermInfo(Long userId)
    {
        return getUserPermInfo(userId, null);
    }

    public static UserPermResult getUserPermInfo(Long userId, String pAppId)
    {
        return getUserPermInfo(userId, pAppId, null);
    }

    /**
     * 
     * 获取用户的所有权限<br>
     * 
     * 未经过组织处理的数据结构<br>
     * 
     * 岗位角色、业务角色的分配存在有效时间<br>
     * 
     * 数据结构<br>
     * 
     * Map<应用ID,<实体标识,<操作标识>>>
     * 
     * @param userId
     *            用户ID
     * @param pAppId
     *            应用ID
     * @param formNumEntityNumMap
     *            可以指定的表单编码与实体编码的对应情况map
     * @return 权限结果类（包含权限信息，以及下次计算的剩余时长）
     */
    public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap)
    {

        // The permission map is computed first. The two time scans below only decide how long the
        // result may be cached.
        UserPermResult upr = new UserPermResult();

        Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId, pAppId,
                formNumEntityNumMap);
        upr.setUserPermInfoMap(userPermInfoMap);

        // 查询最近的有效时间节点
        // 岗位角色的时间查询
        StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder()
            .append(" select ur.fstarttime, ur.fendtime ")
            .append(" from t_perm_userrole ur ")
                .append(" inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') ")
                .append(" where ur.fuserid = ? ");

        // Reads every assignment of the user to an enabled role, whether or not it is valid now.
        // Both future starts and future ends matter.
        DataSet queryComRoleClosestTimeDS = DB.queryDataSet("queryComRoleClosestTimeDS", DBRoute.permission,
                sbQueryCommonRoleClosestTimeSql.toString(),
                new Object[] {userId});
        // closestTime starts at the default far end time and can only move earlier. "now" is taken
        // once, so both scans compare against the same moment.
        Date closestTime = getDefaultEndTime();
        Date now = new Date();
        while (queryComRoleClosestTimeDS.hasNext()) {
            Row row = queryComRoleClosestTimeDS.next();
            Date startTime = row.getDate("fstarttime");
            Date endTime = row.getDate("fendtime");

            // Keeps the earliest boundary still ahead of now. For example, at 10:00, with role A
            // ending at 12:00 and role B starting at 11:00, closestTime becomes 11:00, because B's
            // start will change the permissions. Boundaries in the past are ignored.
            if (endTime != null && endTime.before(closestTime) && endTime.after(now)) {
                closestTime = endTime;
            }
            if (startTime != null && startTime.before(closestTime) && startTime.after(now)) {
                closestTime = startTime;
            }
        }
        closeDataSet(queryComRoleClosestTimeDS);

        // 业务角色的时间查询
        StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder()
            .append(" select ubr.fstarttime, ubr.fendtime ")
            .append(" from t_perm_userbizrole ubr ")
            .append(" inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') ")
            .append(" where ubr.fuserid = ? ");

        // Business-role assignments go through the same scan and share closestTime, so the
        // earliest boundary of either kind wins.
        DataSet queryBizRoleClosestTimeDS = DB.queryDataSet("queryBizRoleClosestTimeDS", DBRoute.permission,
                sbQueryBizRoleClosestTimeSql.toString(),
                new Object[] {userId});

        while (queryBizRoleClosestTimeDS.hasNext()) {
            Row row = queryBizRoleClosestTimeDS.next();
            Date startTime = row.getDate("fstarttime");
            Date endTime = row.getDate("fendtime");

            if (endTime != null && endTime.before(closestTime) && endTime.after(now)) {
                closestTime = endTime;
            }
            if (startTime != null && startTime.before(closestTime) && startTime.after(now)) {
                closestTime = startTime;
            }
        }
        closeDataSet(queryBizRoleClosestTimeDS);
        // Date.getYear counts from 1900, so 1099 is the default year set by getDefaultEndTime. Any
        // earlier boundary changes the year and leads to a remaining time. For example, a boundary
        // 30 minutes ahead with a 3600-second cache setting gives 1800.
        if (closestTime.getYear() != 1099) {
            // 年份仍为默认结束时间(2999年)表示没有任何有效期限制
            // 计算closestTime之前剩余时间
            int remainExpireTime = calcRemainExpireTime(new Date(), closestTime);
            upr.setRemainExpireTime(remainExpireTime);
        }

        return upr;
    }

    /**
     * 
     * 获取用户的所有权限<br>
     * 
     * 未经过组织处理的数据结构<br>
     * 
     * 岗位角色的分配存在有效时间<br>
     * 
     * 数据结构<br>
     * 
     * Map<应用ID,<实体标识,<操作标识>>>
     * 
     * @param userId
     *            用户ID
     * @param pAppId
     *            应用ID
     * @param formNumEntityNumMap
     *            可以指定的表单编码与实体编码的对应情况map
     * @return
     * 
     */
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId,
            Map<String, String> formNumEntityNumMap) {

        // Filled in three passes on one map: direct grants, then role grants added, then disabled
        // items removed. Each pass changes the same nested sets.
        Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);

        // 获取对应的实体标识的临时表
        Algo algo = Algo.create(PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs");
        // One string column, ht_entNum, for an in-memory dataset that later serves as the
        // hash-join table for direct grants.
        RowMeta rowMeta = new RowMeta(new String[] {"ht_entNum"}, new DataType[] {DataType.StringType});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        DataSet entityNumDs = null;

        // sql in中的实体标识
        String sqlIn_EntNum = null;

        // 构建临时表
        if (formNumEntityNumMap != null && !formNumEntityNumMap.isEmpty())
        {
            // The same entity numbers feed both the SQL IN literal and the dataset rows. For the
            // values a and b' the literal becomes "( 'a', 'b''')", because escapeSqlLiteral
            // doubles quotes.
            StringBuilder sb = new StringBuilder("(");
            for (String entityNum : formNumEntityNumMap.values())
            {
                sb.append(" '").append(escapeSqlLiteral(entityNum)).append("',");

                builder.append(new Object[] {entityNum});

            }
            // Replaces the final comma with the closing parenthesis. The map is known to be
            // non-empty here, so a comma exists.
            sb.setCharAt(sb.lastIndexOf(","), ')');

            sqlIn_EntNum = sb.toString();
        }

        // The dataset is built only when an entity filter exists. Otherwise entityNumDs stays null
        // and no join or IN clause is applied.
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            entityNumDs = builder.build();
        }

        // 启用单一业务角色时按业务角色获取
        if (isEnableSingleBizRole()) {
            // The single business role path receives only the SQL literal and not the entity
            // dataset. It returns before the try block below.
            return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum);
        }

        String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrg";

        // Declared outside the try so that finally can close whichever datasets were opened before
        // an exception.
        DataSet userPermDS = null;
        DataSet appEntRelDS1 = null;
        DataSet appEntRelDS2 = null;
        DataSet appEntRelDS3 = null;
        DataSet userRolePermDS = null;

        // 禁用功能权限
        DataSet disfuncPermDS = null;

        try {
            // 用户直接授权的权限明细
            StringBuilder sbUserPermSql = new StringBuilder()
                .append(" SELECT DISTINCT upd.fbizappid upd_appid, upd.fentitytypeid upd_entnum, upd.fpermitemid upd_permitemid")
                .append(" FROM t_perm_userpermdetail upd WHERE upd.fid IN ( ")
                .append(" SELECT up.fid FROM t_perm_userperm up WHERE up.fuserid = ? ) ");

            // Direct grants for the user. The subquery selects the user's header ids in
            // t_perm_userperm.
            userPermDS = DB.queryDataSet(algoKeyPrefix + ".userPermDS", DBRoute.permission,
                    sbUserPermSql.toString(),
                    new Object[]{userId});
            // 添加实体过滤条件
            if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
                // The hash join keeps only grant rows whose entity number is in the temp table,
                // and it keeps just the three upd_ columns.
                userPermDS = userPermDS.hashJoin(entityNumDs.toHashTable("ht_entNum"), PROP_UPD_ENTNUM).selectLeftFields(
                        new String[] {"upd_appid", PROP_UPD_ENTNUM, "upd_permitemid"}).finish();
            }

            // 应用指定的情况下，需要拥有实体的ID
            if (StringUtils.isNotEmpty(pAppId)) {

                // App-entity relation rows from the meta route. Three instances exist, one for
                // each of the three joins below, and both copies are taken before appEntRelDS1 is
                // joined.
                appEntRelDS1 = queryAppEntNums(pAppId);

                appEntRelDS2 = appEntRelDS1.copy();

                appEntRelDS3 = appEntRelDS1.copy();

                // A LEFT join keeps every grant row, whether or not the entity belongs to pAppId.
                // The loop below reads only the upd_ columns.
                userPermDS = userPermDS.join(appEntRelDS1, JoinType.LEFT)
                        .on(PROP_UPD_ENTNUM, PROP_ENT_NUM)
                        .select(new String[]{"upd_appid", PROP_UPD_ENTNUM, "upd_permitemid"},
                                new String[]{PROP_ENT_ID, PROP_ENT_NUM})
                        .finish();

            }
            while (userPermDS.hasNext())
            {
                Row row = userPermDS.next();
                // 应用ID
                String appId = row.getString("upd_appid");
                // 被授权的实体编码
                String entityNum = row.getString("upd_entnum");
                //实体权限标识
                String permItemId = row.getString("upd_permitemid");
                // Rows with a blank app, entity or item are dropped, so the map never gets empty
                // keys from this source.
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId))
                {
                    continue;
                }
                appEntityPermMap.computeIfAbsent(appId, k -> {
                    return new HashMap<>(16);
                }).computeIfAbsent(entityNum, k -> {
                    return new HashSet<String>();
                }).add(permItemId);

            }

            String sqlPart = "";

            // When enabled, the time condition goes into the role-assignment subquery only. Direct
            // grants are not limited by time.
            boolean enableValidateTime = isEnableValidateTime();
            if (enableValidateTime) {
                // 有效时间限制条件
                sqlPart =  
                          " and (now() between ur.fstarttime and ur.fendtime" // 都不为空才判断是否在时间内
                        + " or (ur.fstarttime is null and  ur.fendtime is null)"// 都为空则认为一直有效
                        + " or  (now() >= ur.fstarttime and ur.fendtime is null)" // 结束时间为空比较开始时间
                        + " or (ur.fstarttime is null and now() <=  ur.fendtime )" // 开始时间为空比较结束时间

                        + ")" ;
            }

            // 角色菜单权限
            StringBuilder sbUserRoleSql = new StringBuilder()
                .append("SELECT distinct rpd.fbizappid rpd_appid, rpd.fentitytypeid rpd_entnum, rpd.fpermitemid rpd_permitemid")
                .append(" FROM t_perm_roleperm rp ")
                .append(" INNER JOIN t_perm_rolepermdetial rpd ON rp.fid = rpd.fid ")
                // 检查岗位角色的有效性
                .append(" INNER JOIN (")
                .append(
                        "   SELECT DISTINCT ur.froleid FROM T_PERM_USERROLE ur ")
                .append("     INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
                .append(
                        "   WHERE ur.fuserid = ? AND r.fenable = '1' ")
                .append(sqlPart)
                .append(" ) urr on (urr.froleid = rp.froleid) ")
                .append(" INNER JOIN t_perm_role r ON r.fid = urr.froleid ")

                .append(" WHERE r.fenable = '1' ");

            // Role grants are narrowed with the quoted IN literal, whereas direct grants used the
            // hash join. Both use the same entity set.
            if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
                sbUserRoleSql.append(" and rpd.fentitytypeid in ").append(sqlIn_EntNum);
            }

            // The user id is the only bound parameter. The time clause uses the database's now().
            userRolePermDS = DB.queryDataSet(algoKeyPrefix + ".userRolePermDS", DBRoute.permission,
                    sbUserRoleSql.toString(),
                    new Object[]{userId});

            // 应用指定的情况下，需要拥有实体的ID
            if (StringUtils.isNotEmpty(pAppId)) {

                userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT)
                        .on(PROP_RPD_ENTNUM, PROP_ENT_NUM)
                        .select(new String[] {"rpd_appid", PROP_RPD_ENTNUM, "rpd_permitemid"},
                                new String[] {PROP_ENT_ID, PROP_ENT_NUM})
                        .finish();

            }

            // The inner loop reads the dataset to the end, so the outer loop body runs at most
            // once.
            while (userRolePermDS.hasNext()) {
                while (userRolePermDS.hasNext()) {
                    Row row = userRolePermDS.next();
                    String appId = row.getString("rpd_appid");
                    String entityNum = row.getString(PROP_RPD_ENTNUM);
                    String permItemId = row.getString("rpd_permitemid");
                    if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum)
                            && !StringUtils.isEmpty(permItemId)) {
                        appEntityPermMap.computeIfAbsent(appId, k -> {
                            return new HashMap<>(16);
                        }).computeIfAbsent(entityNum, k -> {
                            return new HashSet<String>();
                        }).add(permItemId);
                    }
                }
            }

            // 功能权限去掉被限制的操作权限
            StringBuilder sbDisfuncPermSql = new StringBuilder()
                .append("SELECT distinct dfp.fbizappid dfp_appid, dfp.fentitytypeid dfp_entnum, dfp.fpermitemid dfp_permitemid")
                .append(" FROM t_perm_disfunperm dfp ").append(" WHERE dfp.fuserid = ? ");

            // Disabled items for this user, narrowed by the same entity literal.
            if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
                sbDisfuncPermSql.append(" and dfp.fentitytypeid in ").append(sqlIn_EntNum);
            }
            disfuncPermDS = DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS", DBRoute.permission,
                    sbDisfuncPermSql.toString(),
                    new Object[]{userId});

            // 应用指定的情况下，需要拥有实体的ID
            if (StringUtils.isNotEmpty(pAppId)) {

                disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT)
                        .on(PROP_DFP_ENTNUM, PROP_ENT_NUM)
                        .select(new String[] {PROP_DFP_APPID, PROP_DFP_ENTNUM, PROP_DFP_PERMITEMID},
                                new String[] {PROP_ENT_ID, PROP_ENT_NUM})
                        .finish();
            }

            // 功能权限去掉被限制的操作权限
            while (disfuncPermDS.hasNext()) {
                Row row = disfuncPermDS.next();
                String appId = row.getString(PROP_DFP_APPID);
                String entityNum = row.getString(PROP_DFP_ENTNUM);
                String permItemId = row.getString(PROP_DFP_PERMITEMID);
                // Removes disabled items after both grant sources are merged, so an item granted
                // by either source is removed. Emptied entity sets and app maps are pruned. For
                // example, {app:{bill:{view}}} minus (app, bill, view) leaves an empty map.
                Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
                if (formPermMap == null) {
                    continue;
                }
                Set<String> valueSet = formPermMap.get(entityNum);
                if (valueSet != null) {
                    valueSet.remove(permItemId);
                    if (valueSet.size() == 0) {
                        formPermMap.remove(entityNum);
                    }
                }
                if (formPermMap.size() == 0) {
                    appEntityPermMap.remove(appId);
                }

            }
        } finally {
            // 关闭实体临时表
            if (entityNumDs != null) {
                // The temp entity dataset is closed here on its own, because closeDataSet below
                // only receives the query datasets.
                entityNumDs.close();
            }
            // closeDataSet skips nulls, so datasets that were never opened cause no error.
            closeDataSet(userPermDS, appEntRelDS1, appEntRelDS2, appEntRelDS3, userRolePermDS, disfuncPermDS);
        }

        return appEntityPermMap;
    }

    /**
     * 
     * 启用单一业务角色时，按用户所选的业务角色获取权限<br>
     * 
     * 包括业务角色权限、业务角色关联的通用角色权限，并去掉业务角色中被禁用的权限
     * 
     * @param userId
     *            用户ID
     * @param pAppId
     *            应用ID
     * @param sqlIn_EntNum
     *            sql in 中的实体标识表达式，可为空
     * @return Map<应用ID,Map<实体标识,Set<操作标识>>>
     */
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId, String pAppId,
            String sqlIn_EntNum) {
        Map<String, Map<String, Set<String>>> resultMap = new HashMap<>(16);
        // Reads the business role the user has selected from UserBizRoleCache. Without a selection
        // the user gets an empty permission map.
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        if (StringUtils.isEmpty(bizRoleId)) {
            return resultMap;
        }

        String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrgBySingleBizRole";

        DataSet bizRolePermDS = null;
        DataSet appEntRelDS1 = null;
        DataSet appEntRelDS2 = null;
        DataSet appEntRelDS3 = null;
        DataSet bizRoleComRolePermDS = null;

        // 禁用功能权限
        DataSet disfuncPermDS = null;
        try {

            StringBuilder sql = new StringBuilder();
            // 业务角色配置权限
            sql.append(
                    "SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM t_perm_bizroleperm a ")
                    .append(" WHERE a.fid = ? ");
            if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
                sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
            }
            // Long.valueOf throws NumberFormatException if the cached role id is not numeric. The
            // same conversion is repeated for the two later queries.
            bizRolePermDS = DB.queryDataSet(algoKeyPrefix + ".bizRolePermDS",
                    DBRoute.permission, sql.toString(), new Object[] {Long.valueOf(bizRoleId)});

            // 应用指定的情况下，需要拥有实体的ID
            if (StringUtils.isNotEmpty(pAppId)) {

                // Same three relation instances as in getUserPermWithNoOrg, one for each of the
                // three joins that follow.
                appEntRelDS1 = queryAppEntNums(pAppId);

                appEntRelDS2 = appEntRelDS1.copy();

                appEntRelDS3 = appEntRelDS1.copy();

                bizRolePermDS = bizRolePermDS.join(appEntRelDS1, JoinType.LEFT)
                        .on(PROP_BRP_ENTNUM, PROP_ENT_NUM)
                        .select(new String[] {"brp_appid", PROP_BRP_ENTNUM, "brp_permitemid"},
                                new String[] {PROP_ENT_ID, PROP_ENT_NUM})
                        .finish();
            }
            // The business role's own items go into resultMap first. The rows are added without a
            // blank-value check.
            while (bizRolePermDS.hasNext()) {
                Row row = bizRolePermDS.next();
                String appId = row.getString("brp_appid");
                String entNum = row.getString(PROP_BRP_ENTNUM);
                String permItemId = row.getString("brp_permitemid");
                resultMap.computeIfAbsent(appId, k -> {
                    return new HashMap<>(16);
                }).computeIfAbsent(entNum, k -> {
                    return new HashSet<String>();
                }).add(permItemId);
            }

            // 共享角色权限
            sql.setLength(0);
            // 只查询启用的岗位角色
            sql.append(
                    "select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum, d.fpermitemid brcr_permitemid ")
                    .append("from t_perm_bizrolecomrole a ")
                    .append("join t_perm_role b on a.froleid=b.fid ")
                    .append("join t_perm_roleperm c on b.fid=c.froleid ")
                    .append("join t_perm_rolepermdetial d on c.fid=d.fid ")
                    .append("where a.fid = ? ").append("and a.fenable = '1' ").append("and b.fenable = '1' ");
            if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
                sql.append(" AND d.fentitytypeid in ").append(sqlIn_EntNum);
            }
            // Items of enabled common roles linked to the selected business role through an
            // enabled link are merged into the same map, so overlaps collapse inside the sets.
            bizRoleComRolePermDS = DB.queryDataSet(algoKeyPrefix + ".bizRoleCommonPermDS", DBRoute.permission,
                    sql.toString(),
                    new Object[] {Long.valueOf(bizRoleId)});
            // 应用指定的情况下，需要拥有实体的ID
            if (StringUtils.isNotEmpty(pAppId)) {

                bizRoleComRolePermDS = bizRoleComRolePermDS.join(appEntRelDS2, JoinType.LEFT)
                        .on(PROP_BRCR_ENTNUM, PROP_ENT_NUM)
                        .select(new String[] {"brcr_appid", PROP_BRCR_ENTNUM, "brcr_permitemid"},
                                new String[] {PROP_ENT_ID, PROP_ENT_NUM})
                        .finish();
            }
            while (bizRoleComRolePermDS.hasNext()) {
                Row row = bizRoleComRolePermDS.next();
                String appId = row.getString("brcr_appid");
                String entNum = row.getString(PROP_BRCR_ENTNUM);
                String permItemId = row.getString("brcr_permitemid");
                resultMap.computeIfAbsent(appId, k -> {
                    return new HashMap<>(16);
                }).computeIfAbsent(entNum, k -> {
                    return new HashSet<String>();
                }).add(permItemId);
            }

            // 在角色中被限制的权限，这里需要进行去掉
            sql.setLength(0);
            // Items disabled on the business role itself come from t_perm_bizroledisperm, not from
            // the per-user t_perm_disfunperm table.
            sql.append("SELECT a.fbizappid dfp_appid, a.fentitytypeid dfp_entnum, a.fpermitemid dfp_permitemid ")
                    .append(" FROM t_perm_bizroledisperm a ")
                    .append(" WHERE a.fid = ? ");
            if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
                sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
            }

            disfuncPermDS = DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS",
                    DBRoute.permission, sql.toString(), new Object[] {Long.valueOf(bizRoleId)});
            // 应用指定的情况下，需要拥有实体的ID
            if (StringUtils.isNotEmpty(pAppId)) {

                disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT)
                        .on(PROP_DFP_ENTNUM, PROP_ENT_NUM)
                        .select(new String[] {PROP_DFP_APPID, PROP_DFP_ENTNUM, PROP_DFP_PERMITEMID},
                                new String[] {PROP_ENT_ID, PROP_ENT_NUM})
                        .finish();

            }
            // Subtracted after both sources are merged, so a disabled item is removed even when a
            // linked common role grants it. Empty entries are pruned as in getUserPermWithNoOrg.
            while (disfuncPermDS.hasNext()) {
                Row row = disfuncPermDS.next();
                String appId = row.getString(PROP_DFP_APPID);
                String entNum = row.getString(PROP_DFP_ENTNUM);
                String permItemId = row.getString(PROP_DFP_PERMITEMID);
                Map<String, Set<String>> formPermMap = resultMap.get(appId);
                if (formPermMap == null) {
                    continue;
                }

                Set<String> valueSet = formPermMap.get(entNum);
                if (valueSet != null) {
                    valueSet.remove(permItemId);
                    if (valueSet.size() == 0) {
                        formPermMap.remove(entNum);
                    }
                }

                if (formPermMap.size() == 0) {
                    resultMap.remove(appId);
                }
            }
        } finally {
            // Closes every dataset variable. Each one holds the latest dataset assigned to it, and
            // nulls are skipped.
            closeDataSet(bizRolePermDS, appEntRelDS1,
                    appEntRelDS2, appEntRelDS3, bizRoleComRolePermDS,
                    disfuncPermDS);
        }
        return resultMap;
    }

    private static DataSet queryAppEntNums(String pAppId) {
        DataSet appEntRelDS;
        // 应用与实体的关系数据集
        StringBuilder sbAppEntRelSql = new StringBuilder()
            .append(
                    "SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
            .append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
            .append(" WHERE burf.fbizappid = ? ");
        // Entities bound to an app through t_meta_bizunitrelform. Columns ent_id and ent_num feed
        // the LEFT joins in both permission readers.
        appEntRelDS = DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums", DBRoute.meta, sbAppEntRelSql.toString(),
                new Object[] {pAppId});
        return appEntRelDS;
    }

    /**
     * 
     * 获取实体数据维度对应的维度实体标识<br>
     * 
     * 未配置维度时按bos_org处理
     * 
     * @param entityNum
     *            实体标识
     * @return 维度所对应的实体标识
     */
    public static String getDimTypeByEntityNum(String entityNum) {

        // An empty dimension becomes "bos_org". The value goes through getSuitableDimType, which
        // looks it up by dimension number and then by dimension entity, and element 1 of the
        // result, the dimension entity, is returned. An empty string comes back when neither
        // lookup matches.
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        String dimType = permControl.getDimension();
        if (StringUtils.isEmpty(dimType)) {
            dimType = "bos_org";
        }
        return getSuitableDimType(dimType)[1];
    }

    /**
     * 
     * 获取实体数据维度的编码<br>
     * 
     * 未配置维度时返回DIM_ORG
     * 
     * @param entityNum
     *            实体标识
     * @return 维度编码
     */
    public static String getDimTypeNumByEntityNum(String entityNum) {
        // Returns the raw dimension number without normalization. Only an empty value is replaced
        // with "DIM_ORG".
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        String dimType = permControl.getDimension();
        if (StringUtils.isEmpty(dimType)) {
            dimType = "DIM_ORG";
        }
        return dimType;
    }

    /**
     * 判断当前表单是否支持功能权限控制<br>
     * 
     * 满足条件如下<br>
     * 
     * 1.表单一定拥有实体标识<br>
     * 2.表单所绑定的实体类型一定为功能控制实体<br>
     * 3.表单所绑定的实体一定拥有权限项<br>
     * 
     * @param formNum
     *            表单编码
     * @return
     */
    public static boolean hasBindingFunctionPerm(String formNum) {
        // Checks run in the documented order, and the first failure returns false. The form config
        // and the control type are used without a null check.
        if (StringUtils.isEmpty(formNum)) {
            return false;
        }

        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        if (!permControl.isControlFunction()) {
            return false;
        }

        Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
        if (CollectionUtils.isEmpty(permItemIDs)) {
            return false;
        }

        return true;
    }

    /**
     * 
     * 判断当前表单是否支持指定功能权限项的控制<br>
     * 
     * 满足条件如下<br>
     * 
     * 1.表单一定拥有实体标识<br>
     * 2.表单所绑定的实体类型一定为功能控制实体<br>
     * 3.表单所绑定的实体一定拥有权限项，且包含当前权限项<br>
     * 
     * @param formNum
     *            表单编码
     * @param permItemID
     *            权限项标识
     * @return
     */
    public static boolean hasBindingFunctionPerm(String formNum, String permItemID) {
        // Same checks as the one-argument version, plus a final test that the entity binds this
        // specific item.
        if (StringUtils.isEmpty(formNum) || StringUtils.isEmpty(permItemID)) {
            return false;
        }

        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        if (!permControl.isControlFunction()) {
            return false;
        }

        Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
        if (CollectionUtils.isEmpty(permItemIDs)) {
            return false;
        }

        return permItemIDs.contains(permItemID);
    }

    /**
     * 
     * 判断当前应用是否为系统云应用<br>
     * 
     * 判断标准为应用所在的云是否为系统云
     * 
     * @param appId
     *            应用ID
     * @return
     */
    public static boolean isInSysCloud(String appId) {
        // Resolves the app id to its number, then loads its AppInfo and compares the cloud id with
        // a fixed constant.
        String appNum = AppMetadataCache.getAppNumberById(appId);
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        String cloudId = appInfo.getCloudId();
        final String SYSCLOUDID = "83bfebc800000bac";
        if (SYSCLOUDID.equals(cloudId)) {
            return true;
        }
        return false;
    }

    /**
     * 
     * 获取管理员界面的时候，不需要赋权的实体<br>
     * 
     * @return
     */
    public static List<String> getAdminPermExcludedEntities() {
        // A new list is built on every call, so callers may change it freely.
        List<String> excludedEntities = new ArrayList<String>(10);
        excludedEntities.add("bd_supplier");
        excludedEntities.add("bd_suppliergroup");
        excludedEntities.add("bd_malsupplier");
        excludedEntities.add("bd_customer");
        excludedEntities.add("bd_customergroup");
        excludedEntities.add("bd_material");
        excludedEntities.add("bd_auxproperty");
        excludedEntities.add("bd_materialgroup");
        excludedEntities.add("bd_multimeasureunit");
        excludedEntities.add("bd_materialpurchaseinfo");

        return excludedEntities;
    }

    /**
     * 根据当前应用与当前的实体，计算出检查权限的操作应用
     * 
     * @param curAppId
     *            当前应用
     * @param entityNum
     *            需要进行操作的实体编码
     * @return 检查权限的操作应用
     */
    public static String getCheckPermAppId(String curAppId, String entityNum) {

        // Single-entity wrapper over getCheckPermEntityAppMap. Returns null when no app could be
        // resolved for the entity.
        List<String> entityNums = new ArrayList<String>(10);
        entityNums.add(entityNum);

        Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap(curAppId, entityNums);
        return checkPermEntityAppMap.get(entityNum);
    }

    /**
     * 根据当前应用与当前的实体，计算出检查权限的操作应用2
     * 
     * @param curAppId
     *            当前应用
     * @param entityNum
     *            需要进行操作的实体编码
     * @return 检查权限的操作应用
     */
    public static String getCheckPermAppId2(String curAppId, String entityNum) {

        // Single-entity wrapper over getCheckPermEntityAppMap2, so there is no menu-based check.
        List<String> entityNums = new ArrayList<>();
        entityNums.add(entityNum);

        Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap2(curAppId, entityNums);
        return checkPermEntityAppMap.get(entityNum);
    }

    /**
     * 将使用,号来隔开的字符变成list
     * 
     * @param str
     * @return
     */
    public static List<String> str2List(String str) {
        // Empty parts are dropped and whitespace is kept. For example, "a,,b," gives [a, b] and "
        // a" stays " a". A null input throws.
        List<String> list = new ArrayList<String>();
        String[] strArray = str.split(",");
        for (String s1 : strArray) {
            if (s1 != null && s1.length() > 0) {
                list.add(s1);
            }
        }
        return list;
    }

    /**
     * 将list变成使用,号来隔开的字符
     * 
     * @param list
     * @return
     */
    public static String list2Str(List<String> list) {
        // A separator is added only when the builder already has content. So ["a","b"] gives
        // "a,b", but ["","b"] gives "b", and a null element is written as "null".
        if (list == null || list.isEmpty()) {
            return "";
        } else {
            StringBuilder sbStr = new StringBuilder();
            for (String s : list) {
                if (sbStr.length() > 0) {
                    sbStr.append(',');
                }
                sbStr.append(s);
            }
            return sbStr.toString();
        }
    }

    /**
     * 获取被设置为全用户应用的应用列表
     * 
     * @return
     */
    public static List<String> getAllUserAppIds() {
        // Reads apps flagged falluserapp = '1' from the runtime app table on the meta route, with
        // no parameters.
        String sql = new StringBuilder(
                "select t.fid appid from t_meta_appruntime t where t.falluserapp = '1' ")
                .toString();

        return DB.query(DBRoute.meta, sql,
                null, new ResultSetHandler<List<String>>() {

                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> list = new ArrayList<>(20);

                        while (rs.next()) {
                            String appId = rs.getString("appid");
                            list.add(appId);
                        }
                        return list;
                    }
                });
    }

    /**
     * 获取维度名称
     * 
     * @param dimType
     * @return
     */
    public static String getDimTypeName(String dimType) {
    	
    	// 先转换为标准的维度类型
    	String[] suitableDimType = getSuitableDimType(dimType);
    	
    	//这里重新进行赋值
    	dimType = suitableDimType[0];
    	
        // The dimension is first normalized to its number through getSuitableDimType. The name is
        // then read in the request's language, and the handler returns null when no localized row
        // exists.
        StringBuilder sql = new StringBuilder("select a.fname as name from t_perm_ctrltype_l a ");
        sql.append("join t_perm_ctrltype b on a.fid=b.fid ").append("where b.fnumber = ? and a.flocaleid = ? ");
        Object[] params = new Object[] {dimType, RequestContext.get().getLang()};
        return DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<String>() {

            @Override
            public String handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    return resultSet.getString("name");
                }
                return null;
            }
        });
    }

    /**
     * 获取对应的维度<br>
     * 
     * 先按维度编码查找，找不到再按维度实体标识查找<br>
     * 
     * 入参为DIM_NULL时按组织维度处理，都找不到时返回空串
     * 
     * @param dimType
     *            维度类型
     * @return [维度类型编码, 维度实体标识, 权限类型主键]
     */
    public static String[] getSuitableDimType(String dimType) {

        // Returns a three-element array in both empty cases, so callers can index it without a
        // null check.
        if (StringUtils.isEmpty(dimType)) {
            return new String[] {"", "", ""};
        }

        if (dimType.equals("DIM_NULL")) {
            return new String[] {"DIM_ORG", "bos_org", "DIM_ORG"};
        }

        // The first lookup treats the input as a dimension number, for example "DIM_ORG", and
        // returns it together with its entity and primary key.
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "bizobjectid.id,id", new QFilter[] {new QFilter("number", "=", dimType)});

        if (dObj != null) {
            String dimTypeEntNum = dObj.getString("bizobjectid.id");
            String id = dObj.getString("id");
            // 第1维为维度类型编码<br>
            // 第2维为维度实体标识<br>
            // 第3维为权限类型的数据库主键<br>
            return new String[] {dimType, dimTypeEntNum, id};
        }
        // The second lookup treats the input as a dimension entity, for example "bos_org". The
        // array then carries the matching number first and the input second.
        dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "number,id", new QFilter[] {new QFilter("bizobjectid", "=", dimType)});
        if (dObj != null) {
            String newDimType = dObj.getString("number");
            String id = dObj.getString("id");
            return new String[] {newDimType, dimType, id};
        }

        return new String[] {"", "", ""};
    }

    /**
     * 判断实体是否需要进行维度管控<br>
     * 
     * 当满足下列条件时，才认定当前的实体是需要进行管控的<br>
     * 
     * 1.需要进行功能控制<br>
     * 
     * 2.拥有数据维度<br>
     * 
     * 3.拥有数据控制字段（组织维度可使用主组织）<br>
     * 
     * @param entityNum
     *            实体标识
     * @return
     */
    public static boolean needDimControl(String entityNum) {
        // Returns false for a blank entity or missing metadata, for an entity that does not
        // control function, for a DIM_NULL dimension, and for a dimension without a usable field.
        if (StringUtils.isEmpty(entityNum)) {
            return false;
        }
        // 需要进行功能控制
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        if (dataEntityType == null) {
            return false;
        }
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        boolean controlFunction = permissionControlType.isControlFunction();
        if (!controlFunction) {
            return false;
        }

        // 应该拥有数据维度
        String dimension = permissionControlType.getDimension();
        if ("DIM_NULL".equals(dimension)) {
            return false;
        }

        if ("DIM_ORG".equals(dimension)) {
            // 如果是组织维度，那么必须拥有主维度字段或主组织
            String dataDimensionField = permissionControlType.getDataDimensionField();
            String mainOrg = dataEntityType.getMainOrg();
            if (StringUtils.isEmpty(dataDimensionField) && StringUtils.isEmpty(mainOrg)) {
                return false;
            }
        } else {
            // 如果是其他维度，那么必须拥有控制字段
            String dataDimensionField = permissionControlType.getDataDimensionField();
            if (StringUtils.isEmpty(dataDimensionField)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 
     * 获取该实体类型进行权限检查时候的组织视图方案<br>
     * 
     * 按照第一维度
     * 
     * @param entityNum
     *            实体类型
     * @return 组织视图方案编码
     */
    public static String getPermOrgViewScheme(String entityNum) {
        return getPermOrgViewScheme(entityNum, SEQ_FIRST_PERMCTRLFIELD);
    }

    /**
     * 
     * 获取该实体类型进行权限检查时候的组织职能<br>
     * 
     * 按照第一维度
     * 
     * @param entityNum
     *            实体类型
     * @return 组织职能ID
     */
    public static String getPermOrgFuncId(String entityNum) {
        return getPermOrgFuncId(entityNum, SEQ_FIRST_PERMCTRLFIELD);
    }

    /**
     * 获取检查权限的组织信息<br>
     * 
     * 如果当前的实体需要控制并且权限字段已经配置，则返回，否则返回null
     * 
     * @param entityNum
     *            业务单据标识
     * @param permCtrlFieldSeq
     *            权限控制字段序号
     * @return 组织字段编码
     */
    public static String getCheckPermOrg(String entityNum, String permCtrlFieldSeq) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
    }

    /**
     * 获取检查权限的组织信息<br>
     * 
     * 如果当前的实体需要控制并且权限字段已经配置，则返回，否则返回null
     * 
     * @param entityNum
     *            业务单据标识
     * @return 组织字段编码
     */
    public static String getCheckPermOrg(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermOrg(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
    }

    /**
     * 获取检查权限的组织信息<br>
     * 
     * 如果当前的实体需要控制并且权限字段已经配置，则返回，否则返回null
     * 
     * @param dataEntityType
     *            实体类型
     * @return 组织字段编码, 如果不是组织维度，那么返回null
     */
    public static String getCheckPermOrg(MainEntityType dataEntityType) {
        return getCheckPermOrg(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
    }

    /**
     * 获取检查权限的组织信息<br>
     * 
     * 如果当前的实体需要控制并且权限字段已经配置，则返回，否则返回null
     * 
     * @param dataEntityType
     *            实体类型
     * @param permCtrlFieldSeq
     *            权限控制字段序号
     * @return 组织字段编码
     */
    public static String getCheckPermOrg(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        // dataEntityType is dereferenced before any check, so it must not be null. Only the
        // sequence values "1" and "2" are accepted.
        PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
        String entityNum = dataEntityType.getName();

        //入参检查
        if (!SEQ_FIRST_PERMCTRLFIELD.equals(permCtrlFieldSeq)
                && !SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {
            return null;
        }

        // 如果实体类型不需要维度控制，那么不用进一步处理
        if (!needDimControl(entityNum)) {
            return null;
        }

        // 如果维度类型不是组织维度，那么不进行校验
        if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
            return null;
        }

        String orgFieldKey = null;

        // 序号为2时读取辅助维度字段
        if (SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {
            String assistDimField = permCtrlType.getDataAssistDimensionField();
            if (StringUtils.isEmpty(assistDimField)) {
                return null;
            }
            orgFieldKey = assistDimField;
        } else {
            String mainDimField = permCtrlType.getDataDimensionField();
            if (StringUtils.isEmpty(mainDimField)) {
                // 如果主维度字段没有设置的话，那么直接获取主组织字段
                String mainOrg = dataEntityType.getMainOrg();
                if (StringUtils.isEmpty(mainOrg)) {
                    return null;
                }
                orgFieldKey = mainOrg;
            } else {
                orgFieldKey = mainDimField;
            }
        }

        return orgFieldKey;
    }

    /**
     * 获取当前情况下，权限检查的属性Key值<br>
     * 
     * 若实体不属于组织维度，那么代表维度对象的字段，否则代表组织字段的FieldKey<br>
     * 
     * @param entityNum
     *            业务单据标识
     * @return 维度对象字段标识
     */
    public static String getCheckPermDimObjFieldKey(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermDimObjFieldKey(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
    }

    /**
     * 获取当前情况下，权限检查的属性Key值<br>
     * 
     * 若实体不属于组织维度，那么代表维度对象的字段，否则代表组织字段的FieldKey<br>
     * 
     * @param dataEntityType
     *            实体类型
     * @param permCtrlFieldSeq
     *            权限控制字段序号
     * @return 维度对象字段标识
     */
    public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
        String entityNum = dataEntityType.getName();

        //入参检查
        if (!SEQ_FIRST_PERMCTRLFIELD.equals(permCtrlFieldSeq)
                && !SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {
            return null;
        }

        // 如果实体类型不需要维度控制，那么不用进一步处理
        if (!needDimControl(entityNum)) {
            return null;
        }

        // 组织维度按组织字段获取
        if ("DIM_ORG".equals(permCtrlType.getDimension())) {
            return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        }

        String dimObjFieldKey = null;

        // 序号为2时读取辅助维度字段
        if (SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {
            String assistDimField = permCtrlType.getDataAssistDimensionField();
            if (StringUtils.isEmpty(assistDimField)) {
                return null;
            }
            dimObjFieldKey = assistDimField;
        } else {
            String mainDimField = permCtrlType.getDataDimensionField();
            if (StringUtils.isEmpty(mainDimField)) {
                return null;
            }
            dimObjFieldKey = mainDimField;
        }

        return dimObjFieldKey;
    }

    /**
     * 查询该实体类型进行权限检查时候的组织字段所配置的组织职能，找不到时返回业务单元职能15
     * 
     * @param entityNum
     *            实体类型
     * @param permCtrlFieldSeq
     *            权限控制字段序号
     * @return 组织职能ID
     */
    public static String getPermOrgFuncId(String entityNum, String permCtrlFieldSeq) {

        // The fallback value "15" is returned whenever no org field, property or function is
        // found.
        String ORGFUNCID_BIZUNIT = "15";

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);

        if (StringUtils.isEmpty(orgFieldKey)) {
            return ORGFUNCID_BIZUNIT;
        }

        // The cast assumes the resolved property is an OrgProp.
        OrgProp orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
        if (orgProp == null) {
            return ORGFUNCID_BIZUNIT;
        }
        String orgFunc = orgProp.getOrgFunc();

        // 如果在这里找不到对应的职能，那么默认使用业务单元职能
		if (StringUtils.isEmpty(orgFunc)) {
			return ORGFUNCID_BIZUNIT;
		}

        return orgFunc;
    }

    /**
     * 
     * 根据单据标识，获取对应的组织视图方案<br>
     * 
     * 由于岗位角色可以存在多个组织，检查权限的时候有可能需要按照此组织视图方案来进行检索<br>
     * 
     * 如果没有办法找到，那么默认返回业务单元职能15
     * 
     * @param entityNum
     *            实体标识
     * @param permCtrlFieldSeq
     *            权限控制字段序号
     * @return
     */
    public static String getPermOrgViewScheme(String entityNum, String permCtrlFieldSeq) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getPermOrgViewScheme(dataEntityType, permCtrlFieldSeq);
    }

    /**
     * 
     * 根据实体类型，获取对应的组织视图方案<br>
     * 
     * 如果没有办法找到，那么默认返回业务单元职能15
     * 
     * @param dataEntityType
     *            实体类型
     * @return
     */
    public static String getPermOrgViewScheme(MainEntityType dataEntityType) {
        return getPermOrgViewScheme(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
    }

    /**
     * 
     * 根据实体类型，获取对应的组织视图方案<br>
     * 
     * 如果没有办法找到，那么默认返回业务单元职能15
     * 
     * @param dataEntityType
     *            实体类型
     * @param permCtrlFieldSeq
     *            权限控制字段序号
     * @return 组织视图方案编码
     */
    public static String getPermOrgViewScheme(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        // The fallback here is the same "15" literal as the org function fallback, not a view
        // scheme number.
        String ORGFUNCID_BIZUNIT = "15";

        String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        if (StringUtils.isEmpty(orgFieldKey)) {
            return ORGFUNCID_BIZUNIT;
        }

        return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);

    }

    /**
     * 
     * 根据实体类型与对应的组织字段，获取对应的组织视图方案<br>
     * 
     * 没有配置视图方案时使用组织字段的职能，都找不到时返回业务单元职能15
     * 
     * @param dataEntityType
     *            实体类型
     * @param orgFieldKey
     *            组织字段标识
     * @return 组织视图方案编码
     */
    public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {

        String ORGFUNCID_BIZUNIT = "15";

        OrgProp orgProp = null;
        // The instanceof test lets a non-org property fall through to the "15" fallback without a
        // cast error.
        DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
        if (property instanceof OrgProp) {
            orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
        }

        if (property == null || orgProp == null) {
            return ORGFUNCID_BIZUNIT;
        }

        // Preference order: the view scheme number, then the org function of the field, then "15".
        OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
        if (orgViewScheme != null) {
            String orgViewSchemeNum = orgViewScheme.getNumber();
            if (StringUtils.isNotEmpty(orgViewSchemeNum)) {
                return orgViewSchemeNum;
            }
        }
        String orgFunc = orgProp.getOrgFunc();

        // 如果在这里找不到对应的职能，那么默认使用业务单元职能
		if (StringUtils.isEmpty(orgFunc)) {
			return ORGFUNCID_BIZUNIT;
		}

        return orgFunc;
    }

    /**
     * 判断是否有重复可用的数据规则<br>
     * 
     * 如果有其他的数据规则对象满足以下条件则为true：<br>
     * 1.状态为可用<br>
     * 2.appId为此数据规则的bizapp<br>
     * 3.操作标识相同<br>
     * 4.实体标识相同<br>
     * 
     * @param curOpRuleObjId
     *            当前的数据规则ID
     * @param curOrgIdListFromView
     *            视图中所有的组织ID
     * @param operationKey
     *            操作标识
     * @param entityNum
     *            实体标识
     * @param appId
     *            应用标识
     * @return 检查结果true,可能存在数据规则冲突 false，不存在数据规则冲突
     */
    public static boolean existsDuplicateOpRulObjEnable(String curOpRuleObjId, List<Long> curOrgIdListFromView,
            String operationKey, String entityNum, String appId) {

        // Counts other enabled rules with the same entity, operation key and bizapp. When
        // curOpRuleObjId is given, that rule is excluded so a rule does not match itself.
        List<QFilter> filterList = new ArrayList<>(10);
        // 必须是指定的实体
        filterList.add(new QFilter("entitytype.id", "=", entityNum));
        // 1.应该是可用的
        filterList.add(new QFilter("objenabled", "=", "1"));// 可用状态
        filterList.add(new QFilter("operationrule.operation_key", "=", operationKey));
        filterList.add(new QFilter("bizapp", "=", appId));
        if (StringUtils.isNotEmpty(curOpRuleObjId)) {
            filterList.add(new QFilter("id", "!=", curOpRuleObjId));
        }

        DynamicObject[] otherOpRuleObjDObjs = BusinessDataServiceHelper.load("perm_operationruleobj",
                "id", filterList.toArray(new QFilter[0]));

        // 没有查询到其他的数据规则，直接返回false
        if (otherOpRuleObjDObjs == null || otherOpRuleObjDObjs.length == 0) {
            // Any non-empty load means a conflicting rule exists; the number of matches does not
            // matter.
            return false;
        }

        return true;
    }

    /**
     * 关闭dataSet
     * 
     * @param dataSets
     *            待关闭的数据集合
     */
    public static void closeDataSet(DataSet... dataSets) {

        // Closes in argument order and skips nulls. An exception from one close stops the rest.
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }

    }

    /**
     * 
     * 判断该用户是否为ID为10的预置用户
     * 
     * @param userId
     * @return
     */
    public static boolean isCosmicUser(Long userId) {
        // Compares against the boxed value 10, so a null userId throws.
        if (userId.equals(10L)) {
            return true;
        }

        return false;
    }

    /**
     * 
     * 获取数据规则Json转换成为的QFilter,如果为""那么不转换<br>
     * 
     * @param pEntityNum
     *            实体编码
     * @param ruleJsonStr
     *            数据规则FilterGridJson字符串
     * @return 数据规则QFilter
     */
    public static QFilter getQFilterFromEntNumRuleJson(String pEntityNum, String ruleJsonStr) {
        // A blank JSON returns null before any metadata lookup.
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getQFilterFromFilterGridJsonStr(entityType, ruleJsonStr);
    }

    /**
     * 获取默认的结束时间
     * 
     * @return 默认的结束时间
     */
    public static Date getDefaultEndTime() {
        // Starts from the current time and overwrites the fields with deprecated local-time
        // setters. Year 1099 plus 1900 gives 2999.
        Date date = new Date();

        // 默认设置为2999-12-31 23:59:59
        date.setYear(1099);
        date.setMonth(11);
        date.setDate(31);
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);

        // The millisecond part of the current time survives the setters. A part above 500 is
        // reduced by 500, so 743 becomes 243, and 300 is left as it is.
        long milliseconds = date.getTime();

        long mod = milliseconds % 1000;

        // 毫秒部分超过500时减去500
        if (mod > 500) {
            milliseconds = milliseconds - 500;
            date.setTime(milliseconds);
        }

        return date;
    }

    /**
     * 判断当前时间是否超出结束时间<br>
     * 
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return 当前时间是否超出结束时间
     */
    public static boolean isExpireTime(Date startTime, Date endTime) {
        return isExpireTime(new Date(), startTime, endTime);
    }

    /**
     * 判断指定时间是否超出结束时间<br>
     * 
     * 结束时间为空时认为不过期
     * 
     * @param specificDate
     *            实际比较时间
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return 指定时间是否超出结束时间
     */
    public static boolean isExpireTime(Date specificDate, Date startTime, Date endTime) {
        // The start time only matters for the null checks: the result depends on the end alone.
        // For example, a null start and an end of yesterday gives true, and a start with a null
        // end gives false.
        if (startTime == null && endTime == null) {
            return false;
        }
        if (startTime == null && endTime != null) {
            return specificDate.after(endTime);
        }
        if (startTime != null && endTime == null) {
            return false;
        }
        return specificDate.after(endTime);
    }

    /**
     * 判断指定时间是否在起始时间和结束范围内<br>
     * 
     * 起始<pDate && pDate<结束
     * 
     * @param pDate
     *            指定时间
     * @param pStartTime
     *            开始时间
     * @param pEndTime
     *            结束时间
     * @return 指定时间是否在有效范围内
     */
    public static boolean isInValidateTime(Date pDate, Date pStartTime, Date pEndTime) {
        // Both bounds are exclusive, so a date equal to the start or the end counts as outside.
        // Null bounds are treated as open ends.
        if (pStartTime == null && pEndTime == null) {
            return true;
        }

        if (pStartTime == null) {//起始时间为空，判断当前时间是否在结束时间之前
            return pDate.before(pEndTime);
        }

        if (pEndTime == null) {//结束时间为空，则判断当前时间是否在起始时间之后
            return pDate.after(pStartTime);
        }

        //两个都不为空，则直接判断当前时间是否在中间
        return pDate.after(pStartTime) && pDate.before(pEndTime);
    }

    /**
     * 判断当前时间是否在起始时间和结束范围内<br>
     * 
     * @param pStartTime
     *            开始时间
     * @param pEndTime
     *            结束时间
     * @return 当前时间是否在有效范围内
     */
    public static boolean isInValidateTime(Date pStartTime, Date pEndTime) {
        Date now = new Date();

        return isInValidateTime(now, pStartTime, pEndTime);

    }

    /**
     * 计算从指定日期到结束日期之间的剩余可缓存时间（秒）<br>
     * 
     * 入参为空或者已经过期时，返回设定的缓存时间<br>
     * 
     * 当距离结束时间大于最大缓存时间的时候，那么剩余可缓存时间将为最大可缓存时间<br>
     * 
     * 当距离结束时间小于最大缓存时间的时候，那么剩余可缓存时间将为此差值<br>
     * 
     * @param pDate
     *            指定的时间
     * @param pEndTime
     *            结束时间
     * @return 剩余可缓存时间
     */
    public static int calcRemainExpireTime(Date pDate, Date pEndTime) {
        // A missing input, or an end that is already reached, returns the full configured cache
        // time from CacheMrg.
        if (pDate == null || pEndTime == null) {
            return CacheMrg.getExpireTime();
        }

        long remainTime = pEndTime.getTime() - pDate.getTime();

        // 如果小于等于0，那么已经过期
        if (remainTime <= 0) {
            // 此时剩余过期时间为设定的过期时间
            return CacheMrg.getExpireTime();
        }

        int expireTimeInSec = CacheMrg.getExpireTime();

        // 毫秒单位
        long expireTimeInMillSec = 1000 * expireTimeInSec;

        // 如果剩余时间大于单次过期时间
        if (remainTime >= expireTimeInMillSec) {
            return expireTimeInSec;
        }

        // 否则转换为秒数
        return (int) remainTime / 1000;
    }

    /**
     * 计算从当前时间到结束日期之间的剩余可缓存时间（秒）<br>
     * 
     * @param pEndTime
     *            结束时间
     * @return 剩余可缓存时间
     */
    public static int calcRemainExpireTime(Date pEndTime) {
        // 获取当前的时间
        Date now = new Date();
        return calcRemainExpireTime(now, pEndTime);
    }

    /**
     * 
     * 获取数据规则Json转换成为的QFilter,如果为""那么不转换<br>
     * 
     * @param entityType
     *            实体类型
     * @param ruleJsonStr
     *            数据规则FilterGridJson字符串
     * @return 数据规则QFilter
     */
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String ruleJsonStr) {
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        // Deserializes the stored filter grid JSON into a FilterCondition and builds the QFilter
        // from it.
        FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
        return getQFilterFromFilterCondition(entityType, fc);
    }

    /**
     * 根据实体标识与过滤条件构建QFilter
     * 
     * @param pEntityNum
     *            实体标识
     * @param fc
     *            过滤条件
     * @return 数据规则QFilter
     */
    public static QFilter getQFilterFromEntNumFilterCondition(String pEntityNum, FilterCondition fc) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getQFilterFromFilterCondition(entityType, fc);
    }

    /**
     * 根据实体类型与过滤条件构建QFilter，过滤条件为空时返回null
     * 
     * @param entityType
     *            实体类型
     * @param fc
     *            过滤条件
     * @return 数据规则QFilter
     */
    public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition fc) {
        if (fc == null) {
            return null;
        }
        // buildFilter must run before getQFilter. Time and user services are attached so that
        // relative date and current-user conditions can resolve.
        FilterBuilder builder = new FilterBuilder(entityType, fc);
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * 进行跨主子表自定义QFilter的转换，将多层引用的条件转换为对本实体字段的in查询
     * 
     * @param entityNum
     *            实体标识
     * @param srcQFilter
     *            需要转换的查询条件
     * @return 转换后的查询条件
     */
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter) {
        // A fresh memo map per call means nothing is shared between separate conversions.
        Map<String, QFilter> convertRuleRowMap = new HashMap<String, QFilter>(16);
        return convertQFilter(entityNum, srcQFilter, convertRuleRowMap);
    }

    /**
     * 
     * 进行跨主子表自定义QFilter的转换，将多层引用的条件转换为对本实体字段的in查询<br>
     * 
     * @param entityNum
     *            实体标识
     * @param srcQFilter
     *            需要转换的查询条件
     * @param convertRuleRowMap
     *            查询条件已转换集合，用于某个字段存在多个对应的数据规则行
     * @return 转换后的查询条件
     */
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter, Map<String, QFilter> convertRuleRowMap) {

        if (srcQFilter == null) {
            return null;
        }

        // The memo is keyed by the serialized form, so equal filters built separately share one
        // conversion result.
        String serializedQFilterStr = srcQFilter.toSerializedString();

        QFilter resultFromMap = convertRuleRowMap.get(serializedQFilterStr);
        if (resultFromMap != null) {
            return resultFromMap;
        }

        // 实体属性临时缓存，减少元数据查询
        Map<String, MainEntityType> entityTypeInfo = new HashMap<>(16);

        // 判断当前的数据规则是否需要进行修正
        QFilter resultQFilter = srcQFilter.trans(q -> {

            QFilter hasConvertQFilter = convertRuleRowMap.get(q.toSerializedString());

            if (hasConvertQFilter != null) {
                return hasConvertQFilter;
            }

            String propKey = q.getProperty();

            // 如果是单层属性，那么直接返回
            String[] propPartArr = propKey.split("\\.");
            // A single-segment property already refers to this entity and needs no conversion.
            if (propPartArr.length == 1) {
                return q;
            }

            QFilter returnQFilter = null;

            // This cache holds the entity type for entityNum only, so each call resolves the
            // metadata at most once.
            MainEntityType entityType = entityTypeInfo.get(entityNum);

            if (entityType == null) {
                entityType = EntityMetadataCache.getDataEntityType(entityNum);
                entityTypeInfo.put(entityNum, entityType);
            }

            // 按第一段属性判断属性类型
            DynamicProperty dyProp = entityType.getProperty(propPartArr[0]);

            // For a join property the first segment is removed, the rest is converted in the
            // joined entity, and the join name is added back in front. For example, "j.a.b" is
            // converted as "a.b" under j and returned as "j." plus the converted property.
            if (dyProp instanceof JoinProperty) {

                JoinProperty jp = (JoinProperty) dyProp;

                // 关联实体的条件需要在关联实体下转换后再拼接回来
                String subEntNum = jp.getName();

                String subEntPropKey = q.getProperty();
                int dotIndex = subEntPropKey.indexOf('.');
                if (dotIndex == -1) {
                    return q;
                }
                String newSubEntPropKey = subEntPropKey.substring(dotIndex + 1);

                // 构筑子实体转换对应的关联条件
                q = new QFilter(newSubEntPropKey, q.getCP(), q.getValue());
                q = convertQFilter(subEntNum, q, convertRuleRowMap);

                // 转换后重新拼接关联实体前缀
                q = new QFilter(subEntNum + "." + q.getProperty(), q.getCP(), q.getValue());

            } else if (dyProp instanceof BasedataProp) {

                // 引用字段的情况的处理
                returnQFilter = propCollapse(null, convertRuleRowMap, q, propPartArr, dyProp);

                // A basedata path, for example "material.number", collapses into an in or not in
                // condition on "material" itself.
                return returnQFilter;

            } else if (dyProp instanceof EntryProp) {

                // For an entry, the second segment is resolved inside the entry's row type and not
                // on the main entity.
                dyProp = ((EntryProp) dyProp).getDynamicCollectionItemPropertyType().getProperty(propPartArr[1]);

                // Paths through an entry need at least three segments and a basedata second
                // segment. For example, "entry.material.number" collapses with [material, number]
                // and comes back prefixed as "entry.material".
                if (dyProp instanceof BasedataProp && propPartArr.length >= 3) {

                    BasedataProp bdProp = ((BasedataProp) dyProp);

                    String baseEntityId = bdProp.getBaseEntityId();

                    QFilter bdPropInEntry = null;

                    // Looks up the referenced basedata entity to inspect the third segment and
                    // choose how deep the collapse goes.
                    MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);

                    // 尝试获取下一层次的结构
                    DynamicProperty subEntProp = subEntityType.getProperty(propPartArr[2]);
                    // A base data property at the third level is collapsed one level further only
                    // when a fourth segment exists. Precondition: an entry property there needs 5
                    // path segments; shorter paths reach a missing array index.
                    if (subEntProp instanceof BasedataProp && propPartArr.length > 3) {
                        bdPropInEntry = propCollapse(null, convertRuleRowMap, q,
                                new String[]{propPartArr[1], propPartArr[2], propPartArr[3]},
                                dyProp);

                    } else if (subEntProp instanceof EntryProp) {
                        // An entry inside the basedata uses four segments starting from the second
                        // one.
                        bdPropInEntry = propCollapse(null, convertRuleRowMap, q,
                                new String[]{propPartArr[1], propPartArr[2], propPartArr[3], propPartArr[4]},
                                dyProp);
                    } else {
                        bdPropInEntry = propCollapse(null, convertRuleRowMap, q,
                                new String[]{propPartArr[1], propPartArr[2]},
                                dyProp);
                    }

                    // 合并完成后，需要加上分录标识前缀
                    if (bdPropInEntry.getValue() instanceof QEmptyValue) {
                        returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(),
                                bdPropInEntry.getCP(), bdPropInEntry.getValue());
                    } else {
                        returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), bdPropInEntry.getCP(),
                                bdPropInEntry.getValue());
                    }

                    // Memoizes under the serialized form of q so that a repeated row condition is
                    // not queried again.
                    convertRuleRowMap.put(q.toSerializedString(), returnQFilter);

                    return returnQFilter;

                }

            }

            return q;

        });

        // Memoizes the whole converted filter under the serialized form of the original.
        convertRuleRowMap.put(serializedQFilterStr, resultQFilter);
        return resultQFilter;
    }

    /**
     * 将多层引用属性的QFilter折叠为对第一层属性的查询条件<br>
     * 
     * 先在被引用的基础资料中查询出满足条件的id，再转换为第一层属性的in/not in条件<br>
     * 
     * A.条件为<>或!=时，转换为not in<br>
     * B.条件为=空值或is null时，转换为第一层属性=空值<br>
     * C.条件为not in时，转换为not in<br>
     * D.其余情况转换为in<br>
     * 
     * @param baseEntityNum
     *            基础资料实体标识，为空时从属性中获取
     * @param convertRuleRowMap
     *            查询条件已转换集合
     * @param q
     *            需要转换的查询条件
     * @param propPartArr
     *            属性路径的各段
     * @param dyProp
     *            第一层属性
     * @return 转换后的查询条件
     */
    private static QFilter propCollapse(String baseEntityNum, Map<String, QFilter> convertRuleRowMap, QFilter q,
            String[] propPartArr, DynamicProperty dyProp) {
        
        // Paths of three or more segments are collapsed from the deepest level up. For "a.b.c",
        // where a references X and b references Y, "c" is queried in Y to get "b in ids", then "b"
        // in X to get "a in ids2".
        if (propPartArr.length > 2) {

            QFilter resultFilter = null;

            if (dyProp instanceof BasedataProp) {

                baseEntityNum = ((BasedataProp) dyProp).getBaseEntityId();

                String propKey0 = propPartArr[0];
                String propKey1 = propPartArr[1];
                String propKey2 = propPartArr[2];
                String propKey3 = "";

                if (propPartArr.length > 3) {
                    propKey3 = propPartArr[3];
                }

                //从实体中筛选出对应的属性
                DynamicProperty subProp = EntityMetadataCache.getDataEntityType(baseEntityNum).getProperty(propKey1);

                if (subProp instanceof BasedataProp) {
                    String subBaseDataEntityNum = ((BasedataProp) subProp).getBaseEntityId();

                    DynamicProperty thirdProp = EntityMetadataCache.getDataEntityType(subBaseDataEntityNum)
                            .getProperty(propKey2);

                    // The inner call gets Y as baseEntityNum, so its dyProp argument is not needed
                    // to find the entity to query.
                    resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());

                    resultFilter = propCollapse(subBaseDataEntityNum, convertRuleRowMap, resultFilter,
                            new String[]{propKey1, propKey2}, thirdProp);

                    resultFilter = new QFilter(propKey0 + "." + propKey1, resultFilter.getCP(), resultFilter.getValue());

                    resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
                            new String[]{propKey0, propKey1},
                            subProp);

                } else if (subProp instanceof EntryProp) {

                    // An entry in the middle needs four segments. The entry field's basedata is
                    // queried on propKey3 first, then the main basedata on "entry.field in ids",
                    // and the result is "a in ids2".
                    DynamicProperty thirdProp = ((EntryProp) subProp).getDynamicCollectionItemPropertyType()
                            .getProperty(propKey2);

                    String thirdBaseDataEntityNum = ((BasedataProp) thirdProp).getBaseEntityId();

                    DynamicProperty lastProp = EntityMetadataCache.getDataEntityType(thirdBaseDataEntityNum)
                            .getProperty(propKey3);

                    resultFilter = new QFilter(propKey2 + "." + propKey3, q.getCP(), q.getValue());

                    resultFilter = propCollapse(thirdBaseDataEntityNum, convertRuleRowMap, resultFilter,
                            new String[]{propKey2, propKey3}, lastProp);

                    resultFilter = new QFilter(propKey0 + "." + propKey2, resultFilter.getCP(), resultFilter.getValue());

                    resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
                            new String[]{propKey0, propKey1 + "." + propKey2},
                            dyProp);

                } else {
                    // Any other second-segment kind leaves the condition unchanged.
                    return q;
                }

            }

            return resultFilter;
        }

        // When called with null, the basedata entity is taken from dyProp, which must then be a
        // BasedataProp.
        if (StringUtils.isEmpty(baseEntityNum)) {
            baseEntityNum = ((BasedataProp) dyProp).getBaseEntityId();
        }

        QFilter returnQFilter;

        // Inequality is inverted. The ids where the value is equal are fetched and excluded, so
        // "a.b != 5" becomes "a not in (ids of rows with b = 5)".
        if (q.getCP().equals("<>") || q.getCP().equals("!=")) {

            QFilter newQ = new QFilter(propPartArr[1], "=", q.getValue());
            DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[]{newQ});

            List<Object> ids = new ArrayList<>(10);

            for (DynamicObject dObj : doc) {
                ids.add(dObj.get("id"));
            }

            returnQFilter = new QFilter(propPartArr[0], "not in", ids);

        } else if ((q.getCP().equals("=") && q.getValue() instanceof QEmptyValue) || q.getCP().equals("is null")) {

            // An empty-value or null test on the referenced field becomes an empty-value test on
            // the reference itself, with no query.
            returnQFilter = new QFilter(propPartArr[0], "=", QEmptyValue.value);
        } else if (q.getCP().equalsIgnoreCase("not in")) {

            // "not in" is evaluated as "in" on the basedata, and the matching ids are then
            // excluded.
            QFilter newQ = new QFilter(propPartArr[1], "in", q.getValue());
            DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[]{newQ});

            List<Object> ids = new ArrayList<>(10);

            for (DynamicObject dObj : doc) {
                ids.add(dObj.get("id"));
            }

            returnQFilter = new QFilter(propPartArr[0], "not in", ids);

        } else {

            // Every other operator is applied as it stands in the basedata query, and the
            // reference must be in the matching ids.
            QFilter newQ = new QFilter(propPartArr[1], q.getCP(), q.getValue());
            DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[]{newQ});

            List<Object> ids = new ArrayList<>(10);

            for (DynamicObject dObj : doc) {
                ids.add(dObj.get("id"));
            }

            returnQFilter = new QFilter(propPartArr[0], "in", ids);
        }

        // Memoized under the incoming condition so that repeats in the same batch skip the query.
        convertRuleRowMap.put(q.toSerializedString(), returnQFilter);
        return returnQFilter;

    }

    /**
     * 获取ruleJson中的对应的数据规则,如果没有已转换的数据规则，那么直接进行转换<br>
     * 
     * 转换后加入到此缓存中，在本次批量操作中相同的数据规则只转换一次<br>
     * 
     * @param entityType
     *            实体类型
     * @param ruleJson
     *            数据规则序列化JSON
     * @param convertRuleMap
     *            已转换的数据规则
     * @param convertRuleRowMap
     *            已转换的数据规则行
     * @return 对应的数据规则查询条件
     */
    public static QFilter convertRule(MainEntityType entityType, String ruleJson, Map<String, QFilter> convertRuleMap,
            Map<String, QFilter> convertRuleRowMap) {

        // Two-level memo: whole rule JSON strings here, and single rows in convertRuleRowMap,
        // which convertQFilter shares.
        QFilter resultRuleQFilter = convertRuleMap.get(ruleJson);
        if (resultRuleQFilter != null) {
            return resultRuleQFilter;
        }

        QFilter q = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleJson);
        q = PermCommonUtil.convertQFilter(entityType.getName(), q, convertRuleRowMap);
        convertRuleMap.put(ruleJson, q);

        return q;
    }

    /**
     * 根据潜在的应用编码或者应用标识获取对应的应用标识<br>
     * 
     * @param appIdOrNum
     *            应用编码或者应用标识
     * @return 应用标识
     */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {

        // Empty values and "bos" are returned unchanged. Anything else is passed to
        // AppMetadataCache.getAppInfo, and the id of the returned AppInfo is used.
        if (StringUtils.isEmpty(appIdOrNum) || "bos".equals(appIdOrNum)) {
            return appIdOrNum;
        }

        AppInfo appInfo = AppMetadataCache.getAppInfo(appIdOrNum);

        // 如果查询到AppInfo,那么直接获取对应的应用的标识<br>
        return appInfo.getId();

    }

    /**
     * 判断是否启用旧的数据规则<br>
     * 
     * 没有配置时视为启用<br>
     * 
     * @return true 启用； false 不启用
     */
    public static boolean hasEnableOldDataRule() {

        // The switch is a single row with primary key 1. A missing row means the old data rule
        // stays enabled.
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1L),
                "perm_olddataruleenable");
        if (dObj == null) {
            return true;
        }
        return dObj.getBoolean("enable_olddatarule");
    }

    /**
     * 判断是否启用旧的管理员权限，启用之后管理员权限完全使用管理员赋权，反之启用新的机制
     * 
     * @return true:启用旧的管理员模式；false:不启用旧的管理员模式
     */
    public static boolean hasEnableOldAdmin() {
        // The value is cached as the string "true" or "false" in the admin-group cache region, so
        // only a cache miss reads the row with loadSingle.
        String type4AdminUser = CacheMrg.getType4AdminGroupUser();
        //优先从缓存获取，如果获取不到缓存，那么从数据库获取
        String hasEnableOldAdmin = CacheMrg.getCache(type4AdminUser, "hasEnableOldAdmin");
        if (StringUtils.isNotEmpty(hasEnableOldAdmin)) {
            return Boolean.parseBoolean(hasEnableOldAdmin);
        }
        DynamicObject dObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(1L), "perm_oldadminenable");
        if (null == dObj) {
            // A missing row is cached as "true", so later calls also treat the old admin mode as
            // enabled without reading the database.
            CacheMrg.putCache(type4AdminUser, "hasEnableOldAdmin", "true");
            return true;
        }
        boolean enable_admin = dObj.getBoolean("enable_admin");
        logger.info("bleOldAdmin-->{}", enable_admin);
        CacheMrg.putCache(type4AdminUser, "hasEnableOldAdmin", enable_admin ? "true" : "false");
        return enable_admin;
    }

    /**
     * 获取直接授权的数据条数
     * @param userId 用户id
     * @return
     */
    public static int queryDirectAssignPermSize(Long userId) {
        // Counts detail rows, not header rows, so each granted item of the user counts once.
        String querySql = "select count(*) assigncount from t_perm_userperm t1 inner join t_perm_userpermdetail t2 on(t1.fid = t2.fid) where t1.fuserid = ? ";
        Integer assignPermCount = DB.query(DBRoute.permission, querySql, new Object[] {userId}, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        });

        // The handler always returns a value, so unboxing here cannot meet a null.
        return assignPermCount;
    }

    // 去除转义符号
    public static String replaceBackSlach(String json) {

        // Repeats until no backslash-quote pair is left, so nested escaping collapses fully. For
        // example, two backslashes and a quote become a single quote after two passes. A null
        // input throws.
        while (json.contains("\\\"")) {
            json = json.replaceAll("\\\\\"", "\"");
        }

        return json;
    }

    /**
     * 
     * 从临时缓存获取对应的实体类型<br>
     * 
     * 减少实体类型的检索
     * 
     * @param entityTypeInfoCache
     * @param entNum
     * @return
     */
    public static MainEntityType getEntTypeFromTempCacheMap(
            Map<String, MainEntityType> entityTypeInfoCache,
            String entNum) {
        // The caller owns the map. Its lifetime decides how long metadata lookups are reused.
        MainEntityType tempEntType = entityTypeInfoCache.get(entNum);

        if (tempEntType == null) {
            tempEntType = EntityMetadataCache.getDataEntityType(entNum);
            entityTypeInfoCache.put(entNum, tempEntType);
        }

        return tempEntType;

    }

    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId,
            String pEntityNum) {
        // Delegates with a null property key.
        return convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum, null);
    }

    /**
     * 对数据规则结果drr转化为QFilter
     * 
     * @param drr
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     * @return 转化后的QFilter
     */
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId,
            String pEntityNum, String pPropKey) {

        // A null result, and a result with a no-result filter, return before anything else runs.
        // The no-result filter is returned as it stands.
        if (drr == null) {
            return null;
        }
        // 无结果时直接返回对应的过滤条件
        QFilter noResultFilter = drr.getNoResultFilter();
        if (noResultFilter != null) {
            return noResultFilter;
        }

        logger.info("DataRuleResult转化为QFilter前的内容： " + SerializationUtils.toJsonString(drr));

        QFilter result = null;

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

        // Uses the first-sequence org field and view scheme, so orgs are always matched on the
        // entity's main dimension field.
        String dimObjFieldKey = PermCommonUtil.getCheckPermOrg(entityType);
        String orgViewSchemeNum = PermCommonUtil.getPermOrgViewScheme(entityType);

        boolean needDimCtrl = drr.isNeedDimCtrl();

        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();

        // 如果数据规则结果不存在的话，那么不进行权限转换
        if (CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }

        // 所有数据规则涉及的组织
        Set<Long> allDimObjIds = new HashSet<>(16);

        // key-组织ID
        // value -该组织的下级组织集合
        Map<Long, Set<Long>> subInfo = new HashMap<>(16);

        // 如果包含根组织及其下级，则不再按组织过滤，避免查询根组织下所有组织
        boolean existRootOrgIncludeSubOrg = false;
        // Compared with each rule's org ids, so that a rule covering the root and its subordinates
        // can skip the org filter.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        for (DataRuleSingleResult drsr : singleResultList) {

            if (drsr == null) {
                continue;
            }

            String ruleJson = drsr.getFilterJson();

            QFilter curRuleFilter = null;

            // A rule with blank JSON is skipped completely, including its orgs. The orgs do not
            // reach allDimObjIds.
            if (StringUtils.isEmpty(ruleJson)) {
                continue;
            }

            if (StringUtils.isNotEmpty(ruleJson)) {
                // 数据规则的转换
                curRuleFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleJson);
            }

            if (needDimCtrl) {

                // Maps each org id to whether its subordinates are included. A null flag counts as
                // false.
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();

                // 此数据规则下所有组织（包含下级）
                Set<Long> oneRuleAllDimObjIds = new HashSet<>(16);
                boolean curRuleRootOrgIncludeSub = false;

                for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                    Long tempDimObjId = entry.getKey();
                    Boolean includeSub = entry.getValue();
                    if (includeSub == null) {
                        includeSub = Boolean.FALSE;
                    }

                    // 如果包括了根组织及其下级，那么直接跳出循环
                    if (tempDimObjId == rootOrgId && includeSub) {
                        existRootOrgIncludeSubOrg = true;
                        curRuleRootOrgIncludeSub = true;
                        break;
                    }

                    if (includeSub) {
                        // 查询当前组织的下级组织
                        Set<Long> subDimObjIds = subInfo.get(tempDimObjId);
                        if (subDimObjIds == null) {

                            List<Long> tempDimObjIds = new ArrayList<>(10);
                            tempDimObjIds.add(tempDimObjId);

                            // 获取所有下级组织
                            List<Long> tempAllSubOrgIds = OrgUnitServiceHelper
                                    .getAllSubordinateOrgs(orgViewSchemeNum,
                                            tempDimObjIds, false);

                            // A null or empty lookup is stored as an empty set, so the service is
                            // not called again for that org.
                            if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                tempAllSubOrgIds = new ArrayList<>(10);
                            }

                            subDimObjIds = new HashSet<>(tempAllSubOrgIds);

                            subInfo.put(tempDimObjId, subDimObjIds);
                        }

                        // Both branches keep the org itself, and the second also adds its
                        // subordinates.
                        if (subDimObjIds.isEmpty()) {
                            oneRuleAllDimObjIds.add(tempDimObjId);
                        } else {
                            oneRuleAllDimObjIds.add(tempDimObjId);
                            oneRuleAllDimObjIds.addAll(subDimObjIds);
                        }

                    } else {
                        oneRuleAllDimObjIds.add(tempDimObjId);
                    }
                }

                QFilter curFilter = null;
                if (curRuleRootOrgIncludeSub) {
                    curFilter = curRuleFilter;
                } else {
                    QFilter orgFilter = null;
                    // 构建组织对应的QFilter
                    if (oneRuleAllDimObjIds.size() > 1) {
                        orgFilter = new QFilter(dimObjFieldKey, "in", oneRuleAllDimObjIds);
                    } else {
                        orgFilter = new QFilter(dimObjFieldKey, "=",
                                oneRuleAllDimObjIds.iterator().next());
                    }

                    // Within a rule, the rule filter and the org condition are joined with AND.
                    // Without a rule filter, the org condition stands alone.
                    if (curRuleFilter != null) {
                        curFilter = curRuleFilter.and(orgFilter);
                    } else {
                        curFilter = orgFilter;
                    }

                }

                // Rules are joined with OR, so a row passes when any one rule admits it.
                if (result == null) {
                    result = curFilter;
                } else {
                    result = result.or(curFilter);
                }

                allDimObjIds.addAll(oneRuleAllDimObjIds);
            } else {

                if (result == null) {
                    result = curRuleFilter;
                } else {
                    result = result.or(curRuleFilter);
                }

            }
        }

        // 不在数据规则组织范围内的数据不受数据规则限制<br>
        if (needDimCtrl && !existRootOrgIncludeSubOrg && result != null) {
            // Rows whose org is outside every rule's org set stay visible. For example, rule1 (F1,
            // orgs {1,2}) and rule2 (F2, org {3}) give (F1 and org in {1,2}) or (F2 and org = 3)
            // or org not in {1,2,3}.
            QFilter orgFilter = new QFilter(dimObjFieldKey, "not in", allDimObjIds);
            result = result.or(orgFilter);
        }

        // Logs the result as text and writes "null" when no rule produced a filter.
        String qFilterLogInfo = (result == null ? "null" : result.toString());
        logger.info("DataRuleResult转化为QFilter后： " + qFilterLogInfo);

        return result;
    }

    /**
     * 获取实体下基础资料属性所引用的实体与属性标识的对应关系<br>
     * 
     * 只包含设置了别名的基础资料属性，分录中的属性以"分录标识."为前缀<br>
     * 
     * @param pEntityNum
     * @return Map<引用的实体标识, Set<属性标识>>
     */
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(String pEntityNum) {

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

        return getPropEntNumAndKeysMap(entityType);
    }

    /**
     * 
     * 获取实体下基础资料属性所引用的实体与属性标识的对应关系<br>
     * 
     * 只包含设置了别名的基础资料属性，分录中的属性以"分录标识."为前缀<br>
     * 
     * @param entityType
     * @return Map<引用的实体标识, Set<属性标识>>
     */
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(MainEntityType entityType) {

        Map<String, Set<String>> propEntNumAndKeysMap = new HashMap<>(16);

        // Map<属性标识 , 属性>
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty idep = entry.getValue();

            // Only basedata properties with an alias are kept. Unaliased or non-basedata fields
            // never appear in the map.
            if (!(idep instanceof BasedataProp)) {
                continue;
            }

            if (idep instanceof BasedataProp && StringUtils.isEmpty(idep.getAlias())) {
                // 没有别名的基础资料属性不处理
                continue;
            }

            String propBaseEntNum = ((BasedataProp) idep).getBaseEntityId();

            // 分录与子分录中的属性需要加上父级标识作为前缀，防止与其他层次的同名属性冲突
            String parentKeyPrefix = "";
            // Fields of entries and subentries are prefixed with their parent type name, so
            // "material" inside "entryentity" becomes "entryentity.material", while header fields
            // keep their plain key.
            IDataEntityType parentProp = idep.getParent();
            String parentPropKey = parentProp.getName();
            if (parentProp instanceof EntryType || parentProp instanceof SubEntryType) {
                parentKeyPrefix = parentPropKey + ".";
            }
            propKey = parentKeyPrefix + propKey;

            // Groups property keys under the entity they reference. One entity can be referenced
            // by several properties.
            propEntNumAndKeysMap.computeIfAbsent(propBaseEntNum, k -> {
                return new HashSet<>(16);
            }).add(propKey);

        }

        return propEntNumAndKeysMap;
    }

    /**
     * 
     * 获取当前实体下的属性与该属性引用的实体信息<br>
     * 
     * @param entityName
     * @return Map<属性标识, 引用的实体标识>
     */
    public static Map<String, String> getPropKeyAndEntNumMap(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return getPropKeyAndEntNumMap(entityType);
    }

    /**
     * 
     * 将实体与属性标识对应的结构转换为属性标识与实体的对应结构<br>
     * 
     * @param propEntNumAndKeysMap
     * @return Map<属性标识, 引用的实体标识>
     */
    public static Map<String, String> getPropKeyAndEntNumMap(Map<String, Set<String>> propEntNumAndKeysMap) {
        // Inverts the grouping. A key listed under two entities ends up with whichever comes later
        // in HashMap iteration.
        Map<String, String> result = new HashMap<>(16);

        for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet()) {
            String propEntNum = entry.getKey();
            Set<String> propKeys = entry.getValue();
            for (String propKey : propKeys) {
                result.put(propKey, propEntNum);
            }
        }

        return result;
    }

    /**
     * 
     * 获取当前实体下的属性与该属性引用的实体信息<br>
     * 
     * @param entityType
     * @return Map<属性标识, 引用的实体标识>
     */
    public static Map<String, String> getPropKeyAndEntNumMap(MainEntityType entityType) {
        // Builds the grouped map first and then inverts it.
        Map<String, Set<String>> propEntNumAndKeysMap = getPropEntNumAndKeysMap(entityType);
        return getPropKeyAndEntNumMap(propEntNumAndKeysMap);
    }

    /**
     * 已废弃，不做任何处理
     * 
     * @param filterColumns
     * @param entityType
     */
    @Deprecated
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType) {

    }

    /**
     * 已废弃，不做任何处理
     * 
     * @param filterColumns
     * @param entityType
     * @param recursiveLevel
     */
    @Deprecated
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType,
            int recursiveLevel) {

    }

    /**
     * 移除过滤列中对应属性没有别名的列<br>
     * 
     * 带路径的字段按第一段属性判断
     * 
     * @param filterColumns
     *            待处理的过滤列
     * @param entityType
     *            实体类型
     */
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {

        // Indexes the entity's fields by key so that each filter column is looked up directly.
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

        Iterator<Map<String, Object>> iter = filterColumns.iterator();

        while (iter.hasNext()) {
            Map<String, Object> map = iter.next();

            String fieldName = (String) map.get(PermCommonUtil.FIELDNAME);

            // A dotted name is judged by its first segment, so "material.number" keeps or drops
            // the column according to the alias of "material".
            if (fieldName.indexOf('.') != -1) {
                fieldName = fieldName.split("\\.")[0];
            }

            // 转换为属性对象
            IDataEntityProperty dataEntityProperty = allFields.get(fieldName);

            // The field is used without a null check, so every column's first segment must exist
            // in allFields.
            String alias = dataEntityProperty.getAlias();
            if (StringUtils.isBlank(alias)) {
                // Removal goes through the iterator, which avoids ConcurrentModificationException
                // while the list is scanned.
                iter.remove();
            }
        }

    }

    /**
     * 从系统参数中读取对应的参数
     * 
     * @return
     */
    public static Object getParameterFromCache(String key) {
        // Parameters are always read for one fixed app, view type "15", the root org and book 0,
        // whatever the current context is.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(ROOT_ORG_ID);
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

        return (paramMap == null) ? null : paramMap.get(key);
    }

    /**
     * 是否启用单一业务角色
     * 
     * @return 如果启用则返回true，反之则返回false
     */
    public static boolean isEnableSingleBizRole()
    {
        // Read by getUserPermWithNoOrg to decide whether permissions come only from the selected
        // business role.
        return isEnableSysParam("isenablesinglebizrole");
    }

    /**
     * 是否启用参数
     * @param sysParamKey 系统参数标识
     * @return true 开启，false没有开启
     */
    public static boolean isEnableSysParam(String sysParamKey) {
        // toString plus parseBoolean makes both Boolean true and the text "true" in any case count
        // as enabled. For example, "TRUE" gives true, while "1" or "yes" give false.
        Object isEnable = getParameterFromCache(sysParamKey);
        if (isEnable != null && Boolean.parseBoolean(isEnable.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 是否启用强制引用数据规则
     * @return
     */
    public static boolean isEnableForceUseDataRule() {
        return isEnableSysParam("enableforcedatarule");
    }

    /**
     * 是否启用全局自动匹配
     * @return
     */
    public static boolean isEnableOverAllAutoMatch() {
        return isEnableSysParam("enableautomatch");
    }

    //是否启用权限有效时间
    public static boolean isEnableValidateTime() {
        // Read by getUserPermWithNoOrg to add the assignment-time condition to the role query.
        return isEnableSysParam("enablepermvalidatetime");
    }

    //是否启用无权限按钮隐藏
    public static boolean isEnableNoPermBtnHide() {
        return isEnableSysParam("enable_nopermbtnhide");
    }

    //是否启用权限日志
    public static boolean isEnablePermLog() {
        return isEnableSysParam("enablepermlog");
    }

    //是否启用权限变更通知
    public static boolean isEnableAuthorityChangeNotice() {
        return isEnableSysParam("authoritychangenotice");
    }

    /**
     * 获取全局控制的基础资料实体标识
     * 
     * @return
     */
    public static List<String> getOverAllCtrlBdEntNums() {
        // Loads every perm_overallprop row with no filter and keeps the entity ids that are not
        // blank.
        List<String> result = new ArrayList<>(10);

        Map<Object, DynamicObject> allEntityInfo = BusinessDataServiceHelper.loadFromCache("perm_overallprop", "entity",
                null);

        for (DynamicObject dObj : allEntityInfo.values()) {
            String entNum = dObj.getString("entity.id");
            if (StringUtils.isNotEmpty(entNum)) {
                result.add(dObj.getString("entity.id"));
            }
        }

        return result;

    }

    /**
     * 
     * 获取所有组织信息<br>
     * 
     * 不包括未启用的组织
     * 
     * @return 组织ID集合
     */
    public static List<Long> getAllOrgIds() {

        // Reads enabled orgs from the main route. The list is presized for 10,000 ids.
        return DB.query(DBRoute.main,
                "select fid orgId from t_org_org where fenable = '1'",
                new Object[0],
                new ResultSetHandler<List<Long>>() {

                    @Override
                    public List<Long> handle(ResultSet result) throws SQLException {
                        List<Long> orgIdList = new ArrayList<>(10000);
                        while (result.next()) {
                            Long orgId = result.getLong("orgId");
                            orgIdList.add(orgId);
                        }
                        return orgIdList;
                    }
                });
    }

    /**
     * 
     * 获取当前账套所有在线用户
     * 
     * @return
     */
    public static Set<Long> getAllLoginUserIds() {
        // Reads the sessions of the current account only. A user with several sessions appears
        // once, and a non-numeric userId throws.
        Set<Long> allLoginUserIds = new HashSet<>(8);
        String accountId = RequestContext.get().getAccountId();
        String[] parameters = {"userId"};
        List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId, parameters);
        for (Map<String, String> map : sessions) {
            allLoginUserIds.add(Long.valueOf(map.get("userId")));
        }

        return allLoginUserIds;
    }

    /**
     * 判断权限有效时间输入合理性
     * 
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return
     */
    public static boolean isValidateTimeInput(Date startTime, Date endTime) {
        // Both times must be present and the start strictly earlier. Equal times give false.
        if (startTime == null || endTime == null) { // 条目不合理
            return false;
        } else {
            return startTime.before(endTime);
        }
    }

    /**
     * 判断两组时间是否存在交叉
     * @param startTime1
     * @param endTime1
     * @param startTime2
     * @param endTime2
     * @return
     */
    public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2, Date endTime2) {
        // Apart from identical ranges, all comparisons are strict, so two ranges that only touch
        // at an endpoint are not treated as crossing. Every argument must be non-null.
        if ((startTime1.before(startTime2) && endTime1.after(startTime2)) || (startTime1.before(endTime2) && endTime1.after(endTime2))) {
            // For example, [1,5] and [1,3] match the second test of this line, because 1 is before
            // 3 and 5 is after 3. [2,3] inside [1,5] matches the first test.
            return true;
        } else if ((startTime2.before(startTime1) && endTime2.after(startTime1)) || (startTime2.before(endTime1) && endTime2.after(endTime1))) {
            return true;
        } else if (startTime1.getTime() == startTime2.getTime() && endTime1.getTime() == endTime2.getTime()) {
            return true;
        }
        return false;
    }

    /**
     * Changes the passed Date in place and returns the same object. For example, 12,345,678 ms
     * becomes 12,345,178, and 12,345,300 is left unchanged.
     */
    public static Date processDateMilSecPart(Date date) {
        long milliseconds = date.getTime();
        long mod = milliseconds % 1000;
        // 毫秒部分超过500时减去500
        if (mod > 500) {
            milliseconds = milliseconds - 500;
            date.setTime(milliseconds);
        }
        return date;
    }

    /**
     * 获取所有实体编码与实体名称的对应关系
     * @return
     */
    public static Map<String, String> getAllEntNumAndNameMap() {
        // Each key is cast to String, so bos_entityobject rows are expected to be keyed by their
        // entity number.
        Map<String, String> allEntNumAndNameMap = new HashMap<>(8);

        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "name", null);
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            String entNum = (String) entry.getKey();
            DynamicObject dObj = entry.getValue();
            if (dObj == null) {
                continue;
            }
            String entName = dObj.getString("name");
            allEntNumAndNameMap.put(entNum, entName);
        }
        return allEntNumAndNameMap;
    }

    /**
     * 从表t_meta_entity查询所有的实体标识与权限控制类型
     * 
     * @return
     */
    public static Map<String, PermissionControlType> getPermControlType() {

        DataSet queryDs = null;

        try {
            Map<String, PermissionControlType> map = new ConcurrentHashMap<>(8);
            ConcurrentHashMap.KeySetView<String, Boolean> reBuildEntityNumSet = ConcurrentHashMap.newKeySet(8);
            // Reads the stored permission control types. FTYPE comes from the enum value and not
            // from a bound parameter.
            String sql =
                    "select FNUMBER, FDATA from T_META_ENTITY where FKEY = 'CtrlType' and FTYPE = " + RuntimeMetaType.PermissionControlType.getValue();
            queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlType", DBRoute.meta, sql);

            while (queryDs.hasNext()) {
                Row row = queryDs.next();
                String entityNum = row.getString("FNUMBER");
                String fdata = row.getString("FDATA");
                PermissionControlType pct = null;

                // Rows with blank FDATA are resolved later, one at a time, from the metadata
                // cache. Rows with data are deserialized directly.
                if (StringUtils.isEmpty(fdata)) {
                    reBuildEntityNumSet.add(entityNum);
                } else {
                    pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                    map.put(entityNum, pct);
                }
            }

            if (CollectionUtils.isEmpty(reBuildEntityNumSet)) {
                return map;
            }

            // 没有存储数据的实体，逐个从元数据缓存读取
            for (String entity : reBuildEntityNumSet) {
                // Each entity is read on its own, so one failure is logged and skipped without
                // losing the others. ConcurrentHashMap rejects null values, so a null control type
                // also ends up in this catch.
                try {
                    PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entity);
                    map.put(entity, permControl);
                } catch (Exception e) {
                    logger.info("PermCommonUtil-getPermControlType, read metadata entity:{},  error...", entity);
                }

            }

            return map;
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlType error", e);
        } finally {
            closeDataSet(queryDs);
        }
        // Reached only after an unexpected error, which is logged, so callers get an empty map
        // rather than an exception.
        return new HashMap<>(1);
    }

    /**
     * 检测实体是否需要进行控制并且与指定维度匹配
     * 
     */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {

        // 已经从缓存中加载过则不再处理
        if (StringUtils.isNotEmpty(ifControlMap.get(FLAG_HASLOADEDFROMCACHE))) {
            // A non-empty flag entry means the caller filled the map before. This method reads the
            // flag but never sets it.
            return;
        }

        Map<String, PermissionControlType> permControlTypeMap = getPermControlType();

        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            // Only entities not yet in the map are decided, so values already present are kept.
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                //需要进行功能控制
                boolean isCtrlFunction = permControl.isControlFunction();

                // 未配置维度时按组织维度处理
                String curDim = permControl.getDimension();
                // An empty or DIM_NULL dimension counts as the org dimension. For example, with
                // dimension "DIM_ORG", a function-controlled entity with no dimension gets "true",
                // and one with "DIM_X" gets "false".
                if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                    curDim = "DIM_ORG";
                }

                // 入参为空，那么直接认为此实体不进行管控
                if (StringUtils.isEmpty(dimension)) {
                    ifControlMap.put(entityNum, "false");
                }
                // 如果需要控制功能并且按照特定维度进行管控 则使用true默认，如果不是则使用false
                else if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
                    // 保持为true
                } else {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }

    /**
     * 检测各实体是否需要进行控制并且与指定维度匹配
     * 
     * @return
     */
    public static Map<String, Boolean> getEntityCtrlMap(String dimension) {

        // Same decision as ifCtrlAndMatchDim, but written into a new map of Booleans with no flag
        // and no reuse of earlier values.
        Map<String, PermissionControlType> permControlTypeMap = getPermControlType();

        if (permControlTypeMap == null || permControlTypeMap.isEmpty())
        {
            return new HashMap<>(1);
        }

        Map<String, Boolean> map = new HashMap<>(permControlTypeMap.size());

        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();

            // Every entity starts as true and is switched to false when the dimension is blank or
            // does not match.
            map.put(entityNum, true);

            PermissionControlType permControl = entry.getValue();
            // 未配置维度时按组织维度处理
            String curDim = permControl.getDimension();
            if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                curDim = "DIM_ORG";
            }

            // 入参为空，那么直接认为此实体不进行管控
            if (StringUtils.isEmpty(dimension)) {
                map.put(entityNum, false);
            } else {
                //需要进行功能控制
                boolean isCtrlFunction = permControl.isControlFunction();
                // 如果需要控制功能并且按照特定维度进行管控 则使用true默认，如果不是则使用false
                if (!(isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension)))) {
                    map.put(entityNum, false);
                }
            }
        }

        return map;
    }

    /**
     * 检测实体是否需要进行功能控制
     * 
     */
    public static void isControlPerm(Map<String, String> ifControlMap) {

        // 已经从缓存中加载过则不再处理
        if (StringUtils.isNotEmpty(ifControlMap.get(FLAG_HASLOADEDFROMCACHE))) {
            return;
        }

        // Like ifCtrlAndMatchDim without the dimension check: only function control decides, and
        // existing entries are kept.
        Map<String, PermissionControlType> permControlTypeMap = getPermControlType();

        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                //需要进行功能控制
                boolean isCtrlFunction = permControl.isControlFunction();

                // 不控制功能的实体不进行管控
                if (!isCtrlFunction) {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }

    /**
     * 
     * 当用户不是管理员情况下，取消打开并提示不能使用管理员功能
     * 
     * @param e
     */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        // 判断是否管理员
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
        // The current user id comes from the request context as text and is parsed to a long. A
        // non-admin gets the open cancelled with a localized message.
        if (!isAdmin) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermCommonUtil_0", "bos-permission-cache",
                    new Object[0]));
        }
    }

    /**
     * 判断实体是否从指定的全用户应用进行权限检查<br>
     * 
     * 当权限检查应用为全用户应用，并且与实体所属应用相同时返回true
     * 
     * @param checkPermAppId
     *            进行权限检查的应用
     * @param entityNum
     *            实体标识
     * @return true - 需要从当前应用进行检查 否则从实体对应的默认应用进行检查
     */
    public static boolean checkPermAllUserAppEntity(String checkPermAppId, String entityNum) {
        // Returns true only when the check app is an all-user app and is also the entity's own
        // app.
        boolean isAllUserApp = false;
        if (StringUtils.isNotEmpty(checkPermAppId)) {
            // 获取此应用的信息
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(checkPermAppId);
                isAllUserApp = appInfo.isAllUserApp();
            } catch (Exception e) {
                // Any exception from the metadata cache, including a null AppInfo, falls back to
                // the app service to read the all-user flag.
                isAllUserApp = BizAppServiceHelp.isAllUserApp(checkPermAppId);
            }
            // 根据实体标识，找到该实体所属的应用
            String orgnlAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
            // 当权限检查应用为全用户应用并且与实体所属应用相同的时候，返回true
            if (isAllUserApp && checkPermAppId.equals(orgnlAppId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * 判断该应用的实体是否在当前应用进行权限检查<br>
     * 
     * 如果是全用户应用并且校验应用为当前应用则返回true
     * 
     * @return true 需要按照本应用进行权限管理检查
     */
    public static boolean checkPermInAllUserApp(String appId, String entityNum) {
        // An empty app id is replaced by the entity's own app. The method then asks whether
        // getCheckPermAppId picks that same app.
        boolean isAllUserApp = false;
        if (StringUtils.isNotEmpty(appId)) {
            // 获取此应用的信息<br>
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                isAllUserApp = appInfo.isAllUserApp();
            } catch (Exception e) {
                isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
            }
        } else {
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
            isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
        }
        if (isAllUserApp) {
            // For example, if an all-user app A publishes the entity, the check app is A and the
            // method returns true. If the entity falls back to app B, it returns false.
            String checkPermAppId = getCheckPermAppId(appId, entityNum);
            // 只有检测应用id为当前应用id 的时候，才在本应用检查
            if (appId.equals(checkPermAppId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断该权限标识是否为有效的权限项标识
     * 
     * @param permItemId
     * @return
     */
    public static boolean isValidPermItemId(String permItemId) {

        DynamicObject permItemObj = null;
        try {
            // Any load failure is treated as an unknown item and not rethrown.
            permItemObj = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
        } catch (Exception e) {
            return false;
        }

        return (permItemObj == null) ? false : true;
    }

    /**
     * 拼接标准的“in”后面的sql语句
     * 
     * @param params
     * @return
     */
    public static String getInSqlExprByStrParam(List<String> params) {
        // Produces quoted values without parentheses, for example ["a","b'c"] gives 'a','b''c'. An
        // empty or null list gives "".
        if (!CollectionUtils.isEmpty(params)) {
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                sb.append('\'').append(escapeSqlLiteral(param)).append('\'').append(',');
            }
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        return "";
    }

    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote so the value stays inside one SQL string literal. A null input
        // is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取配置了全用户应用实体的应用ID列表
     * 
     * @return
     */
    public static List<String> getCheckPermAllUserAppIdList() {
        List<String> result = new ArrayList<>(8);
        try {
            // Any query failure is logged, and the empty list created above is returned.
            String sql = "select distinct fappid from t_perm_alluserappent";
            result = DB.query(DBRoute.permission, sql, rs -> {
                List<String> resultList = new ArrayList<>(16);
                while (rs.next()) {
                    resultList.add(rs.getString("fappid"));
                }
                return resultList;
            });
        } catch (Exception e) {
            logger.error(e);
        }
        return result;
    }

    /**
     * 获取全用户应用与其实体的对应关系
     * 
     * @return Map<应用ID, List<实体标识>>
     */
    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        Map<String, List<String>> resultList = new HashMap<>(8);
        try {
            // Loads every perm_alluserappent row from cache and groups entity ids by app id,
            // skipping blank values.
            Map<Object, DynamicObject> allUserAppEntMap = BusinessDataServiceHelper.loadFromCache("perm_alluserappent",
                    null);
            for (DynamicObject dObj : allUserAppEntMap.values()) {
                if (dObj == null) {
                    continue;
                }
                String appId = dObj.getString("app_id");
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                String entityNum = dObj.getString("entity_id");
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                resultList.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return resultList;
    }

    /**
     * 判断当前许可是否为单组织模式
     * 
     * @return
     */
    public static boolean isSingleOrg() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        // isSingleOrg is true only when getModeType returns 1.
        int modelType = licenseService.getModeType();
        boolean isSingleOrg = modelType == 1;
        return isSingleOrg;
    }

    /**
     * 获取表单在标准产品黑名单中禁止访问的字段
     * 
     * @param formNum
     *            表单编码
     * @return 字段标识列表
     */
    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        // Delegates to ProductSettingService and returns whatever field list it gives for the
        // form.
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        return service.getFormDisVisitField(formNum);
    }
}
