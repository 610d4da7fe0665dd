package kd.bos.form.plugin.bdctrl;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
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
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.host.Forms;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The screens the base-data list opens and the F7 controller, on the currencies of BaseDataListsTest. */
class BaseDataScreensTest {

    @Test
    void theGenericFormDefaultsTheCreatingOrgAndSavesIntoItsBitmap() {
        BaseDataListsTest.seed();

        AbstractFormView form = Forms.open(ENTITY, null, null);
        Object createOrg = ((DynamicObject) form.getModel().getValue("createorg")).getPkValue();
        form.getModel().setValue("number", "EUR");
        form.getModel().setValue("name", "Euro");
        form.invokeOperation("save");

        assertEquals(GROUP, createOrg);
        QFilter usable = new kd.bos.bd.service.BaseDataCommonService().getBaseDataFilter(ENTITY, GROUP);
        assertEquals("EUR", QueryServiceHelper.queryOne(ENTITY, "number", new QFilter[] {usable}).getString("number"));
    }

    @Test
    void theUnassignedQueryShowsTheControlUnitsAndTheDataNotAssignedToTheOrg() {
        BaseDataListsTest.seed();
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        ListView list = Forms.openList(ENTITY, null);
        list.select(eur);

        list.itemClick("toolbarap", "tblunassign_search");
        ListView query = (ListView) list.getShownForms().get(0);
        TreeView tree = query.getControl("treeviewap");

        assertEquals("bd_unassign_query", query.getDef().id);
        assertTrue(tree.getNodes().keySet().containsAll(List.of("100", "102")), tree.getNodes().keySet().toString());
    }

    @Test
    void theControlStrategyChangeRefusesAssignedData() throws Exception {
        BaseDataListsTest.seed();
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));
        ListView list = Forms.openList(ENTITY, null);
        list.select(eur);

        list.itemClick("toolbarap", "bdctrlchange");

        assertTrue(list.getMessages().toString().contains("数据未分配才能变更控制策略"), list.getMessages().toString());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void theAssignmentQueryByDataListsTheOrgsTheDataWasAssignedTo() throws Exception {
        BaseDataListsTest.seed();
        BdTestData.sql("UPDATE t_org_structure SET flevel = CASE WHEN fparentid = 0 THEN 1 ELSE 2 END");
        Object eur = BaseDataListsTest.saveCurrency("EUR");
        new BaseDataAssignService(ENTITY).batchAssign(List.of((Long) eur), List.of(BRANCH));
        ListView list = Forms.openList(ENTITY, null);
        list.select(eur);

        list.itemClick("toolbarap", "tblassign_searchorg");
        assertTrue(!list.getShownForms().isEmpty(), list.getMessages().toString());
        AbstractFormView query = list.getShownForms().get(0);
        List<Object> orgs = new ArrayList<>();
        for (DynamicObject row : query.getModel().getEntryEntity("entryentity")) {
            orgs.add(row.get("useorgid"));
        }

        assertEquals("bd_assign_query_by_data", query.getDef().id);
        assertTrue(orgs.contains(BRANCH), orgs + " " + query.getMessages());
    }

    @Test
    void theFilterControllerKeepsTheListToTheUseOrgsData() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        BdTestData.sql("INSERT INTO t_bd_currency_U (fdataid, fuseorgid, fcreateorgid) VALUES (1001, 102, 100)");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(ENTITY);
        p.setUseOrgId(BRANCH);
        p.setListFilterParameter(new kd.bos.list.ListFilterParameter());
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(p);

        new BasedataFilterController().buildBaseDataCoreFilter(event);

        List<Object> usable = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(ENTITY, "id", event.getQFilters().toArray(new QFilter[0]))) {
            usable.add(o.get("id"));
        }
        assertEquals(List.of(1001L), usable);
    }

    @Test
    void theOrgBitmapMaintenanceIsForAdministratorsOnly() {
        BdTestData.seed("2", "1");

        AbstractFormView form = Forms.open("bd_basedataorgbit", null, null);

        assertTrue(form.getMessages().toString().contains("没有权限"), form.getMessages().toString());
    }

    @Test
    void theDefaultStrategiesFormListsTheControlledEntities() {
        BdTestData.seed("2", "1");

        AbstractFormView form = Forms.open("bd_bddefctrlstrtgy_dyform", null, null);
        DynamicObject row = form.getModel().getEntryRowEntity("entryentity", 0);

        assertEquals(1, form.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", row.getString("defaultctrlstrategy"));
    }

    @Test
    void theTreeListOfTreeBaseDataOpens() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_ctrlassistdatatype', 'bd_ctrlassistdatatype', 'Types')");
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, fcreateorgid) VALUES (1, '01', 'Root', 0, '01', 100)");

        ListView list = Forms.openList("bd_ctrlassistdatatype", null);

        assertEquals("bd_ctrlassistdatatype", list.getDef().id);
        assertTrue(list.getMessages().isEmpty(), list.getMessages().toString());
    }
}
