/*
 * Adds DataRuleDelValidator for deletion after setting the ignorerefentityids option, so
 * references from the listed permission entities are not counted.
 */
package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 数据规则删除操作插件
 */
public class DataRuleDelOp extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 删除时忽略这些实体对数据规则的引用
		this.getOption().setVariableValue("ignorerefentityids", "perm_userdatarules,perm_roledatarules,perm_datarules,perm_datarule,perm_userovralldr");
		e.getValidators().add(new DataRuleDelValidator());
		
	}
	
}
