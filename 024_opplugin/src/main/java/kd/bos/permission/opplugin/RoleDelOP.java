/*
 * Delete operation plugin for general roles: it runs the base validator hook, stores a list of
 * permission entity ids under ignorerefentityids, then adds RoleDelValidator.
 */
package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 删除通用角色
 */
public class RoleDelOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A single comma-separated string of entity ids, set before the validator is added,
        // holding the role's own entity and the related permission entities.
        this.getOption().setVariableValue("ignorerefentityids",
                "perm_roleperm,perm_rolefieldperm,perm_roledataperm,perm_userrole,perm_roledatarules,perm_userrole_multype,perm_role,perm_busirole");
        e.getValidators().add(new RoleDelValidator());
    }
}
