package kd.bos.bd.log.rabbitmq;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Releasing channels: a channel goes back to the factory's cache unless a call on it failed on
 * this thread, in which case it is closed outright.
 */
public class BDRabbitmqUtils {

    private static final Log logger = LogFactory.getLog(BDRabbitmqUtils.class);

    private static final ThreadLocal<Boolean> physicalCloseRequired = new ThreadLocal<>();

    /**
     * A null channel (none was obtained) is ignored; close failures are only logged.
     */
    public static void closeChannel(BDPublisherCallbackChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            BDCachingConnectionFactory.getInstance().closeChannel(channel);
        } catch (Exception e) {
            logger.info("BDRabbitmqUtils.closeChannel error", e.getMessage());
        }
    }

    /**
     * Whether a call on a channel failed on this thread since the last check; reading clears it.
     */
    public static boolean isPhysicalCloseRequired() {
        Boolean required = physicalCloseRequired.get();
        physicalCloseRequired.remove();
        return required != null && required;
    }

    static void setPhysicalCloseRequired(boolean required) {
        physicalCloseRequired.set(required);
    }
}
