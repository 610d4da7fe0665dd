/*
 * Exercises the code rule service against rules seeded by the fixture. The tests cover how
 * segments build a number, how serials grow per sort-item group, reading versus taking a number,
 * recycling and deleting break numbers, choosing a rule by condition, the check digit, raising the
 * max serial from imported numbers, SQL export, and the case with no rule. Every test seeds rule
 * id 1001 and expects serials from 001, so each depends on the host reset done before it.
 */
package kd.bos.coderule.service;

import static kd.bos.coderule.service.CodeRuleFixture.BILL;
import static kd.bos.coderule.service.CodeRuleFixture.bill;
import static kd.bos.coderule.service.CodeRuleFixture.count;
import static kd.bos.coderule.service.CodeRuleFixture.monthRule;
import static kd.bos.coderule.service.CodeRuleFixture.rule;
import static kd.bos.coderule.service.CodeRuleFixture.segment;
import static kd.bos.coderule.service.CodeRuleFixture.service;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CoderuleFile;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

class CodeRuleServiceImpTest {

    /**
     * Runs before each test so rules and serials left by one test are not seen by the next.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void getNumberBuildsTheSegmentsAndTheSerialGrows() {
        // The month part is not a sort item, so both bills share one serial row. The second bill,
        // of another month, therefore gets 002, and the stored max serial ends at 2.
        monthRule("1001", false, false);
        assertEquals("PO202612-001", CodeRuleServiceHelper.getNumber(BILL, bill("2026-12-03", "A"), null));
        assertEquals("PO202611-002", CodeRuleServiceHelper.getNumber(BILL, bill("2026-11-30", "A"), null));
        assertEquals(2, count("SELECT fmaxserial FROM t_cr_maxserial WHERE fcoderuleid = ?", "1001"));
    }

    @Test
    void readNumberShowsTheNextNumberWithoutTakingIt() {
        // readNumber shows 001 without consuming it, so the following getNumber still returns 001.
        monthRule("1001", false, false);
        assertEquals("PO202612-001", service().readNumber(BILL, bill("2026-12-03", "A"), null));
        assertEquals("PO202612-001", service().getNumber(BILL, bill("2026-12-03", "A"), null));
    }

    @Test
    void batchNumbersCountPerSortItemGroupInTheCallersOrder() {
        // The dept segment is a sort item, so each dept counts its own serial. For bills A, B, A
        // the serials are A/001, B/001, A/002.
        rule("1001", false, false);
        segment("1001", 1, "8", "dept", null, 0, true, null);
        segment("1001", 2, "16", null, null, 3, false, "/");
        List<DynamicObject> bills = Arrays.asList(bill("2026-12-01", "A"), bill("2026-12-01", "B"), bill("2026-12-01", "A"));
        assertEquals(Arrays.asList("A/001", "B/001", "A/002"), service().getNumbers(BILL, bills));
        // injectNumbers writes into each bill's billno and continues every group where getNumbers
        // left off: A moves on to 003 and B to 002.
        service().injectNumbers(BILL, bills);
        assertEquals("A/003", bills.get(0).getString("billno"));
        assertEquals("B/002", bills.get(1).getString("billno"));
        // A batch of 2 for dept B follows the B/002 already taken, giving 003 and 004.
        assertArrayEquals(new String[] {"B/003", "B/004"}, service().getBatchNumber(BILL, bill("2026-12-01", "B"), null, 2));
    }

    @Test
    void aBatchStartsAtTheSerialsStartValue() {
        rule("1001", false, false);
        segment("1001", 1, "1", null, "AD", 0, false, null);
        segment("1001", 2, "16", null, null, 3, false, null);
        // The serial's initial value is changed to 7 after seeding. The batch of 2 therefore
        // yields 007 and 008, and the next single number continues at 009.
        DB.execute(DBRoute.basedata, "UPDATE t_cr_coderuleentry SET finitial = 7 WHERE fid = '1001' AND fseq = 2");
        assertArrayEquals(new String[] {"AD007", "AD008"}, service().getBatchNumber(BILL, bill("2026-12-01", "A"), null, 2));
        assertEquals("AD009", service().getNumber(BILL, bill("2026-12-01", "A"), null));
    }

    @Test
    void recycledNumbersAreReusedLowestFirst() {
        // nonBreak is true, so recycled numbers are kept for reuse. Four calls take 001 to 004.
        monthRule("1001", true, false);
        ICodeRuleService service = service();
        for (int i = 0; i < 4; i++) {
            service.getNumber(BILL, bill("2026-12-01", "A"), null);
        }
        assertTrue(service.recycleNumber(BILL, bill("2026-12-01", "A"), null, "PO202612-003"));
        assertTrue(service.recycleNumber(BILL, bill("2026-12-01", "A"), null, "PO202612-002"));
        // A number already waiting for reuse cannot be recycled again, so this call returns false.
        assertFalse(service.recycleNumber(BILL, bill("2026-12-01", "A"), null, "PO202612-002"));
        // All three recycle calls are logged under the recycle operation name, including the one
        // that returned false.
        assertEquals(3, count("SELECT count(*) FROM t_host_applog WHERE fbizobjid = ? AND fopname = ?", BILL, "回收单据"));
        // Recycled numbers come back lowest first: 002, then 003. After that, issuing resumes past
        // the highest taken serial, skipping 004 and giving 005.
        assertEquals("PO202612-002", service.getNumber(BILL, bill("2026-12-01", "A"), null));
        assertEquals("PO202612-003", service.getNumber(BILL, bill("2026-12-01", "A"), null));
        assertEquals("PO202612-005", service.getNumber(BILL, bill("2026-12-01", "A"), null));
    }

    @Test
    void deletedBreakNumbersAreNotReused() {
        monthRule("1001", true, false);
        ICodeRuleService service = service();
        service.getNumber(BILL, bill("2026-12-01", "A"), null);
        service.getNumber(BILL, bill("2026-12-01", "A"), null);
        service.recycleNumber(BILL, bill("2026-12-01", "A"), null, "PO202612-001");
        // Deleting the recycled 001 as a break number empties t_cr_intermitno. The next number is
        // then 003, after 001 and 002, not the deleted 001.
        assertTrue(service.deleteBreakNumbers(BILL, Collections.singletonMap("billdate", "2026-12-01"), 100000L,
                Collections.singletonList("PO202612-001")));
        assertEquals(0, count("SELECT count(*) FROM t_cr_intermitno"));
        assertEquals("PO202612-003", service.getNumber(BILL, bill("2026-12-01", "A"), null));
    }

    @Test
    void recycleKeepsNothingForARuleThatAllowsBreaks() {
        // With nonBreak false, recycling still reports true but stores nothing for reuse.
        monthRule("1001", false, false);
        service().getNumber(BILL, bill("2026-12-01", "A"), null);
        assertTrue(service().recycleNumber(BILL, bill("2026-12-01", "A"), null, "PO202612-001"));
        assertEquals(0, count("SELECT count(*) FROM t_cr_intermitno"));
    }

    @Test
    void numberChecksAndRuleFlags() {
        ICodeRuleService service = service();
        DynamicObject bill = bill("2026-12-01", "A");
        // With no rule for the entity, isExist is false while isModifiable is still true.
        assertFalse(service.isExist(BILL, bill, null));
        assertTrue(service.isModifiable(BILL, bill, null));
        monthRule("1001", true, false);
        assertTrue(service.isExist(BILL, bill, null));
        // These flags follow the seeded header: fisaddview is '0', fismodifiable is '1', and
        // fisnonbreak is set by monthRule(..., true, ...).
        assertFalse(service.isAddView(BILL, bill, null));
        assertTrue(service.isModifiable(BILL, bill, null));
        assertTrue(service.isUseIntermitNumber(BILL, bill, null));
        // checkNumber accepts a number shaped like the rule's output. A 2-digit serial or a
        // non-digit in the serial is rejected.
        assertTrue(service.checkNumber(BILL, bill, null, "PO202612-042"));
        assertFalse(service.checkNumber(BILL, bill, null, "PO202612-42"));
        assertFalse(service.checkNumber(BILL, bill, null, "PO202612-0x2"));
    }

    @Test
    void aRuleWhoseConditionMatchesWinsOverTheGeneralRule() {
        monthRule("1001", false, false);
        rule("1002", false, false);
        segment("1002", 1, "1", null, "DA", 0, false, null);
        segment("1002", 2, "16", null, null, 2, false, null);
        // The condition rows tie rule 1002 to property p1 (the bill's dept field) with value v1
        // ("A"). A bill whose dept is A is numbered by 1002, and any other dept falls back to
        // 1001.
        DB.execute(DBRoute.basedata, "INSERT INTO t_cr_appcondpro (fid, fbizobjectid, fnumber) VALUES ('p1', ?, 'dept')", new Object[] {BILL});
        DB.execute(DBRoute.basedata, "INSERT INTO t_cr_appcondprovalue (fid, fappcondproid, fvalue) VALUES ('v1', 'p1', 'A')");
        DB.execute(DBRoute.basedata, "INSERT INTO t_cr_appcondition (fentryid, fid, fseq, fproperty, fpropertyvalue) VALUES (1, '1002', 1, 'p1', 'v1')");
        // Rule 1002 has a 2-digit serial, hence DA01.
        assertEquals("DA01", service().getNumber(BILL, bill("2026-12-01", "A"), null));
        assertEquals("PO202612-001", service().getNumber(BILL, bill("2026-12-01", "B"), null));
    }

    @Test
    void checkCodeIsTheEan13DigitOfTwelveDigits() {
        rule("1001", false, false);
        // A 9-digit prefix plus a 3-digit serial gives 12 digits, and the third segment appends
        // their check digit. For 690123456001 the digits in odd positions sum to 18 and those in
        // even positions to 19; 18 + 3 × 19 = 75, and (10 − 75 mod 10) mod 10 = 5.
        segment("1001", 1, "1", null, "690123456", 0, false, null);
        segment("1001", 2, "16", null, null, 3, false, null);
        segment("1001", 3, "128", null, null, 0, false, null);
        assertEquals("6901234560015", service().getNumber(BILL, bill("2026-12-01", "A"), null));
        // Putting a non-digit into the prefix makes the check digit impossible to compute. The
        // entity's cached rules are cleared so the changed format is read, and getNumber must then
        // throw KDBizException.
        DB.execute(DBRoute.basedata, "UPDATE t_cr_coderuleentry SET fformat = 'X90123456' WHERE fid = '1001' AND fseq = 1");
        kd.bos.coderule.service.cache.CodeRuleCacheMrg.clearCache(kd.bos.coderule.service.cache.CodeRuleCacheMrg.getType4EntityCodeRules(), BILL);
        assertThrows(KDBizException.class, () -> service().getNumber(BILL, bill("2026-12-01", "A"), null));
    }

    @Test
    void importedNumbersRaiseTheMaxSerial() {
        // The imported numbers arrive out of order (007, then 004). The max serial is still raised
        // to 7, so the next number is 008.
        monthRule("1001", false, false);
        DynamicObject imported = bill("2026-12-01", "A");
        imported.set("billno", "PO202612-007");
        DynamicObject older = bill("2026-12-01", "A");
        older.set("billno", "PO202612-004");
        service().updateMaxserialNumbers(Arrays.asList(imported, older), "billno");
        assertEquals("PO202612-008", service().getNumber(BILL, bill("2026-12-01", "A"), null));
    }

    @Test
    void aRuleWithoutSortItemKeepsOneMaxSerialRow() {
        // Without a sort item, the rule keeps exactly one max-serial row, whether the serial was
        // raised by issuing or by an import.
        rule("1001", false, false);
        segment("1001", 1, "1", null, "AD", 0, false, null);
        segment("1001", 2, "16", null, null, 3, false, null);
        assertEquals("AD001", service().getNumber(BILL, bill("2026-12-01", "A"), null));
        DynamicObject imported = bill("2026-12-01", "A");
        imported.set("billno", "AD007");
        service().updateMaxserialNumbers(Arrays.asList(imported), "billno");
        assertEquals(1, count("SELECT count(*) FROM t_cr_maxserial WHERE fcoderuleid = ?", "1001"));
        assertEquals("AD008", service().getNumber(BILL, bill("2026-12-01", "A"), null));
    }

    @Test
    void exportWritesTheRuleAndItsSegmentsAsSql() {
        // Fixed create and modify times make the exported timestamp literal predictable.
        monthRule("1001", false, false);
        DB.execute(DBRoute.basedata, "UPDATE t_cr_coderule SET fcreatetime = ?, fmodifytime = ? WHERE fid = '1001'",
                new Object[] {java.sql.Timestamp.valueOf("2026-12-01 10:00:00"), java.sql.Timestamp.valueOf("2026-12-02 11:00:00")});
        // One file comes back per entity id. Its statements start with a delete of the rule row,
        // then the rule insert, then one insert per segment entry.
        List<CoderuleFile> files = service().exportCodeRuleByEntityID(Collections.singletonList(BILL));
        assertEquals(1, files.size());
        List<String> sqls = files.get(0).getFileContent();
        assertTrue(files.get(0).getFileName().startsWith(BILL + "_MTAw_"));
        assertEquals(" DELETE from t_cr_coderule where fid = '1001';", sqls.get(0));
        assertTrue(sqls.get(1).contains("'1001','CR1001','" + BILL + "'") && sqls.get(1).contains("{ts'2026-12-01 10:00:00'}"));
        assertEquals(3, sqls.stream().filter(s -> s.startsWith("INSERT t_cr_coderuleentry")).count());
        // An empty entity list exports no files.
        assertTrue(service().exportCodeRuleByEntityID(Collections.emptyList()).isEmpty());
    }

    @Test
    void noRuleGivesNoNumber() {
        // Without any rule, getNumber gives null and a batch request gives an empty array rather
        // than failing.
        assertNull(CodeRuleServiceHelper.getNumber(BILL, bill("2026-12-01", "A"), null));
        assertEquals(0, service().getBatchNumber(BILL, bill("2026-12-01", "A"), null, 3).length);
    }
}
