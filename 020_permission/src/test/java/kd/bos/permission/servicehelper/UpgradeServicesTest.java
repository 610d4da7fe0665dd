/*
 * Runs each upgrade service through the registry against rows seeded on the base route, then reads
 * back the rows it changed or added. Each test seeds tables with sql, runs one service with
 * upgrade and checks the result with one, which reads the first column of the first row, or col,
 * which reads the first column of every row. Host.reset runs before each test. The kd.host.url
 * system property is cleared after each test because the avatar test sets it, and a system
 * property would otherwise outlive that test.
 */
package kd.bos.permission.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.Registry;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/** Each upgrade service run the way the console's upgrade command runs it: before, then after the upgrade's SQL. */
class UpgradeServicesTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @AfterEach
    void clearUrl() {
        System.clearProperty("kd.host.url");
    }

    /**
     * Runs a statement with positional parameters on the base route; any result of the statement
     * is not looked at.
     */
    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.base, statement, params);
    }

    /**
     * Returns the first column of the first row as a string, or null when there is no row, so a
     * missing row and a NULL column look the same to the asserts.
     */
    private static String one(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Returns the first column of each row in the order the query gives them; callers add ORDER BY
     * wherever the order is asserted.
     */
    private static List<String> col(String sql) {
        return DB.query(DBRoute.base, sql, null, rs -> {
            List<String> l = new java.util.ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
    }

    /**
     * Calls the before step and then the after step, both with version "1.0" and "sys". The after
     * step's result is returned unless it is null, in which case the before step's result is
     * returned, so a service that does all its work in the before step still reports its outcome.
     */
    private static UpgradeResult upgrade(String name) {
        IUpgradeService service = (IUpgradeService) Registry.create(Registry.upgrade(name));
        UpgradeResult before = service.beforeExecuteSqlWithResult("1.0", null, "sys", null);
        UpgradeResult after = service.afterExecuteSqlWithResult("1.0", null, "sys", null);
        return after != null ? after : before;
    }

    @Test
    void oldAdminsBecomeAdminGroups() {
        // Old admin 5 is a top-level admin (parent 0, level 1) of user 1001, under scheme 9 whose
        // entry lists admin type 1001.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (1001, 'u1', 'Zhang', '1')");
        sql("INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('l1', 1001, 'zh_CN', 'Zhang')");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fstatus) VALUES (9, 'S1', 'Scheme', '1', 'C')");
        // the old admin is matched to the admin type whose id is the admin's user id
        sql("INSERT INTO t_perm_admintype (fid, fnumber, fname, fenable, fstatus) VALUES (1001, 'T1', 'Type', '1', 'C')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES (1, 9, 1, 1001)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype, fparentid, flevel, fisleaf, fenable) VALUES (5, 1001, '1', 1001, 0, 1, '0', '1')");
        // an admin below it with an app range
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (1002, 'u2', 'Li', '1')");
        sql("INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('l2', 1002, 'zh_CN', 'Li')");
        // Old admin 6 of user 1002 has parent 5 and level 2, so it should turn into a child of the
        // group made from admin 5.
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype, fparentid, flevel, fisleaf, fenable) VALUES (6, 1002, '1', 1001, 5, 2, '1', '1')");
        sql("INSERT INTO t_perm_adminappentry (fentryid, fid, fappid) VALUES (1, 6, 'app1')");

        assertTrue(upgrade("PermAdgUpgradeServiceImpl").isSuccess());

        // The group made from admin 5 is found by scheme, type and old admin id, and user 1001
        // must have been moved into it.
        String group = one("SELECT fid FROM t_perm_admingroup WHERE fadminscheme = 9 AND fadmintype = 1001 AND foldadminid = 5");
        assertEquals(group, one("SELECT fadmingroupid FROM t_perm_useradmingroup WHERE fuserid = 1001"));
        // The child group is found by its parent's id; user 1002 and the app range app1 must both
        // have moved to it.
        String subGroup = one("SELECT fid FROM t_perm_admingroup WHERE fparentid = ?", Long.valueOf(group));
        assertEquals(subGroup, one("SELECT fadmingroupid FROM t_perm_useradmingroup WHERE fuserid = 1002"));
        assertEquals("app1", one("SELECT fappid FROM t_perm_admingroupapp WHERE fusergroupid = ?", Long.valueOf(subGroup)));
        // After the upgrade, t_perm_oldadminenable is expected to hold fenable "0".
        assertEquals("0", one("SELECT fenable FROM t_perm_oldadminenable"));
        // nothing left to upgrade: a second run reports it
        assertFalse(upgrade("PermAdgUpgradeServiceImpl").isSuccess());
    }

    @Test
    void anAdminGroupWithoutAFullNameDoesNotStopTheUpgrade() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (1001, 'u1', 'Zhang', '1')");
        sql("INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('l1', 1001, 'zh_CN', 'Zhang')");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fstatus) VALUES (9, 'S1', 'Scheme', '1', 'C')");
        sql("INSERT INTO t_perm_admintype (fid, fnumber, fname, fenable, fstatus) VALUES (1001, 'T1', 'Type', '1', 'C')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES (1, 9, 1, 1001)");
        // Admin 5 is a leaf here, so the upgrade makes a single group from it.
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype, fparentid, flevel, fisleaf, fenable) VALUES (5, 1001, '1', 1001, 0, 1, '1', '1')");
        // an admin group made before, without a full name
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, flongnumber) VALUES (1, 'AG1', 'Admins', 'AG1')");

        assertTrue(upgrade("PermAdgUpgradeServiceImpl").isSuccess());
        // The test expects the group made from admin 5 to end up under the existing group 1, and
        // the run to succeed even though group 1 lacks that column.
        assertEquals("1", one("SELECT fparentid FROM t_perm_admingroup WHERE foldadminid = 5"));
    }

    @Test
    void oldDataPermissionsBecomeDataRules() {
        // Role r1 holds old data permission 1 at org 100 with fisupdate "0", and the permission's
        // entry holds a rule JSON for app1 and bill1.
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_dataperm (fid, fnumber, fname) VALUES (1, 'DP1', 'Old rule')");
        sql("INSERT INTO t_perm_datapermentry (fentryid, fid, fseq, fbizappid, fentitytypeid, frule) VALUES (11, 1, 1, 'app1', 'bill1', '{\"filter\":\"number = 1\"}')");
        sql("INSERT INTO t_perm_roledataperm (fid, froleid, fdatapermid, forgid, fisupdate) VALUES (21, 'r1', 1, 100, '0')");
        // Metadata rows for app1 and bill1 are seeded, each with a zh_CN name row.
        sql("INSERT INTO t_meta_appruntime (fid, fappid, fnumber, fname) VALUES ('app1', 'app1', 'app1num', 'App one')");
        sql("INSERT INTO t_meta_appruntime_l (fpkid, fid, fappid, flocaleid, fname) VALUES ('al1', 'app1', 'app1', 'zh_CN', 'App one')");
        sql("INSERT INTO t_meta_mainentityinfo (fid, fnumber, fname) VALUES ('bill1', 'bill1', 'Bill one')");
        sql("INSERT INTO t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) VALUES ('ml1', 'bill1', 'zh_CN', 'Bill one')");

        assertTrue(upgrade("PermUpgradeServiceImpl").isSuccess());

        // contains compares whole list elements, so the new rule's frule must equal "number = 1",
        // the filter text taken from the old JSON.
        assertTrue(col("SELECT frule FROM t_perm_datarule WHERE fentitynum = 'bill1'").contains("number = 1"));
        assertEquals(1, col("SELECT fdatarulesid FROM t_perm_roledatarules WHERE froleid = 'r1'").size());
        // The old role permission is expected to be marked updated, the new rule to be a detail
        // rule, and the role's rule set to hold an entry for bill1.
        assertEquals("1", one("SELECT fisupdate FROM t_perm_roledataperm WHERE fid = 21"));
        assertEquals("1", one("SELECT fisdetail FROM t_perm_datarule WHERE fentitynum = 'bill1'"));
        assertEquals("bill1", one("SELECT e.fentitynum FROM t_perm_datarules_entry e JOIN t_perm_roledatarules r ON r.fdatarulesid = e.fid WHERE r.froleid = 'r1'"));
        // After the upgrade, t_perm_olddataruleenable row 1 is expected to hold fenable "0".
        assertEquals("0", one("SELECT fenable FROM t_perm_olddataruleenable WHERE fid = 1"));
    }

    @Test
    void rolesGetTheirDimensionType() {
        // Control type ct1 names bos_org as its business object, and bos_org is also seeded as an
        // entity design.
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_org', 'bos_org', 'Orgs')");
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
        // r2 has no role permission rows, so its dimension is expected to stay null.
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1'), ('r2', 'empty', 'Empty', '1')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES ('rp1', 'r1', 'bos_org')");
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd1', 'rp1', 'app1', 'bill1', 'i1')");

        assertTrue(upgrade("RoleDimTypeUpgradeServiceImpl").isSuccess());

        // the role granting an entity of the org dimension gets its control type; the rest of the role stays
        assertEquals("ct1", one("SELECT fdimtype FROM t_perm_role WHERE fid = 'r1'"));
        assertEquals("viewer", one("SELECT fnumber FROM t_perm_role WHERE fid = 'r1'"));
        assertEquals(null, one("SELECT fdimtype FROM t_perm_role WHERE fid = 'r2'"));
    }

    @Test
    void userTypesAreSplitIntoRows() {
        // The type list of user 1001, " 1,,3", has a leading space and an empty item; user 1002
        // has an empty list and one old type row 9.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (1001, 'u1', 'Zhang', ' 1,,3')");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (1002, 'u2', 'Li', '')");
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (1, 1002, 9)");

        assertTrue(upgrade("UserTypeUpgradeServiceImpl").isSuccess());

        // The expected result is rows 1 and 3 for user 1001, with the blank item gone and the
        // space trimmed, and no row left for user 1002. Because the sort is on fbasedataid,
        // "1001:1" comes before "1001:3".
        assertEquals(List.of("1001:1", "1001:3"), col("SELECT fid || ':' || fbasedataid FROM t_sec_usertypes ORDER BY fbasedataid"));
    }

    @Test
    void avatarUrlsBecomeRelativeEvenWithRegexCharactersInTheServerUrl() {
        // In a regular expression "+" means "one or more", so the URL "/i+erp" only matches itself
        // when it is treated as literal text.
        System.setProperty("kd.host.url", "http://127.0.0.1:8080/i+erp");
        // User 1001 has an absolute picture URL under the server's /fs/image path; user 1002
        // already has a relative one.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fpicturefield) VALUES (1001, 'u1', 'Zhang', 'http://127.0.0.1:8080/i+erp/fs/image/a/b.png')");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fpicturefield) VALUES (1002, 'u2', 'Li', '/c/d.png')");

        assertTrue(upgrade("UserAvatarUpgradeService").isSuccess());

        // The server URL plus "/fs/image" is removed from the first URL, which leaves "/a/b.png".
        // The relative URL is left as it was.
        assertEquals(List.of("/a/b.png", "/c/d.png"), col("SELECT fpicturefield FROM t_sec_user ORDER BY fid"));
    }

    @Test
    void knowledgeSearchIsTurnedOffWhenTheHelpParameterIsOn() {
        // The base parameter has knowledge_search on next to another key. The help parameter row,
        // for one app and org 100000, has its checkbox on.
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fdata) VALUES ('p1', 'application/SYS/base', '{\"knowledge_search\":true,\"other\":1}')");
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, forgid, fdata) VALUES ('p2', 'help', '83bfebc800003dac', 100000, '{\"checkboxfield\":true}')");

        assertTrue(upgrade("BaseSysHelpParamUpgradeService").isSuccess());

        // Only knowledge_search is set to false; the other key in the same JSON keeps its value 1.
        com.alibaba.fastjson.JSONObject data = JSON.parseObject(one("SELECT fdata FROM t_bas_sysparameter WHERE fid = 'p1'"));
        assertEquals(Boolean.FALSE, data.getBoolean("knowledge_search"));
        assertEquals(1, data.getIntValue("other"));
    }
}
