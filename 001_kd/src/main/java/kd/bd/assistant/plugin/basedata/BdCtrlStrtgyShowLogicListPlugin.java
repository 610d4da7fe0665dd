/*
 * When the list initializes, passes the bill form ID of the "billlistap" list and the current
 * request's org ID to BdCtrlStrtgyUtils.setListVisibleByBdCtrlStrtgy, which adjusts the list view.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.util.BdCtrlStrtgyUtils;
import kd.bos.context.RequestContext;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class BdCtrlStrtgyShowLogicListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        BillList billList = this.getView().getControl("billlistap");

        Long orgId = RequestContext.get().getOrgId();

        String billFormId = billList.getBillFormId();

        BdCtrlStrtgyUtils.setListVisibleByBdCtrlStrtgy(billFormId, orgId, this.getView());
    }
}
