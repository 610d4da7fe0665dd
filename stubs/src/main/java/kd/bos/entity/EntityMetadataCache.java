// Stand-in for the platform: the entity types the host read at start.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) Orm.type(entityName);
    }

    /** The type restricted to some properties: here the whole type, which holds them all. */
    public static DynamicObjectType getSubDataEntityType(String entityName, Collection<String> properties) {
        return Orm.type(entityName);
    }

    /** The entity type whose data entity type has this id (entity metadata, bos_entityobject); an id no entity has is taken as an entity number. */
    public static MainEntityType getDataEntityTypeById(String id) {
        String number = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT fnumber FROM t_meta_entitydesign WHERE fdentityid = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
        return (MainEntityType) Orm.type(number == null ? id : number);
    }

    /** How permissions control the entity: its row in t_meta_entity (FKEY 'CtrlType', JSON), else function control on the org dimension. */
    public static PermissionControlType getPermissionControlType(String entityName) {
        String json = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT fdata FROM t_meta_entity WHERE fnumber = ? AND fkey = 'CtrlType' AND ftype = ?",
                new Object[] {entityName, RuntimeMetaType.PermissionControlType.getValue()}, rs -> rs.next() ? rs.getString(1) : null);
        if (json == null || json.trim().isEmpty()) {
            return new PermissionControlType();
        }
        return com.alibaba.fastjson.JSON.parseObject(json, PermissionControlType.class);
    }

    /** The permission items bound to the entity: its t_meta_entity rows with FKEY 'PermItem' (FDATA the item id). */
    public static java.util.Set<String> getPermissionItems(String entityName) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT fdata FROM t_meta_entity WHERE fnumber = ? AND fkey = 'PermItem'",
                new Object[] {entityName}, rs -> {
                    java.util.Set<String> items = new java.util.LinkedHashSet<>();
                    while (rs.next()) {
                        items.add(rs.getString(1));
                    }
                    return items;
                });
    }

    /** The operation of the entity with this key: key and type (the key itself when none is registered). */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        for (java.util.Map<String, Object> op : getDataEntityOperate(entityName)) {
            if (operationKey != null && operationKey.equals(op.get("key"))) {
                return op;
            }
        }
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("key", operationKey);
        m.put("type", operationKey);
        return m;
    }

    /** The operations registered for the entity: key, type and name (a language map). */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityName) {
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (kd.bos.host.Registry.OpDef op : kd.bos.host.Registry.ops(entityName)) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("key", op.key);
            m.put("type", op.type);
            java.util.Map<String, String> name = new java.util.LinkedHashMap<>();
            name.put(kd.bos.lang.Lang.get().name(), op.key);
            m.put("name", name);
            list.add(m);
        }
        return list;
    }
}
