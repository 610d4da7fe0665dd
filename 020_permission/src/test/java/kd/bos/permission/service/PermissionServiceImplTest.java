/*
 * Checks that assigning a role to a user at an org grants exactly the role's permission items
 * there, and that removing the assignment takes them back. The fixture has two users, a root org
 * 100 with org 200 below it, the app's entity with view and delete items, and role r1 granting
 * view only. checkPermission answers 1 for a grant and 0 otherwise.
 */
package kd.bos.permission.service;

import static kd.bos.permission.service.PermData.APP;
import static kd.bos.permission.service.PermData.ENTITY;
import static kd.bos.permission.service.PermData.ITEM_DELETE;
import static kd.bos.permission.service.PermData.ITEM_VIEW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

class PermissionServiceImplTest {
    private PermissionService service;

    @BeforeEach
    void reset() {
        Host.reset();
        // The service is fetched after the reset so it works on the freshly seeded data.
        service = ServiceFactory.getService(PermissionService.class);
        PermData.user(1001L, "zhang");
        PermData.user(1002L, "li");
        PermData.org(100L, "root", 0L);
        PermData.org(200L, "east", 100L);
        PermData.appEntityItems();
        PermData.role("r1", "viewer", ITEM_VIEW);
    }

    /** user id -> the orgs it is assigned at. */
    private static Map<Long, List<Long>> orgsOf(long userId, Long... orgIds) {
        Map<Long, List<Long>> m = new HashMap<>();
        m.put(userId, java.util.Arrays.asList(orgIds));
        return m;
    }

    @Test
    void roleAssignmentMakesTheCheckPassAndItsRemovalTakesItBack() {
        // No role is assigned yet, so the check fails.
        assertEquals(0, service.checkPermission(1001L, 200L, APP, ENTITY, ITEM_VIEW));

        // The final true assigns r1 to user 1001 at org 200.
        assertTrue(service.roleAssignUserOrg("r1", "bos_org", orgsOf(1001L, 200L), Collections.singletonMap(200L, false), true));
        assertEquals(1, service.checkPermission(1001L, 200L, APP, ENTITY, ITEM_VIEW));
        // r1 grants only the view item, so delete stays denied.
        assertEquals(0, service.checkPermission(1001L, 200L, APP, ENTITY, ITEM_DELETE));

        // The same call with false removes the assignment, and view is denied again.
        assertTrue(service.roleAssignUserOrg("r1", "bos_org", orgsOf(1001L, 200L), Collections.singletonMap(200L, false), false));
        assertEquals(0, service.checkPermission(1001L, 200L, APP, ENTITY, ITEM_VIEW));
    }
}
