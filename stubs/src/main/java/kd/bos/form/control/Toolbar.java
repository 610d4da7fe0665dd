// Stand-in for the platform: a toolbar control (its items are clicked with the console's item command).
package kd.bos.form.control;

public class Toolbar extends Control {

    /** A click on an item of this toolbar, as the user's. */
    public void itemClick(String itemKey, String operationKey) {
        ((kd.bos.form.AbstractFormView) getView()).itemClick(getKey(), itemKey);
    }
}
