/*
 * Gathers, as public static final strings on a plain class, the form and entity identifiers and
 * property keys used by the user-group screens. Some constants share a value. USERGROUP_ENTITY and
 * USERGROUP_MAIN_ENTITY_TYPE are both "bos_usergroup", and USERGROUP_RELATION and
 * USERGROUPREL_MAIN_ENTITY_TYPE are both "bos_usergroupstaff". Changing one of a pair without the
 * other would split references that now agree.
 */
package kd.bos.permission.formplugin.constant.form;

public class UserGroupConst {
    /**
     * 用户组页面标识
     */
    public static final String USERGROUP_ENTITY = "bos_usergroup";
    /**
     * 用户直接分配用户组用户页面标识
     */
    public static final String USER_ENTITY = "bos_usergroup_user";
    /**
     * 给用户分配角色动态表单标识
     */
    public static final String PERM_USER_ASSIGNROLE = "perm_user_assignrole";
    /**
     * Business-role form key, kept next to PERM_USER_ASSIGNROLE.
     */
    public static final String PERM_USER_ASSIGNBIZROLE = "perm_user_assignbizrole";
    /**
     * 用户组内部分析页面标识
     */
    public static final String USERGROUP_RELATION = "bos_usergroupstaff";
    /**
     * 用户组继承关系状态
     */
    public static final String USERGROUP_TREE = "bos_usergrouptree";
    /**
     * 批量复制用户页面
     */
    public static final String USERCOPYPERM = "bos_copyperm";
    /**
     * 用户权限分配界面的标识
     */
    public static final String PERM_USER_ASSIGNPERM = "perm_user_assignperm";
    /**
     * This value does not carry the perm_ or bos_ prefix that the neighbouring keys use.
     */
    public static final String USER_ASSIGNPERM = "alteruserperm_template";

    public static final String USERGROUPREL_MAIN_ENTITY_TYPE = "bos_usergroupstaff";
    /**
     * These property keys belong with USERGROUPREL_MAIN_ENTITY_TYPE just above.
     */
    public static final String USERGROUPREL_PROP_USER = "user";
    public static final String USERGROUPREL_PROP_USERGROUP = "usergroup";

    /**
     * Entity key for user-group inheritance; the four property keys that follow belong to it.
     */
    public static final String USERGROUP_INH_MAIN_ENTITY_TYPE = "perm_usrgrp_inh";
    public static final String USERGROUP_INH_PROP_PARENT = "parent";
    public static final String USERGROUP_INH_PROP_CHILDREN = "children";
    public static final String USERGROUP_INH_PROP_CREATERFIELD = "createrfield";
    public static final String USERGROUP_INH_PROP_CREATEDATEFIELD = "createdatefield";

    public static final String USERGROUP_MAIN_ENTITY_TYPE = "bos_usergroup";
    /**
     * Shares no value with the user-group keys above, so "bos_user" is defined only here.
     */
    public static final String USER_MAIN_ENTITY_TYPE = "bos_user";

    /**
     * 用户组分配用户权限
     */
    public static final String PERM_USRGRPASSIGNUSER = "perm_usrgrpassignuser";


}
