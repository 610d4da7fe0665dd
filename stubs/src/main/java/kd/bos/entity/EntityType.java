// Stand-in for the platform: the type of an entity of the host's metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String table) {
        super(name, table);
    }
}
