/*
 * Disable-operation plugin for base data that loads the disabler, disable date and creating org
 * fields, adds BaseDataDisableValidator with the entity key, and hands all records to
 * BaseDataServiceHelper.handleDisable before the transaction.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataDisablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparepropertyseventargs) {
        preparepropertyseventargs.getFieldKeys().add("disabler");
        preparepropertyseventargs.getFieldKeys().add("disabledate");
        preparepropertyseventargs.getFieldKeys().add("createorg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // A null or empty batch does nothing.
        if (objs == null || objs.length == 0) {
            return;
        }
        // The entity name of the first record stands for the whole batch.
        String entityID = objs[0].getDataEntityType().getName();
        BaseDataServiceHelper.handleDisable(entityID, objs);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        BaseDataDisableValidator validator = new BaseDataDisableValidator();
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

}
