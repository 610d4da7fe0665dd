// Stand-in for the platform: a tab control — the current tab and its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener l) { listeners.add(l); }

    public String getCurrentTab() { return currentTab; }

    /** Selects a tab: the listeners hear it. */
    public void activeTab(String tabKey) {
        kd.bos.host.Forms.renew(getView());
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    @Override
    public String describe() {
        return currentTab == null ? null : "tab " + currentTab;
    }
}
