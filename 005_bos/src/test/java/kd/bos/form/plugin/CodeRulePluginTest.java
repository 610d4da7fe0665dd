/*
 * Checks that saving a cts_address form passes the entered bill number and a skip flag in the save
 * operation's options and persists that number. It also checks that a later refresh records no
 * operation at all.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CodeRulePluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void saveCarriesTheBillNumberAndTheSkipFlagInItsOptions() {
        AbstractFormView form = Forms.open("cts_address", null, null);
        form.getModel().setValue("number", "AD-0009");
        assertTrue(form.invokeOperation("save").isSuccess());
        // Passes the full action list as the failure message, so a mismatch shows what was
        // actually recorded.
        assertTrue(form.getActions().stream().anyMatch(a -> a.startsWith("operation save options")
                && a.contains("skipbillnovalidatorvalue=AD-0009") && a.contains("skipbillnovalidator=true")), form.getActions().toString());
        assertEquals("AD-0009", BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "cts_address").getString("number"));
        // Clears the recorded actions, so the next check sees only what refresh adds.
        form.getActions().clear();
        form.invokeOperation("refresh");
        // Refresh must record no action beginning with "operation".
        assertTrue(form.getActions().stream().noneMatch(a -> a.startsWith("operation")));
    }
}
