/*
 * Checks SqlUtil's batch insert and id-list delete, reached through the console and the service
 * registry, and the helpers that look up users and user group members. count reads a table's row
 * count so each step's effect is visible.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;

class PermUtilTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
    }

    /**
     * The table name is concatenated into the SQL, and the count is 0 when the result has no row.
     */
    private static long count(String table) {
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM " + table, null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void sqlUtilInsertsInBatchesAndDeletesByIds() {
        List<Object[]> rows = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // Builds 25 rows with ids 1 to 25, all for rule set 1001, and gives role r1 to ids
        // divisible by 3 and r2 to the rest.
        for (long i = 1; i <= 25; i++) {
            rows.add(new Object[] {i, 1001L, i % 3 == 0 ? "r1" : "r2"});
            ids.add(i);
        }
        // The rows pass through the console as JSON, so each Object[] arrives as a JSON array; the
        // statement, the number 10 and the route name follow as the remaining arguments, and all
        // 25 rows must be inserted.
        PermTestData.console("call SqlUtil syncInsert [" + com.alibaba.fastjson.JSON.toJSONString(rows)
                + ", \"INSERT INTO t_perm_roledatarules (fid, fdatarulesid, froleid) VALUES (?, ?, ?)\", 10, \"permission\"]");
        assertEquals(25L, count("t_perm_roledatarules"));

        // ids.subList(0, 20) holds 1 to 20, so rows 21 to 25 are left, however the 7 splits the
        // deletes.
        call("SqlUtil", "syncDelLong", ids.subList(0, 20), "DELETE FROM t_perm_roledatarules", "fid", 7, DBRoute.permission);
        assertEquals(5L, count("t_perm_roledatarules"));
    }

    @Test
    void usersAndGroupMembersAreLookedUp() {
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
        // Group 77 holds 1001 and 1002 and group 78 holds only 1002, so asking for 77 must not
        // pull in 78's members.
        sql("INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (1, 77, 1001)");
        sql("INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (2, 77, 1002)");
        sql("INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (3, 78, 1002)");

        // the helpers split the ids and run GetUserByIds / GetUserIdsByGroupIds on their pools
        List<User> users = UserHelper.getUserListBySet(Set.of(1001L), "zh_CN");
        Set<Long> members = UserGroupHelper.getUserListBySet(Set.of(77L));

        assertEquals(1, users.size());
        assertEquals("zhang", users.get(0).getFnumber());
        assertEquals(Set.of(1001L, 1002L), members);
    }
}
