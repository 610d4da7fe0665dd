/*
 * Shared constants for the administrator-group forms: form identifiers, control keys, page-cache
 * keys and suffixes, id prefixes, property names and tree top-node markers. Two getters return
 * localized confirmation prompts. Every value is a public static final literal, so each reader
 * gets the same key from one place.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 管理员组相关业务常量定义类
 */
public class AdminGroupConst {

    /**
     * Resource project passed to ResManager.loadKDString in both getters below; changing it
     * changes where their texts are looked up.
     */
    public static final String SYSTEM_TYPE = "bos-permission-formplugin";
    // 单据标识
    public static final String PERM_ADMINGROUP = "perm_admingroup"; //管理员组表单
    public static final String PERM_USERADMINGROUP = "perm_useradmingroup"; //管理员用户组
    public static final String PERM_ADMIN_GROUP_DETAIL = "perm_admin_group_detail"; //管理员组信息表
    public static final String PERM_ADMINGROUPFUNPERM = "perm_admingroupfunperm"; //管理员组功能权限表
    public static final String PERM_ADMINGROUPBIZUNIT = "perm_admingroupbizunit"; //管理员组业务单元
    public static final String PERM_ADMINGROUPORG = "perm_admingrouporg";  //管理员组组织
    public static final String PERM_ADMINGROUPAPP = "perm_admingroupapp"; //管理员组应用
    public static final String PERM_ADMINGROUPADDUSER = "perm_admingroupadduser"; //管理员组加入用户
    public static final String PERM_ADMINSCHEME = "perm_adminscheme"; //权限方案

    /**
     * Same string as ID_ROOTNODE in UsrGrpAssignUserPlugin, which loads and saves no members for
     * that group id.
     */
    public static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public static final String SYS_CLOUD_ID = "83bfebc800000bac";

    /**
     * Each prefix ends in '#', so a prefix and the text after it stay apart.
     */
    public static final String PREFIX_CLOUD = "cloud#";
    public static final String PREFIX_APP = "app#";
    public static final String PREFIX_ENTITY = "entity#";
    public static final String PREFIX_PERMITEM = "permitem#";

    // 以下是页面上的一些控件标识
    public static final String TBMAIN = "tbmain";
    /**
     * Keys of the form's toolbars.
     */
    public static final String TOOLBARAP = "toolbarap";

    public static final String TAB_MAIN = "tabap";
    public static final String TABPAGE_APP = "tabpage_app";
    public static final String TABPAGE_BIZUNIT = "tabpage_bizunit";

    public static final String TREE_SYS = "systree";
    public static final String TREE_BIZUNIT = "orgtree";
    public static final String TREE_ADMINORG = "adminorgtree";
    public static final String TREE_APP = "apptree";
    public static final String TREE_SELSYS = "selectedsystree";
    public static final String TREE_SELBIZUNIT = "selectedorgtree";
    public static final String TREE_SELADMINORG = "selectedadminorgtree";
    public static final String TREE_SELAPP = "selectedapptree";

    /**
     * Key of the exception-user control.
     */
    public static final String EXCEPTION_USER = "admin_exception_user";

    /**
     * Add and delete button pairs for the system, business unit, admin org, app and user sections,
     * plus save.
     */
    public static final String BTN_ADDSYS = "btn_addsys";
    public static final String BTN_DELSYS = "btn_delsys";
    public static final String BTN_ADDBIZUNIT = "btn_addorg";
    public static final String BTN_DELBIZUNIT = "btn_deleteorg";
    public static final String BTN_ADDADMINORG = "btn_addadminorg";
    public static final String BTN_DELADMINORG = "btn_deleteadminorg";
    public static final String BTN_ADDAPP = "btn_addapp";
    public static final String BTN_DELAPP = "btn_delapp";
    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_ADD_USER = "add_user";
    public static final String BTN_DEL_USER = "del_user";

    /**
     * Match the user field and entryentity grid that UsrGrpAssignUserPlugin reads as plain
     * literals.
     */
    public static final String PROP_USER = "user";
    public static final String ENTRY_USER = "entryentity";

    // 以下缓存用于记录当前管理员组修改的新增、删除数据，包括系统权限，业务单元权限，行政组织权限，应用权限和用户
    public static final String SYS_DEL_IDS = "sys_del_ids";
    public static final String SYS_ADD_IDS = "sys_add_ids";
    public static final String BIZ_DEL_IDS = "biz_del_ids";
    public static final String BIZ_ADD_IDS = "biz_add_ids";
    public static final String ADMIN_DEL_IDS = "admin_del_ids";
    public static final String ADMIN_ADD_IDS = "admin_add_ids";
    public static final String APP_DEL_IDS = "app_del_ids";
    public static final String APP_ADD_IDS = "app_add_ids";
    public static final String USER_DEL_IDS = "user_del_ids";
    public static final String USER_ADD_IDS = "user_add_ids";


    /**
     * Cache keys for the roots of the left and right system trees.
     */
    public static final String SYS_TREE_LEFT_ROOT = "sysTreeLeftRoot";
    public static final String SYS_TREE_RIGHT_ROOT = "sysTreeRightRoot";
    // 左侧业务单元树根节点缓存
    public static final String ORGTREE_LEFT_ROOTCACHE = "orgTreeLeftRoot";
    // 左侧业务单元树禁用节点的id列表缓存
    public static final String ORGTREE_LEFT_NODEIDS_CACHE = "orgTreeLeftNodeIds";

    // 右侧业务单元树根节点缓存
    public static final String ORGTREE_RIGHT_ROOTCACHE = "orgTreeRightRoot";
    // 全局模式下，右侧业务单元树移除已选业务单元后的节点id列表缓存
    public static final String ORGTREE_RIGHT_NODEIDS_CACHE = "orgTreeRightNodeIds";

    // 左侧行政组织树根节点缓存
    public static final String ADMINORGTREE_LEFT_ROOTCACHE = "AdminOrgTreeLeftRoot";
    // 左侧行政组织树禁用节点的id列表缓存
    public static final String ADMINORGTREE_LEFT_NODEIDS_CACHE = "AdminOrgTreeLeftNodeIds";

    // 右侧行政组织树根节点缓存
    public static final String ADMINORGTREE_RIGHT_ROOTCACHE = "AdminOrgTreeRightRoot";
    // 全局模式下，右侧行政组织树移除已选行政组织后的节点id列表缓存
    public static final String ADMINORGTREE_RIGHT_NODEIDS_CACHE = "AdminOrgTreeRightNodeIds";


    /**
     * Cache key for the app tree root, beside the available and selected child id lists below.
     */
    public static final String APPTREE_ROOTCACHE = "AppTreeRoot";
    // 还可用的子系统id 缓存
    public static final String APPTREE_CHILDNODEIDS_CACHE = "AppTreeNodeIds";
    // 已选的子系统id缓存
    public static final String APPTREE_SELNODEIDS_CACHE = "AppTreeSelectedNodeIds";

    // 原始系统权限缓存 （没有修改之前的系统权限）
    public static final String PGCACHE_ORIGIN_SYSDATA = "Origin_SysData";
    // 当前系统权限缓存
    public static final String PGCACHE_CURRENT_SYSDATA = "Current_SysData";
    // 业务单元数据缓存后缀
    public static final String PGCACHE_BIZDATA_SUFFIX = "_BizDatas";
    /**
     * Differs from the suffix above only by _current, so the stored business unit data and the
     * current business unit data get different keys.
     */
    public static final String PGCACHE_CURRENT_BIZDATA_SUFFIX = "_current_BizDatas";
    // 行政组织数据缓存后缀
    public static final String PGCACHE_ADMINORGDATA_SUFFIX = "_AdminOrgDatas";
    public static final String PGCACHE_CURRENT_ADMINORGDATA_SUFFIX = "_current_AdminOrgDatas";
    // 原始及当前应用数据缓存
    public static final String PGCACHE_ORIGIN_APPDATA = "Origin_AppData";
    /**
     * Original and current app data are held under separate keys, so the current state can be
     * compared with the state before editing.
     */
    public static final String PGCACHE_CURRENT_APPDATA = "Current_AppData";
    // 原始及当前额外用户缓存
    public static final String PGCACHE_ORIGIN_EXTRAUSER = "Origin_ExtraUser";
    public static final String PGCACHE_CURRENT_EXTRAUSER = "Current_ExtraUser";

    // 关闭前的确认对话框回调标识
    public final static String CONFIRMCALLBACKID_BEFORECLOSE = "beforeCloseConfirm";
    // 数据变更标识
    public final static String FLAG_DATACHANGED  = "dataChanged";

    /**
     * Property names for parent, number, long number, app id, group, level and id, with parentid
     * as a separate key.
     */
    public static final String KEY_PARENTID = "parentid";
    public static final String PROP_PARENT = "parent";
    public static final String PROP_NUMBER = "number";
    public static final String PROP_LONGNUMBER = "longnumber";
    public static final String PROP_APP_ID = "app_id";
    public static final String PROP_ADMIN_GROUP = "usergroup";
    public static final String PROP_LEVEL = "level";
    public static final String PROP_ID = "id";

    // ID分隔符
    public static final String ID_SPLIT = "_split_";

    // 组织管理模式：单一
    public static final int ORG_MANAGE_MODE_SINGLE = 1;

    // 业务单元树顶层节点标识
    public static final String TOP_BIZ_TREE = "15_super";
    // 行政组织树顶层节点标识
    public static final String TOP_ADMIN_TREE = "01_super";

    // 应用树顶层节点标识
    public static final String TOP_APP_TREE = "app_super";


    /**
     * Looks up the text through ResManager on each call, by the key AdminGroupConst_0 and
     * SYSTEM_TYPE, instead of holding it in a constant.
     */
    public static String getMSG_CANCEL_EDITNEWADMIN() {
        return ResManager.loadKDString("新增管理员未保存，是否放弃保存？", "AdminGroupConst_0", SYSTEM_TYPE);
    }

    /**
     * Same lookup as above, for the unsaved current-admin prompt under key AdminGroupConst_1.
     */
    public static String getMSG_CURADMIN_SAVEORNOT() {
        return ResManager.loadKDString("当前管理员未保存，是否放弃保存？", "AdminGroupConst_1", SYSTEM_TYPE);
    }


}
