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

    /** A plain text property, named later. */
    public DynamicSimpleProperty() {
        this(null, Kind.SIMPLE, "string", null, false);
    }

    private boolean primaryKey;
    private Boolean dbIgnore;
    /** The reference whose id this property holds (see BasedataProp.createRefIDProp), or null. */
    private DynamicProperty refIdOf;

    public boolean isPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }
    @Override
    public boolean isDbIgnore() { return dbIgnore != null ? dbIgnore : super.isDbIgnore(); }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }
    public DynamicProperty getRefIdOf() { return refIdOf; }
    public void setRefIdOf(DynamicProperty refIdOf) { this.refIdOf = refIdOf; }
}
