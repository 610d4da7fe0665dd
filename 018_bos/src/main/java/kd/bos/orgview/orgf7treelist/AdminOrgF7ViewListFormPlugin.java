/*
 * Fixes the organization F7 list to view type "01" and view number "01", and sets islockfunc so
 * the parent plugin hides the view-type combo and keeps the preset view number.
 */
package kd.bos.orgview.orgf7treelist;

import java.util.EventObject;

public class AdminOrgF7ViewListFormPlugin extends OrgF7ViewListFormPlugin {
	@Override
	public void beforeInitializeOrgView() {
		setOrgViewType("01");
		setOrgViewNumber("01");
		getView().getFormShowParameter().setCustomParam("islockfunc", true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

}
