/*
 * Exercises the licence round trip against a database and a licence cloud server that each test
 * resets: uploading registered users, downloading and applying licences, and loading the control
 * configuration into the licence cache. Every test starts from Host.reset and
 * LicenceCloudServer.clear and then seeds two licence groups, 401 as PRO_FIN and 13 as CP_DEV,
 * which the apply and cache tests refer to by id. Results are checked through the public entry
 * points (UpdateLicGroupUser, LicenseUpdateService, SynUserToCloudUtils, LicenseCache) and then by
 * counting rows in the licence tables with the sql and count helpers.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.LicenceCloudServer;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class LicenseRoundTripTest {

    /**
     * Runs a write statement on the base route; params bind to the ? placeholders in order.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * Returns the first column of the first row as a long, or 0 when the query returns no row, so
     * COUNT queries can be compared to plain numbers.
     */
    private static long count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Host and cloud server state are reset before the inserts, so the two groups are seeded into
     * a fresh host for every test.
     */
    @BeforeEach
    void reset() {
        Host.reset();
        LicenceCloudServer.clear();
        sql("INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (?, ?, ?, ?)", 401L, "PRO_FIN", "fin", "1");
        sql("INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (?, ?, ?, ?)", 13L, "CP_DEV", "dev", "1");
    }

    /**
     * The configuration-file test sets license.config.file; clearing it after every test keeps
     * later tests from reading that file.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("license.config.file");
    }

    /**
     * When the cloud answers 403, both the upload and the download report failure, each writes one
     * log row whose description matches 403 then refused, and t_lic_license stays empty.
     */
    @Test
    void theRoundTripIsRefusedByTheManagementCentre() throws Exception {
        Map<String, Object> result = new UpdateLicGroupUser().synUserToCloud();
        assertEquals(false, result.get("success"));
        assertFalse(new UpdateLicGroupUser().downloadAndUpdateLicUser(true));
        assertEquals(2, count("SELECT COUNT(*) FROM t_lic_reguserlog WHERE fopdescription LIKE ?", "403%refused%"), "the update notice and the download");
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_license"), "no licence was applied");
    }

    /**
     * Applies one licence content directly: PRO_FIN maps to group 401 with 20 bought and 5
     * assigned, so its detail keeps 20 - 5 = 15 remaining, while UNKNOWN has no group id and gets
     * no detail row. A trial gives type "2", the expiry time moves to 23:59:59 of the expiry day,
     * the temporary-licence flag is cached as "0", and the user row in group 40 moves to group 13
     * with sync status "2", leaving one backup row.
     */
    @Test
    void aLicenceFromBehindTheDownloadIsApplied() throws Exception {
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, ftype) VALUES (?, ?, ?)", "APP-FI", "fi", "0");
        sql("INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) VALUES (?, ?, ?, ?)", 1L, 10L, 40L, "1");
        Map<String, Object> content = new HashMap<>();
        content.put("productInstanceID", "PI-1");
        content.put("moduleDetails", "[{\"moduleName\":\"PRO_FIN\"},{\"moduleName\":\"UNKNOWN\"}]");
        content.put("createDate", "2026-01-01 08:00:00");
        content.put("expireDate", "2027-01-31 00:00:00");
        content.put("productVersion", "4.0");
        content.put("softwareName", "kingdee eas nextcloud");
        content.put("industry", "Standard");
        content.put("trial", "true");
        content.put("regUsers", "20");
        // groupIds, totals, assigned and modules are all keyed by the module name that
        // moduleDetails uses.
        Map<String, Long> groupIds = new HashMap<>();
        groupIds.put("PRO_FIN", 401L);
        Map<String, Object> totals = new HashMap<>();
        totals.put("PRO_FIN", 20);
        Map<String, Integer> assigned = new HashMap<>();
        assigned.put("PRO_FIN", 5);
        Map<String, Set<String>> modules = new HashMap<>();
        modules.put("PRO_FIN", new HashSet<>(Collections.singletonList("FI")));
        modules.put("UNKNOWN", new HashSet<>());

        // The returned list holds the product instance code of each applied content.
        List<String> codes = new LicenseUpdateService(new HashMap<>()).saveOrUpdateLicInfo(
                Collections.singletonList(content), groupIds, totals, assigned, modules);

        assertEquals(Collections.singletonList("PI-1"), codes);
        DynamicObject license = BusinessDataServiceHelper.load("lic_license", "prodinstcode", null)[0];
        assertEquals("PI-1", license.getString("prodinstcode"));
        assertEquals("2", license.getString("type"), "a trial");
        assertEquals("2027-01-31 23:59:59", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(license.getDate("expdate")));
        assertEquals(1, license.getDynamicObjectCollection("lic_licensedetail").size(), "the unknown group is left out");
        DynamicObject detail = license.getDynamicObjectCollection("lic_licensedetail").get(0);
        assertEquals(15, detail.getInt("remaincount"));
        assertEquals("APP-FI", detail.getDynamicObjectCollection("licensegroupapps").get(0).getString("bizapp"));
        assertEquals("0", LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicense(), "isTemLic"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroup WHERE fgroupid = 13 AND fsyncstatus = '2'"),
                "moving to 4.0 puts group 40 into 13, to be uploaded again");
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroupbak"));
    }

    /**
     * A content whose regUsers is MCTEMPORARYLICENSE, passed as the JSON text a download returns,
     * leaves the saved user u20 activated.
     */
    @Test
    void aTemporaryLicenceFromBehindTheDownloadRegistersAndActivatesTheUsers() throws Exception {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "u20");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {user});
        new UpdateLicGroupUser().updateDataInfo(Collections.singletonList("{\"content\":{\"productInstanceID\":\"PI-1\",\"regUsers\":\"MCTEMPORARYLICENSE\","
                + "\"moduleDetails\":\"[{\\\"moduleName\\\":\\\"PRO_FIN\\\",\\\"licenseNum\\\":5}]\",\"createDate\":\"2026-01-01 00:00:00\",\"expireDate\":\"2027-01-01 00:00:00\"}}"), false);
        assertTrue(BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user").getBoolean("isactived"));
    }

    /**
     * One user of instance PI-1 is uploaded and refused: the answer counts 0 accepted users and
     * its first result carries the REFUSED code, yet the sync path is still called, the instance
     * is cached and the progress total is 1; since no result key came back, no result is queued.
     */
    @Test
    void theCloudClientIsRefused() {
        CloudUserInfo user = new CloudUserInfo();
        user.setMid("u10");
        user.setPhone("13800000010");
        Map<String, List<CloudUserInfo>> data = new LinkedHashMap<>();
        data.put("PI-1", new ArrayList<>(Collections.singletonList(user)));
        List<String> answers = SynUserToCloudUtils.syncUserToCloud(data);
        JSONObject answer = JSON.parseObject(answers.get(0));
        assertEquals(0, answer.getIntValue("count"), "no user was accepted");
        assertTrue(answer.getJSONArray("result").getString(0).contains(String.valueOf(LicenceCloudServer.REFUSED)));
        assertTrue(LicenceCloudServer.calls().contains("/kdproduct/prod_instance/member/sync"));
        assertEquals("PI-1", LicenseCache.getProductInstance());
        assertEquals(1, LicenseServiceHelper.getUploadRegUserProgress().getSyncTotal());
        assertTrue(SynUserToCloudUtils.getSyncResultList().isEmpty(), "no result key was given");

        // A refused download still returns a file path, but the file is empty; removeTempFile
        // deletes it and reports true.
        String file = SynUserToCloudUtils.downloadLicense();
        assertEquals(0, new File(file).length(), "the licence download is refused");
        assertTrue(SynUserToCloudUtils.removeTempFile(file));
    }

    /**
     * Two rows for app1/form1 in the JSON file named by license.config.file give both group ids
     * for that form and are written to t_lic_licensegroupctrl, while an unlisted form gets no
     * groups.
     */
    @Test
    void theLicenceCacheFollowsTheControlConfiguration() throws Exception {
        Path config = Files.createTempFile("licconfig", ".json");
        Files.write(config, ("{\"appBizObjGroups\":[{\"appID\":\"app1\",\"bizObjID\":\"form1\",\"groupID\":\"401\"},"
                + "{\"appID\":\"app1\",\"bizObjID\":\"form1\",\"groupID\":\"13\"}]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("license.config.file", config.toString());
        assertEquals(new HashSet<>(java.util.Arrays.asList(401L, 13L)), LicenseCache.getGroups("app1", "form1"));
        assertEquals(2, count("SELECT COUNT(*) FROM t_lic_licensegroupctrl WHERE fbizappid = 'app1'"));
        assertTrue(LicenseCache.getGroups("app1", "form2").isEmpty());
        Files.delete(config);
    }
}
