// Stand-in for the platform: an entry shown as cards; each row's child fields can be shown or hidden.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** "row/field" -> visible */
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + "/" + key, visible);
        }
    }

    /** Whether the child field of the row is shown (shown unless hidden). */
    public boolean isChildVisible(int row, String key) {
        return childVisible.getOrDefault(row + "/" + key, Boolean.TRUE);
    }

    @Override
    public String describe() {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, Boolean> e : childVisible.entrySet()) {
            if (!e.getValue()) {
                hidden.append(hidden.length() == 0 ? "" : ", ").append(e.getKey());
            }
        }
        return hidden.length() == 0 ? null : "hidden " + hidden;
    }
}
