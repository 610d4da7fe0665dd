/*
 * Fills a newly created unit: sets "isenable" and "isdataenable" to "1", records the current user
 * as creator and modifier, and stamps both dates with the current time. Any exception is logged at
 * info level with its message and the form still opens.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 单位编辑页插件
 */
public class UnitEditPlugin extends AbstractFormPlugin implements ClickListener {
	private static final Log logger = LogFactory.getLog(UnitEditPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		try{
			IDataModel model = this.getModel();
			//设置kd基础字段
			model.setValue("isenable", "1");
			model.setValue("isdataenable", "1");
			// One user id serves as both creator and modifier, and each date gets its own new
			// Date.
			String createUserId = RequestContext.get().getUserId();
			model.setValue("creatorid", createUserId);
			model.setValue("createdate", new Date());
			model.setValue("modifierid", createUserId);
			model.setValue("modifydate", new Date());
		} catch(Exception e1) {
			logger.info(e1.getMessage());
		}

	}

}
