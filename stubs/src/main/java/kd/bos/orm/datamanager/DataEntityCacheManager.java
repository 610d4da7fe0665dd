// Stand-in for the platform: the ORM's cache of an entity's loaded objects; the host loads from the database each time, so there is nothing kept to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {
    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    public DataEntityCacheManager(kd.bos.dataentity.metadata.IDataEntityType type) {
        this.type = (DynamicObjectType) type;
    }

    /** Drops the cached objects of the type. */
    public void removeByDt() {
    }

    /** The cache of the objects stored in a table (or of an entity) by that name. */
    public DataEntityCacheManager(String name) {
        this.type = null;
    }

    /** Drops the cached objects with these ids. */
    public void removeByPrimaryKey(Object... pks) {
    }
}
