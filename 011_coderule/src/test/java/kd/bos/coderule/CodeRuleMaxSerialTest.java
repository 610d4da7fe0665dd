/*
 * Seeds an enabled rule flagged as fast and draws three numbers from it. The tests then check that
 * the max-serial list reports 3 for the rule. They also check that saving a new max moves the next
 * number on.
 */
package kd.bos.coderule;

import static kd.bos.coderule.CodeRuleScreensFixture.metadata;
import static kd.bos.coderule.CodeRuleScreensFixture.rule;
import static kd.bos.coderule.CodeRuleScreensFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

class CodeRuleMaxSerialTest {

    @BeforeEach
    void reset() {
        Host.reset();
        metadata();
        rule(true);
        // The rule is marked fast before the three numbers are drawn, so the max-serial list has a
        // row for it.
        sql("UPDATE t_cr_coderule SET fisfast = '1'");
        for (int i = 0; i < 3; i++) {
            CodeRuleServiceHelper.getNumber("cts_address", BusinessDataServiceHelper.newDynamicObject("cts_address"), null);
        }
    }

    @Test
    void theListShowsTheFastSignersMaxSerial() {
        ListView list = Forms.openList("bos_coderule_maxserial", null);
        assertEquals(1, list.getRows().size());
        DynamicObject row = list.getRows().get(0);
        assertEquals(3L, row.getLong("maxserial"));
        // The list shows the name of a fast rule with the 【高性能】 prefix.
        assertTrue(row.getDynamicObject("coderuleid").getString("name").startsWith("【高性能】"), row.toString());
    }

    @Test
    void savingTheMaxSerialResetsTheFastSigner() {
        // The test disables the rule around the save and enables it again before drawing the next
        // number.
        sql("UPDATE t_cr_coderule SET fenable = '0'");
        Object id = Forms.openList("bos_coderule_maxserial", null).getRows().get(0).getPkValue();
        AbstractFormView form = Forms.open("bos_coderule_maxserial", id, null);
        assertEquals(3L, ((Number) form.getModel().getValue("maxserial")).longValue());
        form.getModel().setValue("maxserial", 10L);
        form.invokeOperation("save");
        sql("UPDATE t_cr_coderule SET fenable = '1'");
        // Clears the cached rules of cts_address, so the next number is built from the rule as it
        // now stands. With the max at 10, the next serial is 11, which gives "AD-0011".
        CodeRuleCacheMrg.clearCache(CodeRuleCacheMrg.getType4EntityCodeRules(), "cts_address");
        assertEquals("AD-0011", CodeRuleServiceHelper.getNumber("cts_address", BusinessDataServiceHelper.newDynamicObject("cts_address"), null));
    }
}
