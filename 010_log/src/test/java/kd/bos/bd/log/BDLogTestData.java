package kd.bos.bd.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/** Seeds a user, an org and the names a log resolves; reads what reached RabbitMQ. */
final class BDLogTestData {

    /** The settings the code reads for the MQ server: RabbitMQ on this machine. */
    static final String MQ_SERVER = "amqp://guest:guest@localhost:5672";

    /** Queues of this test run only, so that runs side by side on one server do not meet. */
    static final String MQ_CLUSTER = "test-" + ProcessHandle.current().pid();

    private BDLogTestData() {
    }

    static void reset() {
        System.setProperty("mq.server.default", MQ_SERVER);
        System.setProperty("mq.cluster", MQ_CLUSTER);
        Host.reset();
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("7");
        ctx.setOrgId(100L);
        RequestContext.setDefault(ctx);
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (7, 'u007', 'Li Lei')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (7, 'lilei')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'HQ', 'Head office')");
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('c1', 'sys', 'System cloud')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('a1', 'perm', 'Permissions')");
        sql("INSERT INTO t_meta_objecttype (fid, fname) VALUES ('perm_role', 'Role')");
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** One permission-log record as a form plugin builds it. */
    static BDLogInfo permLog(String number, boolean needExt) {
        Map<String, Object> map = new HashMap<>();
        map.put("number", number);
        map.put("cloud_id", "c1");
        map.put("app_id", "a1");
        map.put("form_identity", "perm_role");
        map.put("op", "save");
        map.put("op_item_id", 5L);
        map.put("op_item_name", "role A");
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(map);
        return new BDLogInfo("perm_log", list, needExt);
    }

    static Connection rabbit() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(MQ_SERVER);
        return factory.newConnection();
    }

    /** Empties the queue, or declares it when missing; with reject, the server refuses every publish to it. */
    static void queue(Channel ch, String queue, boolean reject) throws Exception {
        ch.queueDelete(queue);
        Map<String, Object> args = null;
        if (reject) {
            args = new HashMap<>();
            args.put("x-max-length", 0);
            args.put("x-overflow", "reject-publish");
        }
        ch.queueDeclare(queue, true, false, false, args);
    }

    /** The next message of the queue as JSON, waiting briefly for it; null if none comes. */
    static JSONObject take(Channel ch, String queue) throws Exception {
        for (int i = 0; i < 200; i++) {
            GetResponse r = ch.basicGet(queue, true);
            if (r != null) {
                return JSON.parseObject(new String(r.getBody(), "UTF-8"));
            }
            Thread.sleep(5);
        }
        return null;
    }

    /** The first value of the query, waiting briefly until there is one. */
    static String await(String sql) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String v = one(sql);
            if (v != null) {
                return v;
            }
            Thread.sleep(5);
        }
        return null;
    }
}
