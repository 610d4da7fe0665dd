// Stand-in for the platform: hears clicks on the cells of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent e) {}
    default void cellDoubleClick(CellClickEvent e) {}
}
