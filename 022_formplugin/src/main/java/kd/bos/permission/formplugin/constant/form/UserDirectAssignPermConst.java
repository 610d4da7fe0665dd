/*
 * Holds the string keys for the form that assigns permissions directly to a user, adding to those
 * inherited from AssignPermConst. They cover passed parameters, page cache keys, buttons, org list
 * controls and entry fields, the field-permission list, and the data-rule entries and operations.
 * Interface fields are implicitly public static final. Data-rule keys come in two parallel sets,
 * the second marked with "bd", and code must use the set that matches the entry it edits.
 */
package kd.bos.permission.formplugin.constant.form;

public interface UserDirectAssignPermConst extends AssignPermConst{

    /*-------------------- 传递参数 ----------------------*/
    String PARAM_USER_ID = "paramUserId";
    String FSP_NOADMINCHARGEORGFILTER = "NoAdminChargeOrgFilter";

    /*-------------------- PageCache ----------------------*/
    String PGCACHE_HASINIT_ALLFUNCTREE = "PGCache_hasInitialAllFuncPermTree";
    String PGCACHE_TEMPREMOVE_ALLFUNCTREE = "PGCache_TempRemove_AllFuncPermTree";
    /**
     * Its value differs in letter case from the same-named key in UserAssignRoleConst
     * ("datachanged"), so the two name different cache entries.
     */
    String PGCACHE_CUSTOM_DATACHANGED = "pgCache_custom_dataChanged";
    String PGCACHE_ORG_ROWCOUNT_BEFORE_DEL = "pgCache_orgRowCount_beforeDel";
    /**
     * Both data-rule cache keys are separate from the function-tree keys above, so clearing one
     * group leaves the other untouched.
     */
    String PGCACHE_HASINIT_DATARULETREE = "PGCache_hasInitialDataruleTree";
    String PGCACHE_DATARULE_DELETEDIMOBJID = "PGCache_dataRuleCache_deleteDimObjId";

    String BTN_ASSGIN_PERM = "btn_assgin_perm";
    String BTN_DISABLE_PERM = "btn_disable_perm";

    /*-------------------- 校验规则 ----------------------*/
    String FIELD_USER = "user";
    /**
     * This value, "orgf7", is a different key from ENTRYFIELD_ORG_ID ("org_id") below; do not mix
     * the two up.
     */
    String FIELD_ORG = "orgf7";

    /*-------------------- 组织维度 ----------------------*/
    String ENTRYFIELD_USERPERM_ID = "userperm_id";
    String ENTRYFIELD_ORG_ID = "org_id";
    String ENTRYFIELD_ORG_NUMBER = "org_number";
    String ENTRYFIELD_ORG_NAME = "org_name";
    /**
     * This value ends in "_org", unlike ENTRYFIELD_ORG_INCLUDE_SUB ("org_include_sub") in
     * UserAssignRoleConst.
     */
    String ENTRYFIELD_ORG_INCLUDE_SUB_ORG = "org_include_sub_org";
    String ENTRYFIELD_DIM_NUM = "dim_num";
    String ENTRYFIELD_DIM_NAME = "dim_name";
    String ENTRYFIELD_DIM_ENTITYNUM = "dimentitynum";

    /*-------------------- 控件 ----------------------*/
    String LIST_ORG = "orglist";
    String TOOLBAR_ORG = "toolbar_org";
    String BARITEM_CHOOSE_ORG = "choose_org";
    String BARITEM_DELETE_ORG = "delete_org";

    /*-------------------- 实体 ----------------------*/
    String ENTITY_ORG = "bos_org";

    /*-------------------- 字段权限 ----------------------*/
    String LIST_FIELDPERM = "list_fieldperm";
    String OP_DELFIELD = "deletefieldentry";

    /*--------------------字段权限设置界面---start----------------*/
    String TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";

    /*--------------------字段权限设置界面---end-----------------*/

    /*--------------------数据规则设置界面---start---------------*/
    String ENTRYPROP_PERMITEM = "permitem";
    String ENTRYPROP_DATARULE = "datarule";
    String ENTRYPROP_BASEDATATYPE = "basedatatype";
    String ENTRYENT_DATARULE = "entryentity_datarule";
    String ENTRYENT_BDDATARULE = "entryentity_bddatarule";

    String ENTRYPROP_BDPROPKEY = "bdpropkey";
    String ENTRYPROP_BDPROPNAME = "bdpropname";
    String ENTRYPROP_BDENTITY = "bdentity";
    String ENTRYPROP_BDDATARULE = "bddatarule";

    /**
     * Each new or delete operation key ends with the name of its rule column, either datarule or
     * bddatarule, so add any new pair in the same form.
     */
    String OP_NEWENTRY_DATARULE = "newentry_datarule";
    String OP_NEWENTRY_BDDATARULE = "newentry_bddatarule";
    String OP_DELENTRY_DATARULE = "deleteentry_datarule";
    String OP_DELENTRY_BDDATARULE = "deleteentry_bddatarule";
    String TABPAGE_DATARULE = "tabpage_datarule";
    String TABPAGE_BDDATARULE = "tabpage_bddatarule";
    String TAB_DATARULE = "tab_datarule";
    /**
     * 选择基础资料数据规则
     */
    String OP_ADD_BDDATARULE = "add_bddatarule";
    /**
     * The value, "shownum", differs from the constant name, so look it up only through this
     * constant.
     */
    String CHKBOX_SHOWID = "shownum";
    String SEARCH_DATARULE = "datarulesearchap";

    /*--------------------数据规则设置界面---end---------------*/

}
