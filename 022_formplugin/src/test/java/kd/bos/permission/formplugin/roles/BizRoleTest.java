package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static kd.bos.permission.formplugin.roles.RoleData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Forms;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.permission.cache.UserBizRoleCache;

/** Business roles: the lists, the edit form, assigning users, a user's business roles and switching the current one. */
class BizRoleTest {

    @BeforeEach
    void seed() {
        RoleData.seed();
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (1, '1', 'Staff'), (2, '2', 'Partner')");
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname, fusertype, fenable) VALUES (500, 'BR1', 'Buyers', ',1,', '1'), (501, 'BR2', 'Partners', ',2,', '1')");
        sql("INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('5001', 500, 'zh_CN', 'Buyers'), ('5011', 501, 'zh_CN', 'Partners')");
        sql("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid, fenable) VALUES (1, 500, 'r1', '1')");
        sql("INSERT INTO t_perm_bizroleorg (fentryid, fid, forgid, fisincludesuborg, fdimtype) VALUES (1, 500, 200, '0', 'bos_org')");
    }

    private static AbstractFormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Forms.open(p, null);
    }

    @Test
    void theBusinessRoleListsShowTheRolesOfTheUsersTypes() {
        ListView busiRoles = Forms.openList("perm_busirole", null);
        ListView bizRoles = Forms.openList("perm_bizrole", null);

        assertEquals(1, busiRoles.getRows().size(), busiRoles.getMessages().toString());
        assertEquals(500L, busiRoles.getRows().get(0).getPkValue());
        assertEquals(1, bizRoles.getRows().size(), bizRoles.getMessages().toString());
    }

    @Test
    void assigningAUserToTheBusinessRoleGivesHimItsCommonRolesPermission() {
        AbstractFormView view = open("perm_bizroleassignuser", "id", 500L, "FromList", "true");
        view.getModel().setValue("userf7", new Object[] {1001L});

        view.itemClick("maintoolbar", "save");

        assertEquals(500L, ((Number) one("SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = 1001")).longValue(), view.getMessages().toString());
        assertEquals(1, RoleData.check(1001L));
    }

    @Test
    void aBusinessRoleWithoutCommonRolesIsNotSaved() {
        ListView list = Forms.openList("perm_busirole", null);
        AbstractFormView view = Forms.open("perm_busirole", null, list);
        view.getModel().setValue("number", "BR3");
        view.getModel().setValue("name", "Sellers");
        view.getModel().setValue("usertype", ",1,");

        view.invokeOperation("save");

        assertNull(one("SELECT fid FROM t_perm_bizrole WHERE fnumber = 'BR3'"));
        assertTrue(view.getMessages().toString().contains("通用角色"), view.getMessages().toString());
    }

    @Test
    void closingTheSwitchFormAfterOkMakesTheSelectedRoleTheCurrentOne() {
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 1, 500), (2, 1, 501)");
        AbstractFormView view = open("perm_switchbizrole");
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(501L));
        list.getEntryState().setFocusRow(0);
        list.clickRows(rows);

        view.click("btnok");
        view.close();

        assertTrue(view.isClosed());
        assertEquals("501", UserBizRoleCache.getSelBizRole(1L));
        assertEquals(501L, ((java.util.Map<?, ?>) view.getReturnData()).get("bizRoleId"));
    }
}
