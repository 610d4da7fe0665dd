/*
 * Holds static helpers that run SQL on the basedata route. They seed design-time metadata for one
 * cloud, one app and the address form, plus one code rule for that form. The metadata forms the
 * chain that the tree queries read: cloud C1, then app A1, then form F1, linked by the relation
 * row R1.
 */
package kd.bos.coderule;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Design-time metadata (a cloud, an app, the address form) and a code rule for the address form. */
final class CodeRuleScreensFixture {
    private CodeRuleScreensFixture() {
    }

    /**
     * Parameters are bound to the placeholders in order.
     */
    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    static long count(String sql, Object... params) {
        // Reads the first column of the first row, or 0 when the query returns no row.
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    static void metadata() {
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('C1', 'SYS', 'System cloud')");
        sql("INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('C1L', 'C1', 'zh_CN', 'System cloud')");
        // The app is visible and has no master, so it passes the app filter used by the tree.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fvisible) VALUES ('A1', 'bos', 'Base services', 'C1', '1')");
        sql("INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('A1L', 'A1', 'zh_CN', 'Base services')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('F1', 'cts_address', 'Address', 'A1')");
        sql("INSERT INTO t_meta_formdesign_l (fpkid, fid, flocaleid, fname) VALUES ('F1L', 'F1', 'zh_CN', 'Address')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('F1', 'cts_address', 'Address')");
        // Links form F1 to app A1; the form query joins on this table.
        sql("INSERT INTO t_meta_bizunitrelform (fid, fformid, fbizappid) VALUES ('R1', 'F1', 'A1')");
        sql("INSERT INTO t_meta_objecttype (fid, fnumber, fname) VALUES ('cts_address', 'cts_address', 'Address')");
        sql("INSERT INTO t_meta_objecttype_l (fpkid, fid, flocaleid, fname) VALUES ('O1L', 'cts_address', 'zh_CN', 'Address')");
        // the code-rule form itself, whose function permissions the screens check
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('F0', 'bos_coderule', 'Code rules', 'A1')");
    }

    /** Rule 1001 of the address form: "AD", "-", a serial of 4 digits. */
    static void rule(boolean enable) {
        // The enable flag is bound as a parameter, and fisserialnumber '1' lets the serial type
        // into the combo.
        sql("INSERT INTO t_cr_coderule (fid, fnumber, fname, fbizobjectid, fenable, fisserialnumber) VALUES ('1001', 'CR-ADDR', 'Address numbers', 'cts_address', ?, '1')", enable);
        sql("INSERT INTO t_cr_coderule_l (fpkid, fid, flocaleid, fname) VALUES ('L1', '1001', 'zh_CN', 'Address numbers')");
        // The first segment holds the constant AD in fformat.
        sql("INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, fformat, flength) VALUES (1, '1001', 1, '1', 'AD', 0)");
        // The second segment is a serial with initial 1, step 1 and length 4, using split sign
        // "-", so the first number drawn is AD-0001.
        sql("INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, flength, finitial, fstep, faddchar, faddstyle, fissplitsign, fsplitsign) "
                + "VALUES (2, '1001', 2, '16', 4, 1, 1, '0', '1', '1', '-')");
    }
}
