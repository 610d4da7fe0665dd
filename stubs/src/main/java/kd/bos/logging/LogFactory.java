// Stand-in for the platform: loggers that write warnings and errors to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // This stub drops info and debug messages and always reports debug as off; the
            // platform's loggers write them as their level allows.
            public void info(String msg) { }
            public void warn(String msg) { System.err.println("WARN " + name + ": " + msg); }
            public void error(String msg) { System.err.println("ERROR " + name + ": " + msg); }
            public void error(String msg, Throwable t) { System.err.println("ERROR " + name + ": " + msg + " " + t); }
            public void error(Throwable t) { System.err.println("ERROR " + name + ": " + t); }
            public void debug(String msg) { }
            public boolean isDebugEnabled() { return false; }
        };
    }
}
