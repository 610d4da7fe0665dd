/*
 * Checks that the role-assignment forms write t_perm_userrole rows that pass the permission check,
 * with the org on the left in perm_roleorguser and the user on the left in perm_roleuserorg. Each
 * test sets the role number, picks through toolbar pickers with the pick helper, selects the left
 * grid's row so the right-side pick lands under it, and saves. Before each test, RoleData.seed()
 * resets the data.
 */
package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** perm_roleorguser (RoleAssignUserPlugin): a role assigned to a user for an org makes the user pass the check there. */
class RoleAssignUserTest {

    @BeforeEach
    void seed() {
        RoleData.seed();
    }

    @Test
    void assigningTheRoleToAUserForAnOrgGrantsItsPermission() {
        // Before any assignment, user 1001 is expected to fail the check.
        assertEquals(0, RoleData.check(1001L));
        // The form opens with no primary key and no parent.
        AbstractFormView view = Forms.open("perm_roleorguser", null, null);
        view.getModel().setValue("role_number", "r1");
        pick(view, "toolbar_org", "org_new", 200L);
        ((EntryGrid) view.getControl("orglist")).entryRowClick(0);
        pick(view, "toolbar_user", "user_new", 1001L);
        view.itemClick("toolbarap", "bar_save");

        assertEquals("r1", one("SELECT froleid FROM t_perm_userrole WHERE fuserid = 1001 AND forgid = 200"));
        assertEquals(1, RoleData.check(1001L));
    }

    @Test
    void aUserRowDeletedUnderTheOrgIsNotAssigned() {
        AbstractFormView view = Forms.open("perm_roleorguser", null, null);
        view.getModel().setValue("role_number", "r1");
        pick(view, "toolbar_org", "org_new", 200L);
        ((EntryGrid) view.getControl("orglist")).entryRowClick(0);
        pick(view, "toolbar_user", "user_new", 1001L);
        ((EntryGrid) view.getControl("userlist")).entryRowClick(0);
        // Deleting the selected user row leaves org 200 with no users, so saving must write no
        // assignment for 1001.
        view.invokeOperation("user_deleteentry");
        // a repeated delete finds no selected row: nothing happens
        view.invokeOperation("user_deleteentry");
        view.itemClick("toolbarap", "bar_save");

        assertEquals(null, one("SELECT froleid FROM t_perm_userrole WHERE fuserid = 1001"), view.getMessages().toString());
    }

    @Test
    void withTheUserOnTheLeftTheRoleIsAssignedForTheOrgsPickedUnderHim() {
        // The same assignment is made in reverse order. User 1001 is picked first and selected,
        // and org 200 is picked under him.
        AbstractFormView view = Forms.open("perm_roleuserorg", null, null);
        view.getModel().setValue("role_number", "r1");
        pick(view, "toolbar_user", "user_new", 1001L);
        ((EntryGrid) view.getControl("userlist")).entryRowClick(0);
        pick(view, "toolbar_org", "org_new", 200L);
        view.itemClick("toolbarap", "bar_save");

        assertEquals("r1", one("SELECT froleid FROM t_perm_userrole WHERE fuserid = 1001 AND forgid = 200"), view.getMessages().toString());
        assertEquals(1, RoleData.check(1001L));
    }

    /** The toolbar item's picker, the row picked and OK. */
    private static void pick(AbstractFormView view, String toolbar, String item, long pk) {
        // Clicking the toolbar item opens a list picker. The last shown form is used because
        // earlier pickers may still be in the list.
        view.itemClick(toolbar, item);
        ((ListView) view.getShownForms().get(view.getShownForms().size() - 1)).select(pk);
        // After OK, the picked row is added to whichever grid row is selected on the left.
        view.getShownForms().get(view.getShownForms().size() - 1).click("btnok");
    }
}
