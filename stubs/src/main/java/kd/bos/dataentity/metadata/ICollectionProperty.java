// Stand-in for the platform: a property that holds a collection of data entities (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    /** The collection the property holds on this data entity. */
    default Object getValueFast(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }
}
