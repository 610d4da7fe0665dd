/*
 * Drives a user's role page and direct-permission page opened from the user console, and proves
 * saved grants with the permission service. The seed resets the host, adds admin 1001 as the
 * acting user and 2001 as the target, plus the org control type DIM_ORG and meta rows for bos_user
 * and bos_org. seedFunctionTree adds group org 100000, cloud c1, the base app and view item pi1 on
 * bos_user. UserDataRuleAssignTest reuses openFromConsole, pickViewOfUsers, seedFunctionTree and
 * the seed. Several tests check the edit lock: a changed page kept open after No makes a second
 * open of the same user come up in VIEW status, and Yes frees the lock so the next open is EDIT.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;

/** A user's roles and direct permissions, opened from the user console. */
class UserPermScreensTest {

    @BeforeEach
    void seed() {
        Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (1001, 'admin1', 'Admin')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1001, 'admin1')");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (2001, 'bob')");
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (5, 1001, '10', 1)");
        // The DIM_ORG control type maps to bos_org, the fdimtype that the role rows in these tests
        // carry.
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
        // Form and entity design rows go on the meta route.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', '83bfebc8000037ac')", new Object[0]);
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_org', 'bos_org', 'Org')", new Object[0]);
        RequestContext.get().setUserId("1001");
    }

    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    /**
     * Opens the console list, selects user 2001, clicks the given toolbar item and returns the
     * single form shown.
     */
    static AbstractFormView openFromConsole(String item) {
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(2001L);
        list.itemClick("toolbarap", item);
        // The list's messages are the assertion message, so a refusal that opened nothing shows
        // its reason.
        assertEquals(1, list.getShownForms().size(), list.getMessages().toString());
        return list.getShownForms().get(0);
    }

    @Test
    void aRoleGivenForAnOrgAndSavedPassesTheCheckThereOnly() {
        // Two orgs under view 15. The role is given at East (200) only, so West (300) is the
        // negative case.
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (200, 'EAST', 'East', '1'), (300, 'WEST', 'West', '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid) VALUES (201, 200, 15, 0), (301, 300, 15, 0)");
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid, fdentitytypeid) VALUES ('fp1', 'pi1', '83bfebc8000037ac', 'bos_user', 'bos_user')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('83bfebc8000037ac', 'base', 'Base')");
        sql("INSERT INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) VALUES ('ba1', 'bos_user', '83bfebc8000037ac')");
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('me1', 'bos_user', 'PermItem', 0, 'pi1')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('pi1', 'view', 'View')");
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES ('rp1', 'r1', 'bos_org')");
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd1', 'rp1', '83bfebc8000037ac', 'bos_user', 'pi1')");
        // Before anything is saved, 2001 fails the check at West.
        assertEquals(0, check(300L));
        AbstractFormView view = openFromConsole("btn_allocprem");
        // Adding an org shows an org list as the last form. Selecting 200 and confirming puts East
        // on the page.
        view.itemClick("toolbar_org", "baritem_org_add");
        ((ListView) view.getShownForms().get(view.getShownForms().size() - 1)).select(200L);
        view.getShownForms().get(view.getShownForms().size() - 1).click("btnok");
        view.itemClick("tab_assign_roleperm", "tabpage_assign_role_batch");
        // The batch-role tab shows a form. It is closed unused, and the role is set directly on
        // help_role_batch.
        view.getShownForms().get(view.getShownForms().size() - 1).close();
        view.getModel().setValue("help_role_batch", "r1");
        view.itemClick("toolbarap", "baritem_save");

        assertTrue(view.getMessages().toString().contains("保存成功"), view.getMessages().toString());
        // East now passes and West still fails, so the grant is limited to the org it was given
        // for.
        assertEquals(1, check(200L));
        assertEquals(0, check(300L));
    }

    /**
     * Invokes PermissionService.checkPermission for user 2001 at the given org, on the base app,
     * entity bos_user and item pi1. The tests read an Integer 1 as allowed and 0 as denied.
     */
    static int check(long orgId) {
        return (Integer) kd.bos.host.Services.invoke(kd.bos.host.Services.get("PermissionService"), "checkPermission",
                new Object[] {2001L, orgId, "83bfebc8000037ac", "bos_user", "pi1"});
    }

    @Test
    void aFunctionPickedOnTheTreeAndSavedPassesTheCheckAtTheUsersOrg() {
        seedFunctionTree();
        AbstractFormView view = openFromConsole("baritem_assignperm");
        ((kd.bos.form.control.EntryGrid) view.getControl("orglist")).entryRowClick(0);
        pickViewOfUsers(view.getControl("tree_allfunctionperm"));
        // btn_addnode moves the picked item to the granted side of the page.
        view.click("btn_addnode");
        view.itemClick("tbmain", "baritem_save");

        // The grant lands at group org 100000, the org row clicked first.
        assertEquals(1, check(100000L));
    }

    @Test
    void theFieldTabsItemPicksAFieldOfTheFocusedEntity() {
        seedFunctionTree();
        AbstractFormView view = openFromConsole("baritem_assignperm");
        ((kd.bos.form.control.EntryGrid) view.getControl("orglist")).entryRowClick(0);
        pickViewOfUsers(view.getControl("tree_allfunctionperm"));
        view.click("btn_addnode");
        ((kd.bos.form.control.TreeView) view.getControl("tree_fieldperm")).treeNodeClick(null, "bos_user|bos_user@83bfebc8000037ac#entity");
        // The field tab opens a field list for the entity focused on tree_fieldperm, which is the
        // last shown form.
        view.itemClick("tabap", "tabpage_fieldperm");
        ListView fields = (ListView) view.getShownForms().get(view.getShownForms().size() - 1);
        // Picking phone and confirming must fill the first field-permission row.
        fields.select("phone||phone");
        fields.click("btnok");

        assertEquals("phone", view.getModel().getValue("fieldperm_fieldnum", 0), view.getMessages().toString());
    }

    @Test
    void aFunctionDisabledOnTheRolesPageFailsTheCheckItsRolePasses() {
        seedFunctionTree();
        // View schema 15 matches the fviewid the seeded org structure uses.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname) VALUES (15, '15', 'view 15')");
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES ('rp1', 'r1', 'bos_org')");
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd1', 'rp1', '83bfebc8000037ac', 'bos_user', 'pi1')");
        // A role row for 2001 at 100000, without sub-orgs, gives pi1 through r1. The disable below
        // must override it.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource) VALUES ('ur1', 2001, 'r1', 100000, 'bos_org', '0', '2')");
        AbstractFormView view = openFromConsole("btn_allocprem");
        ((kd.bos.form.control.EntryGrid) view.getControl("list_org")).entryRowClick(0);
        ((kd.bos.form.container.Tab) view.getControl("tab_assign_roleperm")).activeTab("tabpage_disable");
        // The disable tab has its own tree, tree_allperm, and pi1 is picked there.
        pickViewOfUsers(view.getControl("tree_allperm"));
        view.click("btn_add_disable");
        view.itemClick("toolbarap", "baritem_save");

        // Exactly one disabled-function row is read, for 2001 at 100000 on pi1.
        assertEquals("2001 100000 pi1", DB.query(DBRoute.base, "SELECT fuserid, forgid, fpermitemid FROM t_perm_disfunperm", new Object[0],
                rs -> rs.next() ? rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getString(3) : null), view.getMessages().toString());
        // The disable wins over the role, so the check fails.
        assertEquals(0, check(100000L));
    }

    @Test
    void aViewSwitchAloneClosesWithoutAskingAFunctionAddedAsks() {
        seedFunctionTree();
        AbstractFormView view = openFromConsole("baritem_assignperm");
        // Changing only the show_datarulesetup switch does not count as a change, so close ends at
        // once without asking.
        view.getModel().setValue("show_datarulesetup", true);
        view.close();
        assertTrue(view.isClosed(), view.getMessages().toString());

        // This is a new page. Adding a function is a change, so the same close asks "data has
        // changed, exit anyway?".
        view = openFromConsole("baritem_assignperm");
        ((kd.bos.form.control.EntryGrid) view.getControl("orglist")).entryRowClick(0);
        pickViewOfUsers(view.getControl("tree_allfunctionperm"));
        view.click("btn_addnode");
        view.getModel().setValue("show_datarulesetup", true);
        view.close();
        // The confirmation's text appears among the view's messages.
        assertTrue(view.getMessages().toString().contains("数据已经改变，是否继续退出？"), view.getMessages().toString());
    }

    @Test
    void aChangedPageKeptOpenByNoHoldsTheEditLockUntilYesClosesIt() {
        seedFunctionTree();
        AbstractFormView view = openFromConsole("baritem_assignperm");
        ((kd.bos.form.control.EntryGrid) view.getControl("orglist")).entryRowClick(0);
        pickViewOfUsers(view.getControl("tree_allfunctionperm"));
        view.click("btn_addnode");
        view.close();
        // No keeps the page open, so it still holds the user. A second open of the same user
        // therefore comes up in VIEW status.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.No);
        assertEquals(kd.bos.bill.OperationStatus.VIEW, openFromConsole("baritem_assignperm").getFormShowParameter().getStatus());

        view.close();
        // Yes closes the page and frees the user, so the next open is EDIT.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(view.isClosed(), view.getMessages().toString());
        assertEquals(kd.bos.bill.OperationStatus.EDIT, openFromConsole("baritem_assignperm").getFormShowParameter().getStatus());
    }

    @Test
    void theOrgToolbarsDeleteTakesTheSelectedOrgAndItsRolesOff() {
        seedFunctionTree();
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (200, 'EAST', 'East', '1')");
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        // User 2001 holds r1 at org 100000 and at org 200.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource) VALUES ('ur1', 2001, 'r1', 100000, 'bos_org', '0', '2'), ('ur2', 2001, 'r1', 200, 'bos_org', '0', '2')");
        AbstractFormView view = openFromConsole("btn_allocprem");
        // East's row index is found by its dim_identity instead of assuming row 0.
        int east = "200".equals(view.getModel().getValue("dim_identity", 0)) ? 0 : 1;
        ((kd.bos.form.control.EntryGrid) view.getControl("list_org")).entryRowClick(east);
        view.itemClick("toolbar_org", "baritem_org_delete");
        view.itemClick("toolbarap", "baritem_save");

        // Only the role row at the group org remains for 2001.
        assertEquals("100000", DB.query(DBRoute.base, "SELECT LISTAGG(forgid, ',') FROM t_perm_userrole WHERE fuserid = 2001", new Object[0],
                rs -> rs.next() ? rs.getString(1) : null), view.getMessages().toString());
    }

    @Test
    void theRoleTabsBatchDeleteItemIsRaisedFromTheConsoleWithItsOperationKey() {
        seedFunctionTree();
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource) VALUES ('ur1', 2001, 'r1', 100000, 'bos_org', '0', '2')");
        // The console script opens the list, selects 2001, opens the role page, clicks the first
        // org row and the first batch role row, then raises the batch delete item on the role
        // batch tab.
        String out = kd.bos.permission.cache.PermTestData.console("list bos_usergroup_treelist", "select 2001", "item toolbarap btn_allocprem",
                "click list_org 0", "click list_role_batch 0", "item tab_assign_roleperm tabpage_assign_role_batch baritem_role_delete_batch");

        // Only the text from the last list_org onward is checked, so an earlier state that still
        // lists the role cannot satisfy the assertion.
        String last = out.substring(out.lastIndexOf("\"list_org\""));
        // The role list of that org is empty after the delete.
        assertTrue(last.contains("\"list_role\":[]"), last);
    }

    @Test
    void aChangedRolesPageKeepsItsUserLockedOnNoAndFreesItOnYes() {
        seedFunctionTree();
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource) VALUES ('ur1', 2001, 'r1', 100000, 'bos_org', '0', '2')");
        AbstractFormView view = openFromConsole("btn_allocprem");
        // Ticking include-sub-orgs on org row 0 is enough to mark the roles page as changed.
        view.getModel().setValue("org_include_sub", true, 0);

        view.close();
        // No keeps the page open and the user held, so the next open is VIEW.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.No);
        assertEquals(kd.bos.bill.OperationStatus.VIEW, openFromConsole("btn_allocprem").getFormShowParameter().getStatus(), "another page edits the user");

        view.close();
        // Yes closes the page and frees the user, so the next open is EDIT.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(view.isClosed(), view.getMessages().toString());
        assertEquals(kd.bos.bill.OperationStatus.EDIT, openFromConsole("btn_allocprem").getFormShowParameter().getStatus(), "the user stays locked");
    }

    @Test
    void aRolesPageOfADimensionWhoseObjectIsGoneOpensWithItsRow() {
        // Adds a currency dimension and role r2 for bd_currency, with no currency 300 anywhere.
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct2', 'DIM_CURRENCY', 'Currency', 'bd_currency')");
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')", new Object[0]);
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fdimtype) VALUES ('r2', 'curviewer', 'Currency viewer', '1', 'bd_currency')");
        // currency 300 was deleted after the role was given for it
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource) VALUES ('ur1', 2001, 'r2', 300, 'bd_currency', '0', '2')");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("perm_user_assignrole");
        // The role page is opened directly, with the user id and dimension number as string custom
        // parameters rather than from the console.
        p.setCustomParam("paramUserId", "2001");
        p.setCustomParam("FormShowParam_dimension", "DIM_CURRENCY");

        // The open must not drop the row whose currency object is missing.
        AbstractFormView view = Forms.open(p, null);

        // The org row for 300 keeps its role r2 in the nested list_role collection.
        assertEquals("r2", view.getModel().getEntryEntity("list_org").get(0).getDynamicObjectCollection("list_role").get(0).getString("role_identity"),
                view.getMessages().toString());
    }

    @Test
    void anEntityTheProductHidesIsLeftOutWhenItIsAddedFromTheTree() {
        seedFunctionTree();
        // the product hides the users' form (as a form of another app); the base app's tree still shows it
        sql("INSERT INTO t_host_blacklist (fid, ftype, fowner, fvalue) VALUES (1, 'form', 'a9', 'bos_user')");
        AbstractFormView view = openFromConsole("baritem_assignperm");
        ((kd.bos.form.control.EntryGrid) view.getControl("orglist")).entryRowClick(0);
        kd.bos.form.control.TreeView tree = view.getControl("tree_allfunctionperm");
        // Expands cloud and app, then clicks the entity node itself rather than a permission item.
        tree.queryTreeNodeChildren("root#FIRST", "c1#cloud");
        tree.queryTreeNodeChildren("c1#cloud", "83bfebc8000037ac#app");
        // The entity is picked after its app node has loaded.
        tree.treeNodeClick("83bfebc8000037ac#app", "bos_user|bos_user@83bfebc8000037ac#entity");
        view.click("btn_addnode");

        // Only the root node stays on the granted tree, because the hidden entity was not added.
        assertEquals("[root#FIRST]", ((kd.bos.form.control.TreeView) view.getControl("tree_funcperm")).getNodes().keySet().toString());
    }

    /** The function tree's data: a cloud, the base app and the users' entity with its view permission item. */
    static void seedFunctionTree() {
        // Org 100000 under view 15 is the org the tests reach through row 0 of the org grid.
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (100000, 'G', 'Group', '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid) VALUES (100001, 100000, 15, 0)");
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'SYS', 'System cloud')");
        sql("INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1l', 'c1', 'zh_CN', 'System cloud')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('83bfebc8000037ac', 'base', 'Base', 'c1')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fmodeltype) VALUES ('bos_user', 'bos_user', 'User', 'BaseFormModel')");
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid, fdentitytypeid) VALUES ('fp1', 'pi1', '83bfebc8000037ac', 'bos_user', 'bos_user')");
        sql("INSERT INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) VALUES ('ba1', 'bos_user', '83bfebc8000037ac')");
        // This meta entity row lists pi1 as bos_user's permission item, the item the tree offers
        // under the entity.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('me1', 'bos_user', 'PermItem', 0, 'pi1')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('pi1', 'view', 'View')");
        sql("INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('pi1l', 'pi1', 'zh_CN', 'View')");
    }

    /** Expands the tree down to the users' entity and picks its view permission item. */
    static void pickViewOfUsers(kd.bos.form.control.TreeView tree) {
        // Each query loads one level's children. They run top-down, from cloud c1 to the base app
        // to bos_user, so that the item node exists before it is clicked.
        tree.queryTreeNodeChildren("root#FIRST", "c1#cloud");
        tree.queryTreeNodeChildren("c1#cloud", "83bfebc8000037ac#app");
        tree.queryTreeNodeChildren("83bfebc8000037ac#app", "bos_user|bos_user@83bfebc8000037ac#entity");
        // Clicks the node for function fp1 and item pi1 under the users' entity.
        tree.treeNodeClick("bos_user|bos_user@83bfebc8000037ac#entity", "fp1|pi1@83bfebc8000037ac#permItem");
    }

    @Test
    void copyAsksForTheUsersAndCopiesOnYes() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (3001, 'u3', 'Cy')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (3001, 'cy')");
        // with the permission log on, the copy's log row holds the cloud of the app the user console belongs to
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '83bfebc8000037ac', 100000, 0, '{\"enablepermlog\":\"true\"}')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('83bfebc8000037ac', 'base', 'Base', 'c9')");
        // The console form belongs to the base app, whose cloud here is c9.
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('ugtl', 'bos_usergroup_treelist', 'Users', '83bfebc8000037ac')");
        AbstractFormView copy = openFromConsole("btn_copyperm");
        // targetuser takes an array of user ids.
        copy.getModel().setValue("targetuser", new Object[] {3001L});
        copy.click("btnsave");
        // Saving first asks a confirmation that names the source Bob and the target Cy.
        assertTrue(copy.getMessages().toString().contains("“Bob”的“已分配通用角色”，“直接授权权限”复制给用户"), copy.getMessages().toString());
        assertTrue(copy.getMessages().toString().contains("“Cy”吗？"), copy.getMessages().toString());

        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(copy.isClosed());
        // The "save succeeded" message appears on the parent console that opened the copy form.
        assertTrue(((AbstractFormView) copy.getParentView()).getMessages().toString().contains("保存成功"));
        // The single log row joins the business type usercopyperm_save with cloud c9.
        assertEquals("usercopyperm_save c9", DB.query(DBRoute.base, "SELECT fbusi_type || ' ' || fcloud_id FROM t_perm_log", new Object[0], rs -> rs.next() ? rs.getString(1) : null));
    }
}
