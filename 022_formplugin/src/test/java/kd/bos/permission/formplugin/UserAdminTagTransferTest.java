/*
 * Checks the admin-tag screens by driving them through the form host against seeded tables, then
 * counting the rows they leave. Every test starts from AdminTestData.seed() plus users 1 and 10,
 * their tag rows '1' and '10', their admin-group rows under TOP, and an admin row of type '10' for
 * user 1. Each test calls actAs before it opens a form, so the user set at that moment decides
 * which refusals the form applies. A transfer is only committed once the save's confirmation is
 * answered Yes.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.TOP;
import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The admin tags perm_useradmintags (UserAdminTagsPlugin), the transfer of a tag perm_useradmintag_edit (UserAdminTagEditPlugin), the admin types perm_admintype (AdminTypeListPlugin). */
class UserAdminTagTransferTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        // Users 1 and 10 both start enabled with fenable '1', so the transfer test can see the old
        // holder turn to '0'.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype, fenable) VALUES (1, 'administrator', 'Administrator', '1', '1'),"
                + " (10, 'cosmic', 'Cosmic', '1', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1, 'administrator'), (10, 'cosmic')");
        // Admin type 1 gets the same number as user 1.
        sql("UPDATE t_perm_admintype SET fnumber = 'administrator' WHERE fid = 1");
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3, 1, ?), (4, 10, ?)", TOP, TOP);
        // User 1 holds tag '1' and user 10 holds tag '10'.
        sql("INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (1, 1, '1'), (2, 10, '10')");
        // This admin row of type '10' is what the transfer must recreate for the receiver, as the
        // ftype '10' count checks afterwards.
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype, fparentid, flevel) VALUES (1, 1, '10', 1, 0, 1)");
    }

    @Test
    void theCosmicUserTransfersTheSystemAdminTagAndTheOldHolderIsDisabled() {
        // User 1003 has no tag row in this seed, so the tag list refuses it with the "not a
        // virtual administrator" message.
        AdminTestData.actAs(1003L);
        ListView refused = Forms.openList("perm_useradmintags", null);
        assertTrue(refused.getMessages().toString().contains("不是虚拟管理员"), refused.getMessages().toString());

        AdminTestData.actAs(10L);
        // User 10, who holds tag '10', opens tag row 1, which is user 1's tag.
        AbstractFormView edit = Forms.open("perm_useradmintag_edit", 1L, null);
        edit.getModel().setValue("user", 1003L);
        edit.click("btnsave");
        // The save only raises a confirmation. Answering Yes is what commits the transfer, so the
        // counts below depend on it.
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);

        assertTrue(edit.isClosed());
        // Tag '1' now names 1003 as holder and 10 as transferor. The old holder is disabled, and
        // the admin row and the TOP admin group both follow the tag to 1003.
        assertEquals(1L, count("SELECT count(*) FROM t_perm_useradmintag WHERE fadmintag = '1' AND fuserid = 1003 AND ftransferor = 10"));
        assertEquals(1L, count("SELECT count(*) FROM t_sec_user WHERE fid = 1 AND fenable = '0'"));
        assertEquals(1L, count("SELECT count(*) FROM t_perm_admin WHERE fuserid = 1003 AND ftype = '10'"));
        assertEquals(1L, count("SELECT count(*) FROM t_perm_useradmingroup WHERE fuserid = 1003 AND fadmingroupid = ?", TOP));
    }

    @Test
    void aUserWhoHoldsAnotherTagOrIsASubAdminIsNotGivenIt() {
        AdminTestData.actAs(10L);
        AbstractFormView edit = Forms.open("perm_useradmintag_edit", 1L, null);
        edit.getModel().setValue("user", 10L);
        edit.click("btnsave");
        // User 10 already holds tag '10', so the save is refused with the "already a virtual
        // administrator" message.
        assertTrue(edit.getMessages().toString().contains("该用户已经是虚拟管理员"), edit.getMessages().toString());

        // The same page is saved again with user 1002, and this time the save must be refused as a
        // sub-system administrator.
        edit.getModel().setValue("user", 1002L);
        edit.click("btnsave");
        assertTrue(edit.getMessages().toString().contains("该用户已经是子系统管理员"), edit.getMessages().toString());
        // Neither refusal moves tag '1' away from user 1.
        assertEquals(1L, count("SELECT count(*) FROM t_perm_useradmintag WHERE fadmintag = '1' AND fuserid = 1"));
    }

    @Test
    void onlyTheHolderOfTheCosmicTagListsTheAdminTypes() {
        AdminTestData.actAs(1001L);
        // User 1001 is refused the admin-type list with the "not the cosmic administrator"
        // message.
        assertTrue(Forms.openList("perm_admintype", null).getMessages().toString().contains("非cosmic管理员"));
        AdminTestData.actAs(10L);
        // Run as user 10, the list shows two rows.
        assertEquals(2, Forms.openList("perm_admintype", null).getRows().size());
    }
}
