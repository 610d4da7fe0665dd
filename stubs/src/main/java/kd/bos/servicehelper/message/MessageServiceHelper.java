// Stand-in for the platform: the message facade; text messages go to the host's outbox (no phone network here), where the start and the tests read them.
package kd.bos.servicehelper.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.message.api.ShortMessageInfo;

public class MessageServiceHelper {
    private static final List<ShortMessageInfo> OUTBOX = new CopyOnWriteArrayList<>();

    /** Sends a text message: it is kept in the outbox; a message with no phone is refused. */
    public static Map<String, Object> sendShortMessage(ShortMessageInfo info) {
        Map<String, Object> result = new HashMap<>();
        boolean ok = info != null && info.getPhone() != null && !info.getPhone().isEmpty();
        if (ok) {
            OUTBOX.add(info);
        }
        result.put("result", ok);
        return result;
    }

    /** The text messages sent so far. */
    public static List<ShortMessageInfo> outbox() {
        return OUTBOX;
    }
}
