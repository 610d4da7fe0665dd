/*
 * Drives the perm_oldadminenable form against a seeded database to check the switch between the
 * old admin model and admin groups. seed rebuilds host state and inserts user 1, named
 * administrator, as a super user and a level-1 old admin of admin type 1 under an enabled scheme,
 * with the switch row stored as off. Each test then acts as that user. The first test turns the
 * old admins on and upgrades them into groups; the second shows that switching back to the new
 * model is refused until an admin group exists.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;

/** The old/new admin switch perm_oldadminenable (OldAdminEnablePlugin): back to the old admins, then their upgrade into admin groups. */
class OldAdminEnableTest {

    @BeforeEach
    void seed() {
        // Host.reset runs first so that rows from an earlier test do not leak in; the fixed ids
        // inserted below rely on that.
        kd.bos.host.Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (1, 'administrator', 'Administrator', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1, 'administrator')");
        sql("INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u1', 1, 'zh_CN', 'Administrator')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        sql("INSERT INTO t_perm_admintype (fid, fnumber, fname, flevel, fenable, fstatus) VALUES (1, '1', 'System', 1, '1', 'C')");
        // The single switch row starts at '0', and the assertions read the current model by
        // counting rows with fenable '1'.
        sql("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 's1', 'scheme', '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (11, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype, fparentid, flevel) VALUES (1, 1, '10', 1, 0, 1)");
        AdminTestData.actAs(1L);
    }

    @Test
    void theOldAdminsComeBackAndTheirUpgradeMakesAGroupOfTheTopAdmin() {
        AbstractFormView form = Forms.open("perm_oldadminenable", 1L, null);
        // Changing enable_admin raises a confirmation, and answerConfirm answers it with Yes; the
        // flag becomes '1' only after that answer.
        form.getModel().setValue("enable_admin", true);
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1L, count("SELECT count(*) FROM t_perm_oldadminenable WHERE fenable = '1'"));

        // The upgrade also asks for confirmation, and its success message is checked before the
        // tables are read.
        form.click("btn_update");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.getMessages().toString().contains("升级成功"), form.getMessages().toString());
        // After the upgrade the switch is back at '0', and old admin 1 belongs to a level-1 group
        // of admin type 1 whose foldadminid points back at admin row 1.
        assertEquals(0L, count("SELECT count(*) FROM t_perm_oldadminenable WHERE fenable = '1'"));
        assertEquals(1L, count("SELECT count(*) FROM t_perm_useradmingroup u INNER JOIN t_perm_admingroup g ON g.fid = u.fadmingroupid"
                + " WHERE u.fuserid = 1 AND g.flevel = 1 AND g.fadmintype = 1 AND g.foldadminid = 1"));
    }

    @Test
    void aSecondSwitchToTheNewAdminsCountsOnceTheirGroupsExist() {
        // Starts with the old model already on, so no confirmation is needed first.
        sql("UPDATE t_perm_oldadminenable SET fenable = '1'");
        AbstractFormView form = Forms.open("perm_oldadminenable", 1L, null);
        form.getModel().setValue("enable_admin", false);
        // With no row in t_perm_admingroup the switch is refused with a not-initialised message,
        // and the stored flag stays '1'.
        assertTrue(form.getMessages().toString().contains("尚未初始化"), form.getMessages().toString());
        assertEquals(1L, count("SELECT count(*) FROM t_perm_oldadminenable WHERE fenable = '1'"));

        // A top-level group for scheme 1 and admin type 1 is what lets the same switch succeed on
        // the second try.
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype, flongnumber) VALUES (10, 'top', 'top', 0, 1, 1, 1, 'top')");
        form.getModel().setValue("enable_admin", false);
        assertEquals(0L, count("SELECT count(*) FROM t_perm_oldadminenable WHERE fenable = '1'"));
    }
}
