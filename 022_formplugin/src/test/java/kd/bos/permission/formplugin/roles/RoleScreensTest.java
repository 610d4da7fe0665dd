/*
 * Tests role groups, the role list's filtering and toolbar items, the role-permission list's entry
 * check and the delete operation, on RoleData's seed plus a root group G0. Group tests save
 * perm_rolegroup forms and read flongnumber back; list tests inspect rows, shown forms or
 * messages; the delete test runs the operation directly through OperationServiceHelper.
 */
package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static kd.bos.permission.formplugin.roles.RoleData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Role groups (RoleGroupEditPlugin), the role list (RoleListPlugin), the role-permission list gate (PermRolepermPlugin) and the old delete plugin (RoleDelOpPlugin). */
class RoleScreensTest {

    @BeforeEach
    void seed() {
        RoleData.seed();
        // Root group g0 with long number G0 is the parent the group tests build under.
        sql("INSERT INTO t_perm_rolegroup (fid, fnumber, fname, flongnumber) VALUES ('g0', 'G0', 'Root', 'G0')");
    }

    @Test
    void aGroupSavedUnderAParentGetsItsLongNumber() {
        AbstractFormView view = Forms.open("perm_rolegroup", null, null);
        view.getModel().setValue("number", "G1");
        view.getModel().setValue("name", "Group one");
        view.getModel().setValue("parent", "g0");

        view.invokeOperation("save");

        // A group's long number is its parent's long number, a dot, then its own number: "G0" +
        // "." + "G1" gives "G0.G1".
        assertEquals("G0.G1", one("SELECT flongnumber FROM t_perm_rolegroup WHERE fnumber = 'G1'"));
    }

    @Test
    void aGroupMovedUnderAnotherParentTakesItsSubgroupsAlong() {
        // Chain g0 > g1 > g2 plus a second root h0 ('0' as parent).
        sql("INSERT INTO t_perm_rolegroup (fid, fnumber, fname, fparentid, flongnumber) VALUES ('g1', 'G1', 'One', 'g0', 'G0.G1'), ('g2', 'G2', 'Two', 'g1', 'G0.G1.G2'), ('h0', 'H0', 'Other root', '0', 'H0')");
        AbstractFormView view = Forms.open("perm_rolegroup", "g1", null);
        view.getModel().setValue("parent", "h0");

        view.invokeOperation("save");

        assertEquals("H0.G1", one("SELECT flongnumber FROM t_perm_rolegroup WHERE fid = 'g1'"));
        // Moving g1 under h0 rewrites g1 to "H0.G1" and its child g2 from "G0.G1.G2" to
        // "H0.G1.G2".
        assertEquals("H0.G1.G2", one("SELECT flongnumber FROM t_perm_rolegroup WHERE fid = 'g2'"));
    }

    @Test
    void theRoleListShowsTheRolesOfTheOrgDimension() {
        // The seed leaves r1 without a dimension; r1 gets DIM_ORG and r2 DIM_X, and only r1 must
        // be listed.
        sql("UPDATE t_perm_role SET fdimtype = 'DIM_ORG' WHERE fid = 'r1'");
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fdimtype) VALUES ('r2', 'other', 'Other', '1', 'DIM_X')");

        ListView list = Forms.openList("perm_role", null);

        assertTrue(list.getMessages().isEmpty(), list.getMessages().toString());
        assertEquals(1, list.getRows().size());
        assertEquals("r1", list.getRows().get(0).getPkValue());
    }

    @Test
    void assigningFromTheListOpensTheSelectedRolesOrgsAndUsers() {
        sql("UPDATE t_perm_role SET fdimtype = 'DIM_ORG' WHERE fid = 'r1'");
        ListView list = Forms.openList("perm_role", null);
        list.select("r1");

        list.itemClick("toolbarap", "bar_org_user");

        AbstractFormView assign = list.getShownForms().get(0);
        assertEquals("perm_roleorguser", assign.getFormShowParameter().getFormId());
        assertEquals("r1", ((DynamicObject) assign.getModel().getValue("role_number")).getPkValue(), list.getMessages().toString());
    }

    @Test
    void theFunctionImportOpensTheImportPageForRolePermissions() {
        ListView list = Forms.openList("perm_role", null);

        list.itemClick("toolbarap", "improlefunperm");

        AbstractFormView page = list.getShownForms().get(0);
        assertEquals("bos_importstart", page.getFormShowParameter().getFormId(), list.getMessages().toString());
        assertEquals("perm_roleperm", page.getFormShowParameter().getCustomParam("BillFormId"));
    }

    @Test
    void disablingARoleInTheListDetachesItFromTheBusinessRoles() {
        sql("UPDATE t_perm_role SET fdimtype = 'DIM_ORG' WHERE fid = 'r1'");
        // r1 is linked to a business role and has a user-role row with source '3'.
        sql("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid, fenable) VALUES (1, 500, 'r1', '1')");
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource) VALUES ('ur1', 1001, 'r1', 200, 'bos_org', '0', '3')");
        ListView list = Forms.openList("perm_role", null);
        list.select("r1");

        // Disabling must set the business-role link to '0' and remove r1's user-role rows.
        list.invokeOperation("disable");

        assertEquals("0", one("SELECT fenable FROM t_perm_bizrolecomrole WHERE froleid = 'r1'"), list.getMessages().toString());
        assertNull(one("SELECT fid FROM t_perm_userrole WHERE froleid = 'r1'"));
    }

    @Test
    void theRolePermissionListRefusesAUserWhoIsNeitherSuperUserNorAdministrator() {
        // In the seed, user 1001 is in neither t_perm_superuser nor t_perm_admin.
        RequestContext.get().setUserId("1001");

        ListView list = Forms.openList("perm_roleperm", null);

        assertTrue(list.getMessages().toString().contains("不是全功能用户"), list.getMessages().toString());
    }

    @Test
    void deletingARoleIgnoresItsOwnPermissionRows() {
        // r1 is disabled first, then deleted while its seeded roleperm rows remain; the result's
        // text is the failure message.
        sql("UPDATE t_perm_role SET fenable = '0' WHERE fid = 'r1'");
        DynamicObject role = BusinessDataServiceHelper.loadSingle("r1", "perm_role");

        OperationResult result = OperationServiceHelper.executeOperate("delete", "perm_role", new DynamicObject[] {role}, null);

        assertTrue(result.isSuccess(), String.valueOf(result));
        assertNull(one("SELECT fid FROM t_perm_role WHERE fid = 'r1'"));
    }
}
