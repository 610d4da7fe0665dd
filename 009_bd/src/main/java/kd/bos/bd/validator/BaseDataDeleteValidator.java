/*
 * Blocks deletion of records that the acting org did not create or that are already assigned. The
 * acting org comes from the createOrg option variable, and when that is absent every record
 * passes. Assigned ids for the whole batch are fetched once, before the loop.
 */
package kd.bos.bd.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 新控制模型的基础资料删除校验：只有创建组织可删除，已分配的数据不允许删除
 */
public class BaseDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        String useOrgIdStr = getOption().getVariableValue("createOrg", null);
        if (StringUtils.isEmpty(useOrgIdStr)) {
            return;
        }
        // A non-numeric option value throws NumberFormatException here.
        Long useOrgId = Long.parseLong(useOrgIdStr);
        Set<Long> assigned = BaseDataAssignCheck.assignedDataIds(entityKey, dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject createOrg = data.getDynamicObject("createorg");
            // Records with no create org get no error.
            if (createOrg == null) {
                continue;
            }
            // The creator check comes first, so a record from another org that is also assigned
            // gets only the creator message.
            if (!useOrgId.equals(createOrg.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。",
                        "BaseDataDeleteValidator_0", "bos-bd-business"));
            } else if (assigned.contains(data.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前数据已被分配，不允许删除。",
                        "BaseDataDeleteValidator_1", "bos-bd-business"));
            }
        }
    }
}
