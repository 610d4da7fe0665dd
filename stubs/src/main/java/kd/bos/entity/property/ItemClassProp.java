// Stand-in for the platform: the value field of a multi-type reference (item class): the entity it points at is named by a type field of the same row.
package kd.bos.entity.property;

/** A reference whose entity is the value of another field of the same object (the declared entity when that is empty). */
public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp(String name, String column, boolean persisted, String baseEntityId, String typePropName) {
        super(name, column, persisted, baseEntityId);
        this.typePropName = typePropName;
    }

    /** The field that names the referenced entity. */
    public String getTypePropName() { return typePropName; }

    public void setTypePropName(String typePropName) { this.typePropName = typePropName; }
}
