/*
 * Test support that resets the host and seeds view '01' with four orgs in the basedata database,
 * plus raw SQL helpers and a polling wait. org() writes one row to t_org_org and one to
 * t_org_structure, whose id is the org id plus one and whose sort code is the org id itself.
 */
package kd.bos.org;

import java.util.function.BooleanSupplier;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/** An org tree seeded for the tests: Acme (100000) > Sales (200) > East (300), and Lab (400) below Acme, in view 01. */
final class OrgFixture {
    private OrgFixture() {
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    static String one(String sql, Object... params) {
        // Returns the first column of the first row as text, or null when the query returns no
        // rows.
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    static void seed() {
        Host.reset();
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (1, '01', 'Administrative', '01', '1')");
        org(100000, "Acme", "Acme", 0, "Acme", "Acme", 1, false);
        org(200, "S01", "Sales", 100000, "Acme!S01", "Acme_Sales", 2, false);
        // East and Lab are seeded as leaves; Acme and Sales have children.
        org(300, "E01", "East", 200, "Acme!S01!E01", "Acme_Sales_East", 3, true);
        org(400, "L01", "Lab", 100000, "Acme!L01", "Acme_Lab", 2, true);
    }

    static void org(long id, String number, String name, long parent, String longNumber, String fullname, int level, boolean leaf) {
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (?, ?, ?, '1')", id, number, name);
        // Structure id id + 1 gives Sales the row 201, which the structure history test expects.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf, fsortcode) "
                + "VALUES (?, ?, 1, ?, ?, ?, ?, ?, ?)", id + 1, id, parent, longNumber, fullname, level, leaf ? "1" : "0", id);
    }

    /** Waits (at most two seconds) for work the helpers hand to the host's thread pool. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms, up to 400 times, and returns whether or not done ever became true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
    }
}
