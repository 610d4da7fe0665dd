/*
 * Checks that LogSettingHelper.getRecord reads one log type's setting row and fills in the
 * archive-period fields that the row leaves out. It also checks that a log type with no row gives
 * an empty map.
 */
package kd.bos.bd.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.log.helper.LogSettingHelper;

class LogSettingHelperTest {

    @BeforeEach
    void reset() {
        BDLogTestData.reset();
    }

    @Test
    void settingDefaultsMissingPeriods() {
        BDLogTestData.sql("INSERT INTO t_bdlog_setting (fid, flog_type, fenable_log, farchived_count) VALUES (9, 'perm_log', '1', 4)");

        Map<String, Object> record = LogSettingHelper.getRecord("perm_log");
        assertEquals(3, record.get("farchivea_period"));
        assertEquals(3, record.get("farchivea_retaindays"));
        // The count comes back as a Long, 4L, although the insert wrote the plain number 4.
        assertEquals(4L, record.get("farchived_count"));
        assertTrue(LogSettingHelper.getRecord("bd_log").isEmpty());
    }
}
