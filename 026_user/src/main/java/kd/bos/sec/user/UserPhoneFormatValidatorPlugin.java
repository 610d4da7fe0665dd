/*
 * Adds a validator to an operation that normalizes each entity's non-blank phone. It writes back
 * the number formatted by PhoneValidator and records an error when PhoneValidator returns a
 * message. The field is replaced before the error check, so numbers that fail validation are also
 * overwritten with whatever getFormattedPhone returns.
 */
package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.util.PhoneValidator;

/**
 * 用户手机号格式化校验插件
 *
 */
public class UserPhoneFormatValidatorPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserPhoneFormatValidator());
    }

    /**
     * Static, so it holds no reference to the plugin instance.
     */
    private static class UserPhoneFormatValidator extends AbstractValidator {

        @Override
        public void validate() {
            String msg = null;
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                String phone = userObj.getString("phone");
                // Blank phones are neither formatted nor reported.
                if (StringUtils.isNotBlank(phone)) {
                    PhoneValidator phoneValidator = new PhoneValidator(phone, true);
                    userObj.set("phone", phoneValidator.getFormattedPhone());
                    msg = phoneValidator.getErrorMsg();
                    // Errors are added per entity, so one bad number does not stop the remaining
                    // entities from being formatted.
                    if (StringUtils.isNotBlank(msg)) {
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

}
