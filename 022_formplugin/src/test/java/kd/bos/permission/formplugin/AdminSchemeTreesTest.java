package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.permission.formplugin.util.AdminSchemeAssignedTreeView;
import kd.bos.permission.formplugin.util.AdminSchemePermTreeView;

/** The admin scheme form perm_adminscheme_edit (AdminSchemePlugin: the cosmic user only) and its two trees (util.AdminScheme*TreeView). */
class AdminSchemeTreesTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (10, 'cosmic', 'Cosmic', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (10, 'cosmic')");
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('83bfebc800000bac', 'SYS', 'System')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, ftype, fmasterid) VALUES ('app1', 'app1', 'App one', '83bfebc800000bac', '0', ' '),"
                + " ('app2', 'app2', 'App two', 'c2', '0', ' ')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_user', 'bos_user', 'Users'), ('bos_org', 'bos_org', 'Orgs')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'Users', 'app1'), ('bos_org', 'bos_org', 'Orgs', 'app2')");
        sql("INSERT INTO t_meta_bizunitrelform (fid, fformid, fbizappid) VALUES ('r1', 'bos_user', 'app1'), ('r2', 'bos_org', 'app2')");
    }

    @Test
    void theCosmicUserSeesTheSystemCloudsEntitiesAndAssignsOne() {
        AdminTestData.actAs(1003L);
        assertTrue(Forms.open("perm_adminscheme_edit", 1L, null).getMessages().toString().contains("当前用户不是cosmic"));

        AdminTestData.actAs(10L);
        AbstractFormView scheme = Forms.open("perm_adminscheme_edit", 1L, null);
        TreeView all = (TreeView) scheme.getControl("sysfuncpermtree");
        new AdminSchemePermTreeView(all).refreshTreeView();
        assertEquals("tree [cloud#83bfebc800000bac System] [app#app1 App one] [entity#bos_user@app1 Users]", all.describe());

        TreeView assigned = (TreeView) scheme.getControl("funcpermtree");
        new AdminSchemeAssignedTreeView(assigned, 2L).addNode(List.of(2L), List.of(Map.of("id", "entity#bos_user@app1", "parentid", "app#app1", "text", "Users")));
        assertEquals("tree [root#FIRST 已分配] [cloud#83bfebc800000bac System] [app#app1 App one] [entity#bos_user@app1 Users]", assigned.describe());
        assertEquals("[\"entity#bos_user@app1\"]", scheme.getPageCache().get("2"));
    }
}
