/*
 * Shared admin fixture for the permission form tests. seed() resets the host, inserts users, admin
 * types, the enabled scheme with its entry, the TOP and SUB groups and their memberships, and then
 * sets 1001 as the current user. actAs() switches the current user for later form calls. sql() and
 * count() run statements and single-value queries on the base route with positional parameters.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/** Admin data of the tests: users 1001 (system admin, group "top"), 1002 (group "sub" below it), 1003 (no admin); one enabled scheme. */
final class AdminTestData {
    /**
     * TOP and SUB are used both as fusergroupid values and as tree node id prefixes in the tests.
     */
    static final long TOP = 1000000000010L;
    static final long SUB = 1000000000020L;

    private AdminTestData() {
    }

    static void seed() {
        Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (1001, 'u1001', 'Zhang', '1'),"
                + " (1002, 'u1002', 'Li', '1'), (1003, 'u1003', 'Wang', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1001, 'zhang'), (1002, 'li'), (1003, 'wang')");
        sql("INSERT INTO t_perm_admintype (fid, fnumber, fname, flevel) VALUES (1, '1', 'System', 1), (2, '2', 'Business', 2)");
        sql("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 's1', 'scheme', '1')");
        // Scheme 1's only entry is admin type 2.
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (11, 1, 2)");
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype, flongnumber) VALUES (?, 'top', 'top', 0, 1, 1, 1, 'top')", TOP);
        // SUB sits under TOP at level 2 with admin type 2, and its long number extends TOP's with
        // a "!" separator.
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype, flongnumber) VALUES (?, 'sub', 'sub', ?, 2, 1, 2, 'top!sub')", SUB, TOP);
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1001, ?)", TOP);
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (2, 1002, ?)", SUB);
        // Tests that never call actAs run as user 1001.
        actAs(1001L);
    }

    static void actAs(long userId) {
        // A copy of the context gets the new user id and is set as the default, rather than the
        // current context being changed in place.
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId(String.valueOf(userId));
        RequestContext.setDefault(ctx);
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    static long count(String sql, Object... params) {
        // Returns the first column of the first row as a long, or 0 when there is no row, so it
        // also reads single ids.
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
