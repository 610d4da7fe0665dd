/*
 * Sets the operation option variable ignoreValidation to the string "true" while validators are
 * being added, and adds no validator of its own.
 */
package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 通用角色分配用户操作，参数校验插件
 */
public class RoleAssignUserValidatePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 忽略参数校验
        this.getOption().setVariableValue("ignoreValidation", "true");
    }
}
