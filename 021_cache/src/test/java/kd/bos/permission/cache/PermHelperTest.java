/*
 * Checks static helpers that read role and admin group membership for users. The setup gives users
 * 1001 and 1002, the orgs root 100 and east 200, and role r1, and the test adds the membership
 * rows before reading them back through each helper.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;

class PermHelperTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
        PermTestData.org(100L, "root", 0L);
        PermTestData.org(200L, "east", 100L);
        PermTestData.role("r1", "viewer", ITEM_VIEW);
    }

    @Test
    void roleUsersPerOrgAndAdminGroupUsers() {
        // The two user-role rows sit at different orgs and differ in whether sub orgs are
        // included, yet both count as rows of r1 on the bos_org dimension.
        PermTestData.userRole(1001L, "r1", 200L, true);
        PermTestData.userRole(1002L, "r1", 100L, false);

        List<PermUserRole> rows = OrgUserHelper.getByRoleAndDim("r1", "bos_org");
        assertEquals(2, rows.size());
        // Grouping by user gives one key for each user holding r1, whatever the org.
        Map<Long, List<PermUserRole>> byUser = OrgUserHelper.getUserOrgMapByRoleAndDim("r1", "bos_org");
        assertEquals(Set.of(1001L, 1002L), byUser.keySet());
        assertEquals(Set.of(1001L, 1002L), PermRoleHelper.getUserIds(Set.of("r1")));

        // One table lists the group's administrators and the other the users the group added, so
        // the two lookups on the same group id return disjoint sets.
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1001, 1000000000010)");
        sql("INSERT INTO t_perm_admingroupadduser (fid, fuserid, fusergroupid) VALUES (1, 1002, 1000000000010)");
        assertEquals(Set.of(1001L), AdminGroupHelper.getAdminUserIds(1000000000010L));
        assertEquals(Set.of(1002L), AdminGroupHelper.getAdmOrgAddUserIds(1000000000010L));
    }
}
