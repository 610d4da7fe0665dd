// Stand-in for the platform: a list's chat request, which a plugin may cancel.
package kd.bos.list.events;

public class ChatEvent extends java.util.EventObject {
    private boolean cancel;

    public ChatEvent(Object source) { super(source); }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
