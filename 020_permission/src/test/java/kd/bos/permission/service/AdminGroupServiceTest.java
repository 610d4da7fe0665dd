/*
 * Checks how the admin-group tree is built for the current user, over three seeded groups of one
 * scheme. The user belongs to a second-level group only. The tree must show that group and the
 * chain above it, leave out an unrelated top group, and leave the scheme id in the page cache.
 */
package kd.bos.permission.service;

import static kd.bos.permission.service.PermData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.cache.PageCache;

/** The admin-group tree the admin-group list and edit forms show. */
class AdminGroupServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // The user belongs only to group 2 (B), whose parent is group 1 (A); group 3 (C) is a
        // separate top-level group.
        PermData.user(1001L, "zhang");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fstatus) VALUES (9, 'S1', 'Scheme', '1', 'C')");
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, flongnumber) VALUES (1, 'A', 'Top', 0, 1, 9, 'A')");
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, flongnumber) VALUES (2, 'B', 'Sub', 1, 2, 9, 'A.B')");
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, flongnumber) VALUES (3, 'C', 'Other', 0, 1, 9, 'C')");
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1001, 2)");
    }

    @Test
    void theTreeShowsTheUsersGroupsWithTheirSuperiorsOnly() throws Exception {
        // The tree is built for the request's current user, so that user is set before the call.
        RequestContext.get().setUserId("1001");
        TreeView tree = new TreeView();
        PageCache cache = new PageCache("p1");

        AdminGroupService.initAdminGroupTree(tree, cache);

        // Node keys here pair the group id with its level, so group 1 at level 1 appears as "1_1".
        assertTrue(tree.getNodes().containsKey("1_1"));
        assertTrue(tree.getNodes().containsKey("2_2"));
        // Group 3 is neither the user's group nor above it, so it is left out.
        assertTrue(!tree.getNodes().containsKey("3_1"));
        // The sub-group hangs under its superior's node.
        assertEquals("1_1", tree.getNodes().get("2_2").getParentid());
        // The tree fills the page cache with the id of the groups' scheme, 9.
        assertEquals("9", cache.get("adminScheme"));
    }
}
