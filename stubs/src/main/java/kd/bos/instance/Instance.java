// Stand-in for the platform: the id of this running host.
package kd.bos.instance;

public class Instance {
    private static final String ID = "host-" + ProcessHandle.current().pid();

    public static String getInstanceId() {
        return ID;
    }

    /** The name of the application this host runs as. */
    public static String getAppName() {
        return "kdhost";
    }

    /** The cluster this host runs in: the setting clusterName. */
    public static String getClusterName() {
        return System.getProperty("clusterName", "kdhost");
    }
}
