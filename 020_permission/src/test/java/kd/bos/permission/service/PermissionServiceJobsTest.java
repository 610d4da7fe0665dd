/*
 * Drives the permission service through role assignment, copying and deleting a user's
 * permissions, disabled permissions, org scopes, super and admin users, create/modify/delete of
 * roles, users and partners, view schemes, privacy statements, field control rules and data
 * filters. Before each test the host is reset, the service is fetched again and a fixed base is
 * seeded: users 1001 and 1002, org 200 under root 100, the app's entity and items, role r1
 * granting view, and a DIM_ORG control type on bos_org. Tests then add rows by SQL and read them
 * back with one(); writes are followed by clearAllCache where a later checkPermission must see
 * them.
 */
package kd.bos.permission.service;

import static kd.bos.permission.service.PermData.APP;
import static kd.bos.permission.service.PermData.ENTITY;
import static kd.bos.permission.service.PermData.ITEM_DELETE;
import static kd.bos.permission.service.PermData.ITEM_VIEW;
import static kd.bos.permission.service.PermData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.User;
import kd.bos.service.ServiceFactory;

/** The permission service's jobs beyond the role check, each through the service the host registers. */
class PermissionServiceJobsTest {
    /**
     * Set anew in each reset, after Host.reset, so no test sees another test's service instance.
     */
    private PermissionService service;

    @BeforeEach
    void reset() {
        Host.reset();
        service = ServiceFactory.getService(PermissionService.class);
        PermData.user(1001L, "zhang");
        PermData.user(1002L, "li");
        PermData.org(100L, "root", 0L);
        PermData.org(200L, "east", 100L);
        PermData.appEntityItems();
        PermData.role("r1", "viewer", ITEM_VIEW);
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_org', 'bos_org', 'Orgs')");
        // The control type links DIM_ORG to bos_org, the dimension every assign call below passes.
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
    }

    private static String one(String query, Object... params) {
        // Returns the first column of the first row as a string, or null when the query returns no
        // row; further rows are ignored.
        return DB.query(DBRoute.base, query, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static Map<String, Map<String, List<String>>> grant(String item) {
        // Builds app → entity → [item], the map shape userDirectAssignPerm and userDisFuncPerm
        // take.
        return Collections.singletonMap(APP, Collections.singletonMap(ENTITY, List.of(item)));
    }

    @Test
    void aCopyGivesTheTargetTheSourcesPermissionsAndADeleteRemovesThem() {
        // User 1001 gets r1 at org 200 without sub-orgs (the false in the second map).
        service.userAssignRole(1001L, "bos_org", Collections.singletonMap(200L, List.of("r1")), Collections.singletonMap(200L, false), true);
        sql("UPDATE t_perm_userrole SET fsource = '2' WHERE fuserid = 1001");
        assertTrue(service.userDirectAssignPerm(1001L, "bos_org", 200L, grant(ITEM_DELETE), true, false));
        // Before the copy user 1002 holds nothing, so the delete check is 0.
        assertEquals(0, service.checkPermission(1002L, 200L, APP, ENTITY, ITEM_DELETE));

        // A disabled view permission for 1001 at org 100, which the copy below must also carry
        // over.
        assertTrue(service.userDisFuncPerm(1001L, "bos_org", List.of(100L), grant(ITEM_VIEW), true));
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (7, 'BR', 'Clerks')");
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 1001, 7)");

        StringBuilder licence = new StringBuilder();
        // Every flag is true; the asserts after it show biz roles, disabled permissions, the role
        // and the direct grant all reach 1002.
        service.copyUserPermission(1001L, 1002L, true, true, true, true, licence);
        // Without clearing, checks for 1002 could answer from entries read before the copy.
        service.clearAllCache();
        assertEquals("7", one("SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = 1002"));
        assertEquals(ITEM_VIEW + "@100", one("SELECT fpermitemid || '@' || forgid FROM t_perm_disfunperm WHERE fuserid = 1002"));

        // View passes at org 200 for 1002: the copied disabled view is at org 100 and does not
        // block org 200 here.
        assertEquals(1, service.checkPermission(1002L, 200L, APP, ENTITY, ITEM_VIEW));
        assertEquals(1, service.checkPermission(1002L, 200L, APP, ENTITY, ITEM_DELETE));

        StringBuilder error = new StringBuilder();
        // The error builder is the assertion message, so a failed delete shows its reason.
        assertTrue(service.deleteUserPermission(List.of(1002L), error), error.toString());
        service.clearAllCache();
        assertEquals(0, service.checkPermission(1002L, 200L, APP, ENTITY, ITEM_VIEW));
        assertEquals(0, service.checkPermission(1002L, 200L, APP, ENTITY, ITEM_DELETE));
        // Deleting 1002's permissions leaves the source user 1001 untouched.
        assertEquals(1, service.checkPermission(1001L, 200L, APP, ENTITY, ITEM_VIEW));
    }

    @Test
    void aDisabledPermissionOverridesTheRole() {
        // The map runs user → orgs, the reverse of userAssignRole's org → roles.
        service.roleAssignUserOrg("r1", "bos_org", Collections.singletonMap(1001L, List.of(200L)), Collections.singletonMap(200L, false), true);
        assertEquals(1, service.checkPermission(1001L, 200L, APP, ENTITY, ITEM_VIEW));

        assertTrue(service.userDisFuncPerm(1001L, "bos_org", List.of(200L), grant(ITEM_VIEW), true));
        service.clearAllCache();
        // With the disabled row at the same org 200, the role's view grant is overridden once the
        // cache is cleared.
        assertEquals(0, service.checkPermission(1001L, 200L, APP, ENTITY, ITEM_VIEW));
    }

    @Test
    void theOrgsWhereARoleIsGivenArePermitted() {
        // This entity row ties ENTITY to the DIM_ORG dimension under the control-type id 'ct1'.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('ct1', ?, 'CtrlType', 20, '{\"dimension\":\"DIM_ORG\"}')", ENTITY);
        service.userAssignRole(1001L, "bos_org", Map.of(100L, List.of("r1"), 200L, List.of("r1")), Map.of(100L, false, 200L, false), true);

        // Compared as sets, so the order of the returned orgs does not matter.
        assertEquals(java.util.Set.of(100L, 200L), new java.util.HashSet<>(service.getAllPermOrgs(1001L, APP, ENTITY, ITEM_VIEW).getHasPermOrgs()));
    }

    @Test
    void superUsersPassEveryCheck() {
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1002)");
        assertTrue(kd.bos.servicehelper.permission.PermissionServiceHelper.isSuperUser(1002L));
        assertFalse(service.isSuperUser(1001L));
        // Super user 1002 passes a delete check with no role or grant at all.
        assertEquals(1, service.checkPermission(1002L, 200L, APP, ENTITY, ITEM_DELETE));

        // an admin: a member of an admin group, in charge of the group's orgs
        sql("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        // With old-style admin switched off ('0'), admin status comes from an enabled scheme (9),
        // a group in it (5), the user's membership and the group's org 200.
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (9, 's1', 'scheme', '1')");
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadminscheme, fadmintype, flongnumber) VALUES (5, 'A', 'Admins', 0, 1, 9, 1, 'A')");
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1001, 5)");
        sql("INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (1, 5, 200)");
        service.clearAllCache();
        assertTrue(service.isAdminUser(1001L));
        assertTrue(service.getAdminChargeOrgs(1001L).contains(200L));
        // 1002 is a super user but not in an admin group, so it is not an admin.
        assertFalse(service.isAdminUser(1002L));
    }

    @Test
    void rolesAreCreatedChangedQueriedAndDeleted() {
        RoleInfo role = new RoleInfo();
        role.setNum("auditor");
        role.setName("Auditor");
        role.setType("1");
        StringBuilder info = new StringBuilder();
        assertTrue(service.newRole(role, info), info.toString());
        // newRole fills the id on the passed RoleInfo, which the later calls rely on.
        assertNotNull(role.getId());
        assertEquals("Auditor", service.getRoleInfos(role.getId()).getName());

        role.setName("Chief auditor");
        assertTrue(service.modifyRole(role, info), info.toString());
        assertEquals("Chief auditor", one("SELECT fname FROM t_perm_role WHERE fid = ?", role.getId()));

        assertTrue(service.deleteRole(role, info), info.toString());
        // After deleteRole no row with that id is left, so one() returns null.
        assertEquals(null, one("SELECT fid FROM t_perm_role WHERE fid = ?", role.getId()));
    }

    @Test
    void usersPartnersAndPartnerUsersAreCreatedModifiedAndDeleted() {
        User user = new User();
        user.setPhone("13600000000");
        user.setName("Zhao");
        user.setUsertype("1");
        StringBuilder error = new StringBuilder();
        assertTrue(service.createUser(user, error), error.toString());
        assertEquals("13600000000", one("SELECT fphone FROM t_sec_user WHERE fid = ?", user.getId()));
        // A created user is stored enabled ('1').
        assertEquals("1", one("SELECT fenable FROM t_sec_user WHERE fid = ?", user.getId()));

        User missing = new User();
        missing.setName("NoPhone");
        // A user without a phone is refused.
        assertFalse(service.createUser(missing, error));

        user.setPhone("13611111111");
        assertTrue(service.modifyUser(user, error));
        assertEquals("13611111111", one("SELECT fphone FROM t_sec_user WHERE fid = ?", user.getId()));

        Bizpartner partner = new Bizpartner();
        partner.setName("Supplier A");
        partner.setType("supplier");
        // A code rule for bd_bizpartner with one 'BP' entry is in place before createBizpartner,
        // which gets only a name and a type.
        sql("INSERT INTO t_cr_coderule (fid, fnumber, fname, fbizobjectid, fenable) VALUES ('cr1', 'CR', 'Partners', 'bd_bizpartner', '1')");
        sql("INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, fformat) VALUES (1, 'cr1', 1, '1', 'BP')");
        assertTrue(service.createBizpartner(partner, error), error.toString());
        assertEquals("Supplier A", one("SELECT fname FROM t_bd_bizpartner WHERE fid = ?", partner.getId()));

        BizpartnerUser partnerUser = new BizpartnerUser();
        // The user and partner ids are passed as strings.
        partnerUser.setUser(String.valueOf(user.getId()));
        partnerUser.setBizpartner(String.valueOf(partner.getId()));
        partnerUser.setUsertype("2");
        partnerUser.setBizpartnertype("supplier");
        assertTrue(service.createBizpartnerUser(partnerUser, error), error.toString());
        assertEquals(String.valueOf(partner.getId()), one("SELECT fbizpartnerid FROM t_sec_bizpartneruser WHERE fuserid = ?", user.getId()));

        // The partner user is deleted before its partner; afterwards both tables are empty.
        assertTrue(service.deleteBizpartnerUser(List.of(partnerUser.getId()), error));
        assertTrue(service.deleteBizpartner(List.of(partner.getId()), error));
        assertEquals(null, one("SELECT fid FROM t_sec_bizpartneruser"));
        assertEquals(null, one("SELECT fid FROM t_bd_bizpartner"));
    }

    @Test
    void viewSchemesAreConfiguredPerAppAndObject() {
        // With no saved config the query returns 15; saving 3 changes it and deleting brings 15
        // back.
        assertEquals(15L, service.queryViewSchemeCfg(APP, ENTITY));
        assertTrue(service.setOrgFuncAndViewScheme(APP, ENTITY, 15L, 3L));
        assertEquals(3L, service.queryViewSchemeCfg(APP, ENTITY));
        assertTrue(service.deleteViewSchemeCfg(APP, ENTITY));
        assertEquals(15L, service.queryViewSchemeCfg(APP, ENTITY));
    }

    @Test
    void thePrivacyStatementIsAskedUntilItsNewestVersionIsAgreed() {
        sql("INSERT INTO t_int_language (fid, fnumber, fname) VALUES (2, 'zh_CN', 'Chinese')");
        // Two published, enabled statements for the same form and locale, versions 1.0 and 2.0.
        sql("INSERT INTO t_perm_privacystmt (fid, fnumber, fname, fversion, flocaleid, fformid, fcontent, fstatus, fenable) "
                + "VALUES (1, 'P1', 'Privacy', '1.0', 2, 'login', 'v1', 'C', '1'), (2, 'P2', 'Privacy', '2.0', 2, 'login', 'v2', 'C', '1')");
        Map<String, String> ask = service.getUserPrivacyStmt("login", "zh_CN", 1001L);
        // The newest version (pkid "2") is asked for while the user has agreed to none.
        assertEquals("2", ask.get("pkid"));
        assertEquals("v2", ask.get("content"));

        sql("INSERT INTO t_perm_userprivacystmt (fid, fuserid, fprivacystmtid, fisagree, fmodifytime) VALUES (1, 1001, 2, '1', CURRENT_TIMESTAMP)");
        // An agreement to statement 2 leaves nothing to ask.
        assertTrue(service.getUserPrivacyStmt("login", "zh_CN", 1001L).isEmpty());
    }

    @Test
    void twoRolesAtOneOrgKeepTheirOwnSubOrgScopeForFieldRules() {
        PermData.role("r2", "editor", ITEM_VIEW);
        // Both roles sit at org 100, r1 with sub-orgs ('1') and r2 without ('0').
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES ('ur1', 1001, 'r1', 100, 'bos_org', '1'), ('ur2', 1001, 'r2', 100, 'bos_org', '0')");
        sql("INSERT INTO t_perm_fieldperm (fid, fnumber, fname, fbizappid, fentitytypeid) VALUES ('fp1', 'fp1', 'contact', ?, ?), ('fp2', 'fp2', 'address', ?, ?)", APP, ENTITY, APP, ENTITY);
        // Mode '10' on number ends up as a field that cannot be read; mode '20' on name as one
        // that cannot be written, as the asserts show.
        sql("INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('d1', 'fp1', ?, ?, 'number', '10'), ('d2', 'fp2', ?, ?, 'name', '20')",
                APP, ENTITY, APP, ENTITY);
        sql("INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) VALUES ('rf1', 'r1', 'fp1', '1'), ('rf2', 'r2', 'fp2', '1')");
        Map<Boolean, kd.bos.permission.api.FieldControlRuleDto> byScope = new java.util.HashMap<>();
        for (kd.bos.permission.api.FieldControlRuleDto dto : service.getFieldControlRules(1001L, APP, ENTITY).getFieldControlRuleDtos()) {
            assertEquals(100L, dto.getMainOrgId());
            // Keyed by scope: two rules with the same scope would overwrite each other and the
            // key-set check would fail.
            byScope.put(dto.isIncludeSubOrg(), dto);
        }
        assertEquals(java.util.Set.of(true, false), byScope.keySet(), "one rule for the org alone, one for it with its sub-orgs");
        assertEquals(java.util.Set.of("number"), byScope.get(true).getFieldControlRule().getCanNotReadFields());
        assertEquals(java.util.Set.of(), byScope.get(true).getFieldControlRule().getCanNotWriteFields());
        // Only the sub-org-including rule lists org 200, the child of org 100.
        assertEquals(List.of(200L), byScope.get(true).getSubOrgId());
        assertEquals(java.util.Set.of(), byScope.get(false).getFieldControlRule().getCanNotReadFields());
        assertEquals(java.util.Set.of("name"), byScope.get(false).getFieldControlRule().getCanNotWriteFields());
    }

    @Test
    void fieldAndDataPermissionsComeFromTheUsersRoles() {
        service.roleAssignUserOrg("r1", "bos_org", Collections.singletonMap(1001L, List.of(100L)), Collections.singletonMap(100L, false), true);
        sql("INSERT INTO t_perm_fieldperm (fid, fnumber, fname, fbizappid, fentitytypeid) VALUES ('fp1', 'fp1', 'contact', ?, ?)", APP, ENTITY);
        sql("INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('d1', 'fp1', ?, ?, 'number', '10'), ('d2', 'fp1', ?, ?, 'name', '20')",
                APP, ENTITY, APP, ENTITY);
        sql("INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) VALUES ('rf1', 'r1', 'fp1', '1')");
        // Through r1 at org 100, fp1 gives number as unreadable (mode '10') and name as unwritable
        // (mode '20').
        assertEquals(java.util.Set.of("number"), service.getFieldControlRule(1001L, 100L, APP, ENTITY).getCanNotReadFields());
        assertEquals(java.util.Set.of("name"), service.getFieldControlRule(1001L, 100L, APP, ENTITY).getCanNotWriteFields());
        // User 1002 has no role, so no rule object is returned, not an empty one.
        assertEquals(null, service.getFieldControlRule(1002L, 100L, APP, ENTITY));

        sql("INSERT INTO t_perm_dataperm (fid, fnumber, fname) VALUES (1, 'dp1', 'only z')");
        // only the rule of the app's entry counts
        sql("INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES (11, 1, 'other', ?, ?), (12, 1, ?, ?, ?)", ENTITY,
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"a-01\"}]}]}", APP, ENTITY,
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"z\"}]}]}");
        sql("INSERT INTO t_perm_roledataperm (fid, froleid, fdatapermid, forgid) VALUES (2, 'r1', 1, 100)");
        sql("INSERT INTO t_perm_testbill (fid, fnumber, forgid) VALUES (1, 'z-01', 100), (2, 'a-01', 100)");
        // Bill 1 "z-01" starts with z and passes the APP entry's rule; bill 2 "a-01" only matches
        // the 'other' app's rule, so it fails.
        kd.bos.orm.query.QFilter filter = service.getDataPermission(1001L, APP, ENTITY);
        assertTrue(filter.test(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(1L, ENTITY)));
        assertFalse(filter.test(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(2L, ENTITY)));
        // Without a role the user gets a null filter, not one that matches everything.
        assertEquals(null, service.getDataPermission(1002L, APP, ENTITY));
        // an old data permission given to the user himself
        PermData.user(1003L, "wang");
        // The data permission is tied to the user directly at org 100, with no role, and yields
        // the same filter results.
        sql("INSERT INTO t_perm_userdataperm (fid, fuserid, forgid, fdimtype, fdatapermid) VALUES (3, 1003, 100, 'bos_org', 1)");
        filter = service.getDataPermission(1003L, APP, ENTITY);
        assertTrue(filter.test(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(1L, ENTITY)));
        assertFalse(filter.test(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(2L, ENTITY)));
    }
}
