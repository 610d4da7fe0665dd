/*
 * Limits the org base-data list to administrative orgs by adding a fisadministrative = true filter
 * after the inherited filters are built.
 */
package kd.bos.orgview;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.org.OrgListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 行政组织基础资料列表插件<br>
 *
 */
public class AdminOrgListPlugin extends OrgListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		 // 只显示行政组织
		List<QFilter> filters = e.getQFilters();
		QFilter viewFilter = new QFilter("fisadministrative", "=", Boolean.TRUE);
		filters.add(viewFilter);
	}

}
