// Stand-in for the platform: the event before a form runs an operation; cancelling stops it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }

    private String cancelMessage;

    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }

    /** The rows selected in the list the operation runs from. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return getSource() instanceof kd.bos.form.operate.FormOperate ? ((kd.bos.form.operate.FormOperate) getSource()).getListSelectedData()
                : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }
}
