/*
 * Opens the common-role assignment form for role r1, picks users and dimension objects, then
 * checks the rows written to t_perm_userrole and the permission result. Before each test,
 * RoleData.seed() resets the data. Tests pass the role, and optionally the dimension, as custom
 * parameters on the FormShowParameter.
 */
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
        // The role under assignment comes from the commonroleid custom parameter.
        p.setCustomParam("commonroleid", "r1");
        AbstractFormView view = Forms.open(p, null);
        view.getModel().setValue("userf7", new Object[] {1001L});
        view.getModel().setValue("orgf7", new Object[] {200L});

        // button_save is expected to save a row for user 1001 and org 200, make check return 1,
        // and close the form.
        view.click("button_save");

        assertEquals("r1", one("SELECT froleid FROM t_perm_userrole WHERE fuserid = 1001 AND forgid = 200"), view.getMessages().toString());
        assertEquals(1, RoleData.check(1001L));
        assertEquals(true, view.isClosed());
    }

    @Test
    void theDeleteButtonTakesTheSelectedDimensionRowOff() {
        RoleData.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (210, 'WEST', 'West')");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_commonroleassignuser");
        p.setCustomParam("commonroleid", "r1");
        AbstractFormView view = Forms.open(p, null);
        view.getModel().setValue("userf7", new Object[] {1001L});
        // Two orgs give two dimension rows. Row 1, for org 210, is selected and deleted before
        // saving.
        view.getModel().setValue("orgf7", new Object[] {200L, 210L});

        ((kd.bos.form.control.EntryGrid) view.getControl("orgentry")).entryRowClick(1);
        view.click("button_del");
        view.click("button_save");

        // Only org 200 is expected to be saved for the role and user.
        assertEquals("200", one("SELECT LISTAGG(forgid, ',') WITHIN GROUP (ORDER BY forgid) FROM t_perm_userrole WHERE froleid = 'r1' AND fuserid = 1001"), view.getMessages().toString());
    }

    @Test
    void withACurrencyDimensionTheAddButtonFillsTheRowsWithPickedCurrencies() {
        RoleData.sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct2', 'DIM_CURRENCY', 'Currency', 'bd_currency')");
        RoleData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        RoleData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_currency', 'bd_currency', 'Currency', 'app1')");
        RoleData.sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (300, 'CNY', 'Yuan'), (301, 'USD', 'Dollar')");
        // Switches every role's dimension type to bd_currency, so r1 becomes a currency-dimension
        // role.
        RoleData.sql("UPDATE t_perm_role SET fdimtype = 'bd_currency'");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_commonroleassignuser");
        p.setCustomParam("commonroleid", "r1");
        // The dimension passed here is the entity id bd_currency, not a control-type number.
        p.setCustomParam("FormShowParam_dimension", "bd_currency");
        AbstractFormView view = Forms.open(p, null);

        // button_add opens a currency picker as the first shown form. Picking 300 and 301 fills
        // two rows in that order, so row 1 shows Dollar.
        view.click("button_add");
        kd.bos.list.ListView currencies = (kd.bos.list.ListView) view.getShownForms().get(0);
        currencies.select(300L, 301L);
        currencies.click("btnok");

        assertEquals("Dollar", view.getModel().getValue("dim_obj_name", 1), view.getMessages().toString());
        view.getModel().setValue("userf7", new Object[] {1001L});
        view.click("button_save");
        // The currency ids are saved in the forgid column with fdimtype bd_currency, giving
        // "300,301" for user 1001.
        assertEquals("300,301", one("SELECT LISTAGG(forgid, ',') WITHIN GROUP (ORDER BY forgid) FROM t_perm_userrole WHERE froleid = 'r1' AND fuserid = 1001 AND fdimtype = 'bd_currency'"), view.getMessages().toString());
    }

    @Test
    void theDimensionComboOffersTheRolesDimension() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_commonroleassignuser");
        p.setCustomParam("commonroleid", "r1");

        AbstractFormView view = Forms.open(p, null);

        // The first combo item is expected to be bos_org, the dimension r1 has after seeding.
        assertEquals("bos_org", ((kd.bos.form.field.ComboEdit) view.getControl("dim_type")).getComboItems().get(0).getValue(), view.getMessages().toString());
    }
}
