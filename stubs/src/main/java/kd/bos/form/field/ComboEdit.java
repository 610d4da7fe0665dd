// Stand-in for the platform: a combo box whose choices the plugins set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() { return comboItems; }

    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (ComboItem i : comboItems) {
            sb.append(sb.length() == 0 ? "" : " | ").append(i.getValue()).append('=').append(i.getCaption());
        }
        return sb.toString();
    }
}
