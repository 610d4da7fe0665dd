// Stand-in for the platform: the form operation that moves the selected rows of an entry to its top.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryTop extends FormOperate {
    private final String entryKey;

    public SetEntryTop(String entryKey, IFormView view) {
        super("setentrytop", view);
        this.entryKey = entryKey;
    }

    /** Moves the selected rows, in their order, before the other rows. */
    public void invokeOperation() {
        SetEntryBottom.move(getView(), entryKey, true);
    }
}
