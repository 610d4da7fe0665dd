/*
 * Drives user-group screens from the user console and checks the group tables afterwards. The seed
 * resets the host, makes 1001 the acting admin under an enabled scheme, and creates group 10
 * "Sales" with its zh_CN name row. Tests create a child group under the focused one, replace a
 * group's members on perm_usrgrpassignuser, and assign groups to a user from the console. The sql
 * and one helpers run statements on the base route, and one returns the first column of the first
 * row, or null when there is none.
 */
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

/** User groups from the user console: a new group under the focused one. */
class UserGroupScreensTest {

    @BeforeEach
    void seed() {
        // The reset comes before the fixed-id inserts below.
        Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (1001, 'admin1', 'Admin')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1001, 'admin1')");
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (5, 1001, '10', 1)");
        sql("INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (10, 'G1', 'Sales')");
        sql("INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES ('g10', 10, 'zh_CN', 'Sales')");
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', '83bfebc8000037ac')", new Object[0]);
        RequestContext.get().setUserId("1001");
    }

    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    /**
     * Returns the first row's first column as a string, or null when the query has no rows.
     */
    static String one(String s) {
        return DB.query(DBRoute.base, s, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void aNewGroupIsSavedUnderTheFocusedGroup() {
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        // the tree the plugin draws, each group once, and no second one of the host's
        assertEquals(java.util.List.of("8609760E-EF83-4775-A9FF-CCDEC7C0B689", "10-1"), new java.util.ArrayList<>(((kd.bos.form.control.TreeView) list.getControl("treeview")).getNodes().keySet()));
        // The page cache key focusNodeId sets the group under which btnnew creates the new group.
        list.getPageCache().put("focusNodeId", "10");
        list.click("btnnew");
        // The new group's form is the last shown form.
        AbstractFormView group = list.getShownForms().get(list.getShownForms().size() - 1);
        group.getModel().setValue("number", "G2");
        group.getModel().setValue("name", "Sales east");
        group.click("btnsave");

        String id = one("SELECT fid FROM t_sec_usergroup WHERE fnumber = 'G2'");
        // The new group's id is read back by its number G2. Its hierarchy row in t_perm_usrgrp_inh
        // must name 10 as parent, and the messages of both views explain a failure.
        assertEquals("10", one("SELECT fparentid FROM t_perm_usrgrp_inh WHERE fchildrenid = " + id), group.getMessages() + " " + list.getMessages());
        assertTrue(group.isClosed());
    }

    @Test
    void aGroupsUsersAreReplacedByTheListed() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (2001, 'bob')");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (3001, 'u3', 'Cy')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (3001, 'cy')");
        // User 2001 starts as group 10's only member, so the page must open with one row.
        sql("INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (1, 10, 2001)");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("perm_usrgrpassignuser");
        // The group id is passed as a string custom parameter.
        p.setCustomParam("usrgrpid", "10");
        AbstractFormView view = Forms.open(p, null);
        // The page must show one row, for member 2001.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // Removes 2001's row and adds a new row for 3001. OK then stores exactly the listed users,
        // so only 3001 remains.
        view.getModel().deleteEntryRow("entryentity", 0);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("user", 3001L, row);
        // btnok writes the listed rows as the group's members.
        view.click("btnok");

        assertEquals("3001", one("SELECT LISTAGG(fuserid, ',') FROM t_sec_usergroupstaff WHERE fusergroupid = 10"), view.getMessages().toString());
    }

    @Test
    void aUsersGroupsAreSavedFromTheConsole() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (2001, 'bob')");
        ListView list = Forms.openList("bos_usergroup_treelist", null);
        list.select(2001L);
        list.itemClick("toolbarap", "btn_userassignusrgrp");
        AbstractFormView groups = list.getShownForms().get(list.getShownForms().size() - 1);
        // the ticked group is added as a row (the selection read before the tree unticks it)
        ((kd.bos.form.control.TreeView) groups.getControl("usergrouptree")).treeNodeCheck("10-1", true);
        // btnadd copies the ticked group into the rows, and btnsave then stores them for user
        // 2001.
        groups.click("btnadd");
        groups.click("btnsave");

        // User 2001 must end up with a staff row for group 10.
        assertEquals("10", one("SELECT fusergroupid FROM t_sec_usergroupstaff WHERE fuserid = 2001"), groups.getMessages() + " " + list.getMessages());
    }
}
