// Stand-in for the platform: the rows of an entry or of a multi-reference field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private transient kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dynamicObjectType;

    /** Whether the rows were read from the database (the ORM then owns every row of the entry). */
    private transient boolean fromDatabase;

    public boolean isFromDatabase() { return fromDatabase; }
    public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }

    public DynamicObjectCollection() {
    }

    /** The rows of an entry (or multi-reference) whose rows are of that type. */
    public DynamicObjectCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dynamicObjectType, Object parent) {
        // This stub ignores parent; the platform's collection keeps it as the rows' owner.
        this.dynamicObjectType = dynamicObjectType;
    }

    /** The type of the rows, or null when the collection was made without one. */
    /** The type of the rows. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getDynamicObjectType();
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dynamicObjectType, Object parent, java.util.Collection<DynamicObject> items) {
        this(dynamicObjectType, parent);
        addAll(items);
    }
}
