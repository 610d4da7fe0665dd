/*
 * Tests the generic currency list, its filter panel, the lower-data query and the mobile list
 * against the rows the business org may use. The seed here is shared with other tests in the
 * package. saveCurrency stores a currency through the save operation, created and owned by GROUP
 * with strategy "1", and returns its key. The checks read the list's rows, its page cache entries
 * and its hidden fields.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Forms;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The generic base-data list of bd_currency: it shows the data the business org may use (its bitmap). */
class BaseDataListsTest {

    /** The currencies under control (bitmap model), their form in an app every user may use, and the user at the group. */
    static void seed() {
        // Base org data first, then view schema tree type 15, the same control view recorded for
        // bd_currency below.
        BdTestData.seed("2", "1");
        BdTestData.sql("UPDATE t_org_viewschema SET ftreetype = '15'");
        // The currency form belongs to app1, which is marked for all users by fallUserApp '1'.
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_currency', 'bd_currency', 'Currency', 'app1')");
        BdTestData.sql("INSERT INTO t_meta_bizapp (fid, fnumber, fallUserApp) VALUES ('app1', 'app1', '1')");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        // the control units of view 16: the use orgs the mobile list offers (its form, a mobile entity, has no control view)
        BdTestData.sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype) VALUES (16, '16', 'Control', '16')");
        // Org 100 as root and org 102 under it in view 16, both control units.
        BdTestData.sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, fisctrlunit) VALUES (21, 100, 16, 0, 'G', '1'), (23, 102, 16, 100, 'G!G2', '1')");
        // The org is set on the current context itself, so every form opened afterwards acts at
        // GROUP.
        RequestContext.get().setOrgId(GROUP);
    }

    static Object saveCurrency(String number) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        c.set("number", number);
        c.set("name", number);
        // GROUP is loaded as a bos_org and used as both the creating org and the org.
        c.set("createorg", BusinessDataServiceHelper.loadSingle(GROUP, "bos_org"));
        c.set("org", BusinessDataServiceHelper.loadSingle(GROUP, "bos_org"));
        c.set("ctrlstrategy", "1");
        c.set("status", "C");
        c.set("enable", "1");
        OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {c}, OperateOption.create());
        // The key is read back from c after the save operation.
        return c.getPkValue();
    }

    @Test
    void theListShowsWhatTheBusinessOrgMayUse() {
        seed();
        Object eur = saveCurrency("EUR");

        ListView list = Forms.openList(ENTITY, null);
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            shown.add(row.getPkValue());
        }

        // The page cache records GROUP as the create org, and eur is the only row shown.
        assertEquals(String.valueOf(GROUP), list.getPageCache().get("createOrg"));
        assertEquals(List.of(eur), shown);
    }

    @Test
    void theFilterPanelSetsUpItsUseOrgColumnOnTheActingOrg() {
        seed();

        ListView list = Forms.openList(ENTITY, null);

        // The filter panel's cached custom filter holds the useorg.id column, and GROUP is cached
        // as the org to verify.
        assertTrue(String.valueOf(list.getPageCache().get("customfilter")).contains("useorg.id"));
        assertEquals(String.valueOf(GROUP), list.getPageCache().get("verifyOrg"));
    }

    @Test
    void theListHidesTheFieldsItsStrategyDoesNotShare() {
        seed();
        // A strategy for view '1' and control unit 100 has a detail for creating org 100 with
        // strategy '1'. That detail marks field sign as not shared, so the list hides it.
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '1')");
        BdTestData.sql("INSERT INTO T_BD_CtrlStgyFieldDtl (fdetailId, fentryid, fseq, ffieldnumber, fisallowshare) VALUES (1, 501, 0, 'sign', '0')");

        ListView list = Forms.openList(ENTITY, null);

        assertTrue(list.getHidden().contains("sign"));
    }

    @Test
    void theLowerDataQueryShowsDataSharedInALowerControlUnit() {
        seed();
        // SEK is created and owned by org 102 with strategy '6'. The lower-data query opens as the
        // list's first shown form and lists only SEK.
        BdTestData.sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fcreateorgid, forgid, fctrlstrategy, fmasterid, fstatus) VALUES (2002, 'SEK', 'SEK', 102, 102, '6', 2002, 'C')");
        ListView list = Forms.openList(ENTITY, null);

        list.itemClick("toolbarap", "tbl_lowerdata_search");
        ListView query = (ListView) list.getShownForms().get(0);

        assertEquals(List.of(2002L), query.getRows().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void theMobileListShowsTheSameData() {
        seed();
        // The mobile form is tied to the bd_currency entity through fentityid, so it lists the
        // same currency data.
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid, fentityid) VALUES ('bd_currency_mob', 'bd_currency_mob', 'Currencies', 'app1', 'bd_currency')");
        Object eur = saveCurrency("EUR");

        ListView list = Forms.openList("bd_currency_mob", null);
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            shown.add(row.getPkValue());
        }

        assertEquals(List.of(eur), shown);
    }

    @Test
    void theMobileListShowsTheUseOrgsDataPickedInItsPanel() {
        seed();
        // With fupgradestatus '0' the mobile list at first shows only the seeded USD. SEK, created
        // at 102 with strategy '7', appears once BRANCH is picked as use org in the panel.
        BdTestData.sql("UPDATE T_BD_DefaultCtrlStrategy SET fupgradestatus = '0'");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid, fentityid) VALUES ('bd_currency_mob', 'bd_currency_mob', 'Currencies', 'app1', 'bd_currency')");
        BdTestData.sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fcreateorgid, forgid, fctrlstrategy, fmasterid, fstatus) VALUES (2002, 'SEK', 'SEK', 102, 102, '7', 2002, 'C')");

        ListView list = Forms.openList("bd_currency_mob", null);
        assertEquals(List.of(BdTestData.USD), list.getRows().stream().map(DynamicObject::getPkValue).toList());

        list.filterSearch(Map.of("useorg.id", List.of(BdTestData.BRANCH)), null);
        assertEquals(List.of(2002L), list.getRows().stream().map(DynamicObject::getPkValue).toList());
    }
}
