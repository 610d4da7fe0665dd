// Stand-in for the platform: actions sent to the client; the host records them on the view.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    /** The paging and selection state of a grid of the form. */
    default kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) { return new kd.bos.form.control.AbstractGrid.GridState(); }
}
