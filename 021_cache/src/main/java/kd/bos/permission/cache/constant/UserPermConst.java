/*
 * Keys of perm_userperm, where each user, organization and dimension type record holds an
 * entryentity list of permission rows. The dotted keys reach those rows from the record, while the
 * nested interface gives the same fields relative to one row.
 */
package kd.bos.permission.cache.constant;

public interface UserPermConst extends NormalConst {

    String MAIN_ENTITY_TYPE = "perm_userperm";

    /**
     * Underscore forms such as "org_id" and "user_id" sit beside the dotted "org.id" and "user.id"
     * paths as distinct strings.
     */
    String PROP_INCLUDE_SUB_ORG = "includesuborg";
    String PROP_ORG = "org";
    String PROP_ORG_ID = "org.id";
    String PROP_ORG_ID2 = "org_id";
    String PROP_ORG_NAME = "org.name";
    String PROP_ORG_NUMBER = "org.number";
    String PROP_USER = "user";
    String PROP_USER_ID = "user.id";
    String PROP_USER_ID2 = "user_id";
    String PROP_USER_NAME = "user.name";
    String PROP_DIMTYPE = "dimtype";
    String PROP_ENTRY = "entryentity";
    String PROP_ENTRY_ID = "entryentity.id";
    /**
     * Built from PROP_ENTRY, so renaming the entry key moves every derived path. For example,
     * PROP_ENTRY_PERMITEM_ID evaluates to "entryentity.permitem.id".
     */
    String PROP_ENTRY_CONTROLMODE = PROP_ENTRY + ".controlmode";
    String PROP_ENTRY_PERMITEM = PROP_ENTRY + ".permitem";
    String PROP_ENTRY_PERMITEM_ID = PROP_ENTRY_PERMITEM + ".id";
    String PROP_ENTRY_PERMITEM_NAME = PROP_ENTRY_PERMITEM + ".name";
    String PROP_ENTRY_PERMITEM_INHERIT_MODE = PROP_ENTRY_PERMITEM + ".inheritmode";
    String PROP_ENTRY_ENTITYTYPE = PROP_ENTRY + ".entitytype";
    String PROP_ENTRY_BIZAPP = PROP_ENTRY + ".bizapp";
    String PROP_ENTRY_ENTITYTYPE_ID = PROP_ENTRY_ENTITYTYPE + ".id";
    String PROP_ENTRY_ENTITYTYPE_NAME = PROP_ENTRY_ENTITYTYPE + ".name";
    /**
     * This path goes through "subsysid", while RolePermConst reaches the subsystem through
     * "subsystem".
     */
    String PROP_ENTRY_ENTITYTYPE_SUBSYSTEM = PROP_ENTRY + ".entitytype.subsysid";
    String PROP_ENTRY_ENTITYTYPE_SUBSYSTEM_ID = PROP_ENTRY_ENTITYTYPE_SUBSYSTEM + ".id";
    String PROP_ENTRY_ENTITYTYPE_SUBSYSTEM_NAME = PROP_ENTRY_ENTITYTYPE_SUBSYSTEM + ".name";
    String PROP_ENTRY_SOURCE = PROP_ENTRY + ".source";
    String PROP_ENTRY_BIZROLEID = PROP_ENTRY + ".bizroleid";
    interface UserPermEntryConst {
        String PROP_BIZAPP = "bizapp";
        String PROP_PERMITEM = "permitem";
        String PROP_PERMITEM_ID = PROP_PERMITEM + ".id";
        String PROP_PERMITEM_NAME = PROP_PERMITEM + ".name";
        String PROP_ENTITYTYPE = "entitytype";
        String PROP_ENTITYTYPE_ID = PROP_ENTITYTYPE + ".id";
        String PROP_ENTITYTYPE_NAME = PROP_ENTITYTYPE + ".name";
        String PROP_CONTROLMODE = "controlmode";
        String PROP_SOURCE = "source";
        String PROP_BIZROLEID = "bizroleid";
        String PROP_BIZROLEID_ID = "bizroleid" + ".id";
        /**
         * VALUE_HASPERM is "10" and VALUE_NOPERM is "20". They are strings, so compare them with
         * equals, not numerically.
         */
        String VALUE_HASPERM = "10";
        String VALUE_NOPERM = "20";
    }
}
