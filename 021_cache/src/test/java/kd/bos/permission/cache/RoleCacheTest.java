/*
 * Checks the life of a role through RoleCache: newRole gives the role an id, roleAssignFuncPerm
 * grants it items, and a user-role row links it to a user. Reads through RoleCache, UserRoleCache
 * and CommRoleFunPermService then see that role and its grants. Deleting is refused for the role
 * in use and accepted for an unused, disabled one. The setup adds user 1001, root org 100 and the
 * app, entity and both items as design-time data.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ENTITY;
import static kd.bos.permission.cache.PermTestData.ITEM_DELETE;
import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.RoleInfo;

class RoleCacheTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
        PermTestData.org(100L, "root", 0L);
        PermTestData.appEntityItems();
    }

    /**
     * Builds an enabled role of type "1" named "Role " plus its number, with no id; newRole fills
     * the id into this same object.
     */
    private static RoleInfo roleInfo(String number) {
        RoleInfo role = new RoleInfo();
        role.setNum(number);
        role.setName("Role " + number);
        role.setType("1");
        role.setEnable(true);
        return role;
    }

    @Test
    void savedRoleGetsItsGrantsAndIsDeleted() {
        RoleInfo role = roleInfo("clerk");
        StringBuilder msg = new StringBuilder();
        assertTrue((Boolean) call("RoleCache", "newRole", role, msg), msg.toString());
        assertNotNull(role.getId());

        // Grants are keyed by app, then entity, then a list of item ids; here both items go on
        // APP's ENTITY.
        Map<String, Map<String, List<String>>> grants = new HashMap<>();
        grants.put(APP, new HashMap<>());
        grants.get(APP).put(ENTITY, List.of(ITEM_VIEW, ITEM_DELETE));
        assertTrue((Boolean) call("RoleCache", "roleAssignFuncPerm", role.getId(), grants, true, msg), msg.toString());
        // The user-role row uses the generated id, so it can only be written after newRole.
        PermTestData.userRole(1001L, role.getId(), 100L, false);

        RoleInfo loaded = (RoleInfo) call("RoleCache", "getRoleInfoById", role.getId());
        assertEquals("clerk", loaded.getNum());
        assertEquals(Set.of(role.getId()), call("UserRoleCache", "getRolesByUserId", 1001L));
        // The delete item granted through RoleCache is visible to the common role permission
        // check.
        assertEquals(1, call("CommRoleFunPermService", "cacheCheckPermissionWithOutOrg", 1001L, APP, ENTITY, ITEM_DELETE));

        // a role in use (granted and assigned) is not deleted; an unused one is (once disabled: the delete refuses enabled roles)
        assertFalse((Boolean) call("RoleCache", "deleteRole", role, new StringBuilder()));
        RoleInfo unused = roleInfo("spare");
        // The spare role is saved disabled, which is what lets deleteRole accept it.
        unused.setEnable(false);
        assertTrue((Boolean) call("RoleCache", "newRole", unused, msg), msg.toString());
        assertTrue((Boolean) call("RoleCache", "deleteRole", unused, msg), msg.toString());
        // After deletion the role can no longer be found by its id.
        assertNull(call("RoleCache", "getRoleInfoById", unused.getId()));
    }

    @Test
    void userRolesAtAnOrg() {
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        PermTestData.userRole(1001L, "r1", 100L, false);

        @SuppressWarnings("unchecked")
        List<RoleInfo> roles = (List<RoleInfo>) call("UserCache", "getUserRoles", 1001L, 100L);
        assertEquals(1, roles.size());
        assertEquals("viewer", roles.get(0).getNum());
    }
}
