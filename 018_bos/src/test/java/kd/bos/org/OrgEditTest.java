/*
 * Integration tests that drive org forms, operations and imports through the test host, then check
 * the database directly with SQL. Each test starts from seed(), which resets the host, inserts
 * four org view types and their default schemes, adds the root Acme with id 100000 and stores a
 * system parameter for it. addOrg then places orgs under that root in one view. Assertions compare
 * stored long numbers, view memberships, flags and localized OrgMessage texts against what the
 * forms and services produced.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The org edit form and its save/enable/disable, the org bill's save, the main-data scheme form and the org import. */
class OrgEditTest {

    /**
     * Runs an update on the basedata route; used for seeding and for forcing states such as frozen
     * structure rows.
     */
    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Returns the first column of the first row as a string, or null when the query finds no row,
     * which several tests use to prove nothing was saved.
     */
    static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    static String errors(OperationResult result) {
        // Flattens every error and validation message of a result into one list string, used both
        // as the assertion message and for contains checks.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()).toString();
    }

    /** A root Acme in the views 01, 15, 16 and 02 (sales, flagged by fissale); many orgs a view. */
    @BeforeEach
    void seed() {
        Host.reset();
        // Control (16) has no flag property and is stored with fvisiable '0', yet the tests still
        // find new orgs in it.
        sql("INSERT INTO t_org_biz (fid, fnumber, fname, fpropertyname, fisbasetype, fvisiable) VALUES (1, '01', 'Administrative', 'fisadministrative', '1', '1'), "
                + "(15, '15', 'Business unit', 'isbizorg', '1', '1'), (16, '16', 'Control', '', '1', '0'), (2, '02', 'Sales', 'fissale', '1', '1')");
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (1, '01', 'Administrative', '01', 1, '1'), "
                + "(15, '15', 'Business units', '15', 15, '1'), (16, '16', 'Control', '16', 16, '1'), (2, '02', 'Sales', '02', 2, '1')");
        OrgParam root = new OrgParam();
        root.setId(100000L);
        root.setNumber("Acme");
        root.setName("Acme");
        // Root id 100000 is the parent every test uses.
        ServiceFactory.getService(IOrgService.class).addRoot(root);
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '15', 100000, 0, '{\"orgmanagemode\":\"3\"}')");
    }

    static void addOrg(long id, String number, String name, String duty) {
        OrgParam p = new OrgParam();
        p.setNumber(number);
        p.setName(name);
        p.setParentId(100000L);
        p.setDuty(duty);
        // The custom id becomes the org's stored id: tests query fid = 200 after adding with 200L.
        p.setCustomOrgId(id);
        ServiceFactory.getService(IOrgService.class).add(Arrays.asList(p));
        // Fails the test with the service's own message if the add was refused.
        assertTrue(p.isSuccess(), p.getMsg());
    }

    static List<String> views(String number) {
        // Lists the numbers of every view holding the org, sorted, so memberships compare as, for
        // example, ["15", "16"].
        return DB.query(DBRoute.basedata, "SELECT v.fnumber FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid JOIN t_org_viewschema v ON v.fid = s.fviewid WHERE o.fnumber = ? ORDER BY v.fnumber",
                new Object[] {number}, rs -> {
                    List<String> list = new java.util.ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
    }

    @Test
    void theOrgFormShowsTheParentOfTheOrgUnitViewAndSavesTheNameAndTimeZone() {
        addOrg(200L, "S01", "Sales", "15");
        addOrg(400L, "L01", "Lab", "15");
        sql("INSERT INTO t_int_timezone (fid, fnumber, fname, ftimedif) VALUES (11, 'GMT+8', 'Beijing', 8)");
        AbstractFormView form = Forms.open("bos_orgunit", 200L, null);
        assertEquals(100000L, form.getModel().getDataEntity().getDynamicObject("parent").getLong("id"));
        form.getModel().setValue("name", "Sales East");
        form.getModel().setValue("timezone", 11L);
        // Moving S01 under L01 in view 15 rewrites its long number from Acme!S01 to Acme!L01!S01,
        // as asserted below.
        form.getModel().setValue("parent", 400L);
        OperationResult result = form.invokeOperation("save");
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("Acme!L01!S01", one("SELECT flongnumber FROM t_org_structure WHERE forgid = 200 AND fviewid = 15"));
        assertEquals("Sales East", one("SELECT fname FROM t_org_org WHERE fid = 200"));
        // The time zone is stored by id in a separate org time zone table, not on t_org_org.
        assertEquals("11", one("SELECT ftimezoneid FROM t_int_orgtimezone WHERE forgid = 200"));
    }

    @Test
    void aNewOrgNeedsAParentAndAUniqueNameBesideItsSiblings() {
        AbstractFormView loose = Forms.open("bos_orgunit", null, null);
        loose.getModel().setValue("number", "N01");
        loose.getModel().setValue("name", "Nowhere");
        OperationResult refused = loose.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertTrue(errors(refused).contains(OrgMessage.getMessage("M00003")), errors(refused));

        addOrg(200L, "S01", "Sales", "15");
        AbstractFormView twin = Forms.open("bos_orgunit", null, null);
        twin.getModel().setValue("number", "S02");
        twin.getModel().setValue("name", "Sales");
        twin.getModel().setValue("parent", 100000L);
        OperationResult duplicate = twin.invokeOperation("save");
        assertFalse(duplicate.isSuccess());
        // M00144 is filled with the view type name and an empty second argument; the refused twin
        // leaves no S02 row.
        assertTrue(errors(duplicate).contains(OrgMessage.getMessage("M00144", "Business unit", "")), errors(duplicate));
        assertEquals(null, one("SELECT fid FROM t_org_org WHERE fnumber = 'S02'"));
        twin.getModel().setValue("name", "North");
        assertTrue(twin.invokeOperation("save").isSuccess());
        // Only the name changed, so the form keeps the number S02 and the parent set earlier; the
        // org then appears in view 16 as well as 15.
        assertEquals(Arrays.asList("15", "16"), views("S02"));
    }

    @Test
    void anAdministrativeOrgIsDisabledOnlyOnceFrozenAndEnabledAgain() {
        addOrg(200L, "S01", "Sales", "01");
        OperationResult refused = OperationServiceHelper.executeOperate("disable", "bos_orgunit", new Object[] {200L}, null);
        assertFalse(refused.isSuccess());
        // Disabling an unfrozen administrative org is refused with M00129 and leaves fenable at
        // '1'.
        assertTrue(errors(refused).contains(OrgMessage.getMessage("M00129")), errors(refused));
        assertEquals("1", one("SELECT fenable FROM t_org_org WHERE fid = 200"));

        // Freezing is set straight in the structure table, bypassing any operation, to meet the
        // disable precondition.
        sql("UPDATE t_org_structure SET fisfreeze = '1' WHERE forgid = 200");
        assertTrue(OperationServiceHelper.executeOperate("disable", "bos_orgunit", new Object[] {200L}, null).isSuccess());
        assertEquals("0", one("SELECT fenable FROM t_org_org WHERE fid = 200"));
        assertTrue(OperationServiceHelper.executeOperate("enable", "bos_orgunit", new Object[] {200L}, null).isSuccess());
        assertEquals("1", one("SELECT fenable FROM t_org_org WHERE fid = 200"));
    }

    @Test
    void theOrgBillPlacesANewOrgInTheUnitControlAndFlaggedViewsAndDropsAViewItsFlagLeaves() {
        AbstractFormView form = Forms.open("bos_org", null, null);
        form.getModel().setValue("number", "S01");
        form.getModel().setValue("name", "Sales");
        form.getModel().setValue("parent", 100000L);
        // Setting fissale asks for the sales view in addition to the business unit and control
        // views.
        form.getModel().setValue("fissale", Boolean.TRUE);
        form.invokeOperation("save");
        // The save raises a confirmation; answering Yes completes it, which is why the result of
        // invokeOperation is not checked.
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("02", "15", "16"), views("S01"), form.getMessages().toString());
        assertEquals("Acme!S01", one("SELECT s.flongnumber FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid WHERE o.fnumber = 'S01' AND s.fviewid = 2"));

        long id = Long.parseLong(one("SELECT fid FROM t_org_org WHERE fnumber = 'S01'"));
        AbstractFormView edit = Forms.open("bos_org", id, null);
        edit.getModel().setValue("fissale", Boolean.FALSE);
        // Clearing fissale and saving again removes the org from view 02 only.
        OperationResult result = edit.invokeOperation("save");
        assertTrue(result.isSuccess(), errors(result) + edit.getMessages());
        assertEquals(Arrays.asList("15", "16"), views("S01"));
    }

    @Test
    void theOrgBillRefusesANewOrgWithoutAParent() {
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "N01");
        org.set("name", "Nowhere");
        // Saving through the operation service skips the form, showing that the parent check also
        // runs in the operation itself.
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_org", new kd.bos.dataentity.entity.DynamicObject[] {org}, null);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains(OrgMessage.getMessage("M00003")), errors(result));
        assertEquals(null, one("SELECT fid FROM t_org_org WHERE fnumber = 'N01'"));
    }

    @Test
    void aMainDataSchemeCopiesTheRootOnceAndClosesTheOpenSchemeBeforeIt() {
        AbstractFormView first = Forms.open("bos_org_viewschema_maindata", null, null);
        first.getModel().setValue("number", "M1");
        first.getModel().setValue("name", "One");
        first.getModel().setValue("treetype", "16");
        first.getModel().setValue("startdate", "2026-03-10");
        // An end date before the start date is refused and stores no scheme row.
        first.getModel().setValue("enddate", "2026-03-01");
        assertFalse(first.invokeOperation("save").isSuccess());
        assertEquals(null, one("SELECT fid FROM t_org_viewschema WHERE fnumber = 'M1'"));
        first.getModel().setValue("enddate", null);
        assertTrue(first.invokeOperation("save").isSuccess());
        // Saving the same scheme twice still leaves exactly one structure row for root 100000 in
        // M1.
        assertTrue(first.invokeOperation("save").isSuccess());
        assertEquals("1", one("SELECT COUNT(*) FROM t_org_structure s JOIN t_org_viewschema v ON v.fid = s.fviewid WHERE v.fnumber = 'M1' AND s.forgid = 100000"));

        AbstractFormView second = Forms.open("bos_org_viewschema_maindata", null, null);
        second.getModel().setValue("number", "M2");
        second.getModel().setValue("name", "Two");
        second.getModel().setValue("treetype", "16");
        second.getModel().setValue("startdate", "2026-06-01");
        // Saving a second open scheme of the same tree type closes M1 with an end date one day
        // before M2's start. The check uses a prefix because the stored value may carry a time
        // part, and M2 stays open.
        assertTrue(second.invokeOperation("save").isSuccess());
        assertTrue(one("SELECT fenddate FROM t_org_viewschema WHERE fnumber = 'M1'").startsWith("2026-05-31"));
        assertEquals(null, one("SELECT fenddate FROM t_org_viewschema WHERE fnumber = 'M2'"));
    }

    /** An import row: the org (a map the plugin writes its id into), its full name and comment. */
    static Map<String, Object> row(String number, String name, String fullname, String comment) {
        // Map.of gives immutable maps, so both are copied into HashMaps that the import plugin and
        // the comment key can write to.
        Map<String, Object> org = new java.util.HashMap<>(Map.of("number", number, "name", name));
        Map<String, Object> row = new java.util.HashMap<>(Map.of("org", org, "fullname", fullname));
        // Map.of rejects null values, so the comment is added only when given.
        if (comment != null) {
            row.put("comment", comment);
        }
        return row;
    }

    @Test
    void theImportAddsOrgsByFullNameOnlyAsNewAndTheImportListOpensThemToView() {
        List<Map<String, Object>> results = Imports.run("bos_adminorg", "new", Arrays.asList(
                row("S01", "Sales", "Acme_Sales", "east"), row("E01", "East", "Acme_Sales_East", null), row("Z01", "Lost", "Acme_Nowhere_Lost", null)));
        assertEquals("Acme!S01!E01", one("SELECT s.flongnumber FROM t_org_structure s JOIN t_org_org o ON o.fid = s.forgid WHERE o.fnumber = 'E01' AND s.fviewid = 1"));
        assertEquals("east", one("SELECT fcomment FROM t_org_org WHERE fnumber = 'S01'"));
        // The third row's log mentions the missing parent path Acme_Nowhere.
        assertTrue(results.get(2).get("logs").toString().contains("Acme_Nowhere"), results.toString());
        // Override mode is refused, with M00045 as the row's only log.
        List<Map<String, Object>> override = Imports.run("bos_adminorg", "override", Arrays.asList(row("S02", "Other", "Acme_Other", null)));
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00045")), override.get(0).get("logs"));

        ListView list = Forms.openList("bos_adminorg_import", null);
        // Clicking the number link on the import list opens the org in bos_adminorg in view
        // status.
        list.hyperLinkClick("number", Long.valueOf(one("SELECT fid FROM t_org_org WHERE fnumber = 'S01'")));
        AbstractFormView shown = list.getShownForms().get(0);
        assertEquals("bos_adminorg", shown.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals("S01", shown.getModel().getValue("number"));
    }
}
