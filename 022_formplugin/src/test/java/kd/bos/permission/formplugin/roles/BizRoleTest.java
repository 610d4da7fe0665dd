/*
 * Drives the business-role forms and lists through the in-process host and checks what ends up in
 * the database. Before each test, seed() rebuilds the data, and most tests then follow the same
 * steps: open a form with Forms, set model values or click items, save, and read rows back with
 * one(...). The view's messages are passed as the assertion message, so a plugin error shows up in
 * the report. Close tests depend on a fixed order: close() raises a confirm, and the static
 * AbstractFormView.answerConfirm then resolves it.
 */
package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static kd.bos.permission.formplugin.roles.RoleData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Forms;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.permission.cache.UserBizRoleCache;

/** Business roles: the lists, the edit form, assigning users, a user's business roles and switching the current one. */
class BizRoleTest {

    /**
     * Builds on RoleData.seed() with two user types and two enabled business roles: 500 for type 1
     * and 501 for type 2. fusertype holds user-type ids wrapped in commas, so ',1,' means type 1.
     */
    @BeforeEach
    void seed() {
        RoleData.seed();
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (1, '1', 'Staff'), (2, '2', 'Partner')");
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname, fusertype, fenable) VALUES (500, 'BR1', 'Buyers', ',1,', '1'), (501, 'BR2', 'Partners', ',2,', '1')");
        sql("INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('5001', 500, 'zh_CN', 'Buyers'), ('5011', 501, 'zh_CN', 'Partners')");
        // Only role 500 gets a common role (r1) and an org row (200, without sub-orgs). Role 501
        // has neither.
        sql("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid, fenable) VALUES (1, 500, 'r1', '1')");
        sql("INSERT INTO t_perm_bizroleorg (fentryid, fid, forgid, fisincludesuborg, fdimtype) VALUES (1, 500, 200, '0', 'bos_org')");
    }

    /**
     * params alternate key and value. For example, open("x", "id", 500L, "FromList", "true") sets
     * id=500L and FromList="true". An odd-length array fails at params[i + 1], and a non-String
     * key fails the cast.
     */
    private static AbstractFormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Forms.open(p, null);
    }

    /**
     * Both list forms are expected to show a single row, and the busirole list must show role 500
     * rather than 501.
     */
    @Test
    void theBusinessRoleListsShowTheRolesOfTheUsersTypes() {
        ListView busiRoles = Forms.openList("perm_busirole", null);
        ListView bizRoles = Forms.openList("perm_bizrole", null);

        assertEquals(1, busiRoles.getRows().size(), busiRoles.getMessages().toString());
        assertEquals(500L, busiRoles.getRows().get(0).getPkValue());
        assertEquals(1, bizRoles.getRows().size(), bizRoles.getMessages().toString());
    }

    @Test
    void assigningAUserToTheBusinessRoleGivesHimItsCommonRolesPermission() {
        // from the console: the role's id, a JSON number, is the Long the form takes
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The PrintStream autoflushes into out in UTF-8, so the console transcript is complete
        // when it is used as the failure text.
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        // The commands run in order. The form must be open before its userf7 field can be set, and
        // save comes last.
        for (String line : new String[] {"open perm_bizroleassignuser {\"id\":500,\"FromList\":\"true\"}", "set userf7 1001", "item maintoolbar save"}) {
            console.run(line);
        }

        // The value is read as Number and compared via longValue, so the column's JDBC numeric
        // type does not matter.
        assertEquals(500L, ((Number) one("SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = 1001")).longValue(), out.toString());
        // User 1001 is expected to pass the check once business role 500, which carries common
        // role r1, is assigned.
        assertEquals(1, RoleData.check(1001L));
    }

    @Test
    void reassigningTheUsersLeavesTheStayingUsersRowAsItWas() {
        // Users 1002 and 1003 already hold role 500 under assignment row ids 7 and 8. Grid row 0
        // is deleted and 1001 is added.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (1002, 'u2', 'Li', '1', '1'), (1003, 'u3', 'Wang', '1', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1002, 'li'), (1003, 'wang')");
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (7, 1002, 500), (8, 1003, 500)");
        AbstractFormView view = open("perm_bizroleassignuser", "id", 500L, "FromList", "true");
        ((kd.bos.form.control.EntryGrid) view.getControl("user_entry")).entryRowClick(0);
        view.invokeOperation("deleteentry");
        view.getModel().setValue("userf7", new Object[] {1001L});

        view.itemClick("maintoolbar", "save");

        // The query prefixes '8:' only on the row whose fid is still 8, ordered by user.
        // "1001,8:1003" therefore means 1002 is gone, 1001 was added, and 1003's row was left in
        // place rather than deleted and re-inserted.
        assertEquals("1001,8:1003", one("SELECT LISTAGG(CASE WHEN fid = 8 THEN '8:' ELSE '' END || fuserid, ',') WITHIN GROUP (ORDER BY fuserid) FROM t_perm_userbizrole"),
                view.getMessages().toString());
    }

    @Test
    void aRowLoadedWhenThePageOpenedIsDroppedByTheSecondSaveOfThePage() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (1002, 'u2', 'Li', '1', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1002, 'li')");
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (7, 1002, 500)");
        // 1002's row is loaded when the page opens. The first save adds 1001, and then row 0,
        // expected to be 1002's row, is deleted and saved again on the same page.
        AbstractFormView view = open("perm_bizroleassignuser", "id", 500L, "FromList", "true");
        view.getModel().setValue("userf7", new Object[] {1001L});
        view.itemClick("maintoolbar", "save");

        ((kd.bos.form.control.EntryGrid) view.getControl("user_entry")).entryRowClick(0);
        view.invokeOperation("deleteentry");
        view.itemClick("maintoolbar", "save");

        // A single remaining row is expected, so the unordered LISTAGG is unambiguous.
        assertEquals("1001", one("SELECT LISTAGG(fuserid, ',') FROM t_perm_userbizrole WHERE fbizroleid = 500"), view.getMessages().toString());
    }

    @Test
    void withValidityPeriodsOnAnAssignmentEndingBeforeItStartsIsRefused() {
        // Switches on validity periods by rewriting system parameter p1's JSON data.
        sql("UPDATE t_bas_sysparameter SET fdata = '{\"enablepermvalidatetime\":\"true\"}' WHERE fid = 'p1'");
        AbstractFormView view = open("perm_bizroleassignuser", "id", 500L, "FromList", "true");
        view.getModel().setValue("userf7", new Object[] {1001L});
        // Row index 0 is the entry row created for the picked user 1001.
        view.getModel().setValue("starttime", java.sql.Date.valueOf("2026-01-01"), 0);
        view.getModel().setValue("endtime", java.sql.Date.valueOf("2025-01-01"), 0);

        view.itemClick("maintoolbar", "save");
        // The save must be refused with a message containing the expected text, and no assignment
        // row may be written.
        assertTrue(view.getMessages().toString().contains("不合法"), view.getMessages().toString());
        assertNull(one("SELECT fid FROM t_perm_userbizrole"));

        // Moving the end date after the start lets the second save on the same page succeed. The
        // date 2027-01-01 is stored as the timestamp 2027-01-01 00:00:00.
        view.getModel().setValue("endtime", java.sql.Date.valueOf("2027-01-01"), 0);
        view.itemClick("maintoolbar", "save");
        assertEquals(java.sql.Timestamp.valueOf("2027-01-01 00:00:00"), one("SELECT fendtime FROM t_perm_userbizrole WHERE fuserid = 1001"));
    }

    @Test
    void aBusinessRoleWithoutCommonRolesIsNotSaved() {
        // A null primary key with the list as parent opens a new role. Because no common role is
        // set, the save must be blocked with a message naming common roles.
        ListView list = Forms.openList("perm_busirole", null);
        AbstractFormView view = Forms.open("perm_busirole", null, list);
        view.getModel().setValue("number", "BR3");
        view.getModel().setValue("name", "Sellers");
        view.getModel().setValue("usertype", ",1,");

        view.invokeOperation("save");

        assertNull(one("SELECT fid FROM t_perm_bizrole WHERE fnumber = 'BR3'"));
        assertTrue(view.getMessages().toString().contains("通用角色"), view.getMessages().toString());
    }

    @Test
    void anOrgRowsNameColumnHoldsTheRowsOrgOnOpeningAndAfterTheOrgIsChanged() {
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (210, 'WEST', 'West')");
        // Opens the existing role 500, whose org row holds org 200, expected to display as East.
        AbstractFormView view = Forms.open("perm_busirole", 500L, Forms.openList("perm_busirole", null));
        assertEquals("East", view.getModel().getEntryEntity("org_entry").get(0).getDynamicObject("dim_name").getString("name"), view.getMessages().toString());

        // Setting row 0's org to 210 must refresh the row's dim_name object to West.
        view.getModel().setValue("dim_num", 210L, 0);

        assertEquals("West", view.getModel().getEntryEntity("org_entry").get(0).getDynamicObject("dim_name").getString("name"), view.getMessages().toString());
    }

    /** A new business role from the list (tblnew) with the common role r1 and the org 200. */
    private static AbstractFormView newBusinessRole() {
        // Takes the first shown form, which is the one tblnew opened on this fresh list.
        ListView list = Forms.openList("perm_busirole", null);
        list.itemClick("toolbarap", "tblnew");
        return fill(list.getShownForms().get(0));
    }

    /**
     * The F7 fields take arrays of ids, a String for role r1 and a Long for org 200. The same view
     * is returned so calls can chain.
     */
    private static AbstractFormView fill(AbstractFormView view) {
        view.getModel().setValue("number", "BR3");
        view.getModel().setValue("name", "Sellers");
        view.getModel().setValue("usertype", ",1,");
        view.getModel().setValue("rolef7", new Object[] {"r1"});
        view.getModel().setValue("orgf7", new Object[] {200L});
        return view;
    }

    @Test
    void aNewBusinessRoleIsSavedWithItsCommonRolesAndOrgs() {
        AbstractFormView view = newBusinessRole();

        // fill never sets fenable, so the check that fenable is '1' shows the save enables the new
        // role itself.
        view.invokeOperation("save");

        // The new role's id is looked up by number and then bound as the ? parameter of the
        // following queries.
        Object id = one("SELECT fid FROM t_perm_bizrole WHERE fnumber = 'BR3'");
        assertEquals("r1", one("SELECT froleid FROM t_perm_bizrolecomrole WHERE fid = ? AND fenable = '1'", id), view.getMessages().toString());
        assertEquals(200L, ((Number) one("SELECT forgid FROM t_perm_bizroleorg WHERE fid = ?", id)).longValue());
        assertEquals("1", one("SELECT fenable FROM t_perm_bizrole WHERE fid = ?", id));
    }

    @Test
    void aNewRoleFromTheBizRoleListIsSavedByTheBusinessRoleForm() {
        ListView list = Forms.openList("perm_bizrole", null);
        // Here the role is created through the perm_bizrole list's new operation, not its toolbar,
        // and saved in the form that operation opens.
        list.invokeOperation("new");
        AbstractFormView view = fill(list.getShownForms().get(0));

        view.invokeOperation("save");
        assertEquals("r1", one("SELECT c.froleid FROM t_perm_bizrolecomrole c JOIN t_perm_bizrole r ON r.fid = c.fid WHERE r.fnumber = 'BR3'"), view.getMessages().toString());
    }

    @Test
    void aCopyFromTheBizRoleListClosedUnsavedClosesLikeNewData() {
        ListView list = Forms.openList("perm_bizrole", null);
        list.select(500L);
        // A copy of role 500 closed without saving is expected to close at once, without a pending
        // confirm.
        list.invokeOperation("copy");
        AbstractFormView copy = list.getShownForms().get(0);

        copy.close();

        assertTrue(copy.isClosed(), copy.getMessages().toString());
    }

    @Test
    void theCommonRoleTabsAddItemPicksRolesIntoTheEntry() {
        ListView list = Forms.openList("perm_busirole", null);
        list.itemClick("toolbarap", "tblnew");
        AbstractFormView view = list.getShownForms().get(0);
        // The tab-page item opens a role picker, taken as the last shown form, the most recently
        // opened.
        view.itemClick("tabcontrol", "tabpage_commonrole");
        ListView picker = (ListView) view.getShownForms().get(view.getShownForms().size() - 1);
        picker.select("r1");
        picker.click("btnok");

        // The picked role's primary key is expected as r1 in the first role_entry row.
        assertEquals("r1", view.getModel().getEntryEntity("role_entry").get(0).getDynamicObject("role_visible").getPkValue(), view.getMessages().toString());
    }

    @Test
    void aFunctionGrantedInTheBusinessRolesTreeIsSavedWithIt() {
        // appTree seeds the app tree. The tree is then expanded from cloud to app to entity by
        // node key, so the permission-item node exists to be clicked.
        RoleData.appTree();
        AbstractFormView view = newBusinessRole();
        ((kd.bos.form.container.Tab) view.getControl("tabcontrol")).activeTab("tabpage_permimpl");
        kd.bos.form.control.TreeView all = view.getControl("allfuncpermtree");
        RoleData.expand(all, "c1#cloud", "app1#app", "bos_user|bos_user@app1#entity");
        all.treeNodeClick(null, "fp1|47150e89000000ac@app1#permItem");

        // addfuncperm moves the clicked item into the granted set, and save stores it in
        // t_perm_bizroleperm under the entity and app.
        view.click("addfuncperm");
        view.invokeOperation("save");

        assertEquals("47150e89000000ac", one("SELECT p.fpermitemid FROM t_perm_bizroleperm p JOIN t_perm_bizrole r ON r.fid = p.fid "
                + "WHERE r.fnumber = 'BR3' AND p.fentitytypeid = 'bos_user' AND p.fbizappid = 'app1'"), view.getMessages().toString());
    }

    @Test
    void aFunctionForbiddenOnTheBusinessRoleIsRefusedToItsUsersDespiteItsCommonRole() {
        RoleData.appTree();
        // Row 0 of role_entry is enabled first, and then the same permission item is added on the
        // forbid tab.
        AbstractFormView view = newBusinessRole();
        ((kd.bos.form.control.EntryGrid) view.getControl("role_entry")).entryRowClick(0);
        view.getModel().setValue("isenable_visible", true, 0);
        ((kd.bos.form.container.Tab) view.getControl("tabcontrol")).activeTab("tabpage_permdisable");
        kd.bos.form.control.TreeView all = view.getControl("allfuncpermtreeforbiden");
        RoleData.expand(all, "c1#cloud", "app1#app", "bos_user|bos_user@app1#entity");
        all.treeNodeClick(null, "fp1|47150e89000000ac@app1#permItem");
        view.click("addfuncpermforbid");
        view.invokeOperation("save");

        // The new role's id is passed as returned by one(...), with no conversion.
        AbstractFormView assign = open("perm_bizroleassignuser", "id", one("SELECT fid FROM t_perm_bizrole WHERE fnumber = 'BR3'"), "FromList", "true");
        assign.getModel().setValue("userf7", new Object[] {1001L});
        assign.itemClick("maintoolbar", "save");

        // One forbidden row is stored, the assignment exists, and check gives 0 even though common
        // role r1 grants the item, so the forbid wins.
        assertEquals(1, ((Number) one("SELECT COUNT(*) FROM t_perm_bizroledisperm")).intValue(), view.getMessages().toString());
        assertEquals(one("SELECT fid FROM t_perm_bizrole WHERE fnumber = 'BR3'"), one("SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = 1001"));
        assertEquals(0, RoleData.check(1001L), assign.getMessages().toString());
    }

    @Test
    void aUsersBusinessRolePageSavesTheRolesPickedForHim() {
        AbstractFormView page = bizRolePageOfUser1001();
        // Nothing may be shown on opening. The page must not reopen itself.
        assertTrue(page.getShownForms().isEmpty(), "the page opened itself again");

        addBizRole500(page);
        // Business role 500 is picked into the page and saved for user 1001.
        page.itemClick("maintoolbar", "baritem_save");

        assertEquals(500L, ((Number) one("SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = 1001")).longValue(), page.getMessages().toString());
    }

    @Test
    void aUsersBusinessRolePageWithARowsRoleChangedAsksBeforeClosing() {
        AbstractFormView page = bizRolePageOfUser1001();
        addBizRole500(page);
        // Row 0's role is changed to 501 after 500 was picked, which makes the page dirty.
        page.getModel().setValue("bizrole", 501L, 0);

        page.close();

        assertFalse(page.isClosed());
        // close() must leave the page open and post a confirm whose text starts with "confirm:".
        assertTrue(page.getMessages().toString().contains("confirm: 数据已经改变"), page.getMessages().toString());
    }

    @Test
    void aChangedBusinessRolePageKeepsItsUserLockedOnNoAndFreesItOnYes() {
        AbstractFormView page = bizRolePageOfUser1001();
        addBizRole500(page);
        page.getModel().setValue("bizrole", 501L, 0);

        page.close();
        // Answering No keeps the page open. A second page opened for the same user is expected to
        // come up in VIEW status.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.No);
        assertEquals(kd.bos.bill.OperationStatus.VIEW, bizRolePageOfUser1001().getFormShowParameter().getStatus(), "another page edits the user");

        // Closing again raises a new confirm, and Yes closes the page. After that, a new page for
        // user 1001 is expected in EDIT status.
        page.close();
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(page.isClosed(), page.getMessages().toString());
        assertEquals(kd.bos.bill.OperationStatus.EDIT, bizRolePageOfUser1001().getFormShowParameter().getStatus(), "the user stays locked");
    }

    @Test
    void aChangedAssignPageClosesOnYesAndItsListHearsIt() {
        ListView list = Forms.openList("perm_bizrole", null);
        list.select(500L);
        list.itemClick("toolbarap", "tblassignuser");
        AbstractFormView assign = list.getShownForms().get(0);
        assign.getModel().setValue("userf7", new Object[] {1001L});
        // The list's actions are cleared after setup, so the later updateView check can only come
        // from the assign page closing.
        list.getActions().clear();

        assign.close();
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);

        assertTrue(assign.isClosed(), assign.getMessages().toString());
        // Yes must both close the page and leave no unanswered confirm in the static queue.
        assertTrue(AbstractFormView.PENDING_CONFIRMS.isEmpty(), assign.getMessages().toString());
        assertTrue(list.getActions().contains("updateView"), list.getActions().toString());
    }

    @Test
    void closingTheSwitchFormAfterOkMakesTheSelectedRoleTheCurrentOne() {
        // User 1 gets both roles, so the switch list has two rows to choose from.
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 1, 500), (2, 1, 501)");
        AbstractFormView view = open("perm_switchbizrole");
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(501L));
        list.clickRows(rows);

        // OK followed by close makes 501 the selected role. The cache returns it as the String
        // "501", while the return data map holds the Long 501L.
        view.click("btnok");
        view.close();

        assertTrue(view.isClosed());
        assertEquals("501", UserBizRoleCache.getSelBizRole(1L));
        assertEquals(501L, ((java.util.Map<?, ?>) view.getReturnData()).get("bizRoleId"));
    }

    @Test
    void theClickedRowIsTheOneSetAsDefault() {
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 1, 500), (2, 1, 501)");
        AbstractFormView view = open("perm_switchbizrole");
        ((BillList) view.getControl("billlistap")).pick(true, 501L);

        view.click("btnsetdefault");
        view.close();

        // Concatenation gives "user:role", so "1:501" means a single default row for user 1 with
        // role 501.
        assertEquals("1:501", one("SELECT fuserid || ':' || fbizroleid FROM t_perm_userdefbizrole"));
    }

    /** User 1001's business-role page, opened from the user list. */
    private static AbstractFormView bizRolePageOfUser1001() {
        // Selecting user 1001 in the user tree list and clicking btn_assign_bizrole opens the
        // user's page as the list's first shown form.
        ListView users = Forms.openList("bos_usergroup_treelist", null);
        users.select(1001L);
        users.itemClick("toolbarap", "btn_assign_bizrole");
        return users.getShownForms().get(0);
    }

    /** Business role 500 picked into the page. */
    private static void addBizRole500(AbstractFormView page) {
        // add_bizrole opens a role picker as the page's first shown form. The page is expected to
        // show nothing before this.
        page.itemClick("bizroletoolbar", "add_bizrole");
        ListView picker = (ListView) page.getShownForms().get(0);
        picker.select(500L);
        picker.click("btnok");
    }
}
