package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
        Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusername, fislocked, ferrcount) VALUES (1001, 'admin1', 'Admin', 'admin1', '0', 0)");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusername, fislocked, ferrcount) VALUES (2001, 'u2', 'Bob', 'bob', '1', 5)");
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (5, 1001, '10', 1)");
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', '83bfebc8000037ac')", new Object[0]);
        RequestContext.get().setUserId("1001");
    }

    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    @Test
    void unlockClearsTheLockAndTheWrongTimes() {
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(2001L);
        list.itemClick("toolbarap", "btn_unlock");

        DynamicObject user = BusinessDataServiceHelper.loadSingle(2001L, "bos_user");
        assertFalse(user.getBoolean("islocked"), list.getMessages().toString());
        assertEquals(0, user.getInt("errcount"));
    }

    @Test
    void anAdminCannotGrantHimself() {
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(1001L);
        list.itemClick("toolbarap", "baritem_assignperm");

        assertTrue(list.getMessages().toString().contains("不允许给自己授权"), list.getMessages().toString());
        assertTrue(list.getShownForms().isEmpty());
    }
}
