package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The control-strategy setup: its tree of clouds, apps and controlled base data. */
class ControlStrategyFormTest {

    /** bd_currency under control in app app1 of cloud c1, the screen's card form registered. */
    static void seed() {
        BaseDataListsTest.seed();
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_bdctrstratege_formcard', 'bd_bdctrstratege_formcard', 'Card', 'app1')");
        BdTestData.sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'c1', 'Cloud')");
        BdTestData.sql("INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1l', 'c1', 'zh_CN', 'Cloud')");
        // The tree reads the base data's name from its zh_CN row, so the node shows "Currency".
        BdTestData.sql("INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('cl', 'bd_currency', 'zh_CN', 'Currency')");
        // Every app is placed in cloud c1 and every default strategy in app1, which ties
        // bd_currency to c1.
        BdTestData.sql("UPDATE t_meta_bizapp SET fbizcloudid = 'c1'");
        BdTestData.sql("UPDATE T_BD_DefaultCtrlStrategy SET fappsystemid = 'app1'");
    }

    @Test
    void theTreeShowsTheControlledBaseData() {
        seed();
        AbstractFormView form = Forms.open("bd_ctrl_strategy", null, null);
        TreeView tree = form.getControl("treeview");
        // Expands cloud c1 under the root node "-1".
        tree.queryTreeNodeChildren("-1", "c1");

        assertEquals("tree [-1 全部] [c1 Cloud] [bd_currency Currency]", tree.describe(), form.getMessages().toString());
    }

    /** A click on a base-data node shows its strategies by control unit (read through its control view). */
    @Test
    void aClickOnTheBaseDataShowsItsStrategies() {
        seed();
        // Strategy 500 for control unit 100 through base-data view '1', with detail row 501
        // holding strategy '2'.
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '2')");
        AbstractFormView form = Forms.open("bd_ctrl_strategy", null, null);

        ((TreeView) form.getControl("treeview")).treeNodeClick(null, "bd_currency");

        DynamicObject row = form.getModel().getEntryEntity("entryentity").get(0);
        // Managing org, strategy and detail entry id are joined into one string, so a mismatch
        // shows all three at once.
        assertEquals("100 2 501", ((DynamicObject) row.get("manageorg")).getPkValue() + " " + row.get("controlstratege") + " " + row.get("gridentryid"));
    }

    /** The control view's F7 lists the views of the org function of the data's creating org (an org field). */
    @Test
    void theControlViewF7ListsTheViewsOfTheCreatingOrgsFunction() {
        seed();
        AbstractFormView form = Forms.open("bd_ctrl_strategy", null, null);
        ((TreeView) form.getControl("treeview")).treeNodeClick(null, "bd_currency");

        ((BasedataEdit) form.getControl("controlview")).click();

        // Only view 15 belongs to the creating org's function.
        assertEquals(List.of(15L), ((ListView) form.getShownForms().get(0)).getRows().stream().map(DynamicObject::getPkValue).toList());
    }

    /** With strategies shown, the search reads the managing org of each row and the toolbar's save runs its checks. */
    @Test
    void theSearchAndTheToolbarWorkWithStrategiesShown() {
        seed();
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '2')");
        AbstractFormView form = Forms.open("bd_ctrl_strategy", null, null);
        ((TreeView) form.getControl("treeview")).treeNodeClick(null, "bd_currency");

        ((Search) form.getControl("searchap")).search("Curr");
        ((Search) form.getControl("searchap")).search("Curr");
        form.itemClick("toolbarap", "bu_save");

        assertTrue(form.getMessages().toString().contains("已完成搜索"), form.getMessages().toString());
        // Here the save's check refuses with the admin-only tip.
        assertTrue(form.getMessages().toString().contains("管理员才可以设置管控策略"), form.getMessages().toString());
    }

    /**
     * Opens a new form and clicks bd_currency, which locks its strategy for that form.
     */
    private static AbstractFormView clicked() {
        AbstractFormView form = Forms.open("bd_ctrl_strategy", null, null);
        ((TreeView) form.getControl("treeview")).treeNodeClick(null, "bd_currency");
        return form;
    }

    /** The base data's strategy is locked by the form that clicked it: another open form is refused, a closed form's lock is released. */
    @Test
    void theStrategyLockedByOneFormIsFreedWhenItCloses() {
        seed();
        AbstractFormView first = clicked();
        AbstractFormView second = clicked();
        // Closing the first form releases its lock, so the third form opens without a tip.
        first.close();
        AbstractFormView third = clicked();

        // The second form got only the lock tip, nothing else.
        assertEquals("[tip: The data is locked by another user.]", second.getMessages().toString());
        assertEquals("[]", third.getMessages().toString());
    }

    /** A refused form's rule column is no link (the plugin switched it off): its click opens nothing; the first form's links open the rule form. */
    @Test
    void theRuleLinkOpensNothingOnARefusedForm() {
        seed();
        // Two strategies, so the first form's grid has rows 0 and 1, each with its own rule link.
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (500, '1', 100), (510, '1', 102)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (501, 500, 0, 100, '2'), (511, 510, 0, 102, '7')");
        BdTestData.sql("INSERT INTO t_bd_ctrlstgyfieldcfg (fid, fbasedata, fnumber, fname, fisallowshare, fisallowupdate) VALUES (1, 'bd_currency', 'name', 'Name', '1', '0')");
        AbstractFormView first = clicked();
        AbstractFormView second = clicked();

        ((EntryGrid) second.getControl("entryentity")).hyperLinkClick("fieldrule", 0);
        ((EntryGrid) first.getControl("entryentity")).hyperLinkClick("fieldrule", 0);
        ((EntryGrid) first.getControl("entryentity")).hyperLinkClick("fieldrule", 1);

        assertEquals(List.of(), second.getShownForms());
        // Each click on the first form opens its own rule form.
        assertEquals(List.of("bd_ctrl_stratege_detail", "bd_ctrl_stratege_detail"), first.getShownForms().stream().map(f -> f.getFormShowParameter().getFormId()).toList());
    }
}
