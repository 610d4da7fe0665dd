package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.call;
import static kd.bos.permission.log.PermLogTestData.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Log numbers from the perm_log code rule. */
class PermLogUtilTest {

    @BeforeEach
    void reset() {
        PermLogTestData.reset();
        sql("INSERT INTO t_cr_coderule (fid, fnumber, fname, fbizobjectid, fenable, fisnonbreak) VALUES ('1001', 'CR-PL', 'Perm log numbers', 'perm_log', '1', '1')");
        sql("INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, fformat) VALUES (1, '1001', 1, '1', 'PL')");
        sql("INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, flength, finitial, fstep, faddchar, faddstyle, fissplitsign, fsplitsign) "
                + "VALUES (2, '1001', 2, '16', 4, 1, 1, '0', '1', '1', '-')");
    }

    @Test
    void numbersFollowTheRuleOneAndBatch() {
        assertEquals("PL-0001", call("PermLogUtil", "getPermLogFnumber"));
        assertArrayEquals(new String[] {"PL-0002", "PL-0003"}, (String[]) call("PermLogUtil", "getPermLogFnumbers", 2));
    }
}
