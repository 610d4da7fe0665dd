// Stand-in for the platform: one field, reference, entry or multi-reference of an entity type, read from the host definitions.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    public enum Kind { SIMPLE, LOCALE, REF, ENTRY, MULTIREF }

    private final String name;
    private final Kind kind;
    /** string, long, int, boolean, date, decimal (SIMPLE) */
    private final String javaType;
    private final String column;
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
    public Kind getKind() { return kind; }
    public String getJavaType() { return javaType; }
    public String getColumn() { return column; }
    public boolean isPersisted() { return persisted && column != null && !column.isEmpty(); }
    public String getRefEntity() { return refEntity; }
    public void setRefEntity(String refEntity) { this.refEntity = refEntity; }
    public DynamicObjectType getItemType() { return itemType; }
    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }
}
