/*
 * Drives the bos_bizpartneruser tree list and its new form. seed gives partner 500 the row 71 for
 * user 11, marked as its admin, and the local sql helper runs statements on the base route. The
 * first test walks the partner tree: the listed nodes, refusing new without a partner, filtering
 * by a clicked partner, and deleting rows except an admin's. The second test feeds commands to a
 * console and reads what it prints, and the third saves a new partner user entered by phone and
 * checks both the user row and the partner-user row.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;

/** The partner-user tree list: its partners' tree narrows the users, new needs a partner, a partner's administrator is not deleted. */
class PartnerUserListTest {

    @BeforeEach
    void seed() {
        // Host.reset clears state before the inserts, since this class seeds its own rows without
        // AdminTestData.
        Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (11, 'p11', 'Pat')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (11, 'pat')");
        sql("INSERT INTO t_bd_bizpartner (fid, fnumber, fname) VALUES (500, 'BP500', 'Partner 500')");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fisadmin) VALUES (71, 11, 500, '1')");
    }

    static void sql(String s) {
        // An empty argument array is passed because every statement in this class has its values
        // inline.
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    @Test
    void thePartnersTreeNarrowsItsUsersAndKeepsItsAdministrator() {
        // Partner 650 has fenable '0' and must be missing from the tree, while 500, inserted in
        // seed without fenable, still appears.
        sql("INSERT INTO t_bd_bizpartner (fid, fnumber, fname, fenable) VALUES (600, 'BP600', 'Partner 600', '1'), (650, 'BP650', 'Gone', '0')");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fisadmin) VALUES (72, 11, 500, '0'), (73, 11, 600, '1')");
        ListView list = Forms.openList("bos_bizpartneruser", null);
        TreeView tree = (TreeView) list.getControl("treeview");
        // the enabled partners under the group tree's root, on opening and after a refresh: new on the root is refused
        assertEquals(java.util.List.of("8609760E-EF83-4775-A9FF-CCDEC7C0B689", "500", "600"), new java.util.ArrayList<>(tree.getNodes().keySet()));
        list.invokeOperation("refresh");
        // The same keys after refresh show that refresh rebuilds the tree the same way.
        assertEquals(java.util.List.of("8609760E-EF83-4775-A9FF-CCDEC7C0B689", "500", "600"), new java.util.ArrayList<>(tree.getNodes().keySet()));
        list.itemClick("toolbarap", "tblnew");
        // New with no partner selected shows a prompt to pick a business partner and opens no
        // form.
        assertTrue(list.getMessages().toString().contains("请选择商务伙伴。") && list.getShownForms().isEmpty(), list.getMessages().toString());
        // a partner clicked: its users only, and new opens for it
        tree.treeNodeClick(null, "500");
        // Partner 500 owns rows 71 and 72, so two rows show and row 73 of partner 600 is filtered
        // out.
        assertEquals(2, list.getRows().size());
        list.itemClick("toolbarap", "tblnew");
        // The new form's bizpartner is preset to the clicked partner 500; the form is closed
        // before the deletes.
        assertEquals(500L, list.getShownForms().get(0).getModel().getDataEntity().getDynamicObject("bizpartner").getPkValue());
        list.getShownForms().get(0).close();
        // its administrator is not deleted, a plain user is
        list.select(71L);
        list.itemClick("toolbarap", "tbldel");
        // Row 71 has fisadmin '1', so its delete is refused with an admin-user message.
        assertTrue(list.getMessages().toString().contains("管理员用户不能删除"), list.getMessages().toString());
        list.select(72L);
        list.itemClick("toolbarap", "tbldel");
        // Only row 72 is gone; 71 and 73, both admin rows, remain.
        assertEquals(java.util.List.of(71L, 73L), DB.query(DBRoute.base, "SELECT fid FROM t_sec_bizpartneruser ORDER BY fid", new Object[0],
                rs -> { java.util.List<Long> ids = new java.util.ArrayList<>(); while (rs.next()) ids.add(rs.getLong(1)); return ids; }));
    }

    @Test
    void theFilterPanelsPartnerGoesToANewUser() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        // Three commands: open the list, filter the panel by partner 500, then run the new
        // operation.
        for (String line : new String[] {"list bos_bizpartneruser", "search filtercontainerap {\"bizpartner.id\": [500]}", "op new"}) {
            console.run(line);
        }
        // The printed ADDNEW fields carry id 0 and bizpartner 500, so the filtered partner reached
        // the new user.
        assertTrue(out.toString().contains("ADDNEW)\n  fields {\"id\":0,\"bizpartner\":500,"), out.toString());
    }

    @Test
    void aNewPartnerUserEnteredByPhoneIsSavedWithItsUser() {
        // User type 2 is stored so that the type value set below names an existing row.
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (2, '2', 'Partner')");
        ListView list = Forms.openList("bos_bizpartneruser", null);
        list.invokeOperation("new");
        kd.bos.form.AbstractFormView form = list.getShownForms().get(0);
        form.getModel().setValue("username", "Ann");
        form.getModel().setValue("phone", "13800000002");
        // The type field takes ids wrapped in commas, here the single id 2.
        form.getModel().setValue("type", ",2,");
        form.getModel().setValue("bizpartner", 500L);
        // The save result must report success; the form's messages explain a failure.
        assertTrue(form.invokeOperation("save").isSuccess(), form.getMessages().toString());

        // The new user row is found by phone, since no number or id was entered.
        assertEquals(1L, (long) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_sec_user WHERE fphone = '13800000002'", new Object[0], rs -> { rs.next(); return rs.getLong(1); }));
        // the form's row is enabled, as the column's default is
        assertEquals("1", DB.query(DBRoute.base, "SELECT fenable FROM t_sec_bizpartneruser WHERE fphone = '13800000002'", new Object[0], rs -> { rs.next(); return rs.getString(1); }));
    }
}
