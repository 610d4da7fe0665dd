// Stand-in for the platform: delivers each published message to the consumer registered for its region and queue, and records how it was settled.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class Mq {
    /** "queue messageId ack|deny|discard", newest last. */
    public static final List<String> SETTLED = Collections.synchronizedList(new ArrayList<>());

    private Mq() {
    }

    /**
     * Hands the messages waiting in the queue on the MQ server to the queue's consumer, one by one, as the platform's
     * consumer container does: acked and discarded ones leave the queue; a denied or unsettled one goes back and the
     * draining stops. Returns the number of messages handed over.
     */
    public static int drain(String region, String queue) {
        String name = kd.bos.mq.support.QueueManager.getRealQueueName(region, queue);
        com.rabbitmq.client.Connection c = kd.bos.rabbitmq.RabbitmqFactory.getConnection(
                kd.bos.mq.rabbit.ChannelFactory.getRegionServerKey(region));
        int n = 0;
        try (com.rabbitmq.client.Channel ch = c.createChannel()) {
            com.rabbitmq.client.GetResponse r;
            while ((r = ch.basicGet(name, false)) != null) {
                long tag = r.getEnvelope().getDeliveryTag();
                String id = deliver(region, queue, kd.bos.mq.support.MessageSerde.get().decode(r.getBody()).getBody());
                n++;
                boolean settled = false;
                synchronized (SETTLED) {
                    for (String s : SETTLED) {
                        settled |= s.startsWith(queue + " " + id + " ") && !s.endsWith(" deny");
                    }
                }
                if (!settled) {
                    ch.basicNack(tag, false, true);
                    break;
                }
                ch.basicAck(tag, false);
            }
        } catch (java.io.IOException | java.util.concurrent.TimeoutException e) {
            throw new IllegalStateException("cannot read queue " + name + ": " + e.getMessage(), e);
        }
        return n;
    }

    /** Hands the message to the queue's consumer; returns the message id. */
    public static String deliver(String region, String queue, Object message) {
        String cls = Registry.consumer(region, queue);
        if (cls == null) {
            throw new IllegalStateException("no consumer registered for " + region + "/" + queue);
        }
        String id = UUID.randomUUID().toString();
        MessageConsumer c = (MessageConsumer) Registry.create(cls);
        c.onMessage(message, id, false, new MessageAcker() {
            @Override
            public void ack(String messageId) {
                SETTLED.add(queue + " " + messageId + " ack");
            }

            @Override
            public void deny(String messageId) {
                SETTLED.add(queue + " " + messageId + " deny");
            }

            @Override
            public void discard(String messageId) {
                SETTLED.add(queue + " " + messageId + " discard");
            }
        });
        return id;
    }
}
