/*
 * Singleton that publishes log payloads to the BD region queue through the caching channel
 * factory. send registers this object as the channel's listener and records each message under its
 * publish sequence number. handleConfirm then drops confirmed entries, and on a negative ack
 * writes each message body to t_bdlog_failmsg. sendForResult instead turns on confirms itself and
 * blocks until the broker answers. Both paths hand the channel back through
 * BDRabbitmqUtils.closeChannel in a finally block.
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
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeoutException;

import kd.bos.bd.log.api.model.BDLogInfo;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.RandomUtils;

public class BDMQPublishService implements BDPublisherCallbackChannel.Listener {

    private static final Log logger = LogFactory.getLog(BDMQPublishService.class);

    private static final BDMQPublishService instance = new BDMQPublishService();

    /**
     * Messages awaiting broker confirm, per channel (each numbers its publishes on its own), keyed
     * by publish sequence number. The maps are sorted so a multiple confirm can take every key up
     * to the acked one; a channel that is gone takes its map with it.
     */
    private final Map<BDPublisherCallbackChannel, SortedMap<Long, Message>> confirmMap =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final BDCachingConnectionFactory connectionFactory = BDCachingConnectionFactory.getInstance();

    private BDMQPublishService() {
    }

    public static BDMQPublishService getInstance() {
        return instance;
    }

    private void addListener(BDPublisherCallbackChannel channel) throws IOException {
        channel.addListener(this);
    }

    public void send(Object message) throws IOException {
        BDPublisherCallbackChannel channel = null;
        try {
            BDConnection connection = connectionFactory.createConnection();
            channel = connection.createChannel();
            addListener(channel);
            // Delivery mode 2 marks the message persistent in AMQP.
            AMQP.BasicProperties properties =
                    new AMQP.BasicProperties.Builder().deliveryMode(2).contentEncoding("UTF-8").build();
            // The sequence number is read before publishing, so it equals the delivery tag the
            // broker later confirms. The entry is stored before basicPublish so that a quick
            // confirm still finds it.
            long seq = channel.getNextPublishSeqNo();
            Message msg = toMessage(message);
            byte[] bytes = MessageSerde.get().encode(msg);
            confirmMap.computeIfAbsent(channel, c -> new ConcurrentSkipListMap<>()).put(seq, msg);
            String QUEUE_NAME =
                    QueueManager.getRealQueueName(EnumBDLogType.BD.getRegion(), EnumBDLogType.BD.getQueueName());
            // The empty exchange name is the AMQP default exchange, which routes by queue name.
            // mandatory=true makes the broker return unroutable messages to handleReturn.
            channel.basicPublish("", QUEUE_NAME, true, properties, bytes);
        } finally {
            BDRabbitmqUtils.closeChannel(channel);
        }

    }

    public boolean sendForResult(Object message) throws IOException, TimeoutException, InterruptedException {
        BDPublisherCallbackChannel channel = null;
        try {
            BDConnection connection = connectionFactory.createConnection();
            channel = connection.createChannel();
            // Puts the channel into publisher-confirm mode, so waitForConfirms below has acks to
            // wait for.
            channel.confirmSelect();

            AMQP.BasicProperties properties =
                    new AMQP.BasicProperties.Builder().deliveryMode(2).contentEncoding("UTF-8").build();
            Message msg = toMessage(message);
            byte[] bytes = MessageSerde.get().encode(msg);

            String QUEUE_NAME =
                    QueueManager.getRealQueueName(EnumBDLogType.BD.getRegion(), EnumBDLogType.BD.getQueueName());
            channel.basicPublish("", QUEUE_NAME, true, properties, bytes);
            // waitForConfirms blocks until every outstanding publish on the channel is acked or
            // nacked. It returns false if any was nacked.
            return channel.waitForConfirms();
        } finally {
            BDRabbitmqUtils.closeChannel(channel);
        }
    }

    /**
     * Wraps the body with a random inner ID, the current message time and an MQ request context.
     * When that context lacks an account or tenant ID, the body is tried as a JSON list of
     * BDLogInfo. If the list is non-empty, the thread's current RequestContext is used instead.
     * Parse errors keep the MQ context.
     */
    private Message toMessage(Object body) {
        Message message = new Message();
        message.setBody(body);
        message.setInnerId(RandomUtils.nextLong());
        message.setMessageTime();
        message.setConsumeSynchronizeTag(null);
        RequestContext rc = RequestContextCreator.createForMQ();
        if (rc.getAccountId() == null || rc.getTenantId() == null) {
            try {
                List<BDLogInfo> logInfoList = JSON.parseArray(JSON.toJSONString(body), BDLogInfo.class);
                if (CollectionUtils.isNotEmpty(logInfoList)) {
                    BDLogInfo logInfo = logInfoList.get(0);
                    rc = RequestContext.get();
                }
            } catch (Exception e) {
            }
        }
        message.setRequestContext(rc);

        return message;
    }

    @Override
    public void handleConfirm(BDPublisherCallbackChannel channel, boolean ack, long deliveryTag, boolean multi) {
        Map<Long, Message> cache = new HashMap<>();
        // An unknown channel gets an empty map, so a confirm for an untracked tag removes nothing.
        SortedMap<Long, Message> pending = confirmMap.computeIfAbsent(channel, c -> new ConcurrentSkipListMap<>());
        // A single confirm takes only that tag. A multiple confirm takes every pending tag up to
        // and including deliveryTag; for deliveryTag=5, pending tags 1 through 5 are taken.
        if (!multi) {
            Message message = pending.remove(deliveryTag);
            // A tag that is not pending stores a null message. Null values are skipped when
            // failures are written.
            cache.put(deliveryTag, message);
        } else {
            // headMap takes keys strictly below its bound, hence the +1 to include deliveryTag
            // itself.
            Map<Long, Message> messages = pending.headMap(deliveryTag + 1);
            cache.putAll(messages);
            // Removing through the headMap view also removes these entries from the channel's map.
            Iterator<Map.Entry<Long, Message>> iterator = messages.entrySet().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        // Acked messages are only removed from the pending map. Nacked ones are persisted for
        // retry.
        if (!ack) {

            logger.info("{}模拟数据插入数据库======================{}", ConstantsHelper.getBDLogPrefix(), cache.toString());
            if (!cache.isEmpty()) {
                try {
                    // One ID is generated per cache entry up front. The index advances only when a
                    // row is written, so skipped entries leave trailing IDs unused.
                    long[] ids = ID.genLongIds(cache.size());
                    int i = 0;
                    for (Map.Entry<Long, Message> entry : cache.entrySet()) {
                        if (entry.getValue() != null) {
                            Message message = entry.getValue();
                            boolean b = createTraceAndRequestContext(message);
                            if (b) {
                                // Row values are the new ID, the body as JSON, a retry count of 0
                                // and the current time as java.sql.Date.
                                Object[] param = {ids[i++], JSON.toJSONString(entry.getValue().getBody()), 0,
                                        new Date(System.currentTimeMillis())};
                                addMessageToDb(param);
                            } else {
                                logger.error("{}发送MQ失败消息，没有上下文，无法写入数据库表", ConstantsHelper.getBDLogPrefix());
                            }
                        }
                    }
                } catch (Exception e) {
                    // One failed insert or ID request aborts the rest of this batch. The error is
                    // logged and not rethrown to the channel.
                    logger.error("{}发送失败日志写入数据库失败:", ConstantsHelper.getBDLogPrefix(), e);
                }
            }
        }

    }

    @Override
    public void handleReturn(int replyCode, String replyText, String exchange, String routingKey,
                             BasicProperties properties, byte[] body) throws IOException {

        // Returned messages are only logged. Their content is not stored.
        logger.info("{}数据进入交换机----handleReturn", ConstantsHelper.getBDLogPrefix());
    }

    private void addMessageToDb(Object[] params) {

        String sql = "INSERT INTO " + "t_bdlog_failmsg" + " (FID,FMESSAGE,FRETRYTIMES,FCREATETIME) VALUES(?,?,?,?)";
        DB.execute(DBRoute.log, sql, params);
    }

    /**
     * Returns false when the message carries no context. Otherwise it gives that context a fresh
     * trace ID and passes it to restoreForMQ before the database insert.
     */
    private boolean createTraceAndRequestContext(Message message) {
        RequestContext rc = message.getRequestContext();
        if (rc == null) {
            return false;
        }
        String traceId = TraceIdUtil.createTraceIdString();
        rc.setTraceId(traceId);
        RequestContextCreator.restoreForMQ(rc);
        return true;
    }

}
