/*
 * Handles un-audit of base data. It loads the creating org and control strategy, plus the bitmap
 * index in the new model, and registers the un-audit validator for the active control model, which
 * rejects data that has been assigned. After the transaction it clears the base-data cache, and
 * any failure becomes one error per entity with a message that depends on the model.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 反审核操作
 */
public class BaseDataUnAuditPlugin extends AbstractOperationServicePlugIn {

    /**
     * Records failures of the cache clear after the transaction.
     */
    private static Log logger = LogFactory.getLog(BaseDataAuditPlugin.class);

    /**
     * The old-model validator in this package reads createorg to compare it with the createOrg
     * option.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("ctrlstrategy");
        // 新版控制模式下获取位图属性
        if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            e.getFieldKeys().add("bitindex");
        }

    }

    /**
     * 添加校验器，分别根据新/旧控制模型使用不同的校验器
     * 反审核的操作，在校验器中检查是否分配，分配则阻止反审核
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The fully qualified kd.bos.bd.validator class serves the new model. The same simple name
        // without a package is this package's validator, used for the old model. Both receive the
        // entity key.
        super.onAddValidators(e);
        String entityKey = this.billEntityType.getName();
        if (BaseDataCommonService.isNewModel(entityKey)) {
            kd.bos.bd.validator.BaseDataUnAuditValidator v = new kd.bos.bd.validator.BaseDataUnAuditValidator();
            v.setEntityKey(entityKey);
            e.addValidator(v);
        } else {
            BaseDataUnAuditValidator validator = new BaseDataUnAuditValidator();
            validator.setEntityKey(entityKey);
            e.addValidator(validator);
        }

    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * 清除基础资料缓存，失败时记录错误信息
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Any exception from the cache clear is caught here, so the operation does not throw.
        // Instead, each entity gets an error entry and the exception is logged.
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }

        try {
            BaseDataServiceHelper.clearCache(objs);
        } catch (Exception exception) {
            addFailOperationResult(objs);
            logger.error("反审核更新位图信息或者使用范围记录发生异常...", exception);
        }

    }

    /**
     * 为每条数据添加反审核失败的错误信息
     */
    private void addFailOperationResult(DynamicObject[] objs) {
        // The model is checked again to choose the message: a bitmap update failure for the new
        // model, or a use-range record save failure for the old model.
        boolean isNewModel = BaseDataCommonService.isNewModel(this.billEntityType.getName());

        OperateErrorInfo errorInfo;
        for (DynamicObject obj : objs) {
            errorInfo = new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());
            if (isNewModel) {
                errorInfo.setMessage(ResManager.loadKDString("反审核时更新位图信息失败。", "BaseDataUnAuditPlugin_0", "bos-bd-formplugin", new Object[0]));
            } else {
                errorInfo.setMessage(ResManager.loadKDString("反审核时保存使用范围记录失败。", "BaseDataUnAuditPlugin_1", "bos-bd-formplugin", new Object[0]));
            }
            this.operationResult.addErrorInfo(errorInfo);
        }
    }

}
