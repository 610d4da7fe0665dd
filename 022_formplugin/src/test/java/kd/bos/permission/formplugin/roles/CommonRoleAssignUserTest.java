package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Forms;

/** perm_commonroleassignuser (CommonRoleAssignUser): a common role assigned to users for dimension objects. */
class CommonRoleAssignUserTest {

    @BeforeEach
    void seed() {
        RoleData.seed();
    }

    @Test
    void usersAndOrgsPickedAndSavedGetTheRoleThere() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_commonroleassignuser");
        p.setCustomParam("commonroleid", "r1");
        AbstractFormView view = Forms.open(p, null);
        view.getModel().setValue("userf7", new Object[] {1001L});
        view.getModel().setValue("orgf7", new Object[] {200L});

        view.click("button_save");

        assertEquals("r1", one("SELECT froleid FROM t_perm_userrole WHERE fuserid = 1001 AND forgid = 200"), view.getMessages().toString());
        assertEquals(1, RoleData.check(1001L));
        assertEquals(true, view.isClosed());
    }

    @Test
    void theDimensionComboOffersTheRolesDimension() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_commonroleassignuser");
        p.setCustomParam("commonroleid", "r1");

        AbstractFormView view = Forms.open(p, null);

        assertEquals("bos_org", ((kd.bos.form.field.ComboEdit) view.getControl("dim_type")).getComboItems().get(0).getValue(), view.getMessages().toString());
    }
}
