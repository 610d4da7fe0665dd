// Stand-in for the platform: a property of a query entity that joins another entity.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class JoinProperty extends DynamicProperty {
    private final IDataEntityType complexType;

    public JoinProperty(String name, IDataEntityType complexType) {
        super(name, Kind.REF, "long", null, false);
        this.complexType = complexType;
    }

    public IDataEntityType getComplexType() {
        return complexType;
    }
}
