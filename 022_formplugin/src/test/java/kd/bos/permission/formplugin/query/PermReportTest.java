/*
 * Checks the permission reports through the test host. Each test opens a report form, sets its
 * filter fields, runs the query by clicking the filter panel, and compares the list rows. The seed
 * builds one user's grants in both the newer and the source 3 storage forms. search and rows turn
 * a result into sorted text lines, so assertions do not depend on report order. Tests add their
 * own rows on top of the seed for extra apps, a second dimension or the single business role
 * parameter.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.report.ReportList;

/**
 * The permission reports, opened and searched as the console does: user 1001 at org 200 holds role r1 (View) with
 * sub-orgs, a direct grant of Edit, a disabled Edit, and business role 50 (its common role r1, its own Edit, its
 * disabled View; the older model's copies of them on the user, source 3, for the older user report).
 */
class PermReportTest {
    /**
     * Permission item ids used throughout the seed. The newer user report and the business role
     * report show them raw in permitemid. The older user report and the role report show the item
     * names View and Edit instead.
     */
    private static final String VIEW = "47150e89000000ac";
    private static final String EDIT = "4715a0df000000ac";

    @BeforeEach
    void seed() {
        Host.reset();
        // The context is copied, set to user 1001 at org 200, and made the default. Reports opened
        // without a user filter therefore report on user 1001.
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("1001");
        ctx.setOrgId(200L);
        RequestContext.setDefault(ctx);
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (1001, 'u1', 'Zhang', '1', '1'), (1, 'admin', 'Admin', '1', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1001, 'zhang'), (1, 'admin')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'EAST', 'East')");
        sql("INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o1', 200, 'zh_CN', 'East')");
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
        sql("INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct1l', 'ct1', 'zh_CN', 'Org')");
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'cloud1', 'Cloud one')");
        sql("INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1l', 'c1', 'zh_CN', 'Cloud one')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app1', 'app1num', 'App one', 'c1')");
        sql("INSERT INTO t_meta_appruntime_l (fpkid, fid, fappid, flocaleid, fname) VALUES ('ar1', 'app1', 'app1num', 'zh_CN', 'App one')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_user', 'bos_user', 'Users'), ('bos_org', 'bos_org', 'Org')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'view', 'View'), (?, 'edit', 'Edit')", VIEW, EDIT);
        sql("INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('pi1', ?, 'zh_CN', 'View'), ('pi2', ?, 'zh_CN', 'Edit')", VIEW, EDIT);
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('r1l', 'r1', 'zh_CN', 'Viewer')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES ('rp1', 'r1', 'bos_org')");
        // Role r1 grants View on bos_user in app1 through this one detail row.
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd1', 'rp1', 'app1', 'bos_user', ?)", VIEW);
        // fisincludesuborg '1' on this source 2 row is what the user report shows as 是 on the
        // common role row.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource) VALUES ('ur1', 1001, 'r1', 200, 'bos_org', '1', '2')");
        sql("INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('up1', 1001, 200, 'DIM_ORG')");
        // Source 1 marks the direct grant of Edit.
        sql("INSERT INTO t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid, fpermitemid, fsource) VALUES ('7001', 'up1', 'app1', 'bos_user', ?, '1')", EDIT);
        // The disabled Edit carries source 2.
        sql("INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid, fsource) VALUES ('dp1', 1001, 200, 'bos_org', 'app1', 'bos_user', ?, '2')", EDIT);
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (50, 'br1', 'Clerk')");
        sql("INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('b1l', 50, 'zh_CN', 'Clerk')");
        sql("INSERT INTO t_perm_bizroleorg (fentryid, fid, forgid, fisincludesuborg, fdimtype) VALUES (51, 50, 200, '0', 'bos_org')");
        sql("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid, fenable) VALUES (52, 50, 'r1', '1')");
        // Business role 50 holds its own Edit here and its disabled View on the next line, both in
        // app1 on bos_user.
        sql("INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (53, 50, 'app1', 'bos_user', ?)", EDIT);
        sql("INSERT INTO t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (54, 50, 'app1', 'bos_user', ?)", VIEW);
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (55, 1001, 50)");
        // the older model's copies of the business role's grants on the user (source 3)
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource, fbizroleid) VALUES ('ur2', 1001, 'r1', 200, 'bos_org', '0', '3', 50)");
        sql("INSERT INTO t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid, fpermitemid, fsource, fbizroleid) VALUES ('7002', 'up1', 'app1', 'bos_user', ?, '3', 50)", EDIT);
        sql("INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid, fsource, fbizroleid) VALUES ('dp2', 1001, 200, 'bos_org', 'app1', 'bos_user', ?, '3', 50)", VIEW);
    }

    private static void sql(String statement, Object... params) {
        // Binds params to the statement's ? marks in order. Calls without params bind none.
        DB.execute(DBRoute.base, statement, params);
    }

    private static List<Map<String, Object>> search(AbstractFormView report) {
        // Clicking the filter panel runs the query. The rows are read from the list afterwards, so
        // each call reflects the current filter values.
        report.click("reportfilterap");
        return ((ReportList) report.getControl("reportlistap")).getRows();
    }

    /** Each row as "value|value|…" of the given columns, sorted. */
    private static List<String> rows(List<Map<String, Object>> rows, String... columns) {
        // For example, row {number=viewer, name=Viewer} with columns number and name gives
        // viewer|Viewer, and a missing column appends the text null. Lines are then sorted as
        // strings, which sets the order of every expected list.
        return rows.stream().map(r -> {
            StringBuilder sb = new StringBuilder();
            for (String c : columns) {
                sb.append(sb.length() == 0 ? "" : "|").append(r.get(c));
            }
            return sb.toString();
        }).sorted().collect(Collectors.toList());
    }

    @Test
    void theRoleReportListsTheRolesPermissionsWithAppAndCloud() {
        AbstractFormView report = Forms.open("role_perm_report", null, null);
        report.getModel().setValue("selectrole", new Object[] {"r1"});

        // Role r1 has one detail row, View on bos_user in app1 under cloud c1, so exactly one line
        // is expected.
        assertEquals(List.of("viewer|Viewer|Cloud one|App one|bos_user|View"),
                rows(search(report), "number", "name", "bizcloud", "bizapp", "entitytype", "permitem"));
        // every column but the entity type and the permission item can be sorted
        assertEquals(List.of("number", "name", "bizapp", "bizcloud"), ((ReportList) report.getControl("reportlistap")).getColumns()
                .stream().filter(c -> c.isSort()).map(c -> c.getColumnName()).collect(Collectors.toList()));
        // opening the report is logged
        assertEquals(1L, (long) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_host_applog WHERE fbizobjid = 'role_perm_report'", null, rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void theRoleReportIsSortedAndFilteredByAColumnTheUserChooses() {
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app2', 'app2num', 'App two', 'c1')");
        sql("INSERT INTO t_meta_appruntime_l (fpkid, fid, fappid, flocaleid, fname) VALUES ('ar2', 'app2', 'app2num', 'zh_CN', 'App two')");
        // A second detail row in app2 gives r1 two rows that differ only in their app.
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd2', 'rp1', 'app2', 'bos_user', ?)", VIEW);
        AbstractFormView report = Forms.open("role_perm_report", null, null);
        report.getModel().setValue("selectrole", new Object[] {"r1"});
        search(report);
        ReportList list = report.getControl("reportlistap");

        // true gives descending order, as the expected App two before App one shows.
        list.sort("bizapp", true);
        assertEquals(List.of("App two", "App one"), list.getRows().stream().map(r -> r.get("bizapp")).collect(Collectors.toList()));
        // The filter keeps only rows whose bizapp matches, and getRows then returns just those.
        list.filter("bizapp", "App one");
        assertEquals(List.of("App one"), list.getRows().stream().map(r -> r.get("bizapp")).collect(Collectors.toList()));
    }

    @Test
    void theRoleReportsPickersOfferTheAppsOfTheChosenCloudAndTheEntitiesWithPermissionItemsOfTheChosenApp() {
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c2', 'cloud2', 'Cloud two')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app2', 'app2num', 'App two', 'c2')");
        // Ties both seeded entities to app1 so the entity picker can be limited by app.
        sql("UPDATE t_meta_entitydesign SET fbizappid = 'app1'");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid) VALUES ('bos_other', 'bos_other', 'Other', 'app2')");
        // Only bos_user in app1 and bos_other in app2 have function permission rows, and both rows
        // are for View.
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid) VALUES ('fp1', ?, 'app1', 'bos_user'), ('fp2', ?, 'app2', 'bos_other')", VIEW, VIEW);
        sql("INSERT INTO t_host_blacklist (fid, ftype, fvalue) VALUES (1, 'cloud', 'c2')");
        AbstractFormView report = Forms.open("role_perm_report", null, null);
        // a cloud the product hides is not offered
        assertFalse(((BasedataEdit) report.getControl("selectcloud")).select("c2"));
        report.getModel().setValue("selectcloud", new Object[] {"c1"});
        BasedataEdit apps = report.getControl("selectapp");
        BasedataEdit entities = report.getControl("selectentitytype");

        // Only apps of the chosen cloud c1 are offered, so app2 under c2 is refused.
        assertFalse(apps.select("app2"));
        assertTrue(apps.select("app1"));
        // bos_org has no permission items, bos_other is of another app
        assertFalse(entities.select("bos_org"));
        assertFalse(entities.select("bos_other"));
        assertTrue(entities.select("bos_user"));
    }

    @Test
    void theRoleReportRefusesASearchWithoutARole() {
        AbstractFormView report = Forms.open("role_perm_report", null, null);
        report.getModel().setValue("selectapp", new Object[] {"app1"});

        // Without a role the search returns nothing and posts a tip naming the required common
        // role field.
        assertTrue(search(report).isEmpty());
        assertTrue(report.getMessages().contains("tip: 查询条件“通用角色”不能为空。"), report.getMessages().toString());
    }

    @Test
    void theUserReportListsEveryGrantAndDisabledPermissionOfTheCurrentUser() {
        // No user is chosen, so the report runs for the default context user 1001.
        AbstractFormView report = Forms.open("userspermreport", null, null);

        // Six rows are expected: r1's View with sub-orgs, the direct Edit, the disabled Edit, and
        // business role 50's common role View, own Edit and disabled View. The source 3 copies add
        // no rows of their own here.
        assertEquals(List.of(
                "有权|业务角色--“Clerk” 包含的通用角色--“Viewer”|47150e89000000ac|否",
                "有权|业务角色补充权限--”Clerk”|4715a0df000000ac|否",
                "有权|直接授权|4715a0df000000ac|否",
                "有权|通用角色--”Viewer”|47150e89000000ac|是",
                "禁用|业务角色禁用权限--”Clerk”|47150e89000000ac|否",
                "禁用|用户授权--分配通用角色--权限禁用|4715a0df000000ac|否"),
                rows(search(report), "permstatus", "permtype", "permitemid", "includesuborg"));
        assertEquals(List.of("EAST|East|Org|App one|Cloud one"),
                rows(search(report), "dimtypenum", "dimtypename", "dimtype", "app", "cloud").stream().distinct().collect(Collectors.toList()));

        // only the disabled ones
        report.getModel().setValue("selectpermstatus", "2");
        assertEquals(List.of("禁用|47150e89000000ac", "禁用|4715a0df000000ac"), rows(search(report), "permstatus", "permitemid"));
    }

    @Test
    void theUserReportByAnotherDimensionListsTheGrantsOnItsObjects() {
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct2', 'DIM_CURRENCY', 'Currency', 'bd_currency')");
        sql("INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct2l', 'ct2', 'zh_CN', 'Currency')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (7, 'CNY', 'Yuan')");
        // a direct grant is kept under the dimension's number, the others under its entity
        sql("INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('up2', 1001, 7, 'DIM_CURRENCY')");
        sql("INSERT INTO t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid, fpermitemid, fsource) VALUES ('7003', 'up2', 'app1', 'bos_user', ?, '1')", VIEW);
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fsource) VALUES ('ur3', 1001, 'r1', 7, 'bd_currency', '2')");
        AbstractFormView report = Forms.open("userspermreport", null, null);
        // With the currency dimension chosen, the org 200 grants drop out and only the rows on
        // currency 7 remain.
        report.getModel().setValue("selectdimtype", "bd_currency");

        // Both rows are joined to currency 7 as CNY and Yuan, with the dimension named Currency.
        assertEquals(List.of("直接授权|CNY|Yuan|Currency", "通用角色--”Viewer”|CNY|Yuan|Currency"),
                rows(search(report), "permtype", "dimtypenum", "dimtypename", "dimtype"));
    }

    @Test
    void aClearedDimensionTypeQueriesTheUserReportByOrganization() {
        AbstractFormView report = Forms.open("userspermreport", null, null);
        // Clearing the dimension type keeps the orgs field visible and queries by the org
        // dimension.
        report.getModel().setValue("selectdimtype", null);

        assertFalse(report.getHidden().contains("orgs"), report.getHidden().toString());
        assertEquals(List.of("EAST|East|Org"),
                rows(search(report), "dimtypenum", "dimtypename", "dimtype").stream().distinct().collect(Collectors.toList()));
    }

    @Test
    void theOlderUserReportListsTheGrantsOfEachSource() {
        AbstractFormView report = Forms.open("userspermreport_old", null, null);

        // In this report each business role row comes from the source 3 copies and is named after
        // Clerk: Edit from detail 7002, View through ur2's role r1, and the disabled View from
        // dp2. Disabled rows show - for sub-orgs.
        assertEquals(List.of(
                "有权|业务角色|Clerk|Edit|否",
                "有权|业务角色|Clerk|View|否",
                "有权|直接授权|-|Edit|否",
                "有权|通用角色|Viewer|View|是",
                "禁用|业务角色|Clerk|View|-",
                "禁用|禁用权限|-|Edit|-"),
                rows(search(report), "permstatus", "permtype", "sourcename", "permitem", "includesuborg"));
        // All rows share the user, org, app and cloud, so distinct reduces them to one line.
        assertEquals(List.of("Zhang|u1|EAST|Org|Cloud one|App one"),
                rows(search(report), "user", "worknumber", "dimtypenum", "dimtype", "cloud", "app").stream().distinct().collect(Collectors.toList()));

        // its status 3: only the disabled ones
        report.getModel().setValue("selectpermstatus", "3");
        assertEquals(List.of("禁用|Edit", "禁用|View"), rows(search(report), "permstatus", "permitem"));
    }

    @Test
    void theOlderUserReportByAnotherDimensionShowsTheObjectOfACommonRole() {
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct2', 'DIM_CURRENCY', 'Currency', 'bd_currency')");
        sql("INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct2l', 'ct2', 'zh_CN', 'Currency')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (7, 'CNY', 'Yuan')");
        // the role's object is an item class: its entity is the row's dimension type
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fsource) VALUES ('ur3', 1001, 'r1', 7, 'bd_currency', '2')");
        sql("INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid, fsource) VALUES ('dp3', 1001, 7, 'bd_currency', 'app1', 'bos_user', ?, '2')", EDIT);
        AbstractFormView report = Forms.open("userspermreport_old", null, null);
        report.getModel().setValue("selectdimtype", "bd_currency");

        // each kind of row joins the currency's number and name (not only the first)
        assertEquals(List.of("禁用权限|-|CNY|Yuan|Currency", "通用角色|Viewer|CNY|Yuan|Currency"),
                rows(search(report), "permtype", "sourcename", "dimtypenum", "dimtypename", "dimtype"));
    }

    @Test
    void theUserReportSkipsASuperUser() {
        AbstractFormView report = Forms.open("userspermreport", null, null);
        // User 1 is the super user from the seed.
        report.getModel().setValue("users", new Object[] {1L});

        assertTrue(search(report).isEmpty());
        // For the super user the report posts a message instead of rows and returns an empty list.
        assertTrue(report.getMessages().contains("message: 该用户为“全功能用户”，拥有全部权限（除“管理员专用功能”之外）。"), report.getMessages().toString());
    }

    @Test
    void theBusinessRoleReportListsItsRolesOwnAndDisabledPermissionsPerOrg() {
        AbstractFormView report = Forms.open("bizrole_perm_report", null, null);
        report.getModel().setValue("selectbizrole", new Object[] {50L});

        // For org 200 the report gives View through common role r1, the disabled View and the own
        // Edit, each with its own type label.
        assertEquals(List.of(
                "200|47150e89000000ac|有权|通用角色——“Viewer”",
                "200|47150e89000000ac|禁用|禁用权限",
                "200|4715a0df000000ac|有权|补充权限"),
                rows(search(report), "orgid", "permitemid", "permstatus", "permtype"));

        // a role none of whose orgs is chosen gives no rows
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (300, 'WEST', 'West')");
        // Org 300 is not among role 50's orgs, which hold only 200, so the search returns nothing.
        report.getModel().setValue("orgs", new Object[] {300L});
        assertTrue(search(report).isEmpty());
    }

    @Test
    void theOlderUserReportInSingleBusinessRoleModeByAnotherDimensionListsTheBusinessRolesRowsOnItsObjects() {
        // This system parameter row sets the isenablesinglebizrole flag that the test runs under.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p', '83bfebc8000037ac', 100000, 0, '{\"isenablesinglebizrole\":\"true\"}')");
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct2', 'DIM_CURRENCY', 'Currency', 'bd_currency')");
        sql("INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct2l', 'ct2', 'zh_CN', 'Currency')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (7, 'CNY', 'Yuan')");
        // business role 50's grant, disabled permission and common role, on the currency
        sql("INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('up3', 1001, 7, 'DIM_CURRENCY')");
        sql("INSERT INTO t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid, fpermitemid, fsource, fbizroleid) VALUES ('7004', 'up3', 'app1', 'bos_user', ?, '3', 50)", EDIT);
        sql("INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid, fsource, fbizroleid) VALUES ('dp4', 1001, 7, 'bd_currency', 'app1', 'bos_user', ?, '3', 50)", EDIT);
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource, fbizroleid) VALUES ('ur4', 1001, 'r1', 7, 'bd_currency', '0', '3', 50)");
        AbstractFormView report = Forms.open("userspermreport_old", null, null);
        report.getModel().setValue("selectdimtype", "bd_currency");

        // Three rows, all named after Clerk on CNY: the Edit grant 7004, the View that common role
        // r1 brings through ur4, and the disabled Edit dp4.
        assertEquals(List.of("有权|Clerk|Edit|CNY|Yuan", "有权|Clerk|View|CNY|Yuan", "禁用|Clerk|Edit|CNY|Yuan"),
                rows(search(report), "permstatus", "sourcename", "permitem", "dimtypenum", "dimtypename"));
    }
}
