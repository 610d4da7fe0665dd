/*
 * Loads user details for a list of ids from t_sec_user, adding the login name from t_sec_user_u.
 * Each result row becomes a User. The ids are bound as parameters rather than joined into the SQL
 * text.
 */
package kd.bos.bd.log.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bd.log.model.User;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class UserService {
    public static List<User> getUserInfoByIds(List<String> userIds) {
        // 用户id以参数方式传入
        String userIdStr = String.join(",", Collections.nCopies(userIds.size(), "?"));
        // Each id is trimmed and parsed as a Long, so text that is not a number throws
        // NumberFormatException before any query runs. A null id stays null.
        Object[] params = userIds.stream().map(id -> id == null ? null : Long.valueOf(id.trim())).toArray();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.ftruename, a.fnumber , a.fphone , a.femail , b.fusername");
        sb.append(" from t_sec_user a");
        // A left join is used, so a user with no t_sec_user_u row is still returned, with a null
        // fusername.
        sb.append(" left join t_sec_user_u b");
        sb.append(" on b.fid=a.fid");
        sb.append(" where a.fid in (").append(userIdStr).append(")");

        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<User>>() {

            @Override
            public List<User> handle(ResultSet rs) throws Exception {

                // Rows come back in database order, not input order. Ids with no matching user are
                // simply missing from the list.
                List<User> innerList = new ArrayList<>(userIds.size());
                User user = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String ftruename = rs.getString("ftruename");
                    String fnumber = rs.getString("fnumber");
                    String fphone = rs.getString("fphone");
                    String femail = rs.getString("femail");
                    String fusername = rs.getString("fusername");

                    user = new User(fid, ftruename, fnumber, fphone, femail, fusername);
                    innerList.add(user);
                }
                return innerList;
            }
        });
    }
}
