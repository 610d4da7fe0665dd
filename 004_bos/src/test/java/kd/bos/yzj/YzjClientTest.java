/*
 * Drives the cloud-circle client end to end against the in-process YzjServer that Services returns
 * after Host.reset(). The tests cover configuration read from the base-service parameter row,
 * token and ticket issuing, the service factory's choice of implementation, paged reads, and the
 * org, user, partner and clock-in services. Each test starts from a fresh host whose server is
 * connected with sync mode 3 and holds one root organisation row. Tests change parameters with
 * param(), add rows with sql(), and check the server's own departments, persons, part-time jobs,
 * suppliers and notifications as well as the services' return values.
 */
package kd.bos.yzj;

import static kd.bos.permission.cache.PermTestData.console;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Services;
import kd.bos.host.YzjServer;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.config.YzjTokenHelper;
import kd.bos.yzj.impl.org.YzjOrgPriCloudService;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

class YzjClientTest {
    /**
     * Fake server shared by the helpers and the tests; it is replaced before each test.
     */
    private YzjServer server;

    @BeforeEach
    void reset() {
        // The reset must come first, so that Services.get returns the server of the fresh host and
        // not the one left by the previous test.
        Host.reset();
        server = (YzjServer) Services.get("YzjServer");
        // The configuration tests expect the parameter "eid" to read "eid1" and the sync mode to
        // read 3 after this call.
        server.connect("eid1", "Acme", 3);
        // Root organisation row; its name is the first segment of every full name the org tests
        // pass in, such as root_Sales_East.
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100000, 'Acme', 'Acme')");
    }

    /**
     * Runs on the basedata route, binding params to the ? marks in order.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /** Sets one base-service parameter, as the system parameter form would. */
    private static void param(String key, Object value) {
        // Read-modify-write of the whole JSON blob of the one parameter row, so every other key
        // keeps its value; later configuration reads in the same test see the change.
        String data = DB.query(DBRoute.basedata, "SELECT fdata FROM t_bas_sysparameter WHERE fappid = '83bfebc8000037ac'", null,
                rs -> rs.next() ? rs.getString(1) : null);
        JSONObject json = JSON.parseObject(data);
        json.put(key, value);
        sql("UPDATE t_bas_sysparameter SET fdata = ? WHERE fappid = '83bfebc8000037ac'", json.toJSONString());
    }

    /**
     * Only the full name is set; levels are joined by '_' starting with the root's name, so
     * root_Sales_East is East under Sales.
     */
    private static YzjOrgParam org(String fullname) {
        YzjOrgParam p = new YzjOrgParam();
        p.setFullname(fullname);
        return p;
    }

    /**
     * Looks the department up by the server's path, which leaves out the root and separates levels
     * with a backslash (the literal "Sales\\East" is Sales\East). It returns null when absent,
     * which lets tests assert that a rename, move or delete happened.
     */
    private Map<String, Object> dept(String path) {
        for (Map<String, Object> d : server.departments()) {
            if (path.equals(d.get("department"))) {
                return d;
            }
        }
        return null;
    }

    @Test
    void baseParametersAreReadForTheRootOrganisation() {
        // An unknown key gives null; after all parameter rows are deleted the whole-cache read
        // gives an empty map, not null.
        assertEquals("eid1", BaseAppParameterServiceHelper.getParameterFromCache("eid"));
        assertNull(BaseAppParameterServiceHelper.getParameterFromCache("nosuchkey"));
        sql("DELETE FROM t_bas_sysparameter");
        assertTrue(BaseAppParameterServiceHelper.getParameterFromCache().isEmpty());
    }

    @Test
    void configDecodesTheKeyAndTurnsSyncModeOneIntoDisabled() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        assertTrue(config.isSuccess());
        assertTrue(config.isEnable());
        assertTrue(config.isPublicCloud());
        assertEquals(3, config.getSyncMode());
        // The key comes back decoded from the parameter text, so it is non-null when the config
        // succeeds.
        assertNotNull(config.getKey());
        // printed by the console, its key as text
        assertTrue(console("call YzjConfigServiceHelper getConfig").contains("\"key\":\"MII"));
        // A value that is not a valid key makes getConfig report failure instead of throwing.
        param("yzjkey", "bm90IGEga2V5");
        assertFalse(YzjConfigServiceHelper.getConfig().isSuccess());
        // Sync mode 1 alone turns isEnable false, although every other setting is still valid.
        param("syncmode", 1);
        assertFalse(YzjConfigServiceHelper.isEnable());
    }

    @Test
    void tokenIsIssuedForTheCirclesSecretOnly() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // getToken writes its outcome into the config object it is given: the empty token comes
        // with success false and the secret error message.
        config.setYzjSecret("wrong");
        assertEquals("", YzjTokenHelper.getToken(config, YzjTokenHelper.SCOPE_RES_GROUP_SECRET));
        assertFalse(config.isSuccess());
        assertTrue(config.getMsg().startsWith("invalid secret"));
    }

    @Test
    void ticketIsIssuedForThePersonActingWithTheCirclesKey() {
        Map<String, Object> person = new HashMap<>();
        person.put("name", "Li Lei");
        // Row 5 gets the open id the server issued for the new person; row 6 gets one the server
        // does not know.
        sql("INSERT INTO t_sec_user (fid, fnumber, fuseropenid) VALUES (5, 'u5', ?), (6, 'u6', 'nobody')", server.addPerson(person));
        // the console's user acts as the user with the open id of the user's row
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The console writes into a buffer, with auto-flush on, so its answer can be searched
        // right after each command.
        Console console = new Console(new PrintStream(out, true, StandardCharsets.UTF_8));
        console.run("user 5");
        console.run("call YzjTokenHelper getToken [\"ticket\"]");
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("\"ticket-"), out.toString(StandardCharsets.UTF_8));
        // The user switch also governs direct calls: the ticket for user 6, whose open id is
        // unknown, comes back as an empty string.
        console.run("user 6");
        assertEquals("", YzjTokenHelper.getToken(YzjTokenHelper.SCOPE_TICKET));
    }

    @Test
    void factoryChoosesThePrivateCloudServiceWhichSendsNoWeights() {
        // Deployment mode 2 makes the factory return the private-cloud org service.
        param("yzjdeploymentmode", 2);
        String id = server.addDepartment("", "Sales");
        // from the console: the service the factory returns, then its method
        String out = console("call YzjServiceFactory getOrgService", "call $ updateWeightById [[{\"yzjOrgId\":\"" + id + "\",\"sortCode\":\"9\"}]]");
        // The console prints the returned object after "-> ", so the output starts with the class
        // name; the weight sent as sortCode 9 is not applied, and the department keeps "0".
        assertTrue(out.startsWith("-> " + YzjOrgPriCloudService.class.getName()), out);
        assertEquals("0", dept("Sales").get("weights"));
    }

    @Test
    void batchDataReadsEveryPageAndAFailedTransportIsReported() {
        // 1001 added departments plus the one the server already holds give 1002, so any page that
        // is dropped or read twice changes the count.
        for (int i = 0; i < 1001; i++) {
            server.addDepartment("", "D" + i);
        }
        YzjData all = YzjServiceFactory.getOrgService().getAll();
        assertTrue(all.isSuccess());
        assertEquals(1002, all.getDataList().size());
        // Nothing listens on port 1 of the loopback address. The transport failure comes back as
        // an unsuccessful, empty result with the fixed message, not as an exception.
        param("yzjurl", "http://127.0.0.1:1");
        YzjData none = YzjServiceFactory.getUserService().getAll();
        assertFalse(none.isSuccess());
        assertEquals("与云之家通信失败，请稍后重试。", none.getMsg());
        assertTrue(none.isEmpty());
    }

    @Test
    void orgServiceAddsMovesAndDeletesDepartments() {
        IYzjOrgService service = YzjServiceFactory.getOrgService();
        // The parent comes before its child in the list, and each param receives the server's id
        // of its own department.
        List<YzjOrgParam> added = Arrays.asList(org("Acme_Sales"), org("Acme_Sales_East"));
        service.add(added);
        assertTrue(added.get(0).isSuccess());
        assertEquals(dept("Sales").get("id"), added.get(0).getYzjOrgId());
        assertEquals(dept("Sales\\East").get("id"), added.get(1).getYzjOrgId());
        // With no Lab department the item fails on its own, with a message, and no exception is
        // thrown.
        List<YzjOrgParam> orphan = Arrays.asList(org("Acme_Lab_North"));
        service.add(orphan);
        assertFalse(orphan.get(0).isSuccess());
        assertTrue(orphan.get(0).getMsg().startsWith("parent department does not exist"));

        String lab = server.addDepartment("", "Lab");
        YzjOrgParam move = new YzjOrgParam();
        move.setYzjOrgId(added.get(1).getYzjOrgId());
        // The move target is given by the cloud id of the new parent; afterwards East's server
        // path is Lab\East.
        move.setMoveToYzjOrgId(lab);
        service.move(Arrays.asList(move));
        assertNotNull(dept("Lab\\East"));

        YzjOrgParam busy = new YzjOrgParam();
        busy.setYzjOrgId(lab);
        // Lab now has East under it, so the delete is refused and Lab stays.
        service.deleteById(Arrays.asList(busy));
        assertFalse(busy.isSuccess());
        assertNotNull(dept("Lab"));
        // The lookup uses the department's new full name after the move and finds the moved
        // department's id.
        List<Map<String, Object>> found = service.getByFullname(1, Arrays.asList(org("Acme_Lab_East")));
        assertEquals(added.get(1).getYzjOrgId(), found.get(0).get("id"));
    }

    @Test
    void updateTakesAnOldFullnameShorterThanTheRootAsTheDepartmentsPath() {
        server.addDepartment("", "Ops");
        YzjOrgParam ops = org("Acme_Operations");
        // The old name is the bare server path "Ops" with no root segment; update renames that
        // department, and the old path no longer exists.
        ops.setOldFullname("Ops");
        YzjServiceFactory.getOrgService().update(Arrays.asList(ops));
        assertTrue(ops.isSuccess());
        assertNotNull(dept("Operations"));
        assertNull(dept("Ops"));
    }

    @Test
    void aUniqueMoveIsRefusedWhenAnotherDepartmentUnderTheTargetHasTheSameName() {
        String sales = server.addDepartment("", "Sales");
        String lab = server.addDepartment("", "Lab");
        String salesEast = server.addDepartment("Sales", "East");
        String labEast = server.addDepartment("Lab", "East");
        // Both East departments get org rows, and the structure rows below map their full names to
        // the server ids, so the service can see that root_Lab_East is already taken.
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'S01', 'Sales'), (300, 'L01', 'Lab'), (400, 'E01', 'East'), (500, 'E02', 'East')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, ffullname, fyzjorgid) VALUES (2, 200, 1, 'Acme_Sales', ?), (3, 300, 1, 'Acme_Lab', ?), "
                + "(4, 400, 1, 'Acme_Sales_East', ?), (5, 500, 1, 'Acme_Lab_East', ?)", sales, lab, salesEast, labEast);
        YzjOrgParam move = new YzjOrgParam();
        move.setYzjOrgId(salesEast);
        move.setMoveToYzjOrgId(lab);
        // The move is refused for the item, with the fixed message, and Sales\East is left where
        // it was.
        YzjServiceFactory.getOrgService().moveUniqueness(Arrays.asList(move));
        assertFalse(move.isSuccess());
        assertEquals("部门移动失败：目标部门已存在相同名称的下级组织。", move.getMsg());
        assertNotNull(dept("Sales\\East"));
    }

    @Test
    void aUniqueMoveGoesAheadWhenOnlyTheMovedDepartmentHoldsItsNewFullname() {
        String sales = server.addDepartment("", "Sales");
        String lab = server.addDepartment("", "Lab");
        String east = server.addDepartment("Sales", "East");
        // here East is under Lab already
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'S01', 'Sales'), (300, 'L01', 'Lab'), (400, 'E01', 'East')");
        // The only structure row holding root_Lab_East belongs to the department being moved, so
        // the uniqueness check finds no other holder.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, ffullname, fyzjorgid) VALUES (2, 200, 1, 'Acme_Sales', ?), (3, 300, 1, 'Acme_Lab', ?), "
                + "(4, 400, 1, 'Acme_Lab_East', ?)", sales, lab, east);
        YzjOrgParam move = new YzjOrgParam();
        move.setYzjOrgId(east);
        move.setMoveToYzjOrgId(lab);
        // Here the move goes ahead and the server path changes from Sales\East to Lab\East.
        YzjServiceFactory.getOrgService().moveUniqueness(Arrays.asList(move));
        assertTrue(move.isSuccess());
        assertNotNull(dept("Lab\\East"));
        assertNull(dept("Sales\\East"));
    }

    @Test
    void userServiceAddsPersonsWithPartTimeJobsAndUpdatesPhones() {
        String sales = server.addDepartment("", "Sales");
        String lab = server.addDepartment("", "Lab");
        IYzjUserService service = YzjServiceFactory.getUserService();
        YzjUserModel user = new YzjUserModel();
        user.setName("Li Lei");
        user.setPhone("86-13800000001");
        user.setDepartment("Sales");
        List<Map<String, String>> partJob = new ArrayList<>();
        // A part-time job is a map of the target department's cloud id under "orgId" and a title
        // under "jobTitle".
        Map<String, String> job = new HashMap<>();
        job.put("orgId", lab);
        job.put("jobTitle", "tester");
        partJob.add(job);
        user.setPartJob(partJob);
        YzjUserModel twin = new YzjUserModel();
        twin.setName("Han Mei");
        twin.setPhone("86-13800000009");
        // A department path the server does not have fails this person alone; the other person in
        // the same call is still added, so the server ends with one person.
        twin.setDepartment("Nowhere");
        service.add(Arrays.asList(user, twin));
        assertTrue(user.isOperSuccess());
        assertFalse(twin.isOperSuccess());
        assertEquals("department does not exist: Nowhere", twin.getOperMsg());
        String openId = user.getOpenId();
        assertEquals(sales, server.persons().get(0).get("orgId"));
        // The server stores the phone with a leading "+", while getUser reads it back in the form
        // it was sent.
        assertEquals("+86-13800000001", server.persons().get(0).get("phone"));
        assertEquals(1, server.persons().size());
        assertEquals(lab, server.partJobs().get(0).get("orgId"));

        Map<String, Object> read = service.getUser(1, openId);
        assertEquals("86-13800000001", read.get("phone"));
        // One result comes back per param, in order; the unknown open id fails without stopping
        // the first update.
        List<YzjApiRes> res = service.batchUpdatePhone(Arrays.asList(new YzjPhoneParam(openId, "86-13900000002"),
                new YzjPhoneParam("nobody", "86-13900000003")));
        assertTrue(res.get(0).isSuccess());
        assertFalse(res.get(1).isSuccess());
        assertEquals("+86-13900000002", server.persons().get(0).get("phone"));
    }

    @Test
    void partnerServiceReadsSuppliersAndNotifiesWithTheEcosphereKey() {
        Map<String, Object> supplier = new HashMap<>();
        supplier.put("id", "s1");
        supplier.put("name", "Parts Ltd");
        supplier.put("contacts", Arrays.asList(JSON.parseObject("{\"name\":\"Wang\"}")));
        // The contacts list is stored with the supplier; getContactById returns them tagged with
        // the supplier's id.
        server.addSupplier(supplier);
        IYzjPartnerService service = YzjServiceFactory.getPartnerService();
        assertEquals("Parts Ltd", service.getAll().getDataList().get(0).get("name"));
        assertEquals("s1", service.getContactById("s1").getDataList().get(0).get("supplierId"));
        // Notifying needs the ecosphere switch on and the key equal to the server's secret for
        // eid1; the server then records one notification.
        param("isenableecosphere", true);
        param("syncecospherekey", server.secret("eid1"));
        YzjData notified = YzjServiceFactory.getPartnerService().notifySpaceBizPartner();
        assertTrue(notified.isSuccess());
        assertEquals(1, server.notified().size());
    }

    @Test
    void partnerEditRenamesTheCloudsSupplierAndFailsForAnUnknownOne() {
        Map<String, Object> supplier = new HashMap<>();
        supplier.put("id", "s1");
        supplier.put("name", "Parts Ltd");
        server.addSupplier(supplier);
        Map<String, Object> edit = new HashMap<>();
        edit.put("id", "s1");
        edit.put("name", "Parts Co");
        // edit answers with a map whose "success" entry is a Boolean; an id the server does not
        // know gives false.
        assertEquals(true, YzjServiceFactory.getPartnerService().edit(edit).get("success"));
        assertEquals("Parts Co", YzjServiceFactory.getPartnerService().getAll().getDataList().get(0).get("name"));
        edit.put("id", "s9");
        assertEquals(false, YzjServiceFactory.getPartnerService().edit(edit).get("success"));
    }

    @Test
    void attendanceReadsClockInsOfThePersonsInTheDatesInSyncModeTwo() throws Exception {
        // Clock-ins are read only in sync mode 2; the same query in mode 3 gives an empty list.
        param("syncmode", 2);
        Map<String, Object> in = new HashMap<>();
        in.put("openId", "p1");
        in.put("clockInTime", "2026-03-02 09:00:00");
        server.addClockIn(in);
        Map<String, Object> late = new HashMap<>(in);
        late.put("clockInTime", "2026-04-02 09:00:00");
        server.addClockIn(late);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Open ids are passed as one comma-separated string; p2 has no records, and the record a
        // month after the range is left out, so one record remains.
        List<Map<String, Object>> list = YzjServiceFactory.getClockInService().getClockInList("p1,p2", f.parse("2026-03-01"),
                f.parse("2026-03-31"));
        assertEquals(1, list.size());
        assertEquals("2026-03-02 09:00:00", list.get(0).get("clockInTime"));
        param("syncmode", 3);
        assertTrue(YzjServiceFactory.getClockInService().getClockInList("p1", f.parse("2026-03-01"), f.parse("2026-03-31")).isEmpty());
    }
}
