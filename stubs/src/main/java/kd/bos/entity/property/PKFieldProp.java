// Stand-in for the platform: the primary key property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    public PKFieldProp(String name, String column, String javaType) {
        super(name, Kind.SIMPLE, javaType, column, true);
    }
}
