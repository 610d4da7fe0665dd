// Stand-in for the platform: checks whether any entity's reference field (or multi-reference) holds a base data's id.
package kd.bos.basedataref;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Registry;

public class BaseDataCheckRefrence {

    /** Entities whose references are not counted. */
    private final java.util.Set<String> ignoreRefEntityIds = new java.util.HashSet<>();
    /** When not empty: only these entities' references are counted. */
    private final java.util.Set<String> checkRefEntityIds = new java.util.HashSet<>();

    public java.util.Set<String> getIgnoreRefEntityIds() { return ignoreRefEntityIds; }

    public java.util.Set<String> getCheckRefEntityIds() { return checkRefEntityIds; }

    public BaseDataCheckRefrenceResult checkRef(DynamicObjectType type, Object pk) {
        for (DynamicObjectType t : Registry.entities()) {
            if (ignoreRefEntityIds.contains(t.getName()) || !checkRefEntityIds.isEmpty() && !checkRefEntityIds.contains(t.getName())) {
                continue;
            }
            BaseDataCheckRefrenceResult.RefenceKey key = find(t, t.getName(), type.getName(), pk);
            if (key != null) {
                return new BaseDataCheckRefrenceResult(key);
            }
        }
        return new BaseDataCheckRefrenceResult(null);
    }

    private static BaseDataCheckRefrenceResult.RefenceKey find(DynamicObjectType t, String entity, String target, Object pk) {
        for (DynamicProperty p : t.getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.REF && target.equalsIgnoreCase(p.getRefEntity()) && p.isPersisted() && t.getTable() != null
                    && DB.query(DBRoute.basedata, "SELECT 1 FROM " + t.getTable() + " WHERE " + p.getColumn() + " = ?", new Object[] {pk}, rs -> rs.next())) {
                return new BaseDataCheckRefrenceResult.RefenceKey(entity, p.getColumn());
            }
            // an entry of rows another entity owns (readonly) is that entity's reference, counted (or ignored) there
            if ((p.getKind() == DynamicProperty.Kind.ENTRY || p.getKind() == DynamicProperty.Kind.MULTIREF) && p.getItemType() != null
                    && !(p.getKind() == DynamicProperty.Kind.ENTRY && p.getItemType().isReadOnly())) {
                BaseDataCheckRefrenceResult.RefenceKey k = find(p.getItemType(), entity, target, pk);
                if (k != null) {
                    return k;
                }
            }
        }
        return null;
    }
}
