/*
 * For the disable operation, references from bos_org_history are ignored and OrgDisableValidator
 * checks each org before it is disabled.
 */
package kd.bos.org;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 禁用操作时，进行拦截校验
 */
public class OrgDisableOperationPlugin extends OrgOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        getOption().setVariableValue("ignorerefentityids", "bos_org_history");
        e.addValidator(new OrgDisableValidator());
    }
}
