// Stand-in for the platform: a value and its text (an item of a selected-items panel).
package kd.bos.entity;

public class ValueTextItem {
    private String value;
    private String text;

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() { return value; }
    public String getText() { return text; }
}
