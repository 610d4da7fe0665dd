// Stand-in for the platform: actions sent to the client; the host records them on the view.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    /** Calls a method of a control on the client (recorded as an action). */
    default void invokeControlMethod(String key, String methodName, Object... args) { addAction("invokeControlMethod", key + "." + methodName + java.util.Arrays.toString(args)); }
    /** Sets a property of a control on the client (recorded as an action). */
    default void setFieldProperty(String key, String property, Object value) { addAction("setFieldProperty", key + "." + property + "=" + value); }

    /** The paging and selection state of a grid of the form. */
    default kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) { return new kd.bos.form.control.AbstractGrid.GridState(); }
}
