// Stand-in for the platform: actions sent to the client; the host records them on the view.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
