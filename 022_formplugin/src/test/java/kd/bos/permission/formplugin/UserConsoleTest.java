/*
 * Exercises the user console list bos_usergroup_treelist through its toolbar items, then checks
 * the database, the view's messages and its client actions. Each test starts from Host.reset() and
 * a seed in which 1001 is the acting user and an admin of type 1 under an enabled admin scheme.
 * User 2001 (Bob) starts locked with five wrong tries. Tests select rows, click items and, where a
 * click asks first, answer with answerConfirm after that click.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The user console bos_usergroup_treelist: unlock users, and no grant to oneself. */
class UserConsoleTest {

    @BeforeEach
    void seed() {
        // The reset comes before every insert in the seed.
        Host.reset();
        // This is the acting admin, also selected in the self-grant test.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, ferrcount) VALUES (1001, 'admin1', 'Admin', 0)");
        sql("INSERT INTO t_sec_user_u (fid, fusername, fislocked) VALUES (1001, 'admin1', '0')");
        // Bob is locked ('1') with an error count of 5, which is the state the unlock test must
        // clear to unlocked and 0.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, ferrcount) VALUES (2001, 'u2', 'Bob', 5)");
        sql("INSERT INTO t_sec_user_u (fid, fusername, fislocked) VALUES (2001, 'bob', '1')");
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (5, 1001, '10', 1)");
        // The form design row goes on the meta route, not base, and ties bos_user to the base app
        // id.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', '83bfebc8000037ac')", new Object[0]);
        // Every console action runs as 1001. The self-grant refusal depends on the selected row
        // matching this id.
        RequestContext.get().setUserId("1001");
    }

    /**
     * Runs a statement on the base route with no parameters, because every statement here has its
     * values inline.
     */
    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    @Test
    void unlockClearsTheLockAndTheWrongTimes() {
        // The lists' messages are used as assertion messages, so a failure shows what the plugin
        // reported.
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(2001L);
        // Unlocking user 2001 must clear both islocked and errcount, read back through the
        // bos_user entity.
        list.itemClick("toolbarap", "btn_unlock");

        DynamicObject user = BusinessDataServiceHelper.loadSingle(2001L, "bos_user");
        assertFalse(user.getBoolean("islocked"), list.getMessages().toString());
        assertEquals(0, user.getInt("errcount"));
        // a user seeded without its t_sec_user_u row reads as not locked
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (62, 'p62', 'Nina')");
        list.select(62L);
        list.itemClick("toolbarap", "btn_unlock");
        assertTrue(list.getMessages().toString().contains("用户未锁定，无需解锁。"), list.getMessages().toString());
    }

    @Test
    void clearCacheEmptiesThePermissionCaches() {
        // A marker value is put under the operation-rule cache type. After clear-cache, that key
        // must read as not loaded.
        String type = kd.bos.permission.cache.CacheMrg.getType4OperationRuleObj();
        kd.bos.permission.cache.CacheMrg.putCache(type, "2001_a1_bos_user_save", "loaded");
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        // The item clears the caches with no row selected.
        list.itemClick("toolbarap", "btn_clearcache");

        assertTrue(kd.bos.permission.cache.CacheMrg.isNotLoaded(kd.bos.permission.cache.CacheMrg.getCache(type, "2001_a1_bos_user_save")));
        assertTrue(list.getMessages().toString().contains("权限缓存已清理"), list.getMessages().toString());
    }

    @Test
    void chatOpensTheYzjChatWithTheUsersOpenIds() {
        // Each seeded user gets an open id of "oid-" followed by its id, so 2001 gets oid-2001.
        sql("UPDATE t_sec_user SET fuseropenid = 'oid-' || fid");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fuseropenid) VALUES (3001, 'u3', 'Cy', 'oid-3001')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (3001, 'cy')");
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(2001L, 3001L);
        // Selecting 2001 and 3001 and clicking share must produce a createAndChat action.
        list.itemClick("toolbarap", "tbn_share");

        // The action carries the selected users' open ids joined by commas in selection order:
        // 2001 then 3001 gives oid-2001,oid-3001.
        assertTrue(list.getActions().toString().contains("method=createAndChat"), list.getActions().toString());
        assertTrue(list.getActions().toString().contains("openId=oid-2001,oid-3001"), list.getActions().toString());
    }

    @Test
    void clearPermissionsRemovesTheUsersRolesAndGrantsOnYes() {
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        // One role row and one direct grant, both for 2001 at org 100000. Clearing permissions
        // must remove both.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fsource) VALUES ('ur1', 2001, 'r1', 100000, '2')");
        sql("INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('up1', 2001, 100000, 'bos_org')");
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(2001L);
        list.itemClick("toolbarap", "btn_clearperm");
        // The clear happens only once the confirmation is answered Yes.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);

        assertTrue(list.getMessages().toString().contains("执行成功"), list.getMessages().toString());
        // The two table counts are added together, so a single 0 proves both tables are empty.
        assertEquals(0L, (long) DB.query(DBRoute.base, "SELECT (SELECT COUNT(*) FROM t_perm_userrole) + (SELECT COUNT(*) FROM t_perm_userperm)", new Object[0], rs -> { rs.next(); return rs.getLong(1); }));
    }

    @Test
    void aGroupIsDeletedOnlyWithoutEnabledUsers() {
        sql("INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (10, 'G1', 'Sales'), (20, 'G2', 'Buyers')");
        // Group 20 has member 2001, while group 10 has no members.
        sql("INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (1, 20, 2001)");
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        kd.bos.form.control.TreeView tree = list.getControl("treeview");
        // Group 20 is focused through its tree node. Deleting it is refused ("deletion
        // unsuccessful") because it has a member.
        tree.treeNodeClick(null, "20-2");
        list.click("btndel");
        assertTrue(list.getMessages().toString().contains("删除不成功"), list.getMessages().toString());

        // Group 10 has no members, so delete asks first and Yes removes it.
        tree.treeNodeClick(null, "10-1");
        list.click("btndel");
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        // The remaining group ids are joined by LISTAGG, and only 20 is left.
        assertEquals("20", DB.query(DBRoute.base, "SELECT LISTAGG(fid, ',') FROM t_sec_usergroup", new Object[0], rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void anAdminCannotGrantHimself() {
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        // The acting admin selects himself, so granting is refused with "granting oneself is not
        // allowed".
        list.select(1001L);
        list.itemClick("toolbarap", "baritem_assignperm");

        assertTrue(list.getMessages().toString().contains("不允许给自己授权"), list.getMessages().toString());
        // On refusal, no grant form is shown.
        assertTrue(list.getShownForms().isEmpty());
    }
}
