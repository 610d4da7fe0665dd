/*
 * Seeds code rules for one test bill entity straight into the rule tables, and builds bills for
 * the tests to number. A rule needs a header from rule plus one segment row per part of the
 * number, which monthRule combines. Because the rows are inserted directly, a test that changes
 * them afterwards must clear the service's cached rules itself. count and today let tests read
 * state back.
 */
package kd.bos.coderule.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Services;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Code rules for the test bill, seeded as rows, and bills to number. */
final class CodeRuleFixture {
    /**
     * Every rule seeded here is bound to this entity through fbizobjectid, and bill creates
     * objects of it, so rule lookups by bill find these rows.
     */
    static final String BILL = "bos_coderule_testbill";

    private CodeRuleFixture() {
    }

    /**
     * Looks the service up by its registered name on each call rather than holding it.
     */
    static ICodeRuleService service() {
        return (ICodeRuleService) Services.get("CodeRuleService");
    }

    /**
     * The header is always enabled and modifiable, with add-view off. nonBreak and fast go into
     * fisnonbreak and fisfast, and the number is "CR" followed by the id.
     */
    static void rule(String id, boolean nonBreak, boolean fast) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_cr_coderule (fid, fnumber, fname, fbizobjectid, fenable, fisnonbreak, fisfast, fismodifiable, fisaddview) VALUES (?, ?, ?, ?, '1', ?, ?, '1', '0')",
                new Object[] {id, "CR" + id, "rule " + id, BILL, nonBreak, fast});
    }

    /** A segment: type, value attribute, format, length, sort item, split sign. */
    static void segment(String ruleId, int seq, String type, String attribute, String format, int length, boolean sortItem, String splitSign) {
        // Each entry gets a fresh global id and a fixed initial and step of 1. fissplitsign is
        // true exactly when a split sign is passed, so null means no separator.
        DB.execute(DBRoute.basedata, "INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, fvalueatribute, fformat, flength, finitial, fstep, faddchar, faddstyle, fissortitem, fissplitsign, fsplitsign, fisvisable) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, 1, 1, '0', '1', ?, ?, ?, '1')",
                new Object[] {DB.genGlobalLongId(), ruleId, seq, type, attribute, format, length, sortItem, splitSign != null, splitSign});
    }

    /** Rule id: "PO", the bill's month, "-", a serial of 3 digits. */
    static void monthRule(String id, boolean nonBreak, boolean fast) {
        // The seq values 1 to 3 order the parts: the literal prefix, then the bill's month, then a
        // 3-digit serial preceded by "-".
        rule(id, nonBreak, fast);
        segment(id, 1, "1", null, "PO", 0, false, null);
        segment(id, 2, "2", "billdate", "yyyyMM", 0, false, null);
        segment(id, 3, "16", null, null, 3, false, "-");
    }

    /**
     * Only billdate and dept are set, which are the fields the seeded rules and conditions read.
     */
    static DynamicObject bill(String date, String dept) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        try {
            bill.set("billdate", new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (java.text.ParseException e) {
            // An unparsable date string fails the test setup at once instead of leaving billdate
            // empty.
            throw new IllegalArgumentException(e);
        }
        bill.set("dept", dept);
        return bill;
    }

    /**
     * Returns the first column of the first row as a long, or 0 when no row comes back. Tests use
     * it both for counts and for single stored values.
     */
    static long count(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Formats the current time with the given pattern.
     */
    static String today(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }
}
