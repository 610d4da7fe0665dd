/*
 * Assigns a currency-dimension role through perm_roleorguser and checks that the saved row and the
 * permission service both use the currency. The seed adds a control type, the metadata and a
 * currency, plus role r2 on bd_currency with one permission detail. The test picks currency 300 as
 * the dimension row, puts user 1001 under it, and saves.
 */
package kd.bos.permission.formplugin.roles;

import static kd.bos.permission.formplugin.roles.RoleData.one;
import static kd.bos.permission.formplugin.roles.RoleData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** perm_roleorguser (RoleAssignUserPlugin) for a dimension other than the org: the row's dimension object is of the dimension's entity. */
class RoleAssignOtherDimTest {

    @BeforeEach
    void seed() {
        RoleData.seed();
        // Control type ct2 maps the number DIM_CURRENCY to the entity bd_currency, and the form
        // parameter in the test uses that number.
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct2', 'DIM_CURRENCY', 'Currency', 'bd_currency')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_currency', 'bd_currency', 'Currency', 'app1')");
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (300, 'CNY', 'Yuan')");
        // Role r2 is bound to bd_currency, and its single permission detail grants the app1
        // bos_user item that the service check later asks about.
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fdimtype) VALUES ('r2', 'curviewer', 'Currency viewer', '1', 'bd_currency')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES ('rp2', 'r2', 'bd_currency')");
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd2', 'rp2', 'app1', 'bos_user', '47150e89000000ac')");
    }

    @Test
    void aCurrencyPickedForTheRoleIsACurrencyAndGrantsItsPermission() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("perm_roleorguser");
        // The dimension is passed as the control-type number DIM_CURRENCY. The saved row and the
        // service check use the entity id bd_currency.
        param.setCustomParam("FormShowParam_dimension", "DIM_CURRENCY");
        AbstractFormView view = Forms.open(param, null);
        view.getModel().setValue("role_number", "r2");
        view.itemClick("toolbar_org", "org_new");
        ((ListView) view.getShownForms().get(view.getShownForms().size() - 1)).select(300L);
        // Each picker is the last shown form, the one the toolbar item has just opened.
        view.getShownForms().get(view.getShownForms().size() - 1).click("btnok");
        DynamicObject row = view.getModel().getEntryEntity("orglist").get(0);
        // The dimension row must reference a currency record, read through the dim_num.number
        // path, so it shows CNY.
        assertEquals("CNY", row.getString("dim_num.number"));
        ((EntryGrid) view.getControl("orglist")).entryRowClick(0);
        view.itemClick("toolbar_user", "user_new");
        ((ListView) view.getShownForms().get(view.getShownForms().size() - 1)).select(1001L);
        view.getShownForms().get(view.getShownForms().size() - 1).click("btnok");
        // The user picked under row 0 is saved with forgid 300 and fdimtype bd_currency.
        view.itemClick("toolbarap", "bar_save");

        assertEquals("bd_currency", one("SELECT fdimtype FROM t_perm_userrole WHERE fuserid = 1001 AND forgid = 300 AND froleid = 'r2'"), view.getMessages().toString());
        // Calls the permission service reflectively with user, dimension type, dimension id, app,
        // entity and permission item, and expects 1.
        assertEquals(1, kd.bos.host.Services.invoke(kd.bos.host.Services.get("PermissionService"), "checkPermission",
                new Object[] {1001L, "bd_currency", 300L, "app1", "bos_user", "47150e89000000ac"}));
    }
}
