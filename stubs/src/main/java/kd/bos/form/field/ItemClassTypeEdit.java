// Stand-in for the platform: the combo of a multi-type reference's type field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
    private ComboItem selected;

    /** Keeps the chosen item as the field's choice. */
    public void selectedStore(ComboItem item) { this.selected = item; }

    public ComboItem getSelectedStore() { return selected; }
}
