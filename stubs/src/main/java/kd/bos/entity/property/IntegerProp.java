// Stand-in for the platform: IntegerProp, a field property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp() {
        this(null, null, false);
    }

    /**
     * This stub gives the field the type string, unlike the platform's IntegerProp, whose values
     * are integers.
     */
    public IntegerProp(String name, String column, boolean persisted) {
        super(name, Kind.SIMPLE, "string", column, persisted);
    }
}
