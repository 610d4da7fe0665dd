// Stand-in for the platform: transactions over the host's database.
package kd.bos.db.tx;

import kd.bos.host.Database;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(Database.required());
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** A transaction of its own, committed or rolled back apart from the caller's. */
    public static TXHandle requiresNew() {
        return beginNew();
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Joins the caller's transaction or begins one. */
    public static TXHandle beginRequired() {
        return required();
    }

    public static TXHandle beginNew() {
        return new TXHandle(Database.beginNew());
    }
}
