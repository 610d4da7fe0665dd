// Stand-in for the platform: BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to a base data entity. */
public class BasedataProp extends DynamicProperty implements kd.bos.dataentity.metadata.IComplexProperty {
    public BasedataProp() {
        this(null, null, false, null);
    }

    public BasedataProp(String name, String column, boolean persisted, String baseEntityId) {
        super(name, Kind.REF, "long", column, persisted);
        setRefEntity(baseEntityId);
    }

    /** The entity the reference points at. */
    public String getBaseEntityId() { return getRefEntity(); }

    /** The type of the base data the field refers to. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return kd.bos.host.Registry.entity(getBaseEntityId());
    }
}
