/*
 * Tests the admin caches against fixed admin groups: a top group holding user 1001, a sub group
 * below it holding user 1002 with the app range, and user 1003 who is a super user only. Tests
 * call the caches by class and method name through PermTestData.call, or pass a command line to
 * PermTestData.console. They then check the returned values or the rows left in
 * t_perm_admingroupbizunit. Before every test, setup calls PermTestData.reset and seeds these rows
 * again.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ENTITY;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.model.AdminType;

class AdminCacheTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
        PermTestData.user(1003L, "wang");
        // admin groups (ids as the host gives them, not the old admins), one enabled scheme with admin type 2 for the app's entity
        sql("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 's1', 'scheme', '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (11, 1, 2)");
        sql("INSERT INTO t_perm_adminschemedetail (fdetailid, fentryid, fbizappid, fentitynum) VALUES (111, 11, ?, ?)", APP, ENTITY);
        // The top group is level 1 under parent 0 with admin type 1. The sub group is level 2
        // under it with admin type 2, the type the scheme entry lists.
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype) VALUES (1000000000010, 'top', 'top', 0, 1, 1, 1)");
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype) VALUES (1000000000020, 'sub', 'sub', 1000000000010, 2, 1, 2)");
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1001, 1000000000010)");
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (2, 1002, 1000000000020)");
        // Only the sub group has an app range, so the app range for user 1002 is just APP.
        sql("INSERT INTO t_perm_admingroupapp (fid, fusergroupid, fappid) VALUES (1, 1000000000020, ?)", APP);
        // User 1003 is a super user but belongs to no admin group.
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1003)");
    }

    @Test
    void adminTypesFollowTheUsersAdminGroups() {
        // User 1001, who is in the type-1 top group, is expected to be an Administrator.
        assertTrue((Boolean) call("AdminUserCache", "isAdminUser", "1001"));
        assertEquals(AdminType.Administrator, call("AdminUserCache", "getAdminType", "1001"));
        // With a second argument given, user 1002 is expected to be an admin for "20" but not for
        // "10".
        assertTrue((Boolean) call("AdminUserCache", "isAdminUser", "1002", "20"));
        assertFalse((Boolean) call("AdminUserCache", "isAdminUser", "1002", "10"));
        // The admin type of user 1002 prints as "2", the type of its sub group.
        assertEquals("2", call("AdminUserCache", "getAdminType", "1002").toString());
        // A super user with no admin group does not count as an admin user here.
        assertFalse((Boolean) call("AdminUserCache", "isAdminUser", "1003"));

        assertTrue((Boolean) call("SuperUserCache", "isSuperUser", 1003L));
        assertFalse((Boolean) call("SuperUserCache", "isSuperUser", 1001L));
    }

    @Test
    void adminSchemeAndGroupRangesGiveTheAdminsAppsAndEntities() {
        // The admin check for user 1002 runs before the app range is read; the range then comes
        // from the sub group's app row.
        call("AdminUserCache", "isAdminUser", "1002");
        assertEquals(List.of(APP), call("AdminPermCache", "getAdminChargeAppRange", 1002L));
        // the admin type as the console takes it: its id
        assertEquals("true", PermTestData.console("call AdminPermCache checkVirtualAdminPerm [\"2\", \"" + APP + "\", \"" + ENTITY + "\"]"));
        // An entity that is not in the scheme detail is refused for the same type and app.
        assertEquals("false", PermTestData.console("call AdminPermCache checkVirtualAdminPerm [\"2\", \"" + APP + "\", \"other\"]"));
    }

    @Test
    void adminGroupFunctionPermissionsDecideTheAdminCheck() {
        // the app is in the system cloud; the entity is bound to the view item
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES (?, 'app1num', 'App one', '83bfebc800000bac')", APP);
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES (?, ?, 'Bill one')", ENTITY, ENTITY);
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid, fbasedatafield) VALUES ('f1', ?, 'Bill one', ?, ?)", ENTITY, APP, ENTITY);
        // The CtrlType row (ftype 20) sets the entity as function-controlled on the org dimension
        // and published in APP.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('e1', ?, 'CtrlType', 20, ?)", ENTITY,
                "{\"controlFunction\":true,\"dimension\":\"DIM_ORG\",\"publishApps\":[\"" + APP + "\"]}");
        // View and delete are both function permissions of the entity, but the sub group's
        // function permission row grants view only.
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid) VALUES ('fp1', ?, ?, ?)", PermTestData.ITEM_VIEW, APP, ENTITY);
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid) VALUES ('fp2', ?, ?, ?)", PermTestData.ITEM_DELETE, APP, ENTITY);
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, fdata) VALUES ('e2', ?, 'PermItem', ?)", ENTITY, PermTestData.ITEM_VIEW);
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, fdata) VALUES ('e3', ?, 'PermItem', ?)", ENTITY, PermTestData.ITEM_DELETE);
        sql("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (1, 1000000000020, ?, ?, ?)",
                APP, ENTITY, PermTestData.ITEM_VIEW);

        // The group of user 1002 grants view, so view passes and delete fails.
        assertTrue((Boolean) call("AdminPermCache", "checkAdminPerm", 1002L, APP, ENTITY, PermTestData.ITEM_VIEW));
        assertFalse((Boolean) call("AdminPermCache", "checkAdminPerm", 1002L, APP, ENTITY, PermTestData.ITEM_DELETE));
        // not an admin
        assertFalse((Boolean) call("AdminPermCache", "checkAdminPerm", 1003L, APP, ENTITY, PermTestData.ITEM_VIEW));
    }

    @Test
    void orgsAddedToAndRemovedFromTheGroupsThatHoldTheParentOrg() {
        // the sub group holds org 100 and 200, the top group only 200
        sql("INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (1, 1000000000020, 100), (2, 1000000000020, 200), (3, 1000000000010, 200)");

        // added once to the group holding 100; a second add finds the group already holding it
        assertTrue((Boolean) call("AdminUserCache", "updateAdminChargeOrgs", 100L, List.of(300L), "15", true));
        // Adding the same org again returns false, and org 300 still has exactly one row.
        assertFalse((Boolean) call("AdminUserCache", "updateAdminChargeOrgs", 100L, List.of(300L), "15", true));
        // Only the sub group held org 100, so org 300 gets one row in that group.
        assertEquals(1L, count("SELECT COUNT(*) FROM t_perm_admingroupbizunit WHERE forgid = 300"));

        // removing 200 below 100 drops only the sub group's row of 200
        assertTrue((Boolean) call("AdminUserCache", "updateAdminChargeOrgs", 100L, List.of(200L), "15", false));
        assertEquals(0L, count("SELECT COUNT(*) FROM t_perm_admingroupbizunit WHERE fid = 2"));
        // Three rows remain: row 1, row 3 and the org 300 row. Org 200 is removed only from the
        // group that also holds 100; the top group, which holds 200 alone, keeps it.
        assertEquals(3L, count("SELECT COUNT(*) FROM t_perm_admingroupbizunit WHERE fid IN (1, 3) OR forgid = 300"));
    }

    /**
     * Reads one count on the base route, or 0 when no row comes back.
     */
    private static long count(String query) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, query, null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
