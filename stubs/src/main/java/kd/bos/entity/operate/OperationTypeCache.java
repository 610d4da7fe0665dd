// Stand-in for the platform: the kinds of operation types.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class OperationTypeCache {
    /** Operation types that work on the entity's data (the host's operation types with data work). */
    private static final Set<String> ENTITY_OPERATIONS = new HashSet<>(Arrays.asList(
            "save", "delete", "enable", "disable", "submit", "unsubmit", "audit", "unaudit", "new"));

    public static boolean isEntityOperation(String operationType) {
        return operationType != null && ENTITY_OPERATIONS.contains(operationType.toLowerCase(Locale.ROOT));
    }
}
