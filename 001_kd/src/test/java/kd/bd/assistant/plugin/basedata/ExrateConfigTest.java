/*
 * Drives the exchange-rate switch form and the conversion-rule form headlessly against a reset
 * database seeded with two currencies. Each test opens a form with Forms.open, then acts on it by
 * clicking, setting model values or invoking operations. It then reads the switch row, the rule
 * entries and the change log back through the sql and one helpers.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;

/** The foreign-currency conversion settings: the switch, turned on once, and the rules by currency pair. */
class ExrateConfigTest {

    @BeforeEach
    void reset() {
        // Runs before every test, so each one starts from the same tables; the currencies with ids
        // 1 and 2 are what the rules' source and target fields point to.
        AssistantData.resetAsUser1();
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan')",
                "INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (2, 'USD', 'Dollar')");
    }

    @Test
    void theSwitchIsConfirmedOnce() {
        // The switch row starts off ('0'). Opening the settings form must show the confirm dialog
        // as its first shown form, and the dialog's confirm operation must turn the stored flag to
        // '1'.
        sql("INSERT INTO t_bd_enabledexrule (fid, fisenabled) VALUES (1144203535143950336, '0')");
        AbstractFormView setting = Forms.open("bd_exrate_setting", null, null);
        AbstractFormView confirm = setting.getShownForms().get(0);
        assertEquals("bd_exrate_confirm", confirm.getFormShowParameter().getFormId());
        confirm.invokeOperation("confirm");
        assertEquals("1", one("SELECT fisenabled FROM t_bd_enabledexrule"));
    }

    @Test
    void theStoredRulesOpenLockedAnUnchangedSaveLogsNothingAndANewRowIsOpen() {
        // One rule header (id 5) with one entry from currency 1 to currency 2, so the form loads
        // exactly one stored row.
        sql("INSERT INTO t_bd_exrateconfig (fid) VALUES (5)",
            "INSERT INTO t_bd_exrateconfig_e (fentryid, fid, fseq, fsourcecurid, ftargetcurid, feffectivedate, fisindirect) VALUES (51, 5, 1, 1, 2, TIMESTAMP '2026-01-01 00:00:00', '1')");
        AbstractFormView config = Forms.open("bd_exrate_config", null, null);
        assertEquals(1, config.getModel().getEntryRowCount("entryentity"));
        // A loaded row has its source currency disabled. Saving without edits must write no log
        // row and keep the single entry, while a row added by newentry has the field enabled
        // again.
        assertTrue(config.getDisabled().contains("sourcecur"));
        config.click("btn_save");
        assertEquals("0", one("SELECT COUNT(*) FROM t_bd_exrateconfig_log"));
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_exrateconfig_e WHERE fid = 5"));
        config.invokeOperation("newentry");
        assertFalse(config.getDisabled().contains("sourcecur"));
    }

    @Test
    void aRuleNeedsItsDateAndIsSavedWithItsLog() {
        AbstractFormView config = Forms.open("bd_exrate_config", null, null);
        // The new row gets both currencies but no effective date, so the first save must fail with
        // the row-level empty-date message and store nothing.
        config.getModel().createNewEntryRow("entryentity");
        config.getModel().setValue("sourcecur", 1L, 0);
        config.getModel().setValue("targetcur", 2L, 0);
        config.invokeOperation("save");
        assertTrue(config.getMessages().toString().contains("行生效日期不能为空"));
        assertEquals("0", one("SELECT COUNT(*) FROM t_bd_exrateconfig_e"));
        // Once the date and the indirect flag are set, the second save stores the entry with
        // fisindirect '1'.
        config.getModel().setValue("effectivedate", "2026-01-01", 0);
        config.getModel().setValue("isindirect", true, 0);
        config.invokeOperation("save");
        assertEquals("1", one("SELECT fisindirect FROM t_bd_exrateconfig_e WHERE fsourcecurid = 1 AND ftargetcurid = 2"));
        // a stored rule whose indirect flag changes is logged with its old and new value
        config.getModel().setValue("isindirect", false, 0);
        config.invokeOperation("save");
        // The log columns are joined with '|': op type 0, new value 0 and old value 1, the flag
        // just switched off.
        assertEquals("0|0|1", one("SELECT foptype || '|' || fnewvalue || '|' || foldvalue FROM t_bd_exrateconfig_log WHERE fsourcecurid = 1 AND ftargetcurid = 2"));
    }
}
