/*
 * Drives the org service end to end against the basedata database, through the service factory as
 * a host would. Each test starts from a reset host and a four-org tree that the service itself
 * builds in the administrative view. The tests then check stored structure columns and the results
 * and messages the service writes back into the parameters. They cover adding, renaming and moving
 * orgs, freeze and enable checks run by registered checkers, duties in other views, tree queries,
 * view schemas and HR sync. Some methods are reached by casting to the implementation class.
 */
package kd.bos.org.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgQueryType;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/** The org service, reached as the host reaches it (IOrgService), over a tree it builds itself. */
class OrgServiceTest {

    private IOrgService service;

    /**
     * Runs one statement on the basedata route, where the org tables live.
     */
    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Reads the first column of the first row as text, or null when the query returns no row, so a
     * removed row can be asserted as null.
     */
    static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Builds a parameter for adding an org under a parent in the administrative duty "01". The
     * caller's id goes in as the custom org id, and the number and name become parts of the long
     * number and full name.
     */
    private static OrgParam param(long id, String number, String name, long parentId) {
        OrgParam p = new OrgParam();
        p.setCustomOrgId(id);
        p.setNumber(number);
        p.setName(name);
        p.setParentId(parentId);
        p.setDuty("01");
        return p;
    }

    /**
     * Builds a one-element mutable list addressing an existing org by id in one duty. The service
     * writes success and message back into the element, so tests keep the list to read them.
     */
    private static List<OrgParam> of(long id, String duty) {
        OrgParam p = new OrgParam();
        p.setId(id);
        p.setDuty(duty);
        return new ArrayList<>(Arrays.asList(p));
    }

    /** Acme (100000) > Sales (200) > East (300), Lab (400) below Acme, added through the service. */
    @BeforeEach
    void seed() {
        // The host is reset first so each test gets empty tables and a fresh service instance.
        Host.reset();
        service = ServiceFactory.getService(IOrgService.class);
        // Business functions with the org column each sets; duty "01" marks fisadministrative and
        // "10" marks fissale, while "15" names no column.
        sql("INSERT INTO t_org_biz (fid, fnumber, fname, fpropertyname, fisbasetype) VALUES (1, '01', 'Administrative', 'fisadministrative', '1'), "
                + "(15, '15', 'Business unit', '', '1'), (10, '10', 'Sales', 'fissale', '1')");
        // One default view schema per business function, with ids equal to the tree type, so view
        // 1 is the administrative tree checked below.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (1, '01', 'Administrative', '01', 1, '1'), "
                + "(15, '15', 'Business units', '15', 15, '1'), (10, '10', 'Sales', '10', 10, '1')");
        OrgParam root = new OrgParam();
        root.setId(100000L);
        root.setNumber("Acme");
        root.setName("Acme");
        // The root must exist before the adds that name it as parent.
        service.addRoot(root);
        // Sales and Lab go in one call under the root; East needs Sales to exist, so it is added
        // in a second call.
        service.add(new ArrayList<>(Arrays.asList(param(200, "S01", "Sales", 100000), param(400, "L01", "Lab", 100000))));
        service.add(new ArrayList<>(Arrays.asList(param(300, "E01", "East", 200))));
    }

    @Test
    void addBuildsTheTreeAndAddByFullnameFindsTheParent() {
        // The long number joins the numbers from root down with "!": Acme, S01, E01 gives
        // "Acme!S01!E01".
        assertEquals("Acme!S01!E01", one("SELECT flongnumber FROM t_org_structure WHERE forgid = 300 AND fviewid = 1"));
        // The full name joins the names with "_" in the same order.
        assertEquals("Acme_Sales_East", one("SELECT ffullname FROM t_org_structure WHERE forgid = 300 AND fviewid = 1"));
        // Sales gained East as a child, so it is no longer a leaf.
        assertEquals("0", one("SELECT fisleaf FROM t_org_structure WHERE forgid = 200 AND fviewid = 1"));
        // Duty "01" set the column named by business function "01", fisadministrative.
        assertEquals("1", one("SELECT fisadministrative FROM t_org_org WHERE fid = 300"));
        // the root and the added orgs, with no yzj id, hold the empty text (what OrgUtils.getOrgYzjId reads)
        assertEquals("4", one("SELECT COUNT(*) FROM t_org_org WHERE fyzjorgid = ''"));
        OrgParam west = new OrgParam();
        // The parent is found from the name path: "Acme_Lab_West" leads to Lab (400), and "West"
        // is the new org's own name.
        west.setFullname("Acme_Lab_West");
        west.setNumber("W01");
        west.setDuty("01");
        ((OrgService) service).addByFullname(new ArrayList<>(Arrays.asList(west)));
        assertTrue(west.isSuccess(), west.getMsg());
        assertEquals("400", one("SELECT fparentid FROM t_org_structure WHERE fnumber = 'W01' OR flongnumber = 'Acme!L01!W01'"));
        // Same number S01 under the same root; the service refuses the duplicate and marks the
        // parameter failed.
        OrgParam same = param(0, "S01", "Sales again", 100000);
        service.add(new ArrayList<>(Arrays.asList(same)));
        assertFalse(same.isSuccess());
    }

    @Test
    void updateAndMoveRewriteTheLongNumbersBelow() {
        List<OrgParam> rename = of(200, "01");
        // The parent is passed unchanged, so only the rename applies.
        rename.get(0).setName("Sales and Service");
        rename.get(0).setParentId(100000);
        service.update(rename);
        assertTrue(rename.get(0).isSuccess(), rename.get(0).getMsg());
        // Renaming Sales rewrites the full names of the orgs below it, here East.
        assertEquals("Acme_Sales and Service_East", one("SELECT ffullname FROM t_org_structure WHERE forgid = 300 AND fviewid = 1"));
        ((OrgService) service).move(1, 300, 200, 400);
        assertEquals("Acme!L01!E01", one("SELECT flongnumber FROM t_org_structure WHERE forgid = 300 AND fviewid = 1"));
        // Sales lost its only child, so it becomes a leaf again, and Lab stops being one.
        assertEquals("1", one("SELECT fisleaf FROM t_org_structure WHERE forgid = 200 AND fviewid = 1"));
        assertEquals("0", one("SELECT fisleaf FROM t_org_structure WHERE forgid = 400 AND fviewid = 1"));
    }

    @Test
    void freezeAsksTheRegisteredCheckerThenDisableAndEnable() {
        // The checker registration below names this app, so the app row is inserted first.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        // Registers a freeze checker for view 1 only.
        sql("INSERT INTO t_org_checkerregister (fid, fnumber, foperation, fviewid, fappid, fservicefactory, fservicename, fenable) "
                + "VALUES (1, 'C01', 'freeze', 1, 'bos', 'bos', 'AdminOrgFreezeChecker', '1')");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (7, 'u7', 'Zhang', '1')");
        // User 7 holds a position in East (300), which lies below Sales (200).
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid) VALUES (71, 7, 1, 300)");
        List<OrgParam> sales = of(200, "01");
        // Freezing Sales is refused because a user sits in an org below it; the message carries
        // the user's name and that org's number.
        service.freeze(sales);
        assertFalse(sales.get(0).isSuccess());
        assertEquals(String.format(OrgMessage.getMessage("M00080"), "Zhang", "E01"), sales.get(0).getMsg());
        // A refused freeze leaves the flag at "0".
        assertEquals("0", one("SELECT fisfreeze FROM t_org_structure WHERE forgid = 200"));
        List<OrgParam> disable = of(400, "01");
        // Lab is not frozen yet, and the service refuses to disable it.
        service.disable(disable);
        assertFalse(disable.get(0).isSuccess());
        List<OrgParam> lab = of(400, "01");
        // Lab and its subtree have no users, so the checker lets the freeze through.
        service.freeze(lab);
        assertTrue(lab.get(0).isSuccess(), lab.get(0).getMsg());
        assertEquals("1", one("SELECT fisfreeze FROM t_org_structure WHERE forgid = 400"));
        // the freeze sets its yzj id null, which is stored as the empty text
        assertEquals("", one("SELECT fyzjorgid FROM t_org_org WHERE fid = 400"));
        // Once Lab is frozen, the disable succeeds.
        service.disable(disable = of(400, "01"));
        assertTrue(disable.get(0).isSuccess(), disable.get(0).getMsg());
        assertEquals("0", one("SELECT fenable FROM t_org_org WHERE fid = 400"));
        List<OrgParam> enable = of(400, "01");
        service.enable(enable);
        assertEquals("1", one("SELECT fenable FROM t_org_org WHERE fid = 400"));
        // The unfreeze runs after the enable, and the flag returns to "0".
        service.unFreeze(of(400, "01"));
        assertEquals("0", one("SELECT fisfreeze FROM t_org_structure WHERE forgid = 400"));
    }

    @Test
    void deleteIsRefused() {
        List<OrgParam> lab = of(400, "01");
        // Delete writes refusal message M00088 into the parameter, and the org row stays.
        service.delete(lab);
        assertEquals(OrgMessage.getMessage("M00088"), lab.get(0).getMsg());
        assertEquals("L01", one("SELECT fnumber FROM t_org_org WHERE fid = 400"));
    }

    @Test
    void dutiesAreAddedDisabledAndDeletedUnlessACheckerObjects() {
        List<OrgParam> sales = of(200, "10");
        sales.get(0).setParentId(100000);
        // Adds duty "10" (Sales) to org 200 under the root.
        service.addDuty(sales);
        // one org a view in the single-org mode: the root already holds the sales view
        assertEquals(OrgMessage.getMessage("M00105", "Sales"), sales.get(0).getMsg());
        // With orgmanagemode set to "3" for the root in app 15, the same addDuty is no longer
        // refused.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '15', 100000, 0, '{\"orgmanagemode\":\"3\"}')");
        sales = of(200, "10");
        sales.get(0).setParentId(100000);
        service.addDuty(sales);
        assertTrue(sales.get(0).isSuccess(), sales.get(0).getMsg());
        // The org joins view 10 directly under the root, so its long number there is "Acme!S01".
        assertEquals("Acme!S01", one("SELECT flongnumber FROM t_org_structure WHERE forgid = 200 AND fviewid = 10"));
        // The column named by business function "10" is set on the org.
        assertEquals("1", one("SELECT fissale FROM t_org_org WHERE fid = 200"));
        // Unlike the list methods, disableDuty also returns an overall result.
        OrgApiResult disabled = service.disableDuty(of(200, "10"));
        assertTrue(disabled.isSuccess());
        assertEquals("0", one("SELECT fenable FROM t_org_structure WHERE forgid = 200 AND fviewid = 10"));
        service.enableDuty(of(200, "10"));
        // an org relation of the sales view blocks deleting the duty
        sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('bos', 'bos')");
        // A deleteduty checker registered with view id 0 rather than a specific view.
        sql("INSERT INTO t_org_checkerregister (fid, fnumber, foperation, fviewid, fappid, fservicefactory, fservicename, fenable) "
                + "VALUES (2, 'C02', 'deleteduty', 0, 'bos', 'bos', 'OrgRelationDutyChecker', '1')");
        sql("INSERT INTO t_org_typerelation (fid, fnumber, fname, ffromtype, ftotype) VALUES (9, 'R1', 'Sales to admin', '10', '01')");
        // A relation of type 9 (from type "10" to "01") links Sales to East, and the checker
        // refuses the delete because of it.
        sql("INSERT INTO t_org_orgrelation (fid, ftyperelationid, ffromorgid, ftoorgid) VALUES (1, 9, 200, 300)");
        List<OrgParam> delete = of(200, "10");
        service.deleteDuty(delete);
        assertFalse(delete.get(0).isSuccess());
        // The refused delete leaves the view-10 structure row in place.
        assertEquals("Acme!S01", one("SELECT flongnumber FROM t_org_structure WHERE forgid = 200 AND fviewid = 10"));
        // Removing the relation lets the same delete pass and drop the view-10 row.
        sql("DELETE FROM t_org_orgrelation");
        service.deleteDuty(delete = of(200, "10"));
        assertTrue(delete.get(0).isSuccess(), delete.get(0).getMsg());
        assertEquals(null, one("SELECT flongnumber FROM t_org_structure WHERE forgid = 200 AND fviewid = 10"));
    }

    @Test
    void treeQueriesFollowTheStructure() {
        // Results are sorted before comparing, since only membership is asserted; all three orgs
        // below the root are returned.
        assertEquals(Arrays.asList(200L, 300L, 400L), sorted(service.getAllSubordinateOrgs("01", Arrays.asList(100000L), false)));
        // Maps each queried org to its parent: 300 to 200 and 200 to the root.
        Map<Long, Long> superiors = service.getDirectSuperiorOrg("01", Arrays.asList(300L, 200L));
        assertEquals(200L, superiors.get(300L));
        assertEquals(100000L, superiors.get(200L));
        List<Long> above = new ArrayList<>();
        ((OrgService) service).getOrg(300, 0, OrgQueryType.ALL_SUPERIOR_OF_ORG, above);
        assertEquals(Arrays.asList(200L, 300L, 100000L), sorted(above));
        // Level 2 holds the root's direct children, Sales and Lab.
        assertEquals(Arrays.asList(200L, 400L), sorted(((OrgService) service).getOrgByLevel("01", 2, false, false)));
        // The root has two direct children in view 1.
        assertEquals(2, service.getChildrenData("01", 1L, 100000L, null, 100000L).size());
        assertEquals(100000L, service.getTreeRootData("01", 1L, 100000L, null).getLong("id"));
        // Only the root holds the sales view at this point.
        assertEquals(Arrays.asList(100000L), service.getBizOrgIds("10"));
        assertEquals(100000L, OrgUnitServiceHelper.getRootOrgId());
        // the facade hands the tree questions to the org service: a disabled org is not among the orgs below
        sql("UPDATE t_org_org SET fenable = '0' WHERE fid = 400");
        // With Lab disabled, the facade returns only Sales and East below the root.
        assertEquals(Arrays.asList(200L, 300L), sorted(OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Arrays.asList(100000L), false)));
    }

    @Test
    void viewSchemasAreSavedAndDisabled() {
        // Gives the view-schema form its design row before the save.
        sql("INSERT INTO t_meta_formdesign (fid, fnumber) VALUES ('bos_org_viewschema', 'bos_org_viewschema')");
        ViewSchemaParam view = new ViewSchemaParam();
        view.setNumber("V20");
        view.setName("Finance view");
        view.setViewType("10");
        OrgApiResult saved = ((OrgService) service).saveOrgViewSchema(view);
        assertTrue(saved.isSuccess(), saved.getErrorMsg());
        // The new schema's id is read back by its number to address it in the next call.
        String id = one("SELECT fid FROM t_org_viewschema WHERE fnumber = 'V20'");
        ((OrgService) service).enableOrgViewSchema(Arrays.asList(Long.valueOf(id)), false);
        assertEquals("0", one("SELECT fenable FROM t_org_viewschema WHERE fnumber = 'V20'"));
        // a scheme the org structure uses: a failed result for its id with the refusal
        OrgApiResult refused = ((OrgService) service).deleteOrgViewSchema(Arrays.asList(15L));
        // The refusal is reported per id inside the result list, not by an exception.
        assertEquals(15L, refused.getResultList().get(0).getId(), refused.getErrorMsg());
        assertTrue(refused.getResultList().get(0).getErrorMsg().contains("referenced"), refused.getErrorMsg());
    }

    @Test
    void hrSyncAddsTheOrgsAndMarksTheirStructure() {
        OrgParam hr = param(500, "H01", "HR", 100000);
        // Each synced org carries its operation type; here it is an add.
        hr.setOperationType(OperationType.add);
        OrgApiResult result = service.batchSyncHROrg(new ArrayList<>(Arrays.asList(hr)));
        assertTrue(result.isSuccess(), result.getErrorMsg());
        // The synced org joins view 1 under the root like an ordinary add.
        assertEquals("Acme!H01", one("SELECT flongnumber FROM t_org_structure WHERE forgid = 500 AND fviewid = 1"));
        service.enableHR(of(500, "01"));
        // After enableHR, the org's view-1 structure row carries the HR flag.
        assertEquals("1", one("SELECT fishr FROM t_org_structure WHERE forgid = 500 AND fviewid = 1"));
    }

    /**
     * Sorts a copy into natural Long order (the null comparator) and leaves the returned list
     * untouched.
     */
    private static List<Long> sorted(List<Long> ids) {
        List<Long> copy = new ArrayList<>(ids);
        copy.sort(null);
        return copy;
    }
}
