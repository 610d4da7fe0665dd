// Stand-in for the platform: helpers over entity types.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTypeUtil {

    /** The entity's key fields (property name to column): its primary key. */
    public static Map<String, String> getKeyFields(MainEntityType entityType) {
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put(entityType.getPkName(), entityType.getPkColumn());
        return keys;
    }
}
