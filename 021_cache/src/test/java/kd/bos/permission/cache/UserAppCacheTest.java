/*
 * Checks the per-user caches that answer which apps, items, menus and dimension objects a user may
 * use, and how the login org follows from them. Role grants and direct user grants are merged into
 * an app, then entity, then item-set map, with disabled permissions taken out. A super user row
 * gives every dimension object, clearing login orgs marks each given user in a cache, and the
 * login org check moves a user to a permitted org.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ENTITY;
import static kd.bos.permission.cache.PermTestData.ITEM_DELETE;
import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermDimObjResult;

class UserAppCacheTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
    }

    @Test
    void appsWithoutOrgJoinRoleAndDirectGrantsLessDisabledOnes() {
        // r1 grants view on APP's ENTITY at org 100, while the direct grant gives delete on app2's
        // bill2; both sources show up in the merged result.
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        PermTestData.userRole(1001L, "r1", 100L, false);
        sql("INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('up1', 1001, 100, 'bos_org')");
        sql("INSERT INTO t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('upd1', 'up1', 'app2', 'bill2', ?)",
                ITEM_DELETE);

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Set<String>>> perms = (Map<String, Map<String, Set<String>>>) call("UserAppPermService", "getAppPermWithOutOrg", 1001L);

        assertEquals(Set.of(ITEM_VIEW), perms.get(APP).get(ENTITY));
        assertEquals(Set.of(ITEM_DELETE), perms.get("app2").get("bill2"));
    }

    @Test
    void aDisabledPermissionWinsOverTheGrantedOne() {
        PermTestData.role("r1", "viewer", ITEM_VIEW, ITEM_DELETE);
        PermTestData.userRole(1001L, "r1", 100L, false);
        // The role grants both items, but the disabled delete is taken out, leaving view only.
        sql("INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid) VALUES ('dp1', 1001, 100, 'bos_org', ?, ?, ?)",
                APP, ENTITY, ITEM_DELETE);

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Set<String>>> perms = (Map<String, Map<String, Set<String>>>) call("UserAppPermService", "getAppPermWithOutOrg", 1001L);

        assertEquals(Set.of(ITEM_VIEW), perms.get(APP).get(ENTITY));
    }

    @Test
    void superUserHasEveryDimensionObjectAndLoginOrgChangesAreMarked() {
        // A super user row alone is enough for every dimension object, without any role.
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1001)");
        HasPermDimObjResult result = (HasPermDimObjResult) call("UserHasPermDimObjCache", "getUserHasPermDimObjs", 1001L, "bos_org");
        assertTrue(result.hasAllDimObjPerm());

        // Each listed id is marked, including 1002, which has no user row.
        call("UserHasPermOrgCache", "clearUserLoginOrgs", List.of(1001L, 1002L));
        @SuppressWarnings("unchecked")
        Map<String, String> marked = (Map<String, String>) call("CacheMrg", "getCache", call("CacheMrg", "getType4UserMayChangeLoginOrg"));
        assertEquals(Map.of("1001", "1", "1002", "1"), marked);
    }

    @Test
    void appsAndMenusAreLoadedFromTheUsersPermissions() {
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        PermTestData.userRole(1001L, "r1", 100L, false);
        // For each of the two bills the loop adds an entity design, a form bound to APP, a
        // CtrlType row with function control on DIM_ORG published to APP, and a function
        // permission row for the view item.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES (?, 'app1num', 'App one', 'c1')", APP);
        for (String bill : new String[] {ENTITY, "bill2"}) {
            sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES (?, ?, ?)", bill, bill, bill);
            sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid, fbasedatafield) VALUES (?, ?, ?, ?, ?)", "f" + bill, bill, bill, APP, bill);
            sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES (?, ?, 'CtrlType', 20, ?)", "e" + bill, bill,
                    "{\"controlFunction\":true,\"dimension\":\"DIM_ORG\",\"publishApps\":[\"" + APP + "\"]}");
            sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid) VALUES (?, ?, ?, ?)", "fp" + bill, ITEM_VIEW, APP, bill);
        }
        // Both menus require the view item, but r1 grants view only on ENTITY, so m2 on bill2 is
        // the one listed as lacking permission.
        sql("INSERT INTO t_meta_appmenu (fid, fappid, fformid, fpermission, fseq) VALUES ('m1', ?, ?, ?, 1)", APP, ENTITY, ITEM_VIEW);
        sql("INSERT INTO t_meta_appmenu (fid, fappid, fformid, fpermission, fseq) VALUES ('m2', ?, 'bill2', ?, 2)", APP, ITEM_VIEW);

        // Only APP is listed, as the one app the user holds permissions in.
        assertEquals(List.of(APP), call("UserAppCache", "getCache", 1001L));
        @SuppressWarnings("unchecked")
        List<String> noPermMenus = (List<String>) call("UserMenuCache", "getCache", 1001L, APP);
        assertTrue(noPermMenus.contains("m2"));
        assertTrue(!noPermMenus.contains("m1"));
    }

    @Test
    void permittedOrgsDecideTheLoginOrg() {
        // The control type DIM_ORG is tied to the bos_org entity, which gives orgs as the
        // dimension objects.
        PermTestData.orgDimension();
        PermTestData.org(100L, "root", 0L);
        PermTestData.org(200L, "east", 100L);
        PermTestData.org(300L, "west", 100L);
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        // r1 is held at 200 only, without sub orgs, so the permitted orgs are just 200, and
        // neither the root nor 300 is among them.
        PermTestData.userRole(1001L, "r1", 200L, false);

        HasPermDimObjResult result = (HasPermDimObjResult) call("UserHasPermDimObjCache", "getUserHasPermDimObjs", 1001L, "bos_org");
        assertEquals(List.of(200L), result.getHasPermDimObjs());
        // logged in at a permitted org: nothing to change; elsewhere: moved to a permitted org
        assertEquals(null, call("UserHasPermOrgCache", "resetHasPermLoginOrg", 1001L, 200L));
        assertEquals(200L, call("UserHasPermOrgCache", "resetHasPermLoginOrg", 1001L, 300L));
    }
}
