/*
 * Runs the scheduled yzj diff task against a YzjServer taken from the service registry, then
 * checks its results in the basedata tables. seed() builds a department tree on the server and a
 * partly different org tree locally. Each test then runs the task, either directly through
 * runTask() or from the task list form. It reads back the latest sync task, its report rows and
 * the org or user rows with SQL. Auto sync is a key in the stored system parameter JSON, so a test
 * that needs it calls param() before runTask().
 */
package kd.bos.org.yunzhijia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.host.Registry;
import kd.bos.host.Services;
import kd.bos.host.YzjServer;
import kd.bos.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

/** The scheduled yzj diff task against the yzj stand-in: its report, and with auto sync the orgs it adds, moves and freezes. */
class YzjSyncTaskTest {
    /**
     * The server found in the registry after Host.reset(); tests add people to it after seeding.
     */
    private YzjServer server;
    /**
     * Yzj department ids returned by addDepartment in seed(); they become the fyzjorgid values of
     * orgs 200 and 300, and sales is also East's yzj parent.
     */
    private String sales;
    private String east;

    /**
     * Runs one statement on the basedata route with positional parameters.
     */
    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Returns the first column of the first row as a string, or null when no row matches; any
     * further rows are ignored.
     */
    static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Read-modify-write of the JSON in the parameter row with that fixed app id: only the given
     * key is replaced, and the other keys are written back as they were read.
     */
    private static void param(String key, Object value) {
        String data = one("SELECT fdata FROM t_bas_sysparameter WHERE fappid = '83bfebc8000037ac'");
        JSONObject json = JSON.parseObject(data);
        json.put(key, value);
        sql("UPDATE t_bas_sysparameter SET fdata = ? WHERE fappid = '83bfebc8000037ac'", json.toJSONString());
    }

    /**
     * Writes an administrative org row and its structure row in view 1. The structure row's id is
     * the org id plus one, so Sales 200 gets 201 and no seeded ids collide. Every seeded org is a
     * non-leaf with sort code 0, and its yzj id and yzj parent id tie it to the server's
     * departments.
     */
    private static void org(long id, String number, String name, long parent, String longNumber, String fullname, int level,
            String yzjId, String yzjParentId) {
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative, fyzjorgid) VALUES (?, ?, ?, '1', ?)", id, number, name, yzjId);
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf, fsortcode, fyzjorgid, fyzjparentorgid) "
                + "VALUES (?, ?, 1, ?, ?, ?, ?, '0', 0, ?, ?)", id + 1, id, parent, longNumber, fullname, level, yzjId, yzjParentId);
    }

    /** In yzj: Acme > Sales, Acme > Lab > East. Here: Acme > Sales > East, and Old (gone from yzj). */
    @BeforeEach
    void seed() {
        // The reset runs before the server lookup and the inserts, since both use what the reset
        // leaves in place.
        Host.reset();
        server = (YzjServer) Services.get("YzjServer");
        // The eid given here is the value the config form later shows in row 1 of its parameter
        // entry.
        server.connect("eid1", "Acme", 2);
        // The first department the server lists after connecting is taken as the root; its id
        // becomes Acme's yzj id and the yzj parent of Sales and Old.
        String root = (String) server.departments().get(0).get("id");
        sales = server.addDepartment("", "Sales");
        server.addDepartment("", "Lab");
        // East is created under Lab here but sits under Sales locally; that mismatch is what the
        // task reports as a move.
        east = server.addDepartment("Lab", "East");
        // Only view 1 is seeded, marked default, and every org below goes into it.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (1, '01', 'Administrative', '01', '1')");
        // Parent 0 and an empty yzj parent mark Acme as the root at level 1.
        org(100000, "Acme", "Acme", 0, "Acme", "Acme", 1, root, "");
        org(200, "S01", "Sales", 100000, "Acme!S01", "Acme_Sales", 2, sales, root);
        org(300, "E01", "East", 200, "Acme!S01!E01", "Acme_Sales_East", 3, east, sales);
        // Old's yzj id "gone" matches no server department, so the task sees Old as removed from
        // yzj.
        org(500, "O01", "Old", 100000, "Acme!O01", "Acme_Old", 2, "gone", root);
    }

    /**
     * Builds the task the registry knows as YunzhijiaDiffTask and runs it with the current request
     * context and an empty parameter map. Callers read its results straight after, so they rely on
     * execute finishing within the call.
     */
    private static void runTask() {
        ((AbstractTask) Registry.create(Registry.task("YunzhijiaDiffTask"))).execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void theDiffTaskReportsAddMoveAndFreeze() {
        runTask();
        // The run marks its task row as latest, and the report rows below are keyed by that row's
        // id.
        String task = one("SELECT fid FROM t_org_yzjsynctask WHERE fislatest = '1'");
        assertNotNull(task);
        Map<String, String> ops = new HashMap<>();
        // Joins each report header to its entries and maps the sync object name to the operation,
        // for org differences only; a second row for the same name would overwrite the first.
        DB.query(DBRoute.basedata, "SELECT r.fsyncobject, e.foperation FROM t_org_yzjsyncreport r JOIN t_org_yzjsyncreportentry e ON e.fid = r.fid "
                + "WHERE r.ftaskid = ? AND r.fdatatype = 'org'", new Object[] {Long.parseLong(task)}, rs -> {
                    while (rs.next()) {
                        ops.put(rs.getString(1), rs.getString(2));
                    }
                    return null;
                });
        // Lab exists only in yzj, East's yzj parent is Lab rather than Sales, and Old's yzj id is
        // unknown: these give add, move and freeze.
        assertEquals("add", ops.get("Lab"));
        assertEquals("move", ops.get("East"));
        assertEquals("freeze", ops.get("Old"));
        // Acme and Sales match on both sides, so exactly three differences are reported.
        assertEquals(3, ops.size(), ops.toString());
        // nothing applied without auto sync
        assertEquals("Acme!S01!E01", one("SELECT flongnumber FROM t_org_structure WHERE forgid = 300"));
    }

    @Test
    void withAutoSyncTheOrgsAreAddedMovedAndFrozen() {
        // Set before the run, so the same differences are applied instead of only reported.
        param("isautosync", true);
        runTask();
        // The match comes from the full name Acme_Lab, i.e. the org the task added for Lab, which
        // East must now hang under.
        String lab = one("SELECT forgid FROM t_org_structure WHERE fyzjorgid = (SELECT fyzjorgid FROM t_org_structure WHERE forgid = 300 AND 1 = 0) OR ffullname = 'Acme_Lab'");
        assertNotNull(lab);
        assertEquals(lab, one("SELECT fparentid FROM t_org_structure WHERE forgid = 300"));
        // Old is frozen rather than deleted: its structure row stays, with fisfreeze set.
        assertEquals("1", one("SELECT fisfreeze FROM t_org_structure WHERE forgid = 500"));
        // Org reports with fstatus 0 are differences still pending; none remain after an auto sync
        // run, while a report-only run leaves three.
        assertEquals("0", one("SELECT COUNT(*) FROM t_org_yzjsyncreport WHERE fdatatype = 'org' AND fstatus = 0"));
    }

    @Test
    void withAutoSyncTheUsersAreAddedAndReported() {
        param("isautosync", true);
        Map<String, Object> person = new HashMap<>();
        person.put("name", "Ann");
        person.put("phone", "13800000001");
        person.put("jobNo", "A001");
        person.put("department", "Sales");
        // addPerson returns the person's open id, used below to find the user the task creates.
        String openId = server.addPerson(person);
        // The same map is reused, so Bob keeps Ann's department Sales while his name, phone and
        // job number overwrite hers.
        person.put("name", "Bob");
        person.put("phone", "13800000002");
        person.put("jobNo", "B001");
        String bob = server.addPerson(person);
        // Bob works in East here, in Sales in yzj; Cid has left yzj
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, fusertype, fuseropenid, fenable) VALUES (7, 'B001', 'Bob', '13800000002', '1', ?, '1')", bob);
        // Bob's only position is in East (org 300), which differs from his yzj department.
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fposition) VALUES (71, 7, 1, 300, '')");
        // Cid's open id "left" belongs to no person on the server.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, fusertype, fuseropenid, fenable) VALUES (8, 'C001', 'Cid', '13800000003', '1', 'left', '1')");
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fposition) VALUES (81, 8, 1, 200, '')");
        runTask();
        // Cid's disable report carries status 1 instead of 0, unlike the pending reports of a run
        // without auto sync.
        assertEquals("1", one("SELECT r.fstatus FROM t_org_yzjsyncreport r JOIN t_org_yzjsyncreportentry e ON e.fid = r.fid WHERE r.fsyncobject = 'Cid' AND e.foperation = 'disable'"));
        assertEquals("Ann", one("SELECT ftruename FROM t_sec_user WHERE fuseropenid = ?", openId));
        // Bob's position now points at Sales (org 200).
        assertEquals("200", one("SELECT fdptid FROM t_sec_userposition WHERE fid = 7"));
        assertEquals("0", one("SELECT fenable FROM t_sec_user WHERE fid = 8"));
    }

    @Test
    void theTaskListRunsAReportAndTheConfigFormShowsTheParameters() {
        ListView list = Forms.openList("bos_yzj_synctask", null);
        // The report button asks for confirmation; answering Yes lets the run go to the thread
        // pool, hence the wait of up to 5000 ms before the tables are read.
        list.itemClick("toolbarap", "btn_report");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        ThreadPools.awaitTasks(5000);
        // three org differences to sync, and the error report of a circle without users
        assertEquals("4", one("SELECT funsynccount FROM t_org_yzjsynctask WHERE fislatest = '1'"));
        assertEquals("3", one("SELECT COUNT(*) FROM t_org_yzjsyncreport WHERE fdatatype = 'org' AND fstatus = 0"));
        // The first form the list shows for the run is the progress form.
        assertEquals("bos_yzj_syncprogress", list.getShownForms().get(0).getFormShowParameter().getFormId());

        AbstractFormView config = Forms.open("bos_yzj_config", null, null);
        // The config form lists eight parameter rows, and row 1 carries the eid given to connect
        // in seed().
        assertEquals(8, config.getModel().getEntryRowCount("sysentryentity"));
        assertEquals("eid1", config.getModel().getValue("mcvalue", 1));
    }

    @Test
    void theConfigFormsEditItemOpensTheBaseAppsParameterMenu() {
        // The base app and its parameter menu row are inserted first; the edit item is expected to
        // open the form this menu row names.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fhomenum) VALUES ('base', 'base', 'Base', 'base_home')");
        sql("INSERT INTO t_meta_appmenu (fid, fappid, fformid, fname) VALUES ('18XSPIZF1V47', 'base', 'bos_baseparameter', 'Parameters')");
        AbstractFormView config = Forms.open("bos_yzj_config", null, null);
        config.itemClick("tabap", "btn_config_edit");
        // The config form's messages serve as the failure text when no form is shown.
        assertEquals("bos_baseparameter", config.getShownForms().get(0).getFormShowParameter().getFormId(), config.getMessages().toString());
    }

    @Test
    void aUserAddedBeforeItsDepartmentGetsItsPostOnTheNextRun() {
        // an empty tree: the first run adds the root (and the user, whose department is not here yet)
        sql("DELETE FROM t_org_structure");
        // With both org tables empty, the task starts from no local tree at all.
        sql("DELETE FROM t_org_org");
        param("isautosync", true);
        // An enabled, visible user type numbered '1' is present before the task creates Ann.
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname, fcategory, fenable, fisvisible) VALUES (1, '1', 'Staff', '1', '1', '1')");
        Map<String, Object> person = new HashMap<>();
        person.put("name", "Ann");
        person.put("phone", "13800000001");
        person.put("department", "Sales");
        // Ann has no job number, only a name, a phone and a department.
        String openId = server.addPerson(person);
        runTask();
        // After this second run Sales exists locally, and Ann's position points at it.
        runTask();
        String sales = one("SELECT forgid FROM t_org_structure WHERE ffullname = 'Acme_Sales'");
        assertEquals(sales, one("SELECT p.fdptid FROM t_sec_userposition p JOIN t_sec_user u ON u.fid = p.fid WHERE u.fuseropenid = ?", openId));
        // A third run, against a tree that now matches, writes no user report for its own task
        // row.
        runTask();
        assertEquals("0", one("SELECT COUNT(*) FROM t_org_yzjsyncreport WHERE fdatatype = 'user' AND ftaskid = (SELECT fid FROM t_org_yzjsynctask WHERE fislatest = '1')"));
    }
}
