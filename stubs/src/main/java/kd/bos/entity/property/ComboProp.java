// Stand-in for the platform: ComboProp, a field property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public ComboProp() {
        this(null, null, false);
    }

    public ComboProp(String name, String column, boolean persisted) {
        super(name, Kind.SIMPLE, "string", column, persisted);
    }

    /** The choices of the combo: value -> caption, in the definition's order (items="1=Private;2=Shared"). */
    private final java.util.Map<String, String> items = new java.util.LinkedHashMap<>();

    public java.util.Map<String, String> getItems() { return items; }
}
