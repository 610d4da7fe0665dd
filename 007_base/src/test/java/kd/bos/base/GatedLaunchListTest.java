/*
 * Seeds user 1 as an administrator through an enabled admin scheme and its admin type, and seeds
 * plain users 7 and 8. Each test then opens the gray app or gray user list. actAs switches later
 * requests to another user.
 */
package kd.bos.base;

import static kd.bos.base.BaseTestData.one;
import static kd.bos.base.BaseTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.McServer;
import kd.bos.list.ListView;

/** The admin-only gray lists: the permission service answers who is an administrator. */
class GatedLaunchListTest {
    private final AbstractFormView home = new AbstractFormView(null, null, null);
    private McServer mc;

    @BeforeEach
    void reset() {
        mc = BaseTestData.reset();
        // user 1 is an administrator of the top type (an enabled admin scheme of its admin type)
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (1, 1, '10', 1)");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (1, 'admin', 'Admin', '1'), (7, 'u7', 'Seven', '1'),"
                + " (8, 'u8', 'Eight', '1')");
    }

    /**
     * Replaces the default request context with a copy that differs only in user id, so forms
     * opened afterwards run as that user.
     */
    private static void actAs(String userId) {
        RequestContext c = RequestContext.get().copy();
        c.setUserId(userId);
        RequestContext.setDefault(c);
    }

    @Test
    void onlyAnAdministratorOpensTheGrayAppList() {
        sql("INSERT INTO t_bas_gatedlaunchapp (fid, fprodnum, fversion, fappids, fenable) VALUES (1, 'cosmic', 'v2', 'bos', '1')");
        ListView list = Forms.openList("gated_launch_user_app", home);
        // Before any switch, the list opens and shows the seeded strategy.
        assertEquals(1, list.getRows().size());
        // User 7 has no admin row, so the list closes itself with a not-an-administrator message.
        actAs("7");
        ListView refused = Forms.openList("gated_launch_user_app", home);
        assertTrue(refused.isClosed());
        assertTrue(refused.getMessages().get(0).contains("不是管理员"), refused.getMessages().toString());
    }

    @Test
    void addedUsersBecomeGrayUsersAtTheManagementCentre() {
        // User 7 is already a gray user before the picker runs.
        sql("INSERT INTO t_bas_gatedlaunchuser (fid, fuserid) VALUES (1, 7)");
        // the base-service parameters and the staff user type the user F7 (026's tree list and controller) reads
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '83bfebc8000037ac', 100000, 0, '{}')");
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname, fcategory, fenable, fisvisible) VALUES (1, '1', 'Staff', '1', '1', '1')");
        // All seeded users get type 1, the staff type the user picker needs.
        sql("UPDATE t_sec_user SET fusertype = '1'");
        ListView list = Forms.openList("gated_launch_user", home);
        assertEquals(1, list.getRows().size());
        list.itemClick("toolbarap", "btn_add");
        ListView picker = (ListView) list.getShownForms().get(0);
        // User 7 is already listed, so only 8 is inserted and the count becomes 2. The centre
        // still receives both ids, and the last message reports one existing user.
        picker.select(7L, 8L);
        picker.click("btnok");
        assertEquals("2", one("SELECT count(*) FROM t_bas_gatedlaunchuser"));
        assertEquals(2, list.getRows().size(), "the list was refreshed");
        assertEquals(List.of("7", "8"), mc.grayUsers().get("host"));
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).contains("1个用户已存在"), list.getMessages().toString());
        // The picker lists users, which here are all enabled.
        assertFalse(picker.getRows().isEmpty(), "enabled users are offered");
    }
}
