// Stand-in for the platform: a reference field is about to show its quick-add form.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends java.util.EventObject {
    private final FormShowParameter showParameter;
    private boolean cancel;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() { return showParameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
