/*
 * Saves bas_wxqyh app records through the form and checks how the scan login flag moves between
 * apps. Taking the flag clears it on the old holder. A save is refused when no app would keep it,
 * and the holder cannot drop it.
 */
package kd.bos.base;

import static kd.bos.base.BaseTestData.one;
import static kd.bos.base.BaseTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;

class WorkWxConfigTest {
    private final AbstractFormView home = new AbstractFormView(null, null, null);

    @BeforeEach
    void reset() {
        BaseTestData.reset();
    }

    /**
     * A null pk opens a new record, and a given pk edits that one.
     */
    private OperationResult save(Long pk, String corp, String agent, boolean scan) {
        AbstractFormView form = Forms.open("bas_wxqyh", pk, home);
        form.getModel().setValue("corpid", corp);
        form.getModel().setValue("agentid", agent);
        form.getModel().setValue("isscan", scan);
        return form.invokeOperation("save");
    }

    @Test
    void theAppSavedForScanLoginTakesItFromTheOthers() {
        sql("INSERT INTO t_bas_wxqyh (fid, fcorpid, fagentid, fisscan) VALUES (1, 'corp', '1001', '1')");
        // Saving a new app with scan on clears the flag on record 1, leaving agent 1002 as the
        // only holder.
        assertTrue(save(null, "corp", "1002", true).isSuccess());
        assertEquals("0", one("SELECT fisscan FROM t_bas_wxqyh WHERE fid = 1"));
        assertEquals("1", one("SELECT fisscan FROM t_bas_wxqyh WHERE fagentid = '1002'"));
    }

    @Test
    void someAppMustKeepScanLogin() {
        // With no records at all, saving an app without scan login fails.
        OperationResult none = save(null, "corp", "1001", false);
        assertFalse(none.isSuccess(), "with no app for scan login a save must give it one");
        assertTrue(save(null, "corp", "1001", true).isSuccess());
        Long pk = Long.valueOf(one("SELECT fid FROM t_bas_wxqyh WHERE fagentid = '1001'"));
        // Record 1001 holds the flag, so turning it off is refused with an error mentioning scan
        // login.
        OperationResult off = save(pk, "corp", "1001", false);
        assertFalse(off.isSuccess(), "the app holding scan login cannot give it up");
        assertTrue(off.getErrors().get(0).contains("扫码登录"), off.getErrors().toString());
        // 1001 keeps the flag, so a second app may save without it.
        assertTrue(save(null, "corp", "1002", false).isSuccess(), "another app may save without it");
    }
}
