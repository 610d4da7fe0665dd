/*
 * Holds the string keys for the perm_admin entity: its scalar properties, the bizlist entry with
 * its biznumber field, and two more entries that each name a single reference field.
 */
package kd.bos.permission.cache.constant;

public interface AdminConst {
    String MAIN_ENTITY_TYPE = "perm_admin";

    String PROP_ADMINTYPE = "admintype";
    String PROP_USER = "user";
    String PROP_USER_ID = "user_id";
    String PROP_TYPE = "type";
    String PROP_ISLEAF = "isleaf";
    String PROP_PARENT = "parent";
    String ENTRY_BIZLIST = "bizlist";
    String ENTRYFIELD_BIZNUMBER = "biznumber";

    String ENTRY_ADMINORG = "entry_adminorg";
    String PROP_ADMINORG = "adminorg";

    String ENTRY_APP = "entry_app";
    String PROP_APP = "app";
}
