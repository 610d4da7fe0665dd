// Stand-in for the platform: BeforeShowBillFormEvent.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

/** A list is about to open the form of a row (new, edit or view). */
public class BeforeShowBillFormEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() { return parameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
