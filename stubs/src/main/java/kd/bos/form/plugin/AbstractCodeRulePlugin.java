// Stand-in for the platform: the base of a bill's code-rule form plugin; before the bill's save or submit it lets the plugin tag the operation.
package kd.bos.form.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public abstract class AbstractCodeRulePlugin extends AbstractFormPlugin {

    /** The bill-number field of the form's entity. */
    protected String getBillNoField() {
        Object type = getModel().getDataEntity().getDataEntityType();
        return type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
    }

    /** The operation option that says the bill-number check is skipped. */
    protected String getSkipbillnovalidator() {
        return "skipbillnovalidator";
    }

    /** The operation option that carries the bill number the form held. */
    protected String getSkipbillnovalidatorValue() {
        return "skipbillnovalidatorvalue";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            if ("save".equals(operate.getType()) || "submit".equals(operate.getType())) {
                tagForOperation(operate);
            }
        }
    }

    protected abstract void tagForOperation(FormOperate operate);
}
