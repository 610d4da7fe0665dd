/*
 * Exercises account-book, ledger, account-type, accounting-item and base-currency forms through a
 * form host. Each test opens a form by its form id, sets model values or clicks controls, invokes
 * an operation, then checks the database with one() and the view's messages and shown forms.
 * reset() runs before every test to reset the shared data and the acting user, so no test depends
 * on rows another test left behind. Tests that need reference rows insert them with DB.execute on
 * the basedata route before opening the form.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.AssistantData.one;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;

/** Account book types and the account-table view. */
class AccountScreensTest {

    @BeforeEach
    void reset() {
        // Resets the data and acts as user 1 before every test; the maker test expects creator and
        // modifier id "1" because of this.
        AssistantData.resetAsUser1();
    }

    @Test
    void aSubmittedBookTypeIsSavedAndItsFormCloses() {
        AbstractFormView view = Forms.open("bd_accountbookstype", null, null);
        view.getModel().setValue("number", "B1");
        view.getModel().setValue("name", "Main");
        view.getModel().setValue("accounttype", "1");
        // The operation must succeed before the row is checked; one() returns the first column of
        // the first row as a string.
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("Main", one("SELECT fname FROM t_bd_accountbookstype WHERE fnumber = 'B1'"));
        assertTrue(view.getMessages().contains("message: 提交成功"));
    }

    @Test
    void saveAndNewOfABookSavesItAndOpensANewBook() {
        AbstractFormView view = Forms.open("bd_books", null, null);
        view.getModel().setValue("number", "BK1");
        view.getModel().setValue("name", "Ledger");
        // saveAdd both saves the book and shows a fresh bd_books form, which is why the first
        // shown form's form id is bd_books afterwards.
        assertTrue(view.invokeOperation("saveAdd").isSuccess());
        assertEquals("Ledger", one("SELECT fname FROM t_bd_books WHERE fnumber = 'BK1'"));
        assertTrue(view.getMessages().contains("message: 保存成功"));
        assertEquals("bd_books", view.getShownForms().get(0).getFormShowParameter().getFormId());
    }

    @Test
    void aPickedNodeOpensTheAccountTypeDialogWhichSavesTheType() {
        AbstractFormView view = Forms.open("bd_accountview_edit", null, null);
        ((TreeView) view.getControl("treeaccounttype")).treeNodeCheck("0", true);
        // The button reads the node checked just before it, so the dialog receives "0" as its
        // selectId custom parameter.
        view.click("btnnewacounttype");
        AbstractFormView type = view.getShownForms().get(0);
        assertEquals("0", type.getFormShowParameter().getCustomParam("selectId"));
        type.getModel().setValue("number", "AT1");
        type.getModel().setValue("name", "Assets");
        assertTrue(type.invokeOperation("save").isSuccess());
        assertEquals("Assets", one("SELECT fname FROM t_bd_accounttype WHERE fnumber = 'AT1'"));
    }

    @Test
    void aNewAccountingItemIsStampedWithItsMaker() {
        AbstractFormView view = Forms.open("bd_accountingitems", null, null);
        view.getModel().setValue("number", "I1");
        assertTrue(view.invokeOperation("save").isSuccess());
        // Creator and modifier are both the reset user; the create date is checked through a
        // count, so "1" means exactly one matching row has it set.
        assertEquals("1", one("SELECT fcreatorid FROM t_bd_accountingitems WHERE fnumber = 'I1'"));
        assertEquals("1", one("SELECT fmodifierid FROM t_bd_accountingitems WHERE fnumber = 'I1'"));
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_accountingitems WHERE fnumber = 'I1' AND fcreatedate IS NOT NULL"));
    }

    @Test
    void theBaseCurrencyFormOfAnOrgShowsItsSavedSetting() {
        // Seeds org 100 and currency 1001, and base row 1 linking them; the form must find this
        // row from the org id alone.
        DB.execute(DBRoute.basedata, "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'G', 'Group')");
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1001, 'USD', 'Dollar')");
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_accountingsys_base (fid, fbaseacctorgid, fbasecurrrencyid, fexratetableid) VALUES (1, 100, 1001, 7)");
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("bd_accountingsys_base");
        // The org id is passed as a string custom parameter; the form loads the base row whose
        // base org matches it, so the id is 1.
        param.setCustomParam("orgId", "100");
        AbstractFormView view = Forms.open(param, null);
        // The id is read as a Number and widened with longValue, so the comparison holds whether
        // the model holds an Integer or a Long.
        assertEquals(1L, ((Number) view.getModel().getValue("id")).longValue());
        assertEquals(1001L, view.getModel().getDataEntity().getRefId("basecurrrency"));
        assertEquals(100L, view.getModel().getDataEntity().getRefId("baseacctorg"));
    }

    @Test
    void aNewAccountTypeNeedsAPickedNode() {
        AbstractFormView view = Forms.open("bd_accountview_edit", null, null);
        // Before any click, node "0" is the tree's root with its title text, and nothing is
        // checked.
        assertEquals("科目表", ((TreeView) view.getControl("treeaccounttype")).getNodes().get("0").getText());
        view.click("btnnewacounttype");
        // With no checked node the button only shows a message and opens no dialog, unlike the
        // test where node "0" is checked first.
        assertTrue(view.getMessages().contains("message: 请先选择结点"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void aClickOnATreeNodeSetsTheReturnDataThroughEachControlOfThePanel() {
        AbstractFormView view = Forms.open("bd_accountview_edit", null, null);
        kd.bos.form.container.Container panel = (kd.bos.form.container.Container) view.getControl("cardflexpanelap");
        // Both buttons are added to the panel's items before the click, because the node click
        // goes through each control of the panel to set the return data.
        panel.getItems().add(view.getControl("btnnewacounttype"));
        panel.getItems().add(view.getControl("btndelacounttype"));
        ((TreeView) view.getControl("treeaccounttype")).treeNodeClick("", "0");
        assertEquals("fdafd", view.getReturnData());
    }
}
