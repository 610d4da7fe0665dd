// Stand-in for the platform: the message queue; a publish hands the message to the queue's registered consumer.
package kd.bos.mq;

import kd.bos.host.Mq;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            /** A closed publisher has let go of its connection and sends nothing more. */
            private volatile boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher of " + region + "/" + queue + " is closed");
                }
                Mq.deliver(region, queue, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
