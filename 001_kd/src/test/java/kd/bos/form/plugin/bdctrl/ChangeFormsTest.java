/*
 * Opens bdctrlchangepage and orgpermchangepage with the ids and objecttype parameters that
 * parameter builds, then saves. The test checks the control strategy, creating org and managing
 * org stored for USD in t_bd_currency.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.USD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Forms;

/** The control-strategy change and the org permission transfer, opened as the base-data list opens them. */
class ChangeFormsTest {

    /**
     * Both pages get a mutable ArrayList holding only USD as ids, plus ENTITY as objecttype. Each
     * test then adds its page's own parameters.
     */
    private static FormShowParameter parameter(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("ids", new ArrayList<>(List.of(USD)));
        p.setCustomParam("objecttype", ENTITY);
        return p;
    }

    @Test
    void theStrategyChangesToOneTheEntityOffers() {
        BdTestData.seed("2", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        FormShowParameter p = parameter("bdctrlchangepage");
        p.setCustomParam("bdctrl", "1");
        p.setCustomParam("entityID", ENTITY);
        p.setCustomParam("useorg", "100");

        AbstractFormView view = Forms.open(p, null);
        List<String> offered = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("targetbdctrl")).getComboItems()) {
            offered.add(item.getValue());
        }
        // The first save runs with no target chosen and must produce the not-empty tip. Only the
        // second save, after targetbdctrl is set to 7, changes the row.
        view.click("save");
        String emptyTip = view.getMessages().toString();
        view.getModel().setValue("targetbdctrl", "7");
        view.click("save");

        // For data whose current strategy is 1, the combo offers exactly 2, 5, 6 and 7, in that
        // order.
        assertEquals(List.of("2", "5", "6", "7"), offered);
        assertTrue(emptyTip.contains("不能为空"), emptyTip);
        assertEquals(List.of(7L), BdTestData.ids("SELECT fctrlstrategy FROM t_bd_currency"));
    }

    @Test
    void theDataMovesToTheTargetOrg() {
        BdTestData.seed("2", "1");
        FormShowParameter p = parameter("orgpermchangepage");
        p.setCustomParam("createOrg", 100L);

        AbstractFormView view = Forms.open(p, null);
        view.getModel().setValue("targetorg", 102L);
        view.click("save");

        // The transfer to org 102 must move both the creating org and the managing org.
        assertEquals(List.of(102L), BdTestData.ids("SELECT fcreateorgid FROM t_bd_currency"));
        assertEquals(List.of(102L), BdTestData.ids("SELECT forgid FROM t_bd_currency"));
    }
}
