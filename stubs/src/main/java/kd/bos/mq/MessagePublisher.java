// Stand-in for the platform: publishes messages to one queue.
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {
    void publish(Object message);

    /** Publishes as part of the route's database transaction: here at once. */
    default void publishInDbTranscation(String routeKey, Object message) {
        publish(message);
    }

    @Override
    void close();
}
