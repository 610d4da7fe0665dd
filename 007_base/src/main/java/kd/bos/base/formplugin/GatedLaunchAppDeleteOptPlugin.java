/*
 * Delete operation plugin for gated-launch apps. Before the transaction it loads records by the
 * primary keys of the entities being deleted and swaps them in, keeping the originals if nothing
 * loads. After the transaction it passes those entities to updateGrayAppUserInfo with DELETE.
 */
package kd.bos.base.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.base.param.utils.GatedLaunchUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class GatedLaunchAppDeleteOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities() != null && e.getDataEntities().length > 0) {
            List<Object> ids = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] grayApps = GatedLaunchUtils.loadGateLaunch(ids);
            // A null or empty load keeps the original entities, so the delete still runs on them.
            if (grayApps != null && grayApps.length > 0) {
                e.setDataEntities(grayApps);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Nothing is updated when the operation carries no entities.
        if (e.getDataEntities() != null && e.getDataEntities().length > 0) {
            GatedLaunchUtils.updateGrayAppUserInfo(e.getDataEntities(), OperationTypeEnum.DELETE);
        }
    }
}
