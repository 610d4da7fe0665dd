/*
 * Tests fast code rules, whose serials come from the segment signer under the key "bas/coderule/"
 * plus the rule id, and growup, which moves a normal rule onto that signer. The signer's stored
 * segment and segment entries are read back to show where the serials were kept.
 */
package kd.bos.coderule.service;

import static kd.bos.coderule.service.CodeRuleFixture.BILL;
import static kd.bos.coderule.service.CodeRuleFixture.bill;
import static kd.bos.coderule.service.CodeRuleFixture.count;
import static kd.bos.coderule.service.CodeRuleFixture.monthRule;
import static kd.bos.coderule.service.CodeRuleFixture.service;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.host.Host;

class FastCodeRuleSignerTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void fastRuleTakesNumbersFromTheSegmentAndRecordsTheSegmentEntry() {
        // The last argument makes the rule fast.
        monthRule("1001", false, true);
        assertEquals("PO202612-001", service().getNumber(BILL, bill("2026-12-01", "A"), null));
        assertEquals("PO202612-002", service().getNumber(BILL, bill("2026-12-01", "A"), null));
        // A batch continues the same segment, giving 003 and 004 after the two single numbers.
        assertArrayEquals(new String[] {"PO202612-003", "PO202612-004"}, service().getBatchNumber(BILL, bill("2026-12-01", "A"), null, 2));
        // the segment-entry consumer got every number taken (the publisher stays open between sends)
        assertEquals(4, count("SELECT fcurseq FROM t_signer_segmententry WHERE fkey = ?", "bas/coderule/1001"));
        // Four numbers taken by the fast rule still leave a single max-serial row for it.
        assertEquals(1, count("SELECT count(*) FROM t_cr_maxserial WHERE fcoderuleid = '1001'"));
    }

    @Test
    void growupMovesTheMaxSerialIntoTheFastSigner() {
        // The rule starts as a normal rule and takes serials 001 to 005 before growup.
        monthRule("1001", false, false);
        for (int i = 0; i < 5; i++) {
            service().getNumber(BILL, bill("2026-12-01", "A"), null);
        }
        // growup marks the rule fast. The entity's cached rules are then cleared so the next
        // number is taken through the fast path.
        CodeRuleSignerFactory.newInstanceFast().growup("1001");
        assertEquals(1, count("SELECT count(*) FROM t_cr_coderule WHERE fid = '1001' AND fisfast = '1'"));
        kd.bos.coderule.service.cache.CodeRuleCacheMrg.clearCache(kd.bos.coderule.service.cache.CodeRuleCacheMrg.getType4EntityCodeRules(), BILL);
        // The fast signer continues after the moved max serial 5, giving 006.
        assertEquals("PO202612-006", service().getNumber(BILL, bill("2026-12-01", "A"), null));
        // The stored segment is already at 1005, ahead of the 006 handed out: numbers come from
        // the cached segment while the stored one moves on.
        assertEquals(1005, count("SELECT fcurseq FROM t_signer_segment WHERE fkey = ?", "bas/coderule/1001"));
        kd.bos.dataentity.entity.DynamicObject imported = bill("2026-12-01", "A");
        imported.set("billno", "PO202612-009");
        // Importing 009 after the switch still leaves the rule with one max-serial row.
        service().updateMaxserialNumbers(java.util.Arrays.asList(imported), "billno");
        assertEquals(1, count("SELECT count(*) FROM t_cr_maxserial WHERE fcoderuleid = '1001'"));
    }
}
