/*
 * Keys of perm_userfieldperm, which assigns field permissions to a user per organization and
 * dimension type, with dotted paths into each field rule.
 */
package kd.bos.permission.cache.constant;

public interface UserFieldPermConst {

    String MAIN_ENTITY_TYPE = "perm_userfieldperm";
    String PROP_ORG = "org";
    String PROP_ORG_ID = "org.id";
    String PROP_DIMTYPE = "dimtype";
    String PROP_USER = "user";
    String PROP_USER_ID = "user.id";
    String PROP_FIELDPERM = "fieldperm";
    String PROP_FIELDPERM_ID = "fieldperm.id";
    String PROP_FIELDPERM_NAME = "fieldperm.name";
    String PROP_FIELDPERM_NUMBER = "fieldperm.number";
    String PROP_FIELDPERM_FIELDRULE = "fieldperm.fieldrule";
    String PROP_FIELDPERM_FIELDRULE_ID = "fieldperm.fieldrule.id";
    String PROP_FIELDPERM_FIELDRULE_NAME = "fieldperm.name";
    String PROP_FIELDPERM_FIELDRULE_NUMBER = "fieldperm.number";
    String PROP_FIELDPERM_FIELDRULE_BIZAPP = "fieldperm.fieldrule.bizapp";
    String PROP_FIELDPERM_FIELDRULE_ENTITYTYPE = "fieldperm.fieldrule.entitytype";
    String PROP_FIELDPERM_FIELDRULE_ENTITYTYPE_ID = "fieldperm.fieldrule.entitytype.id";
    String PROP_FIELDPERM_FIELDRULE_FIELDNAME = "fieldperm.fieldrule.fieldname";
    /**
     * Maps to the "rowcondition" key, the same path that RoleFieldPermConst names
     * PROP_FIELDPERM_FIELDRULE_ROWCONDITION.
     */
    String PROP_FIELDPERM_FIELDRULE_CONDITION = "fieldperm.fieldrule.rowcondition";
}
