/*
 * Drives the role list and the two role edit forms through the test host against the data RoleData
 * seeds, then checks the result in the database or through the permission service. Most tests open
 * forms with Forms, set model values, expand trees with RoleData.expand, click controls or invoke
 * operations, and read rows back with RoleData.one. The helpers newRole, assignSavedRole,
 * dataPermOpened and fieldTabOpened build shared starting states. Tree node ids such as "c1#cloud"
 * and "app1#app" exist only after RoleData.appTree has run. Assertion messages carry the view's
 * messages, so a failed save shows the reason the form gave.
 */
package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The role list (RoleListPlugin) and the role edit forms perm_role (RoleEditNewPlugin) and perm_role_edit (RoleEditPlugin). */
class RoleEditTest {

    @BeforeEach
    void seed() {
        RoleData.seed();
        // Adds user type 1, which newRole writes as ",1," into the role's type field and the
        // data-permission tests write into ftype.
        RoleData.sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (1, '1', 'Staff')");
    }

    /**
     * Builds an unsaved role numbered R2 named Buyer, opened as from the list. The user-type field
     * is named differently on the two forms: callers pass roletype for perm_role and type for
     * perm_role_edit. The value ",1," wraps the user-type ids in commas, the same shape as ',1,2,'
     * in t_perm_role.ftype.
     */
    private static AbstractFormView newRole(String formId, String typeField) {
        // Opening the list first makes it the edit form's parent, as when the form is reached from
        // the list.
        ListView list = Forms.openList("perm_role", null);
        AbstractFormView view = Forms.open(formId, null, list);
        view.getModel().setValue("number", "R2");
        view.getModel().setValue("name", "Buyer");
        view.getModel().setValue(typeField, ",1,");
        return view;
    }

    @Test
    void theDataPermissionTreeExpandsOnBothRoleForms() {
        // The cloud node c1 and the app's cloud link come from appTree; without them the tree has
        // no "c1#cloud" node to expand.
        RoleData.appTree();
        for (String formId : new String[] {"perm_role", "perm_role_edit"}) {
            kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
            param.setFormId(formId);
            param.setPkId("perm_role".equals(formId) ? "r1" : null); // the old form takes the role as its custom id
            param.setCustomParam("id", "r1");
            // Opening with the show parameter lets perm_role take r1 as its pk while
            // perm_role_edit gets r1 only from the "id" custom parameter.
            TreeView data = Forms.open(param, null).getControl("tree_dataperm");
            // Expanding the cloud loads its children, so the app node appears only if the form
            // found the role's apps. The form id is the assertion message, which names the form
            // that failed.
            RoleData.expand(data, "c1#cloud");
            assertTrue(data.getNodes().containsKey("app1#app"), formId);
        }
    }

    @Test
    void aRoleOpenedFromTheConsoleStartOpensAsFromItsList() {
        // its parent is the home view, which has a show parameter as every view has
        assertTrue(kd.bos.permission.cache.PermTestData.console("open perm_role r1").startsWith("form perm_role (EDIT)\n  fields {\"id\":\"r1\""));
    }

    @Test
    void aRoleOpenedFromItsListsLinkIsSavedWithItsUserTypesAndGroup() {
        // The role is given two user types, a group and the org dimension, so the save can be
        // checked for keeping values the edit did not touch.
        RoleData.appTree();
        RoleData.sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (2, '2', 'Partner')");
        RoleData.sql("INSERT INTO t_perm_rolegroup (fid, fnumber, fname) VALUES ('g2', 'G2', 'Cashiers')");
        RoleData.sql("UPDATE t_perm_role SET fdimtype = 'DIM_ORG', ftype = ',1,2,', fgroupid = 'g2'");
        ListView list = Forms.openList("perm_role", null);
        list.hyperLinkClick("number", "r1");
        // The hyperlink shows r1's edit form as the list's first shown form.
        AbstractFormView view = list.getShownForms().get(0);

        view.getModel().setValue("name", "Head viewer");
        // Only the name changes before saving; ftype and fgroupid must come back exactly as
        // seeded.
        view.invokeOperation("save");

        // The query joins three columns with spaces: "Head viewer" + " " + ",1,2," + " " + "g2"
        // gives "Head viewer ,1,2, g2".
        assertEquals("Head viewer ,1,2, g2", one("SELECT fname || ' ' || ftype || ' ' || fgroupid FROM t_perm_role WHERE fid = 'r1'"), view.getMessages().toString());
    }

    @Test
    void aRoleDeletedFromTheNewFormIsGoneAndLogged() {
        AbstractFormView view = Forms.open("perm_role", "r1", Forms.openList("perm_role", null));

        // The toolbar delete raises a confirmation box that the next line answers.
        view.itemClick("tbmain", "bar_delete");
        // Replies Yes to the pending confirmation so the delete goes on.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);

        assertNull(one("SELECT fid FROM t_perm_role WHERE fid = 'r1'"), view.getMessages().toString());
        // String.valueOf turns a missing log row into "null", so the assertion fails instead of
        // throwing. The log text must name the deleted role, Viewer.
        assertTrue(String.valueOf(one("SELECT fopdescription FROM t_host_applog")).contains("Viewer"));
    }

    @Test
    void aRoleWithoutUserTypeIsNotSaved() {
        AbstractFormView view = newRole("perm_role", "roletype");
        // newRole set the user type; clearing it leaves the role without any.
        view.getModel().setValue("roletype", null);

        view.invokeOperation("save");

        assertNull(one("SELECT fid FROM t_perm_role WHERE fnumber = 'R2'"));
        // The save must be refused: no R2 row exists and the messages hold the required-field
        // text.
        assertTrue(view.getMessages().toString().contains("适用用户类型"), view.getMessages().toString());
    }

    /** The role's id and its user 1001 at org 200, as the assign form writes it. */
    private static String assignSavedRole() {
        // The role is found by its number R2, so the caller must have saved a role built by
        // newRole.
        String roleId = (String) one("SELECT fid FROM t_perm_role WHERE fnumber = 'R2'");
        // Binds user 1001 to the role at org 200 in the org dimension without sub-orgs ('0').
        RoleData.sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES ('ur1', 1001, ?, 200, 'bos_org', '0')", roleId);
        return roleId;
    }

    @Test
    void aFunctionPickedInTheTreeIsGrantedByTheSavedRole() {
        RoleData.appTree();
        AbstractFormView view = newRole("perm_role", "roletype");
        TreeView all = view.getControl("tree_allfunctionperm");
        // Each level must be loaded before its child can be expanded: cloud, then app, then the
        // bos_user entity.
        RoleData.expand(all, "c1#cloud", "app1#app", "bos_user|bos_user@app1#entity");
        // Selecting the seeded permission item; btn_addnode then moves the selection into the
        // role's granted functions.
        all.treeNodeClick(null, "fp1|47150e89000000ac@app1#permItem");

        view.click("btn_addnode");
        // Saves through the toolbar item, not invokeOperation.
        view.itemClick("tbmain", "bar_save");

        String roleId = assignSavedRole();
        assertEquals("47150e89000000ac", one("SELECT d.fpermitemid FROM t_perm_rolepermdetial d JOIN t_perm_roleperm p ON p.fid = d.fid WHERE p.froleid = ?", roleId),
                view.getMessages().toString());
        // The seed assigns r1 to nobody, so user 1001 passes the check (1) only through the newly
        // saved role.
        assertEquals(1, RoleData.check(1001L));
    }

    @Test
    void aFieldChosenForTheRoleIsSavedAsNotToBeQueried() {
        AbstractFormView view = fieldTabOpened("perm_role", "roletype");
        // fieldTabOpened leaves the entity's field list as the first shown form; its phone row has
        // pk "phone||phone".
        ListView fields = (ListView) view.getShownForms().get(0);
        fields.select("phone||phone");
        fields.click("btnok");
        view.getModel().setValue("fieldperm_not_allow_query", false, 0);
        view.getModel().setValue("fieldperm_not_allow_query", true, 0); // ticked again: rows found by their seq
        view.invokeOperation("save");

        // The saved detail row for field phone on bos_user, reached through the role R2, must
        // carry control mode "10".
        assertEquals("10", one("SELECT d.fcontrolmode FROM t_perm_fieldpermdetail d JOIN t_perm_rolefieldperm r ON r.ffieldpermid = d.fid "
                + "JOIN t_perm_role p ON p.fid = r.froleid WHERE p.fnumber = 'R2' AND d.ffieldname = 'phone' AND d.fentitytypeid = 'bos_user'"),
                view.getMessages().toString());
    }

    @Test
    void theOlderFormsFieldTabItemOpensTheEntitysFields() {
        // Same setup as above on the older form, whose user-type field is named type.
        AbstractFormView view = fieldTabOpened("perm_role_edit", "type");
        ListView fields = (ListView) view.getShownForms().get(0);
        assertTrue(fields.getRows().stream().anyMatch(r -> "phone||phone".equals(r.getPkValue())), view.getMessages().toString());
    }

    @Test
    void aDataRuleSetOnTheRoleBecomesItsUsersFilter() {
        RoleData.appTree();
        // Seeds t_perm_olddataruleenable with fenable '0' before the rule is picked on the role.
        RoleData.sql("INSERT INTO t_perm_olddataruleenable (fid, fenable) VALUES (1, '0')");
        // Rule 700 keeps bos_user rows whose number starts with "z".
        RoleData.sql("INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, fisdetail, frule) VALUES (700, 'DR1', 'Starts with z', 'app1', 'bos_user', '1', ?)",
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"z\"}]}]}");
        AbstractFormView view = newRole("perm_role", "roletype");
        TreeView rules = view.getControl("tree_datarule");
        RoleData.expand(rules, "c1#cloud", "app1#app");
        // Focusing the entity node makes the data-rule rows added next belong to bos_user.
        rules.treeNodeClick(null, "bos_user|bos_user@app1#entity");

        view.invokeOperation("newentry_datarule");
        // Row 0 is the entry just added; it gets the seeded permission item and rule 700.
        view.getModel().setValue("permitem", "47150e89000000ac", 0);
        view.getModel().setValue("datarule", 700L, 0);
        view.invokeOperation("save");

        assignSavedRole();
        // The filter is asked for at org 200, the org of the assignment assignSavedRole writes.
        RequestContext.get().setOrgId(200L);
        // User z1 is added after the save, so the rule alone picks it out.
        RoleData.sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (1002, 'z1', 'Zhao', '1')");
        QFilter filter = (QFilter) kd.bos.host.Services.invoke(kd.bos.host.Services.get("PermissionService"), "getDataRule",
                new Object[] {1001L, "app1", "bos_user", "47150e89000000ac"});
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "number", new QFilter[] {filter});
        // Of the users numbered admin, u1 and z1, only z1 starts with "z", so exactly one user is
        // loaded.
        assertEquals(1, users.length, view.getMessages() + " " + filter);
        assertEquals("z1", users[0].getString("number"));
    }

    @Test
    void aDataRuleQuickAddedOnARowIsForTheFocusedEntityAndFillsTheRow() {
        RoleData.appTree();
        AbstractFormView view = newRole("perm_role", "roletype");
        TreeView rules = view.getControl("tree_datarule");
        RoleData.expand(rules, "c1#cloud", "app1#app");
        rules.treeNodeClick(null, "bos_user|bos_user@app1#entity");
        // Adds an empty data-rule row for the focused entity; quickAddNew then fills it.
        view.invokeOperation("newentry_datarule");

        ((kd.bos.form.field.BasedataEdit) view.getControl("datarule")).quickAddNew();
        // The quick-add opens the rule form as the newest shown form.
        AbstractFormView rule = view.getShownForms().get(view.getShownForms().size() - 1);
        // The rule form's entity is preset to the focused bos_user and locked.
        assertEquals("bos_user", ((DynamicObject) rule.getModel().getValue("entity")).getPkValue(), view.getActions().toString());
        assertTrue(rule.getDisabled().contains("entity"));
        rule.getModel().setValue("number", "DR2");
        ((kd.bos.form.control.FilterGrid) rule.getControl("filtergridap")).SetValue(com.alibaba.fastjson.JSON.parseObject(
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"z1\"}]}]}", kd.bos.entity.filter.FilterCondition.class));
        // Saving and closing the rule form must hand the new rule back into row 0 of the role.
        rule.click("btnsave");
        rule.close();

        // Row 0 must now point at the rule just saved as DR2.
        assertEquals(one("SELECT fid FROM t_perm_datarule WHERE fnumber = 'DR2'"), ((DynamicObject) view.getModel().getValue("datarule", 0)).getPkValue());
    }

    @Test
    void aDataPermissionSavedOnTheRoleIsLoadedWhenTheRoleOpensAgain() {
        RoleData.appTree();
        // Gives r1 the org dimension and user type 1 before its data permission is edited.
        RoleData.sql("UPDATE t_perm_role SET fdimtype = 'DIM_ORG', ftype = ',1,'");
        AbstractFormView view = dataPermOpened("perm_role");
        ((kd.bos.form.control.FilterGrid) view.getControl("filtergrid_dataperm")).SetValue(com.alibaba.fastjson.JSON.parseObject(
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"u\"}]}]}", kd.bos.entity.filter.FilterCondition.class));
        ((TreeView) view.getControl("tree_dataperm")).treeNodeClick(null, "c1#cloud"); // the focus moved on keeps the condition
        // Saved and closed, then reopened on both forms so each form's load of the stored
        // condition is checked.
        view.invokeOperation("save");
        view.close();

        for (String formId : new String[] {"perm_role", "perm_role_edit"}) {
            kd.bos.form.control.FilterGrid grid = dataPermOpened(formId).getControl("filtergrid_dataperm");
            // Reads the first row of the loaded condition and its first value; "u" is the prefix
            // set before the save.
            assertEquals("u", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0).getValue(), formId);
        }
    }

    @Test
    void aDataPermissionSavedOnTheOlderFormIsLoadedOnTheNewForm() {
        RoleData.appTree();
        RoleData.sql("UPDATE t_perm_role SET fdimtype = 'DIM_ORG', ftype = ',1,'");
        AbstractFormView view = dataPermOpened("perm_role_edit");
        ((kd.bos.form.control.FilterGrid) view.getControl("filtergrid_dataperm")).SetValue(com.alibaba.fastjson.JSON.parseObject(
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"u\"}]}]}", kd.bos.entity.filter.FilterCondition.class));
        ((TreeView) view.getControl("tree_dataperm")).treeNodeClick(null, "c1#cloud");
        // The older form saves through its own toolbar item, baritem_save.
        view.itemClick("tbmain", "baritem_save");

        kd.bos.form.control.FilterGrid grid = dataPermOpened("perm_role").getControl("filtergrid_dataperm");
        // The newer form must read back the condition the older form saved.
        assertEquals("u", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0).getValue(), view.getMessages().toString());
    }

    /** Role r1 opened from the list on the given form, its data-permission tree's user entity clicked. */
    private static AbstractFormView dataPermOpened(String formId) {
        // The parameter is used only by perm_role_edit; perm_role is opened with pk r1 under a
        // fresh list.
        kd.bos.form.FormShowParameter param = new kd.bos.base.BaseShowParameter();
        param.setFormId(formId);
        param.setCustomParam("id", "r1"); // the older form takes the role as its parameter
        AbstractFormView view = "perm_role".equals(formId) ? Forms.open(formId, "r1", Forms.openList("perm_role", null)) : Forms.open(param, null);
        TreeView data = view.getControl("tree_dataperm");
        // The cloud and app are expanded so the entity node exists before it is clicked.
        RoleData.expand(data, "c1#cloud", "app1#app");
        data.treeNodeClick(null, "bos_user|bos_user@app1#entity");
        return view;
    }

    @Test
    void aRoleCopiedFromTheListKeepsTheFunctionsOfItsSource() {
        RoleData.appTree();
        // Gives r1 the dimension and user type that the copy carries along with its functions.
        RoleData.sql("UPDATE t_perm_role SET fdimtype = 'DIM_ORG', ftype = ',1,'");
        ListView list = Forms.openList("perm_role", null);
        list.select("r1");

        // The copy operation on the selected r1 shows a new edit form as the list's first shown
        // form.
        list.invokeOperation("copy");
        AbstractFormView copy = list.getShownForms().get(0);
        // The copy gets its own number R9, which the query below uses to find it.
        copy.getModel().setValue("number", "R9");
        copy.invokeOperation("save");

        // The copy must hold the same permission item as r1's seeded detail row.
        assertEquals("47150e89000000ac", one("SELECT d.fpermitemid FROM t_perm_rolepermdetial d JOIN t_perm_roleperm p ON p.fid = d.fid "
                + "JOIN t_perm_role r ON r.fid = p.froleid WHERE r.fnumber = 'R9'"), copy.getMessages().toString());
    }

    @Test
    void theOldEditFormSavesTheFunctionsPickedInItsTree() {
        RoleData.appTree();
        // Same steps as the newer form's function test, on perm_role_edit with its type field.
        AbstractFormView view = newRole("perm_role_edit", "type");
        TreeView all = view.getControl("tree_allfunctionperm");
        RoleData.expand(all, "c1#cloud", "app1#app", "bos_user|bos_user@app1#entity");
        all.treeNodeClick(null, "fp1|47150e89000000ac@app1#permItem");
        view.click("btn_addnode");

        // The older form saves through baritem_save.
        view.itemClick("tbmain", "baritem_save");

        assertEquals("47150e89000000ac", one("SELECT d.fpermitemid FROM t_perm_rolepermdetial d JOIN t_perm_roleperm p ON p.fid = d.fid "
                + "JOIN t_perm_role r ON r.fid = p.froleid WHERE r.fnumber = 'R2'"), view.getMessages().toString());
    }

    /** A new role of the form with a user-entity function granted, its field tab's item clicked on that entity. */
    private static AbstractFormView fieldTabOpened(String formId, String typeField) {
        // Runs appTree itself, so callers need not.
        RoleData.appTree();
        AbstractFormView view = newRole(formId, typeField);
        TreeView all = view.getControl("tree_allfunctionperm");
        RoleData.expand(all, "c1#cloud", "app1#app", "bos_user|bos_user@app1#entity");
        all.treeNodeClick(null, "fp1|47150e89000000ac@app1#permItem");
        // A function on bos_user is granted first, then the field tree's entity node is focused.
        view.click("btn_addnode");
        ((TreeView) view.getControl("tree_fieldperm")).treeNodeClick(null, "bos_user|bos_user@app1#entity");
        // Clicking the field tab page opens the focused entity's field list as the view's first
        // shown form.
        view.itemClick("tabap", "tabpage_fieldperm");
        return view;
    }
}
