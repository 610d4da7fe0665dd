package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;

/** The partner-user tree list: a partner's administrator is not deleted. */
class PartnerUserListTest {

    @BeforeEach
    void seed() {
        Host.reset();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (11, 'p11', 'Pat')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (11, 'pat')");
        sql("INSERT INTO t_bd_bizpartner (fid, fnumber, fname) VALUES (500, 'BP500', 'Partner 500')");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fisadmin) VALUES (71, 11, 500, '1')");
    }

    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    @Test
    void thePartnersAdministratorIsNotDeleted() {
        ListView list = Forms.openList("bos_bizpartneruser", null);
        TreeView tree = (TreeView) list.getControl("treeview");
        TreeNode partner = new TreeNode(null, "500", "Partner 500");
        tree.addNode(partner);
        tree.focusNode(partner);
        list.select(71L);
        list.itemClick("toolbarap", "tbldel");

        assertTrue(list.getMessages().toString().contains("管理员用户不能删除"), list.getMessages().toString());
        assertEquals(1L, (long) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_sec_bizpartneruser", new Object[0], rs -> { rs.next(); return rs.getLong(1); }));
    }

    @Test
    void theFilterPanelsPartnerGoesToANewUser() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        for (String line : new String[] {"list bos_bizpartneruser", "search filtercontainerap {\"bizpartner.id\": [500]}", "op new"}) {
            console.run(line);
        }
        assertTrue(out.toString().contains("ADDNEW)\n  fields {\"id\":0,\"bizpartner\":500,"), out.toString());
    }

    @Test
    void aNewPartnerUserEnteredByPhoneIsSavedWithItsUser() {
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (2, '2', 'Partner')");
        ListView list = Forms.openList("bos_bizpartneruser", null);
        list.invokeOperation("new");
        kd.bos.form.AbstractFormView form = list.getShownForms().get(0);
        form.getModel().setValue("username", "Ann");
        form.getModel().setValue("phone", "13800000002");
        form.getModel().setValue("type", ",2,");
        form.getModel().setValue("bizpartner", 500L);
        assertTrue(form.invokeOperation("save").isSuccess(), form.getMessages().toString());

        assertEquals(1L, (long) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_sec_user WHERE fphone = '13800000002'", new Object[0], rs -> { rs.next(); return rs.getLong(1); }));
        // the form's row is enabled, as the column's default is
        assertEquals("1", DB.query(DBRoute.base, "SELECT fenable FROM t_sec_bizpartneruser WHERE fphone = '13800000002'", new Object[0], rs -> { rs.next(); return rs.getString(1); }));
    }
}
