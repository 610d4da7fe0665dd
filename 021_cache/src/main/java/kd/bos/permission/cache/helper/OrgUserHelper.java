/*
 * Reads user-role assignment rows from t_perm_userrole, filtered by role or by user and optionally
 * by dimension type, and returns them as PermUserRole lists, grouped maps or counts. The map
 * methods call the two list queries and group their result. Each list query picks a path from
 * IsoDimHelper.checkOrgDim: a direct read of the basedata route, or the same read joined against
 * user ids from t_sec_user and org ids from t_org_org on the base route. Every DataSet opened is
 * closed in a finally block through PermCommonUtil.closeDataSet.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

public class OrgUserHelper {

    /**
     * 根据角色获取对应的组织人员关系
     * @param roleId
     * @return key: 组织id_是否包含子组织，value：List<PermUserRole>
     */
    public static Map<String, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, String dimType) {
        // A null or empty list returns a new empty map instead of being grouped, so callers never
        // get null.
        List<PermUserRole> list = getByRoleAndDim(roleId, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }

        // The key joins org id and the include-suborg flag with an underscore, so forgid 100 with
        // flag "1" gives "100_1". Rows sharing both values land in one list, in query order.
        return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));
    }
    
    /**
     * Runs the same query as the method above but groups by user id, so each key holds every
     * assignment of the role for that user across orgs.
     */
    public static Map<Long, List<PermUserRole>> getUserOrgMapByRoleAndDim(String roleId, String dimType) {
        List<PermUserRole> list = getByRoleAndDim(roleId, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }

        return list.stream().collect(Collectors.groupingBy(x -> x.getFuserid()));
    }

    /**
     * 根据角色和维度类型查询角色人员关系
     * @param roleId
     * @param dimType 维度类型
     * @return 角色人员关系集合
     */
    public static List<PermUserRole> getByRoleAndDim(String roleId, String dimType) {
        // The dimension filter and its bind value are added together, and only when dimType is
        // non-empty, so the placeholder count always matches params.
        final StringBuilder sql = new StringBuilder("select fid, fisincludesuborg, fuserid, forgid, fstarttime, fendtime ");
        sql.append(" from t_perm_userrole");
        sql.append(" where froleid = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(roleId);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        // Params are copied into a String array; this works because roleId and dimType are both
        // strings.
        String[] params = paramList.toArray(new String[paramList.size()]);

        // 组织维度隔离 start
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        // For a dimension that checkOrgDim rejects, rows come straight from t_perm_userrole with
        // no check against the user or org tables.
        if (!isOrgDim) {
        	DataSet urDs = null;
            try {
            	urDs = DB.queryDataSet(OrgUserHelper.class.getName(),
                        DBRoute.basedata, sql.toString(), params);
                List<PermUserRole> list = new ArrayList<>(32);
                PermUserRole one = null;
                // Each row becomes one PermUserRole. froleid and fdimtype are not selected here,
                // so those fields stay unset.
                while (urDs.hasNext()) {
                    Row rs = urDs.next();
                    one = new PermUserRole();
                    one.setFid(rs.getString("fid"));
                    one.setFisincludesuborg(rs.getString("fisincludesuborg"));
                    one.setFuserid(rs.getLong("fuserid"));
                    one.setForgid(rs.getLong("forgid"));
                    one.setFstarttime(rs.getDate("fstarttime"));
                    one.setFendtime(rs.getDate("fendtime"));

                    list.add(one);
                }

                return list;
			} finally {
				// Runs whether the loop finishes or throws, so the DataSet is released on both
				// paths.
				PermCommonUtil.closeDataSet(urDs);
			}
        }
        // 组织维度隔离 end

        DataSet urDs = null;
        DataSet userDs = null;
        DataSet orgDs = null;
        DataSet tempDS1 = null;
        DataSet finalDS = null;

        try {
            // Org-dimension path: the same assignment query, plus every user id and every org id
            // read from the base route.
            urDs = DB.queryDataSet(OrgUserHelper.class.getName(),
                    DBRoute.basedata, sql.toString(), params);

            // 获取本地所有用户id
            userDs = DB.queryDataSet(OrgUserHelper.class.getName()+"_user", DBRoute.base,
                    " select fid from t_sec_user ", null);
            // 获取本地所有组织id
            orgDs = DB.queryDataSet(OrgUserHelper.class.getName()+"_org", DBRoute.base,
                    " select fid from t_org_org ", null);

            // The first join matches assignment fuserid to user fid, and the second matches forgid
            // to org fid. Both joins project back to the six assignment columns, so finalDS has
            // the same row shape as the direct path.
            tempDS1 = urDs.join(userDs).on("fuserid", "fid")
                    .select(new String[]{"fid", "fisincludesuborg", "fuserid", "forgid", "fstarttime", "fendtime"}).finish();

            finalDS = tempDS1.join(orgDs).on("forgid", "fid")
                    .select(new String[]{"fid", "fisincludesuborg", "fuserid", "forgid", "fstarttime", "fendtime"}).finish();

            List<PermUserRole> list = new ArrayList<>(32);
            PermUserRole one = null;
            while (finalDS.hasNext()) {
                Row rs = finalDS.next();
                one = new PermUserRole();
                one.setFid(rs.getString("fid"));
                one.setFisincludesuborg(rs.getString("fisincludesuborg"));
                one.setFuserid(rs.getLong("fuserid"));
                one.setForgid(rs.getLong("forgid"));
                one.setFstarttime(rs.getDate("fstarttime"));
                one.setFendtime(rs.getDate("fendtime"));

                list.add(one);
            }

            return list;

        } finally {
            // All five DataSets, including the join intermediates, are closed in one call.
            PermCommonUtil.closeDataSet(urDs, userDs, orgDs, tempDS1, finalDS);
        }

    }

    /**
     * 根据用户和维度类型，获取对应角色组织集合
     * @param userId
     * @return key: 组织id_是否包含子组织，value：List<PermUserRole>
     */
    public static Map<String, List<PermUserRole>> getOrgRoleMapByRoleAndDim(Long userId, String dimType) {
        // Groups this user's assignments by org id and include-suborg flag, for example "100_1",
        // giving the roles held per org scope.
        List<PermUserRole> list = getByUserAndDim(userId, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }

        return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));
    }

    /**
     * Works like getByRoleAndDim but filters on fuserid and also reads froleid and fdimtype, so
     * each returned row records its role and dimension.
     */
    public static List<PermUserRole> getByUserAndDim(Long userId, String dimType) {
        //当前用户，对应的业务单元及直接分配的
        final StringBuilder sql = new StringBuilder("select froleid, fid, fisincludesuborg, fuserid, forgid, fdimtype, fstarttime, fendtime ");
        sql.append(" from t_perm_userrole");
        sql.append(" where fuserid = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(userId);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        // Kept as Object[] because userId is a Long.
        Object[] params = paramList.toArray(new Object[paramList.size()]);

        // 组织维度隔离 start
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        // A non-org dimension reads assignments directly, without matching against the user or org
        // tables.
        if (!isOrgDim) {
	        DataSet urDs = null;
	        try {
	            urDs = DB.queryDataSet(OrgUserHelper.class.getName(),
	                    DBRoute.basedata, sql.toString(), params);
	            List<PermUserRole> list = new ArrayList<>(32);
	            PermUserRole one = null;
	            while (urDs.hasNext()) {
	                Row rs = urDs.next();
	                one = new PermUserRole();
	                one.setFroleid(rs.getString("froleid"));
	                one.setFid(rs.getString("fid"));
	                one.setFisincludesuborg(rs.getString("fisincludesuborg"));
	                one.setFuserid(rs.getLong("fuserid"));
	                one.setForgid(rs.getLong("forgid"));
	                
	                one.setFdimtype(rs.getString("fdimtype"));
	                one.setFstarttime(rs.getDate("fstarttime"));
	                one.setFendtime(rs.getDate("fendtime"));
	
	                list.add(one);
	            }
	
	            return list;
			} finally {
				PermCommonUtil.closeDataSet(urDs);
			}
        }
        // 组织维度隔离 end

        DataSet urDs = null;
        DataSet userDs = null;
        DataSet orgDs = null;
        DataSet tempDS1 = null;
        DataSet finalDS = null;

        try {
            urDs = DB.queryDataSet(OrgUserHelper.class.getName(),
                    DBRoute.basedata, sql.toString(), params);

            userDs = DB.queryDataSet(OrgUserHelper.class.getName()+"_user", DBRoute.base,
                    " select fid from t_sec_user ", null);

            orgDs = DB.queryDataSet(OrgUserHelper.class.getName()+"_org", DBRoute.base,
                    " select fid from t_org_org ", null);

            // These projections also carry froleid and fdimtype through both joins, so the final
            // rows keep the role and dimension.
            tempDS1 = urDs.join(userDs).on("fuserid", "fid")
                    .select(new String[]{"froleid", "fid", "fisincludesuborg", "fuserid", "forgid", "fdimtype", "fstarttime", "fendtime"}).finish();

            finalDS = tempDS1.join(orgDs).on("forgid", "fid")
                    .select(new String[]{"froleid", "fid", "fisincludesuborg", "fuserid", "forgid", "fdimtype", "fstarttime", "fendtime"}).finish();

            List<PermUserRole> list = new ArrayList<>(32);
            PermUserRole one = null;
            while (finalDS.hasNext()) {
                Row rs = finalDS.next();
                one = new PermUserRole();
                one.setFroleid(rs.getString("froleid"));
                one.setFid(rs.getString("fid"));
                one.setFisincludesuborg(rs.getString("fisincludesuborg"));
                one.setFuserid(rs.getLong("fuserid"));
                one.setForgid(rs.getLong("forgid"));
                one.setFdimtype(rs.getString("fdimtype"));
                one.setFstarttime(rs.getDate("fstarttime"));
                one.setFendtime(rs.getDate("fendtime"));

                list.add(one);
            }

            return list;
        } finally {
            // Closes every DataSet this path opened, including the join intermediates.
            PermCommonUtil.closeDataSet(urDs, userDs, orgDs, tempDS1, finalDS);
        }


    }

    public static Long getCountByRoleId(String roleId, String dimType) {
        // Counts assignment rows on the base route with the same optional dimension filter. Unlike
        // the list queries, it does no join with the user or org tables.
        final StringBuilder sql = new StringBuilder("select count(*) num from t_perm_userrole where froleid = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(roleId);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        Object[] params = paramList.toArray(new Object[paramList.size()]);

        return DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                // count(*) returns a single row; 0L comes back only if the result has no row at
                // all.
                if (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        });
    }

    public static Long getCountByUserId(Long userId, String dimType) {
        // Same count as getCountByRoleId, keyed on fuserid instead of froleid.
        final StringBuilder sql = new StringBuilder("select count(*) num from t_perm_userrole where fuserid = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(userId);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        Object[] params = paramList.toArray(new Object[paramList.size()]);

        return DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        });
    }
}
