// Stand-in for the platform: the server's clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    /** The time now (the host keeps the user's time zone the server's). */
    public static Date getCurrentUserTime() {
        return new Date();
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }
}
