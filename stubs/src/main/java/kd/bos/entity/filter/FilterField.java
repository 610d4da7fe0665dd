// Stand-in for the platform: a field a filter row names, found on an entity (dotted paths through references).
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FilterField {
    private final String fieldName;
    private final DynamicProperty property;

    public FilterField(String fieldName, DynamicProperty property) {
        this.fieldName = fieldName;
        this.property = property;
    }

    public String getFieldName() { return fieldName; }
    public DynamicProperty getProperty() { return property; }
}
