/*
 * Drives the user screens through the host. It covers the edit page's derived fields and the
 * superior F7, and the tree list with its org tree, node filter, search box and toolbar syncs. It
 * also covers the F7 list with its custom filter and partner visibility, the import, and the
 * dingtalk sync task with its progress form. Every test starts from UserFixture.seed with ImServer
 * cleared, plus two staff users in Sales: 7 with openId open7 and 8 without one. Tree nodes are
 * keyed by org id as text, plus the keys noOrg and externalUserType.
 */
package kd.bos.sec.user.plugin;

import static kd.bos.sec.user.UserFixture.count;
import static kd.bos.sec.user.UserFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.UserEdit;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.host.ImServer;
import kd.bos.host.Imports;
import kd.bos.host.Services;
import kd.bos.host.YzjServer;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.UserFixture;
import kd.bos.sec.user.task.SynDingTalkTask;

class UserScreensTest {

    @BeforeEach
    void reset() {
        UserFixture.seed();
        ImServer.clear();
        UserFixture.user(7L, "u7", "13900000007", "open7");
        UserFixture.user(8L, "u8", "13900000008", null);
    }

    /**
     * Collects the primary keys in the order the list shows them, so results can be compared
     * exactly, e.g. [7, 8].
     */
    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    void theEditPageFillsPinyinAndUsernameTheOrgStructureAndMakesANewPositionPartTime() {
        AbstractFormView view = Forms.open("bos_user", null, null);
        view.getModel().setValue("name", "张三");
        // Setting the name alone fills in the full pinyin, its initials and a username from the
        // same text.
        assertEquals("zhangsan", view.getModel().getValue("fullpinyin"));
        assertEquals("zs", view.getModel().getValue("simplepinyin"));
        assertEquals("zhangsan", view.getModel().getValue("username"));
        view.invokeOperation("newentry");
        view.getModel().setValue("dpt", 200L, 0);
        // Picking department 200 fills the row's org structure with structure 2, the one seeded
        // for Sales.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("orgstructure", 0)).getLong("id"));
        view.invokeOperation("newentry");
        // The first row stays full-time, and a row added after it defaults to part-time.
        assertTrue((Boolean) view.getModel().getValue("ispartjob", 1));
        assertFalse((Boolean) view.getModel().getValue("ispartjob", 0));
    }

    @Test
    void theSuperiorPickedInTheUserF7GoesIntoThePositionRow() {
        // a new tenant: no base-service parameters stored yet
        sql("DELETE FROM t_bas_sysparameter");
        // Opens the edit page with orgId 200 as a custom parameter, after the parameter row has
        // been deleted.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_user");
        p.setCustomParam("orgId", 200L);
        AbstractFormView view = Forms.open(p, null);
        ((UserEdit) view.getControl("superior")).click();
        // The superior click opens the F7 list as the first shown form. Selecting 7 and confirming
        // must write user 7 into row 0.
        ListView f7 = (ListView) view.getShownForms().get(0);
        f7.select(7L);
        f7.click("btnok");
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("superior", 0)).getLong("id"));
    }

    @Test
    void theTreeListShowsTheOrgTreeFiltersByNodeAndOpensANewUserInTheNodesDepartment() {
        // User 9 has a user type but no position row, so it is expected only under the noOrg node.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (9, 'u9', 'nobody', '1', '1')");
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (90, 9, 1)");
        ListView list = Forms.openList("bos_user", null);
        TreeView tree = (TreeView) list.getControl("treeview");
        assertTrue(tree.getNodes().keySet().containsAll(List.of("100000", "200", "noOrg", "externalUserType")));
        tree.treeNodeClick(null, "200");
        // Clicking the Sales node lists users 7 and 8, the two the fixture placed in department
        // 200.
        assertEquals(List.of(7L, 8L), ids(list));
        tree.treeNodeClick(null, "noOrg");
        assertEquals(List.of(9L), ids(list));
        tree.treeNodeClick(null, "200");
        // With Sales selected again, the new button opens an edit page as the latest shown form,
        // with department 200 already in its first row.
        list.itemClick("toolbarap", "tblnew");
        AbstractFormView user = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals(200L, ((DynamicObject) user.getModel().getValue("dpt", 0)).getLong("id"));
    }

    @Test
    void aDepartmentReadAgainAfterItsParentDropsTheDrawnSubDepartmentThatIsGone() {
        // Adds Quality (201) under Sales and marks Sales as no longer a leaf, so expanding Sales
        // draws node 201.
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (201, 'Q01', 'Quality', '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES (3, 201, 1, 200, 'Acme!S01!Q01', 'Acme_Sales_Quality', 3, '1')");
        sql("UPDATE t_org_structure SET fisleaf = '0' WHERE fid = 2");
        ListView list = Forms.openList("bos_user", null);
        TreeView tree = (TreeView) list.getControl("treeview");
        tree.queryTreeNodeChildren("100000", "200");
        assertTrue(tree.getNodes().containsKey("201"));
        // The selection moves to Acme before Quality's structure row is deleted.
        tree.treeNodeClick(null, "100000");
        sql("DELETE FROM t_org_structure WHERE fid = 3");
        // After the refresh, expanding Sales again must drop the drawn node 201, because its
        // structure row is gone.
        list.invokeOperation("refresh");
        tree.queryTreeNodeChildren("100000", "200");
        assertFalse(tree.getNodes().containsKey("201"));
    }

    @Test
    void aDepartmentReadAgainAfterItsSubDepartmentMovedUnderAnotherKeepsItDrawnThere() {
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (201, 'Q01', 'Quality', '1'), (202, 'ST', 'Store', '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES (3, 201, 1, 200, 'Acme!S01!Q01', 'Acme_Sales_Quality', 3, '1'), (4, 202, 1, 100000, 'Acme!ST', 'Acme_Store', 2, '1')");
        sql("UPDATE t_org_structure SET fisleaf = '0' WHERE fid = 2");
        ListView list = Forms.openList("bos_user", null);
        TreeView tree = (TreeView) list.getControl("treeview");
        tree.queryTreeNodeChildren("100000", "200");
        // Moves Quality from Sales to Store (202) and marks Store as having children.
        sql("UPDATE t_org_structure SET fparentid = 202, flongnumber = 'Acme!ST!Q01' WHERE fid = 3");
        sql("UPDATE t_org_structure SET fisleaf = '0' WHERE fid = 4");
        list.invokeOperation("refresh");
        // Store is expanded first, so 201 is drawn under 202. Expanding Sales afterwards must not
        // remove 201 or move it back.
        tree.queryTreeNodeChildren("100000", "202");
        tree.queryTreeNodeChildren("100000", "200");
        assertTrue(tree.getNodes().containsKey("201"));
        assertEquals("202", tree.getNodes().get("201").getParentid());
    }

    @Test
    void theTreesSearchBoxListsTheFoundDepartmentsUsersAndThePanelSearchRuns() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (9, 'u9', 'nobody', '1', '1')");
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (90, 9, 1)");
        // The search for Sales below finds that department and lists its users, 7 and 8.
        ListView list = Forms.openList("bos_user", null);
        ((kd.bos.form.control.Search) list.getControl("searchap")).search("Sales");
        assertEquals(List.of(7L, 8L), ids(list));

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Console output is captured into a buffer. The check only requires that no line reports
        // "error:".
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true));
        console.run("list bos_user");
        // Runs the filter panel's search for number u7.
        console.run("search filtercontainerap {\"number\":[\"u7\"]}");
        assertFalse(out.toString().contains("error:"), out.toString());
    }

    @Test
    void theTreeListSharesToTheYzjCloudAndSyncsToWeComAndWeLink() {
        ImServer im = (ImServer) Services.get("ImServer");
        im.open("wxqyh");
        ListView list = Forms.openList("bos_user", null);
        // With the wxqyh app open, the sync sends both fixture users, and the last message names
        // that app.
        list.itemClick("toolbarap", "bar_synwxqyh");
        assertEquals(2, im.users("wxqyh").size());
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).contains("企业微信"));
        // WeLink has no app opened: nothing is synced and no success is shown
        list.itemClick("toolbarap", "bar_synwelink");
        // The welink app was never opened, so nothing is synced to it.
        assertTrue(im.users("welink").isEmpty());

        ((YzjServer) Services.get("YzjServer")).connect("eid1", "Acme", 3);
        // Users 7 and 8 are selected, but only 7 has an openId, so the share URL carries open7
        // alone. The port part of the URL matches any digits.
        list.select(7L, 8L);
        list.itemClick("toolbarap", "bar_share");
        assertTrue(list.getActions().get(list.getActions().size() - 1).matches("openUrl http://127\\.0\\.0\\.1:\\d+/im/xiaoxi/\\?eid=eid1&openIds=open7"),
                list.getActions().toString());
    }

    @Test
    void theF7ListTakesTheCustomFilterAndTheControllerKeepsPartnersFromOtherUsers() {
        // Makes user 8 a partner: it gets a second user-type row of type 2, its fixture row 80 is
        // also switched to 2, and fusertype is set to '2'.
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (81, 8, 2)");
        sql("UPDATE t_sec_usertypes SET fbasedataid = 2 WHERE fpkid = 80");
        sql("UPDATE t_sec_user SET fusertype = '2' WHERE fid = 8");
        ListShowParameter f7 = new ListShowParameter();
        f7.setFormId("bos_user_f7");
        f7.setLookUp(true);
        // The custom filter is a serialised QFilter on number = u7, so only user 7 is listed.
        f7.setCustomParam("custom_filter", SerializationUtils.toJsonString(new QFilter("number", "=", "u7")));
        assertEquals(List.of(7L), ids(Forms.openList(f7, null)));

        // a user who is no administrator and may not see partners sees internal users only
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (20, 'clerk', 'clerk', '1', '1')");
        // Registers a view permission item for bos_bizpartneruser; the same id links the entity
        // row to the item. The request user then becomes 20, who has neither administrator rights
        // nor that permission.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('pi1', 'bos_bizpartneruser', 'PermItem', 0, '47150e89000000ac')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'view', 'View')");
        kd.bos.context.RequestContext.get().setUserId("20");
        ListView list = Forms.openList("bos_user", null);
        assertFalse(ids(list).contains(8L));
        assertTrue(ids(list).contains(7L));
    }

    @Test
    void theImportDropsRowsOfUserTypesThatAreNotInternal() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each pair holds a number and a user-type number; null gives an empty list of user types.
        for (String[] r : new String[][] {{"u33", null}, {"u30", "1"}, {"u31", "2"}, {"u32", "6"}}) {
            Map<String, Object> row = new HashMap<>();
            row.put("number", r[0]);
            row.put("name", r[0]);
            row.put("usertypes", r[1] == null ? List.of() : List.of(Map.of("number", r[1])));
            rows.add(row);
        }
        // Imports the four rows as new users and keeps the first result map.
        Map<String, Object> result = Imports.run("bos_user", "new", rows).get(0);
        // u31 and u32 dropped by the import plugin; u33 (an empty list of user types) saved as user type 1
        assertEquals(2, ((List<?>) result.get("logs")).size(), result.toString());
        // u30 saved with its user type, which the save validator turned into its user-type text
        assertEquals(1L, count("SELECT COUNT(*) FROM t_sec_user u JOIN t_sec_usertypes t ON t.fid = u.fid"
                + " WHERE u.fnumber = 'u30' AND u.fusertype = '1' AND t.fbasedataid = 1"));
        // u33 came in with no user types and was stored with type 1, both in the row and in its
        // user-type entry.
        assertEquals(1L, count("SELECT COUNT(*) FROM t_sec_user u JOIN t_sec_usertypes t ON t.fid = u.fid"
                + " WHERE u.fnumber = 'u33' AND u.fusertype = '1' AND t.fbasedataid = 1"));
        // Only u30 and u33 were saved; u31 and u32 left no rows.
        assertEquals(2L, count("SELECT COUNT(*) FROM t_sec_user WHERE fnumber LIKE 'u3%'"));
    }

    @Test
    void theDingTalkSyncReportsItsProgressOnTheProgressForm() {
        ImServer im = (ImServer) Services.get("ImServer");
        // With the dingtalk app open, the task runs synchronously here and syncs both fixture
        // users.
        im.open("dingtalk");
        new SynDingTalkTask().run();
        assertEquals(2, im.users("dingtalk").size());
        AbstractFormView progress = Forms.open("bos_user_syn_third_app", null, null);
        ProgressBar bar = (ProgressBar) progress.getControl("progressbarap");
        // A progress form opened after the run still reports 100 and is not started, so the
        // finished state outlives the task.
        assertEquals(100, bar.poll());
        assertFalse(bar.isStarted());
    }

    @Test
    void theDingTalkSyncReportsARefusedConnectionOnTheProgressForm() throws Exception {
        int port;
        // Binds port 0 to get a free port and closes it at once, so a connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Points the task at the closed port through a system property.
        System.setProperty("dingtalk.server.url", "http://127.0.0.1:" + port + "/dingtalk");
        try {
            new SynDingTalkTask().run();
        } finally {
            // Cleared in finally so that later tests use the default URL even if run throws.
            System.clearProperty("dingtalk.server.url");
        }
        AbstractFormView progress = Forms.open("bos_user_syn_third_app", null, null);
        ProgressBar bar = (ProgressBar) progress.getControl("progressbarap");
        assertEquals(0, bar.poll());
        assertFalse(bar.isStarted());
        // The progress stays at 0, and the label shows the ConnectException text.
        assertTrue(((Label) progress.getControl("syn_dingtalk_labelap")).getText().contains("ConnectException"));
    }
}
