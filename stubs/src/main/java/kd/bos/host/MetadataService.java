// Stand-in for the platform's metadata service: metadata is the platform's own, so a rebuild is recorded here and each app reported rebuilt.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetadataService {
    /** The apps of each rebuild asked for, in order. */
    public static final List<List<String>> REBUILDS = Collections.synchronizedList(new ArrayList<>());

    public Map<String, Object> rebuildByApps(boolean all, List<String> appIds) {
        REBUILDS.add(new ArrayList<>(appIds));
        Map<String, Object> result = new LinkedHashMap<>();
        for (String appId : appIds) {
            Map<String, Object> app = new HashMap<>();
            app.put("failed", new ArrayList<>());
            result.put(appId, app);
        }
        return result;
    }
}
