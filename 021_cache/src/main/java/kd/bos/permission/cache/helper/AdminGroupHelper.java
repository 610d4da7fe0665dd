/*
 * Reads the user ids linked to an administrative group from two link tables, using one bound
 * parameter per query. Both methods follow the same pattern. Each binds the group id, lets an
 * anonymous result-set handler fill a HashSet from the enclosing method, and returns that set.
 * Duplicate rows therefore collapse, and an empty result gives an empty set rather than null.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 行政组织管理范围助手类
 * 
 */
public class AdminGroupHelper {
	private static Log logger = LogFactory.getLog(AdminGroupHelper.class);

	/**
    * 获取用户管理范围添加用户
    * 
    * @param adminGroupId adminGroupId
    * @return Set<Long>
    */
    public static Set<Long> getAdmOrgAddUserIds(Long adminGroupId) {
        // Reads from the basedata route and matches on fusergroupid; the group id is bound through
        // the placeholder rather than concatenated.
        StringBuilder sql = new StringBuilder("select fuserid from t_perm_admingroupadduser where fusergroupid=?");
        //数据参数列表
        Object[] params = new Object[]{adminGroupId};
        //返回的结果集合
        Set<Long> userIdSet = new HashSet<>(8);
        // The final alias lets the anonymous handler add to the set; the handler returns null, so
        // the result comes from this set, not from DB.query.
        final Set<Long> finalUserIdSet = userIdSet;
        DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    finalUserIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return finalUserIdSet;
    }

    public static Set<Long> getAdminUserIds(Long adminGroupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select fuserid from t_perm_useradmingroup");
        sb.append(" where fadmingroupid = ? ");
        //数据参数列表
        Object[] params = new Object[]{adminGroupId};
        //返回的结果集合
        Set<Long> userIdSet = new HashSet<>(8);

        final Set<Long> finalUserIdSet = userIdSet;
        // Unlike getAdmOrgAddUserIds, this reads the base route and matches on fadmingroupid in
        // t_perm_useradmingroup.
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    finalUserIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return finalUserIdSet;
    }
}
