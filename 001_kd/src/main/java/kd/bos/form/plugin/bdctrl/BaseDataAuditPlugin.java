/*
 * Runs after the audit transaction for base data records and calls
 * BaseDataServiceHelper.baseDataAuditHandler on the audited records. onPreparePropertys makes sure
 * org, ctrlstrategy and createorg are loaded, plus bitindex when the entity uses the new model. If
 * the handler throws, every record gets an error in the operation result, with a message chosen by
 * model type, and the exception is logged.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料审核操作插件，审核后生成位图信息或使用范围记录
 */
public class BaseDataAuditPlugin extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(BaseDataAuditPlugin.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		args.getFieldKeys().add("org");
		args.getFieldKeys().add("ctrlstrategy");
		args.getFieldKeys().add("createorg");
		
		// bitindex is loaded only for new-model entities, matching the message choice in
		// addFailOperationResult.
		if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
			args.getFieldKeys().add("bitindex");
		}
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		DynamicObject[] objs = e.getDataEntities();
		// A null or empty batch skips the handler entirely.
		if (objs == null || objs.length == 0) {
			return;
		}
		
		try {
			BaseDataServiceHelper.baseDataAuditHandler(objs);
		} catch (Exception exception) {
			// Any exception marks the whole batch as failed, not just the record that caused it.
			addFailOperationResult(objs);
			logger.error("审核生成位图信息或者使用范围记录发生异常...", exception);
		}
	}
	
	private void addFailOperationResult(DynamicObject[] objs) {

		boolean isNewModel = BaseDataCommonService.isNewModel(this.billEntityType.getName());
		for (DynamicObject obj : objs) {
			// Each error is tied to the record's primary key so it is reported against that
			// record.
			OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());
			if (isNewModel) {
				 errorInfo.setMessage(
						 ResManager.loadKDString("生成位图信息失败。", "BaseDataAuditPlugin_0", 
								"bos-bd-formplugin", new Object[0]));
			}
			else {
				errorInfo.setMessage(
						 ResManager.loadKDString("保存使用范围记录失败。", "BaseDataAuditPlugin_1",
								 "bos-bd-formplugin", new Object[0]));
			}
			this.operationResult.addErrorInfo(errorInfo);
		}
	}
}
