// Stand-in for the platform: the login's default parameters, rows of t_host_loginparam (key, value).
package kd.bos.login.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DefaultParameterService {

    /** The value of the parameter with this key, or null when it is not set. */
    public static String getDefaultValueByKey(String key) {
        return DB.query(DBRoute.base, "SELECT fvalue FROM t_host_loginparam WHERE fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
