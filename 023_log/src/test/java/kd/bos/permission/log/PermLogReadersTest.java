package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.call;
import static kd.bos.permission.log.PermLogTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The row readers of a log, its operation-rule and its data-rule diff. */
class PermLogReadersTest {

    @BeforeEach
    void reset() {
        PermLogTestData.reset();
    }

    private static Map<String, String> fields(String... keyAndColumn) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyAndColumn.length; i += 2) {
            map.put(keyAndColumn[i], keyAndColumn[i + 1]);
        }
        return map;
    }

    @Test
    void logRowWithItsOperTimeToTheSecond() {
        sql("INSERT INTO t_perm_log (fid, fnumber, foper_time) VALUES (5, 'PL-5', TIMESTAMP '2021-01-13 13:18:58.25')");

        Object row = call("PermLogService", "selectSingleFromPermLog", fields("number", "fnumber", "operTime", "foper_time"), 5L);

        assertEquals(fields("number", "PL-5", "operTime", "2021-01-13 13:18:58"), row);
        assertNull(call("PermLogService", "selectSingleFromPermLog", new LinkedHashMap<>(), 5L));
    }

    @Test
    void operationRuleAndDataRuleRowsOfALog() {
        sql("INSERT INTO t_perm_log_diff_oprinfo (fid, fperm_logid, fname, fname_after) VALUES (1, 5, 'Rule A', 'Rule B')");
        sql("INSERT INTO t_perm_log_diff_drinfo (fid, fperm_logid, fdr_name, fdr_name_after) VALUES (2, 5, 'DR A', 'DR B')");

        assertEquals(fields("before", "Rule A", "after", "Rule B"),
                call("PermLogOprInfoService", "selectSingleFromOprInfo", fields("before", "fname", "after", "fname_after"), 5L));
        assertEquals(fields("before", "DR A", "after", "DR B"),
                call("PermLogDataRuleInfoService", "selectSingleFromDrInfo", fields("before", "fdr_name", "after", "fdr_name_after"), 5L));
    }
}
