/*
 * Builds the maps of permission items that can be granted directly and of those a user already
 * holds directly, nested as cloud id → app id → menu id → set of permission item ids. Both public
 * methods query several meta and permission tables with DB.queryDataSet and join the DataSets in
 * memory. They then flatten the joined rows into AssignPermEntryRow objects. getAssignablePermInfo
 * nests those rows by entity number, and getAssignableMenuInfo replaces each entity number with
 * the id of the app menu whose form id equals it. Names for clouds, permission items and menus go
 * into an id → name map, and every DataSet is closed in a finally block.
 */
package kd.bos.permission.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.AssignPermEntryRow;
import kd.bos.permission.model.AssignPermInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户直接分配的权限信息查询类
 */
public class UserDirectAssignPermQuery {

    /**
     * <p>
     * 功能说明：获取当前用户可直接分配权限的菜单对象信息
     * </p>
     * <p>
     * 逻辑说明： 返回按如下格式存储的{@link AssignMenuInfo}
     * ：Map[云Id, Map[应用Id, Map[菜单Id, Set[权限项Id]]]]
     * </p>
     *
     * @see {@link AssignMenuInfo}
     */
    public static AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        // The enum name of the request language is bound to each FLOCALEID parameter, so localized
        // cloud and permission item names come back in the caller's language only, and rows
        // without a translation in that language drop out of the inner SQL joins.
        String langStr = RequestContext.get().getLang().name();
        // Every query and join step appends its own suffix to this prefix, which gives each
        // DataSet a distinct algo key within this method.
        final String algoKeyPrefix =
            "UserDirectAssginMenuInfo.getUserDirectAssignableMenuInfo" + ".";

        // The DataSets are declared outside the try block so the finally block can reach every one
        // of them, whichever step an exception stops at.
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet funcPermDS = null;
        DataSet appEntPermItemDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;

        // The data flows as follows: app forms are unioned with transaction entities per app, then
        // matched to function permissions by entity id. Template entities are removed by joining
        // on non-template entity ids, and the result is matched to deployed cloud apps by app id.
        // Only rows that survive every join reach finalDS.
        try {
            // 1、格式：fbizappid | fformid
            // 应用下表单
            bizUnitRelFormDS = DB.queryDataSet(
                algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
                "SELECT fbizappid burf_appid, fformid burf_formid "
                    + "FROM t_meta_bizunitrelform");

            // 2、格式：fbizappid | fbizobjid
            // 平台对象下应用
            bizObjAppDS = DB.queryDataSet(
                algoKeyPrefix + "bizObjAppDS",
                DBRoute.permission,
                "" + "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum"
                    + " FROM t_perm_bizobjapp");

            // 3、格式：fid | fnumber
            // 平台对象ID、平台对象编码对应关系
            entityDesignDS = DB
                .queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                    "" + "select fid ent_id, fnumber ent_num "
                        + "from t_meta_entitydesign");

            // 4、关联上面bizObjAppDS与entityDesignDS，按fnumber关联，以获取事务类实体
            // 格式：fbizappid | fid
            // 事务类实体下应用
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
                .on("entapp_entnum", "ent_num")
                .select(new String[] {"entapp_appid", "ent_id"}).finish();

            // 5、汇总上面bizUnitRelFormDS和事务类的实体
            // 格式：fbizappid | fid
            // 应用下实体
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // 6、格式：funcperm_entid | funcperm_id | fpermitemid | name
            // 平台对象ID | 权限分配ID | 权限项ID | 权限项名称
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS",
                DBRoute.permission,
                "" + "select distinct "
                    + "funcperm.FDENTITYTYPEID funcperm_entid, "
                    + "funcperm.FID funcperm_id,  "
                    + "permiteml.fid permiteml_id, "
                    + "permiteml.fname permiteml_name  "
                    + "from t_perm_functionperm funcperm  "
                    + "INNER JOIN t_perm_permitem_l permiteml "
                    + "ON (permiteml.FID = funcperm.FPERMITEMID "
                    + "AND permiteml.FLOCALEID = ?) ", new Object[] {langStr});

            // 7、关联出应用和权限项ID
            // 格式：fbizappid | funcperm_entid | funcperm_id | fpermitemid | name
            // 应用 | 平台对象ID | 权限分配ID | 权限项ID | 权限项名称
            appEntPermItemDS = appEntDS.join(funcPermDS)
                .on("burf_formid", "funcperm_entid")
                .select(new String[] {"burf_appid"},
                    new String[] {"funcperm_entid", "funcperm_id",
                        "permiteml_id", "permiteml_name"})
                .finish();

            /*
             * 8、格式：fid | fnumber
             * 过滤掉模板实体
             */
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, ""
                + "select entd.FID entd_id, entd.fnumber entd_num "
                + " from t_meta_entitydesign entd  "
                + "where entd.FISTEMPLATE = '0'");

            // 9、格式：burf_appid | funcperm_id | permiteml_id | permiteml_name | entd_num
            // 应用ID | 权限分配ID | 权限项ID | 权限项名称 | 实体编码
            appEntPermItemDS2 = appEntPermItemDS.join(entDS)
                .on("funcperm_entid", "entd_id")
                .select(
                    new String[] {"burf_appid", "funcperm_id", "permiteml_id",
                        "permiteml_name"},
                    new String[] {"entd_num"})
                .finish();

            // The SQL is assembled in a builder because the blacklist clause is appended only when
            // a blacklist exists. The query keeps apps with deploy status '2' and excludes any app
            // whose runtime record, matched by its own id or its master id, is flagged as an
            // all-user app.
            StringBuilder sb = new StringBuilder(1500);
            sb.append(
                    "select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                .append(" app.FID app_id ").append(" from t_meta_bizapp app ")
                .append(
                    " INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(
                    " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                .append(
                    " WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                .append(
                    " WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                .append(" AND app.fdeploystatus = '2' ");
            // 不显示黑名单中云下的应用菜单
            String cloudNumBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
            // With an empty blacklist no cloud filter is added, and apps from every cloud are
            // kept.
            if (StringUtils.isNotEmpty(cloudNumBlackList)) {
                // The blacklist string is placed into the IN list as it is, so it must already be
                // a comma-separated list that the SQL IN clause accepts.
                sb.append(" and cloudl.fid not in (").append(cloudNumBlackList)
                    .append(')');
            }
            // 10、云下应用
            // 格式：cloud_id | cloud_name | cloud_seq | app_id
            // 云ID | 云名称 | 云序号 | 应用ID
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",
                DBRoute.meta, sb.toString(), new Object[] {langStr});

            // 11、格式：entd_num | funcperm_id | permiteml_id | permiteml_name |
            // cloud_id | cloud_name | app_id
            // 实体编码 | 权限分配ID | 权限项ID | 权限项名称 | 云ID | 云名称 | 应用ID
            finalDS = appEntPermItemDS2.join(cloudAppDS)
                .on("burf_appid", "app_id")
                .select(new String[] {"entd_num", "funcperm_id",
                    "permiteml_id", "permiteml_name"},
                    new String[] {"cloud_id", "cloud_name", "app_id"})
                .finish();

            // One entry is created per joined row. The same cloud, app, entity and permission item
            // can arrive in several rows, for example through different function permission ids,
            // and the sets built later collapse these duplicates.
            List<AssignPermEntryRow> assignPermInfos =
                new ArrayList<AssignPermEntryRow>(5000);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                AssignPermEntryRow assignPermInfo = new AssignPermEntryRow();
                assignPermInfo.setCloudId(row.getString("cloud_id"));
                assignPermInfo.setCloudName(row.getString("cloud_name"));
                assignPermInfo.setAppId(row.getString("app_id"));
                assignPermInfo.setEntityNum(row.getString("entd_num"));
                assignPermInfo.setPermItemId(row.getString("permiteml_id"));
                assignPermInfo.setPermItemName(row.getString("permiteml_name"));
                assignPermInfos.add(assignPermInfo);
            }

            // Conversion happens inside the try block while the DataSets are still open, but it
            // works only on the copied list, so closing the DataSets afterwards does not affect
            // the result.
            return getAssignableMenuInfo(assignPermInfos);
        } finally {
            // All eleven DataSets are closed here, including the intermediate join and union
            // results, on both normal return and exception.
            PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS,
                entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS,
                funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS,
                finalDS);
        }
    }

    /**
     * <p>
     * 功能说明：根据所给的权限条目列表转换成用户可直接分配权限的对象信息
     * </p>
     * <p>
     * 逻辑说明： 返回按如下格式存储的{@link AssignPermInfo}
     * ：Map[云Id, Map[应用Id, Map[平台对象编码, Set[权限项Id]]]]
     * </p>
     *
     * @see {@link AssignPermInfo}
     */
    private static AssignPermInfo getAssignablePermInfo(
        List<AssignPermEntryRow> assignPermInfos) {
        // The nested map and the name map are taken from the new AssignPermInfo and filled in
        // place, so the returned object carries both.
        AssignPermInfo api = new AssignPermInfo();
        Map<String, Map<String, Map<String, Set<String>>>> assignPermInfoMap =
            api.getAssignPermInfoMap();

        Map<String, String> idNameInfoMap = api.getIdNameInfoMap();

        for (AssignPermEntryRow assignPermEntryRow : assignPermInfos) {
            String cloudId = assignPermEntryRow.getCloudId();
            String cloudName = assignPermEntryRow.getCloudName();
            String appId = assignPermEntryRow.getAppId();
            String entityNum = assignPermEntryRow.getEntityNum();
            String permItemId = assignPermEntryRow.getPermItemId();
            String permItemName = assignPermEntryRow.getPermItemName();

            // Each level is created on first use. For example, rows (c1, a1, ent1, p1) and (c1,
            // a1, ent1, p2) give c1 → a1 → ent1 → {p1, p2}, and a repeated p1 is absorbed by the
            // set.
            assignPermInfoMap.computeIfAbsent(cloudId, k -> new HashMap<>())
                    .computeIfAbsent(appId, k -> new HashMap<>())
                    .computeIfAbsent(entityNum, k -> new HashSet<>())
                    .add(permItemId);

            // Cloud ids and permission item ids share one id → name map. For an id seen in several
            // rows, the name from the last row processed is the one kept.
            idNameInfoMap.put(cloudId, cloudName);
            idNameInfoMap.put(permItemId, permItemName);
        }

        return api;
    }

    /**
     * <p>
     * 功能说明：根据所给的权限条目列表转换成用户可直接分配权限的菜单对象信息
     * </p>
     * <p>
     * 逻辑说明： 返回按如下格式存储的{@link AssignMenuInfo}
     * ：Map[云Id, Map[应用Id, Map[菜单Id, Set[权限项Id]]]]
     * </p>
     *
     * @see {@link AssignMenuInfo}
     */
    private static AssignMenuInfo getAssignableMenuInfo(
        List<AssignPermEntryRow> assignPermInfos) {
        // Rows are first grouped by entity number. This method then rekeys the innermost level
        // from entity number to menu id.
        AssignPermInfo api = getAssignablePermInfo(assignPermInfos);

        AssignMenuInfo ami = new AssignMenuInfo();
        Map<String, Map<String, Map<String, Set<String>>>> assignMenuInfoMap =
            ami.getAssignMenuInfoMap();

        Map<String, String> idNameInfoMap = ami.getIdNameInfoMap();

        // The cloud and permission item names are copied first, and menu names are added on top of
        // them in the loop below.
        idNameInfoMap.putAll(api.getIdNameInfoMap());

        Map<String, Map<String, Map<String, Set<String>>>> cloudAppEntPermItemMap =
            api.getAssignPermInfoMap();
        for (Entry<String, Map<String, Map<String, Set<String>>>> cloudMap : cloudAppEntPermItemMap.entrySet()) {
            for (Entry<String, Map<String, Set<String>>> appMap : cloudMap.getValue()
                .entrySet()) {
                // Menus are loaded once per app and reused for every entity of that app.
                List<AppMenuInfo> appMenusInfos = AppMetadataCache.getAppMenusInfoByAppId(appMap.getKey());
                for (Entry<String, Set<String>> entMap : appMap.getValue().entrySet()) {
                    String entNum = entMap.getKey();
                    // Entries with an empty entity number cannot match any menu form id, so they
                    // are skipped.
                    if (StringUtils.isEmpty(entNum)) {
                        continue;
                    }

                    // foundFlag and matchedMenuId are reset for each entity, so a match for one
                    // entity never carries over to the next.
                    boolean foundFlag = false;

                    String menuId = null;
                    // 与实体编码匹配的菜单ID
                    String matchedMenuId = null;
                    // All menus of the app are scanned without stopping at a match. If several
                    // menus share the entity's form id, the last one scanned is used.
                    for (AppMenuInfo appMenuInfo : appMenusInfos) {
                        menuId = appMenuInfo.getId();
                        String menuName =
                            appMenuInfo.getName().getLocaleValue();
                        String menuEntNum = appMenuInfo.getFormId();
                        // Menus without a form id are skipped before their name is recorded, so
                        // they appear neither as a match nor in the name map.
                        if (StringUtils.isEmpty(menuEntNum)) {
                            continue;
                        }

                        if (entNum.equals(menuEntNum)) {
                            foundFlag = true;
                            matchedMenuId = menuId;
                        }
                        // Names are recorded for every menu that has a form id, whether or not it
                        // matches, so the name map can hold names of menus that never appear as
                        // keys.
                        idNameInfoMap.put(menuId, menuName);
                    }

                    // An entity with no matching menu in its app is dropped together with all its
                    // permission items.
                    if (!foundFlag) {
                        continue;
                    }
                    // For example, ent1 → {p1, p2} under c1/a1, with menu m7 whose form id is
                    // ent1, becomes c1 → a1 → m7 → {p1, p2}. addAll merges into an existing set
                    // for m7.
                    assignMenuInfoMap.computeIfAbsent(cloudMap.getKey(), k -> new HashMap<>())
                            .computeIfAbsent(appMap.getKey(), k -> new HashMap<>())
                            .computeIfAbsent(matchedMenuId, k -> new HashSet<>())
                            .addAll(entMap.getValue());
                }
            }
        }

        return ami;
    }

    /**
     * <p>
     * 功能说明：根据用户ID得到直接分配的权限信息对象{@link UserDirectAssginMenuInfo}
     * </p>
     *
     * @see {@link UserDirectAssginMenuInfo}
     */
    public static UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        UserDirectAssginMenuInfo userDirAssignMenuInfo =
            new UserDirectAssginMenuInfo();
        userDirAssignMenuInfo.setUserId(userId);

        // The language feeds the FLOCALEID parameters of the cloud and permission item queries, as
        // in the assignable query.
        String langStr = RequestContext.get().getLang().name();
        final String algoKeyPrefix = "UserDirectAssignPermQuery.loadUserPermFromDB.";

        // 用户权限集，Key：维度ID，Value：权限条目列表
        Map<Long, List<AssignPermEntryRow>> orgAssignPermMap =
            new HashMap<Long, List<AssignPermEntryRow>>(50);
        // 用户权限表语句执行结果
        DataSet userPermDS = null;
        // 云下应用语句执行结果
        DataSet cloudAppDS = null;
        // 实体开发语句执行结果（仅FTYPE为0的实体）
        DataSet entityDS = null;
        // 权限项语句执行结果
        DataSet permItemDS = null;
        // 中间结果临时记录
        DataSet tempDS1 = null;
        DataSet tempDS2 = null;
        // 最终结果记录
        DataSet finalDS = null;
        // The set is declared before the try block because it is read after the DataSets are
        // closed.
        Set<Long> dimObjIdSet;
        // The user's permission detail rows, excluding source '3', are matched to deployed apps by
        // app id, then to entities with FTYPE '0' by entity number, then to localized permission
        // items by item id. A detail row that fails any match is not returned.
        try {
            /*
             * 1.用户权限表语句， 格式：userp_id | userp_orgid | userp_isincludesub |
             * userp_dimtype| userpd_entnum | userpd_appid | userpd_permitemid
             * 用户权限ID | 维度ID | 是否包含下级组织 | 维度类型 | 实体编码 | 应用ID | 权限项ID
             * 排除来源为3的授权记录
             */
            userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS",
                DBRoute.permission, ""
                    + " SELECT userperm.fid userp_id, userperm.forgid userp_orgid, userperm.fisincludesuborg userp_isincludesub,  "
                    + "userperm.fdimtype userp_dimtype,   userpd.fentitytypeid userpd_entnum,  userpd.FBIZAPPID userpd_appid, userpd.FPERMITEMID userpd_permitemid  "
                    + "FROM t_perm_userperm userperm  "
                    + "INNER JOIN t_perm_userpermdetail userpd "
                    + "ON (userpd.FID = userperm.FID)  "
                    + "WHERE userperm.FUSERID = ?  "
                    + "AND userpd.FSource <> ? ",
                new Object[] {userId, "3"});

            /*
             * 2.应用数据库的应用信息， 格式：fid | fname | fid | fnumber | findustry
             * 云ID | 云名称 | 应用ID | 应用编码 | 行业
             */
            cloudAppDS = DB.queryDataSet(
                algoKeyPrefix + "cloudAppDS",
                DBRoute.meta,
                ""
                    + " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry  "
                    + "FROM t_meta_bizapp app  "
                    + "INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?)  "
                    + "WHERE app.FDEPLOYSTATUS = '2' ", new Object[] {langStr});

            /*
             * 3.实体开发语句， 格式：fid | fnumber 实体开发ID | 实体编码
             */
            entityDS = DB
                .queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, ""
                    + " SELECT entd.FID entd_id, entd.FNumber entd_num  "
                    + "FROM t_meta_entitydesign entd  "
                    + "WHERE entd.FTYPE = '0' ");

            /*
             * 4.权限项语句， 格式：fid | fname | fnumber 权限项ID | 权限项名称 | 权限项编码
             */
            permItemDS = DB.queryDataSet(
                algoKeyPrefix + "permItemDS",
                DBRoute.permission,
                ""
                    + " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num  "
                    + "FROM t_perm_permitem permitem  "
                    + "INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                new Object[] {langStr});

            // 5.用户权限表和应用数据库的应用信息权限进行关联
            tempDS1 = userPermDS.join(cloudAppDS)
                .on("userpd_appid", "app_id")
                .select(new String[] {"userp_id", "userp_orgid",
                    "userp_isincludesub", "userp_dimtype", "userpd_entnum",
                    "userpd_permitemid"},
                    new String[] {"cloudl_id", "cloudl_name", "app_id",
                        "app_num", "app_industry"})
                .finish();
            // 6.权限和实体开发语句表的信息继续关联
            tempDS2 = tempDS1.join(entityDS)
            .on("userpd_entnum", "entd_num")
                .select(new String[] {"cloudl_id", "cloudl_name", "app_id",
                    "app_num", "app_industry", "userpd_permitemid",
                    "userp_orgid", "userp_isincludesub", "userp_dimtype",
                    "userp_id"},
                    new String[] {"entd_num", "entd_id"})
                .finish();
            // 7.上一步的数据再次和权限项table进行关联
            finalDS = tempDS2.join(permItemDS)
            .on("userpd_permitemid", "permiteml_id")
                .select(new String[] {"cloudl_id", "cloudl_name", "app_id",
                    "app_num", "app_industry", "entd_num", "entd_id",
                    "userp_orgid", "userp_isincludesub", "userp_dimtype",
                    "userp_id"},
                    new String[] {"permiteml_id", "permitem_num",
                        "permiteml_name"})
                .finish()
                .orderBy(new String[] {"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

            // The set collects the distinct dimension object (org) ids found in the user's rows.
            dimObjIdSet = new HashSet<Long>(20);
            // 用户下对象IncludeSub信息
            Map<Long, Boolean> includeSubMap =
                userDirAssignMenuInfo.getIncludeSubMap();
            // Because finalDS is sorted by cloud, app, entity number and permission item, the
            // "first row" values taken below are the same on each call for the same data.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();

                AssignPermEntryRow assignPermInfo = new AssignPermEntryRow();

                // The main id is taken from the first row only, and rows with a different userperm
                // id do not replace it.
                if (userDirAssignMenuInfo.getMainId() == null) {
                    userDirAssignMenuInfo.setMainId(row.getString("userp_id"));
                }

                // The dimension type is likewise fixed by the first row.
                if (userDirAssignMenuInfo.getDimObjTypeEntNum() == null) {
                    userDirAssignMenuInfo.setDimObjTypeEntNum(row.getString("userp_dimtype"));
                }

                Long orgId = row.getLong("userp_orgid");
                dimObjIdSet.add(orgId);
                // Each org keeps the include-sub flag of its first row, and later rows for the
                // same org do not change it.
                if (includeSubMap.get(orgId) == null) {
                    includeSubMap.put(orgId,
                        row.getBoolean("userp_isincludesub"));
                }

                assignPermInfo.setCloudId(row.getString("cloudl_id"));
                assignPermInfo.setCloudName(row.getString("cloudl_name"));
                assignPermInfo.setAppId(row.getString("app_id"));
                assignPermInfo.setEntityNum(row.getString("entd_num"));
                assignPermInfo.setPermItemId(row.getString("permiteml_id"));
                assignPermInfo.setPermItemName(row.getString("permiteml_name"));

                // Rows are grouped by org id so that each org gets its own menu tree below.
                orgAssignPermMap.computeIfAbsent(orgId, k -> new ArrayList<>())
                        .add(assignPermInfo);
            }
        } finally {
            PermCommonUtil.closeDataSet(userPermDS, cloudAppDS, entityDS, permItemDS,
                tempDS1, tempDS2, finalDS);
        }

        // Dimension object ids are set only when the result has none yet and at least one row was
        // read. The list order follows HashSet iteration, which is unspecified.
        if (CollectionUtils.isEmpty(userDirAssignMenuInfo.getDimObjIds())
            && !CollectionUtils.isEmpty(dimObjIdSet)) {
            List<Long> dimObjIds = new ArrayList<Long>();
            dimObjIds.addAll(dimObjIdSet);
            userDirAssignMenuInfo.setDimObjIds(dimObjIds);
        }

        if (orgAssignPermMap == null) {
            return userDirAssignMenuInfo;
        } else {
            int orgAssignPermMapSize = orgAssignPermMap.size();
            // With no rows, the result carries only the user id and an empty include-sub map, and
            // no per-org menu info is set.
            if (orgAssignPermMapSize <= 0) {
                return userDirAssignMenuInfo;
            }
        }

        Map<Long, AssignMenuInfo> orgAssignMenuInfo =
            new HashMap<Long, AssignMenuInfo>(orgAssignPermMap.size());

        // Each org's rows go separately through the two-stage conversion, so permissions of
        // different orgs are never merged into one tree.
        for (Entry<Long, List<AssignPermEntryRow>> entry : orgAssignPermMap
            .entrySet()) {
            orgAssignMenuInfo.put(entry.getKey(),
                getAssignableMenuInfo(entry.getValue()));
        }

        // Orgs whose entities match no menu still get an entry here, holding an empty menu map and
        // the names gathered during conversion.
        userDirAssignMenuInfo.setOrgAssignMenuInfo(orgAssignMenuInfo);

        return userDirAssignMenuInfo;
    }
}
