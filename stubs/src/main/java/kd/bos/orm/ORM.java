// Stand-in for the platform: the ORM facade over the host's ORM (kd.bos.host.Orm) and its query side (kd.bos.host.Query).
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Orm;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The type of an entity, or of its entry with "entity.entry". */
    public DynamicObjectType getDataEntityType(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot > 0) {
            DynamicProperty p = Orm.type(entityName.substring(0, dot)).getProperty(entityName.substring(dot + 1));
            return p == null ? null : p.getItemType();
        }
        return Orm.type(entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Orm.type(entityName));
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Orm.query(entityName, filters, null).isEmpty();
    }

    public DynamicObject getById(String entityName, Object pk) {
        return Orm.loadById(entityName, pk);
    }

    /** The whole objects (references and entries included) that pass the filters. */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return query(entityName, null, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * Here selectFields does not narrow the rows: each returned object keeps every property of the
     * entity, and the only thing selectFields changes is that a bare reference named in it is read
     * as its id, through bareRefsAsIds. The platform's query instead returns objects that hold
     * just the selected fields.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<DynamicObject> list = Orm.query(entityName, filters, orderBys);
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (DynamicObject o : list) {
            if (top > 0 && c.size() >= top) {
                break;
            }
            c.add(bareRefsAsIds(o, selectFields));
        }
        return c;
    }

    /** A reference named bare in the selected fields ("ctrlview", not "ctrlview.number") is read as its id. */
    private static DynamicObject bareRefsAsIds(DynamicObject o, String selectFields) {
        List<String> bare = new java.util.ArrayList<>();
        for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
            DynamicProperty p = o.getDataEntityType().getProperty(f.trim());
            if (p != null && p.getKind() == DynamicProperty.Kind.REF) {
                bare.add(p.getName());
            }
        }
        if (bare.isEmpty()) {
            return o;
        }
        DynamicObjectType t;
        try {
            t = (DynamicObjectType) o.getDataEntityType().clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (String name : bare) {
            DynamicProperty p = o.getDataEntityType().getProperty(name);
            t.addProperty(new DynamicProperty(p.getName(), DynamicProperty.Kind.SIMPLE,
                    o.getRefEntityOf(name) == null || kd.bos.host.Registry.entity(o.getRefEntityOf(name)) == null ? "long"
                            : kd.bos.host.Registry.entity(o.getRefEntityOf(name)).getPkType(), p.getColumn(), false));
        }
        DynamicObject row = new DynamicObject(t);
        row.getDataEntityState().setFromDatabase(true);
        for (DynamicProperty p : o.getDataEntityType().getProperties()) {
            if (!bare.contains(p.getName())) {
                row.set(p.getName(), o.getDataStorage().getLocalValue(p));
            }
        }
        for (String name : bare) {
            row.set(name, o.getRefId(name));
        }
        return row;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Query.dataSet(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.dataSet(entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Query.dataSet(entityName, selectFields, filters, orderBys, top);
    }

    /** A new id (as text) for a row of the entity. */
    public String genStringId(String entityName) {
        return String.valueOf(kd.bos.db.DB.genGlobalLongId());
    }

    /** count new ids (as text) for rows of the entity. */
    public String[] genStringIds(String entityName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(kd.bos.db.DB.genGlobalLongId());
        }
        return ids;
    }

    /** How many objects of the entity pass the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.query(entityName, filters, null).size();
    }

    /** A new id for a row of the entity (an entry's row too). */
    public long genLongId(kd.bos.dataentity.metadata.IDataEntityType type) {
        return kd.bos.db.DB.genGlobalLongId();
    }

    /** A new id (as text) for a row of the entity. */
    public String genStringId(kd.bos.dataentity.metadata.IDataEntityType type) {
        return String.valueOf(kd.bos.db.DB.genGlobalLongId());
    }

    public long genLongId(String entityName) {
        return kd.bos.db.DB.genGlobalLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = kd.bos.db.DB.genGlobalLongId();
        }
        return ids;
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = query(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    /** Writes a new object (its id from the sequence when it has none). */
    public Object[] insert(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = insert(objs[i]);
        }
        return pks;
    }

    public Object insert(DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.setPkValue(kd.bos.db.DB.genGlobalLongId());
        }
        Orm.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    public void update(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            update(o);
        }
    }

    public void update(DynamicObject obj) {
        Orm.save(new DynamicObject[] {obj});
    }

    public int delete(String entityName, Object pk) {
        return Orm.delete(Orm.type(entityName), pk instanceof Object[] ? (Object[]) pk : new Object[] {pk});
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> list = Orm.query(entityName, filters, "id");
        return list.isEmpty() ? null : list.get(0);
    }

    public void update(List<DynamicObject> objs) {
        Orm.save(objs.toArray(new DynamicObject[0]));
    }
}
