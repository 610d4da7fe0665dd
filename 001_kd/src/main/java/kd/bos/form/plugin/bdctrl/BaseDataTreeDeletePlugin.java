/*
 * Handles delete for tree-shaped base data. It loads the tree fields, plus the bitmap and source
 * fields in the new control model, and registers the tree delete validator for the active model.
 * After the transaction it removes control data for the deleted rows and clears the entity cache.
 * The model check is cached on the plugin instance.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.TreeBaseDataDeleteValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.impt.ApiServiceLocalCache;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataTreeDeletePlugin extends AbstractOperationServicePlugIn {

    /**
     * Stays null until the first isNewModel call, then holds that answer for every later hook on
     * this instance, whatever entity name is passed.
     */
    private Boolean newModel = null;


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("longnumber");
        fieldKeys.add("parent");
        fieldKeys.add("enable");
        fieldKeys.add("createorg");
        fieldKeys.add("ctrlstrategy");
        if (this.isNewModel(this.billEntityType.getName())) {
            fieldKeys.add("sourcedata");
            fieldKeys.add("srcindex");
            fieldKeys.add("bitindex");
        }

    }

    /**
     * The new model uses the shared tree validator bound to this entity key, and the old model
     * uses this package's DeleteBaseDataTreeValidator without one.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        if (this.isNewModel(entityKey)) {
            // 新控制模式，使用树形基础资料删除校验器
            TreeBaseDataDeleteValidator v = new TreeBaseDataDeleteValidator();
            v.setEntityKey(entityKey);
            e.addValidator(v);
        } else {
            DeleteBaseDataTreeValidator validator = new DeleteBaseDataTreeValidator();
            e.addValidator(validator);
        }

    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }
        String entityKey = this.billEntityType.getName();
        if (this.isNewModel(entityKey)) {
            // New-model deletion needs the creating org passed as the createOrg option. If it is
            // missing or empty, nothing is removed and the cache clear below is skipped as well.
            String useOrgIdStr = this.getOption().getVariableValue("createOrg", null);
            if (StringUtils.isEmpty(useOrgIdStr)) {
                return;
            }
            // Long.valueOf throws NumberFormatException when the option is not numeric.
            Long useOrgId = Long.valueOf(useOrgIdStr);
            new BaseDataCommonService().deleteData(objs, entityKey, useOrgId);
        } else {
            BaseDataServiceHelper.baseDataDeleteHandler(objs);
        }
        // 清除实体缓存
        ApiServiceLocalCache.clearEntityCache(entityKey);

    }

    private boolean isNewModel(String entity) {
        if (null == newModel) {
            newModel = BaseDataCommonService.isNewModel(entity);
        }
        return newModel;
    }
}
