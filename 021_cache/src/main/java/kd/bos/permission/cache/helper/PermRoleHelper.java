/*
 * Reads role assignments, business-role user links and role names from the permission tables. Each
 * public static method builds one SQL statement with ? placeholders and runs it once through
 * DB.query on the base route. An anonymous ResultSetHandler then copies the rows into a list, set
 * or map created by the caller method. Methods taking a set or list of ids return an empty
 * collection without querying when that input is empty. getUserList(roleId, langStr) chains two of
 * the others: it merges direct user ids with ids of users holding a linked business role, then
 * resolves them to User objects through UserHelper.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.util.StringUtils;

/**
 * @Description: 角色相关
 */
public class PermRoleHelper {
    
	/**
	 * Used only by getUserList(String, String), which logs the failures it catches and swallows.
	 */
	private static Log logger = LogFactory.getLog(PermRoleHelper.class);

    /**
     * 根据角色id获取人员组织组
     *
     * @param roleId
     * @return
     */
    public static List<PermUserRole> getOrgGroups(String roleId, String dimType) {
        //t_perm_userrole
        StringBuilder sb = new StringBuilder();
        sb.append("select forgid, fisincludesuborg");
        sb.append(" from t_perm_userrole");
        sb.append(" where froleid = ? and fdimtype = ? ");
        // Grouping on both columns gives one row per distinct org and flag pair, so several users
        // on org 100 with flag '1' yield a single PermUserRole.
        sb.append(" group by forgid, fisincludesuborg");

        Object[] params = new Object[]{roleId, dimType};

        List<PermUserRole> list =  new ArrayList<>(8);

        // The handler returns null and fills the captured list, so the method's result is the list
        // it created, not the return value of DB.query.
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws Exception {
                PermUserRole ur = null;
                while (rs.next()){
                    // JDBC getLong returns 0 for a SQL NULL, so a null org id shows up as 0 rather
                    // than null.
                    Long forgid = rs.getLong("forgid");
                    String fisincludesuborg = rs.getString("fisincludesuborg");
                    ur = new PermUserRole(forgid, fisincludesuborg);
                    list.add(ur);
                }
                return null;
            }
        });

        return list;
    }

    /**
     * 根据角色id获取人员用户组
     *
     * @param roleId
     * @return
     */
    public static List<PermUserRole> getUserGroups(String roleId, String dimType) {
        //t_perm_userrole
        StringBuilder sb = new StringBuilder();
        sb.append("select fuserid");
        sb.append(" from t_perm_userrole");
        sb.append(" where froleid = ? and fdimtype = ? ");
        // Grouping removes duplicates, so a user who holds the role under several orgs appears
        // once.
        sb.append(" group by fuserid");

        Object[] params = new Object[]{roleId, dimType};

        List<PermUserRole> list =  new ArrayList<>(8);

        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws Exception {
                PermUserRole ur = null;
                while (rs.next()){
                    Long fuserid = rs.getLong("fuserid");

                    ur = new PermUserRole(fuserid);
                    list.add(ur);
                }
                return null;
            }
        });
        return list;
    }

    /**
     * 根据角色id、组织id，获取人员
     * @param roleId
     * @param orgId
     * @param isIncludesubOrg
     * @param dimTypeList
     * @return
     */
    public static List<PermUserRole> getUserList(String roleId, Long orgId, Boolean isIncludesubOrg,
                                                 List<String> dimTypeList) {
        // orgId must not be null, since equals is called on it; an empty role id or org id 0
        // returns an empty list without querying.
        if (StringUtils.isEmpty(roleId) || orgId.equals(0L)) {
            return new ArrayList<>(1);
        }
        //t_perm_userrole
        StringBuilder sb = new StringBuilder();
        sb.append("select fuserid, fstarttime, fendtime");
        sb.append(" from t_perm_userrole");
        sb.append(" where froleid = ? and forgid = ? ");
        // A null flag adds no filter on fisincludesuborg; true or false is written into the SQL as
        // the literal '1' or '0', so it takes no parameter slot.
        if (null != isIncludesubOrg) {
            sb.append(" and fisincludesuborg = ").append(Boolean.TRUE.equals(isIncludesubOrg) ? "'1'" : "'0'");
        }
        if (!CollectionUtils.isEmpty(dimTypeList)) {
            // One placeholder per dimension type, so two types give "?,?".
            String dimTypes = String.join(",", Collections.nCopies(dimTypeList.size(), "?"));
            sb.append(" and fdimtype in(").append(dimTypes).append(")");
        }

        // Parameters must follow placeholder order: role id, then org id, then the dimension types
        // in list order.
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(roleId);
        paramList.add(orgId);
        if (!CollectionUtils.isEmpty(dimTypeList)) {
            paramList.addAll(dimTypeList);
        }
        Object[] params = paramList.toArray();

        List<PermUserRole> list =  new ArrayList<>( 8);

        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws Exception {
                PermUserRole ur = null;
                while (rs.next()){
                    Long fuserid = rs.getLong("fuserid");
                    // getDate returns a java.sql.Date, which is a java.util.Date, so it can be
                    // passed straight to the constructor.
                    Date fstarttime = rs.getDate("fstarttime");
                    Date fendtime = rs.getDate("fendtime");
                    ur = new PermUserRole(fuserid, fstarttime, fendtime);
                    list.add(ur);
                }
                return null;
            }
        });

        return list;
    }

    /**
     * 根据通用角色id，获得对应的userrole对象
     * @param roleId
     * @return
     */
    public static List<PermUserRole> getPermUserRoles(String roleId, String dimType) {
        //t_perm_userrole
        StringBuilder sb = new StringBuilder();
        // No grouping here, so each assignment row becomes its own object carrying its fid and
        // validity dates.
        sb.append("select fid, forgid, fuserid, fisincludesuborg, fstarttime , fendtime");
        sb.append(" from t_perm_userrole");
        sb.append(" where froleid = ? and fdimtype = ? ");

        Object[] params = new Object[]{roleId, dimType};

        List<PermUserRole> list =  new ArrayList<>(8);

        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws Exception {
                PermUserRole ur = null;
                while (rs.next()){
                    String fid = rs.getString("fid");
                    Long forgid = rs.getLong("forgid");
                    Long fuserid = rs.getLong("fuserid");
                    String fisincludesuborg = rs.getString("fisincludesuborg");
                    Date fstarttime = rs.getDate("fstarttime");
                    Date fendtime = rs.getDate("fendtime");
                    ur = new PermUserRole(fid, forgid, fuserid, fisincludesuborg, fstarttime, fendtime);
                    list.add(ur);
                }
                return null;
            }
        });

        return list;
    }

    /**
     * 根据通用角色id，获取业务角色下的人员id
     * @param commonRoleId
     * @return
     */
    public static Set<Long> getBusiRoleUserIdsByCommRoleId(String commonRoleId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_userbizrole a");
        // Users are found through their business roles, and the join keeps only business roles
        // linked to the given common role.
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        sb.append(" where b.froleid = ? ");

        Object[] params = new Object[]{commonRoleId};

        // A user reached through several business roles is stored once, because the set ignores
        // duplicates.
        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return userIdSet;
    }

    /**
     * 根据通用角色id，获取业务角色下的人员id
     * @param roleIdSet
     * @return
     */
    public static Set<Long> getBusiRoleUserIdsByCommRoleIds(Set<String> roleIdSet) {
        if(CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        // The placeholder count and the toArray values both come from the same set, so each ?
        // lines up with one role id.
        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        sb.append(" where b.froleid in (").append(placeholders).append(")");

        Object[] params = roleIdSet.toArray();

        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return userIdSet;
    }

    /**
     * 根据通用角色id，获取业务角色下的人员id（用户要启用）
     * @param roleIdSet
     * @return
     */
    public static Set<Long> getBusiRoleEnableUserIdsByCommRoleIds(Set<String> roleIdSet) {
        if(CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        // The inner join drops assignments whose user has no t_sec_user row, and the fenable check
        // keeps only users whose flag is '1'.
        sb.append(" inner join t_sec_user c on c.fid = a.fuserid");
        sb.append(" where b.froleid in (").append(placeholders).append(")");
        sb.append(" and c.fenable = '1' ");

        Object[] params = roleIdSet.toArray();

        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return userIdSet;
    }

    /**
     * 根据角色id集合，获取人员id
     * @param roleIdSet
     * @return
     */
    public static Set<Long> getUserIds(Set<String> roleIdSet) {
        //t_perm_userrole
        if(CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        // Unlike the business-role queries, this reads direct assignments in t_perm_userrole,
        // across every org and dimension type.
        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("select fuserid");
        sb.append(" from t_perm_userrole");
        sb.append(" where froleid in (").append(placeholders).append(")");

        Object[] params = roleIdSet.toArray();

        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return userIdSet;
    }

    /**
     * 根据角色id集合，获取已启用的人员id
     * @param roleIdSet
     * @return
     */
    public static Set<Long> getEnableUserIds(Set<String> roleIdSet) {
        //t_perm_userrole
        if(CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_userrole a");
        // The join and the fenable filter work as in getBusiRoleEnableUserIdsByCommRoleIds,
        // applied to direct assignments.
        sb.append(" inner join t_sec_user b on b.fid = a.fuserid");
        sb.append(" where a.froleid in (").append(placeholders).append(")");
        sb.append(" and b.fenable = '1' ");

        Object[] params = roleIdSet.toArray();

        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return userIdSet;
    }

    /**
     * 获取通用角色中的人员集合
     * @param roleId
     * @param langStr
     * @return
     */
    public static List<User> getUserList(String roleId, String langStr) {
    	if (StringUtils.isEmpty(roleId)) {
            return new ArrayList<>(1);
        }
    	// Stays an empty list if any step below throws, because the assignment at the end of the
    	// try block is then never reached.
    	List<User >list = new ArrayList<>(1);
        try {
        	Set<String> roleIdSet = new HashSet<>(1);
        	roleIdSet.add(roleId);
        	// getUserIds returns a new HashSet on every path, so it can be extended in place with
        	// the business-role users below.
        	Set<Long> userIdSet = getUserIds(roleIdSet);
        	Set<Long> busiUserIdSet = getBusiRoleUserIdsByCommRoleId(roleId);
        	// The set union makes a user who is both directly assigned and reached through a
        	// business role count once.
        	userIdSet.addAll(busiUserIdSet);
            list = UserHelper.getUserListBySet(userIdSet, langStr);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers get an empty list rather than an
            // exception.
            logger.error("PermRoleHelper.getUserList error", e);
        }
        return list;
    }

    /**
     * 根据角色id，获取map信息
     * @param roleIdList
     * @return
     */
	public static Map<String, Map<String, Object>> getRoleMap(List<String> roleIdList, String langStr) {
        if (CollectionUtils.isEmpty(roleIdList)) {
            return new HashMap<>(1);
        }
        String placeholders = String.join(",", Collections.nCopies(roleIdList.size(), "?"));

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName");
        sb.append(" from t_perm_role a");
        // The locale test sits in the ON clause, so a role with no translation is still returned,
        // with a null bName.
        sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(placeholders).append(")");

        // langStr goes first because its placeholder in the join comes before the IN placeholders.
        List<Object> paramList = new ArrayList<>(roleIdList.size() + 1);
        paramList.add(langStr);
        paramList.addAll(roleIdList);
        Object[] params = paramList.toArray();
        return  DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<String, Map<String, Object>>>() {
            @Override
            public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
            	Map<String, Map<String, Object>> resultMap = new HashMap<>(roleIdList.size());
                Map<String, Object> map = null;
            	while (rs.next()) {
            		String fid = rs.getString("fid");
            		String fnumber = rs.getString("fnumber");
            		String aName = rs.getString("aName");
            		String bName = rs.getString("bName");
            		map = new HashMap<>(2);
            		map.put("fnumber", fnumber);
            		// The localized name is used when present; an empty or null one falls back to
            		// the name stored on the role row.
            		map.put("fname", StringUtils.isEmpty(bName)?aName:bName);
            		// Keyed by role id; a role returned on more than one row keeps only the entry
            		// from its last row.
            		resultMap.put(fid, map);
            	}
                return resultMap;
            }
        });

    }

}
