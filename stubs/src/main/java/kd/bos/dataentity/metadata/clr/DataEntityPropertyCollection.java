// Stand-in for the platform: DataEntityPropertyCollection.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The properties of an entity type, in their order; also found by name (any case). */
public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    /** The property with this name, or null. */
    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The properties that hold plain values; the primary key only with includePK. */
    public java.util.List<kd.bos.dataentity.metadata.ISimpleProperty> getSimpleProperties(boolean includePK) {
        java.util.List<kd.bos.dataentity.metadata.ISimpleProperty> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            DynamicProperty p = super.get(i);
            if (p instanceof kd.bos.dataentity.metadata.ISimpleProperty && (includePK || !"id".equalsIgnoreCase(p.getName()))) {
                list.add((kd.bos.dataentity.metadata.ISimpleProperty) p);
            }
        }
        return list;
    }

    /** The properties that hold other data entities (references). */
    public java.util.List<kd.bos.dataentity.metadata.IComplexProperty> getComplexProperties(boolean includeEntry) {
        java.util.List<kd.bos.dataentity.metadata.IComplexProperty> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            DynamicProperty p = super.get(i);
            if (p instanceof kd.bos.dataentity.metadata.IComplexProperty) {
                list.add((kd.bos.dataentity.metadata.IComplexProperty) p);
            }
        }
        return list;
    }

    /** The properties that hold entries (with includeMultiRef also the multi-references). */
    public java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> getCollectionProperties(boolean includeMultiRef) {
        java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            DynamicProperty p = super.get(i);
            if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty
                    && (p.getKind() == DynamicProperty.Kind.ENTRY || includeMultiRef)) {
                list.add((kd.bos.dataentity.metadata.ICollectionProperty) p);
            }
        }
        return list;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** Also read as properties of the general kind (IDataEntityProperty). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public java.util.Iterator iterator() {
        return super.iterator();
    }
}
