/*
 * List plugin for exchange-rate tables. After data binding it hides the iscontainlower control,
 * and before a bill form opens it blocks creating a new record while the tree focus is on one
 * fixed node, showing an error notification instead.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 汇率表维护列表插件
 */
public class ExRateListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        getView().setVisible(Boolean.FALSE,new String[]{"iscontainlower"});
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        TreeView tv = this.getControl("treeview");
        String focusNodeId = tv.getTreeState().getFocusNodeId();

        // 选中根节点时不允许新增
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)
                && "ADDNEW".equals(e.getParameter().getBillStatus().toString())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择汇率表后再进行操作。",
                            "ExRateListPlugin_0",
                            "bos-bd-formplugin",
                            new Object[]{}));
            // Cancelling the event stops the bill form from opening. Other statuses, or other
            // focused nodes, pass through.
            e.setCancel(true);

        }
    }
}
