// Stand-in for the platform: RowClickEventListener.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) { }

    default void entryRowDoubleClick(RowClickEvent e) { }
}
