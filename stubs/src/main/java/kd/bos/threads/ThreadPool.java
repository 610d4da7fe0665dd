// Stand-in for the platform: a thread pool whose tasks run with a request context.
package kd.bos.threads;

public interface ThreadPool {
    <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task);

    <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task, kd.bos.context.RequestContext context);

    java.util.concurrent.Future<?> execute(Runnable task);
}
