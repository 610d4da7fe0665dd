// Stand-in for the platform: the ORM; maps entities to their tables (entries, multi-references and the _l table included) and filters with QFilter.
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    public static DynamicObjectType type(String entity) {
        DynamicObjectType t = Registry.entity(entity);
        if (t == null) {
            throw new IllegalArgumentException("entity not defined: " + entity);
        }
        return t;
    }

    private static List<Map<String, Object>> rows(String sql, Object[] params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    private static DynamicObject fromRow(DynamicObjectType t, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(t);
        o.getDataEntityState().setFromDatabase(true);
        for (DynamicProperty p : t.getProperties()) {
            if (!p.isPersisted() && p.getKind() != DynamicProperty.Kind.ENTRY && p.getKind() != DynamicProperty.Kind.MULTIREF) {
                continue;
            }
            Object v = p.getColumn() == null ? null : row.get(p.getColumn().toLowerCase(Locale.ROOT));
            switch (p.getKind()) {
                case REF:
                    Object id = Values.key(v);
                    o.set(p.getName(), id == null || Long.valueOf(0L).equals(id) || "".equals(id) ? null : id);
                    break;
                case LOCALE:
                    o.set(p.getName(), v == null ? null : new kd.bos.dataentity.entity.OrmLocaleValue(v.toString()));
                    break;
                case ENTRY:
                case MULTIREF:
                    break;
                default:
                    // as the platform's, a boolean is never null: a NULL (no row of its table) reads as its default, else false
                    o.set(p.getName(), v == null && "boolean".equals(p.getJavaType()) ? o.get(p.getName()) : v);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static void loadChildren(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        Object pk = o.getPkValue();
        if (t.getLocaleTable() != null) {
            for (Map<String, Object> lrow : rows("SELECT * FROM " + t.getLocaleTable() + " WHERE fid = ?", new Object[] {pk})) {
                String lang = String.valueOf(lrow.get("flocaleid"));
                for (DynamicProperty p : t.getProperties()) {
                    if (p.getKind() == DynamicProperty.Kind.LOCALE && p.getColumn() != null
                            && lrow.get(p.getColumn().toLowerCase(Locale.ROOT)) != null) {
                        ILocaleString ls = o.getLocaleString(p.getName());
                        ls.put(lang, lrow.get(p.getColumn().toLowerCase(Locale.ROOT)).toString());
                    }
                }
            }
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p.getKind() != DynamicProperty.Kind.ENTRY && p.getKind() != DynamicProperty.Kind.MULTIREF) {
                continue;
            }
            DynamicObjectType it = p.getItemType();
            if (it.getTable() == null) {
                continue;
            }
            String order = it.getSeqColumn() == null ? "" : " ORDER BY " + it.getSeqColumn();
            DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
            c.clear();
            c.setFromDatabase(true);
            for (Map<String, Object> row : rows("SELECT * FROM " + it.getTable() + " WHERE " + it.getParentColumn() + " = ?" + order, new Object[] {pk})) {
                DynamicObject item = fromRow(it, row);
                loadChildren(item);
                c.add(item);
            }
        }
    }

    /** The select of an entity's rows (alias m), with the tables its fields of a table of their own are kept in joined by id. */
    private static String select(DynamicObjectType t) {
        StringBuilder cols = new StringBuilder();
        StringBuilder joins = new StringBuilder();
        Set<String> split = new LinkedHashSet<>();
        for (DynamicProperty p : t.getProperties()) {
            if (p.getTableGroup() != null && p.isPersisted() && split.add(p.getTableGroup())) {
                cols.append(p.getTableGroup()).append(".*, ");
                joins.append(" LEFT JOIN ").append(p.getTableGroup()).append(" ON ").append(p.getTableGroup()).append(".fid = m.").append(t.getPkColumn());
            }
        }
        return "SELECT " + cols + "m.* FROM " + t.getTable() + " m" + joins;
    }

    /** Every object of the entity that passes the filters, in the given order ("number desc, fseq"). */
    public static List<DynamicObject> query(DynamicObjectType t, QFilter[] filters, String orderBy) {
        if (t.getTable() == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> result = new ArrayList<>();
        // Every row of the table is read, and each object is built with all its entries, before
        // the filters are tested in Java. The platform's ORM instead puts the filters into the SQL
        // where clause, so here the cost grows with the table, not with the matches.
        for (Map<String, Object> row : rows(select(t), null)) {
            DynamicObject o = fromRow(t, row);
            loadChildren(o);
            if (QFilter.testAll(filters, o)) {
                result.add(o);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // The order is applied in Java with QFilter.compare after loading, not by the
            // database's ORDER BY as in the platform, so text sorts by Java comparison rather than
            // by the database's collation.
            sort(t, result, orderBy);
        }
        return result;
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        return query(type(entity), filters, orderBy);
    }

    public static void sort(DynamicObjectType t, List<DynamicObject> list, String orderBy) {
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            DynamicProperty p = t.getProperty(w[0]);
            if (p == null) {
                p = t.getPropertyByColumn(w[0]);
            }
            final String name = p == null ? w[0] : p.getName();
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(name), b.get(name));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    /** The object with this id, or null. */
    public static DynamicObject loadById(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObjectType t = type(entity);
        if (t.getTable() == null) {
            return null;
        }
        Object id = Values.coerce(pk, t.getPkType());
        List<Map<String, Object>> rs = rows(select(t) + " WHERE m." + t.getPkColumn() + " = ?", new Object[] {id});
        if (rs.isEmpty()) {
            return null;
        }
        DynamicObject o = fromRow(t, rs.get(0));
        loadChildren(o);
        return o;
    }

    private static boolean exists(DynamicObjectType t, Object pk) {
        return DB.query(DBRoute.basedata, "SELECT 1 FROM " + t.getTable() + " WHERE " + t.getPkColumn() + " = ?",
                new Object[] {pk}, ResultSet::next);
    }

    /** Inserts or updates each object with its entries, multi-references and language rows. */
    public static void save(DynamicObject[] objects) {
        try (kd.bos.db.tx.TXHandle h = kd.bos.db.tx.TX.required()) {
            try {
                for (DynamicObject o : objects) {
                    saveOne(o, null);
                }
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    public static void ensurePk(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        Object pk = o.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            o.setPkValue("long".equals(t.getPkType()) ? (Object) DB.genGlobalLongId() : String.valueOf(DB.genGlobalLongId()));
        }
        // new data's master id, where it has one, is its own id (as the platform's base data); stored data keeps its own
        Object master = o.containsProperty("masterid") && !o.getDataEntityState().getFromDatabase() ? Values.key(o.get("masterid")) : o.getPkValue();
        if (master == null || Long.valueOf(0L).equals(master) || "".equals(master)) {
            o.set("masterid", o.getPkValue());
        }
    }

    private static void saveOne(DynamicObject o, Object parentId) {
        DynamicObjectType t = o.getDataEntityType();
        if (t.getTable() == null) {
            throw new IllegalArgumentException("entity has no table: " + t.getName());
        }
        ensurePk(o);
        Object pk = o.getPkValue();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        Map<String, Map<String, Object>> split = new HashMap<>();
        for (DynamicProperty p : t.getProperties()) {
            if (!p.isPersisted() || p.getName().equalsIgnoreCase(t.getPkName())) {
                continue;
            }
            Object v;
            switch (p.getKind()) {
                case REF:
                    v = Values.key(o.getRefId(p.getName()));
                    if (v == null) {
                        v = 0L;
                    }
                    break;
                case LOCALE:
                    Object l = o.get(p.getName());
                    v = l instanceof ILocaleString ? ((ILocaleString) l).getLocaleValue() : l;
                    break;
                case ENTRY:
                case MULTIREF:
                    continue;
                default:
                    v = Values.toDb(o.get(p.getName()), p.getJavaType());
                    // as the platform's, a text field's null is stored as the empty text (stored data set to null too)
                    v = v == null && p instanceof kd.bos.entity.property.TextProp ? "" : v;
            }
            if (p.getTableGroup() != null) {
                split.computeIfAbsent(p.getTableGroup(), k -> new java.util.LinkedHashMap<>()).put(p.getColumn().toLowerCase(Locale.ROOT), v);
            } else if (!cols.contains(p.getColumn().toLowerCase(Locale.ROOT))) {
                cols.add(p.getColumn().toLowerCase(Locale.ROOT));
                vals.add(v);
            }
        }
        if (t.getParentColumn() != null) {
            cols.add(t.getParentColumn());
            vals.add(parentId);
        }
        boolean update = exists(t, pk);
        StringBuilder sql = new StringBuilder();
        if (update) {
            sql.append("UPDATE ").append(t.getTable()).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            sql.append(" WHERE ").append(t.getPkColumn()).append(" = ?");
        } else {
            sql.append("INSERT INTO ").append(t.getTable()).append(" (").append(t.getPkColumn());
            for (String c : cols) {
                sql.append(", ").append(c);
            }
            sql.append(") VALUES (?").append(", ?".repeat(cols.size())).append(")");
        }
        List<Object> params = new ArrayList<>();
        if (!update) {
            params.add(pk);
        }
        params.addAll(vals);
        if (update) {
            params.add(pk);
        }
        if (!cols.isEmpty() || !update) {
            DB.execute(DBRoute.basedata, sql.toString(), params.toArray());
        }
        for (Map.Entry<String, Map<String, Object>> e : split.entrySet()) {
            List<Object> sp = new ArrayList<>(List.of(pk));
            sp.addAll(e.getValue().values());
            DB.execute(DBRoute.basedata, "MERGE INTO " + e.getKey() + " (fid, " + String.join(", ", e.getValue().keySet()) + ") KEY (fid) VALUES (?"
                    + ", ?".repeat(e.getValue().size()) + ")", sp.toArray());
        }
        o.getDataEntityState().setFromDatabase(true);
        saveLocale(o);
        for (DynamicProperty p : t.getProperties()) {
            if (p.getKind() != DynamicProperty.Kind.ENTRY && p.getKind() != DynamicProperty.Kind.MULTIREF) {
                continue;
            }
            DynamicObjectType it = p.getItemType();
            if (it.isReadOnly() || it.getTable() == null) {
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
            if (rows.isEmpty() && !rows.isFromDatabase()) {
                // an object that never read its rows and holds none leaves the stored rows as they are
                continue;
            }
            DB.execute(DBRoute.basedata, "DELETE FROM " + it.getTable() + " WHERE " + it.getParentColumn() + " = ?", new Object[] {pk});
            int seq = 1;
            for (DynamicObject item : o.getDynamicObjectCollection(p.getName())) {
                if (it.getSeqColumn() != null) {
                    item.set("seq", seq++);
                }
                saveOne(item, pk);
            }
        }
    }

    private static void saveLocale(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        if (t.getLocaleTable() == null) {
            return;
        }
        Object pk = o.getPkValue();
        DB.execute(DBRoute.basedata, "DELETE FROM " + t.getLocaleTable() + " WHERE fid = ?", new Object[] {pk});
        Set<String> langs = new LinkedHashSet<>();
        List<DynamicProperty> props = new ArrayList<>();
        for (DynamicProperty p : t.getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.LOCALE && p.isPersisted() && o.get(p.getName()) instanceof ILocaleString) {
                props.add(p);
                langs.addAll(((ILocaleString) o.get(p.getName())).keySet());
            }
        }
        for (String lang : langs) {
            StringBuilder sql = new StringBuilder("INSERT INTO " + t.getLocaleTable() + " (fpkid, fid, flocaleid");
            List<Object> params = new ArrayList<>(List.of(String.valueOf(DB.genGlobalLongId()), pk, lang));
            for (DynamicProperty p : props) {
                sql.append(", ").append(p.getColumn());
                params.add(((ILocaleString) o.get(p.getName())).get(lang));
            }
            sql.append(") VALUES (?, ?, ?").append(", ?".repeat(props.size())).append(")");
            DB.execute(DBRoute.basedata, sql.toString(), params.toArray());
        }
    }

    /** Deletes the objects with these ids, with their entries and language rows; returns how many there were. */
    public static int delete(DynamicObjectType t, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            Object id = Values.coerce(pk, t.getPkType());
            for (DynamicProperty p : t.getProperties()) {
                if (p.getKind() == DynamicProperty.Kind.ENTRY || p.getKind() == DynamicProperty.Kind.MULTIREF) {
                    DynamicObjectType it = p.getItemType();
                    if (it.getTable() == null) {
                        continue;
                    }
                    DB.execute(DBRoute.basedata, "DELETE FROM " + it.getTable() + " WHERE " + it.getParentColumn() + " = ?", new Object[] {id});
                }
            }
            if (t.getLocaleTable() != null) {
                DB.execute(DBRoute.basedata, "DELETE FROM " + t.getLocaleTable() + " WHERE fid = ?", new Object[] {id});
            }
            for (DynamicProperty p : t.getProperties()) {
                if (p.getTableGroup() != null && p.isPersisted()) {
                    DB.execute(DBRoute.basedata, "DELETE FROM " + p.getTableGroup() + " WHERE fid = ?", new Object[] {id});
                }
            }
            n += DB.update(DBRoute.basedata, "DELETE FROM " + t.getTable() + " WHERE " + t.getPkColumn() + " = ?", new Object[] {id});
        }
        return n;
    }
}
