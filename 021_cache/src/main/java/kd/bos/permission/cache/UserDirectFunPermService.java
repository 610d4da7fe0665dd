/*
 * Answers function-permission questions for one user: whether a permission item (app, entity type,
 * item) is directly granted or explicitly disabled, either at an org, at any org, or at a
 * dimension object. It also filters menus against those grants or disables, and lists the orgs or
 * dimension objects that carry a grant or disable. Each public cache* method builds a key from its
 * own name and arguments joined with "_" and reads CacheMrg under this service's cache type. On a
 * miss it calls the matching private check*, which counts rows in the permission database, and
 * stores the result as a string. The two menu methods skip the cache and run one query per call.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class UserDirectFunPermService {

    /**
     * Written to only by the two deprecated overloads, to warn that the fixed org view may give
     * wrong results.
     */
    private static Log log = LogFactory.getLog (UserDirectFunPermService.class);

    /**
     * 有缓存时返回缓存信息，固定使用视图"15"
     */
    @Deprecated
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String appId, String entityNum, String permItemId) {

        log.info ("[UserDirectFunPermService][cacheCheckPermissionWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");

        // The cache key built by the delegate contains "15", so this call shares cache entries
        // with explicit-view calls that pass "15".
        return cacheCheckPermissionWithOrg (userId, orgId, "15", appId, entityNum, permItemId);
    }

    /**
     * 有缓存时返回缓存信息
     */
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        // Example: userId 100, orgId 200, view "15", app "a", entity "e", item "p" gives the key
        // "cacheCheckPermissionWithOrg_100_200_15_a_e_p". The method-name prefix keeps grant and
        // disable results for the same arguments apart within the one cache type.
        String[] keyArr = {"cacheCheckPermissionWithOrg", userId + "", orgId + "", orgView, appId, entityNum,
                permItemId};
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            // Only "0" or "1" is ever written under this key (see below), so the parse yields the
            // same 0/1 contract as a fresh check.
            return Integer.parseInt (cacheValue);
        }
        int hasPermission = checkPermissionWithOrg (userId, orgId, orgView, appId, entityNum, permItemId);
        // Both outcomes are cached, so a 0 is also served from cache until the entry is removed.
        CacheMrg.putCache (CacheMrg.getType4UserDirectFunPermService (), key, hasPermission + "");
        return hasPermission;
    }

    /**
     * Returns 1 on a direct org-dimension grant at orgId, counted only for orgs present in
     * T_ORG_STRUCTURE under the given view. Otherwise it returns 1 if any superior org in that
     * view holds the grant with sub-orgs included, and 0 if neither holds.
     */
    private static int checkPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        Long permRecord;
        StringBuilder sql = new StringBuilder ();
        sql.append (" SELECT COUNT(UP.FID) RECORD FROM T_PERM_USERPERM UP ")
                .append (" INNER JOIN T_PERM_USERPERMDETAIL UPD ON UP.FID=UPD.FID ")
                .append (" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID = UP.FORGID ")
                .append (" WHERE UP.FUSERID=? and UP.FORGID= ? and up.fdimtype='DIM_ORG' and UPD.FBIZAPPID= ? and UPD.FENTITYTYPEID= ? and UPD.FPERMITEMID=? AND OS.FVIEWID = ? ");
        // The order matches the six placeholders. orgView is bound as a Long, so a non-numeric
        // view throws NumberFormatException before any query runs.
        Object[] params = {userId, orgId, appId, entityNum, permItemId, Long.valueOf (orgView)};
        // COUNT yields a single row, so the loop leaves that row's count in record. If no row
        // comes back, record stays 0.
        permRecord = DB.query (DBRoute.permission, sql.toString (), params, new ResultSetHandler<Long> () {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;
                while (rs.next ()) {
                    record = rs.getLong ("RECORD");
                }
                return record;
            }
        });

        if (permRecord > 0) {
            return 1;
        } else {
            // 上级组织包含下级时，下级组织同样有权
            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs (orgView, orgId);
            // With no superiors (null or empty list) there is nothing to inherit from, so the
            // answer is 0.
            if (superOrgIds != null && !superOrgIds.isEmpty ()) {
                // Unlike the first query, this one has no structure join or view filter, and it
                // only counts grants flagged FISINCLUDESUBORG='1'.
                StringBuilder supsqlSB = new StringBuilder ()
                        .append (" SELECT COUNT(UP.FID) RECORD FROM T_PERM_USERPERM UP INNER JOIN T_PERM_USERPERMDETAIL UPD ON UP.FID=UPD.FID ")
                        .append (" WHERE UP.FUSERID=? and up.fdimtype='DIM_ORG' and UPD.FBIZAPPID= ? and UPD.FENTITYTYPEID= ? and UPD.FPERMITEMID=? and UP.FISINCLUDESUBORG='1'");
                // Superior ids are written into the SQL as numeric literals in an OR group.
                // Example: [10, 20] becomes " and (UP.FORGID=10 or UP.FORGID=20)". The first id
                // opens the group and each later id adds an "or".
                supsqlSB.append (" and (UP.FORGID=").append (superOrgIds.get (0));
                for (int i = 1; i < superOrgIds.size (); i++) {
                    supsqlSB.append (" or UP.FORGID=").append (superOrgIds.get (i));
                }
                supsqlSB.append (')');
                // Only four placeholders remain, because the org ids are already part of the SQL
                // text.
                Object[] supParams = {userId, appId, entityNum, permItemId};
                permRecord = DB.query (
                        DBRoute.permission,
                        supsqlSB.toString (),
                        supParams,
                        new ResultSetHandler<Long> () {
                            @Override
                            public Long handle(ResultSet rs) throws Exception {
                                Long record = 0L;
                                while (rs.next ()) {
                                    record = rs.getLong ("RECORD");
                                }
                                return record;
                            }
                        }
                );
                if (permRecord > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Same read-through pattern as the org check, but the key has no org or view, so a single
     * entry covers the user across all orgs.
     */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        String[] keyarr = {"cacheCheckPermissionWithOutOrg", userId + "", appId, entityNum, permItemId};
        String key = String.join("_", keyarr);
        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            return Integer.parseInt (cacheValue);
        }

        int hasPermission = checkPermissionWithOutOrg (userId, appId, entityNum, permItemId);

        CacheMrg.putCache (CacheMrg.getType4UserDirectFunPermService (), key, hasPermission + "");

        return hasPermission;
    }

    private static int checkPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {

        // Counts org-dimension grants at any org, so any one matching grant anywhere gives 1. No
        // superior-org lookup is needed.
        String sql = "SELECT COUNT(UP.FID) RECORD FROM T_PERM_USERPERM UP INNER JOIN T_PERM_USERPERMDETAIL UPD ON UP.FID=UPD.FID"
                + " WHERE UP.FUSERID=? and up.fdimtype='DIM_ORG' and UPD.FBIZAPPID= ? and UPD.FENTITYTYPEID= ? and UPD.FPERMITEMID=?";

        Object[] params = {userId, appId, entityNum, permItemId};
        Long permRecord = DB.query (DBRoute.permission, sql, params, new ResultSetHandler<Long> () {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;
                while (rs.next ()) {
                    record = rs.getLong ("RECORD");
                }
                return record;
            }
        });

        return permRecord > 0 ? 1 : 0;
    }

    public static int cacheCheckPermissionWithDim(long userId, long dimId, String dimType, String appId,
                                                  String entityNum, String permItemId) {
        // The key uses dimType as passed in, before checkPermissionWithDim maps it through
        // PermCommonUtil.
        String[] keyArr = {"cacheCheckPermissionWithDim", userId + "", dimId + "", dimType, appId, entityNum,
                permItemId};
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            return Integer.parseInt (cacheValue);
        }

        int hasPermission =
                checkPermissionWithDim (userId, dimId, dimType, appId, entityNum, permItemId);

        CacheMrg.putCache (CacheMrg.getType4UserDirectFunPermService (), key, hasPermission + "");

        return hasPermission;

    }

    private static int checkPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId) {
        // Element 0 of the mapped pair is the form stored in T_PERM_USERPERM.FDIMTYPE. The disable
        // check uses element 1 instead.
        dimType = PermCommonUtil.getSuitableDimType (dimType)[0];

        String sql = "SELECT COUNT(UP.FID) RECORD FROM T_PERM_USERPERM UP INNER JOIN T_PERM_USERPERMDETAIL UPD ON UP.FID=UPD.FID"
                + " WHERE UP.FUSERID=? and UP.FORGID= ? and UP.FDIMTYPE = ? and UPD.FBIZAPPID= ? and UPD.FENTITYTYPEID= ? and UPD.FPERMITEMID=?";

        // dimId is matched against the FORGID column, which here holds the dimension object id for
        // any dimension type.
        Object[] params = {userId, dimId, dimType, appId, entityNum, permItemId};
        Long permRecord = DB.query (DBRoute.permission, sql, params, new ResultSetHandler<Long> () {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;
                while (rs.next ()) {
                    record = rs.getLong ("RECORD");
                }
                return record;
            }
        });
        // Only an exact grant on the dimension object counts; unlike the org check, there is no
        // inheritance from parents.
        if (permRecord > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 有缓存时返回缓存信息，固定使用视图"15"
     */
    @Deprecated
    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String appId, String entityNum,
                                               String permItemId) {
        log.info ("[UserDirectFunPermService][cacheCheckDisPermWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");

        return cacheCheckDisPermWithOrg (userId, orgId, "15", appId, entityNum, permItemId);
    }

    /**
     * Same key and caching pattern as cacheCheckPermissionWithOrg, applied to the
     * disabled-permission table.
     */
    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        String[] keyArr = {"cacheCheckDisPermWithOrg", userId + "", orgId + "", orgView, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            return Integer.parseInt (cacheValue);
        }

        int hasPermission = checkDisPermWithOrg (userId, orgId, orgView, appId, entityNum, permItemId);

        CacheMrg.putCache (CacheMrg.getType4UserDirectFunPermService (), key, hasPermission + "");

        return hasPermission;
    }

    /**
     * Returns 1 if the item is disabled at orgId itself, or at a superior org in the view whose
     * disable includes sub-orgs. Otherwise it returns 0.
     */
    private static int checkDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {

        // The disabled table marks org rows with dimtype 'bos_org', while the grant table uses
        // 'DIM_ORG'. The two literals are not interchangeable.
        String sql = "SELECT DP.FORGID FROM T_PERM_DISFUNPERM DP"
                + " WHERE DP.FUSERID=? and DP.FORGID= ? and DP.fdimtype='bos_org' and DP.FBIZAPPID= ? and DP.FENTITYTYPEID= ? and DP.FPERMITEMID=?";

        // orgView is not bound here. It only enters through filterOrgDuty and the superior-org
        // lookup below.
        Object[] params = {userId, orgId, appId, entityNum, permItemId};
        Integer permRecord = DB.query (DBRoute.permission, sql, params, new ResultSetHandler<Integer> () {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                List<Long> orgIds = new ArrayList<> (10);
                while (rs.next ()) {
                    orgIds.add (rs.getLong ("FORGID"));
                }
                // The count is the number of fetched org ids that filterOrgDuty keeps for the
                // view, not the raw row count. A disable on an org outside the view's duty
                // therefore does not count here. The call runs inside the handler, while the
                // result set is still open.
                List<Long> filterOrg = OrgUnitServiceHelper.filterOrgDuty (orgIds, orgView);

                return filterOrg.size ();
            }
        });
        if (permRecord > 0) {
            return 1;
        } else {
            // 上级组织包含下级时，下级组织同样被禁用
            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs (orgView, orgId);
            if (superOrgIds != null && !superOrgIds.isEmpty ()) {
                // Mirrors the grant fallback: superior ids are inlined as an OR group, and only
                // disables flagged FISINCLUDESUBORG='1' count.
                StringBuilder supsqlSB = new StringBuilder ()

                        .append (" SELECT COUNT(DP.FID) RECORD FROM T_PERM_DISFUNPERM DP ")
                        .append (" WHERE DP.FUSERID=? and DP.fdimtype='bos_org' and DP.FBIZAPPID= ? and DP.FENTITYTYPEID= ? and DP.FPERMITEMID=? and DP.FISINCLUDESUBORG='1'");
                supsqlSB.append (" and (DP.FORGID=").append (superOrgIds.get (0));
                for (int i = 1; i < superOrgIds.size (); i++) {
                    supsqlSB.append (" or DP.FORGID=").append (superOrgIds.get (i));
                }
                supsqlSB.append (')');
                Object[] supParams = {userId, appId, entityNum, permItemId};
                permRecord = DB.query (
                        DBRoute.permission,
                        supsqlSB.toString (),
                        supParams,
                        new ResultSetHandler<Integer> () {
                            @Override
                            public Integer handle(ResultSet rs) throws Exception {
                                // This handler reads the count with getInt to fit the Integer
                                // result type; the other handlers use getLong.
                                int record = 0;
                                while (rs.next ()) {
                                    record = rs.getInt ("RECORD");
                                }
                                return record;
                            }
                        }
                );
                if (permRecord > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Key prefix "cacheCheckDisPermWithOutOrg" keeps these entries apart from the grant check that
     * has the same arguments.
     */
    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        String[] keyarr = {"cacheCheckDisPermWithOutOrg", userId + "", appId, entityNum, permItemId};
        String key = String.join("_", keyarr);
        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            return Integer.parseInt (cacheValue);
        }

        int hasPermission = checkDisPermWithOutOrg (userId, appId, entityNum, permItemId);

        CacheMrg.putCache (CacheMrg.getType4UserDirectFunPermService (), key, hasPermission + "");

        return hasPermission;
    }

    private static int checkDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {

        // Any 'bos_org' disable row for the user and item, at any org, yields 1.
        String sql = "SELECT COUNT(DP.FID) RECORD FROM T_PERM_DISFUNPERM DP"
                + " WHERE DP.FUSERID=? and DP.fdimtype='bos_org' and DP.FBIZAPPID= ? and DP.FENTITYTYPEID= ? and DP.FPERMITEMID=?";

        Object[] params = {userId, appId, entityNum, permItemId};
        Long permRecord = DB.query (DBRoute.permission, sql, params, new ResultSetHandler<Long> () {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;
                while (rs.next ()) {
                    record = rs.getLong ("RECORD");
                }
                return record;
            }
        });

        return (permRecord > 0) ? 1 : 0;
    }

    public static int cacheCheckDisPermWithDim(long userId, long dimId, String dimType, String appId,
                                               String entityNum, String permItemId) {
        // As with the grant variant, the raw dimType goes into the key, before it is mapped.
        String[] keyArr = {"cacheCheckDisPermWithDim", userId + "", dimId + "", dimType, appId, entityNum,
                permItemId};
        String key = String.join ("_", keyArr);

        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            return Integer.parseInt (cacheValue);
        }

        int hasPermission =
                checkDisPermWithDim (userId, dimId, dimType, appId, entityNum, permItemId);
        CacheMrg.putCache (CacheMrg.getType4UserDirectFunPermService (), key, hasPermission + "");
        return hasPermission;
    }

    private static int checkDisPermWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId) {
        // Element 1 of the mapped pair is the dimension-type form stored in
        // T_PERM_DISFUNPERM.FDIMTYPE.
        dimType = PermCommonUtil.getSuitableDimType (dimType)[1];

        String sql = "SELECT COUNT(DP.FID) RECORD FROM T_PERM_DISFUNPERM DP"
                + " WHERE DP.FUSERID=? and DP.FORGID= ? and DP.FDIMTYPE=? and DP.FBIZAPPID= ? and DP.FENTITYTYPEID= ? and DP.FPERMITEMID=?";

        Object[] params = {userId, dimId, dimType, appId, entityNum, permItemId};
        Long permRecord = DB.query (DBRoute.permission, sql, params, new ResultSetHandler<Long> () {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;
                while (rs.next ()) {
                    record = rs.getLong ("RECORD");
                }
                return record;
            }
        });

        return (permRecord > 0) ? 1 : 0;
    }


    /**
     * 传入菜单-应用-实体-权限项的列表，判断用户是否直接分配了对应的功能权限，有则返回相应的菜单编号集合
     *
     * @param menuAppEntityPermList 每项依次为菜单、应用、实体、权限项
     * @return 菜单编号集合
     */
    public static Set<String> hasPermMenuList(Long userID, List<Object[]> menuAppEntityPermList) {
        // A null or empty list returns an empty set without touching the database.
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty ()) {
            return new HashSet<> (16);
        }

        // The database concatenates app, entity and item with no separator. The Java loop below
        // rebuilds the same string from each list entry to match against it. The user id is
        // appended as a literal rather than bound.
        StringBuilder sqlSB = new StringBuilder ()
                .append ("SELECT UPD.FBIZAPPID||UPD.FENTITYTYPEID||UPD.FPERMITEMID as res ")
                .append (" FROM T_PERM_USERPERM UP INNER JOIN T_PERM_USERPERMDETAIL UPD")
                .append (" ON UP.FID=UPD.FID WHERE UP.FUSERID= ").append (userID);
        // One query fetches every granted combination for the user, across all orgs and
        // dimensions. Matching is then done in memory, so each call costs a single round trip.
        Set<String> result = DB.query (DBRoute.permission, sqlSB.toString (), new ResultSetHandler<Set<String>> () {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> result = new HashSet<> (16);
                while (rs.next ()) {
                    result.add (rs.getString ("res"));
                }
                return result;
            }
        });
        Set<String> menuSet = new HashSet<> (8);
        // Each entry is read positionally as [menu, app, entity, item]. String.valueOf turns a
        // null element into "null" rather than failing.
        for (int i = 0; i < menuAppEntityPermList.size (); i++) {
            String app = String.valueOf (menuAppEntityPermList.get (i)[1]);
            String ent = String.valueOf (menuAppEntityPermList.get (i)[2]);
            String perm = String.valueOf (menuAppEntityPermList.get (i)[3]);
            // A menu id is added once even if several of its entries match, because the result is
            // a set.
            if (result.contains (app + ent + perm)) {
                menuSet.add (String.valueOf (menuAppEntityPermList.get (i)[0]));
            }
        }
        return menuSet;
    }

    public static Set<String> hasDisPermMenuList(Long userID, List<Object[]> menuAppEntityPermList) {
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty ()) {
            return new HashSet<> (16);
        }

        // The disabled table holds app, entity and item itself, so no detail join is needed. No
        // dimtype filter applies, so disables on any dimension count.
        StringBuilder sqlSB = new StringBuilder ()
                .append ("SELECT DP.FBIZAPPID||DP.FENTITYTYPEID||DP.FPERMITEMID as result ")
                .append (" FROM T_PERM_DISFUNPERM DP WHERE DP.FUSERID=").append (userID);

        Set<String> appEntityPermSet = DB.query (
                DBRoute.permission,
                sqlSB.toString (),
                new ResultSetHandler<Set<String>> () {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> appEntityPermSet = new HashSet<> (16);

                        while (rs.next ()) {
                            String result = rs.getString ("result");
                            appEntityPermSet.add (result);
                        }
                        return appEntityPermSet;
                    }

                }
        );

        Set<String> menuIdSet = new HashSet<> ();
        // If the user has no disables at all, the list is not scanned and the empty set is
        // returned.
        if (!appEntityPermSet.isEmpty ()) {
            for (Object[] objects : menuAppEntityPermList) {
                String app = String.valueOf (objects[1]);
                String entity = String.valueOf (objects[2]);
                String permItem = String.valueOf (objects[3]);
                if (appEntityPermSet.contains (app + entity + permItem)) {
                    menuIdSet.add (String.valueOf (objects[0]));
                }
            }
        }
        return menuIdSet;
    }

    /**
     * 获取用户直接分配的功能权限信息，优先读取缓存
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId,
                                                          String entityNum, String permItemId) {
        // Maps each org or dimension-object id to its FISINCLUDESUBORG flag; per the sub-org
        // queries above, "1" marks an entry that also covers subordinates.
        Map<Long, String> directHasPermOrgs = new HashMap<> (16);
        List<String> orgInfos = new ArrayList<> (10);

        String[] keyArr = {"cacheGetHasPermDimObj", userId + "", dimType, appId, entityNum, permItemId};
        String key = String.join ("_", keyArr);
        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            // The cache holds a JSON list of "id_flag" strings, such as "200_1". Splitting on "_"
            // gives the id and the flag back.
            orgInfos = SerializationUtils.fromJsonString (cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    String[] arr = orgInfo.split ("_");
                    directHasPermOrgs.put (Long.valueOf (arr[0]), arr[1]);
                }
            }
            // A cache hit returns here even when the stored list is empty. In that case the result
            // is an empty map, and the database is not queried again.
            return directHasPermOrgs;
        }
        String userDirectSql = "SELECT UP.FORGID, UP.FISINCLUDESUBORG "
                + "FROM T_PERM_USERPERM UP  "
                + "INNER JOIN T_PERM_USERPERMDETAIL UPD ON UP.FID = UPD.FID  "
                + "WHERE UP.FUSERID = ? and up.fdimtype = ? "
                + "and UPD.FBIZAPPID = ? and UPD.FENTITYTYPEID = ? "
                + "and UPD.FPERMITEMID = ? ";

        Object[] userDirectParams = {userId, dimType, appId, entityNum, permItemId};

        // The map returned by the query replaces the empty one created above.
        directHasPermOrgs = DB.query (
                DBRoute.permission,
                userDirectSql,
                userDirectParams,
                new ResultSetHandler<Map<Long, String>> () {
                    @Override
                    public Map<Long, String> handle(ResultSet rs) throws Exception {
                        Map<Long, String> hasPermOrg = new HashMap<> (16);
                        while (rs.next ()) {
                            // When one grant has several matching detail rows, the same FORGID
                            // comes back more than once. These collapse into one map entry, and
                            // the last row's flag is kept.
                            hasPermOrg.put (rs.getLong ("FORGID"), rs.getString ("FISINCLUDESUBORG"));
                        }
                        return hasPermOrg;
                    }

                }
        );

        // The map is flattened into "id_flag" strings so the cached JSON stays a plain list of
        // strings. This is the same format the cache-hit branch splits.
        for (Map.Entry<Long, String> entry : directHasPermOrgs.entrySet ()) {
            orgInfos.add (entry.getKey () + "_" + entry.getValue ());
        }
        // An empty list is cached as well, so a user with no grants is answered from cache on
        // later calls.
        CacheMrg.putCache (
                CacheMrg.getType4UserDirectFunPermService (),
                key,
                SerializationUtils.toJsonString (orgInfos)
        );
        return directHasPermOrgs;
    }

    /**
     * 获取用户被禁用的功能权限信息，优先读取缓存
     */
    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId,
                                                          String entityNum, String permItemId) {
        // Same cache format and flow as cacheGetHasPermDimObj, read from the disabled-permission
        // table instead.
        Map<Long, String> userDisPermOrgs = new HashMap<> (16);
        List<String> orgInfos = new ArrayList<> (10);

        String[] keyArr = {"cacheGetDisPermDimObj", userId + "", dimType, appId, entityNum, permItemId};
        String key = String.join ("_", keyArr);

        String cacheValue = CacheMrg.getCache (CacheMrg.getType4UserDirectFunPermService (), key);
        if (cacheValue != null) {
            orgInfos = SerializationUtils.fromJsonString (cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    String[] arr = orgInfo.split ("_");
                    userDisPermOrgs.put (Long.valueOf (arr[0]), arr[1]);
                }
            }

            return userDisPermOrgs;
        }

        // dimType is compared as given, with no PermCommonUtil mapping, so callers must pass the
        // form stored in FDIMTYPE.
        String userDisPermSql = " SELECT DP.FORGID, DP.FISINCLUDESUBORG "
                + "FROM T_PERM_DISFUNPERM DP  "
                + "WHERE DP.FUSERID = ? AND DP.FDIMTYPE = ? "
                + "AND DP.FBIZAPPID = ? AND DP.FENTITYTYPEID = ? "
                + "AND DP.FPERMITEMID = ? ";

        Object[] userDisPermParams = {userId, dimType, appId, entityNum, permItemId};
        userDisPermOrgs = DB.query (
                DBRoute.permission,
                userDisPermSql,
                userDisPermParams,
                new ResultSetHandler<Map<Long, String>> () {
                    @Override
                    public Map<Long, String> handle(ResultSet rs) throws Exception {
                        Map<Long, String> disPermOrg = new HashMap<> (16);
                        while (rs.next ()) {
                            // Repeated FORGID rows collapse into one entry, and the last flag read
                            // wins.
                            disPermOrg.put (rs.getLong ("FORGID"), rs.getString ("FISINCLUDESUBORG"));
                        }
                        return disPermOrg;
                    }
                }
        );

        for (Map.Entry<Long, String> entry : userDisPermOrgs.entrySet ()) {
            orgInfos.add (entry.getKey () + "_" + entry.getValue ());
        }
        // The result is stored in the same "id_flag" list form that the cache-hit branch above
        // parses.
        CacheMrg.putCache (
                CacheMrg.getType4UserDirectFunPermService (),
                key,
                SerializationUtils.toJsonString (orgInfos)
        );
        return userDisPermOrgs;
    }
}
