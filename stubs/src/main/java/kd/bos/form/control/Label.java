// Stand-in for the platform: a label whose text the plugins set.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    @Override
    public String describe() {
        return text;
    }
}
