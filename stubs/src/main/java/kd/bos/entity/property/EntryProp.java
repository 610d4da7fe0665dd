// Stand-in for the platform: an entry of an entity; its rows have the item type (an EntryType).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name) {
        this(name, null);
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, Kind.ENTRY, itemType);
    }
}
