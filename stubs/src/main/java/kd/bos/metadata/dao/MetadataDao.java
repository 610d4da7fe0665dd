// Stand-in for the platform: the runtime metadata of an entity, made from the host's entity definition (a field item per field, a base data item per reference).
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Registry;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public class MetadataDao {

    /** The metadata with this id (form or entity metadata of the same number; an entity's number with no design row), or null. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        String number = DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_formdesign WHERE fid = ? UNION SELECT fnumber FROM t_meta_entitydesign WHERE fid = ?",
                new Object[] {id, id}, rs -> rs.next() ? rs.getString(1) : null);
        // no design row: the id is the number itself (as getIdByNumber answers then)
        number = number == null && Registry.entity(id) != null ? id : number;
        DynamicObjectType type = number == null ? null : Registry.entity(number);
        if (type == null) {
            return null;
        }
        EntityMetadata meta = new EntityMetadata();
        meta.setId(id);
        meta.setKey(number);
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.ENTRY || p.getKind() == DynamicProperty.Kind.MULTIREF
                    || p.getName().equalsIgnoreCase(type.getPkName())) {
                continue;
            }
            EntityItem<?> item = p.getKind() == DynamicProperty.Kind.REF ? new BasedataField() : new Field<Object>();
            if (p instanceof kd.bos.entity.property.ComboProp) {
                kd.bos.metadata.entity.commonfield.ComboField combo = new kd.bos.metadata.entity.commonfield.ComboField();
                ((kd.bos.entity.property.ComboProp) p).getItems().forEach((v, c) -> combo.getItems()
                        .add(new kd.bos.metadata.entity.commonfield.ComboItem(new kd.bos.dataentity.entity.LocaleString(c), v)));
                item = combo;
            }
            item.setId(number + "." + p.getName());
            item.setKey(p.getName());
            item.setName(p.getDisplayName());
            meta.getItems().add(item);
        }
        return meta;
    }

    /** The id of the form or entity metadata with this number; the number itself when the host keeps no design row for it. */
    public static String getIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Form ? "t_meta_formdesign" : "t_meta_entitydesign";
        String id = DB.query(DBRoute.meta, "SELECT fid FROM " + table + " WHERE fnumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getString(1) : null);
        return id == null ? number : id;
    }
}
