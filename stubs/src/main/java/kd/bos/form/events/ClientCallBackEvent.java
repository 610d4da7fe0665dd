// Stand-in for the platform: ClientCallBackEvent.
package kd.bos.form.events;

public class ClientCallBackEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() { return name; }
}
