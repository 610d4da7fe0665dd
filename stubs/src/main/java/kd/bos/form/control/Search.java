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
        // a non-empty text searches the fields configured for the box: [{"fieldName": [fields], "value": [text]}]
        kd.bos.host.Registry.FormDef def = getView() instanceof kd.bos.form.AbstractFormView ? ((kd.bos.form.AbstractFormView) getView()).getDef() : null;
        List<String> fields = def == null || text == null || text.trim().isEmpty() ? null : def.searchFields.get(getKey().toLowerCase());
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            SearchEnterEvent e = new SearchEnterEvent(this, text);
            if (fields != null) {
                java.util.Map<String, Object> field = new java.util.HashMap<>();
                field.put("fieldName", new ArrayList<>(fields));
                field.put("value", new ArrayList<>(java.util.Collections.singletonList(text)));
                e.setSearchFields(new ArrayList<>(java.util.Collections.singletonList(field)));
            }
            l.search(e);
        }
    }
}
