// Stand-in for the platform: reads design-time metadata ids (t_meta_formdesign, t_meta_entitydesign) by number.
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataReader {

    public MetadataReader() {
    }

    /** A reader; the flag (read through the metadata cache) changes nothing here: the host's definitions are read at start. */
    public MetadataReader(boolean cached) {
    }

    /**
     * The design-time metadata of a form (id or number of t_meta_formdesign, or the form id itself), made from the
     * host's form definition: a field control per field of its model, then its declared controls. The host shows
     * every control in every state. Null when the host defines no such form.
     */
    public kd.bos.metadata.form.FormMetadata readMeta(String id, MetaCategory category) {
        String number = DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_formdesign WHERE fid = ? OR fnumber = ?",
                new Object[] {id, id}, rs -> rs.next() ? rs.getString(1) : null);
        kd.bos.host.Registry.FormDef def = kd.bos.host.Registry.form(number == null ? id : number);
        if (def == null) {
            return null;
        }
        kd.bos.metadata.form.FormMetadata meta = new kd.bos.metadata.form.FormMetadata();
        meta.setId(id);
        meta.setKey(def.id);
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : def.model.getProperties()) {
            meta.getItems().add(ap(new kd.bos.metadata.form.ControlAp<Object>(), p.getName()));
        }
        for (java.util.Map.Entry<String, String> c : def.controls.entrySet()) {
            String type = c.getValue();
            kd.bos.metadata.form.ControlAp<?> ap;
            if ("Button".equals(type)) {
                ap = new kd.bos.metadata.form.control.ButtonAp();
            } else if ("Toolbar".equals(type) || "SplitContainer".equals(type) || "Tab".equals(type) || "Container".equals(type)
                    || "TabPage".equals(type) || "Panel".equals(type) || "Flex".equals(type)) {
                ap = new kd.bos.metadata.form.ContainerAp<Object>();
            } else {
                ap = new kd.bos.metadata.form.ControlAp<Object>();
            }
            meta.getItems().removeIf(i -> i.getKey().equalsIgnoreCase(c.getKey()));
            meta.getItems().add(ap(ap, c.getKey()));
        }
        return meta;
    }

    private static kd.bos.metadata.form.ControlAp<?> ap(kd.bos.metadata.form.ControlAp<?> ap, String key) {
        ap.setKey(key);
        ap.setVisible("new,edit,view");
        return ap;
    }

    /** The id of the form or entity metadata with this number, or null. */
    public String loadIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Form ? "t_meta_formdesign" : "t_meta_entitydesign";
        return DB.query(DBRoute.meta, "SELECT fid FROM " + table + " WHERE fnumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
