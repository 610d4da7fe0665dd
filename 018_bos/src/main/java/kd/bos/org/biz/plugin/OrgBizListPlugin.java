/*
 * Hides the new, delete, disable and baritemap toolbar items on the business type list, and opens
 * every bill from it in VIEW status.
 */
package kd.bos.org.biz.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class OrgBizListPlugin extends AbstractListPlugin{

	public void afterCreateNewData(EventObject e) {
		this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "tbldel", "tbldisable", "baritemap"});
	}
	
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();
		
		parameter.setStatus(OperationStatus.VIEW);
	}
}
