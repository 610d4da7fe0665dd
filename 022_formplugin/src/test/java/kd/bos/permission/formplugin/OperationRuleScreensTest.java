/*
 * Drives the operation-rule screens end to end through the test host. Each test seeds permission,
 * org and metadata tables with literal SQL, opens a form, acts on it as a user would, and then
 * checks the messages, the model values or the rows written back. The console tests share two
 * helpers. openConsoleOnUsers makes user 1 a super user and walks the tree down to the users'
 * entity. ruleFilter asks the permission service which filter user 2001 gets on that entity's
 * disable operation. The sub-form tests skip the console and open each editor directly on rule
 * object 30 from the seed.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** The operation rules' console and sub-forms: rules, their directors, excepted users and roles, the orgs a rule object applies to. */
class OperationRuleScreensTest {

    /**
     * Runs before every test. The sub-form tests open rule object 30 and its one org row (org 100,
     * sub-orgs off) through CustParam_OperationRuleObjId, and orgs 100 and 200 are the ones they
     * pick.
     */
    @BeforeEach
    void seed() {
        // The reset runs before the inserts, so the seed rows are written after it and are not
        // undone by it.
        Host.reset();
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'G', 'Group')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'S', 'Shop')");
        sql("INSERT INTO t_perm_operationruleobj (fid, fentitytypeid, foperationkey) VALUES (30, 'bd_material', 'audit')");
        // The sub-org flag is stored as the string '0', which is the form the orgs test reads back
        // with getString.
        sql("INSERT INTO t_perm_opruleobjorg (fentryid, fid, fseq, forgid, fisincludesuborg) VALUES (1, 30, 0, 100, '0')");
    }

    static void sql(String s) {
        // Executes one literal statement on the base route with no bound parameters, so every
        // value must be written into the SQL text.
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    /** A super user, an app with the users' entity in the design-time metadata, and the console on that entity. */
    static AbstractFormView openConsoleOnUsers() {
        // Users 1 and 2001 both exist. User 1 becomes the super user and the request user, so the
        // console opens with full rights. User 2001 stays the ordinary user whose filter
        // ruleFilter asks for.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (1, 'admin', 'Admin'), (2001, 'u2', 'Bob')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        // The users' entity is tied to app a1, which sits under cloud c1 through its fbizcloudid.
        // The localized rows of the app and the cloud supply the names the tree shows.
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_billtpl', 'bos_billtpl', 'Bill template', ''), ('bos_user', 'bos_user', 'Users', 'a1')");
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'SYS', 'System cloud')");
        sql("INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1l', 'c1', 'zh_CN', 'System cloud')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('a1', 'base', 'Base', 'c1')");
        sql("INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1l', 'a1', 'zh_CN', 'Base')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fmodeltype) VALUES ('bos_user', 'bos_user', 'Users', 'BaseFormModel')");
        sql("INSERT INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) VALUES ('ba1', 'bos_user', 'a1')");
        kd.bos.context.RequestContext.get().setUserId("1");
        AbstractFormView console = Forms.open("perm_operationruleassign", null, null);
        kd.bos.form.control.TreeView tree = console.getControl("operationrule_tree");
        // Nodes are expanded in order (root, then cloud, then app), each call naming the parent
        // and the child id, before the entity node is clicked. That click fills the console's list
        // with the entity's rules, which later tests read at row 0.
        tree.queryTreeNodeChildren("root#FIRST", "c1#cloud");
        tree.queryTreeNodeChildren("c1#cloud", "a1#app");
        tree.treeNodeClick("a1#app", "bos_user|bos_user@a1#entity");
        return console;
    }

    static String ruleFilter() {
        // Calls getOperationRuleFilter by name for user 2001, app a1, entity bos_user and
        // operation disable. String.valueOf turns a null answer into the text null, which tests
        // compare against when no enabled rule applies.
        return String.valueOf(kd.bos.host.Services.invoke(kd.bos.host.Services.get("PermissionService"), "getOperationRuleFilter",
                new Object[] {2001L, "a1", "bos_user", "disable", null}));
    }

    @Test
    void aRuleIsSavedOnlyWithAFilter() {
        AbstractFormView console = openConsoleOnUsers();
        // The new button opens the rule form as the console's first shown form.
        console.itemClick("toolbarap", "baritem_new_operationrule");
        AbstractFormView rule = console.getShownForms().get(0);
        rule.getModel().setValue("name", "Only Bob");
        rule.getModel().setValue("operation_key", "disable");
        rule.getModel().setValue("operation_type", "disable");
        rule.itemClick("toolbarap", "btn_save");
        // The first save has no filter set, so it must be refused with the message asking for one.
        assertTrue(rule.getMessages().toString().contains("请选择一个过滤条件"), rule.getMessages().toString());

        ((kd.bos.form.control.FilterGrid) rule.getControl("rule")).SetValue(com.alibaba.fastjson.JSON.parseObject(
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"u2\"}]}]}", kd.bos.entity.filter.FilterCondition.class));
        // The form sets only the name, operation key and type. The app a1 and entity bos_user in
        // the saved row therefore come from the node clicked in the console.
        rule.itemClick("toolbarap", "btn_save");
        assertEquals("a1 bos_user disable", DB.query(DBRoute.base, "SELECT fbizappid, fentitytypeid, foperationkey FROM t_perm_operationrule", new Object[0],
                rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null), rule.getMessages().toString());
    }

    @Test
    void anEnabledRuleFiltersItsOperationExceptForExceptedUsers() {
        sql("INSERT INTO t_perm_operationrule (fid, fname, fbizappid, fentitytypeid, foperationkey, foperationtype, frule) VALUES (41, 'Only Bob', 'a1', 'bos_user', 'disable', 'disable', "
                + "'{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"u2\"}]}]}')");
        AbstractFormView console = openConsoleOnUsers();
        // Rule 41 exists only as a rule row. Until it is enabled no rule object carries it, so the
        // service answers nothing and the text is null.
        assertEquals("null", ruleFilter());
        // Enabling row 0 creates the rule object for rule 41 that the insert below finds by
        // foperationruleid. Seed object 30 has no rule id, so it is not matched.
        console.getModel().setValue("enable", true, 0);
        assertTrue(console.getMessages().toString().contains("启用成功"), console.getMessages().toString());
        // Once enabled, the stored filter row on number u2 comes back as SQL-like text.
        assertEquals("number = 'u2'", ruleFilter());

        sql("INSERT INTO t_perm_exceptuser (fid, fuserid, foperationruleobjid) SELECT 1, 2001, fid FROM t_perm_operationruleobj WHERE foperationruleid = 41");
        // Rule objects are cached, so after the direct insert the cache of that type is cleared.
        // With user 2001 excepted, the filter becomes the always-true 1 = 1.
        kd.bos.permission.cache.CacheMrg.clearCache(kd.bos.permission.cache.CacheMrg.getType4OperationRuleObj());
        assertEquals("1 = 1", ruleFilter());
    }

    /** Rules B (disabled) and C (enabled) on the users' entity, the console on it, and row 0 deleted. */
    static AbstractFormView deleteFirstRow(String bEnabled) {
        // bEnabled is written straight into fobjenabled of B's object 51, so callers pass '1' or
        // '0'. C's object 52 is enabled in every call.
        sql("INSERT INTO t_perm_operationrule (fid, fname, fbizappid, fentitytypeid, foperationkey, foperationtype, frule) VALUES "
                + "(41, 'B', 'a1', 'bos_user', 'disable', 'disable', '{\"filterRow\":[]}'), (42, 'C', 'a1', 'bos_user', 'enable', 'enable', '{\"filterRow\":[]}')");
        sql("INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, foperationkey, fobjenabled) VALUES "
                + "(51, 41, 'bos_user', 'a1', 'disable', '" + bEnabled + "'), (52, 42, 'bos_user', 'a1', 'enable', '1')");
        AbstractFormView console = openConsoleOnUsers();
        ((kd.bos.form.control.EntryGrid) console.getControl("operationruleobj_list")).entryRowClick(0);
        // Row 0 is selected before the delete. The delete asks for confirmation, which
        // answerConfirm answers with Yes.
        console.itemClick("toolbarap", "baritem_del_operationrule");
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        return console;
    }

    @Test
    void anEnabledRuleIsNotDeletedAndTheRefusalNamesIt() {
        AbstractFormView console = deleteFirstRow("1");
        // An enabled B blocks the delete. The message names the rule, and both rows stay listed.
        assertTrue(console.getMessages().toString().contains("B：删除失败"), console.getMessages().toString());
        assertEquals(2, console.getModel().getEntryRowCount("operationruleobj_list"));
    }

    @Test
    void anEnableChangeAfterADeleteIsSaved() {
        AbstractFormView console = deleteFirstRow("0");
        // B's delete went through, so C has moved up to row 0. Clearing its enable flag must write
        // 0 to object 52, which shows the list still maps to the right rows after the removal.
        console.getModel().setValue("enable", false, 0);
        assertEquals("0", DB.query(DBRoute.base, "SELECT fobjenabled FROM t_perm_operationruleobj WHERE fid = 52", new Object[0], rs -> rs.next() ? rs.getString(1) : null),
                console.getMessages().toString());
    }

    @Test
    void theTreeSearchFindsTheEntityByName() {
        // The search text is matched against this localized entity name row.
        sql("INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e1', 'bos_user', 'zh_CN', 'Users')");
        AbstractFormView console = openConsoleOnUsers();
        ((kd.bos.form.control.Search) console.getControl("searchap")).search("Users");
        // describe lists the path from the root to the hit, each node as its id and its name.
        assertEquals("tree [root#FIRST 全部] [c1#cloud System cloud] [a1#app Base] [bos_user|bos_user@a1#entity Users]",
                ((kd.bos.form.control.TreeView) console.getControl("operationrule_tree")).describe());
    }

    @Test
    void aMyDepartmentRuleIsSavedAndFiltersByTheActingUsersDepartments() {
        // Users 1 and 2001 sit in department 100, and user 2002 sits in department 200.
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fisincharge) VALUES (91, 1, 0, 100, '0'), (92, 2001, 0, 100, '0'), (93, 2002, 0, 200, '0')");
        AbstractFormView console = openConsoleOnUsers();
        console.itemClick("toolbarap", "baritem_new_operationrule");
        AbstractFormView rule = console.getShownForms().get(0);
        rule.getModel().setValue("name", "Own dept");
        rule.getModel().setValue("operation_key", "disable");
        rule.getModel().setValue("operation_type", "disable");
        ((kd.bos.form.control.FilterGrid) rule.getControl("rule")).SetValue(com.alibaba.fastjson.JSON.parseObject(
                "{\"filterRow\":[{\"fieldName\":\"creator\",\"compareType\":\"106\",\"value\":[]}]}", kd.bos.entity.filter.FilterCondition.class));
        rule.itemClick("toolbarap", "btn_save");
        rule.close();
        console.getModel().setValue("enable", true, 0);
        // User 2001's only department is 100, which it shares with user 1 but not with user 2002.
        // So the allowed creators are 1 and 2001.
        assertEquals("creator in [1, 2001]", ruleFilter(), rule.getMessages().toString());
    }

    @Test
    void theRulesColumnsCountItsDirectorsAndExceptedRoles() {
        sql("INSERT INTO t_perm_operationrule (fid, fname, fbizappid, fentitytypeid, foperationkey, foperationtype, frule) VALUES (41, 'Own dept', 'a1', 'bos_user', 'disable', 'disable', "
                + "'{\"filterRow\":[{\"fieldName\":\"creator\",\"compareType\":\"106\",\"value\":[]}]}')");
        AbstractFormView console = openConsoleOnUsers();
        console.getModel().setValue("enable", true, 0);
        // Director 2001 is stored twice, once for org 100 and once for org 200, and two roles are
        // excepted. Both inserts find the rule object that enabling created.
        sql("INSERT INTO t_perm_director (fid, fdirectorid, forgid, foperationruleobjid) SELECT 1, 2001, 100, fid FROM t_perm_operationruleobj WHERE foperationruleid = 41 UNION ALL SELECT 2, 2001, 200, fid FROM t_perm_operationruleobj WHERE foperationruleid = 41");
        sql("INSERT INTO t_perm_exceptrole (fid, froleid, foperationruleobjid) SELECT 1, 'r1', fid FROM t_perm_operationruleobj WHERE foperationruleid = 41 UNION ALL SELECT 2, 'r2', fid FROM t_perm_operationruleobj WHERE foperationruleid = 41");
        console.itemClick("toolbarap", "baritem_refresh");
        // After the refresh, the director column reads 1 although two director rows exist, so the
        // count is per director rather than per org row. The two excepted roles count as 2.
        assertEquals("已添加（1） 已添加（2）", console.getModel().getValue("director", 0) + " " + console.getModel().getValue("exceptrole", 0));
    }

    @Test
    void theConsolesLinkOnARulesNameOpensTheRuleForm() {
        // Seeds the users and metadata and sets the request user. Rule 41 is inserted afterwards,
        // but before the text console opens its own console, so it is listed there.
        openConsoleOnUsers();
        sql("INSERT INTO t_perm_operationrule (fid, fname, fbizappid, fentitytypeid, foperationkey, foperationtype, frule) VALUES (41, 'Own dept', 'a1', 'bos_user', 'disable', 'disable', "
                + "'{\"filterRow\":[{\"fieldName\":\"creator\",\"compareType\":\"106\",\"value\":[]}]}')");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        // Each string is one command for the text console: open the form, expand the cloud and
        // then the app, click the entity, then follow the name link on row 0.
        for (String line : new String[] {"open perm_operationruleassign", "expand operationrule_tree c1#cloud", "expand operationrule_tree a1#app",
                "click operationrule_tree bos_user|bos_user@a1#entity", "link name 0"}) {
            console.run(line);
        }

        // The console writes its output to the captured stream, which is read back as UTF-8 text.
        assertTrue(out.toString().contains("opened perm_operationrule_edit"), out.toString());
    }

    @Test
    void aPublicRuleOffersTheTemplatesOperationsAndFiltersItsOperationWhereEnabled() {
        AbstractFormView console = openConsoleOnUsers();
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_billorgtpl', 'bos_billorgtpl', 'Org bill template', '')");
        kd.bos.form.control.TreeView tree = console.getControl("operationrule_tree");
        // Clicking the root node before the new button creates a rule with no app or entity
        // chosen.
        tree.treeNodeClick(null, "root#FIRST");
        console.itemClick("toolbarap", "baritem_new_operationrule");
        AbstractFormView rule = console.getShownForms().get(0);
        rule.click("operation");
        AbstractFormView choice = rule.getShownForms().get(0);
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < choice.getModel().getEntryRowCount("operation_list"); i++) {
            offered.append(choice.getModel().getValue("operation_code", i)).append(' ');
        }
        // The choice dialog lists six operations in this order, so index 5 below picks delete.
        assertEquals("save submit unsubmit audit unaudit delete ", offered.toString());
        ((kd.bos.form.control.EntryGrid) choice.getControl("operation_list")).entryRowClick(5);
        choice.click("btnok");
        rule.getModel().setValue("name", "Made by admin");
        ((kd.bos.form.control.FilterGrid) rule.getControl("rule")).SetValue(com.alibaba.fastjson.JSON.parseObject(
                "{\"filterRow\":[{\"fieldName\":\"creator.number\",\"compareType\":\"=\",\"value\":[{\"value\":\"admin\"}]}]}", kd.bos.entity.filter.FilterCondition.class));
        rule.itemClick("toolbarap", "btn_save");
        rule.close();

        // Back on the entity node, the rule saved from the root shows in row 0 with operation
        // delete.
        tree.treeNodeClick(null, "bos_user|bos_user@a1#entity");
        assertEquals("delete", console.getModel().getValue("operation_key", 0));
        console.getModel().setValue("enable", true, 0);
        // creator.number = admin resolves to user id 1 for the delete operation. The disable
        // filter stays null because this rule covers delete only.
        assertEquals("creator in [1]", String.valueOf(kd.bos.host.Services.invoke(kd.bos.host.Services.get("PermissionService"), "getOperationRuleFilter",
                new Object[] {2001L, "a1", "bos_user", "delete", null})));
        assertEquals("null", ruleFilter());
    }

    @Test
    void theRuleObjectsOrgsAreShownAndSaved() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_opruleobjorg_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        // Object 30 starts with the single org row from the seed.
        assertEquals(1, view.getModel().getEntryRowCount("orgentity"));

        int row = view.getModel().createNewEntryRow("orgentity");
        view.getModel().setValue("orgid", 200L, row);
        view.getModel().setValue("isincludesuborg", true, row);
        view.click("btnsave");

        String saved = DB.query(DBRoute.base, "SELECT forgid, fisincludesuborg FROM t_perm_opruleobjorg WHERE fid = 30 ORDER BY fseq", new Object[0],
                rs -> { StringBuilder b = new StringBuilder(); while (rs.next()) { b.append(rs.getLong(1)).append(rs.getString(2)).append(' '); } return b.toString(); });
        // Each row appends the org id and the flag with no separator. Org 100 with '0' gives 1000,
        // and new org 200 with sub-orgs on gives 2001, ordered by fseq.
        assertEquals("1000 2001 ", saved, view.getMessages().toString());
    }

    @Test
    void theDirectorsOfARuleObjectAreSavedPerOrg() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        kd.bos.context.RequestContext.get().setUserId("1");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_director_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("name", 2001L, row);
        // One director with two departments.
        view.getModel().setValue("dept", new Object[] {100L, 200L}, row);
        view.click("btnok");

        String saved = DB.query(DBRoute.base, "SELECT fdirectorid, forgid FROM t_perm_director WHERE foperationruleobjid = 30 ORDER BY forgid", new Object[0],
                rs -> { StringBuilder b = new StringBuilder(); while (rs.next()) { b.append(rs.getLong(1)).append('/').append(rs.getLong(2)).append(' '); } return b.toString(); });
        // The save writes one director row per department: 2001 with 100, and 2001 with 200.
        assertEquals("2001/100 2001/200 ", saved, view.getMessages().toString());
    }

    @Test
    void aDirectorWithoutDepartmentsIsRefusedAndTheWindowStaysOpen() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        kd.bos.context.RequestContext.get().setUserId("1");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_director_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("name", 2001L, row);
        // The row has a director but no department.
        view.click("btnok");

        assertTrue(view.getMessages().toString().contains("指定负责部门不能为空"), view.getMessages().toString());
        // After the refusal the dialog stays open, so the entry can be corrected.
        assertFalse(view.isClosed());
    }

    @Test
    void theExceptedRolesOfARuleObjectAreSaved() {
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'R1', 'Clerk', '1')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        kd.bos.context.RequestContext.get().setUserId("1");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_exceptrole_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("role", "r1", row);
        // OK writes r1 as an excepted role of object 30.
        view.click("btnok");

        // reopened, the saved role comes back, and OK keeps it
        view = Forms.open(p, null);
        view.click("btnok");
        String saved = DB.query(DBRoute.base, "SELECT froleid FROM t_perm_exceptrole WHERE foperationruleobjid = 30", new Object[0], rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("r1", saved, view.getMessages().toString());
    }

    @Test
    void theExceptedUsersAndGroupsOfARuleObjectAreSaved() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        sql("INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (10, 'G1', 'Sales')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        kd.bos.context.RequestContext.get().setUserId("1");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_exceptuser_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("name", 2001L, row);
        int groupRow = view.getModel().createNewEntryRow("entryentity_usrgrp");
        view.getModel().setValue("usergroup", 10L, groupRow);
        // Users and user groups are separate entries. They land in separate tables, both keyed by
        // object 30.
        view.click("btnok");

        assertEquals("2001", DB.query(DBRoute.base, "SELECT fuserid FROM t_perm_exceptuser WHERE foperationruleobjid = 30", new Object[0], rs -> rs.next() ? rs.getString(1) : null), view.getMessages().toString());
        assertEquals("10", DB.query(DBRoute.base, "SELECT fusergroupid FROM t_perm_exceptusrgrp WHERE foperationruleobjid = 30", new Object[0], rs -> rs.next() ? rs.getString(1) : null));
    }
}
