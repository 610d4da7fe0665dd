/*
 * Over the shared seed, adds user 1004, makes 1003 a super user and registers the design row of
 * perm_superusercard. The tests add super users through the card's add form and refuse a
 * duplicate, limit the card to administrator and delete a row, and check the clear-cache tool,
 * which plain users may not open and which drops the cached super-user answer.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;

/** The super-user card perm_superusercard with its add form perm_superuser, and the clear-all-caches tool perm_clearallcache. */
class SuperUserAndToolsTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (1004, 'u1004', 'Zhao', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1004, 'zhao')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1003)");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('perm_superusercard', 'perm_superusercard', 'Super users', 'perm')");
    }

    @Test
    void theSystemAdminAddsASuperUserOnceAndTheCardListsIt() {
        AbstractFormView card = Forms.open("perm_superusercard", null, null);
        // The card starts with one row, the seeded super user 1003.
        assertEquals(1, card.getModel().getEntryEntity("entryentity").size());
        card.click("btn_new");
        // btn_new opens the add form as the first shown form; the second click opens another at
        // index 1.
        AbstractFormView add = card.getShownForms().get(0);
        add.getModel().setValue("user", 1004L);
        add.click("btnsave");
        assertEquals(1L, count("SELECT count(*) FROM t_perm_superuser WHERE fuserid = 1004"));
        // The row is stored and the card's entry shows two rows.
        assertEquals(2, card.getModel().getEntryEntity("entryentity").size());

        card.click("btn_new");
        AbstractFormView again = card.getShownForms().get(1);
        again.getModel().setValue("user", 1003L);
        again.click("btnsave");
        // 1003 is already a super user, so the add form reports it exists and the table stays at
        // two rows.
        assertTrue(again.getMessages().toString().contains("已存在"), again.getMessages().toString());
        assertEquals(2L, count("SELECT count(*) FROM t_perm_superuser"));
    }

    @Test
    void onlyTheAdministratorOpensTheCardAndADeletedRowIsNoSuperUserAnyMore() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (1, 'administrator', 'Administrator', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1, 'administrator')");
        AdminTestData.actAs(1003L);
        // 1003 is refused even though it is a super user; the message says only administrator may
        // use the card.
        assertTrue(Forms.open("perm_superusercard", null, null).getMessages().toString().contains("只有administrator才能使用该功能"));

        AdminTestData.actAs(1L);
        AbstractFormView card = Forms.open("perm_superusercard", null, null);
        ((kd.bos.form.control.EntryGrid) card.getControl("entryentity")).entryRowClick(0);
        card.click("del_superuser");
        assertEquals(0, card.getModel().getEntryEntity("entryentity").size());
        assertEquals(0L, count("SELECT count(*) FROM t_perm_superuser"));
        assertFalse(kd.bos.servicehelper.permission.PermissionServiceHelper.isSuperUser(1003L));
    }

    @Test
    void aSuperUserClearsThePermissionCachesAndAPlainUserMayNotOpenTheTool() {
        AdminTestData.actAs(1004L);
        AbstractFormView refused = Forms.open("perm_clearallcache", null, null);
        // A refused user sees the form closed along with a message.
        assertTrue(refused.isClosed());
        assertTrue(refused.getMessages().toString().contains("不能使用此功能"), refused.getMessages().toString());

        AdminTestData.actAs(1003L);
        AbstractFormView tool = Forms.open("perm_clearallcache", null, null);
        assertFalse(tool.isClosed());
        // Deleting the row directly leaves the cached answer for 1003 true until the tool clears
        // it.
        sql("DELETE FROM t_perm_superuser");
        assertTrue(kd.bos.servicehelper.permission.PermissionServiceHelper.isSuperUser(1003L)); // still cached
        // After buttonap clears the caches, the same question reads the empty table and comes back
        // false.
        tool.click("buttonap");
        assertTrue(tool.getMessages().toString().contains("权限缓存已清理"), tool.getMessages().toString());
        assertFalse(kd.bos.servicehelper.permission.PermissionServiceHelper.isSuperUser(1003L));
    }
}
