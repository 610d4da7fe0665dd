/*
 * Keys of perm_roleperm, where a role (roleid) owns a roleperm entry list of app, entity and
 * permission item rows.
 */
package kd.bos.permission.cache.constant;

public interface RolePermConst {

    /**
     * These keys are relative to a single roleperm row. The roleperm.* keys below carry the entry
     * prefix so they can be used from the role-level object.
     */
    String ENTRY_PROP_BIZAPP = "bizapp";
    /**
     * The entity type is stored under the key "entity", not "entitytype" as in UserPermConst.
     */
    String ENTRY_PROP_ENTITYTYPE = "entity";
    String ENTRY_PROP_ENTITYTYPE_ID = "entity.id";
    String ENTRY_PROP_PERMITEM = "permitem";
    String ENTRY_PROP_PERMITEM_ID = "permitem.id";

    String MAIN_ENTITY_TYPE = "perm_roleperm";
    
    String PROP_ROLE = "roleid";
    String PROP_ROLE_ID = "roleid.id";
    
    String ENTRY_ROLEPERM = "roleperm";

    String PROP_ROLEPERM_ID = "roleperm.id";
    String PROP_ROLEPERM_PERMITEM = "roleperm.permitem";
    String PROP_ROLEPERM_PERMITEM_ID = "roleperm.permitem.id";
    String PROP_ROLEPERM_PERMITEM_NAME = "roleperm.permitem.name";
    String PROP_ROLEPERM_INHERITMODE = "roleperm.inheritmode";
    String PROP_ROLEPERM_BIZAPP = "roleperm.bizapp";
    String PROP_ROLEPERM_BIZAPP_ID = "roleperm.bizapp.id";
    String PROP_ROLEPERM_ENTITYTYPE = "roleperm.entity";
    String PROP_ROLEPERM_ENTITYTYPE_ID = "roleperm.entity.id";
    String PROP_ROLEPERM_ENTITYTYPE_SUBSYSTEM = "roleperm.entity.subsystem";
    /**
     * Built by concatenation, so its value is "roleperm.entity.subsystem.name" and it follows any
     * change to the subsystem path.
     */
    String PROP_ROLEPERM_ENTITYTYPE_SUBSYSTEM_NAME = PROP_ROLEPERM_ENTITYTYPE_SUBSYSTEM + ".name";
    String PROP_ROLEPERM_ENTITYTYPE_NAME = "roleperm.entity.name";
    String PROP_ROLEPERM_CONTROLMODE = "roleperm.controlmode";
}
