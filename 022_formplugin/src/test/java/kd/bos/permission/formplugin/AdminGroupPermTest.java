/*
 * Tests the app and function parts of an admin group's range, using the same list, setting button
 * and detail form path as the org test. The seed adds two clouds and two apps, and gives both apps
 * to TOP, so SUB starts with no apps. One test adds an app and checks t_perm_admingroupapp and
 * PermissionServiceHelper.getAdminChargeApps. The other two start from saved
 * t_perm_admingroupfunperm rows, take some out in the selected tree, save, and count what is left.
 * apps() reads a group's app ids in sorted order for list comparisons.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.SUB;
import static kd.bos.permission.formplugin.AdminTestData.TOP;
import static kd.bos.permission.formplugin.AdminTestData.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The admin group's permission range perm_admin_group_detail (AdminGroupPermPlugin), opened from the group list. */
class AdminGroupPermTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'c1', 'Cloud'), ('83bfebc800000bac', 'SYS', 'System')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app1', 'app1', 'App one', 'c1'), ('app2', 'app2', 'App two', 'c1')");
        // TOP owns app1 and app2, and SUB owns none, so the sub group's choice can be told apart
        // from its parent's.
        sql("INSERT INTO t_perm_admingroupapp (fid, fusergroupid, fappid) VALUES (5, ?, 'app1'), (6, ?, 'app2')", TOP, TOP);
    }

    @Test
    void anAppChosenForASubGroupIsSavedAndItsUsersAdministerExactlyIt() {
        ListView list = Forms.openList("perm_useradmingroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, SUB + "_2");
        list.click("btnsetting");
        AbstractFormView detail = list.getShownForms().get(0);
        ((TreeView) detail.getControl("apptree")).treeNodeCheck("app#app1|c1", true);
        // The checked key "app#app1|c1" joins the node kind, the app id and its cloud id. Only
        // app1 is checked before it is added.
        detail.click("btn_addapp");
        detail.itemClick("toolbarap", "btn_save");

        // The messages text is passed as the failure message, so a failed save shows what the form
        // reported.
        assertTrue(detail.getMessages().toString().contains("保存成功"), detail.getMessages().toString());
        assertEquals(List.of("app1"), apps(SUB));
        // Saving SUB's range leaves the parent's two app rows untouched.
        assertEquals(List.of("app1", "app2"), apps(TOP));
        // 1002 is SUB's only user, so the apps it administers are exactly SUB's saved app, app1.
        assertEquals(List.of("app1"), PermissionServiceHelper.getAdminChargeApps(1002L));
    }

    @Test
    void aSavedFunctionRangeReadsBackAndATickedItemIsTakenOut() {
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fmodeltype) VALUES ('bos_user', 'bos_user', 'User', 'BaseFormModel')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('pz1', 'peek', 'Peek'), ('pz2', 'poke', 'Poke')");
        // SUB holds two perm items, pz1 and pz2, on bos_user in app1; no other group has function
        // rows.
        sql("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (7, ?, 'app1', 'bos_user', 'pz1'), (8, ?, 'app1', 'bos_user', 'pz2')", SUB, SUB);
        ListView list = Forms.openList("perm_useradmingroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, SUB + "_2");
        list.click("btnsetting");
        AbstractFormView detail = list.getShownForms().get(0);

        TreeView selected = detail.getControl("selectedsystree");
        // The selected tree is filled from the saved rows when the form opens. Its key joins the
        // item, the entity and the app as permitem#item@entity|app.
        assertTrue(selected.getNodes().containsKey("permitem#pz2@bos_user|app1"), selected.getNodes().keySet().toString());
        // Only pz2 is ticked, so only its row should go.
        selected.treeNodeCheck("permitem#pz2@bos_user|app1", true);
        detail.click("btn_delsys");
        detail.itemClick("toolbarap", "btn_save");

        assertEquals(1, AdminTestData.count("SELECT count(*) FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fpermitemid = 'pz1'", SUB));
        // The count runs over the whole table, so a result of 1 shows that nothing beyond the pz2
        // row was removed.
        assertEquals(1, AdminTestData.count("SELECT count(*) FROM t_perm_admingroupfunperm"), detail.getMessages().toString());
    }

    @Test
    void twoFunctionPermsTakenOutTogetherLeaveTheOthersOfTheirAppsFormsAndItems() {
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fmodeltype) VALUES ('bos_user', 'bos_user', 'User', 'BaseFormModel'), ('bos_org', 'bos_org', 'Org', 'BaseFormModel')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('pz1', 'peek', 'Peek'), ('pz2', 'poke', 'Poke')");
        // There are three rows: pz1 on bos_user in app1, pz2 on bos_org in app2, and pz2 on
        // bos_org in app1. The third row shares its app with the first and its form and item with
        // the second.
        sql("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (7, ?, 'app1', 'bos_user', 'pz1'), (8, ?, 'app2', 'bos_org', 'pz2'), (9, ?, 'app1', 'bos_org', 'pz2')", SUB, SUB, SUB);
        ListView list = Forms.openList("perm_useradmingroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, SUB + "_2");
        list.click("btnsetting");
        AbstractFormView detail = list.getShownForms().get(0);

        TreeView selected = detail.getControl("selectedsystree");
        selected.treeNodeCheck("permitem#pz1@bos_user|app1", true);
        // The first two rows are ticked together; the third is left alone.
        selected.treeNodeCheck("permitem#pz2@bos_org|app2", true);
        detail.click("btn_delsys");
        detail.itemClick("toolbarap", "btn_save");

        assertEquals(1, AdminTestData.count("SELECT count(*) FROM t_perm_admingroupfunperm"), detail.getMessages().toString());
        // The surviving row is the third, which shows that removal matches the item, form and app
        // together and does not match on any single one of them.
        assertEquals(1, AdminTestData.count("SELECT count(*) FROM t_perm_admingroupfunperm WHERE fappid = 'app1' AND fentitynum = 'bos_org' AND fpermitemid = 'pz2'"));
    }

    /**
     * Sorting by fappid makes the result comparable with List.of, and a group with no rows gives
     * an empty list.
     */
    private static List<String> apps(long group) {
        return DB.query(DBRoute.base, "SELECT fappid FROM t_perm_admingroupapp WHERE fusergroupid = ? ORDER BY fappid", new Object[] {group}, rs -> {
            List<String> apps = new ArrayList<>();
            while (rs.next()) {
                apps.add(rs.getString(1));
            }
            return apps;
        });
    }
}
