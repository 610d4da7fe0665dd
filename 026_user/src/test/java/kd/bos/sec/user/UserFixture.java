/*
 * Seeds the base database with the data the user tests share: the administrative org view, Acme
 * with its Sales department, three user types and a stored sync-mode parameter. seed resets the
 * host before inserting, so each test can call it first. The tests then add staff users on top
 * with user. Small helpers run a statement or read one value, all on DBRoute.base.
 */
package kd.bos.sec.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/** The data the user jobs run on: the admin org view, Acme with its Sales department, the user types. */
public final class UserFixture {

    private UserFixture() {
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    public static long count(String sql, Object... params) {
        // Reads only the first column of the first row. No row gives 0, so a missing row and a
        // stored 0 look the same.
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    public static String string(String sql, Object... params) {
        // Works like count but returns text. No row gives null.
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    public static void seed() {
        // Resets the host first, so every test starts from the same fixed ids.
        Host.reset();
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (1, '01', 'Administrative', '01', '1')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (100000, 'Acme', 'Acme', '1'), (200, 'S01', 'Sales', '1')");
        // Sales (structure 2) sits under Acme (structure 1) at level 2 as a leaf. The tests that
        // expect org structure 2 for department 200 rely on this id.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES "
                + "(1, 100000, 1, 0, 'Acme', 'Acme', 1, '0'), (2, 200, 1, 100000, 'Acme!S01', 'Acme_Sales', 2, '1')");
        // Type 1 is the staff type that user assigns. The tests use types 2 and 6 as types that
        // are not internal.
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname, fcategory, fenable, fisvisible) VALUES "
                + "(1, '1', 'Staff', '1', '1', '1'), (2, '2', 'Partner', '2', '1', '1'), (6, '6', 'Robot', '1', '1', '1')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_bizpartneruser', 'bos_bizpartneruser', 'Partner users', 'app1')");
        // The only parameter row, with syncmode 1 for org 100000. UserScreensTest deletes it to
        // model a tenant with no stored parameters.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '83bfebc8000037ac', 100000, 0, '{\"syncmode\":\"1\"}')");
    }

    /** A staff user in Sales with a phone, enabled. */
    public static void user(long id, String number, String phone, String openId) {
        // Creates the user enabled and with user type '1'. openId may be null for a user not yet
        // known to the cloud.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, fenable, fusertype, fuseropenid) VALUES (?, ?, ?, ?, '1', '1', ?)",
                id, number, "name" + id, phone, openId);
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", id, number);
        // Child ids are derived from the user id so that several users don't clash: user 7 gets
        // user-type row 70 and position row 71.
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (?, ?, 1)", id * 10, id);
        // Places the user in department 200 (Sales) as a full-time clerk.
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fposition, fispartjob) VALUES (?, ?, 1, 200, 'Clerk', '0')", id * 10 + 1, id);
    }
}
