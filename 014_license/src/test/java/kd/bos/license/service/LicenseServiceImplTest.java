/*
 * Drives the licence service through ServiceFactory and LicenseServiceHelper while no licence is
 * present. It covers refusals, group assignment and removal, the cloud-user queue, logs,
 * signatures, encryption and the row cap. Each test starts from Host.reset plus group 3 (type "2")
 * and group 401 (type "1"). Both licence settings are cleared afterwards, so a config file or
 * cipher key set in one test does not reach the next.
 */
package kd.bos.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.host.Host;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class LicenseServiceImplTest {

    private static ILicenseService service() {
        return ServiceFactory.getService(ILicenseService.class);
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row.
     */
    private static long count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Each group also gets a zh_CN name row equal to its number, keyed "g" + id.
     */
    static void group(long id, String number, String type) {
        sql("INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (?, ?, ?, ?)", id, number, number, type);
        sql("INSERT INTO t_lic_group_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, ?, ?)", "g" + id, id, "zh_CN", number);
    }

    /**
     * Every user is stored with uid "0", gender "2" and user type "1". The phone is what the
     * activation calls later look the user up by.
     */
    static void user(long id, String number, String phone, String enable) {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, femail, fenable, fuid, fgender, fusertype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, number, "name" + id, phone, number + "@example.com", enable, "0", "2", "1");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", id, number);
        sql("INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES (?, ?, ?, ?)", "u" + id, id, "zh_CN", "name" + id);
    }

    @BeforeEach
    void reset() {
        Host.reset();
        group(3L, "PRO_TRAVEL", "2");
        group(401L, "PRO_FIN", "1");
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("license.config.file");
        System.clearProperty("license.cipher.key");
    }

    @Test
    void everyCheckRefusesWithoutALicence() throws Exception {
        // An unknown group is refused with its number in the message, and the bought group
        // PRO_TRAVEL is refused as well.
        LicenseCheckResult group = LicenseServiceHelper.checkGroup("PRO_FSS");
        assertFalse(group.getHasLicense());
        assertTrue(group.getMsg().contains("PRO_FSS"), group.getMsg());
        assertFalse(LicenseServiceHelper.checkPerformGroup("PRO_TRAVEL").getHasLicense(), "a bought group needs a licence date");
        assertFalse(service().checkLicenseModules("app1").getHasLicense());
        // checkUserInGroup throws instead of returning false, and the licence reports itself as
        // temporary and expired.
        assertThrows(KDException.class, () -> service().checkUserInGroup(10L, 401L), "the licence download is refused");
        assertTrue(service().isTemporaryLicense(), "no licence could be read");
        assertEquals(Boolean.TRUE, service().validateLicDate().get("expire"));

        // a form the licence configuration puts under the all-user group 3
        Path config = Files.createTempFile("licconfig", ".json");
        // The file maps app1/form1 to group "3", so the form check is refused on that group and
        // the app resolves to "3".
        Files.write(config, "{\"appBizObjGroups\":[{\"appID\":\"app1\",\"bizObjID\":\"form1\",\"groupID\":\"3\"}]}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("license.config.file", config.toString());
        LicenseCheckResult form = service().checkByAppAndBizObj("app1", "form1", 10L);
        assertFalse(form.getHasLicense());
        assertTrue(form.getMsg().contains("商旅集成分组"), "named after group 3: " + form.getMsg());
        assertEquals("3", service().checkAppInLicenseCtrl("app1"));
        // Only the file is removed here, because clearSettings clears the setting.
        Files.delete(config);
    }

    @Test
    void noStockMeansNoUserIsAssigned() {
        user(10L, "u10", "13800000010", "1");
        // With no stock the remaining number is 0 and nothing is assigned. Group 3, of type "2",
        // is not assigned either.
        assertEquals(0, LicenseServiceHelper.getRemainNumber(401L));
        assertTrue(LicenseServiceHelper.addUserListByGroupId(401L, Arrays.asList(10L)).isEmpty());
        assertTrue(LicenseServiceHelper.addUserListByGroupId(3L, Arrays.asList(10L)).isEmpty(), "an all-user group is not assigned");
        // the group a form's licence control names, assigned from behind the permission grant
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fisv) VALUES (?, ?, ?)", "app1", "app1", "kingdee");
        // This row puts app1/form1 under group 401. Running the thread directly on this thread
        // still adds no user row.
        sql("INSERT INTO t_lic_licensegroupctrl (fid, fbizappid, fbizobjectid, fgroupid) VALUES (?, ?, ?, ?)", 1L, "app1", "form1", 401L);
        new kd.bos.license.util.AddUserLicGroupThread(Arrays.asList(10L),
                Collections.singletonMap("app1", Arrays.asList("form1"))).run();
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_userlicensegroup"));
        assertTrue(service().getProductInfo().isEmpty());
    }

    @Test
    void removingAGroupFromBehindTheLicenceReadQueuesTheUser() {
        user(10L, "u10", "13800000010", "1");
        // User 10 sits in group 401 with sync status "2", and the cache holds ["401","5"] for that
        // user.
        sql("INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) VALUES (?, ?, ?, ?)", 1L, 10L, 401L, "2");
        // the user's groups as the licence read would have cached them
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(), "10", "[\"401\",\"5\"]");
        // Removing 401 deletes the row and leaves ["5"] in the cache. It also adds one queue row
        // for user 10, and a second removal finds nothing and returns false.
        assertTrue(service().removeUserLicGroupById(10L, new HashSet<>(Collections.singletonList(401L))));
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_userlicensegroup"));
        assertEquals("[\"5\"]", LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserLicenseGroups(), "10"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroupdif WHERE fuserid = ?", 10L));
        assertFalse(service().removeUserLicGroupById(10L, new HashSet<>(Collections.singletonList(401L))), "nothing left to remove");
    }

    @Test
    void cloudUsersAreBuiltFromTheQueueAndTheCloudRefusesActivation() {
        user(10L, "u10", "13800000010", "1");
        user(11L, "u11", "13800000011", "0");
        sql("UPDATE t_sec_user SET fuid = ? WHERE fid = ?", "9011", 11L);
        // User 10 is enabled and queued with uid 0, and user 11 is disabled and queued with uid
        // 9011. Both come back and are told apart by number.
        sql("INSERT INTO t_lic_userlicensegroupdif (fid, fuserid, fuid) VALUES (?, ?, ?)", 1L, 10L, 0L);
        sql("INSERT INTO t_lic_userlicensegroupdif (fid, fuserid, fuid) VALUES (?, ?, ?)", 2L, 11L, 9011L);
        sql("INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) VALUES (?, ?, ?, ?)", 1L, 10L, 401L, "2");
        List<CloudUserInfo> users = LicenseServiceHelper.getCloudUserInfo();
        assertEquals(2, users.size());
        CloudUserInfo active = users.stream().filter(u -> "u10".equals(u.getMid())).findFirst().get();
        assertEquals("PRO_FIN", active.getProd_group());
        assertEquals("u10", active.getErp_account());
        // The enabled user reports gender 1 where "2" is stored. The disabled one has is_delete 1
        // and keeps uid 9011.
        assertEquals(1, active.getGender(), "stored gender 2 is sent as 1");
        assertEquals(0, active.getIs_remove_network());
        CloudUserInfo disabled = users.stream().filter(u -> "u11".equals(u.getMid())).findFirst().get();
        assertEquals(1, disabled.getIs_delete());
        assertEquals(9011L, disabled.getUid());

        // Activation, code verification and group sync all report failure here.
        assertEquals(Boolean.FALSE, service().getActiveCode("13800000010").get("success"));
        assertFalse(service().verifyCloudCode("13800000010", "123456"));
        assertEquals(Boolean.FALSE, LicenseServiceHelper.syncUserGroup().get("success"));
    }

    @Test
    void logsAreWritten() {
        LicenseServiceHelper.addLog("sync", "started");
        service().addAssignLogs(Arrays.asList(new LicenseAssignLog(new Date(), 1L, 10L, "no legal person", 401L, false)));
        // The addLog row is found under user id 1, and the assign log given false is stored with
        // status '0'.
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_reguserlog WHERE fopname = ? AND fuserid = ?", "sync", 1L));
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_assignlog WHERE fassignuserid = ? AND fgroupid = ? AND fstatus = '0'", 10L, 401L));
    }

    @Test
    void signaturesVerifyOnlyAgainstTheProductKeyAndTextRoundTrips() {
        LicenseServiceImpl impl = (LicenseServiceImpl) service();
        // A key that does not parse gives an empty signature and a failed verify instead of an
        // exception.
        assertEquals("", impl.sign("data", "not a key"), "no key, no signature");
        assertFalse(impl.verify("data", "not a key", "c2lnbg=="));
        // a form signature that does not verify makes a platform form count as a custom one
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid, fisv) VALUES (?, ?, ?, ?)", "f1", "form1", "app1", "kingdee");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fisv) VALUES (?, ?, ?)", "app1", "app1", "kingdee");
        sql("INSERT INTO t_meta_metasign (fid, fnumber, fsign) VALUES (?, ?, ?)", 1L, "form1", "c2lnbg==");
        assertThrows(KDException.class, () -> service().checkLicenseRight(10L, "app1", "form1"), "checked as a custom form: no licence to read");

        // Encryption round-trips under one key, and after the setting changes the same ciphertext
        // fails to decrypt.
        System.setProperty("license.cipher.key", "host-test-key");
        String secret = service().encrypt("plain text");
        assertNotEquals("plain text", secret);
        assertEquals("plain text", service().decrypt(secret));
        System.setProperty("license.cipher.key", "another key");
        assertThrows(RuntimeException.class, () -> service().decrypt(secret));
    }

    @Test
    void anEntityOverTheRowCapIsReported() {
        // lic_group holds the 2 rows from reset and is not reported. After 500 more rows, 502 in
        // all, it is.
        assertFalse(service().checkEntityMaxData("lic_group"));
        for (long i = 0; i < 500; i++) {
            group(1000 + i, "G" + i, "1");
        }
        assertTrue(service().checkEntityMaxData("lic_group"));
    }

}
