package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;

/** A user's roles and direct permissions, opened from the user console. */
class UserPermScreensTest {

    @BeforeEach
    void seed() {
        Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusername) VALUES (1001, 'admin1', 'Admin', 'admin1')");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusername) VALUES (2001, 'u2', 'Bob', 'bob')");
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (5, 1001, '10', 1)");
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', '83bfebc8000037ac')", new Object[0]);
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_org', 'bos_org', 'Org')", new Object[0]);
        RequestContext.get().setUserId("1001");
    }

    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    static AbstractFormView openFromConsole(String item) {
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(2001L);
        list.itemClick("toolbarap", item);
        assertEquals(1, list.getShownForms().size(), list.getMessages().toString());
        return list.getShownForms().get(0);
    }

    @Test
    void theRolesPageShowsTheUser() {
        AbstractFormView view = openFromConsole("btn_allocprem");
        assertEquals(2001L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("user")).getPkValue());
    }

    @Test
    void aRoleGivenForAnOrgAndSavedPassesTheCheckThereOnly() {
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (200, 'EAST', 'East', '1'), (300, 'WEST', 'West', '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid) VALUES (201, 200, 15, 0), (301, 300, 15, 0)");
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid, fdentitytypeid) VALUES ('fp1', 'pi1', '83bfebc8000037ac', 'bos_user', 'bos_user')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('83bfebc8000037ac', 'base', 'Base')");
        sql("INSERT INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) VALUES ('ba1', 'bos_user', '83bfebc8000037ac')");
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('me1', 'bos_user', 'PermItem', 0, 'pi1')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('pi1', 'view', 'View')");
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES ('rp1', 'r1', 'bos_org')");
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd1', 'rp1', '83bfebc8000037ac', 'bos_user', 'pi1')");
        assertEquals(0, check(300L));
        AbstractFormView view = openFromConsole("btn_allocprem");
        view.itemClick("toolbar_org", "baritem_org_add");
        ((ListView) view.getShownForms().get(view.getShownForms().size() - 1)).select(200L);
        view.getShownForms().get(view.getShownForms().size() - 1).click("btnok");
        view.itemClick("tab_assign_roleperm", "tabpage_assign_role_batch");
        view.getShownForms().get(view.getShownForms().size() - 1).close();
        view.getModel().setValue("help_role_batch", "r1");
        view.itemClick("toolbarap", "baritem_save");

        assertTrue(view.getMessages().toString().contains("保存成功"), view.getMessages().toString());
        assertEquals(1, check(200L));
        assertEquals(0, check(300L));
    }

    static int check(long orgId) {
        return (Integer) kd.bos.host.Services.invoke(kd.bos.host.Services.get("PermissionService"), "checkPermission",
                new Object[] {2001L, orgId, "83bfebc8000037ac", "bos_user", "pi1"});
    }

    @Test
    void theDirectPermissionPageShowsTheUser() {
        AbstractFormView view = openFromConsole("baritem_assignperm");
        assertEquals(2001L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("user")).getPkValue());
    }

    @Test
    void copyAsksForTheUsersAndCopiesOnYes() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusername) VALUES (3001, 'u3', 'Cy', 'cy')");
        AbstractFormView copy = openFromConsole("btn_copyperm");
        copy.getModel().setValue("targetuser", new Object[] {3001L});
        copy.click("btnsave");
        assertTrue(copy.getMessages().toString().contains("“Bob”的“已分配通用角色”，“直接授权权限”复制给用户"), copy.getMessages().toString());
        assertTrue(copy.getMessages().toString().contains("“Cy”吗？"), copy.getMessages().toString());

        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(copy.isClosed());
        assertTrue(((AbstractFormView) copy.getParentView()).getMessages().toString().contains("保存成功"));
    }
}
