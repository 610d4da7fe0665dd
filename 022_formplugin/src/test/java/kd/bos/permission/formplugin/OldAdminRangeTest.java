/*
 * Exercises the two old-model admin editors, perm_admin and perm_admin_edit, over the shared seed
 * plus an old-model setup in which the switch flag is on and user 1 is a level-1 top admin of
 * admin type 1. Orgs 100000, 200 and 300 form one tree in view 15, and 100000 is also the only
 * node of view 01. Each test clicks admin 1 in administratortree to pick the parent, adds user
 * 1003 as a sub-admin, checks orgs in a tree, moves them over with an add button and saves. The
 * assertions then read t_perm_admin or ask PermissionServiceHelper which orgs the new admin
 * charges.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The admin editors of the old model, perm_admin (AdministratorEditNewPlugin) and perm_admin_edit (AdministratorEditPlugin): a sub-admin administers exactly the orgs it is given. */
class OldAdminRangeTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (1, 'administrator', 'Administrator', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1, 'administrator')");
        // Turns the old model on by updating the switch row that AdminTestData.seed already
        // provides, instead of inserting a second one.
        sql("UPDATE t_perm_oldadminenable SET fenable = '1'");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (12, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype, fparentid, flevel) VALUES (1, 1, '10', 1, 0, 1)");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_usergroup_user', 'bos_usergroup_user', 'Users', '83bfebc8000037ac')");
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('83bfebc800000bac', 'SYS', 'System')");
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (1, '01', 'Administrative', '01', '1'), (15, '15', 'Business units', '15', '1')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (100000, 'Acme', 'Acme', '1'), (200, 'S01', 'Sales', '1'), (300, 'P01', 'Plant', '1')");
        // Org 100000 appears twice: as the root of view 15 with children 200 and 300, and as the
        // only node of view 1; long numbers join parent and child with '!'.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES (1, 100000, 15, 0, 'Acme', 'Acme', 1, '0'),"
                + " (2, 200, 15, 100000, 'Acme!S01', 'Acme_Sales', 2, '1'), (3, 300, 15, 100000, 'Acme!P01', 'Acme_Plant', 2, '1'), (4, 100000, 1, 0, 'Acme', 'Acme', 1, '0')");
        sql("INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('l1', 100000, 'zh_CN', 'Acme'), ('l2', 200, 'zh_CN', 'Sales'), ('l3', 300, 'zh_CN', 'Plant')");
        AdminTestData.actAs(1L);
    }

    @Test
    void aNewSubAdminGivenABusinessUnitAdministersExactlyIt() {
        // User 1003 is not an admin yet, so the editor opens with a refusal message; the same user
        // is made a sub-admin further down.
        AdminTestData.actAs(1003L);
        AbstractFormView refused = Forms.open("perm_admin", null, null);
        assertTrue(refused.getMessages().toString().contains("当前用户不是管理员"), refused.getMessages().toString());

        AdminTestData.actAs(1L);
        AbstractFormView editor = Forms.open("perm_admin", null, null);
        // Before any save the tree holds only admin 1.
        assertEquals("tree [1 Administrator]", ((TreeView) editor.getControl("administratortree")).describe());
        ((TreeView) editor.getControl("administratortree")).treeNodeClick(null, "1");
        editor.itemClick("toolbarap", "btn_addnew");
        editor.getModel().setValue("user", 1003L);
        ((TreeView) editor.getControl("orgtree")).treeNodeCheck("200", true);
        editor.click("btn_addorg");
        editor.itemClick("toolbarap", "btn_save");

        // The saved row must have type '20' and parent 1; the editor's messages are printed if it
        // is missing.
        assertEquals(1L, count("SELECT count(*) FROM t_perm_admin WHERE fuserid = 1003 AND ftype = '20' AND fparentid = 1"), editor.getMessages().toString());
        // Only org 200 was checked, so view 15 yields exactly [200], without its parent 100000 or
        // its sibling 300.
        assertEquals(List.of(200L), PermissionServiceHelper.getAdminChargeOrg(1003L, "15").getHasPermOrgs());
    }

    @Test
    void aSubAdminClickedInTheTreeIsDeletedByTheFormThatLockedIt() {
        AbstractFormView editor = Forms.open("perm_admin", null, null);
        TreeView admins = editor.getControl("administratortree");
        admins.treeNodeClick(null, "1");
        editor.itemClick("toolbarap", "btn_addnew");
        editor.getModel().setValue("user", 1003L);
        ((TreeView) editor.getControl("orgtree")).treeNodeCheck("200", true);
        editor.click("btn_addorg");
        editor.itemClick("toolbarap", "btn_save");
        // The query yields a single fid, read back through count as a long so that the tree node
        // can be clicked by that id.
        long id = count("SELECT fid FROM t_perm_admin WHERE fuserid = 1003");
        // Selecting the new sub-admin in the tree decides which admin btn_delete removes.
        admins.treeNodeClick(null, String.valueOf(id));

        editor.itemClick("toolbarap", "btn_delete");
        // Delete asks for confirmation, and the row is removed only after the Yes answer.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);

        assertEquals(0L, count("SELECT count(*) FROM t_perm_admin WHERE fuserid = 1003"), editor.getMessages().toString());
    }

    @Test
    void theOlderEditorSavesASubAdminWithItsAdministrativeOrgs() {
        AbstractFormView editor = Forms.open("perm_admin_edit", null, null);
        ((TreeView) editor.getControl("administratortree")).treeNodeClick(null, "1");
        editor.itemClick("toolbarap", "btn_addnew");
        editor.getModel().setValue("user", 1003L);
        ((TreeView) editor.getControl("orgtree")).treeNodeCheck("300", true);
        editor.click("btn_addorg");
        ((TreeView) editor.getControl("adminorgtree")).treeNodeCheck("100000", true);
        editor.click("btn_addadminorg");
        editor.itemClick("toolbarap", "btn_save");

        // Each view keeps only what was added to it: 300 in view 15 and 100000 in view 01.
        assertEquals(List.of(300L), PermissionServiceHelper.getAdminChargeOrg(1003L, "15").getHasPermOrgs(), editor.getMessages().toString());
        assertEquals(List.of(100000L), PermissionServiceHelper.getAdminChargeOrg(1003L, "01").getHasPermOrgs());
    }
}
