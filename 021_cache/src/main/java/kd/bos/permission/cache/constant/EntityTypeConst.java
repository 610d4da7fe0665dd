/*
 * Holds the bos_objecttype entity key and its subsysid reference in bare, id and name forms.
 */
package kd.bos.permission.cache.constant;

public interface EntityTypeConst {
    String MAIN_ENTITY_TYPE = "bos_objecttype";

    String PROP_SUBSYS_ID = "subsysid";
    String PROP_SUBSYS_ID_ID= "subsysid.id";
    String PROP_SUBSYS_ID_NAME= "subsysid.name";
}
