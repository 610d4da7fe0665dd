/*
 * Drives the full-text index form. Clicking the field button before an entity is chosen gives a
 * prompt. Once an entity is chosen, the picker offers its fields, the checked ones fill
 * ffieldname, and saving writes them to t_bas_fulltextindex.
 */
package kd.bos.base;

import static kd.bos.base.BaseTestData.one;
import static kd.bos.base.BaseTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;

class FullTextIndexTest {
    /**
     * A view built with null arguments, serving only as the parent of the forms opened here.
     */
    private final AbstractFormView home = new AbstractFormView(null, null, null);

    @BeforeEach
    void reset() {
        BaseTestData.reset();
        // Entity design e1 points at the form number bas_wxqyh, whose fields name, corpid and
        // agentid are what the picker offers.
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fdentityid) VALUES ('e1', 'bas_wxqyh', 'WeCom', 'd1')");
    }

    @Test
    void choosingTheEntityAndPickingFieldsFillsTheIndexFields() {
        AbstractFormView form = Forms.open("bas_fulltextindex", null, home);
        form.click("ffieldname");
        assertTrue(form.getMessages().get(0).contains("请先选择实体对象"), form.getMessages().toString());

        form.getModel().setValue("fentitynumber", "e1");
        assertEquals("", form.getModel().getValue("ffieldname"), "a bill without a bill number gets no default fields");
        form.click("ffieldname");
        AbstractFormView picker = form.getShownForms().get(0);
        assertEquals("name,corpid,agentid", picker.getModel().getValue("fields"));
        // Only the checked subset comes back, joined with commas in the picker's order.
        picker.getModel().setValue("checkedfields", "name,corpid");
        picker.click("btnok");
        assertEquals("name,corpid", form.getModel().getValue("ffieldname"));
        kd.bos.entity.operate.result.OperationResult saved = form.invokeOperation("save");
        assertTrue(saved.isSuccess(), String.valueOf(saved));
        assertEquals("name,corpid", one("SELECT ffieldname FROM t_bas_fulltextindex"));
    }
}
