/*
 * Checks the upgrade list that turns a code rule into a fast one while keeping its serial. reset()
 * seeds rule 1001 before each test, and number() draws one address number through
 * CodeRuleServiceHelper. The test draws numbers, upgrades through the confirm and result forms,
 * then checks fisfast and the next number.
 */
package kd.bos.coderule;

import static kd.bos.coderule.CodeRuleScreensFixture.count;
import static kd.bos.coderule.CodeRuleScreensFixture.metadata;
import static kd.bos.coderule.CodeRuleScreensFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

class CodeRuleUpgradeTest {

    @BeforeEach
    void reset() {
        Host.reset();
        metadata();
        rule(true);
    }

    private static String number() {
        return CodeRuleServiceHelper.getNumber("cts_address", BusinessDataServiceHelper.newDynamicObject("cts_address"), null);
    }

    @Test
    void upgradingARuleMovesItsSerialToTheFastSigner() {
        // Two draws use serials 1 and 2, so after the upgrade the next number must continue at 3.
        number();
        number();
        ListView list = Forms.openList("bos_coderule_upgrade", null);
        list.select("1001");
        list.itemClick("toolbarap", "upgrade");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        AbstractFormView confirm = list.getShownForms().get(0);
        assertEquals("Address numbers", confirm.getModel().getValue("coderule_name", 0));
        assertEquals("是", confirm.getModel().getValue("upgrade_status", 0));
        confirm.click("btnnext");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        AbstractFormView done = confirm.getShownForms().get(0);
        assertTrue(((kd.bos.form.control.Label) done.getControl("labelap")).getText().contains("成功"));
        assertEquals(1, count("SELECT count(*) FROM t_cr_coderule WHERE fid = '1001' AND fisfast = '1'"));
        // The entity's cached rules are cleared so the next number is made by the upgraded rule;
        // AD-0003 shows the serial carried over with no gap or restart.
        kd.bos.coderule.service.cache.CodeRuleCacheMrg.clearCache(kd.bos.coderule.service.cache.CodeRuleCacheMrg.getType4EntityCodeRules(), "cts_address");
        assertEquals("AD-0003", number());
        // Confirming on the result form closes the confirm form that opened it.
        done.click("confirm");
        assertTrue(confirm.isClosed());
    }
}
