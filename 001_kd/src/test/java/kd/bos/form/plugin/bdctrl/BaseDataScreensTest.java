/*
 * Opens the base-data screens through Forms and checks both the messages the views collect and the
 * rows their actions leave in the tables. The screens are the generic edit form, the list and its
 * toolbar actions, the assignment queries, the cancel-assign F7, the org bitmap maintenance form,
 * the default-strategies form and the tree lists. Most tests seed data, select records in a
 * ListView and click a toolbar item. They then take the form that item opened from getShownForms
 * and drive it in turn. branchList and typesList set the RequestContext org before opening their
 * list, which decides the org that list acts for.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
import static kd.bos.bd.BdTestData.SALES;
import static kd.bos.bd.BdTestData.USD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.host.Forms;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The screens the base-data list opens and the F7 controller, on the currencies of BaseDataListsTest. */
class BaseDataScreensTest {

    @Test
    void theGenericFormDefaultsTheCreatingOrgAndSavesIntoItsBitmap() {
        BaseDataListsTest.seed();

        // With no show parameter, the form fills createorg itself. The value is read before any
        // setValue, so the assertion checks the default and not a value the test wrote.
        AbstractFormView form = Forms.open(ENTITY, null, null);
        Object createOrg = ((DynamicObject) form.getModel().getValue("createorg")).getPkValue();
        form.getModel().setValue("number", "EUR");
        form.getModel().setValue("name", "Euro");
        form.invokeOperation("save");

        assertEquals(GROUP, createOrg);
        // The number comes back through GROUP's usable-data filter only if the save put EUR into
        // GROUP's bitmap.
        QFilter usable = new kd.bos.bd.service.BaseDataCommonService().getBaseDataFilter(ENTITY, GROUP);
        assertEquals("EUR", QueryServiceHelper.queryOne(ENTITY, "number", new QFilter[] {usable}).getString("number"));
    }

    /** The form's toolbar: the creating org disables the data; another use org is refused by the plugin's check. */
    @Test
    void theFormsToolbarDisablesOnlyForTheCreatingOrg() {
        BaseDataListsTest.seed();
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        // The same record is opened twice, for BRANCH first and then for GROUP. BRANCH's click
        // must leave fenable at "1", so GROUP's "0" comes from its own click.
        for (long useOrg : new long[] {BRANCH, GROUP}) {
            FormShowParameter p = new kd.bos.base.BaseShowParameter();
            p.setFormId(ENTITY);
            p.setPkId(eur);
            // The org the form acts for reaches it only through this custom parameter, as a
            // decimal string.
            p.setCustomParam("useorgId", String.valueOf(useOrg));
            AbstractFormView form = Forms.open(p, null);

            form.itemClick("tbmain", "bar_disable");

            // fenable is read from the table rather than the model, so the check covers what the
            // disable stored. On failure the form's messages are shown.
            assertEquals(useOrg == GROUP ? "0" : "1", BdTestData.ids("SELECT fenable FROM t_bd_currency WHERE fid = ?", eur).get(0).toString(), form.getMessages().toString());
        }
    }

    @Test
    void theUnassignedQueryShowsTheControlUnitsAndTheDataNotAssignedToTheOrg() {
        BaseDataListsTest.seed();
        // Gives the org structure rows levels: 1 for each root row, whose fparentid is 0, and 2
        // for every other row.
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        ListView list = Forms.openList(ENTITY, null);
        list.select(eur);

        list.itemClick("toolbarap", "tblunassign_search");
        // The query is the first form the list showed. Its def id must be bd_unassign_query.
        ListView query = (ListView) list.getShownForms().get(0);
        TreeView tree = query.getControl("treeviewap");

        assertEquals("bd_unassign_query", query.getDef().id);
        // Both control units 100 and 102 must appear as node keys. The failure message prints the
        // keys actually present.
        assertTrue(tree.getNodes().keySet().containsAll(List.of("100", "102")), tree.getNodes().keySet().toString());
        // the data picked is assigned to the branch picked in the tree
        BdTestData.sql("UPDATE t_bd_currency SET fctrlstrategy = '2'");
        // Node 102 becomes the target org. The later check looks for BRANCH in t_bd_currency_m, so
        // this node is BRANCH's.
        tree.treeNodeClick(null, "102");
        query.select(eur);
        query.click("btn_assign");
        // t_bd_currency_m is the table the bitmap add test also checks. Finding BRANCH among its
        // forgid values shows that btn_assign wrote the assignment.
        assertTrue(BdTestData.ids("SELECT forgid FROM t_bd_currency_m").contains(BRANCH), query.getMessages().toString());
    }

    @Test
    void theCancelAssignF7CancelsThePickedOrgsOnItsOk() throws Exception {
        BaseDataListsTest.seed();
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        BdTestData.sql("UPDATE t_bd_currency SET fctrlstrategy = '2'");
        // EUR is assigned to BRANCH directly through the service, so the cancel-assign F7 has an
        // assignment to undo.
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));
        ListView list = Forms.openList(ENTITY, null);
        list.select(eur);
        list.itemClick("toolbarap", "btn_bd_unassign");
        // The F7 that btn_bd_unassign opens is the first shown form. Picking BRANCH there and
        // pressing btnok must cancel only that org's assignment.
        ListView f7 = (ListView) list.getShownForms().get(0);
        f7.select(BRANCH);
        f7.click("btnok");
        // BRANCH's usable-data filter is combined with an id filter for EUR. A result size of 0
        // means BRANCH can no longer use EUR.
        QFilter[] usedByBranch = {new kd.bos.bd.service.BaseDataCommonService().getBaseDataFilter(ENTITY, BRANCH), new QFilter("id", "=", eur)};
        assertEquals(0, QueryServiceHelper.query(ENTITY, "id", usedByBranch).size(), f7.getMessages().toString());
    }

    @Test
    void theControlStrategyChangeRefusesAssignedData() throws Exception {
        BaseDataListsTest.seed();
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        // Unlike the cancel-assign test, no strategy update comes before this assignment.
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));
        ListView list = Forms.openList(ENTITY, null);
        list.select(eur);

        list.itemClick("toolbarap", "bdctrlchange");

        assertTrue(list.getMessages().toString().contains("数据未分配才能变更控制策略"), list.getMessages().toString());
        // No form may open, so the refusal comes before any change page is shown.
        assertTrue(list.getShownForms().isEmpty());
    }

    /** The old use-range model with a control view; the branch acts and its list is open with its own data JPY. */
    static ListView branchList() {
        // The currency form is registered in app1, an app every user may use, and control view 15
        // is bound to bd_currency.
        BdTestData.seed("0", "2");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_currency', 'bd_currency', 'Currency', 'app1')");
        BdTestData.sql("INSERT INTO t_meta_bizapp (fid, fnumber, fallUserApp) VALUES ('app1', 'app1', '1')");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        // JPY, id 1003, is created and managed by org 102 and is its own master. This gives the
        // branch data of its own for the refusal test.
        BdTestData.sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fcreateorgid, forgid, fctrlstrategy, fmasterid, fstatus) VALUES (1003, 'JPY', 'Yen', 102, 102, '2', 1003, 'C')");
        // USD is assigned through BaseDataServiceHelper with GROUP as the assigning org, so BRANCH
        // may use it before the list opens.
        kd.bos.servicehelper.basedata.BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));
        // The request org is switched before openList, which makes the branch the acting org of
        // the list that opens.
        RequestContext.get().setOrgId(BRANCH);
        return Forms.openList(ENTITY, null);
    }

    @Test
    void personalizedEditOpensTheGroupsDataAsTheBranchsCopy() {
        ListView list = branchList();
        list.select(USD);

        list.itemClick("toolbarap", "personalizedmodify");

        AbstractFormView form = list.getShownForms().get(0);
        // The copy form's useorg must be BRANCH, which shows that the edit opened the group's USD
        // as the branch's copy.
        assertEquals(BRANCH, ((DynamicObject) form.getModel().getValue("useorg")).getPkValue(), list.getMessages().toString());
    }

    @Test
    void theBranchsCopyFollowsTheGroupsFieldRules() {
        ListView list = branchList();
        // A strategy for control view 1 and unit 100 gets detail strategy 2 and two field rules.
        // sign may be neither shared nor updated, while name may be both.
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (600, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (601, 600, 0, 100, '2')");
        BdTestData.sql("INSERT INTO T_BD_CtrlStgyFieldDtl (fdetailid, fentryid, fseq, ffieldnumber, fisallowshare, fisallowupdate) VALUES (701, 601, 0, 'sign', '0', '0'), (702, 601, 1, 'name', '1', '1')");
        list.select(USD);

        list.itemClick("toolbarap", "bar_individuation");

        AbstractFormView form = list.getShownForms().get(0);
        // Three conditions are expected: sign is hidden, name stays enabled, and number, which has
        // no field-rule row, is disabled. On failure, both sets are printed.
        assertTrue(form.getHidden().contains("sign") && !form.getDisabled().contains("name") && form.getDisabled().contains("number"),
                form.getHidden() + " " + form.getDisabled());
    }

    @Test
    void personalizedEditRefusesTheBranchsOwnDataWithTheCreateOrgsName() {
        ListView list = branchList();
        list.select(1003L);

        list.itemClick("toolbarap", "personalizedmodify");

        // The whole message list is compared, so the tip must be the only message. It carries the
        // literal createorg where an org name would go.
        assertEquals(List.of("tip: 当前业务组织是该数据的createorg"), list.getMessages());
    }

    @Test
    void theAssignmentQueryByDataListsTheOrgsTheDataWasAssignedToAndCancelsThePickedOne() throws Exception {
        BaseDataListsTest.seed();
        // A zh_CN name row for org 100 lets the query's createorg column read Group, which the
        // test checks.
        BdTestData.sql("INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('g', 100, 'zh_CN', 'Group')");
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));
        ListView list = Forms.openList(ENTITY, null);
        list.select(eur);

        list.itemClick("toolbarap", "tblassign_searchorg");
        // This guards the get(0) below. If the button showed nothing, the list's messages explain
        // why.
        assertTrue(!list.getShownForms().isEmpty(), list.getMessages().toString());
        AbstractFormView query = list.getShownForms().get(0);
        List<Object> orgs = new ArrayList<>();
        // useorgid is collected in row order, so indexOf(BRANCH) gives the row used both for the
        // createorg check and for the row click.
        for (DynamicObject row : query.getModel().getEntryEntity("entryentity")) {
            orgs.add(row.get("useorgid"));
        }

        assertEquals("bd_assign_query_by_data", query.getDef().id);
        assertTrue(orgs.contains(BRANCH), orgs + " " + query.getMessages());
        assertEquals("Group", query.getModel().getValue("createorg", orgs.indexOf(BRANCH)));
        // its cancel-assign button: no row picked, then the branch's row
        query.click("btnunassign");
        ((EntryGrid) query.getControl("entryentity")).entryRowClick(orgs.indexOf(BRANCH));
        // The first btnunassign, with no row picked, yields the tip. The second, after the row
        // click, cancels the assignment and yields success, and the expected list fixes that
        // order.
        query.click("btnunassign");
        assertEquals(List.of("tip: 请选择要取消分配的数据。", "success: 操作成功"), query.getMessages());
        QFilter usable = new kd.bos.bd.service.BaseDataCommonService().getBaseDataFilter(ENTITY, BRANCH);
        // An empty result under BRANCH's usable filter plus EUR's id shows that the cancel took
        // effect.
        assertTrue(QueryServiceHelper.query(ENTITY, "id", new QFilter[] {usable, new QFilter("id", "=", eur)}).isEmpty());
    }

    @Test
    void theFilterControllerKeepsTheListToTheUseOrgsData() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        // Here a usage row in t_bd_currency_U, not a bitmap, lets org 102 use record 1001, which
        // org 100 created.
        BdTestData.sql("INSERT INTO t_bd_currency_U (fdataid, fuseorgid, fcreateorgid) VALUES (1001, 102, 100)");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(ENTITY);
        p.setUseOrgId(BRANCH);
        p.setListFilterParameter(new kd.bos.list.ListFilterParameter());
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(p);

        // The controller adds its filters to the event, and the query below uses exactly those
        // filters.
        new BasedataFilterController().buildBaseDataCoreFilter(event);

        List<Object> usable = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(ENTITY, "id", event.getQFilters().toArray(new QFilter[0]))) {
            usable.add(o.get("id"));
        }
        // The usable ids must be exactly [1001].
        assertEquals(List.of(1001L), usable);
    }

    @Test
    void theOrgBitmapMaintenanceIsForAdministratorsOnly() throws Exception {
        BdTestData.seed("2", "1");
        // USD is assigned to SALES, so SALES's bitmap has a row for the administrator's list to
        // show.
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(SALES));
        // Old admin mode is switched off, then an enabled admin scheme with a top admin group is
        // added. User 1002 joins that group and user 1001 stays outside it.
        BdTestData.sql("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        BdTestData.sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 's1', 'scheme', '1')");
        BdTestData.sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype) VALUES (10, 'top', 'top', 0, 1, 1, 1)");
        BdTestData.sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1002, 10)");
        // User 1001, who is outside the admin group, opens the form first and must get the
        // no-permission message.
        RequestContext.get().setUserId("1001");

        AbstractFormView form = Forms.open("bd_basedataorgbit", null, null);

        assertTrue(form.getMessages().toString().contains("没有权限"), form.getMessages().toString());

        // an administrator sees the data in the org's bitmap
        RequestContext.get().setUserId("1002");
        AbstractFormView admin = Forms.open("bd_basedataorgbit", null, null);
        assertTrue(admin.getMessages().isEmpty(), admin.getMessages().toString());
        // Picking the entity and then SALES fills the bill list, and the first ten rows are read
        // from it.
        admin.getModel().setValue("basedataentity", ENTITY);
        admin.getModel().setValue("org", SALES);
        List<Object> shown = new ArrayList<>();
        ((BillList) admin.getControl("billlistap")).getListModel().getData(0, 10).forEach(o -> shown.add(o.getPkValue()));
        assertEquals(List.of(USD), shown, admin.getMessages().toString());

        // the add tab: the picked org and data fill their rows, the add puts the data's bit into the org's bitmap
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_currency', 'bd_currency', 'Currency', 'app1')");
        BdTestData.sql("INSERT INTO t_meta_bizapp (fid, fnumber, fallUserApp) VALUES ('app1', 'app1', '1')");
        ((kd.bos.form.container.Tab) admin.getControl("tabap")).activeTab("addtap");
        // Each pair runs a picker operation, selects the given id and confirms: BRANCH as the org
        // first, then USD as the data.
        for (String[] pick : new String[][] {{"batch_select_org", String.valueOf(BRANCH)}, {"batch_select_bd", String.valueOf(USD)}}) {
            admin.invokeOperation(pick[0]);
            // Shown forms accumulate, so the last one is the picker this iteration just opened.
            ListView picker = (ListView) admin.getShownForms().get(admin.getShownForms().size() - 1);
            picker.select(Long.valueOf(pick[1]));
            picker.click("btnok");
        }
        // Row 0 of the org entry must show G2, the number the test expects for the picked BRANCH.
        assertEquals("G2", admin.getModel().getValue("addorgnumber", 0));
        ((EntryGrid) admin.getControl("addorgentry")).entryRowClick(0);
        // The add works on the clicked row 0 and must leave BRANCH in t_bd_currency_m.
        admin.click("add");
        assertTrue(BdTestData.ids("SELECT forgid FROM t_bd_currency_m").contains(BRANCH), admin.getMessages().toString());
    }

    /** The fill tab's button stores the computed bitmaps: data the group shares (strategy 6) goes into its subordinates'. */
    @Test
    void theBitmapFillStoresTheSharedDataInTheSubordinatesBitmaps() {
        // The setup matches the admin test, except that "6" is the second seed argument, the
        // shared strategy the doc comment names.
        BdTestData.seed("2", "6");
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
        BdTestData.sql("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        BdTestData.sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 's1', 'scheme', '1')");
        BdTestData.sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype) VALUES (10, 'top', 'top', 0, 1, 1, 1)");
        BdTestData.sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1002, 10)");
        RequestContext.get().setUserId("1002");
        AbstractFormView admin = Forms.open("bd_basedataorgbit", null, null);
        admin.getModel().setValue("basedataentity", ENTITY);

        admin.click("btnfill");

        // Sorted by forgid, the table must hold exactly GROUP, SALES and BRANCH and no other org.
        assertEquals(List.of(GROUP, SALES, BRANCH), BdTestData.ids("SELECT forgid FROM t_bd_currency_m ORDER BY forgid"),
                admin.getMessages().toString());
    }

    @Test
    void theDefaultStrategiesFormSavesAChangedRowAndADeletedOne() {
        BdTestData.seed("2", "1");
        // A second default-strategy row, id 2, is added, and then every row's data type is set to
        // 1.
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid) VALUES (2, 'bd_country')");
        BdTestData.sql("UPDATE T_BD_DefaultCtrlStrategy SET fdatatype = '1'");

        AbstractFormView form = Forms.open("bd_bddefctrlstrtgy_dyform", null, null);
        // Row 0 gets strategy S, and row 1 is then clicked and deleted, so the single save covers
        // one change and one deletion.
        form.getModel().setValue("defaultctrlstrategy", "S", 0);
        ((EntryGrid) form.getControl("entryentity")).entryRowClick(1);
        form.itemClick("advcontoolbarap", "bar_deleteentry");
        form.itemClick("toolbarap", "bar_save");

        assertEquals(List.of("message: 保存成功"), form.getMessages());
        assertEquals(List.of(1L), BdTestData.ids("SELECT fid FROM T_BD_DefaultCtrlStrategy WHERE fdefaultctrlstrategy = 'S' AND fdefaultctrlmode = '4'"));
        // Only id 1 is left, so the deleted row 2 is gone from the table and not merely hidden in
        // the grid.
        assertEquals(List.of(1L), BdTestData.ids("SELECT fid FROM T_BD_DefaultCtrlStrategy"));
    }

    @Test
    void theTreeListOfTreeBaseDataShowsWhatTheUseOrgMayUse() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, fcreateorgid, fctrlstrategy, fmasterid) VALUES "
                + "(1, '01', 'Root', 0, '01', 100, '1', 1), (3, '03', 'Other', 0, '03', 100, '1', 3)");
        // Types 1 and 3 are both root nodes created by org 100, but only type 1 has a usage row
        // for org 102.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype_U (fdataid, fuseorgid, fcreateorgid) VALUES (1, 102, 100)");
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy, fupgradestatus) VALUES (2, 'bd_ctrlassistdatatype', 15, '1', '0')");
        BdTestData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_ctrlassistdatatype");
        // The list opens as a lookup for use org BRANCH, the org the usage row names.
        p.setLookUp(true);
        p.setUseOrgId(BRANCH);

        ListView list = Forms.openList(p, null);

        // describe lists the entity node 0 and then Root, so Other, which has no usage row for the
        // branch, must be absent.
        assertEquals("tree [0 bd_ctrlassistdatatype] [1 Root]", list.getTreeListView().getTreeView().describe(), list.getMessages().toString());
    }

    /** The types' tree list opened by the group: its form in an app every user may use (the list's business orgs), control view 15. */
    private static ListView typesList(String types) {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types', 'app1')");
        BdTestData.sql("INSERT INTO t_meta_bizapp (fid, fnumber, fallUserApp) VALUES ('app1', 'app1', '1')");
        BdTestData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('2', 'bd_ctrlassistdatatype', 15)");
        // Callers pass the rows as a SQL VALUES list in this column order: fid, fnumber, fname,
        // fparentid, flongnumber, fisleaf, fcreateorgid, fctrlstrategy, fmasterid, fenable.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, fisleaf, fcreateorgid, fctrlstrategy, fmasterid, fenable) VALUES " + types);
        // GROUP is made the acting org before openList.
        RequestContext.get().setOrgId(GROUP);
        return Forms.openList("bd_ctrlassistdatatype", null);
    }

    /** The tree list's delete carries the list's org: a node the branch created, and so its parent, stay. */
    @Test
    void theTreeListsDeleteRefusesANodeAnotherOrgCreated() {
        // Root (id 1, created by org 100, not a leaf) has Child (id 2, a leaf created by org 102)
        // under it, and both use strategy 7.
        ListView list = typesList("(1, '01', 'Root', 0, '01', '0', 100, '7', 1, '1'), (2, '0101', 'Child', 1, '01.0101', '1', 102, '7', 2, '1')");
        list.select(1L, 2L);

        // The errors are joined into one string so that both messages can be found in it.
        String errors = list.invokeOperation("delete").getErrors().toString();

        assertTrue(errors.contains("创建组织") && errors.contains("子节点未能删除"), errors);
        // Both rows remain: the child is refused, and the root stays with it.
        assertEquals(List.of(1L, 2L), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype ORDER BY fid"));
    }

    /** The tree list's new (toolbar): under a leaf node its checks read the parent through the tree's group field, then the form opens. */
    @Test
    void theTreeListsNewUnderALeafRunsItsChecksAndOpensTheForm() {
        // Root is stored as a leaf (fisleaf '1'), which is the case where the new action reads the
        // parent through the tree's group field.
        ListView list = typesList("(1, '01', 'Root', 0, '01', '1', 100, '7', 1, '1')");
        // Clicking node 1 under parent 0 makes Root the selected node when tblnew runs.
        list.getTreeListView().getTreeView().treeNodeClick("0", "1");

        list.itemClick("toolbarap", "tblnew");

        // The shown form must be the types form itself. If nothing opened, the list's messages
        // explain why.
        assertEquals("bd_ctrlassistdatatype", ((AbstractFormView) list.getShownForms().get(0)).getDef().id, list.getMessages().toString());
    }
}
