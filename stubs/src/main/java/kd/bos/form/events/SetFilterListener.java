// Stand-in for the platform: adds filters to a list each time it reads its rows.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
