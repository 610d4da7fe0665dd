/*
 * Tests tree base-data forms, their parent F7 and the unassigned-data query, the add-view dialog
 * of the control-strategy card, and the address book's category tree. Each test seeds rows with
 * BdTestData.seed and sql, or with BaseDataListsTest.seed, opens a form or list through Forms,
 * drives clicks, searches and confirms, and compares primary keys through ids() or BdTestData.ids.
 * Comparisons are made with List.of, so order and count must both match. Several tests set the
 * request context's org to BdTestData.GROUP before opening the assist-data list, so the list acts
 * for that org.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

/** The tree base data's form, F7 controller and unassigned query, the card's add-view dialog and the address book's category tree. */
class BaseDataViewAndTreeFormsTest {

    /**
     * Collects the primary key of each list row in the list's own order, so a comparison with
     * List.of also checks that there are no extra rows.
     */
    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    void theParentF7OfTheTreeBaseDataShowsOnlyWhatTheUseOrgMayUse() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        // Root types 1 and 3 are both created by org 100 and enabled.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fctrlstrategy, fmasterid, fenable) VALUES "
                + "(1, '01', 'Root', 0, '01', 1, '1', 100, '1', 1, '1'), (3, '03', 'Other', 0, '03', 1, '1', 100, '1', 3, '1')");
        // Only type 1 has a use row for org 102; type 3 has none.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype_U (fdataid, fuseorgid, fcreateorgid) VALUES (1, 102, 100)");
        // under control (old model: use ranges) in the view of business units
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy, fupgradestatus) VALUES (2, 'bd_ctrlassistdatatype', 15, '1', '0')");
        BdTestData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_ctrlassistdatatype");
        // The use org 102 is passed as a string custom parameter; the parent F7 must carry it as
        // its use org and show type 1 only.
        p.setCustomParam("useorgId", "102");
        AbstractFormView form = Forms.open(p, null);

        ((BasedataEdit) form.getControl("parent")).click();

        // The parent field's click shows the F7 list as the form's first shown form.
        ListView f7 = (ListView) form.getShownForms().get(0);
        assertEquals(Long.valueOf(102L), ((ListShowParameter) f7.getFormShowParameter()).getUseOrgId());
        assertEquals(List.of(1L), ids(f7));
    }

    @Test
    void aNewTypeOpenedWithACreationOrgButNoNodeTakesThatOrg() {
        BdTestData.seed("0", "1");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_ctrlassistdatatype");
        // Only a creation org is passed, with no tree node; the new type's createorg ref then
        // takes 102.
        p.setCustomParam("createOrg", "102");
        AbstractFormView form = Forms.open(p, null);

        assertEquals(102L, form.getModel().getDataEntity().getRefId("createorg"));
    }

    @Test
    void theAssistDataTreeDeletesAnEmptyTypeOfItsPanelsCreateOrgAfterAConfirm() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdata', 'bd_ctrlassistdata', 'Data')");
        BdTestData.sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('C1', 'c1', 'Cloud')");
        // Types 12 and 13 are both roots in cloud C1, created by org 100.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fmasterid, fbizcloudid) VALUES "
                + "(12, 'K', 'Kind', 0, 'K', 1, '1', 100, 12, 'C1'), (13, 'S', 'Sort', 0, 'S', 1, '1', 100, 13, 'C1')");
        kd.bos.context.RequestContext.get().setOrgId(BdTestData.GROUP);
        ListView list = Forms.openList("bd_ctrlassistdatalist", null);
        TreeView tree = list.getControl("treeview");
        tree.treeNodeClick("", "12");

        list.click("btndel");
        // btndel only asks for a confirm; nothing is deleted until it is answered Yes.
        assertTrue(list.getMessages().toString().contains("您确认删除类别"), list.getMessages().toString());
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);

        // Type 12 had no data and is deleted; type 13 stays.
        assertEquals(List.of(13L), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype"));
        // the plugin's refreshNode redraws the tree: the deleted type is gone, a renamed one shows its new name
        assertEquals("tree [myroot 全部] [cloud_C1 Cloud] [13 Sort]", tree.describe());
        tree.treeNodeClick("cloud_C1", "13");
        list.click("btnedit");
        // Edit opens the type as the latest shown form; the tree shows the new name only after the
        // form is saved and closed.
        AbstractFormView type = list.getShownForms().get(list.getShownForms().size() - 1);
        type.getModel().setValue("name", "Sort 2");
        assertTrue(type.invokeOperation("save").isSuccess());
        type.close();
        assertEquals("tree [myroot 全部] [cloud_C1 Cloud] [13 Sort 2]", tree.describe());
    }

    /** A sibling type whose number starts with the deleted type's number is no descendant: it stays. */
    @Test
    void theAssistDataTreesDeleteKeepsASiblingWhoseNumberStartsTheSame() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdata', 'bd_ctrlassistdata', 'Data')");
        BdTestData.sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('C1', 'c1', 'Cloud')");
        // K2 starts with K's number but is another root, not a child of K.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fmasterid, fbizcloudid) VALUES "
                + "(12, 'K', 'Kind', 0, 'K', 1, '1', 100, 12, 'C1'), (13, 'K2', 'Kind 2', 0, 'K2', 1, '1', 100, 13, 'C1')");
        kd.bos.context.RequestContext.get().setOrgId(BdTestData.GROUP);
        ListView list = Forms.openList("bd_ctrlassistdatalist", null);
        list.<TreeView>getControl("treeview").treeNodeClick("", "12");

        list.click("btndel");
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);

        // The list's messages are the failure text, to show why 13 would have gone.
        assertEquals(List.of(13L), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype"), list.getMessages().toString());
    }

    @Test
    void theAssistDataTreesNewButtonSavesTheTypeUnderTheFocusedTypeForThePanelsOrgAndCloud() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        BdTestData.sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('C1', 'c1', 'Cloud')");
        // Type 11 is a root in cloud C1 created by org 100; clicking it focuses it for the new
        // button.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fctrlstrategy, fmasterid, fenable, fbizcloudid) VALUES (11, 'K1', 'Kinds', 0, 'K1', 1, '1', 100, '7', 11, '1', 'C1')");
        kd.bos.context.RequestContext.get().setOrgId(BdTestData.GROUP);
        ListView list = Forms.openList("bd_ctrlassistdatalist", null);
        list.<TreeView>getControl("treeview").treeNodeClick("", "11");

        list.click("btnnew");
        AbstractFormView form = list.getShownForms().get(0);
        form.getModel().setValue("number", "K1-N");
        form.getModel().setValue("name", "Kind N");
        assertTrue(form.invokeOperation("save").isSuccess());

        // The new type must have parent 11, create org 100 and cloud C1; a row missing any of
        // these returns an empty list.
        assertEquals(List.of(11L), BdTestData.ids("SELECT fparentid FROM t_bd_ctrlassistdatatype WHERE fnumber = 'K1-N' AND fcreateorgid = 100 AND fbizcloudid = 'C1'"));
    }

    @Test
    void theUnassignedTreeQueryListsTheTypesTheSearchedOrgDoesNotUse() throws Exception {
        BaseDataListsTest.seed();
        // Root orgs of the structure get level 1, every other org level 2.
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy, fupgradestatus) VALUES (2, 'bd_ctrlassistdatatype', 15, '1', '2')");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('2', 'bd_ctrlassistdatatype', 15)");
        BdTestData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fentityid) VALUES ('bd_unassign_tree_query', 'bd_unassign_tree_query', 'Unassigned', 'bd_ctrlassistdatatype')");
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fcreateorgid, fctrlstrategy, fmasterid, fbitindex) VALUES "
                + "(1, '01', 'Root', 100, '1', 1, 1), (3, '03', 'Other', 100, '1', 3, 2)");
        // Type 1 is assigned to the branch, so the branch uses type 1 but not type 3.
        new BaseDataAssignService("bd_ctrlassistdatatype").batchAssign(List.of(1L), List.of(BdTestData.BRANCH));
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bd_unassign_tree_query");
        p.setCustomParam("entityNumber", "bd_ctrlassistdatatype");
        ListView query = Forms.openList(p, null);

        ((Search) query.getControl("searchap_tree")).search("Branch");

        // Searching the org by name lists only type 3, the type the branch does not use.
        assertEquals(List.of(3L), ids(query), query.getMessages().toString());
    }

    @Test
    void theAddViewDialogRefusesABaseDataTheCardHasAndAddsAnother() {
        BaseDataListsTest.seed();
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy) VALUES (2, 'bd_ctrlassistdatatype', 15, '1')");
        BdTestData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        AbstractFormView card = Forms.open("bd_bdctrlstrtgy_card", null, null);
        card.click("label_add_bdview");
        AbstractFormView dialog = card.getShownForms().get(0);
        // The dialog receives the base data the card already has, as a comma-ended list.
        assertEquals("bd_currency,", dialog.getFormShowParameter().getCustomParam("entitys"));
        dialog.getModel().setValue("basedata", "bd_currency");
        dialog.getModel().setValue("ctrlview", 15L);

        dialog.click("btnok");
        // bd_currency is already on the card, so OK is refused with a message and adds no row.
        assertTrue(dialog.getMessages().toString().contains("基础数据已存在"), dialog.getMessages().toString());
        dialog.getModel().setValue("basedata", "bd_ctrlassistdatatype");
        dialog.click("btnok");

        // The second base data becomes row 1 of the card's entry, and the card is marked to
        // refresh its tree.
        assertEquals(2, card.getModel().getEntryRowCount("entry_basedata"));
        assertEquals("bd_ctrlassistdatatype", ((DynamicObject) card.getModel().getValue("basedata", 1)).getPkValue());
        assertEquals("true", card.getPageCache().get("refreshTree"));
    }

    @Test
    void theAddressBooksCategoryTreeFiltersTheAddressesByCategory() {
        // Category 1 is a root with child 2; address 10 is in category 2 and address 11 in
        // category 1.
        Host.reset();
        BdTestData.sql("INSERT INTO t_bd_addresscategory (fid, fnumber, fname, fparentid, fisleaf) VALUES (1, '01', 'Home', 0, '0'), (2, '0101', 'Office', 1, '1')");
        BdTestData.sql("INSERT INTO t_bd_address (fid, fnumber, fname, fgroupid) VALUES (10, 'A1', 'Main street', 2), (11, 'A2', 'Side street', 1)");
        ListView list = Forms.openList("bd_addressbook", null);
        TreeView tree = list.getControl("treeview");

        // the root's children (the root keeps the title the view drew): the first is clicked and the list shows its addresses
        tree.queryTreeNodeChildren("", "0");
        assertTrue(tree.getNodes().containsKey("1"));
        assertEquals("地址分类", tree.getNodes().get("0").getText());
        // After the root is expanded the first category is clicked, and the list shows only its
        // own address 11, not address 10 of its child.
        assertEquals(List.of(11L), ids(list));
        tree.queryTreeNodeChildren("0", "1");
        tree.treeNodeClick("1", "2");

        // Clicking category 2 switches the list to its address 10.
        assertEquals(List.of(10L), ids(list));
    }
}
