/*
 * Tests the screens that assign a currency to orgs and query assignments by org. Before each test,
 * BaseDataListsTest.seed runs, structure levels are set to one for roots and two otherwise, and an
 * EUR currency is saved, its key kept in eur. The open helper shows a list for ENTITY at GROUP
 * with the given data ids. The tests tick tree nodes, search, pick rows or click buttons.
 * Assignments are checked with BaseDataCommonService's filter of the data BRANCH may use, or
 * through the list's rows and messages.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The assign screens by org: the assign list's org tree, the assignment query by org (their tree searches) and the assignment list by org. */
class AssignByOrgScreensTest {

    /**
     * Key of the EUR currency saved in seed, passed as data id to the screens.
     */
    private Object eur;

    @BeforeEach
    void seed() {
        BaseDataListsTest.seed();
        // Rows with parent 0 get level 1 and every other row level 2, so the org trees have two
        // levels.
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
        eur = BaseDataListsTest.saveCurrency("EUR");
    }

    /**
     * Each screen opened here works on ENTITY with GROUP as use org, and the ids become the data
     * it acts on.
     */
    private static ListView open(String listId, Object... ids) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(listId);
        p.setCustomParam("entityNumber", ENTITY);
        p.setCustomParam("useOrgId", GROUP);
        p.setCustomParam("ids", List.of(ids));
        return Forms.openList(p, null);
    }

    @Test
    void theAssignListAssignsTheDataToTheTickedOrgOfItsTree() {
        ListView assign = open("bd_assign", eur, BaseDataListsTest.saveCurrency("GBP"));
        TreeView tree = assign.getControl("treeviewap");
        // its search box searches the data's number and name
        ((Search) assign.getControl("searchap")).search("EU");
        assertEquals(List.of(eur), assign.getRows().stream().map(DynamicObject::getPkValue).toList());
        // Ticking BRANCH in the tree and selecting eur set up the assignment that btn_assign
        // carries out.
        tree.treeNodeCheck(String.valueOf(BRANCH), true);
        assign.select(eur);

        assign.click("btn_assign");

        // The assignment holds if exactly one row of eur lies within the data BRANCH may use. The
        // messages are shown if the check fails.
        QFilter usable = new BaseDataCommonService().getBaseDataFilter(ENTITY, BRANCH);
        assertEquals(1, QueryServiceHelper.query(ENTITY, "id", new QFilter[] {usable, new QFilter("id", "=", eur)}).size(),
                assign.getMessages().toString());
    }

    @Test
    void theTreeSearchOfTheAssignListAndTheQueryByOrgTicksTheOrgFoundInTheirTree() {
        // Both pages have the same tree and search controls, so the same checks run on each.
        for (String page : List.of("bd_assign", "bd_assign_query_new")) {
            ListView view = open(page, eur);
            TreeView tree = view.getControl("treeviewap");

            ((Search) view.getControl("searchap_tree")).search("Branch");

            assertTrue(tree.getNodes().containsKey(String.valueOf(BRANCH)), page);
            assertTrue(tree.getTreeState().getCheckedNodeIds().contains(String.valueOf(BRANCH)), page + " " + view.getMessages());
            // the list's own search box filters the rows and searches no org
            ((Search) view.getControl("searchap")).search("EUR");
            // The message checked here is one the list's own search must not raise.
            assertTrue(!view.getMessages().toString().contains("组织不存在"), page + " " + view.getMessages());
        }
    }

    @Test
    void theAssignmentQueryByOrgListsTheDataOfTheTickedOrgAndItsChildren() throws Exception {
        // eur is assigned to BRANCH first. With include-children on, ticking GROUP covers BRANCH,
        // so the query returns that one assignment.
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));
        ListView query = open("bd_assign_query_new", eur);
        query.getModel().setValue("chkincludechild", true);
        ((TreeView) query.getControl("treeviewap")).treeNodeCheck(String.valueOf(GROUP), true);

        query.click("btn_query");

        DynamicObject row = query.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(1, query.getModel().getEntryRowCount("entryentity"), query.getMessages().toString());
        assertEquals(BRANCH, row.get("useorgid"));
        // The row carries both the use org's id and its name.
        assertEquals("Branch", row.get("useorg"));
    }

    /** A root org that is no control unit is not in the cached tree: ticking it with its children ticks its control units. */
    @Test
    void theAssignmentQueryByOrgTicksARootThatIsNoControlUnitWithItsChildren() {
        // Only GROUP's structure rows lose the control-unit flag, and BRANCH keeps it.
        BdTestData.sql("UPDATE t_org_structure SET fisctrlunit = '0' WHERE forgid = ?", GROUP);
        ListView query = open("bd_assign_query_new", eur);
        query.getModel().setValue("chkincludechild", true);
        TreeView tree = query.getControl("treeviewap");

        // Include-children is set before the tick, so ticking GROUP must also tick BRANCH.
        tree.treeNodeCheck(String.valueOf(GROUP), true);

        assertTrue(tree.getTreeState().getCheckedNodeIds().containsAll(List.of(String.valueOf(GROUP), String.valueOf(BRANCH))),
                tree.getTreeState().getCheckedNodeIds() + " " + query.getMessages());
    }

    @Test
    void theAssignmentListByOrgShowsTheOrgsTheDataIsAssignedToAndWhoAssignedThem() throws Exception {
        // The assignment is made through the service while the context acts at GROUP, which the
        // list later shows as the assigning org.
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));

        ListView list = open("bd_assign_org", eur);

        // The basedata field holds the currency passed in ids.
        assertEquals(eur, ((DynamicObject) list.getModel().getValue("basedata")).getPkValue());
        assertEquals(1, list.getRows().size(), list.getMessages().toString());
        assertEquals(BRANCH, list.getRows().get(0).getPkValue());
        assertEquals("Group", list.getRows().get(0).get("assignorgname"));
        assertTrue(list.getMessages().isEmpty(), list.getMessages().toString());
    }

    @Test
    void theAssignDialogAssignsTheDataToTheOrgsPickedInItsList() {
        // The dialog is opened as a plain form with query false and the data numbers next to their
        // ids.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bd_assign_org");
        p.setCustomParams(java.util.Map.of("entityNumber", ENTITY, "useOrgId", GROUP, "ids", List.of(eur), "numbers", List.of("EUR"), "query", false));
        kd.bos.form.AbstractFormView dialog = Forms.open(p, null);
        kd.bos.list.BillList orgs = dialog.getControl("billListap");
        // Confirming before any org is picked gives only the tip message.
        dialog.click("btnok");
        assertEquals("[tip: 请选择要分配的组织]", dialog.getMessages().toString());

        // After BRANCH is picked, the second confirm assigns eur to it. The selected-items list
        // shows BRANCH's id as its first item.
        orgs.pick(true, BRANCH);
        dialog.click("btnok");

        // its row click listener shows the picked org
        assertEquals(String.valueOf(BRANCH), ((kd.bos.list.F7SelectedList) dialog.getControl("f7selectedlistap")).getItems().get(0).getValue());
        QFilter usable = new BaseDataCommonService().getBaseDataFilter(ENTITY, BRANCH);
        assertEquals(1, QueryServiceHelper.query(ENTITY, "id", new QFilter[] {usable, new QFilter("id", "=", eur)}).size(), dialog.getMessages().toString());
    }

    @Test
    void theAssignmentListByOrgCancelsTheAssignmentOfTheSelectedOrg() throws Exception {
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));
        ListView list = open("bd_assign_org", eur);
        // Rows of this list are keyed by org, so BRANCH is selected by its org id.
        list.select(BRANCH);

        list.click("btn_assign_cancel");

        QFilter usable = new BaseDataCommonService().getBaseDataFilter(ENTITY, BRANCH);
        assertTrue(QueryServiceHelper.query(ENTITY, "id", new QFilter[] {usable, new QFilter("id", "=", eur)}).isEmpty(),
                list.getMessages().toString());
        // The list's rows are reread only on refresh, which then finds no assigned org.
        list.refresh();
        assertTrue(list.getRows().isEmpty(), list.getRows().toString());
    }
}
