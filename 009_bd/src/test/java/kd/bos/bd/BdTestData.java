package kd.bos.bd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/**
 * Seeds an org tree in view 15 (100 the group, a control unit; 101 below it, not a control unit;
 * 102 below it, a control unit), the base-data entity bd_currency under control with strategy 1
 * (assigned by the control unit) and one currency 1001 created by the group.
 */
public final class BdTestData {
    public static final String ENTITY = "bd_currency";
    public static final long GROUP = 100L;
    public static final long SALES = 101L;
    public static final long BRANCH = 102L;
    public static final long USD = 1001L;

    private BdTestData() {
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * Reads the first column of each row as a long; no rows give an empty list.
     */
    public static List<Long> ids(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    /** The org tree, the controlled entity (upgradestatus "2": the bitmap model) and the currency. */
    public static void seed(String upgradeStatus, String ctrlStrategy) {
        Host.reset();
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'G', 'Group'), (101, 'G1', 'Sales'), (102, 'G2', 'Branch')");
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname) VALUES (15, '15', 'Business units')");
        // Long numbers join the parent's number with '!'; the group is the root with parent 0.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, fisctrlunit, fisleaf) VALUES "
                + "(1, 100, 15, 0, 'G', '1', '0'), (2, 101, 15, 100, 'G!G1', '0', '1'), (3, 102, 15, 100, 'G!G2', '1', '1')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        // Parameters bind in order: strategy, then upgrade status.
        sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy, fupgradestatus) VALUES (1, 'bd_currency', 15, ?, ?)",
                ctrlStrategy, upgradeStatus);
        // Only the bitmap model gives USD bit 1; other statuses start at 0.
        currency(USD, "USD", ctrlStrategy, "2".equals(upgradeStatus) ? 1 : 0);
    }

    /** A currency created by the group, audited, with its bit index. */
    public static void currency(long id, String number, String ctrlStrategy, int bitIndex) {
        // Master, source data id and both bit indexes point at the row itself; status 'C' is the
        // audited state.
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fcreateorgid, forgid, fctrlstrategy, fmasterid, fbitindex, fsourcebitindex, fsourcedataid, fstatus) "
                + "VALUES (?, ?, ?, 100, 100, ?, ?, ?, ?, ?, 'C')", id, number, number, ctrlStrategy, id, bitIndex, bitIndex, id);
    }
}
