/*
 * Enable operation plugin that, after the transaction, passes any non-empty set of enabled
 * entities to updateGrayAppUserInfo with ENABLE.
 */
package kd.bos.base.formplugin;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.base.param.utils.GatedLaunchUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class GatedLaunchAppEnableOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (e.getDataEntities() != null && e.getDataEntities().length > 0) {
            GatedLaunchUtils.updateGrayAppUserInfo(e.getDataEntities(), OperationTypeEnum.ENABLE);
        }
    }
}
