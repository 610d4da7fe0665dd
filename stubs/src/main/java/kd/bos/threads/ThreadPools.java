// Stand-in for the platform: a real thread pool whose tasks run with the caller's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-pool");
        t.setDaemon(true);
        return t;
    });

    public static Future<?> executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        return POOL.submit(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
