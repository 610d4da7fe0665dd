/*
 * Operation plugin for enabling base data. It loads the fields that the enable step and its
 * validator read. It cancels the whole operation when the base-data service reports that the
 * selected data is assigned or shared rather than original. It also registers the validator that
 * checks the creating organization.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p> 启用插件. </p>
 */
public class BaseDataEnablePlugin extends AbstractOperationServicePlugIn {

    /**
     * <p> 预设字段. </p>
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Adding these keys makes the loaded entities carry these fields; the validator reads
        // createorg from each entity.
        event.getFieldKeys().add("disabler");
        event.getFieldKeys().add("disabledate");
        event.getFieldKeys().add("masterid");
        event.getFieldKeys().add("createorg");
    }

    /**
     * <p>主事务执行前处理.</p>
     * <p>如果是分配或者共享的数据直接取消不允许执行启用操作</p>
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 校验只允许对原始数据进行启用
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }
        // The entity type is taken from the first record only, so the batch is handled as one
        // entity type. A single false result from the service cancels every record in the
        // operation, not just the affected ones.
        String entityID = objs[0].getDataEntityType().getName();
        boolean isEnable = BaseDataServiceHelper.handleEnable(entityID, objs);
        if (!isEnable) {
        	e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前数据是分配或共享的，请先启用原始数据。",
                    "BaseDataEnablePlugin_0", "bos-form-business",new Object[0]));
        }
    }

    /**
     * <p> 调用Validator进行启用校验，启用时只能对创建组织启用. </p>
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        BaseDataEnableValidator validator = new BaseDataEnableValidator();
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

}
