package kd.bos.bd.log.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.ReturnListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A RabbitMQ channel with publisher callbacks: the broker's confirms and returns reach every
 * listener added to the channel. Confirms are handed to the listeners on the executor, so a
 * listener's work never holds up the connection.
 */
public class BDPublisherCallbackChannel implements ConfirmListener, ReturnListener {

    private static final Log logger = LogFactory.getLog(BDPublisherCallbackChannel.class);

    /**
     * Receives the broker's answers for messages published on the channel.
     */
    public interface Listener {

        /**
         * ack true when the broker took the message, false when it refused it. With multi, every
         * publish on the channel up to and including the sequence number deliveryTag is answered at
         * once.
         */
        void handleConfirm(BDPublisherCallbackChannel channel, boolean ack, long deliveryTag, boolean multi);

        /**
         * A mandatory message the broker could not route to any queue.
         */
        void handleReturn(int replyCode, String replyText, String exchange, String routingKey,
                          BasicProperties properties, byte[] body) throws IOException;
    }

    private final Channel delegate;

    private final ExecutorService executor;

    private final Object targetMonitor = new Object();

    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private volatile boolean confirmMode;

    /**
     * Publish sequence numbers the broker has not answered yet, and those it refused. A cached
     * channel serves many senders, so each thread waits only for what it published itself.
     */
    private final SortedSet<Long> unconfirmed = new ConcurrentSkipListSet<>();

    private final Set<Long> refused = ConcurrentHashMap.newKeySet();

    private final ThreadLocal<List<Long>> publishedByThread = ThreadLocal.withInitial(ArrayList::new);

    public BDPublisherCallbackChannel(Channel delegate, ExecutorService executor) {
        this.delegate = delegate;
        this.executor = executor;
        delegate.addConfirmListener(this);
        delegate.addReturnListener(this);
    }

    /**
     * A listener waits for confirms, so the channel is put in confirm mode. Adding the same
     * listener again changes nothing.
     */
    public void addListener(Listener listener) throws IOException {
        listeners.add(listener);
        confirmSelect();
    }

    /**
     * Puts the channel in confirm mode once, and starts a new round for the calling thread: a
     * later waitForConfirms waits only for what the thread publishes from here on.
     */
    public void confirmSelect() throws IOException {
        publishedByThread.get().clear();
        if (confirmMode) {
            return;
        }
        try {
            delegate.confirmSelect();
            confirmMode = true;
        } catch (IOException | RuntimeException e) {
            BDRabbitmqUtils.setPhysicalCloseRequired(true);
            throw e;
        }
    }

    public long getNextPublishSeqNo() {
        return delegate.getNextPublishSeqNo();
    }

    public void basicPublish(String exchange, String routingKey, boolean mandatory, AMQP.BasicProperties props,
                             byte[] body) throws IOException {
        try {
            synchronized (targetMonitor) {
                if (confirmMode) {
                    long seq = delegate.getNextPublishSeqNo();
                    unconfirmed.add(seq);
                    publishedByThread.get().add(seq);
                }
                delegate.basicPublish(exchange, routingKey, mandatory, props, body);
            }
        } catch (IOException | RuntimeException e) {
            BDRabbitmqUtils.setPhysicalCloseRequired(true);
            throw e;
        }
    }

    /**
     * Waits until the broker has answered every message this thread published on the channel
     * since its last wait; false if it refused any of them.
     */
    public boolean waitForConfirms() throws InterruptedException {
        List<Long> mine = publishedByThread.get();
        try {
            synchronized (unconfirmed) {
                while (delegate.isOpen() && !Collections.disjoint(mine, unconfirmed)) {
                    unconfirmed.wait(100L);
                }
            }
            if (!Collections.disjoint(mine, unconfirmed)) {
                BDRabbitmqUtils.setPhysicalCloseRequired(true);
                throw new IllegalStateException("channel closed before the broker answered");
            }
            boolean acked = true;
            for (Long seq : mine) {
                acked &= !refused.remove(seq);
            }
            return acked;
        } finally {
            mine.clear();
        }
    }

    public boolean isOpen() {
        return delegate.isOpen();
    }

    public Channel getTargetChannel() {
        return delegate;
    }

    public Object getTargetMonitor() {
        return targetMonitor;
    }

    @Override
    public void handleAck(long deliveryTag, boolean multiple) {
        confirm(true, deliveryTag, multiple);
    }

    @Override
    public void handleNack(long deliveryTag, boolean multiple) {
        confirm(false, deliveryTag, multiple);
    }

    private void confirm(boolean ack, long deliveryTag, boolean multiple) {
        synchronized (unconfirmed) {
            Collection<Long> answered = multiple ? new ArrayList<>(unconfirmed.headSet(deliveryTag + 1))
                    : Collections.singletonList(deliveryTag);
            for (Long seq : answered) {
                if (unconfirmed.remove(seq) && !ack) {
                    refused.add(seq);
                }
            }
            unconfirmed.notifyAll();
        }
        for (Listener listener : listeners) {
            executor.execute(() -> listener.handleConfirm(this, ack, deliveryTag, multiple));
        }
    }

    @Override
    public void handleReturn(int replyCode, String replyText, String exchange, String routingKey,
                             AMQP.BasicProperties properties, byte[] body) {
        for (Listener listener : listeners) {
            try {
                listener.handleReturn(replyCode, replyText, exchange, routingKey, properties, body);
            } catch (IOException e) {
                logger.error("BDPublisherCallbackChannel.handleReturn error", e);
            }
        }
    }
}
