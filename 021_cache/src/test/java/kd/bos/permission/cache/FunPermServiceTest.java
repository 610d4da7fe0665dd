/*
 * Checks function permission lookups through two services: CommRoleFunPermService answers for
 * grants that come through roles, and UserDirectFunPermService answers for grants and disabled
 * permissions set on the user directly. Each lookup returns 1 or 0 rather than a boolean, both
 * without an org and at a given org. The setup adds users 1001 and 1002, and each test seeds its
 * own roles, grants and org tree before calling the services by name.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ENTITY;
import static kd.bos.permission.cache.PermTestData.ITEM_DELETE;
import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FunPermServiceTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
    }

    @Test
    void commonRoleGrantsItsItemsOnly() {
        // Role r1 grants only the view item on APP's ENTITY, so 1001 has view but not delete, and
        // 1002, holding no role, has neither.
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        PermTestData.userRole(1001L, "r1", 100L, false);

        assertEquals(1, call("CommRoleFunPermService", "cacheCheckPermissionWithOutOrg", 1001L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, call("CommRoleFunPermService", "cacheCheckPermissionWithOutOrg", 1001L, APP, ENTITY, ITEM_DELETE));
        assertEquals(0, call("CommRoleFunPermService", "cacheCheckPermissionWithOutOrg", 1002L, APP, ENTITY, ITEM_VIEW));
    }

    @Test
    void disabledRoleGrantsNothing() {
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        PermTestData.userRole(1001L, "r1", 100L, false);
        // The role is disabled after being assigned, so the user-role row still exists but no
        // longer grants anything.
        sql("UPDATE t_perm_role SET fenable = '0' WHERE fid = 'r1'");

        assertEquals(0, call("CommRoleFunPermService", "cacheCheckPermissionWithOutOrg", 1001L, APP, ENTITY, ITEM_VIEW));
    }

    @Test
    void directGrantAndDisabledPermissionAreFoundForTheUser() {
        // The direct grant is a header row (up1) with detail rows under the same fid, and here
        // only the view item is granted.
        sql("INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('up1', 1001, 100, 'DIM_ORG')");
        sql("INSERT INTO t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('upd1', 'up1', ?, ?, ?)",
                APP, ENTITY, ITEM_VIEW);
        // A disabled permission is kept apart from grants: delete stays 0 as a grant because it
        // was never granted, while the disabled-permission check finds it as 1 for 1001 only.
        sql("INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid) "
                + "VALUES ('dp1', 1001, 100, 'bos_org', ?, ?, ?)", APP, ENTITY, ITEM_DELETE);

        assertEquals(1, call("UserDirectFunPermService", "cacheCheckPermissionWithOutOrg", 1001L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, call("UserDirectFunPermService", "cacheCheckPermissionWithOutOrg", 1001L, APP, ENTITY, ITEM_DELETE));
        assertEquals(1, call("UserDirectFunPermService", "cacheCheckDisPermWithOutOrg", 1001L, APP, ENTITY, ITEM_DELETE));
        assertEquals(0, call("UserDirectFunPermService", "cacheCheckDisPermWithOutOrg", 1002L, APP, ENTITY, ITEM_DELETE));
    }

    @Test
    void roleAtAnOrgGrantsThereAndBelowOnlyWhenItIncludesSubOrgs() {
        // Root 100 has two children, 200 and 300, which are siblings, so neither lies below the
        // other.
        PermTestData.org(100L, "root", 0L);
        PermTestData.org(200L, "east", 100L);
        PermTestData.org(300L, "west", 100L);
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        // 1001 holds r1 only at 200, without sub orgs, while 1002 holds it at the root with its
        // sub orgs.
        PermTestData.userRole(1001L, "r1", 200L, false);
        PermTestData.userRole(1002L, "r1", 100L, true);

        assertEquals(1, call("CommRoleFunPermService", "cacheCheckPermissionWithOrg", 1001L, 200L, APP, ENTITY, ITEM_VIEW));
        // 300 is not 200 and does not lie below it, so 1001 gets nothing there.
        assertEquals(0, call("CommRoleFunPermService", "cacheCheckPermissionWithOrg", 1001L, 300L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, call("CommRoleFunPermService", "cacheCheckPermissionWithOrg", 1001L, 200L, APP, ENTITY, ITEM_DELETE));
        // held at the root with its sub orgs: granted below it
        assertEquals(1, call("CommRoleFunPermService", "cacheCheckPermissionWithOrg", 1002L, 300L, APP, ENTITY, ITEM_VIEW));
    }

    @Test
    void disabledPermissionAtTheOrgIsFound() {
        PermTestData.org(100L, "root", 0L);
        PermTestData.org(200L, "east", 100L);
        // The disabled permission is set at the root with fisincludesuborg '1', so it is found at
        // the child 200 for 1001, and 1002, who has no such row, gets 0.
        sql("INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid) "
                + "VALUES ('dp1', 1001, 100, 'bos_org', '1', ?, ?, ?)", APP, ENTITY, ITEM_VIEW);

        assertEquals(1, call("UserDirectFunPermService", "cacheCheckDisPermWithOrg", 1001L, 200L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, call("UserDirectFunPermService", "cacheCheckDisPermWithOrg", 1002L, 200L, APP, ENTITY, ITEM_VIEW));
    }
}
