// Stand-in for the platform: TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    private boolean mustInput;

    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    /** The button of the editor: its clicks reach the listener's click. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }

    @Override
    public String describe() {
        return mustInput ? "must input" : null;
    }
}
