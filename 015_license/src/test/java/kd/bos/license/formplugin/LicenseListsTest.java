/*
 * Drives the licence lists end to end against the test database. Before each test the host is
 * reset and seeded with licence group 401 (number PRO_FIN) and user 10. Each test inserts the rows
 * it needs straight into the tables, then opens a list through Forms and works it through toolbar
 * clicks, tree clicks, confirm answers, imports or the console. It checks what the list shows and
 * the table row counts that follow. Tests that go through permission checks call administrator
 * before opening their list, and those that need stock apply a licence through
 * licenceFromBehindTheDownload.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Console;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.license.LicenseUpdateService;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.ListView;

class LicenseListsTest {

    /**
     * Every fixture row and update in this class goes through here, always on the base route.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * Reads the first column of the first row as a long and gives 0 when the query returns no row,
     * so COUNT(*) results can be compared directly.
     */
    private static long count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * One enabled user spans three tables (main, user name, localized name); the other fields come
     * from the id, e.g. id 10 gives name10, phone 138000010 and pkid u10.
     */
    private static void user(long id, String number) {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, femail, fenable, fuid, fgender) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                id, number, "name" + id, "1380000" + id, number + "@example.com", "1", "0", "1");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", id, number);
        sql("INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES (?, ?, ?, ?)", "u" + id, id, "zh_CN", "name" + id);
    }

    /** A licence for 20 users of PRO_FIN, 5 assigned, applied from just behind its download. */
    private static void licenceFromBehindTheDownload() throws Exception {
        Map<String, Object> content = new HashMap<>();
        content.put("productInstanceID", "PI-1");
        // The module details are a JSON array held as a string, not a nested structure.
        content.put("moduleDetails", "[{\"moduleName\":\"PRO_FIN\"}]");
        content.put("createDate", "2026-01-01 00:00:00");
        content.put("expireDate", "2027-01-01 00:00:00");
        content.put("productVersion", "4.0");
        content.put("softwareName", "kingdee eas nextcloud");
        content.put("industry", "Standard");
        Map<String, Set<String>> modules = new HashMap<>();
        // Ties PRO_FIN to the module fi; tests that check the app insert a t_meta_bizapp row
        // numbered fi before applying the licence.
        modules.put("PRO_FIN", new HashSet<>(Collections.singletonList("fi")));
        // All maps are keyed by group number: id 401, total 20, assigned 5, so 20 - 5 = 15 remain,
        // which the details test asserts.
        new LicenseUpdateService(new HashMap<>()).saveOrUpdateLicInfo(Collections.singletonList(content),
                Collections.singletonMap("PRO_FIN", 401L), Collections.singletonMap("PRO_FIN", 20),
                Collections.singletonMap("PRO_FIN", 5), modules);
    }

    /** User 1 a super administrator, and the list's form known to the permission service (design-time metadata). */
    private static void administrator() {
        // The scheme, its entry and the admin row share id 1 and admin type 1; the admin row links
        // user 1 through fuserid.
        sql("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (1, 1, '10', 1)");
        user(1L, "admin");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES (?, ?, ?, ?)",
                "lic_userlicensegroup", "lic_userlicensegroup", "licence groups", "83bfebc8000037ac");
    }

    @BeforeEach
    void reset() {
        Host.reset();
        // Group 401 with type 1; the licence helper resolves PRO_FIN to this id and the tree uses
        // "401" as its node id.
        sql("INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (?, ?, ?, ?)", 401L, "PRO_FIN", "fin", "1");
        sql("INSERT INTO t_lic_group_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, ?, ?)", "g401", 401L, "zh_CN", "fin");
        user(10L, "u10");
    }

    @Test
    void theGroupTreeIsEmptyWithoutALicenceAndTheUsersAreExported() throws Exception {
        user(20L, "u20");
        // users 1, 2, 3 and 10 are never uploaded: only user 20 is queued for the cloud
        sql("INSERT INTO t_lic_userlicensegroupdif (fid, fuserid, fuid) VALUES (?, ?, ?)", 1L, 10L, 0L);
        sql("INSERT INTO t_lic_userlicensegroupdif (fid, fuserid, fuid) VALUES (?, ?, ?)", 2L, 20L, 0L);
        // No licence exists yet, so the group tree has nothing bought to show.
        ListView list = Forms.openList("lic_userlicensegroup", null);
        TreeView tree = list.getControl("treeview");
        // The root node is present even when it has no children.
        assertEquals(UserLiscenseListModel.ROOTNODEID, list.getTreeListView().getTreeModel().getRoot().getId());
        List<?> groups = list.getTreeListView().getTreeModel().getRoot().getChildren();
        assertTrue(groups == null || groups.isEmpty(), "no bought group: " + tree.describe());

        list.itemClick("toolbarap", "exportuserlicense");
        // The export leaves an action of the form "download <url>&a=t"; cutting the prefix and the
        // trailing "&a=t" leaves the cache key, e.g. "download X&a=t" gives X.
        String action = list.getActions().stream().filter(a -> a.startsWith("download ")).findFirst().get();
        String url = action.substring("download ".length(), action.length() - "&a=t".length());
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based: 1 means the title row 0 plus one data row.
            assertEquals(1, sheet.getLastRowNum(), "a title row and the one queued user");
            // Column 0 holds the user number, here u20.
            assertEquals("u20", sheet.getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void theLicenceDetailsListTheGroupsOfALicenceAppliedFromBehindTheDownload() throws Exception {
        assertTrue(Forms.openList("lic_license", null).getRows().isEmpty(), "no licence, no row");

        // Lets the licence's module fi resolve to app APP-FI, which the detail entry shows after
        // the row click.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, ftype) VALUES (?, ?, ?)", "APP-FI", "fi", "0");
        licenceFromBehindTheDownload();
        ListView list = Forms.openList("lic_license", null);
        assertEquals(1, list.getRows().size());
        DynamicObject row = list.getRows().get(0);
        assertEquals("PRO_FIN", row.getString("groupnumber"));
        // The remaining count is read as a string: 20 total minus 5 assigned.
        assertEquals(15, Integer.parseInt(row.getString("remaincountlist")));
        // Clicking the row by group id fills the detail entity and its modulesentry.
        list.rowClick(401L);
        assertEquals("APP-FI", list.getModel().getDataEntity().getDynamicObjectCollection("modulesentry").get(0).getString("app"));
        // Returns true while PRO_FIN has stock left.
        assertTrue(UserLicenseGroupUtil.checkLicenseNumber(Collections.singletonMap("number", "PRO_FIN")), "15 left");
    }

    @Test
    void theLicenceDetailsListPrintsTheColumnsItsPluginAddsWithTheCountsOfItsProvider() {
        // Licence 77 is written directly, with a detail of 12 total, 3 assigned and 9 remaining,
        // bypassing the update service.
        sql("INSERT INTO t_lic_license (fid, fsoftwarename, ftype, fproductversion) VALUES (77, 'erp suite', '1', '4.0')");
        sql("INSERT INTO t_lic_licensedetail (fentryid, fid, fseq, fgroupid, ftotalcount, fassignedcount, fremaincount) VALUES (1, 77, 1, 401, 12, 3, 9)");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The console prints each row as JSON; the assertion matches the exact text and key order,
        // with the group name taken from the plugin's provider rather than the fname inserted in
        // reset.
        new Console(new PrintStream(out, true, StandardCharsets.UTF_8)).run("list lic_license");
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("\"groupnumber\":\"PRO_FIN\",\"groupname\":\"财务+供应链+制造分组\",\"grouptype\":\"1\","
                + "\"totalcountlist\":12,\"assignedcountlist\":\"3\",\"remaincountlist\":\"9\",\"licensetype\":\"1\"}"), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void theUsersWithGroupsAreListedWithTheGroupsOfTheClickedOne() {
        // User 11 gets no group, so only user 10 is expected as a row.
        user(11L, "u11");
        // Sync status 2 is expected unchanged on the clicked user's entry.
        sql("INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) VALUES (?, ?, ?, ?)", 1L, 10L, 401L, "2");
        ListView list = Forms.openList("lic_userlicrel", null);
        assertEquals(1, list.getRows().size(), "user 11 has no group");
        // Rows in this list are keyed by user id.
        list.rowClick(10L);
        List<DynamicObject> groups = list.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(1, groups.size());
        // The licgroup reference resolves to group 401.
        assertEquals(401L, groups.get(0).getDynamicObject("licgroup").getPkValue());
        assertEquals("2", groups.get(0).getString("syncstatus"));
    }

    @Test
    void aUsersGroupsStayWhenTheDeleteIsCancelledAndGoWhenItIsConfirmed() {
        sql("INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) VALUES (?, ?, ?, ?)", 1L, 10L, 401L, "1");
        ListView list = Forms.openList("lic_userlicrel", null);
        // Selecting user 10 makes the delete apply to that user's group rows.
        list.select(10L);
        list.itemClick("toolbarap", "btn_del");
        AbstractFormView.answerConfirm(MessageBoxResult.Cancel);
        // A cancelled confirm leaves the row; the messages only feed the failure text.
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroup WHERE fuserid = 10"), list.getMessages().toString());
        // The delete is clicked again and this time confirmed, removing the user's only row.
        list.itemClick("toolbarap", "btn_del");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_userlicensegroup WHERE fuserid = 10"));
    }

    @Test
    void anOverridingImportSavesTheRowAndQueuesTheUser() {
        // One row whose user and group are referenced by number; the anonymous TypeReference keeps
        // the generic list type for fastjson.
        List<Map<String, Object>> rows = JSON.parseObject("[{\"user\":{\"number\":\"u10\"},\"group\":{\"number\":\"PRO_FIN\"}}]",
                new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() { });
        // Each result map reports per row whether it was imported.
        List<Map<String, Object>> result = Imports.run("lic_userlicensegroup", "override", rows);
        assertEquals(Boolean.TRUE, result.get(0).get("imported"));
        // assigned and not yet uploaded ('2'): clearing the user's groups keeps it
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroup WHERE fuserid = ? AND fgroupid = ? AND fsyncstatus = '2'", 10L, 401L));
        // Saving the row also queues user 10 in the difference table.
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroupdif WHERE fuserid = ?", 10L));
        // a row for a user already in the group is left out of a new import
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");
        // The row is the one just imported, so user 10 already holds 401 and importData answers
        // ["-1"].
        assertEquals(Collections.singletonList("-1"), new UserLicenseGroupImportPlugin().importData(rows.get(0), option, new java.util.ArrayList<>()));
    }

    @Test
    void anAdministratorIsRefusedAnAssignWithoutStockAndAssignsWithinIt() throws Exception {
        administrator();
        ListView list = Forms.openList("lic_userlicensegroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, "401");
        list.itemClick("toolbarap", "btnaddnew");
        // The add is refused with a message and no picker opens.
        assertTrue(list.getMessages().toString().contains("已经超过当前分组的最大许可数量"), list.getMessages().toString());
        assertTrue(list.getShownForms().isEmpty());

        sql("INSERT INTO t_meta_bizapp (fid, fnumber, ftype) VALUES (?, ?, ?)", "APP-FI", "fi", "0");
        licenceFromBehindTheDownload();
        // the group's total as the licence read caches it (the read itself is refused)
        kd.bos.license.service.cache.LicenseCacheMrg.putCache(kd.bos.license.service.cache.LicenseCacheMrg.getType4LicenseDetail(), "401", "20");
        // the base-service parameters and the staff user type the user picker reads
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES (?, ?, ?, ?, ?)", "p1", "83bfebc8000037ac", 100000L, 0L, "{}");
        // The user picker needs a staff user type; the update below gives it to every user, 1 and
        // 10 alike.
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname, fcategory, fenable, fisvisible) VALUES (1, '1', 'Staff', '1', '1', '1')");
        sql("UPDATE t_sec_user SET fusertype = '1'");
        // With the licence applied and the cache holding 20, the same click now opens the user
        // picker.
        list.itemClick("toolbarap", "btnaddnew");
        assertEquals(1, list.getShownForms().size(), list.getMessages().toString());
        ListView users = (ListView) list.getShownForms().get(0);
        users.select(10L);
        // Confirming the picker assigns user 10 to the focused group 401.
        users.click("btnok");
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroup WHERE fuserid = ? AND fgroupid = ?", 10L, 401L));
        // The assignment also queues the user for upload.
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroupdif WHERE fuserid = ?", 10L));
    }

    @Test
    void anAdministratorDeletesTheSelectedAssignmentAndQueuesTheUser() {
        administrator();
        sql("INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) VALUES (?, ?, ?, ?)", 1L, 10L, 401L, "2");
        ListView list = Forms.openList("lic_userlicensegroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, "401");
        // Rows in the group list are keyed by assignment id, here 1, not by user id.
        list.select(1L);
        list.itemClick("toolbarap", "btndelete");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getMessages().toString().contains("删除成功"), list.getMessages().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_userlicensegroup"));
        // A delete also queues the user, just as an assignment does.
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_userlicensegroupdif WHERE fuserid = ?", 10L));
    }

    @Test
    void aDeleteWithTheRootFocusedRefreshesTheTree() {
        administrator();
        sql("INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) VALUES (?, ?, ?, ?)", 1L, 10L, 401L, "2");
        ListView list = Forms.openList("lic_userlicensegroup", null);
        TreeView tree = list.getControl("treeview");
        // Focus the root by its own id, so no single group is selected.
        tree.treeNodeClick(null, list.getTreeListView().getTreeModel().getRoot().getId());
        list.select(1L);
        list.itemClick("toolbarap", "btndelete");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_userlicensegroup"));
        // After the delete the focus stays on the root.
        assertEquals(UserLiscenseListModel.ROOTNODEID, tree.getTreeState().getFocusNodeId());
    }

    @Test
    void theGroupListStartsASyncWithItsProgress() {
        administrator();
        ListView list = Forms.openList("lic_userlicensegroup", null);
        // The sync opens the progress form first and writes one start entry to the registration
        // log.
        list.itemClick("toolbarap", "btnreguser");
        assertEquals("lic_syncprogress", list.getShownForms().get(0).getDef().id);
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_reguserlog WHERE fopdescription = ?", "开始同步注册用户"));
    }

    @Test
    void theUserListStartsASyncWithItsProgress() {
        administrator();
        ListView list = Forms.openList("lic_userlicrel", null);
        // The user list's sync button leads to the same progress form and the same log entry.
        list.itemClick("toolbarap", "btn_sync");
        assertEquals("lic_syncprogress", list.getShownForms().get(0).getDef().id);
        assertEquals(1, count("SELECT COUNT(*) FROM t_lic_reguserlog WHERE fopdescription = ?", "开始同步注册用户"));
    }

    @Test
    void withLegalPersonAssignTheAdministratorPicksAmongAllCompanies() throws Exception {
        administrator();
        licenceFromBehindTheDownload();
        // Turns on assignment by legal person through the base-service parameter data.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES (?, ?, ?, ?, ?)",
                "p1", "83bfebc8000037ac", 100000L, 0L, "{\"legal_person_assign\":true}");
        // a legal-person company: its org pattern is of type 1
        sql("INSERT INTO t_org_pattern (fid, fnumber, fpatterntype) VALUES (1, 'company', '1')");
        // A default view schema of tree type 15 for the company lookup.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (15, '15', 'Business units', '15', 15, '1')");
        kd.bos.org.model.OrgParam root = new kd.bos.org.model.OrgParam();
        root.setId(100000L);
        root.setNumber("Acme");
        root.setName("Acme");
        root.setOrgPatternId(1L);
        // Adds org 100000 as a root with pattern 1, so it counts as a legal-person company.
        kd.bos.service.ServiceFactory.getService(kd.bos.org.api.IOrgService.class).addRoot(root);
        ListView list = Forms.openList("lic_userlicensegroup", null);
        ComboEdit companies = list.getControl("legalperson");
        // Item 0 stands for all companies and comes before the company's own id.
        assertEquals("0", companies.getComboItems().get(0).getValue());
        assertEquals("100000", companies.getComboItems().get(1).getValue());
        // The list opens on all companies.
        assertEquals("0", list.getModel().getValue("legalperson"));
        TreeView tree = list.getControl("treeview");
        // With all companies the tree holds its fixed root node.
        assertTrue(tree.getNodes().containsKey("8609760E-EF83-4775-A9FF-CCDEC7C0B689"));
        // the company, then all again: the bought group is added under the root after the root is sent, and shows
        list.getModel().setValue("legalperson", "100000");
        // Choosing the company hides group 401.
        assertFalse(tree.getNodes().containsKey("401"), tree.describe());
        list.getModel().setValue("legalperson", "0");
        assertTrue(tree.getNodes().containsKey("401"), tree.describe());
    }

    @Test
    void aNewImportChecksTheImportersUsersAndThenTheStock() {
        // The importer is user 1, checked against the users it may assign.
        administrator();
        List<Map<String, Object>> rows = JSON.parseObject("[{\"user\":{\"number\":\"u10\"},\"group\":{\"number\":\"PRO_FIN\"}}]",
                new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() { });
        List<Map<String, Object>> result = Imports.run("lic_userlicensegroup", "new", rows);
        assertEquals(Boolean.FALSE, result.get(0).get("imported"));
        // The user check passes, and the row fails on stock, with PRO_FIN's shortage as its only
        // log.
        assertEquals("[PRO_FIN许可分组个数不足]", result.get(0).get("logs").toString());
        // A refused row leaves the table empty.
        assertEquals(0, count("SELECT COUNT(*) FROM t_lic_userlicensegroup"));
    }
}
