// Stand-in for the platform: the design-time description of a control of a form (its key, its type and the form states it shows in).
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;
    private String visible;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The form states the control shows in, comma separated (new, edit, view). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
