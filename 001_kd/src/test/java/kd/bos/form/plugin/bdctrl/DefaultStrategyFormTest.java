package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.form.AbstractFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Forms;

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
}
