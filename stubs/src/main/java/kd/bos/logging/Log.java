// Stand-in for the platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    default void warn(String msg, Throwable t) {
        warn(msg + ": " + t);
    }

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg);

    boolean isDebugEnabled();

    default void info(String format, Object... args) {
        info(format(format, args));
    }

    /** The arguments fill the {} of the format in turn; a Throwable last is reported with the message. */
    default void error(String format, Object... args) {
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        if (t == null) {
            error(format(format, args));
        } else {
            error(format(format, args), t);
        }
    }

    private static String format(String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object a : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(a);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
