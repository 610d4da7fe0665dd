/*
 * Save operation plugin for gated-launch apps. A validator rejects any entity whose version is
 * empty. After the operation transaction, the saved entities are passed to updateGrayAppUserInfo
 * with SAVE.
 */
package kd.bos.base.formplugin;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.base.param.utils.GatedLaunchUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**保存的逻辑插件*/
public class GatedLaunchAppSaveOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SaveValidate());
    }


    static class SaveValidate extends AbstractValidator{
        @Override
        public void validate() {
            // Checks only the "save" operate key; each entity with an empty version gets its own
            // error message.
            if("save".equals(getOperateKey())){
                for (ExtendedDataEntity entity : this.dataEntities) {
                    DynamicObject baseData = entity.getDataEntity();
                    String version = baseData.getString("version");
                    if (StringUtils.isEmpty(version)) {
                        this.addErrorMessage(entity, ResManager.loadKDString("“版本”不能为空。","GatedLaunchAppPlugin_0",
                                "bos-base-formplugin"));
                    }
                }
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction for every entity in the operation, with no empty check here.
        GatedLaunchUtils.updateGrayAppUserInfo(e.getDataEntities(), OperationTypeEnum.SAVE);
    }
}
