/*
 * Limits the inherited view-schema form's tree-type choices to the one record whose fnumber is
 * "16".
 */
package kd.bos.org.biz.view;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
* @desc 主数据组织视图模型
*/
public class OrgMainDataViewSchemaFormPlugin extends OrgViewSchemaFormPlugin {

	@Override
	public QFilter getTreeTypeFilter() {
		// 主数据组织，编码16
		return new QFilter("fnumber", QCP.equals, "16");
	}

}
