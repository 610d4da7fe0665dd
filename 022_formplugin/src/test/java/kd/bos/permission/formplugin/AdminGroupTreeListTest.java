/*
 * Tests the admin-group tree list and the group edit form that its new button opens, with the
 * shared seed rebuilt before each test. Tree node ids are the group id, an underscore and a number
 * that matches the group's flevel in the seed, such as TOP_1 and SUB_2. The tests cover listing a
 * group's users and refusing a non-admin, saving a new group under the focused node, deleting a
 * user row from the toolbar, and deleting a group, which is refused while users remain and
 * otherwise also removes its range rows.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.SUB;
import static kd.bos.permission.formplugin.AdminTestData.TOP;
import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The admin-group tree list perm_useradmingroup (AdminGroupTreeListPlugin) and the group form perm_admingroup (AdminGroupEditPlugin). */
class AdminGroupTreeListTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
    }

    /**
     * A row's "user" value may be a DynamicObject or a plain value. The primary key is taken in
     * the first case, so the result compares directly with plain ids such as 1002L.
     */
    private static List<Object> users(ListView list) {
        List<Object> users = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            users.add(row.get("user") instanceof DynamicObject ? ((DynamicObject) row.get("user")).getPkValue() : row.get("user"));
        }
        return users;
    }

    @Test
    void aClickedGroupListsItsUsersAndANonAdminIsRefused() {
        ListView list = Forms.openList("perm_useradmingroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, SUB + "_2");
        // SUB's only membership row links user 1002.
        assertEquals(List.of(1002L), users(list));

        // User 1003 has no admin-group row in the seed, so opening the list as 1003 gives the
        // refusal message.
        AdminTestData.actAs(1003L);
        ListView refused = Forms.openList("perm_useradmingroup", null);
        assertTrue(refused.getMessages().toString().contains("当前用户不是管理员"), refused.getMessages().toString());
    }

    @Test
    void aNewGroupIsSavedUnderTheFocusedGroupWithTheSchemeAndType() {
        ListView list = Forms.openList("perm_useradmingroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, TOP + "_1");
        // TOP was focused just before, so the new form takes it as the parent.
        list.click("btnnew");
        // The new form is the last one the list shows.
        AbstractFormView form = list.getShownForms().get(list.getShownForms().size() - 1);
        form.getModel().setValue("number", "g3");
        form.getModel().setValue("name", "Third");
        assertTrue(form.invokeOperation("save").isSuccess());

        // Scheme 1 and type 1 match TOP's values in the seed, and fparentid must be TOP's id.
        assertEquals(1L, count("SELECT count(*) FROM t_perm_admingroup WHERE fnumber = 'g3' AND fparentid = ? AND fadminscheme = 1 AND fadmintype = 1", TOP));
        assertTrue(list.getMessages().toString().contains("管理员组保存成功"), list.getMessages().toString());
        // the new group is in the tree under its parent, and focused
        String node = count("SELECT fid FROM t_perm_admingroup WHERE fnumber = 'g3'") + "_2";
        TreeView tree = list.getControl("treeview");
        // The expected node id is the new row's fid read through count(), plus "_2" because the
        // group sits one level below TOP. The node must hang under TOP_1 and hold the focus.
        assertEquals(TOP + "_1", tree.getNodes().get(node).getParentid());
        assertEquals(node, tree.getTreeState().getFocusNodeId());
    }

    @Test
    void theDeleteItemRunsTheListsDeleteOfTheSelectedUser() {
        ListView list = Forms.openList("perm_useradmingroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, SUB + "_2");
        // Key 2 is the membership row of user 1002 in SUB.
        list.select(2L);
        list.itemClick("toolbarap", "bar_del");
        assertEquals(0L, count("SELECT count(*) FROM t_perm_useradmingroup WHERE fid = 2"));
        assertTrue(list.getMessages().toString().contains("删除成功"), list.getMessages().toString());
    }

    @Test
    void deletingAGroupTakesItsRangeAndIsRefusedWhileItHasUsers() {
        sql("INSERT INTO t_perm_admingroupapp (fid, fusergroupid, fappid) VALUES (5, ?, 'app1')", SUB);
        // Before the deletes, SUB gets one app row and one org row as its range.
        sql("INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (6, ?, 100)", SUB);
        ListView list = Forms.openList("perm_useradmingroup", null);
        TreeView tree = list.getControl("treeview");
        tree.treeNodeClick(null, SUB + "_2");
        // The first delete is refused because membership row 2 still links user 1002 to SUB.
        list.click("btndel");
        assertTrue(list.getMessages().toString().contains("该组下还存在用户"), list.getMessages().toString());

        // Once the membership is removed, the same delete asks for confirmation, and the test
        // answers Yes.
        sql("DELETE FROM t_perm_useradmingroup WHERE fid = 2");
        list.click("btndel");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);

        assertEquals(0L, count("SELECT count(*) FROM t_perm_admingroup WHERE fid = ?", SUB));
        assertEquals(0L, count("SELECT count(*) FROM t_perm_admingroupapp"));
        // Both counts cover whole tables; SUB was the only group with range rows, so zero means
        // its range went with it.
        assertEquals(0L, count("SELECT count(*) FROM t_perm_admingrouporg"));
    }
}
