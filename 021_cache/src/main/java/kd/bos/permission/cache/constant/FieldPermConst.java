/*
 * Holds keys of the perm_fieldperm entity, its fieldrule paths and the rowcondition codes; the
 * nested interface repeats the fieldrule fields without the "fieldrule." prefix.
 */
package kd.bos.permission.cache.constant;

public interface FieldPermConst {
    String MAIN_ENTITY_TYPE = "perm_fieldperm";

    String PROP_NAME = "name";
    String PROP_NUMBER = "number";
    String PROP_FIELDRULE = "fieldrule";
    String PROP_FIELDRULE_ID = "fieldrule.id";
    /**
     * "fieldrule.entitytype.id" goes two levels deep: fieldrule, then its entitytype reference,
     * then the id.
     */
    String PROP_FIELDRULE_ENTITYTYPE = "fieldrule.entitytype";
    String PROP_FIELDRULE_ENTITYTYPE_ID = "fieldrule.entitytype.id";
    String PROP_FIELDRULE_BIZAPP = "fieldrule.bizapp";
    String PROP_FIELDRULE_FIELDNAME = "fieldrule.fieldname";
    /**
     * The condition key's text is "rowcondition", the same value the nested PROP_CONDITION uses.
     */
    String PROP_FIELDRULE_CONDITION = "fieldrule.rowcondition";

    /**
     * 权限规则: 不允许查询
     */
    String COND_NOTALLOWQUERY = "10";
    /**
     * 权限规则: 不允许编辑
     */
    String COND_NOTALLOWEDIT = "20";
    /**
     * 权限规则: 无限制
     */
    String COND_NOLIMIT = "0";

    interface FieldPermFieldRuleConst {
        String PROP_BIZAPP = "bizapp";
        String PROP_BIZAPP_ID = "bizapp.id";

        String PROP_ENTITYTYPE = "entitytype";
        String PROP_ENTITYTYPE_ID = "entitytype.id";

        String PROP_FIELDNAME = "fieldname";
        String PROP_CONDITION = "rowcondition";
    }
}
