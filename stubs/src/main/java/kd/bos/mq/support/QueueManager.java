// Stand-in for the platform: the name a region's queue has on the MQ server, "<region>.<queue>", after the host's cluster name (setting mq.cluster) when one is set.
package kd.bos.mq.support;

public class QueueManager {
    public static String getRealQueueName(String region, String queue) {
        String cluster = System.getProperty("mq.cluster", "");
        return (cluster.isEmpty() ? "" : cluster + ".") + region + "." + queue;
    }
}
