package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.opplugin.util.DynamicObjUtil;
import kd.bos.coderule.opplugin.util.FormViewUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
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
        assertTrue(form.getActions().stream().anyMatch(a -> a.startsWith("operation save options")
                && a.contains("skipbillnovalidatorvalue=AD-0009") && a.contains("skipbillnovalidator=true")), form.getActions().toString());
        assertEquals("AD-0009", BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "cts_address").getString("number"));
        form.getActions().clear();
        form.invokeOperation("refresh");
        assertTrue(form.getActions().stream().noneMatch(a -> a.startsWith("operation")));
    }

    @Test
    void opPluginHelpersFindTheNumberFieldReloadTheRuleFieldsAndSetTheTips() {
        assertEquals("number", DynamicObjUtil.getNumField(EntityMetadataCache.getDataEntityType("cts_address")));
        AbstractFormView form = Forms.open("cts_address", null, null);
        form.getModel().setValue("number", "AD-0001");
        form.getModel().setValue("street1", "Main Street");
        form.invokeOperation("save");
        CodeRuleInfo rule = new CodeRuleInfo();
        CodeRuleEntryInfo street = new CodeRuleEntryInfo();
        street.setValueAtribute("street1.name");
        rule.getRuleEntry().addAll(Arrays.asList(street, new CodeRuleEntryInfo()));
        DynamicObject reloaded = DynamicObjUtil.getSimpleDynamicObject(rule, form.getModel().getDataEntity());
        assertEquals("Main Street", reloaded.getString("street1"));
        DynamicObject unsaved = BusinessDataServiceHelper.newDynamicObject("cts_address");
        unsaved.set("id", 42L);
        assertNull(DynamicObjUtil.getSimpleDynamicObject(rule, unsaved));
        FormViewUtil.updateEmptyTips(form, "number");
        FormViewUtil.clearLockEmptyTips(form, "number");
        assertTrue(form.getActions().contains("updateControlMetadata number {item={emptytip=系统自动生成}}"), form.getActions().toString());
        assertTrue(form.getActions().contains("updateControlMetadata number {item={lockedemptytip=}}"));
    }
}
