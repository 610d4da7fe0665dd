/*
 * Attaches ExRateSubmitValidator to the operation this plug-in is bound to, through the
 * onAddValidators hook.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * <p>
 * 汇率提交操作插件
 * </p>
 */
public class ExRateSubmitOp extends AbstractOperationServicePlugIn
{

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e)
    {
        e.addValidator(new ExRateSubmitValidator());
    }
}
