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
    void settingDefaultsMissingPeriodsAndUpdatesThem() {
        BDLogTestData.sql("INSERT INTO t_bdlog_setting (fid, flog_type, fenable_log, farchived_count) VALUES (9, 'perm_log', '1', 4)");

        Long id = LogSettingHelper.getId("perm_log");
        Map<String, Object> record = LogSettingHelper.getRecord("perm_log");
        assertEquals(9L, id);
        assertEquals(3, record.get("farchivea_period"));
        assertEquals(3, record.get("farchivea_retaindays"));
        assertEquals(4L, record.get("farchived_count"));
        assertEquals(0L, LogSettingHelper.getId("bd_log"));
        assertTrue(LogSettingHelper.getRecord("bd_log").isEmpty());

        LogSettingHelper.updateRetainDaysById(id, 6L, 30L);
        record = LogSettingHelper.getRecord("perm_log");
        assertEquals(6, record.get("farchivea_period"));
        assertEquals(30, record.get("farchivea_retaindays"));
        assertTrue(record.get("fmodify_time") != null);
    }
}
