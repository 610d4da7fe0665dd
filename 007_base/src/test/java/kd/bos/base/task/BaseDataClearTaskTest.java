/*
 * Checks that SampleClearTask, created through the Registry, deletes rows of t_bas_clearsample
 * whose creation time is older than the storage days given as a parameter. Because the deletion
 * may finish after execute returns, each test polls the row count up to 400 times, 5 ms apart,
 * about two seconds in all, before asserting.
 */
package kd.bos.base.task;

import static kd.bos.base.BaseTestData.one;
import static kd.bos.base.BaseTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseTestData;
import kd.bos.context.RequestContext;
import kd.bos.host.Registry;
import kd.bos.schedule.executor.AbstractTask;

class BaseDataClearTaskTest {

    @BeforeEach
    void reset() {
        BaseTestData.reset();
    }

    /**
     * Days are turned into milliseconds as long, 86,400,000 per day, so 40 days gives
     * 3,456,000,000 ms, more than an int can hold.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * 86_400_000L);
    }

    @Test
    void dataOlderThanTheStorageDaysIsCleared() throws InterruptedException {
        // With storageDays 30, row 10 at 40 days falls past the cut and row 20 at 10 days stays.
        sql("INSERT INTO t_bas_clearsample (fid, fnumber, fcreatetime) VALUES (?, ?, ?)", 10, "old", daysAgo(40));
        sql("INSERT INTO t_bas_clearsample (fid, fnumber, fcreatetime) VALUES (?, ?, ?)", 20, "recent", daysAgo(10));
        AbstractTask task = (AbstractTask) Registry.create(Registry.task("SampleClearTask"));
        task.execute(RequestContext.get(), Map.of("storageDays", "30"));
        // The loop stops as soon as the count reads 1 or after 400 tries; the assertions then
        // decide whether the clearing happened.
        for (int i = 0; i < 400 && !"1".equals(one("SELECT count(*) FROM t_bas_clearsample")); i++) {
            Thread.sleep(5);
        }
        assertEquals("20", one("SELECT fid FROM t_bas_clearsample"));
        assertEquals("1", one("SELECT count(*) FROM t_bas_clearsample"));
    }

    @Test
    void withoutStorageDaysThirtyDaysAreKept() throws InterruptedException {
        sql("INSERT INTO t_bas_clearsample (fid, fnumber, fcreatetime) VALUES (?, ?, ?)", 10, "old", daysAgo(31));
        sql("INSERT INTO t_bas_clearsample (fid, fnumber, fcreatetime) VALUES (?, ?, ?)", 20, "kept", daysAgo(20));
        AbstractTask task = (AbstractTask) Registry.create(Registry.task("SampleClearTask"));
        // A storageDays of 0 falls back to thirty days: row 10 at 31 days is cleared and row 20 at
        // 20 days is kept.
        task.execute(RequestContext.get(), Map.of("storageDays", "0"));
        for (int i = 0; i < 400 && !"1".equals(one("SELECT count(*) FROM t_bas_clearsample")); i++) {
            Thread.sleep(5);
        }
        assertEquals("20", one("SELECT fid FROM t_bas_clearsample"));
    }
}
