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

    public void setBaseEntityId(String baseEntityId) { setRefEntity(baseEntityId); }

    /** Points the reference at this type's entity. */
    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) { setRefEntity(type.getName()); }

    private String refIdPropName;
    private kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty refIdProp;

    /** The property that holds the reference's id ("<name>_id" unless named otherwise). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty getRefIdProp() {
        return refIdProp != null ? refIdProp : createRefIDProp();
    }

    public void setRefIdProp(kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty refIdProp) { this.refIdProp = refIdProp; }

    public String getRefIdPropName() { return refIdPropName != null ? refIdPropName : getName() + "_id"; }

    public void setRefIdPropName(String refIdPropName) { this.refIdPropName = refIdPropName; }

    /** A new property holding the reference's id, on the reference's column: a data entity reads and sets it as the reference's id. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty createRefIDProp() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty p = new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(
                getRefIdPropName(), Kind.SIMPLE, "long", getColumn(), isPersisted());
        p.setRefIdOf(this);
        return p;
    }

    /** The type of the base data the field refers to. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return kd.bos.host.Registry.entity(getBaseEntityId());
    }
}
