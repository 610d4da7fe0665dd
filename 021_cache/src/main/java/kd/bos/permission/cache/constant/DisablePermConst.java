/*
 * Holds keys for the perm_disfunperm entity. The org, bizapp, entitytype, permitem and user
 * references each appear in three spellings: the bare key, a dotted path ending in ".id", and a
 * flat form ending in "_id", matching NormalConst's ID_POINT_SUFFIX and ID_SUFFIX.
 */
package kd.bos.permission.cache.constant;

public interface DisablePermConst extends NormalConst {

    String MAIN_ENTITY_TYPE = "perm_disfunperm";

    String PROP_ORG = "org";
    String PROP_ORG_ID = "org.id";
    String PROP_ORG_ID2 = "org_id";
    String PROP_ORG_NAME = "org.name";
    String PROP_ORG_NUMBER = "org.number";
    String PROP_BIZAPP = "bizapp";
    String PROP_BIZAPP_ID = "bizapp.id";
    String PROP_BIZAPP_ID2 = "bizapp_id";
    String PROP_ENTITYTYPE = "entitytype";
    String PROP_ENTITYTYPE_ID = "entitytype.id";
    String PROP_ENTITYTYPE_ID2 = "entitytype_id";
    String PROP_ENTITYTYPE_NAME = "entitytype.name";
    /**
     * Subsystem keys go two references deep: entitytype, then its subsysid, then that record's id
     * or name.
     */
    String PROP_ENTITYTYPE_SUBSYSTEM = "entitytype.subsysid";
    String PROP_ENTITYTYPE_SUBSYSTEM_ID = "entitytype.subsysid.id";
    String PROP_ENTITYTYPE_SUBSYSTEM_NAME = "entitytype.subsysid.name";
    String PROP_PERMITEM = "permitem";
    String PROP_PERMITEM_ID = "permitem.id";
    String PROP_PERMITEM_ID2 = "permitem_id";
    String PROP_PERMITEM_NAME = "permitem.name";
    String PROP_FROM = "from";
    String PROP_USER ="user";
    String PROP_USER_ID ="user.id";
    /**
     * Constants whose names end in 2 hold the "_id" form, e.g. PROP_USER "user" plus "_id" gives
     * "user_id".
     */
    String PROP_USER_ID2 ="user_id";
    String PROP_ENTRY = "entry";
    String PROP_SOURCE = "source";
    String PROP_BIZROLEID = "bizroleid";
    String PROP_BIZROLEID_ID = "bizroleid.id";
    String PROP_DIMTYPE = "dimtype";
}
