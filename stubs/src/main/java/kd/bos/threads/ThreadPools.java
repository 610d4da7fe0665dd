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

    /** The tasks handed to the pools that may not have ended yet. */
    private static final java.util.Set<Future<?>> RUNNING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static <T> Future<T> track(Future<T> task) {
        RUNNING.removeIf(Future::isDone);
        RUNNING.add(task);
        return task;
    }

    /** Waits, at most the given milliseconds in all, until every task handed to the pools (and the tasks they hand on) has ended. */
    public static void awaitTasks(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!RUNNING.isEmpty() && System.currentTimeMillis() < end) {
            for (Future<?> task : new java.util.ArrayList<>(RUNNING)) {
                try {
                    task.get(Math.max(1, end - System.currentTimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException stillRunning) {
                    return;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception failed) {
                    // the task's own failure is its caller's business
                }
                RUNNING.remove(task);
            }
        }
    }

    /** A pool of its own whose threads are named after it. */
    public static ExecutorService newCachedExecutorService(String name) {
        java.util.concurrent.atomic.AtomicInteger n = new java.util.concurrent.atomic.AtomicInteger();
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** A pool of its own with at most size threads at once; each task runs with the submitter's context. */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return newCachedThreadPool(name, size, size);
    }

    public static Future<?> executeOnce(String name, Runnable task) {
        return executeOnceIncludeRequestContext(name, task);
    }

    public static Future<?> executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        return track(POOL.submit(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        }));
    }

    /** A pool of its own (cached threads); each task runs with the given or the submitter's context. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ExecutorService executor = newCachedExecutorService(name);
        return new ThreadPool() {
            public <T> Future<T> submit(java.util.concurrent.Callable<T> task) {
                return submit(task, RequestContext.get());
            }

            public <T> Future<T> submit(java.util.concurrent.Callable<T> task, RequestContext context) {
                RequestContext ctx = context == null ? null : context.copy();
                return track(executor.submit(() -> {
                    RequestContext.set(ctx);
                    try {
                        return task.call();
                    } finally {
                        RequestContext.set(null);
                    }
                }));
            }

            public Future<?> execute(Runnable task) {
                return submit(() -> {
                    task.run();
                    return null;
                });
            }
        };
    }
}
