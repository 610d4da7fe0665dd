package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The role list (RoleListPlugin) and the role edit forms perm_role (RoleEditNewPlugin) and perm_role_edit (RoleEditPlugin). */
class RoleEditTest {

    @BeforeEach
    void seed() {
        RoleData.seed();
        RoleData.sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (1, '1', 'Staff')");
    }

    private static AbstractFormView newRole(String formId, String typeField) {
        ListView list = Forms.openList("perm_role", null);
        AbstractFormView view = Forms.open(formId, null, list);
        view.getModel().setValue("number", "R2");
        view.getModel().setValue("name", "Buyer");
        view.getModel().setValue(typeField, ",1,");
        return view;
    }

    @Test
    void theNewEditFormSavesTheRole() {
        AbstractFormView view = newRole("perm_role", "roletype");

        String result = String.valueOf(view.invokeOperation("save"));

        assertEquals("Buyer", one("SELECT fname FROM t_perm_role WHERE fnumber = 'R2'"), result + view.getMessages());
        assertEquals(",1,", one("SELECT ftype FROM t_perm_role WHERE fnumber = 'R2'"));
        assertTrue(result.contains("success"), result + view.getMessages());
    }

    @Test
    void aRoleWithoutUserTypeIsNotSaved() {
        AbstractFormView view = newRole("perm_role", "roletype");
        view.getModel().setValue("roletype", null);

        view.invokeOperation("save");

        assertNull(one("SELECT fid FROM t_perm_role WHERE fnumber = 'R2'"));
        assertTrue(view.getMessages().toString().contains("适用用户类型"), view.getMessages().toString());
    }

    @Test
    void theOldEditFormSavesTheRole() {
        AbstractFormView view = newRole("perm_role_edit", "type");

        String result = String.valueOf(view.invokeOperation("save"));

        assertEquals("Buyer", one("SELECT fname FROM t_perm_role WHERE fnumber = 'R2'"), result + view.getMessages());
    }
}
