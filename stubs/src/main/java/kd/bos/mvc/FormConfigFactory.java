// Stand-in for the platform: the cache of which forms and form data rights users may see; the host keeps no such cache, so there is nothing to drop.
package kd.bos.mvc;

import java.util.List;

public class FormConfigFactory {

    /** Forgets the users' cached form rights. */
    public static void cancelShowFormRights(List<Long> userIds) {
    }

    /** Forgets the users' cached form data rights. */
    public static void cancelShowFormDataRights(List<Long> userIds) {
    }

    public static void cancelShowFormDataRights(List<Long> userIds, List<java.util.Map<String, String>> appEntities) {
    }
}
