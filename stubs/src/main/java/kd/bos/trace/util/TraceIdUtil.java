// Stand-in for the platform: trace ids for a unit of work.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {
    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
