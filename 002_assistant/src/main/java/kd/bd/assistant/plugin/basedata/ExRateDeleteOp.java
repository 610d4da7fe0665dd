/*
 * Attaches ExRateDeleteValidator to the operation, so exchange rates owned by another organization
 * get a message.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * <p>汇率删除操作插件</p>
 */
public class ExRateDeleteOp extends AbstractOperationServicePlugIn
{

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e)
    {
        e.addValidator(new ExRateDeleteValidator());
    }
}
