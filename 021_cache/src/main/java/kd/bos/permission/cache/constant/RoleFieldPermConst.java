/*
 * Property keys of perm_rolefieldperm, which ties a role to field permissions. The
 * fieldperm.fieldrule paths reach each field rule's entity type, app, field name and row
 * condition.
 */
package kd.bos.permission.cache.constant;

/**
 * 角色分配字段权限
 * 
 */
public interface RoleFieldPermConst {

    String MAIN_ENTITY_TYPE = "perm_rolefieldperm";

    String PROP_ROLE = "role";
    String PROP_ROLE_ID = "role.id";
    String PROP_FIELDPERM = "fieldperm";
    String PROP_INHERITMODE = "inheritmode";
    String PROP_FIELDPERM_ID = "fieldperm.id";
    String PROP_FIELDPERM_NAME = "fieldperm.name";
    String PROP_FIELDPERM_NUMBER = "fieldperm.number";
    /**
     * Each further segment adds one referenced level, so "fieldperm.fieldrule.entitytype.id"
     * resolves the ID of a field rule's entity type.
     */
    String PROP_FIELDPERM_FIELDRULE = "fieldperm.fieldrule";
    String PROP_FIELDPERM_FIELDRULE_ID = "fieldperm.fieldrule.id";
    String PROP_FIELDPERM_FIELDRULE_ENTITYTYPE = "fieldperm.fieldrule.entitytype";
    String PROP_FIELDPERM_FIELDRULE_ENTITYTYPE_ID = "fieldperm.fieldrule.entitytype.id";
    String PROP_FIELDPERM_FIELDRULE_BIZAPP = "fieldperm.fieldrule.bizapp";
    String PROP_FIELDPERM_FIELDRULE_FIELDNAME = "fieldperm.fieldrule.fieldname";
    String PROP_FIELDPERM_FIELDRULE_ROWCONDITION = "fieldperm.fieldrule.rowcondition";

}
