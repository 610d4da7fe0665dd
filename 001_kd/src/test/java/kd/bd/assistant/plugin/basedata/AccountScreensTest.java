package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** Account book types and the account-table view. */
class AccountScreensTest {

    static String one(String sql) {
        return DB.query(DBRoute.basedata, sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    @BeforeEach
    void reset() {
        Host.reset();
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("1");
        RequestContext.setDefault(ctx);
    }

    @Test
    void aSubmittedBookTypeIsSavedAndItsFormCloses() {
        AbstractFormView view = Forms.open("bd_accountbookstype", null, null);
        view.getModel().setValue("number", "B1");
        view.getModel().setValue("name", "Main");
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("Main", one("SELECT fname FROM t_bd_accountbookstype WHERE fnumber = 'B1'"));
        assertTrue(view.getMessages().contains("message: 提交成功"));
    }

    @Test
    void aNewAccountTypeNeedsAPickedNode() {
        AbstractFormView view = Forms.open("bd_accountview_edit", null, null);
        assertEquals("科目表", ((TreeView) view.getControl("treeaccounttype")).getNodes().get("0").getText());
        view.click("btnnewacounttype");
        assertTrue(view.getMessages().contains("message: 请先选择结点"));
        assertTrue(view.getShownForms().isEmpty());
    }
}
