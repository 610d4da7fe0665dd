/*
 * Exercises the forms that set control strategies per control unit: the card, its dynamic form,
 * the field-rule detail dialog, the setup form and the creating-org dialog. Each test starts from
 * BaseDataListsTest's seed with org levels set, then adds strategy headers, detail rows and field
 * rules with SQL. It then drives the forms in the order the user would: the view row, then a tree
 * node, then a strategy row. The assertions cover entry row counts, field values, messages,
 * returned data and the saved tables.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;

/** The control strategy by control unit: the card, its dynamic form and the field-rule detail dialog, on the currencies' view. */
class StrategyCardFormsTest {

    @BeforeEach
    void seed() {
        BaseDataListsTest.seed();
        // Levels follow the parent: rows with fparentid 0 get level 1, and every other row gets
        // level 2.
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
    }

    /**
     * Reads only entry row 0's field-rule subentry, in subentry order; the rules of other strategy
     * rows are never collected.
     */
    private static List<String> fieldNumbers(AbstractFormView form) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : form.getModel().getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("subentry_fieldstrtgy")) {
            numbers.add(row.getString("fieldnumber"));
        }
        return numbers;
    }

    @Test
    void theCardLoadsAControlUnitsStrategiesWithTheirFieldsAndSavesAChange() {
        // Header 500 for base data view '1' under control unit 100 has two detail rows: creating
        // org 100 with strategy '1' and org 102 with '2'.
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '1'), (502, 500, 1, 102, '2')");
        // One field rule on detail 501: field name, with sharing '1' and updating '0'.
        BdTestData.sql("INSERT INTO T_BD_CtrlStgyFieldDtl (fdetailId, fentryid, fseq, ffieldnumber, fisallowshare, fisallowupdate) VALUES (1, 501, 0, 'name', '1', '0')");
        AbstractFormView card = Forms.open("bd_bdctrlstrtgy_card", null, null);
        // Before any click the card lists exactly one base data view row.
        assertEquals(1, card.getModel().getEntryRowCount("entry_basedata"));

        // the view's row: its control units' tree, whose root (the group) shows its strategies
        ((EntryGrid) card.getControl("entry_basedata")).entryRowClick(0);
        // The view row's click fills the control unit tree, which must include node 102, and loads
        // both detail rows into the strategy grid.
        assertTrue(((TreeView) card.getControl("treeview_ctrlview")).getNodes().containsKey("102"));
        assertEquals(2, card.getModel().getEntryRowCount("entryentity"));
        ((EntryGrid) card.getControl("entryentity")).entryRowClick(0);
        DynamicObject field = card.getModel().getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("subentry_fieldstrtgy").get(0);
        // With no configuration row seeded, the rule's fieldname is expected to equal its number,
        // 'name'.
        assertEquals("name", field.getString("fieldnumber"));
        assertEquals("name", field.getString("fieldname"));

        // Row 1 (creating org 102) is switched to strategy '4' and saved from the toolbar; the
        // column is cast to BIGINT so BdTestData.ids can read it.
        card.getModel().setValue("ctrlstrategy", "4", 1);
        card.itemClick("tbmain", "bar_save");

        assertEquals(List.of(4L), BdTestData.ids("SELECT CAST(fctrlstrategy AS BIGINT) FROM T_BD_CtrlStrategyDetail WHERE fcreateorgid = 102"),
                card.getMessages().toString());
    }

    /** A field rule's cell set from the console is in its grid's selected row, where the plugin reads it: sharing taken off takes updating off. */
    @Test
    void aFieldRuleSetFromTheConsoleKeepsTheRuleOfItsRow() {
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '1')");
        // The console script opens the card, clicks the view row, tree node 100 and strategy row
        // 0, and then sets isallowupdate#4 true before isallowshare#4 false.
        String shown = kd.bos.permission.cache.PermTestData.console("open bd_bdctrlstrtgy_card", "click entry_basedata 0", "click treeview_ctrlview 100",
                "click entryentity 0", "set isallowupdate#4 true", "set isallowshare#4 false");
        // The shown state must have priceprecision with both flags false: turning sharing off
        // after updating was turned on also cleared updating.
        assertTrue(shown.contains("\"fieldnumber\":\"priceprecision\",\"fieldname\":\"priceprecision\",\"isallowshare\":false,\"isallowupdate\":false"));
    }

    @Test
    void onTheCardCreatingOrgsPickedAfterTheStrategiesLoadedAddTheirRows() {
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '1')");
        AbstractFormView card = Forms.open("bd_bdctrlstrtgy_card", null, null);
        ((EntryGrid) card.getControl("entry_basedata")).entryRowClick(0);
        // Only the one detail row, creating org 100, exists before any creating orgs are picked.
        assertEquals(1, card.getModel().getEntryRowCount("entryentity"));

        // Picking GROUP and BRANCH must end at two rows with BRANCH at index 1, so only BRANCH
        // gains a new row.
        card.getModel().setValue("createorgs", new Object[] {GROUP, BRANCH});

        assertEquals(2, card.getModel().getEntryRowCount("entryentity"));
        assertEquals(BRANCH, card.getModel().getEntryRowEntity("entryentity", 1).getDynamicObject("createorg").getLong("id"));
    }

    /**
     * The card's entry operations: a new row under a control unit (its manage strategy 1), a delete of the selected row.
     * The group's rows (row 0 selected) cleared by the branch's click leave no selected row: the delete asks for one; a repeated delete removes nothing.
     */
    @Test
    void theCardsEntryOperationsAddAndRemoveOrgStrategyRows() {
        // Org 102 is flagged as a control unit, and the tree click below selects node 102 under
        // parent 100.
        BdTestData.sql("UPDATE t_org_org SET fiscontrolunit = '1' WHERE fid = 102");
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '1'), (502, 500, 1, 102, '2')");
        AbstractFormView card = Forms.open("bd_bdctrlstrtgy_card", null, null);
        ((EntryGrid) card.getControl("entry_basedata")).entryRowClick(0);
        ((TreeView) card.getControl("treeview_ctrlview")).treeNodeClick("100", "102");
        // The click on 102 leaves no row selected, so this delete is refused with the select-a-row
        // message.
        card.invokeOperation("deleteentry_orgstrtgy");
        assertTrue(card.getMessages().toString().contains("请选中待删除行"), card.getMessages().toString());

        // Two new rows are added; the first must carry manage strategy '1'.
        card.invokeOperation("newentry_orgstrtgy");
        card.invokeOperation("newentry_orgstrtgy");
        assertEquals("1", card.getModel().getValue("managestrategy", 0), card.getMessages().toString());
        ((EntryGrid) card.getControl("entryentity")).entryRowClick(1);
        // Row 1 is selected: the first delete removes it, the second finds nothing to remove, and
        // one row remains out of the two added.
        card.invokeOperation("deleteentry_orgstrtgy");
        card.invokeOperation("deleteentry_orgstrtgy");
        assertEquals(1, card.getModel().getEntryRowCount("entryentity"));
    }

    /** A new row is the grid's selected row: a delete right after it removes that row; a clicked row is the one deleted. */
    @Test
    void onTheCardADeleteRightAfterANewRowRemovesTheNewRow() {
        // Both 100 and 102 are control units, and clicking root node 100 shows both detail rows.
        BdTestData.sql("UPDATE t_org_org SET fiscontrolunit = '1' WHERE fid IN (100, 102)");
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '1'), (502, 500, 1, 102, '2')");
        AbstractFormView card = Forms.open("bd_bdctrlstrtgy_card", null, null);
        ((EntryGrid) card.getControl("entry_basedata")).entryRowClick(0);
        ((TreeView) card.getControl("treeview_ctrlview")).treeNodeClick(null, "100");

        // The new row makes three and becomes the selected one, so the delete right after it
        // removes that row and leaves 501 and 502 in rows 0 and 1.
        card.invokeOperation("newentry_orgstrtgy");
        assertEquals(3, card.getModel().getEntryRowCount("entryentity"));
        card.invokeOperation("deleteentry_orgstrtgy");
        assertEquals(List.of(501L, 502L), List.of(card.getModel().getValue("orgstrtgy_id", 0), card.getModel().getValue("orgstrtgy_id", 1)));
        assertEquals(2, card.getModel().getEntryRowCount("entryentity"));

        ((EntryGrid) card.getControl("entryentity")).entryRowClick(1);
        // After the click on row 1, the delete removes detail 502, so 501 is the only row left.
        card.invokeOperation("deleteentry_orgstrtgy");
        assertEquals(1, card.getModel().getEntryRowCount("entryentity"));
        assertEquals(501L, card.getModel().getValue("orgstrtgy_id", 0));
    }

    @Test
    void theDynamicFormFillsANewCreatingOrgsRowWithTheFieldsOfTheBaseDataFormAndSavesIt() {
        // Only the shared seed is used: view row 0, then node 102 under 100, then a new strategy
        // row that is clicked before its creating org is set.
        AbstractFormView form = Forms.open("bd_bdctrlstrtgy_dyform", null, null);
        ((EntryGrid) form.getControl("entry_basedata")).entryRowClick(0);
        ((TreeView) form.getControl("treeview_ctrlview")).treeNodeClick("100", "102");
        form.click("orgstrtgy_newrow");
        ((EntryGrid) form.getControl("entryentity")).entryRowClick(0);

        // Setting the creating org fills the row's field rules from the fields of the base data
        // form.
        form.getModel().setValue("createorg", BRANCH, 0);

        List<String> fields = fieldNumbers(form);
        assertTrue(fields.containsAll(List.of("number", "name")), fields.toString());
        DynamicObject first = form.getModel().getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("subentry_fieldstrtgy").get(0);
        // The first rule's defaults are sharing '1' and updating '2'.
        assertEquals("1", first.get("isallowshare"));
        assertEquals("2", first.get("isallowupdate"));
        form.itemClick("tbmain", "bar_save");
        // The count of stored rules with sharing '1' for control unit 102 and creating org 102
        // must equal the number of rules shown, so every shown rule was saved with sharing on.
        assertEquals(List.of((long) fields.size()), BdTestData.ids("SELECT COUNT(*) FROM T_BD_CtrlStgyFieldDtl d JOIN T_BD_CtrlStrategyDetail e ON e.fentryid = d.fentryid "
                + "JOIN t_bd_ctrlstrategy s ON s.fid = e.fid WHERE s.fcuid = 102 AND e.fcreateorgid = 102 AND d.fisallowshare = '1'"));
    }

    @Test
    void theDetailDialogReturnsTheFieldRulesWithUpdateOffWhereSharingIsOff() {
        // Detail entry 77 has two rules: name with both flags '1', and number with sharing '1' and
        // updating '0'; the configuration rows give their display names.
        BdTestData.sql("INSERT INTO T_BD_CtrlStgyFieldDtl (fdetailId, fentryid, fseq, ffieldnumber, fisallowshare, fisallowupdate) VALUES (1, 77, 0, 'name', '1', '1'), (2, 77, 1, 'number', '1', '0')");
        BdTestData.sql("INSERT INTO t_bd_ctrlstgyfieldcfg (fid, fbasedata, fnumber, fname) VALUES (1, 'bd_currency', 'name', 'Name'), (2, 'bd_currency', 'number', 'Code')");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_ctrl_stratege_detail");
        // The dialog receives the entry id, the base data id and the org key as custom parameters,
        // and FOrgId 'G' becomes the key of the returned map.
        p.setCustomParam("fentryid", 77L);
        p.setCustomParam("FBASEID", "bd_currency");
        p.setCustomParam("FOrgId", "G");
        AbstractFormView dialog = Forms.open(p, null);
        // cname comes from the configuration name 'Name', not from the field number.
        assertEquals("Name", dialog.getModel().getValue("cname", 0));

        // Sharing is turned off on row 0 only; the returned rules must show that row's updating
        // off as well.
        dialog.getModel().setValue("isallowshare", false, 0);
        dialog.click("btnok");

        @SuppressWarnings("unchecked")
        Map<String, Object> rules = (Map<String, Object>) dialog.getReturnData();
        // The rules are joined as number:field-allowshare:flag-allowupdate:flag, separated by ';',
        // in subentry order.
        assertEquals("number:name-allowshare:false-allowupdate:false;number:number-allowshare:true-allowupdate:false", rules.get("G"));
    }

    @Test
    void theDetailDialogOfARowWithNoRulesReturnsTheConfigurationsModifyFlags() {
        // Entry 88 has no stored rules, so each configured field of bd_currency brings its own
        // flags: name '1' and '1', sign '1' and '0'.
        BdTestData.sql("INSERT INTO t_bd_ctrlstgyfieldcfg (fid, fbasedata, fnumber, fname, fisallowshare, fisallowupdate) VALUES (1, 'bd_currency', 'name', 'Name', '1', '1'), (2, 'bd_currency', 'sign', 'Sign', '1', '0')");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_ctrl_stratege_detail");
        p.setCustomParam("fentryid", 88L);
        p.setCustomParam("FBASEID", "bd_currency");
        p.setCustomParam("FOrgId", "G");
        AbstractFormView dialog = Forms.open(p, null);

        dialog.click("btnok");

        @SuppressWarnings("unchecked")
        Map<String, Object> rules = (Map<String, Object>) dialog.getReturnData();
        // The flags come back exactly as configured: both true for name, and updating false for
        // sign.
        assertEquals("number:name-allowshare:true-allowupdate:true;number:sign-allowshare:true-allowupdate:false", rules.get("G"));
    }

    @Test
    void theStrategySetupOpensTheDetailOfARowsFieldRules() {
        // The card's form design is registered under app1.
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_bdctrstratege_formcard', 'bd_bdctrstratege_formcard', 'Card', 'app1')");
        // One rule on entry 501, which the setup row refers to through gridentryid.
        BdTestData.sql("INSERT INTO T_BD_CtrlStgyFieldDtl (fdetailId, fentryid, fseq, ffieldnumber, fisallowshare, fisallowupdate) VALUES (1, 501, 0, 'name', '1', '0')");
        AbstractFormView setup = Forms.open("bd_ctrl_strategy", null, null);
        setup.getModel().setValue("controlview", 15L);
        setup.getModel().setValue("basedata", "bd_currency");
        setup.getModel().createNewEntryRow("entryentity");
        setup.getModel().setValue("manageorg", GROUP, 0);
        // The control view and base data are set before the entry row, and the row's manage org
        // and entry id are what the hyperlink passes on.
        setup.getModel().setValue("gridentryid", "501", 0);

        ((EntryGrid) setup.getControl("entryentity")).hyperLinkClick("fieldrule", 0);

        // The last shown form is the dialog that the hyperlink click opened.
        AbstractFormView dialog = setup.getShownForms().get(setup.getShownForms().size() - 1);
        assertEquals("bd_ctrl_stratege_detail", dialog.getFormShowParameter().getFormId());
        // The dialog's custom parameters are the failure text, so a failing run shows what the
        // setup passed.
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"), dialog.getFormShowParameter().getCustomParams().toString());
        assertEquals("name", dialog.getModel().getValue("fieldname", 0));
    }

    @Test
    void theCreatingOrgDialogReturnsOnlyWithAStrategy() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bd_bdctrlstrtgy_createorg");
        param.setCustomParam("orgId", "100");
        // The org id and the creating org ids already in use are passed as strings.
        param.setCustomParam("createOrgIds", "102");
        AbstractFormView dialog = Forms.open(param, null);
        dialog.getModel().setValue("createorg", GROUP);
        // With only a creating org set, OK is refused with the strategy-required message and the
        // dialog stays open.
        dialog.click("btnok");
        assertTrue(dialog.getMessages().toString().contains("控制策略不能为空") && !dialog.isClosed());
        dialog.getModel().setValue("ctrlstrategy", "5");
        dialog.click("btnok");
        // Once strategy '5' is set, OK closes the dialog with a map whose ctrlstrategy is '5'.
        assertEquals("5", ((Map<?, ?>) dialog.getReturnData()).get("ctrlstrategy"));
    }
}
