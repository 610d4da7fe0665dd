/*
 * Sets up the administrative-org tree list. Initialization fixes the org view type and number to
 * "01" and puts an isOrgBaseAdmin flag in the form's custom params. Every non-null edit parameter
 * is then opened as bos_adminorg in a modal window.
 */
package kd.bos.orgview;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.ShowType;

/**
 * 行政组织树形列表插件
 */
public class AdminOrgBaseFormTreeListPlugin extends OrgViewTreeListPlugin {

	@Override
	public void initializeOrgView() {
        setOrgViewType("01");
        setOrgViewNumber("01");
        // 在自定义参数里给一个标记，标识为行政组织基本信息
        getView().getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
	}

	@Override
	public void addEditShowFormParameter(BaseShowParameter parameter) { 
		if (parameter != null) {
			parameter.setFormId("bos_adminorg");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
		}
	}
}
