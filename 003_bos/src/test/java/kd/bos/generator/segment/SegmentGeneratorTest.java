/*
 * Tests segment-mode number generation through IDGenImpl and SegmentSigner: numbers come from a
 * cached segment while the stored segment moves ahead. It also covers the preheat that moves the
 * stored segment early, the consumer of segment-entry messages, the compensator task and the
 * one-time creation of its schedule. Messages are delivered by hand with Mq.deliver, and the task
 * is created through the registry.
 */
package kd.bos.generator.segment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.generator.IDGen;
import kd.bos.generator.IDGenImpl;
import kd.bos.generator.common.Result;
import kd.bos.host.Host;
import kd.bos.host.Mq;
import kd.bos.host.Registry;
import kd.bos.schedule.executor.AbstractTask;

class SegmentGeneratorTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Returns -1 when no row comes back, so a missing row is not mistaken for a stored 0.
     */
    private static long value(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    void numbersComeFromTheCachedSegmentWhileTheStoredOneMovesAhead() {
        // The key starts at 100 with step 2 and segments of 1000, uncompensated. The first two
        // numbers are 102 and 104.
        IDGen idGen = new IDGenImpl("k1", new SegmentConfig("k1", 100, 2, 1000, false), new SegmentSigner());
        assertEquals(102, idGen.get().getCurseq());
        assertEquals(104, idGen.get().getCurseq());
        // read reports the current number, 104, without taking a new one.
        assertEquals(104, idGen.read().getCurseq());
        Result last = idGen.getBy(3);
        assertEquals(107, last.getCurseq());
        assertEquals(1100, last.getMaxseq());
        // the first number released 100..1100 into the cache and moved the stored segment to 1100..2100
        assertEquals(2100, value("SELECT fmaxseq FROM t_signer_segment WHERE fkey = 'k1'"));
        // No segment-entry row exists for this run.
        assertEquals(0, value("SELECT count(*) FROM t_signer_segmententry"));
    }

    @Test
    void aBlockLongerThanTheRoomLeftIsNotHandedOutAgain() {
        // Segments here are only 100 long with step 1, so the first five numbers leave the cached
        // segment nearly full and a block of 100 cannot fit in it.
        IDGen idGen = new IDGenImpl("k8", new SegmentConfig("k8", 0, 1, 100, false), new SegmentSigner());
        for (int i = 0; i < 5; i++) {
            idGen.get();
        }
        // 6..105 do not fit in the cached segment 0..100: the block comes from the next one
        long last = idGen.getBy(100).getCurseq();
        // The single number taken after the block must lie beyond it, so the block's numbers are
        // not issued again.
        assertTrue(idGen.get().getCurseq() > last);
    }

    @Test
    void preheatMovesTheStoredSegmentOnAhead() throws Exception {
        IDGen idGen = new IDGenImpl("k2", new SegmentConfig("k2", 0, 1, 100, false), new SegmentSigner());
        for (int i = 0; i < 11; i++) {
            idGen.get();
        }
        // the 11th number finds 10 of 100 used: a pool thread moves the stored segment on (100..200 → 200..300)
        for (int i = 0; i < 200 && value("SELECT fmaxseq FROM t_signer_segment WHERE fkey = 'k2'") != 300; i++) {
            Thread.sleep(5);
        }
        assertEquals(300, value("SELECT fmaxseq FROM t_signer_segment WHERE fkey = 'k2'"));
        // The preheat does not disturb the cached segment: after 11 numbers the next is 12.
        assertEquals(12, idGen.get().getCurseq());
    }

    @Test
    void theSegmentEntryConsumerOnlyRaisesTheCurrentNumber() {
        // The generator is built only so the key's configuration exists for the consumer. A
        // message is the key, the separator, then the segment state as JSON.
        new IDGenImpl("k3", new SegmentConfig("k3", 0, 1, 1000, false), new SegmentSigner());
        Mq.deliver("base", "generator_number", "k3[Special_split]{\"curseq\":5,\"maxseq\":1000,\"segmentLength\":1000}");
        Mq.deliver("base", "generator_number", "k3[Special_split]{\"curseq\":3,\"maxseq\":1000,\"segmentLength\":1000}");
        // Delivering 5 and then 3 for the same segment keeps 5, so a late, lower report never
        // lowers the recorded number, and both messages share one entry row.
        assertEquals(5, value("SELECT fcurseq FROM t_signer_segmententry WHERE fkey = 'k3' AND fmaxseq = 1000"));
        assertEquals(1, value("SELECT count(*) FROM t_signer_segmententry"));
        // A message for a key without configuration, or one without the separator, adds no row.
        Mq.deliver("base", "generator_number", "unknown[Special_split]{\"curseq\":1,\"maxseq\":10,\"segmentLength\":10}");
        Mq.deliver("base", "generator_number", "no separator");
        assertEquals(1, value("SELECT count(*) FROM t_signer_segmententry"));
        // The last message delivered, the one without a separator, is settled as denied.
        assertTrue(Mq.SETTLED.get(Mq.SETTLED.size() - 1).endsWith(" deny"));
    }

    @Test
    void compensatorWritesTheNumbersAnOldSegmentLeftUnused() {
        // The 4-argument constructor makes k4 compensated, while k5 passes false. Each key gets
        // one entry per reported segment: the first ends at 10 with 7 used, the second ends at 20.
        new IDGenImpl("k4", new SegmentConfig("k4", 0, 1, 10), new SegmentSigner());
        new IDGenImpl("k5", new SegmentConfig("k5", 0, 1, 10, false), new SegmentSigner());
        for (String key : new String[] {"k4", "k5"}) {
            Mq.deliver("base", "generator_number", key + "[Special_split]{\"curseq\":7,\"maxseq\":10,\"segmentLength\":10}");
            Mq.deliver("base", "generator_number", key + "[Special_split]{\"curseq\":12,\"maxseq\":20,\"segmentLength\":10}");
        }
        ((AbstractTask) Registry.create(Registry.task("CompensatorTask"))).execute(RequestContext.get(), new HashMap<>());
        // k4 is compensated: 8, 9 and 10 of its first segment were never used; its newest segment is still in use
        assertEquals(3, value("SELECT count(*) FROM t_signer_compensator WHERE fkey = 'k4'"));
        // Only k4's older segment qualifies. Stepping from 7 + 1 up to 10 gives holes 8, 9 and 10.
        // Its newest segment ends at the key's highest maxseq and is skipped, and k5 is skipped
        // for not being compensated.
        assertEquals(8, value("SELECT min(fseq) FROM t_signer_compensator WHERE fkey = 'k4'"));
        assertEquals(0, value("SELECT count(*) FROM t_signer_compensator WHERE fkey = 'k5'"));
        ((AbstractTask) Registry.create(Registry.task("CompensatorTask"))).execute(RequestContext.get(), new HashMap<>());
        // The first run marked the compensated entry deleted, so a second run adds nothing and the
        // total stays 3.
        assertEquals(3, value("SELECT count(*) FROM t_signer_compensator"));
    }

    @Test
    void theCompensatorScheduleIsCreatedOnce() {
        // Both keys are compensated, so each init asks for the compensator schedule, yet only one
        // job and one schedule with period 10 must exist.
        new IDGenImpl("k6", new SegmentConfig("k6", 0, 1, 10), new SegmentSigner());
        new IDGenImpl("k7", new SegmentConfig("k7", 0, 1, 10), new SegmentSigner());
        assertEquals(1, value("SELECT count(*) FROM t_sch_job"));
        assertEquals(1, value("SELECT count(*) FROM t_sch_schedule WHERE fjobid = 'Signer_test_check_compensator' AND fperiod = 10"));
    }
}
