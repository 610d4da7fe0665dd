/*
 * Covers the apply condition of a rule. Property p1 names field street1 of the address form, and
 * value v1 stands for "Main". The condition form saves the pair for rule 1001, after which numbers
 * are given only to bills whose street1 matches.
 */
package kd.bos.coderule;

import static kd.bos.coderule.CodeRuleScreensFixture.count;
import static kd.bos.coderule.CodeRuleScreensFixture.metadata;
import static kd.bos.coderule.CodeRuleScreensFixture.rule;
import static kd.bos.coderule.CodeRuleScreensFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

class CodeRulePropertyTest {

    @BeforeEach
    void reset() {
        Host.reset();
        metadata();
        rule(true);
        // Property p1 is bound to cts_address and its field street1.
        sql("INSERT INTO t_cr_appcondpro (fid, fbizobjectid, fnumber, fname) VALUES ('p1', 'cts_address', 'street1', 'Street')");
        // Value v1 belongs to p1 and carries the text "Main".
        sql("INSERT INTO t_cr_appcondprovalue (fid, fappcondproid, fvalue, fname) VALUES ('v1', 'p1', 'Main', 'Main street')");
    }

    private static DynamicObject address(String street) {
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
        address.set("street1", street);
        return address;
    }

    @Test
    void theApplyConditionLimitsTheRuleToMatchingBills() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_coderulepropertydy");
        // The form takes the rule's id plus the form's name and number as custom parameters.
        param.setCustomParam("coderuleid", "1001");
        param.setCustomParam("dtname", "Address");
        param.setCustomParam("dtval", "cts_address");
        AbstractFormView form = Forms.open(param, null);
        form.getModel().setValue("property", "p1");
        // Picking a property loads that property's values into the value combo.
        assertEquals("v1", ((ComboEdit) form.getControl("propertyvalue")).getComboItems().get(0).getValue());
        form.getModel().setValue("propertyvalue", "v1");
        form.click("save");
        assertEquals(1, count("SELECT count(*) FROM t_cr_appcondition WHERE fid = '1001' AND fproperty = 'p1' AND fpropertyvalue = 'v1'"));
        // A bill with street1 "Main" gets the first serial, while one with "Side" matches no rule
        // and gets null.
        assertEquals("AD-0001", CodeRuleServiceHelper.getNumber("cts_address", address("Main"), null));
        assertNull(CodeRuleServiceHelper.getNumber("cts_address", address("Side"), null));
    }
}
