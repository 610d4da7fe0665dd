package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.one;
import static kd.bos.permission.log.PermLogTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import kd.bos.bd.log.api.IBDLogService;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.context.RequestContext;
import kd.bos.host.Mq;
import kd.bos.host.Services;
import kd.bos.host.Registry;
import kd.bos.schedule.executor.AbstractTask;

/** The diff queue on RabbitMQ on this machine (queues of this run only): a logged change reaching the consumer, and the resend of refused messages. */
class PermLogRabbitTest {

    private static final String SERVER = "amqp://guest:guest@localhost:5672";
    private static final String CLUSTER = "test-permlog-" + ProcessHandle.current().pid();
    private static final String QUEUE = CLUSTER + ".base.perm_logdiff_service";

    private static Connection connection;
    private static Channel channel;

    @BeforeAll
    static void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(SERVER);
        connection = factory.newConnection();
        channel = connection.createChannel();
    }

    @AfterAll
    static void disconnect() throws Exception {
        for (String regionQueue : Registry.consumers().keySet()) {
            channel.queueDelete(CLUSTER + "." + regionQueue.replace('/', '.'));
        }
        connection.close();
    }

    @BeforeEach
    void reset() throws Exception {
        System.setProperty("mq.server.default", SERVER);
        System.setProperty("mq.cluster", CLUSTER);
        PermLogTestData.reset();
        channel.queueDelete(QUEUE);
        channel.queueDeclare(QUEUE, true, false, false, null);
    }

    @Test
    void keptDiffMessageIsSentAgainAndLeavesTheTable() throws Exception {
        sql("INSERT INTO t_perm_log_diff_failmsg (fid, fmessage, fretrytimes) VALUES (1, ?, 0)",
                "{\"logType\":\"perm_log\",\"needExt\":true,\"num\":4}");
        sql("INSERT INTO t_perm_log_diff_failmsg (fid, fmessage, fretrytimes, fnextretrytime) VALUES (2, ?, 1, ?)",
                "{\"logType\":\"perm_log\",\"needExt\":true,\"num\":2}", System.currentTimeMillis() + 60000);

        ((AbstractTask) Registry.create(Registry.task("PermLogDiffFailMsgResendTask"))).execute(RequestContext.get(), new HashMap<>());

        assertEquals("2", one("SELECT LISTAGG(fid) FROM t_perm_log_diff_failmsg"));
        GetResponse r = channel.basicGet(QUEUE, true);
        assertNotNull(r);
        JSONObject body = JSON.parseObject(new String(r.getBody(), "UTF-8")).getJSONObject("body");
        assertEquals("perm_log", body.getString("logType"));
        assertEquals(4, body.getIntValue("num"));
    }

    @Test
    void loggedChangeReachesTheConsumerThroughTheQueue() throws Exception {
        String pre = "{\"roleNumber\":\"BR1\",\"userList\":[{\"userId\":21,\"trueName\":\"Ann\"}]}";
        String after = "{\"roleNumber\":\"BR1\",\"userList\":[{\"userId\":22,\"trueName\":\"Bob\"}],\"affectUserList\":[{\"fid\":22,\"ftruename\":\"Bob\"}]}";
        Map<String, Object> record = new HashMap<>();
        record.put("number", "PL1");
        record.put("busi_type", "busi_role_assignuser");
        record.put("pre_data", pre);
        record.put("after_data", after);
        ((IBDLogService) Services.get(IBDLogService.class.getName())).addLog(new BDLogInfo("perm_log", Arrays.asList(record), true));

        int drained = 0;
        for (int i = 0; i < 400 && drained == 0; i++) {
            drained = Mq.drain("base", "perm_logdiff_service");
            Thread.sleep(drained == 0 ? 5 : 0);
        }

        assertEquals(1, drained);
        assertEquals("1", one("SELECT fhas_gendiff FROM t_perm_log WHERE fnumber = 'PL1'"));
    }
}
