/*
 * Checks users that were loaded from the database before an operation on them; new users are
 * skipped. A blank usertype is rejected. When the operation comes from the user page, the user
 * must be an insider. Otherwise usertype "7" is rejected unless the modifyAdminUser option is "1".
 */
package kd.bos.sec.user;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * 人员操作校验类
 *
 */
public class UserOperationValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Both options default to "0", and only the exact value "1" turns a flag on.
        boolean isOperationFromPage = "1".equals(getOption().getVariableValue("isFrom_bos_user_Page", "0"));
        boolean isModifyAdminUser = "1".equals(getOption().getVariableValue("modifyAdminUser", "0"));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                this.checkUserType(dataEntity, isOperationFromPage, isModifyAdminUser);
            }
        }
    }

    private void checkUserType(ExtendedDataEntity dataEntity, boolean isOperationFromPage, boolean isModifyAdminUser) {
        DynamicObject userObj = dataEntity.getDataEntity();
        String usertype = userObj.getString("usertype");
        if (StringUtils.isBlank(usertype)) {
            this.addErrorMessage(dataEntity, UserMessage.getMessage("M00071"));
            return;
        }
        String errorMsg = "";
        // The page check takes precedence, so a page operation never reaches the usertype "7" rule
        // and always ignores modifyAdminUser.
        if (isOperationFromPage) {
            if (!UserOperationUtils.isInsider(userObj)) {
                errorMsg = UserMessage.getMessage("M00071");
            }
        } else if (!isModifyAdminUser) {
            if ("7".equals(usertype)) {
                errorMsg = UserMessage.getMessage("M00029");
            }
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            this.addErrorMessage(dataEntity, errorMsg);
        }
    }

}
