package kd.bos.base;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.McServer;
import kd.bos.host.Services;

/** A fresh host and management centre for each test, and SQL to seed and read them. */
public final class BaseTestData {
    private BaseTestData() {
    }

    public static McServer reset() {
        Host.reset();
        // The management centre is cleared apart from the host, so strategies pushed in one test
        // never reach the next.
        McServer.clear();
        return (McServer) Services.get("McServer");
    }

    public static void sql(String statement, Object... params) {
        DB.execute(DBRoute.basedata, statement, params);
    }

    /**
     * null when the query returns no row.
     */
    public static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The strategy the management centre holds for a product of the host's account. */
    public static Map<String, Object> strategy(McServer mc, String prodNum) {
        // Strategies are keyed by the account "host", then by product number. null when nothing
        // was pushed for the account.
        Map<String, Map<String, Object>> byProd = mc.strategies().get("host");
        return byProd == null ? null : byProd.get(prodNum);
    }

    @SuppressWarnings("unchecked")
    public static List<String> users(Map<String, Object> strategy) {
        // Unchecked cast of the list as the management centre stored it.
        return (List<String>) strategy.get("users");
    }
}
