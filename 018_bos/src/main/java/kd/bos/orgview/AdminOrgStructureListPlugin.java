/*
 * Limits the org structure list to view 1. When the list is opened as a lookup and
 * OrgBillListCommon reports that frozen orgs are excluded, it also requires isfreeze = "0". The
 * combined filter is appended to the event's filters.
 */
package kd.bos.orgview;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.orm.query.QFilter;

/**
 * 行政组织视图插件<br>
 *
 */
public class AdminOrgStructureListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		// 只显示行政组织视图的数据
		QFilter viewFilter = new QFilter("view", "=", 1L);
		if (((ListShowParameter) getView().getFormShowParameter()).isLookUp()) {
			// 以查找方式打开且不包含冻结组织时，过滤掉冻结的组织
			if (!OrgBillListCommon.isIncludeFreeze(this.getModel())) {
				viewFilter = viewFilter.and(new QFilter("isfreeze", "=", "0"));
			}
		}
		e.getQFilters().add(viewFilter);
	}
}
