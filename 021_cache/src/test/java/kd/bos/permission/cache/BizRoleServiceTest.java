/*
 * Tests the business role service end to end: creating a business role that wraps common role r1
 * at one org, binding and unbinding users, and what the permission and role caches report
 * afterwards. Setup makes two users, root org 100 with children 200 and 300, and role r1, which
 * grants the view item; each test builds its own business roles with newBizRole. Calls go through
 * PermTestData.call by class and method name. A StringBuilder collects the service's message,
 * which is read after the call and shown when the assertion fails.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ENTITY;
import static kd.bos.permission.cache.PermTestData.ITEM_DELETE;
import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.permission.api.BizRoleInfo;

class BizRoleServiceTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
        PermTestData.org(100L, "root", 0L);
        PermTestData.org(200L, "east", 100L);
        PermTestData.org(300L, "west", 100L);
        PermTestData.role("r1", "viewer", ITEM_VIEW);
    }

    /** A business role with the common role r1 at the org. */
    private static Long newBizRole(String name, long orgId) {
        BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
        commonRole.setCommroleId("r1");
        commonRole.setEnable(true);
        BizRoleInfo.BizRoleOrg org = new BizRoleInfo.BizRoleOrg();
        org.setOrgId(orgId);
        // The business role has one org, with includeSub off, on the bos_org dimension, and
        // enabled r1 as its only common role.
        org.setIncludeSub(false);
        org.setDimType("bos_org");
        BizRoleInfo info = new BizRoleInfo();
        info.setLocaleName(new LocaleString(name));
        info.setUserType("1");
        info.setCommonRoleList(Collections.singletonList(commonRole));
        info.setBizRoleOrgList(Collections.singletonList(org));
        StringBuilder msg = new StringBuilder();
        // newBizRole is expected to set the new id on info, and that id is returned to the test.
        assertTrue((Boolean) call("BizRoleService", "newBizRole", info, msg), msg.toString());
        return info.getId();
    }

    @Test
    void boundUserGetsTheBusinessRolesPermissionAtItsOrg() {
        Long bizRoleId = newBizRole("east viewers", 200L);
        Map<Long, Object[]> assign = new HashMap<>();
        assign.put(1001L, null);
        StringBuilder msg = new StringBuilder();
        assertTrue((Boolean) call("BizRoleService", "bizRoleBundleUser", bizRoleId, assign, msg), msg.toString());

        assertEquals(List.of(1001L), call("BizRoleService", "getUsersByBizRoleID", bizRoleId));
        // 1 means the permission is granted: view at org 200 passes. Another org, another item or
        // a user who is not bound gives 0.
        assertEquals(1, call("BizRoleFunPermService", "cacheCheckPermissionWithOrg", 1001L, 200L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, call("BizRoleFunPermService", "cacheCheckPermissionWithOrg", 1001L, 300L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, call("BizRoleFunPermService", "cacheCheckPermissionWithOrg", 1001L, 200L, APP, ENTITY, ITEM_DELETE));
        assertEquals(0, call("BizRoleFunPermService", "cacheCheckPermissionWithOrg", 1002L, 200L, APP, ENTITY, ITEM_VIEW));

        // After the user is unbound, the business role has no users left.
        assertTrue((Boolean) call("BizRoleService", "bizRoleUnBundleUser", bizRoleId, Collections.singleton(1001L), msg), msg.toString());
        assertEquals(List.of(), call("BizRoleService", "getUsersByBizRoleID", bizRoleId));
    }

    @Test
    void aUserWithOnlyABusinessRoleHasItsCommonRoleAtItsOrg() {
        Long bizRoleId = newBizRole("east viewers", 200L);
        Map<Long, Object[]> assign = new HashMap<>();
        assign.put(1001L, null);
        StringBuilder msg = new StringBuilder();
        assertTrue((Boolean) call("BizRoleService", "bizRoleBundleUser", bizRoleId, assign, msg), msg.toString());

        // The map is keyed by org, so r1 shows up only under org 200, where the business role
        // sits.
        assertEquals(Map.of(200L, java.util.Set.of("r1")), call("UserRoleCache", "getOrgRoleAssignMap", 1001L));
    }

    @Test
    void commonRolesOfABusinessRoleNobodyHoldsAreReplaced() {
        // r2 grants the delete item.
        PermTestData.role("r2", "deleter", ITEM_DELETE);
        Long bizRoleId = newBizRole("east viewers", 200L);
        BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
        commonRole.setCommroleId("r2");
        commonRole.setEnable(true);
        StringBuilder msg = new StringBuilder();
        // No user is bound to the business role, so the change is expected to replace r1 with r2
        // instead of adding r2 next to it.
        assertTrue((Boolean) call("BizRoleService", "modifyBizRoleCommRoles", bizRoleId, List.of(commonRole), msg), msg.toString());

        // The lambda returns the first role id and appends "+" and the second id when there is a
        // second row, so a result of exactly "r2" shows that a single row remains.
        assertEquals("r2", kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "SELECT froleid FROM t_perm_bizrolecomrole", null,
                rs -> rs.next() ? rs.getString(1) + (rs.next() ? "+" + rs.getString(1) : "") : null));
    }

    @Test
    void selectedAndDefaultBusinessRoleFollowTheAssignment() {
        Long east = newBizRole("east viewers", 200L);
        Long west = newBizRole("west viewers", 300L);
        Map<Long, Object[]> assign = new HashMap<>();
        assign.put(1001L, null);
        // User 1001 is bound to both business roles, east at org 200 and west at org 300.
        call("BizRoleService", "bizRoleBundleUser", east, assign, new StringBuilder());
        call("BizRoleService", "bizRoleBundleUser", west, assign, new StringBuilder());

        // West becomes the default; nothing has been selected yet, so the selected role is also
        // west.
        call("UserBizRoleCache", "setUserDefBizRole", 1001L, west);
        assertEquals(String.valueOf(west), call("UserBizRoleCache", "getDefSelBizRole", 1001L));
        assertEquals(String.valueOf(west), call("UserBizRoleCache", "getSelBizRole", 1001L));
        // Selecting east overrides the default.
        call("UserBizRoleCache", "setSelBizRole", 1001L, east);
        assertEquals(String.valueOf(east), call("UserBizRoleCache", "getSelBizRole", 1001L));

        // unbound from the selected role: the default one is selected again
        call("BizRoleService", "bizRoleUnBundleUser", east, Collections.singleton(1001L), new StringBuilder());
        assertEquals(String.valueOf(west), call("UserBizRoleCache", "getSelBizRole", 1001L));
    }

    @Test
    void businessRoleGrantsAndDisablesItsOwnItems() {
        PermTestData.appEntityItems();
        Long bizRoleId = newBizRole("east viewers", 200L);
        Map<Long, Object[]> assign = new HashMap<>();
        assign.put(1001L, null);
        call("BizRoleService", "bizRoleBundleUser", bizRoleId, assign, new StringBuilder());

        BizRoleInfo.BizRolePerm perm = new BizRoleInfo.BizRolePerm();
        perm.setBizappid(APP);
        perm.setEntitytypeid(ENTITY);
        perm.setPermitemId(ITEM_DELETE);
        StringBuilder msg = new StringBuilder();
        // Delete, which r1 does not grant, is granted to the business role itself.
        assertTrue((Boolean) call("BizRoleService", "bizRoleAssignFuncPerm", bizRoleId, new java.util.ArrayList<>(List.of(perm)), true, msg), msg.toString());
        BizRoleInfo.BizRoleDisPerm disPerm = new BizRoleInfo.BizRoleDisPerm();
        disPerm.setBizappid(APP);
        disPerm.setEntitytypeid(ENTITY);
        disPerm.setPermitemId(ITEM_VIEW);
        // View, which r1 does grant, is put on the business role's disabled list.
        assertTrue((Boolean) call("BizRoleService", "bizRoleDisFuncPerm", bizRoleId, new java.util.ArrayList<>(List.of(disPerm)), true, msg), msg.toString());

        // At org 200, delete is expected to be granted, view to be disabled, and delete not to be
        // disabled.
        assertEquals(1, call("BizRoleFunPermService", "cacheCheckPermissionWithOrg", 1001L, 200L, APP, ENTITY, ITEM_DELETE));
        assertEquals(1, call("BizRoleFunPermService", "cacheCheckDisPermWithOrg", 1001L, 200L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, call("BizRoleFunPermService", "cacheCheckDisPermWithOrg", 1001L, 200L, APP, ENTITY, ITEM_DELETE));
    }
}
