// Stand-in for the platform: the app group of this instance (one group here).
package kd.bos.instance;

public class AppGroup {

    public static String getCurAppGroup() {
        return "default";
    }
}
