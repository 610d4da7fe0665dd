package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.one;
import static kd.bos.permission.log.PermLogTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Registry;
import kd.bos.schedule.executor.AbstractTask;

/** The archive and clean tasks by the periods of the perm_log setting. */
class PermLogArchiveTasksTest {

    @BeforeEach
    void reset() {
        PermLogTestData.reset();
    }

    /**
     * Runs the task with no parameters; the t_bdlog_setting row each test inserts decides what
     * happens.
     */
    private static void run(String task) {
        ((AbstractTask) Registry.create(Registry.task(task))).execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void logsOlderThanThePeriodMoveToTheArchive() {
        // Archive period 5 days: the log 6 days old moves and the one 4 days old stays.
        sql("INSERT INTO t_bdlog_setting (fid, flog_type, farchivea_period, farchivea_retaindays) VALUES (1, 'perm_log', 5, 30)");
        sql("INSERT INTO t_perm_log (fid, fnumber, fdiff_content, foper_time) VALUES (1, 'OLD', 'd1', DATEADD('DAY', -6, CURRENT_TIMESTAMP)), "
                + "(2, 'NEW', 'd2', DATEADD('DAY', -4, CURRENT_TIMESTAMP))");

        run("PermLogArchiveTask");

        assertEquals("OLD d1", one("SELECT fnumber || ' ' || fdiff_content FROM t_perm_log_archive"));
        // Archiving stamps ffiling_time; the clean test sets only that time on its archives.
        assertNotNull(one("SELECT ffiling_time FROM t_perm_log_archive WHERE fid = 1"));
        assertEquals("NEW", one("SELECT LISTAGG(fnumber) FROM t_perm_log"));
    }

    @Test
    void archiveWithoutSettingLeavesTheLogs() {
        // With no perm_log setting row, even a log 60 days old is left in place.
        sql("INSERT INTO t_perm_log (fid, fnumber, foper_time) VALUES (1, 'OLD', DATEADD('DAY', -60, CURRENT_TIMESTAMP))");

        run("PermLogArchiveTask");

        assertEquals("1", one("SELECT COUNT(*) FROM t_perm_log"));
        assertEquals("0", one("SELECT COUNT(*) FROM t_perm_log_archive"));
    }

    @Test
    void cleanDropsArchivesFiledBeforeTheRetainedDays() {
        // Retain 10 days: the archive filed 12 days ago is dropped and the one filed 9 days ago is
        // kept.
        sql("INSERT INTO t_bdlog_setting (fid, flog_type, farchivea_period, farchivea_retaindays) VALUES (1, 'perm_log', 5, 10)");
        sql("INSERT INTO t_perm_log_archive (fid, fnumber, ffiling_time) VALUES (1, 'A1', DATEADD('DAY', -12, CURRENT_TIMESTAMP)), "
                + "(2, 'A2', DATEADD('DAY', -9, CURRENT_TIMESTAMP))");

        run("PermLogArchiveCleanTask");

        assertEquals("A2", one("SELECT LISTAGG(fnumber) FROM t_perm_log_archive"));
    }
}
