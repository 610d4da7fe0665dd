/*
 * Validates enabling base data. For each record that has a creating organization, an error is
 * added when the operation's "createOrg" option is set (not "0") and differs from that
 * organization's primary key.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p> 启用校验. </p>
 */
public class BaseDataEnableValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(BaseDataEnableValidator.class);

    @Override
    public void validate() {
        String number = null;
        for (ExtendedDataEntity dynamicObject : dataEntities) {
            number = dynamicObject.getBillNo();
            DynamicObject createorg = null;
            try {
                // If reading the reference throws, the error is logged and the record gets no
                // validation error. A null reference also skips the check.
                createorg = dynamicObject.getDataEntity().getDynamicObject("createorg");
            } catch (Exception e) {
                logger.error(e.getMessage());
                continue;
            }
            if (createorg != null) {
                // Example: option "100" with creating organization 200 gives an error. A missing
                // option yields "0" and passes.
                String useorg = (String) this.getOption().getVariableValue("createOrg", "0");
                String createOrg = dynamicObject.getDataEntity().getDynamicObject("createorg")
                        .getPkValue().toString();
                if (!"0".equals(useorg) && !createOrg.equals(useorg)) {
                    this.addErrorMessage(dynamicObject, ResManager.loadKDString("当前组织不是基础数据的创建组织，启用失败。",
                            "BaseDataEnableValidator_0", "bos-form-business",new Object[0]));
                }
            }
        }
    }
}
