// Stand-in for the platform: reads design-time metadata ids (t_meta_formdesign, t_meta_entitydesign) by number.
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataReader {

    /** The id of the form or entity metadata with this number, or null. */
    public String loadIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Form ? "t_meta_formdesign" : "t_meta_entitydesign";
        return DB.query(DBRoute.meta, "SELECT fid FROM " + table + " WHERE fnumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
