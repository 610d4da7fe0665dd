// Stand-in for the platform: one data entity; values by property name (any case), dotted paths follow references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Orm;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The properties set since the object was made (what an update writes). */
    private transient java.util.Set<String> changed = new java.util.LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.SIMPLE) {
                Object def = "boolean".equals(p.getJavaType()) ? Boolean.FALSE : "long".equals(p.getJavaType()) ? (Object) 0L
                        : "int".equals(p.getJavaType()) ? (Object) 0 : "decimal".equals(p.getJavaType()) ? BigDecimal.ZERO
                        : p instanceof kd.bos.entity.property.TextProp ? "" : null; // a text field of new data holds the empty text
                if (type instanceof kd.bos.entity.BasedataEntityType && p.getName().matches("(?i)enable|status")) {
                    def = Values.coerce("enable".equalsIgnoreCase(p.getName()) ? "1" : "A", p.getJavaType()); // new base data: enabled, status A (not audited)
                }
                if (p.getFieldDefault() != null) {
                    def = p.getFieldDefault();
                }
                if (def != null) {
                    values.put(p.getName().toLowerCase(Locale.ROOT), def);
                }
            }
        }
    }

    /** A new object of the type with this primary key. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDataEntityType() { return type; }

    private final DataEntityState dataEntityState = new DataEntityState();

    /** Whether it was read from or saved to the database. */
    public DataEntityState getDataEntityState() { return dataEntityState; }

    public DynamicObjectType getDynamicObjectType() { return type; }

    @Override
    public Object getPkValue() { return values.get(type.getPkName().toLowerCase(Locale.ROOT)); }

    public void setPkValue(Object pk) { set(type.getPkName(), pk); }

    public boolean containsProperty(String name) { return type.getProperty(name) != null; }

    public Object get(String name) {
        name = name.trim();
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        DynamicProperty p = type.getProperty(name);
        Object v = values.get(key);
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) p).getRefIdOf() != null) {
            // the property that holds a reference's id
            return getRefId(((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) p).getRefIdOf().getName());
        }
        if (p == null) {
            // "<ref>_id": the id a reference holds
            if (v == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null
                    && type.getProperty(key.substring(0, key.length() - 3)).getKind() == DynamicProperty.Kind.REF) {
                return getRefId(key.substring(0, key.length() - 3));
            }
            // "<field>_id" of a plain field that holds an id: its value
            if (v == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null
                    && type.getProperty(key.substring(0, key.length() - 3)).getKind() == DynamicProperty.Kind.SIMPLE) {
                return values.get(key.substring(0, key.length() - 3));
            }
            return v;
        }
        switch (p.getKind()) {
            case REF:
                if (v != null && !(v instanceof DynamicObject)) {
                    DynamicObject ref = Orm.loadById(refEntity(p), v);
                    values.put(key, ref);
                    v = ref;
                }
                return v;
            case ENTRY:
            case MULTIREF:
                if (v == null) {
                    DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType(), this);
                    values.put(key, c);
                    v = c;
                }
                return v;
            case LOCALE:
                return v;
            default:
                return v;
        }
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        name = name.trim();
        String key = name.toLowerCase(Locale.ROOT);
        if (changed == null) {
            changed = new java.util.LinkedHashSet<>();
        }
        changed.add(key);
        DynamicProperty p = type.getProperty(name);
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) p).getRefIdOf() != null) {
            // the property that holds a reference's id sets the reference by its id
            set(((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) p).getRefIdOf().getName(), value);
            return;
        }
        if (p == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null
                && type.getProperty(key.substring(0, key.length() - 3)).getKind() == DynamicProperty.Kind.REF) {
            // "<reference>_id" sets the reference by its id
            set(key.substring(0, key.length() - 3), value);
            return;
        }
        if (p == null) {
            values.put(key, value);
            return;
        }
        if (p.getKind() != DynamicProperty.Kind.ENTRY && p.getKind() != DynamicProperty.Kind.MULTIREF) {
            dataEntityState.markDirty(p);
        }
        switch (p.getKind()) {
            case REF:
                if (value instanceof String && ((String) value).trim().isEmpty()) {
                    value = null;
                }
                values.put(key, value);
                break;
            case LOCALE:
                if (value == null || value instanceof ILocaleString) {
                    values.put(key, value);
                } else {
                    values.put(key, new OrmLocaleValue(value.toString()));
                }
                break;
            case ENTRY:
            case MULTIREF:
                values.put(key, value);
                break;
            default:
                // set to null, a text field of new data holds the empty text too
                values.put(key, value == null && p instanceof kd.bos.entity.property.TextProp && !dataEntityState.getFromDatabase() ? "" : Values.coerce(value, p.getJavaType()));
        }
    }

    /** Sets the value of the property (by its name). */
    public void set(kd.bos.dataentity.metadata.IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** The values as stored, by property (a reference as loaded or as its id). */
    public kd.bos.dataentity.entity.IDataStorage getDataStorage() {
        return property -> values.get(property.getName().toLowerCase(Locale.ROOT));
    }

    /** The entity a reference points at: an item class's is named by its type field (the declared one when that names no entity). */
    private String refEntity(DynamicProperty p) {
        if (p instanceof kd.bos.entity.property.ItemClassProp) {
            Object typeName = get(((kd.bos.entity.property.ItemClassProp) p).getTypePropName());
            if (typeName != null && kd.bos.host.Registry.entity(typeName.toString().trim()) != null) {
                return typeName.toString().trim();
            }
        }
        return p.getRefEntity();
    }

    /** The entity the reference of that name points at on this object (an item class's: named by its type field). */
    public String getRefEntityOf(String name) {
        DynamicProperty p = type.getProperty(name);
        return p == null ? null : refEntity(p);
    }

    /** The stored value of a reference: its id, without loading it. */
    public Object getRefId(String name) {
        Object v = values.get(name.toLowerCase(Locale.ROOT));
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) return null;
        if (v instanceof ILocaleString) return ((ILocaleString) v).getLocaleValue();
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        return (String) Values.coerce(v, "string");
    }

    public long getLong(String name) {
        Object v = get(name);
        Object c = Values.coerce(v, "long");
        return c == null ? 0L : (Long) c;
    }

    public int getInt(String name) {
        Object c = Values.coerce(get(name), "int");
        return c == null ? 0 : (Integer) c;
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Date ? (Date) v : (Date) Values.coerce(v, "date");
    }

    public boolean getBoolean(String name) {
        Object c = Values.coerce(get(name), "boolean");
        return c != null && (Boolean) c;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null) {
            LocaleString ls = new OrmLocaleValue();
            set(name, ls);
            return ls;
        }
        return v instanceof ILocaleString ? (ILocaleString) v : new OrmLocaleValue(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public java.math.BigDecimal getBigDecimal(String name) {
        return (java.math.BigDecimal) Values.coerce(get(name), "decimal");
    }

    public Date getDate(int index) { return (Date) get(index); }

    public int getInt(int index) {
        Object v = get(index);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public Object getItem(String name) { return get(name); }

    public void setItem(String name, Object value) { set(name, value); }

    /** The names (lower case) of the properties set on this object since it was made. */
    public java.util.Set<String> getChangedProperties() {
        return changed == null ? new java.util.LinkedHashSet<>() : changed;
    }
}
