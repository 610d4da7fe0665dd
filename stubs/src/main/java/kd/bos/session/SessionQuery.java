// Stand-in for the platform: the live sessions of an account (the host keeps none, so there are none).
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SessionQuery {

    /** The sessions of the account, each as the asked parameters. */
    public static List<Map<String, String>> getAllSessions(String accountId, String[] parameters) {
        return new ArrayList<>();
    }
}
