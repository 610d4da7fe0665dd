// Stand-in for the platform: which configured MQ server a region's queues live on.
package kd.bos.mq.rabbit;

public class ChannelFactory {

    /** The server key of the region: the setting mq.region.&lt;region&gt;, else "default". */
    public static String getRegionServerKey(String region) {
        return System.getProperty("mq.region." + region, "default");
    }
}
