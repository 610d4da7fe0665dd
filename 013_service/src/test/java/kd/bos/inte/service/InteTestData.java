/*
 * Static helpers write rows directly into the base-data route, and reset clears the host so each
 * test seeds its own data. defaultProgramme calls globalFormats, and both use fixed ids, so
 * calling either twice without a reset inserts the same ids again.
 */
package kd.bos.inte.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/** Seeds the internationalisation tables for the tests of 013 and 012. */
public final class InteTestData {
    public static final long GLOBAL_PLAN = 962073651232910336L;

    private InteTestData() {
    }

    public static void reset() {
        Host.reset();
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    public static void timezone(long id, String number, int timedif) {
        sql("INSERT INTO t_int_timezone (fid, fnumber, fname, ftimedif) VALUES (?, ?, ?, ?)", id, number, number, timedif);
    }

    /** The global plan's formats, each subcategory with its values in order. */
    public static void globalFormats() {
        // Each pair is a subcategory followed by its value. Pair i becomes format base 500 + i and
        // locale link 600 + i with order i. So "yyyy-MM-dd" gets 500, 600 and order 0, and the
        // last pair gets 510, 610 and order 10.
        String[][] formats = {{"DATE", "yyyy-MM-dd"}, {"DATE", "yyyy/M/d"}, {"TIME", "HH:mm:ss"}, {"TIME", "HH:mm"},
            {"AM_PM", "AM/PM"}, {"FORMAT", "123,456,789.00"}, {"LEADING_ZERO", "1"}, {"NEGATIVE_FORMAT", "-,"},
            {"POS_FORMAT", "¥,"}, {"NEG_FORMAT", "¥-,"}, {"SHOW_PREFIX", "1"}};
        for (int i = 0; i < formats.length; i++) {
            sql("INSERT INTO T_INT_FORMATBASE (FID, FSUBCATEGORY, FFORMAT) VALUES (?, ?, ?)", 500 + i, formats[i][0], formats[i][1]);
            sql("INSERT INTO T_INT_FORMATLOCALE (FID, FPLANID, FFORMATID, FORDERSEQ) VALUES (?, ?, ?, ?)", 600 + i, GLOBAL_PLAN, 500 + i, i);
        }
    }

    /** A default programme numbered zh-CN with a demo currency, and the global formats. */
    public static void defaultProgramme(long id) {
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (7, 'CNY', 'Yuan', '¥')");
        sql("INSERT INTO t_int_programme (fid, fnumber, fname, fisdefault, fdemocurrencyid) VALUES (?, 'zh-CN', 'China', '1', 7)", id);
        globalFormats();
    }
}
