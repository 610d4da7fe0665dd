package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The default control strategy form: the strategies offered are the chosen entity's own. */
class DefaultStrategyFormTest {

    @Test
    void choosingTheBaseDataOffersItsStrategiesAndItsApp() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_currency', 'bd_currency', 'Currency', 'app1')");
        BdTestData.sql("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('app1', 'BASEDATA')");

        AbstractFormView form = Forms.open("bd_bddefctrlstrtgy", null, null);
        form.getModel().setValue("basedataid", "bd_currency");
        List<String> offered = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) form.getControl("defaultctrlstrategy")).getComboItems()) {
            offered.add(item.getValue());
        }

        assertEquals(List.of("1", "2", "5", "6", "7"), offered);
        assertEquals("app1", form.getModel().getDataEntity().getDynamicObject("appsystem").getPkValue());
        assertEquals("1", form.getModel().getValue("datatype"));
    }

    @Test
    void theListsDeleteRefusesAPresetStrategyAndDeletesAUserOne() {
        BdTestData.seed("0", "1");
        BdTestData.sql("UPDATE T_BD_DefaultCtrlStrategy SET fissystem = '1'");
        BdTestData.sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy) VALUES (2, 'bd_country', 15, '2')");

        ListView list = Forms.openList("bd_bddefctrlstrtgy", null);
        for (long id : new long[] {1L, 2L}) {
            list.select(id);
            list.itemClick("toolbarap", "btn_delete");
            AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        }

        assertEquals(List.of(1L), BdTestData.ids("SELECT fid FROM T_BD_DefaultCtrlStrategy"));
        assertTrue(list.getMessages().toString().contains("预置数据不能删除"), list.getMessages().toString());
    }
}
