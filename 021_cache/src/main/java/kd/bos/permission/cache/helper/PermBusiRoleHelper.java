/*
 * Reads business-role data from t_perm_userbizrole and t_perm_bizrole on the base route.
 * getUserIds collects the user ids assigned to a business role, and getUserList passes them to
 * UserHelper.getUserListBySet to build User objects. getRoleMap returns each requested role's
 * number and display name in a given locale.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.User;
import kd.bos.util.StringUtils;

public class PermBusiRoleHelper {

	private static Log logger = LogFactory.getLog(PermBusiRoleHelper.class);
	
	/**
	 * 获取拥有某个业务角色分配权限的用户id集合
	 * @param bizRoleId
	 */
	public static Set<Long> getUserIds(Long bizRoleId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select fuserid");
        sb.append(" from t_perm_userbizrole");
        sb.append(" where fbizroleid = ? ");
        Object[] params = new Object[] {bizRoleId};

        // The handler fills this set through the closure, and the return value of DB.query is
        // ignored. Because it is a set, duplicate fuserid rows collapse into one entry.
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
	
	public static List<User> getUserList(Long bizRoleId, String langStr) {
		// A null or zero role id returns an empty list without touching the database.
		if (null == bizRoleId || 0 == bizRoleId) {
            return new ArrayList<>(1);
        }
        try {
            Set<Long> userIdSet = getUserIds(bizRoleId);
            return UserHelper.getUserListBySet(userIdSet, langStr);
        } catch (Exception e) {
            logger.error("PermBusiRoleHelper.getUserList error", e);
            return new ArrayList<>(1);
        }
	}
	
	public static Map<Long, Map<String, Object>> getRoleMap(final List<Long> roleIdList, String langStr) {
		if (CollectionUtils.isEmpty(roleIdList)) {
            return new HashMap<>(1);
        }
        // Ids are joined into a comma-separated list placed directly in the IN clause, so [1, 2]
        // becomes "1,2". Only the locale is a bound parameter.
        List<String> roleIds = roleIdList.stream().map(String::valueOf).collect(Collectors.toList());
        String roleIdsStr = String.join(",", roleIds);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName");
        sb.append(" from t_perm_bizrole a");
        // The left join keeps roles that have no row for the requested locale; bName is then null.
        sb.append(" left join t_perm_bizrole_l b on a.fid = b.fid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(roleIdsStr).append(")");
        Object[] params = new Object[] {langStr};
        return DB.query(DBRoute.base, sb.toString(), params,
        		new ResultSetHandler<Map<Long, Map<String, Object>>>() {

					@Override
					public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
		                Map<Long, Map<String, Object>> resultMap = new HashMap<>(roleIdList.size());
		                Map<String, Object> map = null;
		                while (rs.next()) {
		                    Long fid = rs.getLong("fid");
		                    String fnumber = rs.getString("fnumber");
		                    String aName = rs.getString("aName");
		                    String bName = rs.getString("bName");
		
		                    map = new HashMap<>(2);
		                    map.put("fnumber", fnumber);
		                    // Uses the localized name when it is non-empty; otherwise it falls
		                    // back to the base table's name.
		                    map.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
		
		                    // Ids that match no role are absent from the map, and a repeated fid
		                    // overwrites the earlier entry.
		                    resultMap.put(fid, map);
		                }
		                return resultMap;
					}
		});
	}
}
