// Stand-in for the platform: a simple property added to a type at run time (not persisted), with its default value.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty implements kd.bos.dataentity.metadata.ISimpleProperty {
    private final Object defaultValue;

    /** A field of an entity read from the host definitions. */
    public DynamicSimpleProperty(String name, Kind kind, String javaType, String column, boolean persisted) {
        super(name, kind, javaType, column, persisted);
        this.defaultValue = null;
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, Kind.SIMPLE, propertyType.getSimpleName().toLowerCase(java.util.Locale.ROOT), null, false);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() { return defaultValue; }
}
