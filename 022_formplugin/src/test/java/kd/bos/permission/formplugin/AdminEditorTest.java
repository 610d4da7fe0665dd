package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;

/** The admin editors of the old admin model: perm_admin (AdministratorEditNewPlugin) and perm_admin_edit (AdministratorEditPlugin). */
class AdminEditorTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusername, fusertype) VALUES (1, 'administrator', 'Administrator', 'administrator', '1')");
        sql("UPDATE t_perm_oldadminenable SET fenable = '1'");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (12, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype, fparentid, flevel) VALUES (1, 1, '10', 1, 0, 1)");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_usergroup_user', 'bos_usergroup_user', 'Users', '83bfebc8000037ac')");
    }

    @Test
    void theOldModelsAdminSeesItsAdminTreeAndAUserWhoIsNoAdminIsRefused() {
        AdminTestData.actAs(1L);
        AbstractFormView editor = Forms.open("perm_admin", null, null);
        assertEquals("tree [1 Administrator]", ((TreeView) editor.getControl("administratortree")).describe());

        AdminTestData.actAs(1003L);
        AbstractFormView refused = Forms.open("perm_admin", null, null);
        assertTrue(refused.getMessages().toString().contains("当前用户不是管理员"), refused.getMessages().toString());
    }
}
