// Stand-in for the platform: a common (always shown) filter column — caption, type and the choices it offers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private LocaleString caption;
    private boolean mustInput;
    private String type;
    private List<ComboItem> comboItems = new ArrayList<>();

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    /** Whether the column is a field of the list's entity (a column of the plugins' own is not). */
    private boolean entityField = true;

    public boolean isEntityField() { return entityField; }
    public void setEntityField(boolean entityField) { this.entityField = entityField; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
}
