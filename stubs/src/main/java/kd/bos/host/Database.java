// Stand-in for the platform: the host's one embedded H2 database in memory, with the connection of the thread's transaction.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public final class Database {
    private static final String URL = "jdbc:h2:mem:kdhost;DB_CLOSE_DELAY=-1;MODE=Regular;DEFAULT_NULL_ORDERING=HIGH";

    /** Open transactions of this thread, innermost first. */
    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);

    private Database() {
    }

    public static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the current transaction, or null outside one. */
    public static Connection current() {
        Tx tx = TXS.get().peek();
        return tx == null ? null : tx.connection;
    }

    /** Joins the thread's transaction, or starts one. */
    public static Tx required() {
        Tx outer = TXS.get().peek();
        if (outer != null) {
            outer.depth++;
            return outer;
        }
        return beginNew();
    }

    public static Tx beginNew() {
        try {
            Connection c = open();
            c.setAutoCommit(false);
            Tx tx = new Tx(c);
            TXS.get().push(tx);
            return tx;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One transaction on its own connection; nested joins count depth. */
    public static final class Tx {
        final Connection connection;
        int depth = 1;
        boolean rollback;

        Tx(Connection connection) {
            this.connection = connection;
        }

        public void markRollback() {
            rollback = true;
        }

        public void close() {
            if (--depth > 0) {
                return;
            }
            TXS.get().remove(this);
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
