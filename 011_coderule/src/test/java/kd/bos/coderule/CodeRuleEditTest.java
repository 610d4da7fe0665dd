/*
 * Drives the rule edit form for rule 1001 the way a user would, through clicks, toolbar items and
 * values set on rows and child forms. It then checks the type combo, the saved segment rows, the
 * shown fields and the messages. Each test reseeds the metadata and a disabled rule, because the
 * last test shows that an enabled rule refuses edits.
 */
package kd.bos.coderule;

import static kd.bos.coderule.CodeRuleScreensFixture.count;
import static kd.bos.coderule.CodeRuleScreensFixture.metadata;
import static kd.bos.coderule.CodeRuleScreensFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Forms;
import kd.bos.host.Host;

class CodeRuleEditTest {

    @BeforeEach
    void reset() {
        // Clears the host before seeding, so each test starts from the same metadata and the same
        // two-segment rule.
        Host.reset();
        metadata();
        rule(false);
    }

    private static AbstractFormView edit() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_coderule_edit");
        // The custom parameter "id" selects the rule that the form loads.
        param.setCustomParam("id", "1001");
        return Forms.open(param, null);
    }

    private static List<String> types(AbstractFormView form) {
        return ((ComboEdit) form.getControl("attributetype")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    void theOptionFormTurnsTheCheckCodeSegmentOn() {
        AbstractFormView form = edit();
        // Before the option form saves ischeckcode, the type combo lacks this option; after the
        // save, the edit form's combo is rebuilt with it.
        assertFalse(types(form).contains("128"));
        form.itemClick("toolbarap", "btn_option");
        AbstractFormView option = form.getShownForms().get(0);
        // The option form starts from the rule's stored flags; the fixture stores fisserialnumber
        // as '1'.
        assertEquals(Boolean.TRUE, option.getModel().getValue("isserialnumber"));
        option.getModel().setValue("ischeckcode", true);
        option.click("save");
        assertTrue(types(form).contains("128"));
    }

    @Test
    void aNewSegmentCardIsSavedWithTheRule() {
        AbstractFormView form = edit();
        form.click("addcard");
        // The fixture rule has two segments, so addcard adds a third row at index 2.
        assertEquals(3, form.getModel().getEntryRowCount("entryentity"));
        form.getModel().setValue("fixval", "X", 2);
        form.itemClick("toolbarap", "btn_save");
        assertEquals(3, count("SELECT count(*) FROM t_cr_coderuleentry WHERE fid = '1001'"));
        // The fixed text set on row index 2 must be stored in fformat with fseq 2.
        assertEquals(1, count("SELECT count(*) FROM t_cr_coderuleentry WHERE fid = '1001' AND fseq = 2 AND fformat = 'X'"));
    }

    @Test
    void theFormShowsTheExampleAndEachCardsLabel() {
        // The expected example is the constant AD, the split sign "-", a 4-digit serial starting
        // at 1 (0001), and then Q from the new card.
        String shown = kd.bos.permission.cache.PermTestData.console("open bos_coderule_edit {\"id\": \"1001\"}", "click addcard", "set fixval#2 Q");
        assertTrue(shown.contains("\"example\":\"AD-0001Q\"") && shown.contains("\"labelapnum\":\"编码三段\""), shown);
    }

    @Test
    void theDateFormatPickGoesToTheSegmentsFormat() {
        AbstractFormView form = edit();
        // The format pick writes into the current row, so row 1 is made current before the pick
        // form opens.
        form.getModel().setEntryCurrentRowIndex("entryentity", 1);
        form.click("format");
        AbstractFormView pick = form.getShownForms().get(0);
        pick.getModel().setValue("format", "yyyyMM");
        pick.click("btnok");
        assertEquals("yyyyMM", form.getModel().getValue("format", 1));
        // OK with no format chosen keeps the row as it was
        form.click("format");
        // Shown forms accumulate, so the second pick form is at index 1.
        form.getShownForms().get(1).click("btnok");
        assertEquals("yyyyMM", form.getModel().getValue("format", 1));
    }

    @Test
    void aFieldSegmentTakesTheAttributePickedInTheAttributeTree() {
        AbstractFormView form = edit();
        form.click("addcard");
        // Row 2 is given a type whose attribute button opens a tree of the address form's fields.
        form.getModel().setValue("attributetype", "8", 2);
        form.click("valueatributeshow");
        // The attribute picker is the last form shown.
        AbstractFormView attr = form.getShownForms().get(form.getShownForms().size() - 1);
        kd.bos.form.control.TreeView tree = attr.getControl("attrtree");
        assertTrue(tree.getNodes().containsKey("street1"), tree.getNodes().keySet().toString());
        tree.treeNodeClick(null, "street1");
        attr.click("btnreturndata");
        assertEquals("street1", form.getModel().getValue("valueatribute", 2));
        assertEquals("street1 (street1)", form.getModel().getValue("valueatributeshow", 2));
    }

    @Test
    void aRuleWithoutANameIsNotSaved() {
        AbstractFormView form = edit();
        // A name made only of a space counts as empty.
        form.getModel().setValue("name", " ");
        form.itemClick("toolbarap", "btn_save");
        assertTrue(form.getMessages().toString().contains("“规则名称”不能为空。"), form.getMessages().toString());
    }

    @Test
    void anEnabledRuleCannotBeEdited() {
        // Once the rule is enabled, addcard leaves the row count at two and the form shows a
        // message instead.
        CodeRuleScreensFixture.sql("UPDATE t_cr_coderule SET fenable = '1'");
        AbstractFormView form = edit();
        form.click("addcard");
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        assertTrue(form.getMessages().toString().contains("启用中的编码规则"));
    }
}
