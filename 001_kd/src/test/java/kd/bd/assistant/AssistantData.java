package kd.bd.assistant;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/** What the assistant-data tests share: a fresh host acting as user 1, and SQL on the base-data route. */
public final class AssistantData {

    private AssistantData() {
    }

    /**
     * The host is reset first. A copy of the context is then installed as the default, so later
     * RequestContext.get calls act as user 1.
     */
    public static void resetAsUser1() {
        Host.reset();
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("1");
        RequestContext.setDefault(ctx);
    }

    public static void sql(String... statements) {
        for (String s : statements) {
            DB.execute(DBRoute.basedata, s);
        }
    }

    public static String one(String sql) {
        // Returns the first column of the first row, or null when there are no rows.
        return DB.query(DBRoute.basedata, sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }
}
