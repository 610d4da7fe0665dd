// Stand-in for the platform: a consumer of a message queue, registered in a definition file.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);

    /** The database route the consumer works on, or null. */
    default String getRouteKey() {
        return null;
    }
}
