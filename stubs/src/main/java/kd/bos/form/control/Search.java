// Stand-in for the platform: a search box and its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener l) { listeners.add(l); }

    public boolean hasEnterListener(SearchEnterListener l) { return listeners.contains(l); }

    private String searchKey;

    /** The text shown in the search box. */
    public void setSearchKey(String searchKey) { this.searchKey = searchKey; }

    public String getSearchKey() { return searchKey; }

    /** The user types text and presses enter. */
    public void search(String text) {
        kd.bos.host.Forms.renew(getView());
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
