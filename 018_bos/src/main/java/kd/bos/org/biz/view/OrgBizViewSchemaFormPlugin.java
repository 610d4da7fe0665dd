/*
 * Narrows the inherited view-schema form's tree-type choices to records that are flagged base type
 * and visible and have category "1", by joining three equality filters with AND.
 */
package kd.bos.org.biz.view;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class OrgBizViewSchemaFormPlugin extends OrgViewSchemaFormPlugin {

	@Override
	public QFilter getTreeTypeFilter() {
		QFilter numberFilter = new QFilter("isbasetype", QCP.equals, Boolean.TRUE);
		numberFilter = numberFilter.and(new QFilter("visiable", QCP.equals, Boolean.TRUE));
		numberFilter = numberFilter.and(new QFilter("category", QCP.equals, "1"));
		return numberFilter;
	}

}
