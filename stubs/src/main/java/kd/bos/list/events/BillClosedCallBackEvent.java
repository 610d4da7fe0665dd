// Stand-in for the platform: BillClosedCallBackEvent.
package kd.bos.list.events;

public class BillClosedCallBackEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BillClosedCallBackEvent(Object source) {
        super(source);
    }
}
