/*
 * Runs the log publishers against the RabbitMQ server that BDLogTestData connects to. The tests
 * check delivery with the request context, storing of refused messages, reuse of cached publisher
 * channels, the resend task's back-off and the permission-diff queue. Queues are set up per test
 * with BDLogTestData.queue, whose last argument true makes the queue refuse what is sent to it,
 * and are deleted once after all tests. publishRefusedOnTwoNewChannels holds the broker's confirm
 * callbacks back until both messages are out, so that equal publish numbers on two channels must
 * not overwrite each other.
 */
package kd.bos.bd.log;

import static kd.bos.bd.log.BDLogTestData.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.rabbitmq.BDCachingConnectionFactory;
import kd.bos.bd.log.rabbitmq.BDConnection;
import kd.bos.bd.log.rabbitmq.BDMQPublishService;
import kd.bos.bd.log.rabbitmq.BDPublisherCallbackChannel;
import kd.bos.bd.log.service.ExtHandlePublishService;
import kd.bos.context.RequestContext;
import kd.bos.host.Mq;
import kd.bos.host.Registry;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.schedule.executor.AbstractTask;

/** Publishing straight to RabbitMQ (the real server on this machine). */
class BDLogRabbitTest {

    /**
     * Queue names join the cluster prefix, region and queue with dots.
     */
    private static final String LOG_QUEUE = BDLogTestData.MQ_CLUSTER + ".base.bd_log_service";
    private static final String DIFF_QUEUE = BDLogTestData.MQ_CLUSTER + ".base.perm_logdiff_service";

    private static Connection connection;
    private static Channel channel;

    @BeforeAll
    static void connect() throws Exception {
        connection = BDLogTestData.rabbit();
        channel = connection.createChannel();
    }

    @AfterAll
    static void disconnect() throws Exception {
        // Registry keys have the form region/queue, so the slash becomes a dot to give the queue's
        // real name.
        for (String regionQueue : Registry.consumers().keySet()) {
            channel.queueDelete(BDLogTestData.MQ_CLUSTER + "." + regionQueue.replace('/', '.'));
        }
        channel.queueDelete(DIFF_QUEUE);
        connection.close();
    }

    @BeforeEach
    void reset() throws Exception {
        BDLogTestData.reset();
        // Each test starts with the log queue accepting messages; a test that needs refusals sets
        // it up again.
        BDLogTestData.queue(channel, LOG_QUEUE, false);
    }

    /**
     * The task is created by its registered name and run with the current context and no
     * parameters.
     */
    private static void runResendTask() {
        ((AbstractTask) Registry.create(Registry.task("BDLogFailMsgResendTask"))).execute(RequestContext.get(), new HashMap<>());
    }

    /**
     * Closes and reopens the publishers' connection: the channels they keep close with it and are
     * dropped at the next take.
     */
    private static void dropCachedChannels() throws Exception {
        // Closing the connection closes every channel cached on it; getConnection opens a new one,
        // so later takes make fresh channels.
        String serverKey = ChannelFactory.getRegionServerKey(EnumBDLogType.BD.getRegion());
        RabbitmqFactory.getConnection(serverKey).close();
        RabbitmqFactory.getConnection(serverKey);
    }

    /**
     * Publishes the two messages one after the other, each on a new channel of its own (so both are
     * number 1 of their channel), to the queue that refuses them; the broker's answers reach the
     * publisher only once both are published.
     */
    private static void publishRefusedOnTwoNewChannels(String queue, Executable publishFirst, Executable publishSecond)
            throws Throwable {
        // Dropping the cache first makes the two channels built below the ones the publishers get.
        dropCachedChannels();
        BDLogTestData.queue(channel, queue, true);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(2);
        // A single-thread executor whose tasks wait on release before running the real answer.
        // answered counts down when an answer is queued, not when it runs, so both answers are
        // queued before either is handled.
        ExecutorService answers = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable answer) {
                super.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    answer.run();
                });
                answered.countDown();
            }
        };
        // Both channels are built on the test's connection with the holding executor and handed to
        // the cache through closeChannel, so the two sends publish on them.
        BDPublisherCallbackChannel first = new BDPublisherCallbackChannel(connection.createChannel(), answers);
        BDPublisherCallbackChannel second = new BDPublisherCallbackChannel(connection.createChannel(), answers);
        BDCachingConnectionFactory.getInstance().closeChannel(first);
        BDCachingConnectionFactory.getInstance().closeChannel(second);

        publishFirst.execute();
        publishSecond.execute();

        // A next number of 2 on each channel means each carried exactly one publish, numbered 1.
        assertEquals(2, first.getNextPublishSeqNo());
        assertEquals(2, second.getNextPublishSeqNo());
        // Both answers must be queued within ten seconds. Releasing them and then awaiting
        // termination lets both run to the end, so the stored rows exist before the caller counts
        // them.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        release.countDown();
        answers.shutdown();
        assertTrue(answers.awaitTermination(10, TimeUnit.SECONDS));
        first.getTargetChannel().close();
        second.getTargetChannel().close();
    }

    @Test
    void publishedLogReachesTheQueueWithItsContext() throws Exception {
        // true means the broker acked; the body is the list of logs, and the context carries user
        // id "7" from the test data.
        assertTrue(BDMQPublishService.getInstance().sendForResult(List.of(BDLogTestData.permLog("R1", false))));

        JSONObject message = BDLogTestData.take(channel, LOG_QUEUE);
        assertEquals("R1", message.getJSONArray("body").getJSONObject(0).getJSONArray("list").getJSONObject(0).getString("number"));
        assertEquals("7", message.getJSONObject("requestContext").getString("userId"));
    }

    @Test
    void refusedLogIsKeptForResend() throws Exception {
        BDLogTestData.queue(channel, LOG_QUEUE, true);

        // send returns before the broker answers; the row is written later from the confirm
        // callback, hence the waiting query.
        BDMQPublishService.getInstance().send(List.of(BDLogTestData.permLog("R2", false)));

        String message = BDLogTestData.await("SELECT fmessage FROM t_bdlog_failmsg WHERE fretrytimes = 0");
        assertEquals("R2", JSON.parseArray(message).getJSONObject(0).getJSONArray("list").getJSONObject(0).getString("number"));
    }

    @Test
    void logsRefusedOnTwoChannelsWithTheSameNumberAreBothKeptForResend() throws Throwable {
        publishRefusedOnTwoNewChannels(LOG_QUEUE,
                () -> BDMQPublishService.getInstance().send(List.of(BDLogTestData.permLog("R4", false))),
                () -> BDMQPublishService.getInstance().send(List.of(BDLogTestData.permLog("R5", false))));

        // One row for each message shows that two refusals both numbered 1, on different channels,
        // were stored separately.
        assertEquals("1", one("SELECT COUNT(*) FROM t_bdlog_failmsg WHERE fmessage LIKE ?", "%\"R4\"%"));
        assertEquals("1", one("SELECT COUNT(*) FROM t_bdlog_failmsg WHERE fmessage LIKE ?", "%\"R5\"%"));
    }

    @Test
    void aChannelInUseIsHandedOutAgainOnlyOnceReturned() throws Exception {
        dropCachedChannels();
        BDConnection publisher = BDCachingConnectionFactory.getInstance().createConnection();

        BDPublisherCallbackChannel first = publisher.createChannel();
        BDPublisherCallbackChannel second = publisher.createChannel();
        // While both channels are out, the cache hands out different ones.
        assertNotSame(first, second);

        BDCachingConnectionFactory.getInstance().closeChannel(first);
        // A returned channel is the next one handed out; both are returned at the end so the cache
        // is left with them.
        assertSame(first, publisher.createChannel());
        BDCachingConnectionFactory.getInstance().closeChannel(first);
        BDCachingConnectionFactory.getInstance().closeChannel(second);
    }

    @Test
    void resendTaskDeliversKeptLogAndBacksOffWhenRefused() throws Exception {
        BDLogInfo log = BDLogTestData.permLog("R3", false);
        log.getList().get(0).put("oper_id", 7L);
        log.getList().get(0).put("oper_org_id", 100L);
        String kept = JSON.toJSONString(List.of(log));
        BDLogTestData.sql("INSERT INTO t_bdlog_failmsg (fid, fmessage, fretrytimes) VALUES (1, ?, 0)", kept);
        // Row 1 is due now. Row 2 was retried once, and its next retry is 60000 ms ahead, so this
        // run skips it.
        BDLogTestData.sql("INSERT INTO t_bdlog_failmsg (fid, fmessage, fretrytimes, fnextretrytime) VALUES (2, ?, 1, ?)",
                kept, System.currentTimeMillis() + 60000);

        runResendTask();

        // Only row 2 is left and one message reached the queue; the stored log row shows the
        // operator and organisation names looked up from ids 7 and 100.
        assertEquals("2", one("SELECT LISTAGG(fid) FROM t_bdlog_failmsg"));
        assertEquals(1, Mq.drain("base", "bd_log_service"));
        assertEquals("R3 Li Lei Head office", one("SELECT fnumber || ' ' || foper_name || ' ' || foper_org_name FROM t_perm_log"));

        // Clearing the next retry time makes row 2 due, and the queue now refuses.
        BDLogTestData.sql("UPDATE t_bdlog_failmsg SET fnextretrytime = NULL");
        BDLogTestData.queue(channel, LOG_QUEUE, true);
        long before = System.currentTimeMillis();
        runResendTask();

        // The retry count goes from 1 to 2, and the next retry is put at least 600000 ms, ten
        // minutes, after the run started.
        assertEquals("2", one("SELECT fretrytimes FROM t_bdlog_failmsg WHERE fid = 2"));
        assertTrue(Long.parseLong(one("SELECT fnextretrytime FROM t_bdlog_failmsg WHERE fid = 2")) >= before + 600000L);
    }

    @Test
    void permissionLogTriggersTheDiffQueue() throws Exception {
        BDLogTestData.queue(channel, DIFF_QUEUE, false);

        // Only the permission log type sends to the diff queue; the bd_log call sends nothing, so
        // the second take finds the queue empty and gives null.
        ExtHandlePublishService.needExtHandle(new ExtHandleMsg(true, "perm_log", 3));
        ExtHandlePublishService.needExtHandle(new ExtHandleMsg(true, "bd_log", 3));

        JSONObject body = BDLogTestData.take(channel, DIFF_QUEUE).getJSONObject("body");
        assertEquals("perm_log", body.getString("logType"));
        assertEquals(3, body.getIntValue("num"));
        assertNull(BDLogTestData.take(channel, DIFF_QUEUE));
    }

    @Test
    void diffMessagesRefusedOnTwoChannelsWithTheSameNumberAreBothKeptForResend() throws Throwable {
        // The same held-back check as for logs, this time for diff messages with num 4 and 5,
        // which are stored in the diff failure table.
        publishRefusedOnTwoNewChannels(DIFF_QUEUE,
                () -> ExtHandlePublishService.needExtHandle(new ExtHandleMsg(true, "perm_log", 4)),
                () -> ExtHandlePublishService.needExtHandle(new ExtHandleMsg(true, "perm_log", 5)));

        assertEquals("1", one("SELECT COUNT(*) FROM t_perm_log_diff_failmsg WHERE fmessage LIKE ?", "%\"num\":4%"));
        assertEquals("1", one("SELECT COUNT(*) FROM t_perm_log_diff_failmsg WHERE fmessage LIKE ?", "%\"num\":5%"));
    }
}
