/*
 * Sends log post-processing messages to the extension queue of a log type through cached publisher
 * channels, either returning at once (send) or waiting for the broker's answer (sendForResult).
 * send registers this object as the channel's listener, files the message under its channel and
 * publish number in confirmMap, and then publishes. When the broker's answer arrives,
 * handleConfirm takes the answered entries out of the map; only refused ones are written to the
 * failure-message table with retry count 0. Returned, unroutable messages are only logged.
 */
package kd.bos.bd.log.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BasicProperties;

import java.io.IOException;
import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeoutException;

import kd.bos.bd.log.constants.BDLogConst;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.ConstantsHelper;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 日志后置处理（如权限日志差异）消息发送：按日志类型发往其扩展处理队列，
 * 消息被 rabbitmq 拒收时写入 t_perm_log_diff_failmsg，由重试任务重发
 */
public class ExtMQPublishService implements BDPublisherCallbackChannel.Listener {

    private static final Log logger = LogFactory.getLog(ExtMQPublishService.class);

    private static final ExtMQPublishService instance = new ExtMQPublishService();

    /**
     * Messages awaiting the broker's confirm, per channel (each numbers its publishes on its own),
     * keyed by publish sequence number; a channel that is gone takes its map with it.
     */
    private final Map<BDPublisherCallbackChannel, SortedMap<Long, Message>> confirmMap =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Source of publisher channels; BDRabbitmqUtils.closeChannel hands each channel back once the
     * publish is done.
     */
    private static final BDCachingConnectionFactory connectionFactory = BDCachingConnectionFactory.getInstance();

    private ExtMQPublishService() {
    }

    public static ExtMQPublishService getInstance() {
        return instance;
    }

    /**
     * Publishes to the extension queue of the log type and returns at once; a refusal reported by
     * the broker later is stored for the resend task.
     */
    public void send(Object message, String logType) throws IOException {
        // Left null until a channel is made, so the finally block also runs when creating the
        // connection or channel throws.
        BDPublisherCallbackChannel channel = null;
        try {
            channel = connectionFactory.createConnection().createChannel();
            // Adding the listener also turns on confirm mode, and adding it again to a cached
            // channel adds no second listener. It must come before the sequence number is read,
            // because the RabbitMQ client numbers publishes only in confirm mode.
            channel.addListener(this);
            // The number the broker's confirm will carry; on a new channel the first publish is 1.
            long seq = channel.getNextPublishSeqNo();
            Message msg = toMessage(message);
            // The message is filed before publishing, so a confirm that arrives at once still
            // finds it; channels are keyed separately because two channels can both use number 1.
            confirmMap.computeIfAbsent(channel, c -> new ConcurrentSkipListMap<>()).put(seq, msg);
            // The default exchange "" routes by queue name; mandatory true makes an unroutable
            // message come back through handleReturn.
            channel.basicPublish("", queueName(logType), true, properties(), MessageSerde.get().encode(msg));
        } finally {
            // The channel goes back before the answer arrives; the answer reaches handleConfirm
            // later on the channel's executor.
            BDRabbitmqUtils.closeChannel(channel);
        }
    }

    /**
     * Publishes and waits for the broker's answer: false if it refused the message.
     */
    public boolean sendForResult(Object message, String logType) throws IOException, TimeoutException, InterruptedException {
        BDPublisherCallbackChannel channel = null;
        try {
            channel = connectionFactory.createConnection().createChannel();
            // confirmSelect is used here instead of addListener and nothing is filed in
            // confirmMap, so a refusal comes back as false instead of as a table row.
            channel.confirmSelect();
            channel.basicPublish("", queueName(logType), true, properties(), MessageSerde.get().encode(toMessage(message)));
            return channel.waitForConfirms();
        } finally {
            BDRabbitmqUtils.closeChannel(channel);
        }
    }

    private String queueName(String logType) {
        EnumBDLogType type = EnumBDLogType.getEnum(logType);
        // The log type gives the region and queue name, which QueueManager turns into the real
        // queue name.
        return QueueManager.getRealQueueName(type.getExtHandleRegion(), type.getExtHandleQueueName());
    }

    private AMQP.BasicProperties properties() {
        // Delivery mode 2 is AMQP's persistent delivery.
        return new AMQP.BasicProperties.Builder().deliveryMode(2).contentEncoding("UTF-8").build();
    }

    private Message toMessage(Object body) {
        Message message = new Message();
        message.setBody(body);
        message.setInnerId(RandomUtils.nextLong());
        message.setMessageTime();
        // The request context is captured at send time and restored in handleConfirm before the
        // failure row is written.
        message.setRequestContext(RequestContextCreator.createForMQ());
        return message;
    }

    @Override
    public void handleConfirm(BDPublisherCallbackChannel channel, boolean ack, long deliveryTag, boolean multi) {
        Map<Long, Message> cache = new HashMap<>();
        // computeIfAbsent gives an empty map for a channel with nothing filed, so an answer to a
        // publish that send did not make removes nothing.
        SortedMap<Long, Message> pending = confirmMap.computeIfAbsent(channel, c -> new ConcurrentSkipListMap<>());
        if (!multi) {
            Message message = pending.remove(deliveryTag);
            if (message != null) {
                cache.put(deliveryTag, message);
            }
        } else {
            // headMap(deliveryTag + 1) covers every pending number up to the tag: for tag 5 it
            // holds 1 to 5. Removing through its iterator removes the entries from the channel's
            // map.
            Iterator<Map.Entry<Long, Message>> iterator = pending.headMap(deliveryTag + 1).entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Message> entry = iterator.next();
                cache.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
        // An ack only needs the entries removed; a refusal that matched no filed message has
        // nothing to store.
        if (ack || cache.isEmpty()) {
            return;
        }
        try {
            // One id per stored message is taken in a single call, and i walks them in the order
            // the messages are written.
            long[] ids = ID.genLongIds(cache.size());
            int i = 0;
            for (Message message : cache.values()) {
                RequestContext rc = message.getRequestContext();
                // Each row is written under a new trace id, with the sender's context restored on
                // this executor thread.
                rc.setTraceId(TraceIdUtil.createTraceIdString());
                RequestContextCreator.restoreForMQ(rc);
                // Parameters: id, message body as JSON, retry count 0 and creation date.
                Object[] param = {ids[i++], JSON.toJSONString(message.getBody()), 0, new Date(System.currentTimeMillis())};
                DB.execute(DBRoute.log, "INSERT INTO " + BDLogConst.T_PERM_LOG_DIFF_FAILMSG
                        + " (FID,FMESSAGE,FRETRYTIMES,FCREATETIME) VALUES(?,?,?,?)", param);
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, since this runs as an executor task that no
            // caller waits on.
            logger.error("{}后置处理消息发送失败记录写入数据库失败:", ConstantsHelper.getBDLogPrefixExt(), e);
        }
    }

    @Override
    public void handleReturn(int replyCode, String replyText, String exchange, String routingKey,
                             BasicProperties properties, byte[] body) {
        // Only the routing key of the unroutable message is logged.
        logger.info("{}后置处理消息未路由到队列----handleReturn, {}", ConstantsHelper.getBDLogPrefixExt(), routingKey);
    }
}
