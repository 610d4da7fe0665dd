/*
 * Exercises user-group membership and group inheritance, both through the host's service registry
 * by method name and through static calls. Membership changes are made in replace, increment or
 * cancel mode. Inheritance must never close a cycle or make a group its own parent. A refused
 * inheritance changes nothing and appends a message to the info buffer.
 */
package kd.bos.permission.service;

import static kd.bos.permission.service.PermData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Services;
import kd.bos.permission.enums.AssignModEnum;

class UserGroupServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
        PermData.user(1001L, "zhang");
        PermData.user(1002L, "li");
        sql("INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (1, 'G1', 'One'), (2, 'G2', 'Two'), (3, 'G3', 'Three')");
    }

    /**
     * Looks the service up by name and invokes the named method with the given arguments.
     */
    private static Object call(String method, Object... args) {
        return Services.invoke(Services.get("UserGroupService"), method, args);
    }

    @Test
    void membersAreAssignedAndReachedThroughTheSubGroups() {
        // Replace mode sets group 2's members to both users.
        assertEquals(true, call("userGroupAssignUsers", 2L, List.of(1001L, 1002L), AssignModEnum.ASSIGNMODE_REPLACE, null));
        // Cancel mode takes group 2 away from user 1002, leaving only 1001 in it.
        assertEquals(true, call("userAssignUserGroups", 1002L, List.of(2L), AssignModEnum.ASSIGNMODE_CANCEL, null));
        assertEquals(Set.of(1001L), call("getUsersIdByUsrGrpId", 2L));

        // Group 2 now inherits from group 1, so group 1 is its parent.
        assertEquals(true, call("userGroupInherit", 2L, List.of(1L), AssignModEnum.ASSIGNMODE_INCREMENT, null));
        // group 1's users include those of group 2 below it
        assertEquals(Set.of(1001L), call("getAllUsersIdByUsrGrpId", 1L));
    }

    @Test
    void anInheritanceThatWouldCloseACycleIsRefused() {
        StringBuilder info = new StringBuilder();
        // Chains 3 under 2 under 1; the info buffer is shared and reused across the calls.
        assertTrue(UserGroupService.userGroupInherit(2L, List.of(1L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
        assertTrue(UserGroupService.userGroupInherit(3L, List.of(2L), AssignModEnum.ASSIGNMODE_INCREMENT, info));

        // Putting 1 under 3 would close the loop 1, 3, 2, 1, so it is refused and a message is
        // written.
        assertFalse(UserGroupService.userGroupInherit(1L, List.of(3L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
        assertFalse(info.toString().isEmpty());
    }

    @Test
    void aReplaceOrAnOwnParentThatWouldCloseACycleChangesNothing() {
        StringBuilder info = new StringBuilder();
        assertTrue(UserGroupService.userGroupInherit(2L, List.of(1L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
        assertTrue(UserGroupService.userGroupInherit(3L, List.of(2L), AssignModEnum.ASSIGNMODE_INCREMENT, info));

        // group 3 is below group 2: the replace is refused and group 2 keeps its parent
        assertFalse(UserGroupService.userGroupInherit(2L, List.of(3L), AssignModEnum.ASSIGNMODE_REPLACE, info));
        // The first element of getAllInheritInfo maps each group to its parent ids; group 2 still
        // has only 1.
        assertEquals(Set.of(1L), ((Map<?, ?>) UserGroupService.getAllInheritInfo()[0]).get(2L));
        // a group is not its own parent
        assertFalse(UserGroupService.userGroupInherit(1L, List.of(1L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
    }
}
