/*
 * Checks the bos_passwordsetting page and the forms around it. seed gives user 1001 strategy 7,
 * which needs 8 characters, letters and digits and checks the weak list, plus an error count of 4
 * and a locked login row, and lists 'abcd1234' as weak. setPassword opens the page for that user,
 * enters the same password twice and clicks btn_psw; the tests then read the user back or the
 * page's messages. The last three tests cover assigning a strategy from the strategy list, the
 * admin check on the weak list and opening the page from the user settings form.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The password page bos_passwordsetting: the strategy's rules, the weak list and the salted save. */
class PasswordSettingTest {

    @BeforeEach
    void seed() {
        Host.reset();
        sql("INSERT INTO t_perm_pswstrategy (fid, fnumber, fname, fminlength, fisletter, fisnumber, fweakpsw) VALUES (7, 'S1', 'Strict', 8, '1', '1', '1')");
        // errcount 4 here and the locked flag on the next row are set so that a successful save
        // can be seen to reset both.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fpswstrategyid, ferrcount) VALUES (1001, 'u1', 'Ann', 7, 4)");
        sql("INSERT INTO t_sec_user_u (fid, fusername, fislocked) VALUES (1001, 'ann', '1')");
        sql("INSERT INTO t_perm_weakpsw (fid, fpsw) VALUES (1, 'abcd1234')");
    }

    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    static AbstractFormView setPassword(String psw) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_passwordsetting");
        // The userId custom parameter, given as a string, picks whose password the page sets.
        p.setCustomParam("userId", "1001");
        AbstractFormView view = Forms.open(p, null);
        view.getModel().setValue("newpsw", psw);
        // Both fields get the same value, so a mismatch between them is never the cause of a
        // refusal.
        view.getModel().setValue("newpswrepead", psw);
        view.click("btn_psw");
        return view;
    }

    @Test
    void aStrongPasswordIsSavedSaltedAndUnlocksTheUser() {
        AbstractFormView view = setPassword("Secret2026");

        DynamicObject user = BusinessDataServiceHelper.loadSingle(1001L, "bos_user");
        // The stored value is checked with LoginUtils.checkPassword instead of being compared with
        // the plain text.
        assertTrue(LoginUtils.checkPassword("Secret2026", user.getString("password")), view.getMessages().toString());
        // A successful save also clears the lock and brings the error count from 4 down to 0.
        assertFalse(user.getBoolean("islocked"));
        assertEquals(0, user.getInt("errcount"));
    }

    @Test
    void aWeakPasswordIsRefused() {
        AbstractFormView view = setPassword("abcd1234");

        assertTrue(view.getMessages().toString().contains("不允许把弱口令设置成密码"), view.getMessages().toString());
        // A refused password is not written, so the column stays null.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(1001L, "bos_user").getString("password"));
    }

    @Test
    void mixedChineseAndLatinTextIsRefused() {
        // Chinese characters are refused even though this password meets the length and has
        // letters and digits.
        AbstractFormView view = setPassword("Secret密码2026");

        assertTrue(view.getMessages().toString().contains("不能含有空格，中文，非法符号"), view.getMessages().toString());
    }

    @Test
    void tooShortWithoutDigitsNamesTheRules() {
        AbstractFormView view = setPassword("abc");

        // 'abc' has 3 characters and no digit, and the message names both rules of strategy 7.
        assertTrue(view.getMessages().toString().contains("新密码长度不能小于8个字符,需要包含数字、字母。"), view.getMessages().toString());
    }

    @Test
    void theStrategyListBindsThePickedUsers() {
        // User 2001 has no strategy yet, and strategy 8 is added as the one to assign.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        sql("INSERT INTO t_perm_pswstrategy (fid, fnumber, fname) VALUES (8, 'S2', 'Loose')");
        // The parameter row stores syncmode 1 as JSON for the app id shown.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '83bfebc8000037ac', 100000, 0, '{\"syncmode\":\"1\"}')");
        kd.bos.list.ListView strategies = Forms.openList("perm_pswstrategy", null);
        strategies.select(8L);
        // bt_assign_member opens a user list as the first shown form, where the picked user is
        // confirmed with btnok.
        strategies.itemClick("toolbar", "bt_assign_member");
        kd.bos.list.ListView users = (kd.bos.list.ListView) strategies.getShownForms().get(0);
        users.select(2001L);
        users.click("btnok");

        // User 2001's pswstrategy now points at strategy 8.
        assertEquals(8L, BusinessDataServiceHelper.loadSingle(2001L, "bos_user").getLong("pswstrategy.id"), strategies.getMessages().toString());
        assertTrue(strategies.getMessages().toString().contains("分配成功"));
    }

    @Test
    void theWeakListAndPageAreForAdministratorsOnly() {
        // Acts as 1001, who has no t_perm_admin row in this test.
        kd.bos.context.RequestContext.get().setUserId("1001");
        kd.bos.list.ListView list = Forms.openList("perm_weakpsw", null);
        AbstractFormView page = Forms.open("perm_weakpsw", null, null);

        assertTrue(list.getMessages().toString().contains("当前用户不是管理员"), list.getMessages().toString());
        assertTrue(page.getMessages().toString().contains("当前用户不是管理员"), page.getMessages().toString());
    }

    @Test
    void theUserSettingsPageOpensThePasswordPageForItsUser() {
        // These three rows make 1001 an admin of type 1 under an enabled scheme, so the settings
        // page opens for them.
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (5, 1001, '10', 1)");
        // The form's design row goes through the meta route, unlike the other inserts.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('perm_usergroupsetting', 'perm_usergroupsetting', 'Settings', '83bfebc8000037ac')", new Object[0]);
        kd.bos.context.RequestContext.get().setUserId("1001");
        AbstractFormView settings = Forms.open("perm_usergroupsetting", 1001L, null);
        settings.click("btn_pwdsetting");

        AbstractFormView psw = settings.getShownForms().get(0);
        // The password page's name field holds the user's id as text, "1001".
        assertEquals("1001", psw.getModel().getValue("name"));
    }
}
