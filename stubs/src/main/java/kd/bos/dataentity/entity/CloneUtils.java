// Stand-in for the platform: copies a data object with its entries; optionally only the stored properties, optionally with the primary keys cleared (to new data's empty key).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObjectType t = source.getDataEntityType();
        DynamicObject copy = new DynamicObject(t);
        for (DynamicProperty p : t.getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.ENTRY || p.getKind() == DynamicProperty.Kind.MULTIREF) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (p.getName().equalsIgnoreCase(t.getPkName())) {
                copy.setPkValue(clearPrimaryKeyValue ? copy.getPkValue() : source.getPkValue()); // cleared: new data's empty key (0, or null for a text key)
            } else if (!onlyDbProperty || p.isPersisted()) {
                copy.set(p.getName(), p.getKind() == DynamicProperty.Kind.REF ? source.getRefId(p.getName()) : source.get(p.getName()));
            }
        }
        return copy;
    }
}
