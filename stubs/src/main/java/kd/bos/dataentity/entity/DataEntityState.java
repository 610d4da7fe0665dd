// Stand-in for the platform: the state of a data entity: whether it was read from the database (or saved there).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        dirtyProperties = null;
    }

    /** The fields set since the entity was read or saved (entries not counted). */
    private transient java.util.LinkedHashSet<kd.bos.dataentity.metadata.IDataEntityProperty> dirtyProperties;

    public void markDirty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        if (dirtyProperties == null) {
            dirtyProperties = new java.util.LinkedHashSet<>();
        }
        dirtyProperties.add(property);
    }

    public java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> GetDirtyProperties() {
        return dirtyProperties == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(dirtyProperties);
    }

    public boolean getDataEntityDirty() {
        return dirtyProperties != null && !dirtyProperties.isEmpty();
    }

    private boolean removedItems;

    /** Whether entry rows were removed (the data counts as changed). */
    public boolean isRemovedItems() { return removedItems; }
    public void setRemovedItems(boolean removedItems) { this.removedItems = removedItems; }
}
