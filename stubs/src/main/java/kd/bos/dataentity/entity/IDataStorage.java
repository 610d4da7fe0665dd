// Stand-in for the platform: the value store of a data entity, read by property.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataStorage {
    /** The value the entity holds for the property, as stored (a reference as loaded or as its id). */
    Object getLocalValue(IDataEntityProperty property);
}
