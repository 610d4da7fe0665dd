// Stand-in for the platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column (or other storage name) of the property. */
    default String getAlias() {
        return null;
    }

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The entity type that holds the property. */
    default IDataEntityType getParent() {
        return null;
    }
}
