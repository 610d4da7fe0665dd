// Stand-in for the platform: DLock.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** A lock by name, held by a thread: here a JVM lock, shared by every DLock of the same name. */
public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    /** How often this handle holds the lock; closing releases only these. */
    private int holds;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
    }

    /** A lock the holding thread may take again (every lock here is reentrant). */
    public static DLock createReentrant(String name) {
        return new DLock(name);
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock(long waitMillis) {
        try {
            boolean locked = lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
            if (locked) {
                holds++;
            }
            return locked;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Takes the lock if it is free now. */
    public boolean tryLock() {
        boolean locked = lock.tryLock();
        if (locked) {
            holds++;
        }
        return locked;
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }

    /** Locks without waiting on a remote lock server; the host's locks are local anyway. */
    public DLock fastMode() {
        return this;
    }
}
