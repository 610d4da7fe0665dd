/*
 * Drives the default control strategy form bd_bddefctrlstrtgy as a form and as a list. The tests
 * check three things: the strategy combo offered once a base data entity is chosen, the list
 * delete that refuses preset rows and removes user rows, and the cloud and app tree that filters
 * the list for one click. Each test seeds its rows with BdTestData SQL, acts on the opened view,
 * and asserts on model values, table ids or the messages shown.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The default control strategy form: the strategies offered are the chosen entity's own. */
class DefaultStrategyFormTest {

    @Test
    void choosingTheBaseDataOffersItsStrategiesAndItsApp() {
        BdTestData.seed("0", "1");
        // The design row ties bd_currency to app1, and the bizapp row gives app1 its number, so
        // the appsystem assertion below has a link to follow.
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_currency', 'bd_currency', 'Currency', 'app1')");
        BdTestData.sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('app1', 'BASEDATA')");

        AbstractFormView form = Forms.open("bd_bddefctrlstrtgy", null, null);
        // The combo items are read only after basedataid is set, so the offered list reflects the
        // chosen entity.
        form.getModel().setValue("basedataid", "bd_currency");
        List<String> offered = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) form.getControl("defaultctrlstrategy")).getComboItems()) {
            offered.add(item.getValue());
        }

        // The exact list is compared, so an extra item or a changed order fails the test.
        assertEquals(List.of("1", "2", "5", "6", "7"), offered);
        assertEquals("app1", form.getModel().getDataEntity().getDynamicObject("appsystem").getPkValue());
        assertEquals("1", form.getModel().getValue("datatype"));
    }

    @Test
    void theListsDeleteRefusesAPresetStrategyAndDeletesAUserOne() {
        BdTestData.seed("0", "1");
        // Every row seeded so far becomes a system row; row 2 is inserted afterwards without
        // fissystem, so row 1 is preset and row 2 is a user row.
        BdTestData.sql("UPDATE T_BD_DefaultCtrlStrategy SET fissystem = '1'");
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy) VALUES (2, 'bd_country', 15, '2')");

        ListView list = Forms.openList("bd_bddefctrlstrtgy", null);
        // Each row is selected and deleted in turn, with the confirmation answered Yes each time;
        // row 1 must be refused and row 2 removed.
        for (long id : new long[] {1L, 2L}) {
            list.select(id);
            list.itemClick("toolbarap", "btn_delete");
            AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        }

        // Only id 1 survives, and the messages must hold the preset-data refusal; they double as
        // the failure text so a failing run shows them.
        assertEquals(List.of(1L), BdTestData.ids("SELECT fid FROM T_BD_DefaultCtrlStrategy"));
        assertTrue(list.getMessages().toString().contains("预置数据不能删除"), list.getMessages().toString());
    }

    /** The tree of clouds and apps: a cloud narrows the list (the list control's filter lasts for that click), the root shows all. */
    @Test
    void theRootNodeShowsEveryStrategyAfterACloudNarrowedThem() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('C1', 'c1', 'Cloud one'), ('C2', 'c2', 'Cloud two')");
        BdTestData.sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fallUserApp, fbizcloudid) VALUES ('app1', 'app1', 'App one', '1', 'C1'), ('app2', 'app2', 'App two', '1', 'C2')");
        // Row 1 goes under app1 in cloud C1 and row 2 under app2 in cloud C2, so each cloud's node
        // matches exactly one row.
        BdTestData.sql("UPDATE T_BD_DefaultCtrlStrategy SET fappsystemid = 'app1'");
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy, fappsystemid) VALUES (2, 'bd_country', 15, '5', 'app2')");
        ListView list = Forms.openList("bd_bddefctrlstrtgy", null);
        TreeView tree = list.getControl("subsystemtree");

        // The node id ends in the cloud id C2, so only row 2 is listed; clicking root node 0
        // afterwards must list both rows again.
        tree.treeNodeClick(null, "1_split_C2");
        assertEquals(List.of(2L), list.getRows().stream().map(DynamicObject::getPkValue).toList());
        tree.treeNodeClick(null, "0");
        // The ids are sorted because the root's row order is not part of the check.
        assertEquals(List.of(1L, 2L), list.getRows().stream().map(DynamicObject::getPkValue).sorted().toList());
    }
}
