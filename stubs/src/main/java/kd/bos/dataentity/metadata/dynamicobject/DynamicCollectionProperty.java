// Stand-in for the platform: a property that holds a collection (an entry or a multi-reference) and the type of its items.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty implements kd.bos.dataentity.metadata.ICollectionProperty {
    public DynamicCollectionProperty(String name, Kind kind, DynamicObjectType itemType) {
        super(name, kind, null, null, false);
        setItemType(itemType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return getItemType(); }
}
