// Stand-in for the platform: a data source route; every route reaches the host's one database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("sys.meta");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute permission = new DBRoute("sys");
    public static final DBRoute workflow = new DBRoute("wf");
    public static final DBRoute main = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

}
