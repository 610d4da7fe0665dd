// Stand-in for the platform: session values; a changed language applies to the session's later requests.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class SessionManager {
    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    public static void editSessionValue(String sessionId, String key, String value) {
        SESSIONS.computeIfAbsent(sessionId, s -> new ConcurrentHashMap<>()).put(key, value);
        if ("language".equals(key) && sessionId.equals(RequestContext.get().getGlobalSessionId())) {
            RequestContext.get().setLang(Lang.from(value));
        }
    }

    /** The login org of each live session of the user (session id to org id); the host keeps no live sessions. */
    public static java.util.Map<String, String> getSessionOrgByUserId(String accountId, String userId) {
        return new java.util.HashMap<>();
    }
}
