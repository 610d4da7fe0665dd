// Stand-in for the platform: CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils {
    public static boolean isEmpty(java.util.Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(java.util.Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(java.util.Map<?, ?> map) {
        return !isEmpty(map);
    }
}
