package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UpgradeUtilTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
    }

    private static String one(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void rolesGetTheControlTypeOfTheEntityTheyGrant() {
        PermTestData.orgDimension();
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r2', 'empty', 'Empty', '1')");

        StringBuilder info = new StringBuilder();
        assertTrue((Boolean) call("UpgradeRoleDimTypeUtil", "upgrade", info), info.toString());

        // the role granting an entity of the org dimension gets the DIM_ORG control type; the rest of the role stays
        assertEquals("ct1", one("SELECT fdimtype FROM t_perm_role WHERE fid = 'r1'"));
        assertEquals("viewer", one("SELECT fnumber FROM t_perm_role WHERE fid = 'r1'"));
        assertEquals(null, one("SELECT fdimtype FROM t_perm_role WHERE fid = 'r2'"));
    }

    @Test
    void oldAdminsBecomeAdminGroupsOfTheEnabledScheme() {
        sql("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fstatus) VALUES (1, 's1', 'scheme', '1', 'C')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (11, 1, 2)");
        sql("INSERT INTO t_perm_admintype (fid, fnumber, fname, fenable, fstatus) VALUES (2, 'type2', 'type 2', '1', 'C')");
        // the preset admin of type 2 (user 2) and an admin below it with an app range
        for (long user : new long[] {2L, 1001L}) {
            PermTestData.user(user, "u" + user);
            sql("INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES (?, ?, 'zh_CN', ?)", "l" + user, user, "user " + user);
        }
        sql("INSERT INTO t_perm_admin (fid, fuserid, fadmintype, fparentid, flevel, fisleaf) VALUES (500, 2, 2, 0, 1, '0')");
        sql("INSERT INTO t_perm_admin (fid, fuserid, fadmintype, fparentid, flevel, fisleaf) VALUES (501, 1001, 2, 500, 2, '1')");
        sql("INSERT INTO t_perm_adminappentry (fentryid, fid, fappid) VALUES (1, 501, 'app1')");

        StringBuilder info = new StringBuilder();
        assertTrue((Boolean) call("UpgradeAdminUtil", "upgrade", 0, info), info.toString());

        String subGroup = one("SELECT fid FROM t_perm_admingroup WHERE foldadminid = 501");
        assertEquals(one("SELECT fid FROM t_perm_admingroup WHERE foldadminid = 500"), one("SELECT fparentid FROM t_perm_admingroup WHERE fid = ?", Long.valueOf(subGroup)));
        assertEquals(subGroup, one("SELECT fadmingroupid FROM t_perm_useradmingroup WHERE fuserid = 1001"));
        assertEquals("app1", one("SELECT fappid FROM t_perm_admingroupapp WHERE fusergroupid = ?", Long.valueOf(subGroup)));
        // the new admin groups are on now
        assertEquals("0", one("SELECT fenable FROM t_perm_oldadminenable WHERE fid = 1"));
    }

    @Test
    void oldRoleDataPermissionsBecomeDataRulesOfTheRole() {
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        sql("INSERT INTO t_meta_appruntime (fid, fappid, fnumber) VALUES ('app1', 'app1num', 'app1num')");
        sql("INSERT INTO t_meta_appruntime_l (fpkid, fid, fappid, flocaleid, fname) VALUES ('l1', 'app1', 'app1num', 'zh_CN', 'App one')");
        sql("INSERT INTO t_meta_mainentityinfo (fid, fnumber) VALUES ('bos_user', 'bos_user')");
        sql("INSERT INTO t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) VALUES ('l2', 'bos_user', 'zh_CN', 'Users')");
        sql("INSERT INTO t_perm_dataperm (fid, fnumber, fname) VALUES (1, 'dp1', 'only z')");
        sql("INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES (11, 1, 'app1', 'bos_user', ?)",
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"z\"}]}]}");
        sql("INSERT INTO t_perm_roledataperm (fid, froleid, fdatapermid, forgid, fisupdate) VALUES (2, 'r1', 1, 100, '0')");

        StringBuilder info = new StringBuilder();
        assertTrue((Boolean) call("UpgradeDataRuleUtil", "upgrade", 0, info), info.toString());

        String rules = one("SELECT fdatarulesid FROM t_perm_roledatarules WHERE froleid = 'r1'");
        assertEquals("bos_user", one("SELECT fentitynum FROM t_perm_datarules_entry WHERE fid = ?", Long.valueOf(rules)));
        assertEquals("1", one("SELECT COUNT(*) FROM t_perm_datarule WHERE fisdetail = '1' AND frule LIKE '%startswith%'"));
        assertEquals("0", one("SELECT fenable FROM t_perm_olddataruleenable WHERE fid = 1"));
    }
}
