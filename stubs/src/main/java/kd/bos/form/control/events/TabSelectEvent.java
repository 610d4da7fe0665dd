// Stand-in for the platform: TabSelectEvent.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() { return tabKey; }
}
