// Stand-in for the platform: one open connection per configured RabbitMQ server (setting mq.server.<key>, an amqp:// URI), with the queues of the registered consumers declared on it.
package kd.bos.rabbitmq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.host.Registry;
import kd.bos.mq.support.QueueManager;

public class RabbitmqFactory {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    public static synchronized Connection getConnection(String serverKey) {
        Connection c = CONNECTIONS.get(serverKey);
        if (c != null && c.isOpen()) {
            return c;
        }
        String uri = System.getProperty("mq.server." + serverKey);
        if (uri == null || uri.isEmpty()) {
            throw new IllegalStateException("no MQ server configured: set mq.server." + serverKey);
        }
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(uri);
            factory.setThreadFactory(r -> {
                Thread t = new Thread(r, "rabbitmq-" + serverKey);
                t.setDaemon(true);
                return t;
            });
            c = factory.newConnection();
            try (Channel ch = c.createChannel()) {
                for (String regionQueue : Registry.consumers().keySet()) {
                    String[] rq = regionQueue.split("/", 2);
                    ch.queueDeclare(QueueManager.getRealQueueName(rq[0], rq[1]), true, false, false, null);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot connect to MQ server " + serverKey + ": " + e.getMessage(), e);
        }
        CONNECTIONS.put(serverKey, c);
        return c;
    }
}
