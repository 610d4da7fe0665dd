// Stand-in for the platform: the panel showing the items picked in an F7 list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;

public class F7SelectedList extends kd.bos.form.control.Control {
    private final List<ValueTextItem> items = new ArrayList<>();

    public void addItems(List<ValueTextItem> list) { items.addAll(list); }
    public void removeAllItems() { items.clear(); }
    public List<ValueTextItem> getItems() { return items; }

    @Override
    public String describe() {
        List<String> texts = new ArrayList<>();
        for (ValueTextItem i : items) {
            texts.add(i.getValue() + "=" + i.getText());
        }
        return "selected " + texts;
    }
}
