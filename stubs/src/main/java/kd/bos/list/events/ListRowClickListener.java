// Stand-in for the platform: hears clicks and double clicks on list rows.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) { }

    default void listRowDoubleClick(ListRowClickEvent evt) { }
}
