// Stand-in for the platform: tells a serializer which entity types it reads and writes.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDcxmlBinder {
    private final List<DynamicObjectType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<DynamicObjectType> types) {
        this.types = types;
    }

    public List<DynamicObjectType> getTypes() {
        return types;
    }
}
