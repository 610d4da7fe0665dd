// Stand-in for the platform: the type a reference property points at.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {
    public RefEntityType(String name, String table) {
        super(name, table);
    }
}
