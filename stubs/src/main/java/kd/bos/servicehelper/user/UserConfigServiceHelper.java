// Stand-in for the platform: the users' personal settings (t_sec_usersetting).
package kd.bos.servicehelper.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserConfigServiceHelper {

    /** Forgets the user's setting with this key. */
    public static void clearSetting(Long userId, String key) {
        DB.execute(DBRoute.base, "DELETE FROM t_sec_usersetting WHERE fuserid = ? AND fkey = ?", new Object[] {userId, key});
    }

    /** The user's setting with this key, or null. */
    public static String getSetting(Long userId, String key) {
        return DB.query(DBRoute.base, "SELECT fvalue FROM t_sec_usersetting WHERE fuserid = ? AND fkey = ?", new Object[] {userId, key},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
