/*
 * Operation plugin for submitting exchange-rate tables; it only registers
 * ExRateTableSubmitValidator so each submit is checked first.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 汇率表资料提交服务插件
 * 
 */
public class ExRateTableSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ExRateTableSubmitValidator());
    }
}
