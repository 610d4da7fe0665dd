/*
 * Adds a filter so that base data lookups offer only records whose visiable field is true.
 */
package kd.bos.org.biz.plugin;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;

public class OrgBizController extends AbstractBasedataController{

	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		QFilter visiableFilter = new QFilter("visiable", "=", Boolean.TRUE);
		
		event.getQfilters().add(visiableFilter);
	}

}
