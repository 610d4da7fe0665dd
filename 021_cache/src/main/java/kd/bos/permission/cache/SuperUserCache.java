/*
 * Answers whether a user is a super user by first reading CacheMrg under the super-user cache type
 * with the user id as key, and on a miss querying T_PERM_SUPERUSER and storing "1" or "0".
 * putCache marks a user as super without a query, and removeCache drops the entry so the next
 * check goes back to the database.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class SuperUserCache {

    /**
     * 是否超级用户
     * @param userId 用户ID
     * @return 是超级用户返回true，否则返回false
     */
    public static boolean isSuperUser(long userId){
        String type = CacheMrg.getType4SuperUser();
        String cache = loadCache(type, userId);
        // Only the exact cached string "1" counts; "0" or any other value means not a super user.
        if("1".equals(cache)){
            return true;
        }else{
            return false;
        }
    }
    private static String loadCache(final String type, final Long userId) {
        String cache = CacheMrg.getCache(type, String.valueOf(userId));
        if (cache != null) {
            return cache;
        }
        String result = null;
        // Database loads on a cache miss are serialized on the class lock, so concurrent misses
        // run their queries one at a time.
        synchronized (SuperUserCache.class) {
            final String sql = "select FUSERID from T_PERM_SUPERUSER where FUSERID = ? ";
            final Object[] param = new Object[] {userId};
            result = DB.query(DBRoute.permission, sql, param, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    String result = "";
                    if (rs.next()) {
                        result = "1";
                    } else {
                        result = "0";
                    }
                    // "0" is cached as well, so users who are not super users also stop hitting
                    // the database until removeCache clears their entry.
                    CacheMrg.putCache(type, String.valueOf(userId), result);
                    return result;
                }
            });
        }

        return result;
    }

    public static void putCache(String userId){
    	  String type = CacheMrg.getType4SuperUser();
          CacheMrg.putCache(type, userId, "1");
    }
    public static void removeCache(String userId){
    	  String type = CacheMrg.getType4SuperUser();
          CacheMrg.clearCache(type, userId);
    }
}
