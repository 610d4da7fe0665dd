// Stand-in for the platform: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel;

    /** The answer's code in a confirm's button names: OK 1, Cancel 2, Yes 6, No 7. */
    public int getValue() {
        switch (this) {
            case OK:
                return 1;
            case Cancel:
                return 2;
            case Yes:
                return 6;
            default:
                return 7;
        }
    }
}
