package kd.bos.permission.log;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.Services;

/** Seeds the acting user and the rows a permission log reads; reads back what the jobs wrote. */
final class PermLogTestData {

    private PermLogTestData() {
    }

    static void reset() {
        Host.reset();
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("7");
        ctx.setOrgId(100000L);
        RequestContext.setDefault(ctx);
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone) VALUES (21, 'u21', 'Ann', '1301'), (22, 'u22', 'Bob', '1302')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (21, 'ann'), (22, 'bob')");
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /** Calls a method of a registered service (host call), as the console's call does. */
    static Object call(String service, String method, Object... args) {
        return Services.invoke(Services.get(service), method, args);
    }

    static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** A permission log as the log service saves it, waiting for its diff. */
    static void permLog(long id, String busiType, String pre, String after) {
        sql("INSERT INTO t_perm_log (fid, fnumber, fbusi_type, fpre_data, fafter_data, foper_time) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                id, "PL-" + id, busiType, pre, after);
    }
}
