/*
 * Adjusts the administrative org edit page after data binding. A true isfreeze custom param
 * disables the content panel and the save button. The record is marked administrative without
 * counting as a user edit. With a Galaxy license and org manage mode 1, the org pattern picker
 * excludes ids 1 and 7, and it is locked for the org numbered "100".
 */
package kd.bos.orgview;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.fs.util.StringUtils;
import kd.bos.org.OrgFormPlugin;
import kd.bos.org.utils.GalaOrBSLicenseJudgeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 行政组织基本信息维护页面<br>
 *
 */
public class AdminOrgPlugin extends OrgFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// A missing param leaves the page editable; the cast assumes any value given is a Boolean.
		if (formShowParameter.getCustomParam("isfreeze") != null && (Boolean) formShowParameter.getCustomParam("isfreeze")) {
			getView().setEnable(Boolean.FALSE, "conentpanel", "bar_save");
		}
		// 标记为行政组织，并还原数据变更状态
		getModel().setValue("fisadministrative", Boolean.TRUE);
		// Clearing the dirty flag after the forced value keeps the page from treating the record
		// as changed when the user edited nothing.
		getModel().setDataChanged(false);
		
		if (GalaOrBSLicenseJudgeUtils.isGalaxyLicense() && OrgUnitServiceHelper.getOrgmanageMode()==1) {
			BasedataEdit orgPattern =  (BasedataEdit) this.getControl("orgpattern");
			int[] hideIds = {1,7};
			QFilter filters = new QFilter("id", "not in", hideIds);
			// The filter only narrows what the picker offers; a value already bound is not
			// cleared.
			orgPattern.setQFilter(filters);
			String orgNumber=getModel().getValue("number").toString();
			if(!StringUtils.isEmpty(orgNumber)&&orgNumber.equals("100"))
			{
				getView().setEnable(Boolean.FALSE, "orgpattern");
			}
		}
	}

	@Override
	public String getOrgViewType() {
		return "01";
	}
}
