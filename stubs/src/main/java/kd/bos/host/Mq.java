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
