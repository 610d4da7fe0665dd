package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.call;
import static kd.bos.permission.log.PermLogTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


/** The keyword search over affected users and the changed forms of every diff table. */
class LogQueryHelperTest {

    @BeforeEach
    void reset() {
        PermLogTestData.reset();
        sql("INSERT INTO t_perm_log_user (fid, fperm_logid, fuser_id, fname, fuser_name) VALUES (1, 11, 21, 'Ann', 'ann'), (2, 12, 22, 'Bob', 'bob')");
        sql("INSERT INTO t_perm_log_diff_funcperm (fid, fperm_logid, fentity_name) VALUES (3, 13, 'Sales order')");
        sql("INSERT INTO t_perm_log_diff_dimfield (fid, fperm_logid, fentity_name) VALUES (4, 14, 'Sales return')");
        sql("INSERT INTO t_perm_log_diff_dimnewdrp (fid, fperm_logid, fentity_name) VALUES (5, 15, 'Purchase order')");
    }

    @Test
    void keywordsMatchUsersAndFormsByPrefix() {
        // "an" matches the user Ann/ann of log 11 but not Bob. "Sales" matches the forms of logs
        // 13 and 14 but not "Purchase order" of log 15. All matches merge into one id set.
        Object ids = call("LogQueryHelper", "getLogIdSet", Arrays.asList("an", "Sales"));

        assertEquals(new HashSet<>(Arrays.asList(11L, 13L, 14L)), ids);
    }
}
