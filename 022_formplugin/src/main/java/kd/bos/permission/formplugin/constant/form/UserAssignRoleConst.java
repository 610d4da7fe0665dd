/*
 * Holds the string keys used by the code behind the form that assigns roles to a user. These cover
 * control, toolbar-item, entry-field, tab, operation and callback keys, plus the keys under which
 * values are kept in the page cache. Interface fields are implicitly public static final, so
 * callers read them as compile-time constants. Role keys come in pairs for the single and the
 * batch role lists. Each batch key is the single key with a "_batch" suffix, so a new batch
 * counterpart should keep that suffix to stay distinct.
 */
package kd.bos.permission.formplugin.constant.form;

public interface UserAssignRoleConst {

    /**
     * The same string serves as the user-id parameter key in UserDirectAssignPermConst and
     * UserModifyAssignPermConst, so one value works for all three forms.
     */
    String PARAM_USER_ID = "paramUserId";

    String FSP_APPNUM = "FormShowParam_appNum";

    /*-------------------- 实体 ----------------------*/
    String ENTITY_ORG = "bos_org";

    /*-------------------- 校验规则 ----------------------*/
    String FIELD_USER = "user";

    /*-------------------- 帮助按钮 ----------------------*/
    String HELP_ORG = "help_org";
    String HELP_ROLE = "help_role";
    String HELP_ROLE_BAT = "help_role_batch";

    /*-------------------- 菜单栏 ----------------------*/
    String TOOLBAR_MAIN = "toolbarap";
    String BARITEM_SAVE = "baritem_save";

    /*-------------------- PageCache ----------------------*/
    String PGCACHE_HASINIT_ALLFUNCTREE = "PGCache_hasInitialAllFuncPermTree";
    /**
     * Its letter case differs from the same-named key in UserDirectAssignPermConst
     * ("dataChanged"), so the two constants hold different strings and cannot be swapped for each
     * other.
     */
    String PGCACHE_CUSTOM_DATACHANGED = "pgCache_custom_datachanged";
    String PGCACHE_ORG_ROWCOUNT_BEFORE_DEL = "pgCache_orgRowCount_beforeDel";

    /*-------------------- 组织维度 ----------------------*/
    String LIST_ORG = "list_org";
    String TOOLBAR_ORG = "toolbar_org";
    String BARITEM_ORG_ADD = "baritem_org_add";
    String BARITEM_ORG_DELETE = "baritem_org_delete";
    String ENTRYFIELD_DIMOBJ_ID = "dim_identity";
    String ENTRYFIELD_ORG_NUMBER = "org_number";
    String ENTRYFIELD_ORG_NAME = "org_name";
    /**
     * This value has no "_org" ending, unlike ENTRYFIELD_ORG_INCLUDE_SUB_ORG in the permission
     * constants, so the column keys of the two forms do not match.
     */
    String ENTRYFIELD_ORG_INCLUDE_SUB = "org_include_sub";
    String ENTRYFIELD_DIM_NUM = "dim_num";
    String ENTRYFIELD_DIM_NAME = "dim_name";
    String ENTRYFIELD_DIM_ENTITYNUM = "dimentitynum";

    /*-------------------- 角色维度 ----------------------*/
    String LIST_ROLE = "list_role";
    /**
     * Batch list key, paired with LIST_ROLE; the toolbar items below follow the same single and
     * batch pattern.
     */
    String LIST_ROLE_BAT = "list_role_batch";
    String BARITEM_ROLE_ADD = "baritem_role_add";
    String BARITEM_ROLE_DELETE = "baritem_role_delete";
    String BARITEM_ROLE_ADD_BAT = "baritem_role_add_batch";
    String BARITEM_ROLE_DELETE_BAT = "baritem_role_delete_batch";
    String ENTRYFIELD_USERROLE_ID = "userrole_id";
    String ENTRYFIELD_ROLE_ID = "role_identity";
    String ENTRYFIELD_ROLE_NUMBER = "role_number";
    String ENTRYFIELD_ROLE_NAME = "role_name";
    String ENTRYFIELD_ROLE_REMARK = "role_remark";
    String ENTRYFIELD_ROLE_STARTTIME = "starttime";
    String ENTRYFIELD_ROLE_ENDTIME = "endtime";

    /**
     * Each value here is the single-list value above with "_batch" appended; for example,
     * "starttime" becomes "starttime_batch".
     */
    String ENTRYFIELD_USERROLE_ID_BAT = "userrole_id_batch";
    String ENTRYFIELD_ROLE_ID_BAT = "role_identity_batch";
    String ENTRYFIELD_ROLE_NUMBER_BAT = "role_number_batch";
    String ENTRYFIELD_ROLE_NAME_BAT = "role_name_batch";
    String ENTRYFIELD_ROLE_REMARK_BAT = "role_remark_batch";
    String ENTRYFIELD_ROLE_STARTTIME_BAT = "starttime_batch";
    String ENTRYFIELD_ROLE_ENDTIME_BAT = "endtime_batch";

    /*-------------------- 功能权限 ----------------------*/
    String TREE_ALLPERM = "tree_allperm";
    String TREE_DISFUNPERM = "tree_disfunperm";
    String BTN_ADD_DISABLE = "btn_add_disable";
    String BTN_REMOVE_DISABLE = "btn_remove_disable";

    /*-------------------- Tabap_Assign ----------------------*/
    String TAB_ASSIGN = "tab_assign_roleperm";
    String TABPAGE_ROLE = "tabpage_assign_role";
    String TABPAGE_ROLE_BAT = "tabpage_assign_role_batch";
    String TABPAGE_DISABLE = "tabpage_disable";

    /*-------------------- Callback ----------------------*/
    String CALLBACKID_UPDATE_CHECK = "continue_close";

    /*-------------------- 操作 ----------------------*/
    String OP_DELROLE = "deleteentry_role";
    /**
     * The batch delete operation follows the same "_batch" suffix rule as the entry fields.
     */
    String OP_DELROLE_BAT = "deleteentry_role_batch";
    String OP_DELORG = "deleteentry_org";

    /*-------------------- 控件 ----------------------*/
    String FLEXPNL_ORG = "flexpanelap2";
    String FLEXPNL_MIDDLE = "flexpanelap";
}
