// Stand-in for the platform: an entity type (its table, primary key and properties), read from the host definitions.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType, Cloneable {
    private final String name;
    private final String table;
    private Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String pkName = "id";
    private String pkColumn = "fid";
    private String pkType = "long";
    /** Table of the multi-language values (fpkid, fid, flocaleid, columns), or null. */
    private String localeTable;
    /** ENTRY and MULTIREF rows: the column that holds the owner's id, and the sequence column. */
    private String parentColumn;
    private String seqColumn;

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() { return name; }
    public String getTable() { return table; }
    /** The table alias: the entity's table. */
    public String getAlias() { return table; }
    /** The key of the database route of the entity: every route reaches the host's database. */
    public String getDBRouteKey() { return "sys"; }

    public void addProperty(DynamicProperty p) {
        properties.put(p.getName().toLowerCase(Locale.ROOT), p);
        p.setParent(this);
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(properties.values());
    }

    public String getPkName() { return pkName; }
    public String getPkColumn() { return pkColumn; }
    public String getPkType() { return pkType; }
    public void setPrimaryKey(String name, String column, String type) {
        this.pkName = name;
        this.pkColumn = column;
        this.pkType = type;
        addProperty(new kd.bos.entity.property.PKFieldProp(name, column, type)); // the primary key property
    }
    public String getLocaleTable() { return localeTable; }
    public void setLocaleTable(String localeTable) { this.localeTable = localeTable; }
    public String getParentColumn() { return parentColumn; }
    public void setParentColumn(String parentColumn) { this.parentColumn = parentColumn; }
    public String getSeqColumn() { return seqColumn; }
    /** An entry's rows in new data (the definition's rows="n"). */
    private int defaultRows;
    public int getDefaultRows() { return defaultRows; }
    public void setDefaultRows(int defaultRows) { this.defaultRows = defaultRows; }
    public void setSeqColumn(String seqColumn) { this.seqColumn = seqColumn; }
    /** An entry that shows rows another entity owns: loaded with its parent, never written by it. */
    private boolean readOnly;
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }

    /** The property a column belongs to, or null. */
    public DynamicProperty getPropertyByColumn(String column) {
        for (DynamicProperty p : properties.values()) {
            if (p.getColumn() != null && p.getColumn().equalsIgnoreCase(column)) {
                return p;
            }
        }
        return null;
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The caption of the entity (its name when it has none). */
    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
    }
    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) { this.displayName = displayName; }

    /** The primary key property. */
    public DynamicProperty getPrimaryKey() {
        DynamicProperty p = getProperty(getPkName());
        return p != null ? p : new DynamicProperty(getPkName(), DynamicProperty.Kind.SIMPLE, getPkType(), getPkColumn(), true);
    }

    /** A copy of the type with copies of its properties (changing the copy leaves the type as it is). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>();
        for (DynamicProperty p : properties.values()) {
            copy.addProperty((DynamicProperty) p.clone());
        }
        return copy;
    }

    /** The type's name (its entity number). */
    @Override
    public String toString() {
        return getName();
    }
}
