/*
 * Tests that drive the org screens through the host harness, the way the console does, and check
 * both what the screens report and what lands in the basedata tables. Each test starts from a
 * reset host seeded with two business types, a default administrative view and a root org with id
 * 100000 added through IOrgService. A test opens forms or lists by form id, sets model values,
 * invokes operations or clicks toolbar items, and then reads tables directly with the sql and one
 * helpers. Order within a test matters: orgs are saved before their generated ids are read back,
 * and tree lists are opened only after their t_meta_bizapp and t_meta_formdesign rows are
 * inserted.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The org screens and operations, opened and run as the console does, over a root org the service adds. */
class OrgScreensTest {

    /**
     * Runs a statement on the basedata route and discards any result; tests use it both to seed
     * rows and to force states, such as a frozen structure row, directly.
     */
    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Returns column 1 of the first row as a string, or null when there is no row; tests compare
     * against null to assert that a row is absent, and against strings such as "1" for flags and
     * ids.
     */
    static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    @BeforeEach
    void seed() {
        // The reset has to come before the inserts so that each test starts from an empty host;
        // later assertions depend on the fixed ids seeded here (types 1 and 2, view 1, root
        // 100000).
        Host.reset();
        // Type 1 is visible and maps to the fisadministrative column; type 2 is hidden (fvisiable
        // '0'), which is why the business-type F7 filter test expects a single row.
        sql("INSERT INTO t_org_biz (fid, fnumber, fname, fpropertyname, fisbasetype, fvisiable) VALUES (1, '01', 'Administrative', 'fisadministrative', '1', '1'), (2, '20', 'Hidden', '', '0', '0')");
        // View 1 is the default view of tree type 01, with type id 1; the admin-org saves place
        // their orgs in this view.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (1, '01', 'Administrative', '01', 1, '1')");
        OrgParam root = new OrgParam();
        root.setId(100000L);
        root.setNumber("Acme");
        root.setName("Acme");
        // The root gets a structure row whose long number, Acme, prefixes every long number and
        // full name the tests expect, for example Acme!S01 and Acme_Lab.
        ServiceFactory.getService(IOrgService.class).addRoot(root);
    }

    /**
     * Builds an unsaved admin-org form under the root; callers either save it as it is or change
     * the parent first.
     */
    private static AbstractFormView adminOrg(String number, String name) {
        AbstractFormView form = Forms.open("bos_adminorg", null, null);
        form.getModel().setValue("number", number);
        form.getModel().setValue("name", name);
        form.getModel().setValue("parent", 100000L);
        return form;
    }

    @Test
    void savingAnAdminOrgPlacesItInTheTree() {
        AbstractFormView form = adminOrg("S01", "Sales");
        // a parent outside the view: the org service refuses it inside the save, which leaves the org without an id
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (555, 'X1', 'Loose', '1')");
        form.getModel().setValue("parent", 555L);
        // The refused save must leave the id at 0, so that the second save below inserts a new org
        // rather than updating a half-written one.
        assertFalse(form.invokeOperation("save").isSuccess());
        assertEquals(0L, form.getModel().getValue("id"));
        form.getModel().setValue("parent", 100000L);
        OperationResult result = form.invokeOperation("save");
        assertTrue(result.isSuccess(), form.getMessages().toString());
        // The long number is the parent's long number joined to the org number with "!": Acme +
        // "!" + S01 gives Acme!S01.
        assertEquals("Acme!S01", one("SELECT s.flongnumber FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid WHERE o.fnumber = 'S01'"));
        // S01 has no children, so its structure row is marked as a leaf.
        assertEquals("1", one("SELECT s.fisleaf FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid WHERE o.fnumber = 'S01'"));
        // Type 1 seeded fpropertyname fisadministrative, and the save sets that column on the new
        // org.
        assertEquals("1", one("SELECT fisadministrative FROM t_org_org WHERE fnumber = 'S01'"));
    }

    @Test
    void theSaveValidatorRefusesTheSeparatorsOfLongNumbersAndNames() {
        // The number contains "!", the long-number separator, and the name contains "_", the
        // full-name separator; the validator reports both in one result.
        AbstractFormView form = adminOrg("B!1", "Bad_Name");
        OperationResult result = form.invokeOperation("save");
        assertFalse(result.isSuccess());
        String errors = result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.toList()).toString();
        // Each expected message is built by passing the refused character to its message template,
        // so the test does not depend on the wording.
        assertTrue(errors.contains(BaseMessage.getMessage("M00009", "!")), errors);
        assertTrue(errors.contains(BaseMessage.getMessage("M00010", "_")), errors);
        // A failed validation writes no org row.
        assertEquals(null, one("SELECT fid FROM t_org_org WHERE fnumber = 'B!1'"));
    }

    @Test
    void disableNeedsTheOrgFrozenFirst() {
        adminOrg("S01", "Sales").invokeOperation("save");
        long id = Long.parseLong(one("SELECT fid FROM t_org_org WHERE fnumber = 'S01'"));
        // The disable runs through the operation service on the bos_org entity with the org id
        // alone, without opening a form.
        OperationResult refused = OperationServiceHelper.executeOperate("disable", "bos_org", new Object[] {id}, null);
        assertFalse(refused.isSuccess());
        String reasons = refused.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.toList()).toString();
        // The refusal carries message M00129 while the org's structure row is not frozen.
        assertTrue(reasons.contains(OrgMessage.getMessage("M00129")), reasons);
        // The freeze is set straight in the table, not through the freeze operation, so this test
        // checks only the disable rule.
        sql("UPDATE t_org_structure SET fisfreeze = '1' WHERE forgid = ?", id);
        OperationResult disabled = OperationServiceHelper.executeOperate("disable", "bos_org", new Object[] {id}, null);
        assertTrue(disabled.isSuccess(), disabled.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.toList()).toString());
        // A successful disable clears fenable to '0'.
        assertEquals("0", one("SELECT fenable FROM t_org_org WHERE fid = ?", id));
    }

    @Test
    void theAdminOrgListShowsTheAdministrativeOrgs() {
        // Org 900 is inserted with fisadministrative '0', and the list that follows must leave it
        // out.
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (900, 'P01', 'Partner', '0')");
        ListView list = Forms.openList("bos_adminorg", null);
        // Only the root is an administrative org here, because no admin org has been saved in this
        // test.
        assertEquals(Arrays.asList("Acme"), list.getRows().stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void enablingMultiOrgModeStaysBehindItsLicenceGroup() {
        AbstractFormView form = Forms.open("bos_enablemultorg", null, null);
        form.getModel().setValue("enablemultorg", Boolean.TRUE);
        // Saving goes through the toolbar button, as a user would trigger it, rather than through
        // invokeOperation.
        form.itemClick("toolbarap", "btsave");
        // The save is blocked with a message that contains PRO_MAS, and no system-parameter row
        // for app 15 is written.
        assertTrue(form.getMessages().toString().contains("PRO_MAS"), form.getMessages().toString());
        assertEquals(null, one("SELECT fdata FROM t_bas_sysparameter WHERE fappid = '15'"));
    }

    @Test
    void theAdminOrgTreeShowsTheViewAndFreezesTheSelectedOrg() {
        adminOrg("L01", "Lab").invokeOperation("save");
        // The tree list needs the form registered under an app; these two rows supply that before
        // the list opens.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bos_adminorg', 'bos_adminorg', 'bos')");
        ListView list = Forms.openList("bos_adminorg_tree", null);
        kd.bos.form.control.TreeView tree = list.getControl("treeview");
        // Tree nodes are keyed by id as a string, so the root appears as "100000".
        assertTrue(tree.getNodes().containsKey("100000"), tree.getNodes().keySet().toString());
        String lab = one("SELECT s.fid FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid WHERE o.fnumber = 'L01'");
        // The list selects the structure row id (fid in t_org_structure), not the org id, and the
        // freeze below is checked on that same row.
        list.select(Long.valueOf(lab));
        list.itemClick("toolbarap", "tblfreeze");
        // A successful freeze shows message M00050.
        assertTrue(list.getMessages().toString().contains(OrgMessage.getMessage("M00050")), list.getMessages().toString());
        assertEquals("1", one("SELECT fisfreeze FROM t_org_structure WHERE fid = ?", Long.valueOf(lab)));
    }

    @Test
    void theAdminOrgTreeExportsInFullNameOrder() {
        adminOrg("S01", "Sales").invokeOperation("save");
        adminOrg("L01", "Lab").invokeOperation("save");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bos_adminorg', 'bos_adminorg', 'bos')");
        ListView list = Forms.openList("bos_adminorg_tree", null);
        assertTrue(list.invokeOperation("exportlist").isSuccess());
        // Rows come out in full-name order, not save order: Lab was saved after Sales, but
        // "Acme_Lab" sorts before "Acme_Sales".
        assertEquals(Arrays.asList("Acme", "Acme_Lab", "Acme_Sales"),
                Arrays.stream(list.getExported()).map(o -> o.getString("fullname")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void theAdminOrgTreeSearchLoadsAndFocusesTheMatchingOrgBelowAClosedParent() {
        adminOrg("S01", "Sales").invokeOperation("save");
        // East is saved under Sales, two levels below the root, so its node is not loaded while
        // Sales stays closed.
        AbstractFormView east = adminOrg("E01", "East");
        east.getModel().setValue("parent", Long.valueOf(one("SELECT fid FROM t_org_org WHERE fnumber = 'S01'")));
        east.invokeOperation("save");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bos_adminorg', 'bos_adminorg', 'bos')");
        ListView list = Forms.openList("bos_adminorg_tree", null);
        ((kd.bos.form.control.Search) list.getControl("searchap")).search("East");
        kd.bos.form.control.TreeView tree = list.getControl("treeview");
        // The search has to load the closed branch and move focus to East; the focus node id is
        // the org id from t_org_org.
        assertEquals(one("SELECT fid FROM t_org_org WHERE fnumber = 'E01'"), tree.getTreeState().getFocusNodeId(), list.getMessages().toString());
    }

    @Test
    void theOrgUnitTreeListShowsTheOrgUnitView() {
        // Registers the current request user in t_perm_superuser before the org-unit tree is
        // opened.
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s', ?)", kd.bos.context.RequestContext.get().getCurrUserId());
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (15, '15', 'Org units', '15', 15, '1')");
        // Type 15 maps to the fisbizorg column and matches view 15, inserted just above with tree
        // type id 15.
        sql("INSERT INTO t_org_biz (fid, fnumber, fname, fpropertyname, fisbasetype, fvisiable) VALUES (15, '15', 'Org units', 'fisbizorg', '1', '1')");
        adminOrg("S01", "Sales").invokeOperation("save");
        // the org service puts the root into the org-unit view (Sales stays in the administrative view only)
        OrgParam root = new OrgParam();
        // The only value this parameter sets is the duty, 15.
        root.setDuty("15");
        ServiceFactory.getService(IOrgService.class).addDutyRoot(root);
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bos_org', 'bos_org', 'bos')");
        ListView list = Forms.openList("bos_org_unit_tree", null);
        kd.bos.form.control.TreeView tree = list.getControl("treeview");
        // Expands the root; describe() then lists only the root, because Sales has no row in view
        // 15.
        tree.queryTreeNodeChildren("", "100000");

        assertEquals("tree [100000 Acme]", tree.describe(), list.getMessages().toString());
        // a click on the root lists the orgs of view 15 at and below it (Sales is in the administrative view only)
        tree.treeNodeClick("", "100000");
        assertEquals(Arrays.asList("Acme"), list.getRows().stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList()));
        // new: the list's bill form, under the clicked org
        list.invokeOperation("new");
        // The new bill form is the first form shown from this list.
        AbstractFormView unit = list.getShownForms().get(0);
        assertEquals("bos_orgunit", unit.getFormShowParameter().getFormId());
        // The clicked org reaches the bill form as the custom parameter parent, read back here as
        // "100000".
        assertEquals("100000", unit.getFormShowParameter().<Object>getCustomParam("parent"));
        // an export by a business type picked in its chooser (bos_org_biz, its number in fnumber): the orgs of that type's view
        list.itemClick("toolbarap", "exportdata");
        // The chooser is the second form shown, index 1, after the bill form opened above.
        ListView types = (ListView) list.getShownForms().get(1);
        types.select(15L);
        types.click("btnok");
        // The export records one row, the root, which is the only org in view 15.
        assertTrue(list.getActions().contains("export 1 rows: 100000"), list.getActions().toString());
    }

    @Test
    void theDutyRelationListAddsTheOrgsPickedForTheFocusedDuty() {
        adminOrg("S01", "Sales").invokeOperation("save");
        sql("INSERT INTO t_org_dutygroup (fid, fnumber, fname) VALUES (1, 'G1', 'Functions')");
        sql("INSERT INTO t_org_duty (fid, fnumber, fname, fgroupid) VALUES (11, 'D1', 'Finance', 1)");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bos_org_dutyrelation', 'bos_org_dutyrelation', 'bos')");
        ListView list = Forms.openList("bos_org_dutyrelation", null);
        list.itemClick("toolbarap", "tblnew");
        // With no duty node focused, tblnew opens no picker.
        assertTrue(list.getShownForms().isEmpty(), "no duty focused: no picker");
        kd.bos.form.control.TreeView tree = list.getControl("treeview");
        // Duty groups appear as nodes keyed group_ followed by the group id, here group_1 for
        // group 1.
        assertTrue(tree.getNodes().containsKey("group_1"), tree.getNodes().keySet().toString());
        // The focused node is built by hand from group_1, duty id 11 and the duty name, then
        // handed to focusNode.
        kd.bos.entity.tree.TreeNode duty = new kd.bos.entity.tree.TreeNode("group_1", "11", "Finance");
        tree.focusNode(duty);
        list.itemClick("toolbarap", "tblnew");
        AbstractFormView picker = list.getShownForms().get(0);
        String sales = one("SELECT fid FROM t_org_org WHERE fnumber = 'S01'");
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        rows.add(new kd.bos.entity.datamodel.ListSelectedRow(Long.valueOf(sales)));
        // Returning the picked rows and closing the picker is what writes the relation, so the
        // count below expects exactly one row for Sales and duty 11.
        picker.returnDataToParent(rows);
        picker.close();
        assertEquals("1", one("SELECT COUNT(*) FROM t_org_dutyrelation WHERE forgid = ? AND forgdutyid = 11", Long.valueOf(sales)));

        // a relation of Sales: its duty picker leaves out the duties Sales holds
        String relation = one("SELECT fid FROM t_org_dutyrelation WHERE forgid = ? AND forgdutyid = 11", Long.valueOf(sales));
        AbstractFormView form = Forms.open("bos_org_dutyrelation", Long.valueOf(relation), null);
        // The duty field's filter text is read, and it must contain 11, the duty Sales already
        // holds.
        String filter = ((kd.bos.form.field.BasedataEdit) form.getControl("orgduty")).getQFilters().toString();
        assertTrue(filter.contains("11"), filter);
        // its org sealed: opening it from the list (link) is refused before the form opens (beforeShowBill)
        sql("UPDATE t_org_structure SET fisfreeze = '1' WHERE forgid = ? AND fviewid = 1", Long.valueOf(sales));
        int shown = list.getShownForms().size();
        list.hyperLinkClick("org", Long.valueOf(relation));
        // The number of shown forms is unchanged, so the link opened no form.
        assertEquals(shown, list.getShownForms().size());
        assertTrue(list.getMessages().contains("tip: 部门已封存，不允许修改。"), list.getMessages().toString());
    }

    @Test
    void theMainDataSchemeListShowsTreeType16AndKeepsSchemesInUse() {
        // Views 16 and 17 both have tree type 16, so the main-data list shows both; neither sets
        // ftreetypeid.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (16, '16', 'Main data', '16', '0'), (17, '17', 'Spare', '16', '0')");
        // A structure row in view 16 puts that view in use; view 17 has none.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES (9, 100000, 16, 0, 'Acme', 'Acme', 1, '1')");
        ListView list = Forms.openList("bos_org_viewschema_maindata", null);
        assertEquals(2, list.getRows().size());
        list.select(16L);
        list.invokeOperation("delete");
        assertEquals("16", one("SELECT fid FROM t_org_viewschema WHERE fid = 16"));
        // The refused delete of view 16 leaves a message and keeps the row, while view 17 below is
        // removed.
        assertFalse(list.getMessages().isEmpty());
        list.select(17L);
        list.invokeOperation("delete");
        assertEquals(null, one("SELECT fid FROM t_org_viewschema WHERE fid = 17"));
    }

    @Test
    void theSortFormWritesTheRowOrderAsSortCodes() {
        adminOrg("S01", "Sales").invokeOperation("save");
        adminOrg("L01", "Lab").invokeOperation("save");
        // fcategory is set to '1' on type 1 before the sort form opens.
        sql("UPDATE t_org_biz SET fcategory = '1' WHERE fid = 1");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_org_sort");
        // The sort form takes its parent org and view as Long custom parameters.
        p.setCustomParam("parent", 100000L);
        p.setCustomParam("view", 1L);
        AbstractFormView form = Forms.open(p, null);
        assertEquals(2, form.getModel().getEntryEntity("entryentity").size());
        // The two children start with S01 in the first row.
        assertEquals("S01", form.getModel().getEntryEntity("entryentity").get(0).getString("number"));
        ((kd.bos.form.control.EntryGrid) form.getControl("entryentity")).selectRows(new int[] {1});
        // Row 1, L01, is moved to the top, so the order becomes L01, S01.
        form.itemClick("advcontoolbarap", "btnsettop");
        assertEquals("L01", form.getModel().getEntryEntity("entryentity").get(0).getString("number"));
        form.click("btnok");
        // OK writes sort codes in the new row order, one apart: L01 gets 200001 and S01 gets
        // 200002.
        assertEquals("200001", one("SELECT s.fsortcode FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid WHERE o.fnumber = 'L01'"));
        assertEquals("200002", one("SELECT s.fsortcode FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid WHERE o.fnumber = 'S01'"));
    }

    @Test
    void aUserDefinedBusinessTypeMayNotTakeAReservedNumberAndTheF7ShowsTheVisibleOnes() {
        AbstractFormView form = Forms.open("bos_org_biz", null, null);
        form.getModel().setValue("fnumber", "30");
        form.getModel().setValue("fname", "Finance");
        form.getModel().setValue("fuserdefine", Boolean.TRUE);
        assertFalse(form.invokeOperation("save").isSuccess());
        // Number 30 is refused with message M00066 formatted with 1 and 100.
        assertTrue(form.getMessages().toString().contains(BaseMessage.getMessage("M00066", 1, 100)), form.getMessages().toString());
        // Even though the save is refused, ffieldname already holds fispresetbiz1.
        assertEquals("fispresetbiz1", form.getModel().getValue("ffieldname"));
        kd.bos.form.field.events.BaseDataCustomControllerEvent event = new kd.bos.form.field.events.BaseDataCustomControllerEvent();
        // Every controller registered for bos_org_biz adds its filters to the same event, so the
        // query below applies their combined filters.
        for (kd.bos.base.IBasedataController c : kd.bos.base.BasedataHelper.createPlugin(kd.bos.host.Registry.controllers("bos_org_biz"))) {
            c.buildBaseDataCoreFilter(event);
        }
        // Only one type passes: type 2 is hidden and the refused save added no row, which leaves
        // type 1.
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("bos_org_biz", "id", event.getQFilters().toArray(new kd.bos.orm.query.QFilter[0])).size());
    }

    @Test
    void theDeleteTreesPanelSearchesAndABusinessTypeOpensFromItsLink() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The console writes into a byte buffer, so its whole output can be searched after the
        // commands run.
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true));
        console.run("list bos_org_delete");
        // The fast filter on number Acme is sent as JSON, just as a console user would type it.
        console.run("search filtercontainerap {\"fastfilter\": {\"number\": [\"Acme\"]}}");
        console.run("close");
        console.run("list bos_org_biz");
        console.run("link fnumber 1");
        // No command may print error:, and the link must open the bos_org_biz form.
        assertFalse(out.toString().contains("error:"), out.toString());
        assertTrue(out.toString().contains("opened bos_org_biz"), out.toString());
    }

    @Test
    void theProgressFormFollowsTheSyncTaskUntilItFinishes() {
        // The progress form is opened only after the task progress has started in the sync cache.
        kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache.startTaskProgress();
        AbstractFormView form = Forms.open("bos_yzj_syncprogress", null, null);
        kd.bos.form.control.ProgressBar bar = form.getControl("progressbarap");
        assertTrue(bar.isStarted());
        // Right after opening, the bar is started and its progress lies between 1 and 5.
        assertTrue(bar.getProgress() >= 1 && bar.getProgress() <= 5, String.valueOf(bar.getProgress()));
        kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache.finishTaskProgress();
        // After the task finishes, a single poll reports 100, stops the bar and sets the label to
        // 100%.
        assertEquals(100, bar.poll());
        assertFalse(bar.isStarted());
        assertEquals("100%", ((kd.bos.form.control.Label) form.getControl("progresspercent")).getText());
    }

    @Test
    void deletingFromTheTreeStopsAtAReferenceAndOtherwiseRemovesTheOrg() {
        adminOrg("L01", "Lab").invokeOperation("save");
        long lab = Long.parseLong(one("SELECT fid FROM t_org_org WHERE fnumber = 'L01'"));
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (7, 'u7', 'Zhang')");
        // A user post whose fdptid is the Lab org is a reference that must block the delete.
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid) VALUES (71, 7, 1, ?)", lab);
        ListView list = Forms.openList("bos_org_delete", null);
        list.select(lab);
        list.itemClick("toolbarap", "bar_delete");
        // Answers the delete confirmation with Yes; the delete runs only after this answer.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        // The refusal names the referencing table or its column.
        assertTrue(list.getMessages().toString().contains("t_sec_userposition") || list.getMessages().toString().contains("fdptid"), list.getMessages().toString());
        // The refused delete leaves the org row in place.
        assertEquals("L01", one("SELECT fnumber FROM t_org_org WHERE fid = ?", lab));
        // the references gone (the post, and the duty and relation the admin-org save gave it), it is deleted
        sql("DELETE FROM t_sec_userposition");
        sql("DELETE FROM t_org_dutyrelation");
        sql("DELETE FROM t_org_orgrelation");
        list.select(lab);
        list.itemClick("toolbarap", "bar_delete");
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        // With the references gone, the delete removes both the org row and its structure row.
        assertEquals(null, one("SELECT fnumber FROM t_org_org WHERE fid = ?", lab));
        assertEquals(null, one("SELECT fid FROM t_org_structure WHERE forgid = ?", lab));
        // The root has no children left, so its structure row is marked as a leaf again.
        assertEquals("1", one("SELECT fisleaf FROM t_org_structure WHERE forgid = 100000"));
    }

    @Test
    void deletingAnOrgSavedFromItsFormPassesItsHistoryAndLeavesTheParentALeaf() {
        // the default org management mode (1): the save also gives Sales a duty relation and an org relation
        adminOrg("S01", "Sales").invokeOperation("save");
        long sales = Long.parseLong(one("SELECT fid FROM t_org_org WHERE fnumber = 'S01'"));
        // The history is written asynchronously, so the test waits up to 5000 ms for pooled tasks
        // before reading it.
        kd.bos.org.history.OrgHistoryUtils.saveOrgStructureHistory(Arrays.asList(sales));
        kd.bos.threads.ThreadPools.awaitTasks(5000);
        // The history table now holds a row for Sales.
        assertEquals(String.valueOf(sales), one("SELECT MAX(forgid) FROM t_org_structure_history"));
        AbstractFormView form = Forms.open("bos_adminorg", sales, null);
        // those relations hold it (neither delete exempts them), the history does not
        String refused = form.invokeOperation("delete").getErrors().toString();
        assertTrue(refused.contains("bos_org_dutyrelation") && refused.contains("bos_org_orgrelation") && !refused.contains("history"), refused);
        // The duty relation is found by forgid and deleted through its own form.
        Forms.open("bos_org_dutyrelation", Long.valueOf(one("SELECT fid FROM t_org_dutyrelation WHERE forgid = ?", sales)), null).invokeOperation("delete");
        // The org relation points at Sales through ftoorgid, not forgid.
        Forms.open("bos_org_orgrelation", Long.valueOf(one("SELECT fid FROM t_org_orgrelation WHERE ftoorgid = ?", sales)), null).invokeOperation("delete");
        // A fresh form is opened for the second delete, rather than reusing the one whose delete
        // was refused.
        OperationResult result = Forms.open("bos_adminorg", sales, null).invokeOperation("delete");
        assertTrue(result.isSuccess(), result.getErrors().toString());
        assertEquals(null, one("SELECT fid FROM t_org_org WHERE fid = ?", sales));
        assertEquals("1", one("SELECT fisleaf FROM t_org_structure WHERE forgid = 100000"));
    }

    @Test
    void theParentF7ListsTheOrgsOfItsViewButTheFrozenOnes() {
        adminOrg("S01", "Sales").invokeOperation("save");
        adminOrg("L01", "Lab").invokeOperation("save");
        // L01 is frozen in every view, because the update does not filter on fviewid.
        sql("UPDATE t_org_structure SET fisfreeze = '1' WHERE forgid = (SELECT fid FROM t_org_org WHERE fnumber = 'L01')");
        // U1 only in the business-unit view: the admin-org form's F7 is given view 01
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (15, '15', 'Business unit', '15', 1, '1')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fenable, fstatus) VALUES (500, 'U1', 'Unit', '1', 'C')");
        // U1 has a structure row only in view 15, under the root, and is not frozen.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, fisfreeze) VALUES (501, 500, 15, 100000, 'Acme!U1', '0')");
        AbstractFormView form = Forms.open("bos_adminorg", null, null);
        ((kd.bos.form.field.BasedataEdit) form.getControl("parent")).click();
        // The parent F7 is the first form shown after the click.
        ListView f7 = (ListView) form.getShownForms().get(0);
        // The rows are sorted before comparing; L01 is left out because it is frozen and U1
        // because it is outside view 01.
        assertEquals(Arrays.asList("Acme", "S01"), f7.getRows().stream().map(r -> r.getString("number")).sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void aNewBusinessTypeKeepsItsNumberAndNameAndGetsItsDefaultViewAndDutyRoot() {
        AbstractFormView form = Forms.open("bos_org_biz", null, null);
        // Unlike 30 in the earlier test, number 130 is accepted for a user-defined type.
        form.getModel().setValue("fnumber", "130");
        form.getModel().setValue("fname", "Quality");
        form.getModel().setValue("fuserdefine", Boolean.TRUE);
        assertTrue(form.invokeOperation("save").isSuccess(), form.getMessages().toString());
        // The new type is saved visible and enabled, keeping its number and name.
        String type = one("SELECT fid FROM t_org_biz WHERE fnumber = '130' AND fname = 'Quality' AND fvisiable = '1' AND fenable = '1'");
        // The save also creates a default view whose tree type id is the new type's id and which
        // carries the same number and name.
        String view = one("SELECT fid FROM t_org_viewschema WHERE ftreetypeid = ? AND fnumber = '130' AND fname = 'Quality' AND fisdefault = '1'", Long.valueOf(type));
        // The root is placed in the new view with its long number, Acme.
        assertEquals("Acme", one("SELECT flongnumber FROM t_org_structure WHERE fviewid = ? AND forgid = 100000", Long.valueOf(view)));
    }
}
