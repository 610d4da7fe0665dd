// Stand-in for the platform: the entity types the host read at start.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityName) {
        return Orm.type(entityName);
    }

    /** The type restricted to some properties: here the whole type, which holds them all. */
    public static DynamicObjectType getSubDataEntityType(String entityName, Collection<String> properties) {
        return Orm.type(entityName);
    }
}
