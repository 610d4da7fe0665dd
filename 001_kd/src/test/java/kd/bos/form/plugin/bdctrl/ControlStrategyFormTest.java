package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;

/** The control-strategy setup: its tree of clouds, apps and controlled base data. */
class ControlStrategyFormTest {

    @Test
    void theTreeShowsTheControlledBaseData() {
        BaseDataListsTest.seed();
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bd_bdctrstratege_formcard', 'bd_bdctrstratege_formcard', 'Card', 'app1')");

        AbstractFormView form = Forms.open("bd_ctrl_strategy", null, null);
        TreeView tree = form.getControl("treeview");

        assertTrue(tree.getNodes().size() > 0, tree.getNodes().toString() + form.getMessages());
    }
}
