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
            @Override
            public void publish(Object message) {
                Mq.deliver(region, queue, message);
            }

            @Override
            public void close() {
            }
        };
    }
}
