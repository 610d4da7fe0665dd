/*
 * Blocks unaudit of records created by another org or already assigned. The acting org is read as
 * a string that defaults to "0", which turns off the creator check but not the assignment check.
 */
package kd.bos.bd.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 新控制模型的反审核校验：校验创建组织，数据已分配则阻止反审核
 */
public class BaseDataUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        String useOrg = getOption().getVariableValue("createOrg", "0");
        Set<Long> assigned = BaseDataAssignCheck.assignedDataIds(entityKey, dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject createOrg = data.getDynamicObject("createorg");
            // Compares as strings, so org 100 matches "100"; a record with no create org goes
            // straight to the assignment check.
            if (createOrg != null && !"0".equals(useOrg) && !createOrg.getPkValue().toString().equals(useOrg)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。",
                        "BaseDataUnAuditValidator_1", "bos-bd-business"));
            } else if (assigned.contains(data.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已经分配，请先取消分配再反审核。",
                        "BaseDataUnAuditValidator_0", "bos-bd-business"));
            }
        }
    }
}
