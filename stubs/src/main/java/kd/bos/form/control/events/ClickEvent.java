// Stand-in for the platform: ClickEvent.
package kd.bos.form.control.events;

public class ClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public ClickEvent(Object source) {
        super(source);
    }
}
