/*
 * Operation service plugin that adds a BdDefCtrlStrtgySaveValidator whenever the operation
 * collects its validators.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class BdDefCtrlStrtgySavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
             e.addValidator(new BdDefCtrlStrtgySaveValidator());
    }
}
