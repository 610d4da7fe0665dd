/*
 * When validators are added for this operation, stores a comma-separated list of six entity ids in
 * the option variable ignorerefentityids.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 删除角色时,忽略对指定实体的引用检查
 *
 */
@Deprecated
public class RoleDelOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		getOption().setVariableValue("ignorerefentityids", "perm_roleperm,perm_rolefieldperm,perm_roledataperm,perm_userrole,perm_roledatarules,perm_userrole_multype");

	}

}
