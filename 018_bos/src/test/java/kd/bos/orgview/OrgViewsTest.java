/*
 * Opens the org lists, trees, F7 pickers, duty forms and view-schema editors through the host's
 * form runner and drives them by clicking tree nodes, toolbar items and buttons and by setting
 * model values. seed() resets the host and builds the shared org tree through IOrgService, so the
 * structure rows the forms read come from the service, not from raw inserts. Tests add the further
 * rows a form needs (system parameters, duties, relations, app metadata) with sql() before opening
 * it. They then check the outcome on the form (rows, tree nodes, messages, shown forms, closed
 * state) or with col() against the basedata tables.
 */
package kd.bos.orgview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgParam;
import kd.bos.service.ServiceFactory;

/** The org lists and trees, the duty settings and the view-schema editors, opened and run as the console does. */
class OrgViewsTest {

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Collects the first column of every row as strings in query order, so the statement's ORDER
     * BY fixes the order the list equality checks compare.
     */
    static List<String> col(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> values = new java.util.ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    /**
     * Builds an add request under parent with duty "01", the number of the Administrative function
     * inserted in seed(). The id is passed as the custom org id, and the tests below address the
     * orgs by these ids.
     */
    static OrgParam org(long id, String number, String name, long parent) {
        OrgParam p = new OrgParam();
        p.setNumber(number);
        p.setName(name);
        p.setParentId(parent);
        p.setDuty("01");
        p.setCustomOrgId(id);
        return p;
    }

    /** Acme (100000) with Sales (200, East 300 below) and Lab (400) in the admin view; Acme, Sales and Lab in the business-unit view 15; Purchasing (10) empty. */
    @BeforeEach
    void seed() {
        Host.reset();
        // Four org functions; Purchasing alone has an empty property name.
        sql("INSERT INTO t_org_biz (fid, fnumber, fname, fpropertyname, fisbasetype, fvisiable, fcategory) VALUES (1, '01', 'Administrative', 'fisadministrative', '1', '1', '1'), (15, '15', 'Business unit', 'fisbizorg', '1', '1', '1'), (16, '16', 'Main data', 'fismaindata', '1', '1', '1'), (10, '10', 'Purchasing', '', '1', '1', '1')");
        // Default view schemas for functions 1, 15 and 16, each tied to its function through
        // ftreetypeid.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (1, '01', 'Administrative', '01', 1, '1'), (15, '15', 'Business units', '15', 15, '1'), (16, '16', 'Main data', '16', 16, '1')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        IOrgService service = ServiceFactory.getService(IOrgService.class);
        OrgParam root = new OrgParam();
        root.setId(100000L);
        root.setNumber("Acme");
        root.setName("Acme");
        // The root is added first with an explicit id; the adds below hang under it by parent id.
        service.addRoot(root);
        service.add(Arrays.asList(org(200, "S01", "Sales", 100000), org(400, "L01", "Lab", 100000)));
        // East is added in its own call after Sales, whose id it names as parent.
        service.add(Arrays.asList(org(300, "E01", "East", 200)));
        OrgParam sales = new OrgParam();
        sales.setId(200L);
        sales.setParentId(100000L);
        // Sales and Lab also take duty "15", which puts them in the business-unit view; East does
        // not, so that view holds Acme, Sales and Lab only.
        sales.setDuty("15");
        OrgParam lab = new OrgParam();
        lab.setId(400L);
        lab.setParentId(100000L);
        lab.setDuty("15");
        service.addDuty(Arrays.asList(sales, lab));
        // a business function whose view is still empty
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (10, '10', 'Purchasing', '10', 10, '1')");
    }

    /**
     * Gathers the field across all list rows into a sorted set, so row order and duplicates do not
     * affect the comparisons.
     */
    private static Set<String> rowIds(ListView list, String field) {
        return list.getRows().stream().map(r -> r.getString(field)).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void theAdminOrgBaseTreeListsTheClickedOrgWithTheOrgsBelowIt() {
        ListView list = Forms.openList("bos_adminorg_base", null);
        TreeView tree = list.getControl("treeview");
        // Before any click the tree holds the root and its direct children only; East shows up
        // after Sales is clicked.
        assertEquals(new TreeSet<>(Arrays.asList("100000", "200", "400")), new TreeSet<>(tree.getNodes().keySet()));
        assertEquals(Boolean.TRUE, list.getFormShowParameter().getCustomParam("isOrgBaseAdmin"));
        // treeNodeClick takes the parent id and then the node id; clicking Sales lists Sales and
        // East, the org with everything below it.
        tree.treeNodeClick("100000", "200");
        assertEquals(new TreeSet<>(Arrays.asList("200", "300")), rowIds(list, "id"));
        assertTrue(tree.getNodes().containsKey("300"), tree.getNodes().keySet().toString());
    }

    @Test
    void theExportOfTheAdminOrgTreeFollowsTheTreeOrder() {
        ListView list = Forms.openList("bos_adminorg_base", null);
        // The export must succeed, and its rows come out as Acme, Lab, Sales, East: the root first
        // and East right after its parent.
        assertTrue(list.invokeOperation("exportlist").isSuccess());
        assertEquals(Arrays.asList(100000L, 400L, 200L, 300L), Arrays.stream(list.getExported()).map(o -> o.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * Opens the view tree with orgFuncId as a custom parameter; null passes no function.
     */
    private static ListView orgViewTree(String orgFuncId) {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("bos_org_viewtree");
        p.setCustomParam("orgFuncId", orgFuncId);
        return Forms.openList(p, null);
    }

    @Test
    void theOrgViewTreeShowsTheViewItsParametersNameAndSortsTheFocusedOrgsChildren() {
        // Ties bos_org to app bos, and the parameter row picks the sortcode scheme, without which
        // the sort button only shows a message (see sortingTheOrgTreeAsksForTheSortCodeScheme).
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bos_org', 'bos_org', 'bos')");
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p', '83bfebc8000037ac', 100000, 0, '{\"orgsortscheme\":\"sortcode\"}')");
        // a super user manages every org
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s', ?)", kd.bos.context.RequestContext.get().getCurrUserId());
        // With no function given, the tree holds the business-unit orgs, as the assertion message
        // notes.
        TreeView units = orgViewTree(null).getControl("treeview");
        units.treeNodeClick("", "100000");
        assertEquals(new TreeSet<>(Arrays.asList("100000", "200", "400")), new TreeSet<>(units.getNodes().keySet()), "view 15 by default");
        // Function 01 gives the administrative view, where Sales has East below it.
        ListView list = orgViewTree("01");
        TreeView tree = list.getControl("treeview");
        tree.treeNodeClick("", "200");
        assertTrue(tree.getNodes().containsKey("300"), tree.getNodes().keySet().toString());
        tree.treeNodeClick("", "100000");
        // With Acme focused, the sort button opens bos_org_sort with one entry row per child of
        // Acme: Sales and Lab.
        list.itemClick("toolbarap", "tblsort");
        assertEquals(1, list.getShownForms().size(), list.getMessages().toString());
        AbstractFormView sort = list.getShownForms().get(0);
        assertEquals("bos_org_sort", sort.getFormShowParameter().getFormId());
        assertEquals(2, sort.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void aFastFilterSearchOfTheOrgViewTreeFindsOrgsOutsideTheClickedOneAndALaterClickFiltersByItsNodeAgain() {
        ListView list = orgViewTree(null);
        list.<TreeView>getControl("treeview").treeNodeClick("", "200");

        // The search by numbers S01 and L01 returns Sales and Lab although only Sales was clicked,
        // so the search is not confined to the clicked node's subtree.
        list.filterSearch(java.util.Map.of(), java.util.Map.of("number", List.of("S01", "L01")));

        assertEquals(Set.of("200", "400"), rowIds(list, "id"));
        // the search's flag lasted for its own request: a click on Lab lists Lab's subtree within the search
        list.<TreeView>getControl("treeview").treeNodeClick("", "400");
        assertEquals(Set.of("400"), rowIds(list, "id"));
    }

    @Test
    void sortingTheOrgTreeAsksForTheSortCodeScheme() {
        // Unlike the previous test, no sort scheme parameter row is inserted, so the sort button
        // opens no form and leaves a message containing "confirm".
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bos_org', 'bos_org', 'bos')");
        ListView list = orgViewTree("01");
        ((TreeView) list.getControl("treeview")).treeNodeClick("", "100000");
        list.itemClick("toolbarap", "tblsort");
        assertTrue(list.getShownForms().isEmpty());
        assertTrue(list.getMessages().toString().contains("confirm"), list.getMessages().toString());
    }

    @Test
    void theStructureTreeOpensOnTheDefaultBusinessUnitView() {
        ListView list = Forms.openList("bos_org_structure_tree", null);
        TreeView tree = list.getControl("treeview");
        // The page cache records the number of the view scheme the tree opened on.
        assertEquals("15", list.getPageCache().get("orgViewSchemeNumber"));
        tree.treeNodeClick("", "100000");
        assertEquals(new TreeSet<>(Arrays.asList("100000", "200", "400")), new TreeSet<>(tree.getNodes().keySet()));
    }

    @Test
    void theOrgF7OffersTheViewTypesAndSwitchesItsTreeToTheChosenOne() {
        ListView list = Forms.openList("bos_orgunit_f7", null);
        ComboEdit combo = list.getControl("cmborgtypelst");
        // The combo lists every function that has a view schema, in number order, including
        // Purchasing, whose view holds no org.
        assertEquals(Arrays.asList("01", "10", "15", "16"), combo.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        TreeView tree = list.getControl("treeview");
        // The initial tree is not the administrative one, so East, which is only in view 1, is
        // absent.
        assertFalse(tree.getNodes().containsKey("300"));
        // Choosing 01 updates the cached scheme number and the tree, and clicking Sales then shows
        // East.
        list.getModel().setValue("cmborgtypelst", "01");
        assertEquals("01", list.getPageCache().get("orgViewSchemeNumber"));
        tree.treeNodeClick("100000", "200");
        assertTrue(tree.getNodes().containsKey("300"), tree.getNodes().keySet().toString());
    }

    @Test
    void theAdminOrgF7KeepsTheAdministrativeViewWithItsTypeComboHidden() {
        ListView list = Forms.openList("bos_adminorg_f7", null);
        // The admin F7 hides the type combo and fixes the scheme number to 01.
        assertTrue(list.getHidden().contains("cmborgtypelst"));
        assertEquals("01", list.getPageCache().get("orgViewSchemeNumber"));
        TreeView tree = list.getControl("treeview");
        assertTrue(tree.getNodes().keySet().containsAll(Arrays.asList("100000", "200", "400")), tree.getNodes().keySet().toString());
    }

    @Test
    void theOrgViewListFollowsTheOrgSortScheme() {
        // With the name scheme, the view-1 rows come out Acme, East, Lab, Sales (ids 100000, 300,
        // 400, 200), i.e. by name, with Acme also the root.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p', '83bfebc8000037ac', 100000, 0, '{\"orgsortscheme\":\"name\"}')");
        ListView list = Forms.openList("bos_adminorg_structure", null);
        // Rows of other views are dropped by the view filter, so only administrative rows are
        // compared.
        List<String> orgs = list.getRows().stream().filter(r -> r.getLong("view") == 1L).map(r -> r.getString("org")).collect(Collectors.toList());
        assertEquals(Arrays.asList("100000", "300", "400", "200"), orgs);
    }

    @Test
    void theRelationListShowsOnlyTheAdministrativeReportingRelations() {
        // Two relation types are inserted, and the list is expected to keep relations of the first
        // only.
        sql("INSERT INTO t_org_typerelation (fid, fnumber, fname) VALUES (585511977942548480, '01', 'Reports to'), (7, '07', 'Other')");
        sql("INSERT INTO t_org_orgrelation (fid, ftyperelationid, ffromorgid, ftoorgid) VALUES (1, 585511977942548480, 200, 300), (2, 7, 200, 400)");
        ListView list = Forms.openList("bos_org_orgrelation", null);
        // Of the two relations from Sales, only row 1, of type 585511977942548480, is listed; the
        // type-7 row to Lab is left out.
        assertEquals(new TreeSet<>(Arrays.asList("1")), rowIds(list, "id"));
    }

    @Test
    void theDutyListShowsTheGroupsAndOpensANewDutyInTheFocusedGroup() {
        // Group 1 is preset and group 2 is not; each group holds one duty.
        sql("INSERT INTO t_org_dutygroup (fid, fnumber, fname, fispreset) VALUES (1, 'G1', 'Functions', '1'), (2, 'G2', 'Own', '0')");
        sql("INSERT INTO t_org_duty (fid, fnumber, fname, fgroupid) VALUES (11, 'D1', 'Finance', 1), (12, 'D2', 'Tours', 2)");
        ListView list = Forms.openList("bos_org_duty", null);
        TreeView tree = list.getControl("treeview");
        assertTrue(tree.getNodes().keySet().containsAll(Arrays.asList("1", "2")), tree.getNodes().keySet().toString());
        // Clicking group 1 under root node "0" sets the model's ispreset from that group and
        // limits the rows to its duty 11.
        tree.treeNodeClick("0", "1");
        assertEquals(Boolean.TRUE, list.getModel().getValue("ispreset"));
        assertEquals(new TreeSet<>(Arrays.asList("11")), rowIds(list, "id"));
        // A new duty opened from the list takes the focused group 1 as its group.
        list.itemClick("toolbarap", "tblnew");
        AbstractFormView duty = list.getShownForms().get(0);
        assertEquals("bos_org_duty", duty.getFormShowParameter().getFormId());
        assertEquals(1L, duty.getModel().getDataEntity().getLong("group_id"));
    }

    /**
     * Opens the department duty setting for the org whose departments are being related, passed as
     * orgNodeId.
     */
    private static AbstractFormView depDutySetting(long orgNodeId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_org_depdutysetting");
        p.setCustomParam("orgNodeId", orgNodeId);
        return Forms.open(p, null);
    }

    @Test
    void theDepartmentDutySettingSavesTheRelationAndADutyForOrgsWithoutOne() {
        sql("INSERT INTO t_org_dutygroup (fid, fnumber, fname) VALUES (1, 'G1', 'Functions')");
        sql("INSERT INTO t_org_duty (fid, fnumber, fname, fgroupid) VALUES (11, 'D1', 'Finance', 1), (12, 'D2', 'Sales duty', 1)");
        // The relation table is emptied, so East's row below is the only duty relation before the
        // save.
        sql("DELETE FROM t_org_dutyrelation");
        sql("INSERT INTO t_org_dutyrelation (fid, forgid, forgdutyid) VALUES (1, 300, 11)");
        AbstractFormView form = depDutySetting(200);
        // Row 0 pairs East with duty 12, and a second row pairs Lab with the same duty.
        form.getModel().setValue("org", 300L, 0);
        form.getModel().setValue("orgduty", 12L, 0);
        form.getModel().createNewEntryRow("entryentity");
        form.getModel().setValue("org", 400L, 1);
        form.getModel().setValue("orgduty", 12L, 1);
        // A successful save closes the form; otherwise its messages serve as the failure text.
        form.itemClick("toolbarap", "btadd");
        assertTrue(form.isClosed(), form.getMessages().toString());
        // Both rows become relations from Sales of type 585511977942548480, listed by ascending
        // target id.
        assertEquals(Arrays.asList("300", "400"), col("SELECT ftoorgid FROM t_org_orgrelation WHERE ffromorgid = 200 AND ftyperelationid = 585511977942548480 ORDER BY ftoorgid"));
        // East keeps the duty it holds; Lab gets the chosen one
        assertEquals(Arrays.asList("300:11", "400:12"), col("SELECT forgid || ':' || forgdutyid FROM t_org_dutyrelation ORDER BY forgid"));
    }

    @Test
    void theDepartmentDutySettingRefusesARowWithoutADutyAndSavesNothing() {
        AbstractFormView form = depDutySetting(200);
        form.getModel().setValue("org", 400L, 0);
        // Row 0 has an org but no duty, so the save leaves the form open with a message containing
        // "[1]", and no relation row is written.
        form.itemClick("toolbarap", "btadd");
        assertFalse(form.isClosed());
        assertTrue(form.getMessages().toString().contains("[1]"), form.getMessages().toString());
        assertEquals(Arrays.asList("0"), col("SELECT COUNT(*) FROM t_org_orgrelation"));
    }

    @Test
    void theDepartmentPickerLeavesOutRelatedOrgsAndFillsTheDutyAnOrgHolds() {
        sql("INSERT INTO t_org_duty (fid, fnumber, fname) VALUES (11, 'D1', 'Finance')");
        sql("DELETE FROM t_org_dutyrelation");
        // Lab holds duty 11, and East already has a relation from Sales.
        sql("INSERT INTO t_org_dutyrelation (fid, forgid, forgdutyid) VALUES (1, 400, 11)");
        sql("INSERT INTO t_org_typerelation (fid, fnumber, fname) VALUES (585511977942548480, '01', 'Reports to')");
        sql("INSERT INTO t_org_orgrelation (fid, ftyperelationid, ffromorgid, ftoorgid) VALUES (1, 585511977942548480, 200, 300)");
        AbstractFormView form = depDutySetting(200);
        kd.bos.form.field.OrgEdit picker = form.getControl("org");
        // The picker refuses East and accepts Lab.
        assertFalse(picker.select(300L), "East already reports to Sales");
        assertTrue(picker.select(400L));
        // Picking Lab fills row 0's duty with the one Lab holds, 11, and that duty cell is then
        // disabled.
        assertEquals(11L, form.getModel().getEntryEntity("entryentity").get(0).getDynamicObject("orgduty").getLong("id"));
        kd.bos.form.field.FieldEdit duty = ((EntryGrid) form.getControl("entryentity")).getFieldEdits().stream().filter(f -> "orgduty".equals(f.getFieldKey())).findFirst().get();
        assertFalse(duty.isEnable(0));
    }

    @Test
    void theDepartmentDutyEditMovesTheGivenOrgsToTheChosenDuty() {
        sql("INSERT INTO t_org_duty (fid, fnumber, fname) VALUES (11, 'D1', 'Finance'), (12, 'D2', 'Sales duty')");
        sql("DELETE FROM t_org_dutyrelation");
        sql("INSERT INTO t_org_dutyrelation (fid, forgid, forgdutyid) VALUES (1, 300, 11), (2, 400, 11)");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_org_deptdutyedit");
        // Only East is passed in lstOrgs; Lab holds the same duty but is not touched.
        p.setCustomParam("lstOrgs", Arrays.asList(300L));
        AbstractFormView form = Forms.open(p, null);
        // OK without a chosen duty shows the plugin's prompt, matched by resource key or by its
        // text, and changes no relation.
        form.click("btnok");
        assertTrue(form.getMessages().toString().contains("OrgDeptDutyEditPlugin_0") || form.getMessages().toString().contains("请选择"), form.getMessages().toString());
        // With duty 12 set, East moves from 11 to 12 and Lab stays on 11.
        form.getModel().setValue("duty", 12L);
        form.click("btnok");
        assertEquals(Arrays.asList("300:12", "400:11"), col("SELECT forgid || ':' || forgdutyid FROM t_org_dutyrelation ORDER BY forgid"));
    }

    /**
     * Opens the admin sort form on the children of Acme.
     */
    private static AbstractFormView adminSort() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_adminorg_sort");
        p.setCustomParam("parent", 100000L);
        return Forms.open(p, null);
    }

    @Test
    void theAdminOrgSortWritesTheNewOrderAsSortCodes() {
        AbstractFormView form = adminSort();
        // Rows start in the stored sort-code order, Sales then Lab.
        assertEquals(Arrays.asList(200L, 400L), form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        ((EntryGrid) form.getControl("entryentity")).entryRowClick(1);
        // With row 1 (Lab) selected, moving it to the top puts Lab first.
        form.itemClick("toolbar", "tbl_top");
        form.click("btnsave");
        assertTrue(form.isClosed(), form.getMessages().toString());
        // The save rewrites the sort codes, Lab to 200001 and Sales to 200002, swapping the stored
        // values that the next test shows.
        assertEquals(Arrays.asList("400:200001", "200:200002"), col("SELECT forgid || ':' || fsortcode FROM t_org_structure WHERE fviewid = 1 AND fparentid = 100000 ORDER BY fsortcode"));
    }

    @Test
    void theAdminOrgSortSavesNothingWhenTheOrderIsUnchangedAndMovesNeedARow() {
        AbstractFormView form = adminSort();
        // Moving to the bottom with no row selected gives one message and saving an unchanged
        // order another, hence two; the form stays open and Sales keeps 200001, Lab 200002.
        form.itemClick("toolbar", "tbl_bottom");
        form.click("btnsave");
        assertFalse(form.isClosed());
        assertEquals(2, form.getMessages().size(), form.getMessages().toString());
        assertEquals(Arrays.asList("200:200001", "400:200002"), col("SELECT forgid || ':' || fsortcode FROM t_org_structure WHERE fviewid = 1 AND fparentid = 100000 ORDER BY fsortcode"));
    }

    /** Opens the business-function schema editor on Purchasing and adds Acme as its root and Sales below it. */
    private static AbstractFormView purchasingWithAcmeAndSales() {
        // Opened without a show parameter, the editor sits on schema 10, Purchasing.
        AbstractFormView form = Forms.open("bos_org_viewschema_biz", null, null);
        assertEquals(10L, form.getModel().getDataEntity().getLong("id"));
        TreeView left = form.getControl("bizunittree");
        TreeView right = form.getControl("bizviewtree");
        // Checking Acme on the left and adding puts it in the right tree; Sales is then checked on
        // the left with Acme checked on the right, and the second add puts Sales in as well.
        left.treeNodeCheck("100000", true);
        form.click("btn_leveladd");
        left.treeNodeCheck("200", true);
        right.treeNodeCheck("100000", true);
        form.click("btn_leveladd");
        assertTrue(right.getNodes().keySet().containsAll(Arrays.asList("100000", "200")), right.getNodes().keySet().toString());
        return form;
    }

    @Test
    void theViewSchemaEditorSavesTheOrgsAddedToItsView() {
        // This orgmanagemode row for function 15 is present here;
        // inSingleOrgModeAViewSchemaTakesNoSecondOrg runs the same steps without it, and its save
        // is refused.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('om', '15', 100000, 0, '{\"orgmanagemode\":\"2\"}')");
        AbstractFormView form = purchasingWithAcmeAndSales();
        form.itemClick("tbmain", "bar_save");
        // Ordered by level: Acme is stored with parent 0 and long number Acme, and Sales under
        // 100000 with long number Acme!S01.
        assertEquals(Arrays.asList("100000:0:Acme", "200:100000:Acme!S01"), col("SELECT forgid || ':' || fparentid || ':' || flongnumber FROM t_org_structure WHERE fviewid = 10 ORDER BY flevel"));
    }

    @Test
    void aNewSchemaOfTheEditorIsSavedEnabled() {
        AbstractFormView form = Forms.open("bos_org_viewschema_biz", null, null);
        ((TreeView) form.getControl("schematree")).treeNodeClick("0", "15\\15");
        form.itemClick("tbmain", "bar_new");
        form.getModel().setValue("number", "500");
        form.getModel().setValue("name", "Units two");
        ((TreeView) form.getControl("bizunittree")).treeNodeCheck("100000", true);
        form.click("btn_leveladd");
        form.itemClick("tbmain", "bar_save");
        // The new schema 500 is stored with fenable 1 and Acme as its org.
        assertEquals(Arrays.asList("1:100000"), col("SELECT v.fenable || ':' || s.forgid FROM t_org_viewschema v JOIN t_org_structure s ON s.fviewid = v.fid WHERE v.fnumber = '500'"));
    }

    @Test
    void deletingAViewSchemaRemovesItsViewUnlessOtherDataUsesIt() {
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('om', '15', 100000, 0, '{\"orgmanagemode\":\"2\"}')");
        AbstractFormView form = purchasingWithAcmeAndSales();
        form.itemClick("tbmain", "bar_save");
        // A control strategy row pointing at view 10 blocks the delete: the message names the
        // table or column, and both structure rows stay.
        sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fctrlviewid) VALUES (1, 10)");
        form.itemClick("tbmain", "bar_delete");
        assertTrue(form.getMessages().toString().contains("T_BD_DefaultCtrlStrategy") || form.getMessages().toString().contains("fctrlviewid"), form.getMessages().toString());
        assertEquals(Arrays.asList("2"), col("SELECT COUNT(*) FROM t_org_structure WHERE fviewid = 10"));
        sql("DELETE FROM T_BD_DefaultCtrlStrategy");
        // Once that row is gone, the delete removes the schema row and all of its structure rows.
        form.itemClick("tbmain", "bar_delete");
        assertEquals(Arrays.asList("0"), col("SELECT COUNT(*) FROM t_org_viewschema WHERE fid = 10"));
        assertEquals(Arrays.asList("0"), col("SELECT COUNT(*) FROM t_org_structure WHERE fviewid = 10"));
    }

    @Test
    void inSingleOrgModeAViewSchemaTakesNoSecondOrg() {
        AbstractFormView form = purchasingWithAcmeAndSales();
        // The save throws a RuntimeException whose message names Purchasing, and view 10 keeps
        // Acme only.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> form.itemClick("tbmain", "bar_save"));
        assertTrue(refused.getMessage().contains("Purchasing"), refused.getMessage());
        assertEquals(Arrays.asList("100000"), col("SELECT forgid FROM t_org_structure WHERE fviewid = 10"));
    }

    @Test
    void aViewSchemaWithNoOrgIsNotSaved() {
        AbstractFormView form = Forms.open("bos_org_viewschema_biz", null, null);
        // Saving with no org gives the plugin's empty-view message, matched by resource key or by
        // text, and writes no structure row.
        form.itemClick("tbmain", "bar_save");
        assertTrue(form.getMessages().toString().contains("OrgViewSchemaBaseFormPlugin_7") || form.getMessages().toString().contains("视图方案不允许为空"), form.getMessages().toString());
        assertEquals(Arrays.asList("0"), col("SELECT COUNT(*) FROM t_org_structure WHERE fviewid = 10"));
    }

    @Test
    void theMainDataEditorSetsControlUnitsAndKeepsThoseWithOrgsBelow() {
        // East is added to the business-unit view under Sales as well.
        OrgParam east = new OrgParam();
        east.setId(300L);
        east.setParentId(200L);
        east.setDuty("15");
        ServiceFactory.getService(IOrgService.class).addDuty(Arrays.asList(east));
        // The main-data editor works on view 16.
        AbstractFormView form = Forms.open("bos_org_viewschema_md", null, null);
        TreeView right = form.getControl("bizviewtree");
        right.treeNodeCheck("400", true);
        // Checking Lab and setting it as control unit writes fisctrlunit 1 on its view-16 row.
        form.click("btn_setctrlunit");
        assertEquals(Arrays.asList("1"), col("SELECT fisctrlunit FROM t_org_structure WHERE fviewid = 16 AND forgid = 400"));
        right.treeNodeCheck("400", false);
        right.treeNodeCheck("200", true);
        // Removing Sales as control unit is refused with a message naming Sales, and its flag
        // stays 1.
        form.click("btn_delctrlunit");
        assertTrue(form.getMessages().toString().contains("Sales"), form.getMessages().toString());
        assertEquals(Arrays.asList("1"), col("SELECT fisctrlunit FROM t_org_structure WHERE fviewid = 16 AND forgid = 200"));
        right.treeNodeCheck("200", false);
        right.treeNodeCheck("400", true);
        // Lab can be removed, so its flag goes back to 0.
        form.click("btn_delctrlunit");
        assertEquals(Arrays.asList("0"), col("SELECT fisctrlunit FROM t_org_structure WHERE fviewid = 16 AND forgid = 400"));
    }

    @Test
    void theBusinessUnitAndMainDataSchemaEditorsShowTheirOwnTreeTypes() {
        AbstractFormView units = Forms.open("bos_org_viewschema_ou", null, null);
        TreeView schemas = units.getControl("schematree");
        // The schema tree holds root 0, the function node 15 and its schema node 15\15.
        assertEquals(new TreeSet<>(Arrays.asList("0", "15\\15", "15")), new TreeSet<>(schemas.getNodes().keySet()));
        // the business-unit view is built from the administrative tree
        assertEquals("1", units.getModel().getDataEntity().getDynamicObject("originalviewschema").getString("id"));
        AbstractFormView mainData = Forms.open("bos_org_viewschema_md", null, null);
        // The main-data editor's tree holds the same three kinds of node, for function 16.
        assertEquals(new TreeSet<>(Arrays.asList("0", "16\\16", "16")), new TreeSet<>(((TreeView) mainData.getControl("schematree")).getNodes().keySet()));
    }
}
