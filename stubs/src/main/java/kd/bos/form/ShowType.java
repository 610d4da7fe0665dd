// Stand-in for the platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default, Modal, MainNewTabPage, NewTabPage, InContainer, NonModal, Floating, InCurrentForm;

    public int getValue() { return ordinal(); }
}
