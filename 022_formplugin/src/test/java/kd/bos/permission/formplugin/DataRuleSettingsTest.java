/*
 * Tests the data-rule forms without the admin fixture. Each test resets the host and registers
 * bd_material on the meta route, then inserts its own rows directly through DB. The tests cover
 * five cases. An overall-control entity may be set only once, though its own record saves again. A
 * data rule saves only with a filter row. The old data-rule switch upgrades on Yes. The rule
 * list's tree goes from clouds to apps to forms and filters the rules. An entity already in the
 * related-field settings is refused when chosen.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** The data-rule settings: an entity under over-all control is set once. */
class DataRuleSettingsTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Entity designs go to the meta route, while settings and rules are read on the base
        // route.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_material', 'bd_material', 'Material')", new Object[0]);
    }

    static long count() {
        // rs.next() is not checked because COUNT(*) always returns exactly one row.
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_perm_overallprop", new Object[0], rs -> { rs.next(); return rs.getLong(1); });
    }

    @Test
    void aSavedSettingSavesAgainButASecondOneIsRefused() {
        AbstractFormView first = Forms.open("perm_overallprop", null, null);
        first.getModel().setValue("entity", "bd_material");
        first.click("btnsave");
        assertEquals(1, count(), first.getMessages().toString());
        // The saved record's key lets the same record be reopened below.
        Object pk = first.getModel().getDataEntity().getPkValue();

        AbstractFormView again = Forms.open("perm_overallprop", pk, null);
        again.click("btnsave");
        // Saving the same record again must not give the "already set" refusal, so the duplicate
        // check does not count the record itself.
        assertFalse(again.getMessages().toString().contains("当前表单已设置"), again.getMessages().toString());

        AbstractFormView second = Forms.open("perm_overallprop", null, null);
        second.getModel().setValue("entity", "bd_material");
        second.click("btnsave");
        assertTrue(second.getMessages().toString().contains("当前表单已设置"), second.getMessages().toString());
        // A second new record for bd_material is refused, and the table still holds one row.
        assertEquals(1, count());
    }

    @Test
    void aDataRuleIsSavedOnlyWithARule() {
        // The show parameter carries DataRule_entityNum, naming perm_weakpsw as the rule's entity;
        // its design row is inserted before the form opens.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("perm_datarule");
        p.setCustomParam("DataRule_entityNum", "perm_weakpsw");
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('perm_weakpsw', 'perm_weakpsw', 'Weak passwords')", new Object[0]);
        AbstractFormView view = Forms.open(p, null);
        view.getModel().setValue("number", "DR1");
        view.getModel().setValue("name", "Own users");
        view.click("btnsave");
        // The first save has a number and a name but no filter row, so it is refused.
        assertTrue(view.getMessages().toString().contains("请配置规则"), view.getMessages().toString());

        kd.bos.entity.filter.SimpleFilterRow row = new kd.bos.entity.filter.SimpleFilterRow();
        row.setFieldName("psw");
        row.setCompareType("=");
        kd.bos.entity.filter.FilterValue value = new kd.bos.entity.filter.FilterValue();
        value.setValue("u1");
        // The ArrayList copies give mutable lists where List.of would give immutable ones.
        row.setValue(new java.util.ArrayList<>(java.util.List.of(value)));
        kd.bos.entity.filter.FilterCondition fc = new kd.bos.entity.filter.FilterCondition();
        fc.setFilterRow(new java.util.ArrayList<>(java.util.List.of(row)));
        ((kd.bos.form.control.FilterGrid) view.getControl("filtergridap")).SetValue(fc);
        view.click("btnsave");

        // The saved rule JSON must contain the psw field. The next query joins fisdetail and
        // fenable with ||, so "11" means both are '1'.
        String rule = DB.query(DBRoute.base, "SELECT frule FROM t_perm_datarule WHERE fnumber = 'DR1'", new Object[0], rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(rule != null && rule.contains("\"fieldName\":\"psw\""), view.getMessages() + " " + rule);
        // an enabled detail rule, as the role's and user's rule matching read it
        assertEquals("11", DB.query(DBRoute.base, "SELECT fisdetail || fenable FROM t_perm_datarule WHERE fnumber = 'DR1'", new Object[0], rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void theOldRuleSwitchUpgradesOnYes() {
        DB.execute(DBRoute.base, "INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (1, '1')", new Object[0]);
        DB.execute(DBRoute.base, "INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)", new Object[0]);
        // Scheme 1 is enabled with admin type 1, and user 1001 gets an admin row of type '10' and
        // admin type 1.
        DB.execute(DBRoute.base, "INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (5, 1001, '10', 1)", new Object[0]);
        // The user is set on the current context directly, because this class does not use
        // AdminTestData.actAs.
        kd.bos.context.RequestContext.get().setUserId("1001");
        AbstractFormView view = Forms.open("perm_olddataruleenable", null, null);
        view.click("btn_update");
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);

        assertTrue(view.getMessages().toString().contains("升级成功"), view.getMessages().toString());
        // After the upgrade, the form's switch reads false.
        assertEquals(false, view.getModel().getValue("enable_olddatarule"));
    }

    @Test
    void theTreeGoesFromCloudsToFormsAndFiltersTheRules() {
        // The rows set up one cloud, one app in it, the bos_user form tied to that app by a
        // relation row, and locale names. They also add two rules in the app, one on bos_user and
        // one on bd_material, which has no tree node.
        String[] rows = {
            "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'SYS', 'System cloud')",
            "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1l', 'c1', 'zh_CN', 'System cloud')",
            "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('a1', 'base', 'Base', 'c1')",
            "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1l', 'a1', 'zh_CN', 'Base')",
            "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fmodeltype) VALUES ('bos_user', 'bos_user', 'Users', 'BaseFormModel')",
            "INSERT INTO t_meta_bizunitrelform (fid, fformid, fbizappid) VALUES ('r1', 'bos_user', 'a1')",
            "INSERT INTO t_meta_mainentityinfo (fid, fnumber, fdentityid, fmodeltype) VALUES ('bos_user', 'bos_user', 'bos_user', 'BaseFormModel')",
            "INSERT INTO t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) VALUES ('mel1', 'bos_user', 'zh_CN', 'Users')",
            "INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, frule) VALUES (11, 'DR1', 'Own users', 'a1', 'bos_user', '{}'), (12, 'DR2', 'Other', 'a1', 'bd_material', '{}')"};
        for (String row : rows) {
            DB.execute(DBRoute.base, row, new Object[0]);
        }
        kd.bos.list.ListView list = Forms.openList("perm_datarule", null);
        kd.bos.form.control.TreeView tree = list.getControl("treeview");
        // Node ids are the level, "_split_" and the id, with level 1 for clouds, 2 for apps and 3
        // for forms.
        assertEquals("System cloud", tree.getNodes().get("1_split_c1").getText());
        tree.queryTreeNodeChildren("0", "1_split_c1");
        // Children are loaded on request, first the cloud's apps and then the app's forms.
        tree.queryTreeNodeChildren("1_split_c1", "2_split_a1");
        assertEquals("Users", tree.getNodes().get("3_split_bos_user").getText());
        // Before a form is clicked, both rules are listed, including the one on bd_material.
        assertEquals(2, list.getRows().size());
        tree.treeNodeClick("2_split_a1", "3_split_bos_user");

        // Clicking the bos_user node keeps only the rule whose entity matches it.
        assertEquals(1, list.getRows().size());
        assertEquals("DR1", list.getRows().get(0).getString("number"));
    }

    @Test
    void anEntityWithRelatedFieldsIsNotChosenTwice() {
        // An existing related-field row already covers bd_material.
        DB.execute(DBRoute.base, "INSERT INTO t_perm_overallprop_rel (fid, fentitynum) VALUES (1, 'bd_material')", new Object[0]);
        AbstractFormView view = Forms.open("perm_overallprop_rel", null, null);
        view.getModel().setValue("entity", "bd_material");

        assertTrue(view.getMessages().toString().contains("当前表单已设置"), view.getMessages().toString());
        // The refused choice is cleared, so the entity field reads null.
        assertEquals(null, view.getModel().getValue("entity"));
    }
}
