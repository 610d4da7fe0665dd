/*
 * Delete-operation plugin for base data that loads extra fields, adds a validator and runs cleanup
 * after the delete transaction. BaseDataCommonService.isNewModel decides, in each step, between
 * the new-model validator and cleanup and the ones used otherwise.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataDeletePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // ctrlstrategy is loaded for every model; the new model also needs the source and
        // bit-index fields.
        fieldKeys.add("ctrlstrategy");

        // 新模型需要额外的字段
        if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            fieldKeys.add("sourcedata");
            fieldKeys.add("srcindex");
            fieldKeys.add("bitindex");
            fieldKeys.add("ctrlstrategy");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        final String entityKey = this.billEntityType.getName();
        if (BaseDataCommonService.isNewModel(entityKey)) {
            // The validator from kd.bos.bd.validator, not the same-named class in this package
            // used in the else branch.
            kd.bos.bd.validator.BaseDataDeleteValidator v = new kd.bos.bd.validator.BaseDataDeleteValidator();
            v.setEntityKey(entityKey);
            e.addValidator(v);
        } else {
            BaseDataDeleteValidator validator = new BaseDataDeleteValidator();
            validator.setEntityKey(entityKey);
            e.addValidator(validator);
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
        if (objs == null) {
            return;
        }
        final String entityKey = this.billEntityType.getName();
        if (BaseDataCommonService.isNewModel(entityKey)) {
            // The org id arrives as the "createOrg" option variable; without it the new-model
            // cleanup is skipped.
            String useOrgIdStr = this.getOption().getVariableValue("createOrg", null);
            if (StringUtils.isEmpty(useOrgIdStr)) {
                return;
            }
            // A non-numeric value throws NumberFormatException here.
            Long useOrgId = Long.valueOf(useOrgIdStr);
            new BaseDataCommonService().deleteData(objs, entityKey, useOrgId);
        } else {
            // Records of other models are passed to the helper without an org id.
            BaseDataServiceHelper.baseDataDeleteHandler(objs);
        }
    }
}
