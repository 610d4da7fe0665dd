// Stand-in for the platform: the value field of a multi-type reference.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
    private String displayProp;

    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }

    public String getDisplayProp() { return displayProp; }
}
