// Stand-in for the platform: DateTimeProp, a field property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
    public DateTimeProp() {
        this(null, null, false);
    }

    public DateTimeProp(String name, String column, boolean persisted) {
        super(name, Kind.SIMPLE, "date", column, persisted);
    }
}
