// Stand-in for the platform: the id of this running host.
package kd.bos.instance;

public class Instance {
    private static final String ID = "host-" + ProcessHandle.current().pid();

    public static String getInstanceId() {
        return ID;
    }
}
