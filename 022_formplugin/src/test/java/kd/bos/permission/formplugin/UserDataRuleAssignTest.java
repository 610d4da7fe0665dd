/*
 * Saves a user's data rules on the direct-permission page, then checks the rows they leave and
 * that deleting a referenced rule is refused. The seed reuses UserPermScreensTest's seed and
 * function tree, sets t_perm_olddataruleenable off, and adds data rules 700 and 701 for bos_user.
 * The static helpers build on each other: openAtUsersEntity opens the page at the group org and
 * the users' entity, saveViewRule adds the view item with one rule row and saves, assigned reads
 * the stored assignment back as one line, and deleteRule tries the delete operation on one rule.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A user's data rules given on the direct-permission page (new data rules), saved through the permission service. */
class UserDataRuleAssignTest {

    @BeforeEach
    void seed() {
        // The other class's @BeforeEach is called as a plain method, so the host reset, user 2001
        // and admin 1001 come from it. It must run before the inserts below.
        new UserPermScreensTest().seed();
        UserPermScreensTest.seedFunctionTree();
        // fenable '0' switches the old data rules off, so the page works with the new data rules.
        UserPermScreensTest.sql("INSERT INTO t_perm_olddataruleenable (fid, fenable) VALUES (1, '0')");
        // Two rules on the same entity, so that one can replace the other on the same row.
        UserPermScreensTest.sql("INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, fisdetail, frule) VALUES "
                + "(700, 'DR1', 'Own', '83bfebc8000037ac', 'bos_user', '1', '{}'), (701, 'DR2', 'Other', '83bfebc8000037ac', 'bos_user', '1', '{}')");
    }

    /** Opens the user's page at the group org and the users' entity of the data-rule tree. */
    static AbstractFormView openAtUsersEntity() {
        // openFromConsole selects user 2001 and asserts that exactly one form was shown.
        AbstractFormView view = UserPermScreensTest.openFromConsole("baritem_assignperm");
        ((EntryGrid) view.getControl("orglist")).entryRowClick(0);
        ((kd.bos.form.control.TreeView) view.getControl("tree_datarule")).treeNodeClick(null, "bos_user|bos_user@83bfebc8000037ac#entity");
        return view;
    }

    /** The view item's rule saved for the group org: a function and a data-rule row picked, then saved. */
    static void saveViewRule(long dataRuleId) {
        AbstractFormView view = openAtUsersEntity();
        UserPermScreensTest.pickViewOfUsers(view.getControl("tree_allfunctionperm"));
        // btn_addnode adds the picked view item to the page, and the rule row below names that
        // item as pi1.
        view.click("btn_addnode");
        // newentry_datarule adds the first rule row, which the two setValue calls fill at index 0.
        view.invokeOperation("newentry_datarule");
        view.getModel().setValue("permitem", "pi1", 0);
        view.getModel().setValue("datarule", dataRuleId, 0);
        view.itemClick("tbmain", "baritem_save");
        assertTrue(view.getMessages().toString().contains("保存成功"), view.getMessages().toString());
        // The page is closed after saving, so a later openAtUsersEntity in the same test works on
        // a new page.
        view.close();
    }

    static String assigned() {
        // Joins the user row to its dimension, its data-rules entry and the rule entry. The first
        // row is formatted as user, org, dimension, entity, item and rule, e.g. "2001 100000
        // DIM_ORG bos_user pi1 700". It returns "none" when there are no rows.
        return DB.query(DBRoute.base, "SELECT u.fuserid, d.fdimobjid, d.fdimtypenum, r.fentitynum, e.fpermitemid, e.fdataruleid"
                + " FROM t_perm_userdatarules u JOIN t_perm_userdatarules_dim d ON d.fid = u.fid JOIN t_perm_datarules_entry r ON r.fid = u.fdatarulesid"
                + " JOIN t_perm_datarule_entry e ON e.fid = r.fdataruleid", new Object[0],
                rs -> rs.next() ? rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getString(3) + " " + rs.getString(4) + " "
                        + rs.getString(5) + " " + rs.getLong(6) : "none");
    }

    static OperationResult deleteRule(long dataRuleId) {
        // Runs the delete operation on perm_datarule for one id with no options. The result's
        // success flag and errors show whether a reference blocked it.
        return OperationServiceHelper.executeOperate("delete", "perm_datarule", new Object[] {dataRuleId}, null);
    }

    @Test
    void aDataRuleRowSavedOnThePageIsTheUsersAtTheOrgAndKeepsItsRuleFromDeletion() {
        saveViewRule(700L);

        assertEquals("2001 100000 DIM_ORG bos_user pi1 700", assigned());
        // Rule 700 is referenced by the saved assignment, so deleting it fails with the
        // "referenced under user-assigned data rules" error.
        OperationResult refused = deleteRule(700L);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrors().toString().contains("用户分配数据规则下存在引用"), refused.getErrors().toString());
    }

    @Test
    void anotherRuleForTheSameItemSavedAgainReplacesItsRow() {
        saveViewRule(700L);
        AbstractFormView view = openAtUsersEntity();
        // The reopened page shows the saved row at index 0. Switching it to 701 and saving
        // overwrites that row rather than adding a second one.
        view.getModel().setValue("datarule", 701L, 0);
        view.itemClick("tbmain", "baritem_save");

        assertEquals("2001 100000 DIM_ORG bos_user pi1 701", assigned());
        // Once replaced, 700 is no longer referenced and can be deleted.
        assertTrue(deleteRule(700L).isSuccess());
    }

    @Test
    void theLastRowDeletedAndSavedCancelsTheUsersRulesAtTheOrg() {
        saveViewRule(700L);
        AbstractFormView view = openAtUsersEntity();
        ((EntryGrid) view.getControl("entryentity_datarule")).entryRowClick(0);
        // Deleting the only row and saving removes every user data-rule row, not just the entry.
        view.invokeOperation("deleteentry_datarule");
        view.itemClick("tbmain", "baritem_save");

        // With no result row this yields -1, which also fails the 0 check.
        assertEquals(0L, (long) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_perm_userdatarules", new Object[0], rs -> rs.next() ? rs.getLong(1) : -1L));
        assertTrue(deleteRule(700L).isSuccess());
    }

    @Test
    void aBaseDataPropertyRowPickedAndSavedIsTheUsersAndKeepsItsRuleFromDeletion() {
        AbstractFormView view = openAtUsersEntity();
        UserPermScreensTest.pickViewOfUsers(view.getControl("tree_allfunctionperm"));
        view.click("btn_addnode");
        // The base-data tab opens a property chooser, which becomes the last shown form.
        view.itemClick("tab_datarule", "tabpage_bddatarule");
        AbstractFormView chooser = view.getShownForms().get(view.getShownForms().size() - 1);
        ((kd.bos.list.ListView) chooser).select("creator||creator||bos_user");
        // Confirming the creator pick on bos_user fills the first property row, which is then
        // given rule 701.
        chooser.click("btnok");
        // The rule is set at index 0 of the base-data rule grid.
        view.getModel().setValue("bddatarule", 701L, 0);
        view.itemClick("tbmain", "baritem_save");
        view.close();

        assertEquals("bos_user creator bos_user 701", DB.query(DBRoute.base, "SELECT r.fentitynum, p.fpropkey, p.fpropentnum, p.fdataruleid"
                + " FROM t_perm_userdatarules u JOIN t_perm_datarules_entry r ON r.fid = u.fdatarulesid JOIN t_perm_datarule_prop p ON p.fid = r.fdataruleid",
                new Object[0], rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getLong(4) : "none"));
        // Reopening the page must load the saved property row back, with its key and its rule.
        AbstractFormView reopened = openAtUsersEntity();
        assertEquals("creator", reopened.getModel().getValue("bdpropkey", 0));
        assertEquals(701L, ((kd.bos.dataentity.entity.DynamicObject) reopened.getModel().getValue("bddatarule", 0)).getPkValue());
        OperationResult refused = deleteRule(701L);
        assertFalse(refused.isSuccess());
        // The refusal names the referencing property creator.
        assertTrue(refused.getErrors().toString().contains("属性(creator,"), refused.getErrors().toString());
    }
}
