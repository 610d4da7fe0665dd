// Stand-in for the platform: a query timeout in force for the thread's SQL until it is closed.
package kd.bos.xdb;

public final class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();

    private final Integer previous;

    public QueryTimeout(int seconds) {
        previous = SECONDS.get();
        SECONDS.set(seconds);
    }

    /** Seconds a statement of this thread may run, 0 for no limit. */
    public static int current() {
        Integer s = SECONDS.get();
        return s == null ? 0 : s;
    }

    @Override
    public void close() {
        if (previous == null) {
            SECONDS.remove();
        } else {
            SECONDS.set(previous);
        }
    }
}
