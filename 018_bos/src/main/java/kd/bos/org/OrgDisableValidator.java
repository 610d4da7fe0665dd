/*
 * Runs OrgUtils.isDisableValid on each entity's bill primary key and records any non-blank
 * returned message as that entity's error, so a blank result lets the org be disabled.
 */
package kd.bos.org;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.OrgUtils;

/**
 * 禁用时，校验组织是否允许禁用，不允许则记录错误信息。
 */
public class OrgDisableValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String errorMsg = OrgUtils.isDisableValid(dataEntity.getBillPkId());
            if (StringUtils.isNotBlank(errorMsg)) {
                addErrorMessage(dataEntity, errorMsg);
            }
        }

    }

}
