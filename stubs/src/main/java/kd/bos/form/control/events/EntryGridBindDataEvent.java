// Stand-in for the platform: an entry grid (or list) binds its rows from startIndex on.
package kd.bos.form.control.events;

public class EntryGridBindDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final int startIndex;

    public EntryGridBindDataEvent(Object source, int startIndex) {
        super(source);
        this.startIndex = startIndex;
    }

    public int getStartIndex() { return startIndex; }
}
