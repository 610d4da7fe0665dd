// Stand-in for the platform: the request context a message carries, taken when it is sent and restored where it is handled.
package kd.bos.context;

public class RequestContextCreator {

    /** A copy of the current context, to travel with a message. */
    public static RequestContext createForMQ() {
        return RequestContext.get().copy();
    }

    /** Makes the message's context the context of this thread. */
    public static void restoreForMQ(RequestContext rc) {
        RequestContext.set(rc);
    }
}
