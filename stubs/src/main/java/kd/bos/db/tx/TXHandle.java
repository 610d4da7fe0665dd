// Stand-in for the platform: a handle on the thread's transaction; closing the outermost one commits, or rolls back when marked.
package kd.bos.db.tx;

import kd.bos.host.Database;

public class TXHandle implements AutoCloseable {
    private final Database.Tx tx;
    private boolean closed;

    TXHandle(Database.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            tx.close();
        }
    }
}
