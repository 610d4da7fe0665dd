/*
 * Delete operation plugin for general role groups: it calls the base hook, sets ignorerefentityids
 * to three entity ids, then adds RoleGroupDelValidator.
 */
package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 删除通用角色分组
 */
public class RoleGroupDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        this.getOption().setVariableValue("ignorerefentityids",
                "perm_rolegroup,perm_role,drp_perm_role");
        e.getValidators().add(new RoleGroupDelValidator());
    }

}
