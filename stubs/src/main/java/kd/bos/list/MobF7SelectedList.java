// Stand-in for the platform: the panel of the rows picked in a mobile F7 list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.events.ListRowClickListener;

public class MobF7SelectedList extends kd.bos.form.control.Control {
    private final List<ListRowClickListener> listeners = new ArrayList<>();

    public void addListSelectedListener(ListRowClickListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }
}
