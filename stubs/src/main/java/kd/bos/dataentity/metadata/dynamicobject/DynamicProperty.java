// Stand-in for the platform: one field, reference, entry or multi-reference of an entity type, read from the host definitions.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    public enum Kind { SIMPLE, LOCALE, REF, ENTRY, MULTIREF }

    private String name;
    private final Kind kind;
    /** string, long, int, boolean, date, decimal (SIMPLE) */
    private final String javaType;
    private String column;
    private final boolean persisted;
    /** REF and MULTIREF: the entity pointed at. */
    private String refEntity;
    /** ENTRY and MULTIREF: the rows' type. */
    private DynamicObjectType itemType;

    public DynamicProperty(String name, Kind kind, String javaType, String column, boolean persisted) {
        this.name = name;
        this.kind = kind;
        this.javaType = javaType == null ? "string" : javaType;
        this.column = column;
        this.persisted = persisted;
    }

    @Override
    public String getName() { return name; }
    /** Renames the property (before it is added to a type). */
    public void setName(String name) { this.name = name; }
    /** The column of the field. */
    public void setAlias(String column) { this.column = column; }

    /** The table group of the field (the host keeps every field of an entity in its table). */
    private String tableGroup;
    public String getTableGroup() { return tableGroup; }
    public void setTableGroup(String tableGroup) { this.tableGroup = tableGroup; }

    /** The position of the property in its type (or the one set). */
    private int ordinal = -1;
    public int getOrdinal() {
        if (ordinal >= 0 || parent == null) {
            return ordinal;
        }
        return parent.getProperties().indexOf(this);
    }
    public void setOrdinal(int ordinal) { this.ordinal = ordinal; }

    /** A copy of the property (of the same type of property). */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
    public Kind getKind() { return kind; }
    public String getJavaType() { return javaType; }
    public String getColumn() { return column; }
    public boolean isPersisted() { return persisted && column != null && !column.isEmpty(); }
    /** Not stored in the table (a virtual field). */
    public boolean isDbIgnore() { return !isPersisted(); }
    /** The column of the field. */
    public String getAlias() { return column; }
    public String getRefEntity() { return refEntity; }
    /** The value the field has in new data (the definition's default="..."), or null. */
    private Object fieldDefault;
    public Object getFieldDefault() { return fieldDefault; }
    public void setFieldDefault(Object fieldDefault) { this.fieldDefault = fieldDefault; }
    public void setRefEntity(String refEntity) { this.refEntity = refEntity; }
    public DynamicObjectType getItemType() { return itemType; }
    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }

    /** The type that holds the property (set when it is added to one). */
    private DynamicObjectType parent;
    private kd.bos.dataentity.entity.LocaleString displayName;

    @Override
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
    }
    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) { this.displayName = displayName; }

    /** The feature flags of the field (FeatureOption values added up). */
    private int features;

    public int getFeatures() { return features; }

    public void setFeatures(int features) { this.features = features; }

    /** Whether the field must be filled in. */
    private boolean mustInputFlag;

    public void setMustInput(boolean mustInput) { this.mustInputFlag = mustInput; }

    /** The Java class of the property's values. */
    public Class<?> getPropertyType() {
        switch (String.valueOf(getJavaType())) {
            case "long": return Long.class;
            case "int": return Integer.class;
            case "boolean": return Boolean.class;
            case "decimal": return java.math.BigDecimal.class;
            case "date": return java.util.Date.class;
            default: return String.class;
        }
    }
}
