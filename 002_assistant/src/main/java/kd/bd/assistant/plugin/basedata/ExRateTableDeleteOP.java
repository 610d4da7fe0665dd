/*
 * Operation plugin for deleting exchange-rate tables; it only registers ExRateTableDeleteValidator
 * so each delete is checked first.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 汇率表资料删除服务插件
 * 
 */
public class ExRateTableDeleteOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ExRateTableDeleteValidator());
    }

}
