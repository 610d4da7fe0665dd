/*
 * Gathers the string ids used by the administrator edit form. These cover control keys for its
 * toolbar, trees, tabs, buttons and entry grids, and page-cache keys that hold tree roots, node-id
 * lists and the ids queued to add or delete. They also include the callback and event ids that
 * route confirm dialogs and tree-loading events back to their handlers. Every member is a
 * compile-time constant except the two message getters, which load prompt text through ResManager
 * with SYSTEM_TYPE as the resource project. Each value must match the key used by the form
 * metadata and by every reader and writer of the page cache, so a changed value breaks that link
 * without any compile error.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

public class AdministratorEditNewConst {

    /**
     * Resource project name that both message getters below pass to ResManager.loadKDString;
     * AlterPermConst and AssignPermConst write the same literal inline in their own getters.
     */
    public static final String SYSTEM_TYPE = "bos-permission-formplugin";
    
    /**
     * Main toolbar key; it has the same value as TOOLBAR_MAIN in AlterPermConst and
     * AssignPermConst.
     */
    public static final String TBMAIN = "tbmain";
    
    public static final String TOOLBARAP = "toolbarap";
    
    /**
     * 左
     */
    public static final String TREE_ADMIN = "administratortree";
    
    /**
     * 中
     */
    public static final String TAB_MAIN = "tabap";
    
    /**
     * Tab：功能权限分配到业务对象
     */
    public static final String TABPAGE_APP = "tabpage_app";
    
    /**
     * Tab：云或部署（数据权限）
     */
    public static final String TABPAGE_BIZUNIT = "tabpage_bizunit";
    
    /**
     * 云或部署（数据权限）：组织树
     */
    public static final String TREE_BIZUNIT = "orgtree";
    
    /**
     * 功能权限分配到业务对象：组织树
     */
    public static final String TREE_ADMINORG = "adminorgtree";
    
    /**
     * 功能权限分配到业务对象：业务对象树
     */
    public static final String TREE_APP = "apptree";
    
    /**
     * 云或部署（数据权限）：已选组织树
     */
    public static final String TREE_SELBIZUNIT = "selectedorgtree";
    
    /**
     * 功能权限分配到业务对象：已选组织树
     */
    public static final String TREE_SELADMINORG = "selectedadminorgtree";
    
    /**
     * 功能权限分配到业务对象：已选业务对象树
     */
    public static final String TREE_SELAPP = "selectedapptree";
    
    /**
        用户例外
     */
    public static final String CTRL_USER = "user";
    
    /**
     * Kept apart from CTRL_USER and PROP_USER, which both hold "user" and so name one and the same
     * key.
     */
    public static final String EXCEPTION_USER = "admin_exception_user";
    
    /**
     * 选择云或部署
     */
    public static final String BTN_ADDBIZUNIT = "btn_addorg";

    /**
     * 移除云或部署
     */
    public static final String BTN_DELBIZUNIT = "btn_deleteorg";
    
    /**
     * 添加管理责任单元
     */
    public static final String BTN_ADDADMINORG = "btn_addadminorg";
    
    /**
     * 移除管理责任单元
     */
    public static final String BTN_DELADMINORG = "btn_deleteadminorg";
    
    /**
     * 添加新业务对象
     */
    public static final String BTN_ADDAPP = "btn_addapp";
    
    /**
     * 删除业务对象
     */
    public static final String BTN_DELAPP = "btn_delapp";
    
    /**
     * 工具栏上新增按钮 标识
     */
    public static final String BTN_ADDADMIN = "btn_addnew";
    
    /**
     * 保存按钮标识
     */
    public static final String BTN_SAVEADMIN = "btn_save";
    
    /**
     * 删除按钮标识
     */
    public static final String BTN_DELADMIN = "btn_delete";
    
    /**
     * Add-user and delete-user button ids; unlike the other BTN_ constants their values have no
     * "btn_" prefix, so code matching on that prefix would not catch them.
     */
    public static final String BTN_ADDUSER = "add_user";
    
    public static final String BTN_DELUSER = "del_user";
    
    /**
     * 控件标识：用户（“人员选择”）
     */
    public static final String PROP_USER = "user";
    
    /**
     * 用户管理的实体标识
     */
    public static final String ENTRY_USER = "entryentity";
    
    /**
     * 功能权限分组到业务对象：组织分录标识
     */
    public static final String ENTRY_ADMINORG = "entry_adminorg";
    
    /**
     * 功能权限分组到业务对象：业务对象分录标识
     */
    public static final String ENTRY_APP = "entry_app";
    
    /**
     * 超级管理员角色ID
     */
    public static final String SUPERADMIN = "10";
    
    /**
     * 超管timer任务key值
     */
    public static final String CHANGEADMIN = "changeadmin";
    
    /**
     * 管理员树聚焦节点标识
     */
    public static final String NODEID_ADMINTREE_FOCUS = "admintreefocus";
    
    /**
     * 管理员树上一次聚焦节点标识
     */
    public static final String NODEID_ADMINTREE_FOCUS_PREV = NODEID_ADMINTREE_FOCUS + "_previous";
    
    /**
     * 管理员树缓存标识
     */
    public static final String PGCACHE_ADMINTREE = "adminTreeRootCache";
    
    /**
     * 添加树节点时的 对比 树节点标识
     */
    public static final String TREENODE_ADMINTREE_FOCUS = "focus_AdminTreeNode";
    
    /**
     * To-delete and to-add id lists for the cloud or deployment tree, stored under separate
     * page-cache keys.
     */
    public static final String TODEL_BIZUNIT_IDS = "todel_bizunitIds";
    public static final String TOADD_BIZUNIT_IDS = "toadd_bizunitIds";

    /**
     * The same to-delete and to-add pairs for the admin-org tree and the business-object tree.
     */
    public static final String TODEL_ADMINORG_IDS = "todel_adminOrgIds";
    public static final String TOADD_ADMINORG_IDS = "toadd_adminOrgIds";
    public static final String TODEL_APP_IDS = "todel_appIds";
    public static final String TOADD_APP_IDS = "toadd_appIds";
    
    /**
     * Names and ids of the admin objects queued for deletion are cached under two separate keys.
     */
    public static final String TODEL_ADMINOBJSNAMES = "toDeleteAdminObjsName";
    
    public static final String TODEL_ADMINOBJSIDS = "toDeleteAdminObjsIds";
    
    /**
     * Node id for a new administrator that has not been saved; it is a String, so it must be
     * compared with equals and not against a number.
     */
    public static final String NODEID_NEWADMIN = "-2";
    
    public static final String ABLEUSERIDS = "ableUserIds";
    
    public static final String PGCACHE_KEY_ADMINTYPE = "pgCache_key_adminType";
    
    /**
     * CacheKey：当前关注的管理员用户Id
     */
    public static final String PGCACHE_FOCUSADMIN_USERID  = "pgCache_focusAdmin_userId";

    /**
     * Left and right org trees each get a root key and a node-id key. Readers and writers should
     * go through these constants, because the stored key is the literal value, not the field name.
     */
    public static final String ORGTREE_LEFT_ROOTCACHE = "orgTreeLeftRoot";
    public static final String ORGTREE_LEFT_NODEIDS_CACHE = "orgTreeLeftNodeIds";
    public static final String ORGTREE_RIGHT_ROOTCACHE = "orgTreeRightRoot";
    public static final String ORGTREE_RIGHT_NODEIDS_CACHE = "orgTreerRightNodeIds";

    /**
     * Same left and right split for the admin-org tree, with its own root and node-id keys.
     */
    public static final String ADMINORGTREE_LEFT_ROOTCACHE = "AdminOrgTreeLeftRoot";
    public static final String ADMINORGTREE_LEFT_NODEIDS_CACHE = "AdminOrgTreeLeftNodeIds";
    public static final String ADMINORGTREE_RIGHT_ROOTCACHE = "AdminOrgTreeRightRoot";
    public static final String ADMINORGTREE_RIGHT_NODEIDS_CACHE = "AdminOrgTreeRightNodeIds";

    /**
     * The business-object tree has a single root and child-id list plus a separate list of
     * selected node ids, instead of a left and right pair.
     */
    public static final String APPTREE_ROOTCACHE = "AppTreeRoot";
    public static final String APPTREE_CHILDNODEIDS_CACHE = "AppTreeNodeIds";
    public static final String APPTREE_SELNODEIDS_CACHE= "AppTreeSelectedNodeIds";
    
    /**
     * Each suffix starts with an underscore, so appending one to a key such as "k" gives
     * "k_orgDatas", "k_AdminOrgDatas" or "k_AppDatas".
     */
    public static final String PGCACHE_ORGDATA_SUFFIX = "_orgDatas";
    public static final String PGCACHE_ADMINORGDATA_SUFFIX = "_AdminOrgDatas";
    public static final String PGCACHE_APPDATA_SUFFIX = "_AppDatas";
    
    /**
     * Node-id suffixes that start with "#"; for example, id "100" tagged as a cloud node reads
     * "100#cloud", and removing a tag means dropping its full length, 6 characters for "#cloud"
     * and 4 for "#app".
     */
    public static final String SUFFIX_CLOUDNODEID = "#cloud";
    public static final String SUFFIX_APPNODEID = "#app";
    
    public static final String PGCACHE_STATUS_ADDNEW_ADMIN = "addNew";
    
    public static final String PGCACHE_PERM2OTHER = "perm2Other";
    
    /**
     * Distinct ids, so a handler that compares the callback id can tell the delete, admin-delete
     * and before-close confirmations apart.
     */
    public static final String CLOSECALLBACKID_DEL = "deleteCallBack";
    
    public static final String CLOSECALLBACKID_DELADMIN = "deleteAdminCallBack";
    
    public static final String CONFIRMCALLBACKID_BEFORECLOSE = "beforeCloseConfirm";
    
    /**
     * Event ids for continuing to edit a new or current administrator, for loading admin-tree
     * children in each of those two cases, and for deleting the new administrator.
     */
    public static final String EVTID_NEWADMIN_CONTINUEEDIT = "newAdminContinueEdit";
    
    public static final String EVTID_CURADMIN_CONTINUEEDIT = "curAdminContinueEdit";
    
    public static final String EVTID_QUERYTREENODECHILDREN_ADMINTREE_NEWADMIN = "queryTreeNodeChildren_AdminTree_NewAdmin";
    
    public static final String EVTID_QUERYTREENODECHILDREN_ADMINTREE_CURADMIN = "queryTreeNodeChildren_AdminTree_CurAdmin";
    
    public static final String EVTID_DELNEWADMIN = "eventId_delNewAdmin";
    
    public static final String FLAG_DATACHANGED = "dataChanged";
    
    /**
     * Cache key for the super administrator id; compare SUPERADMIN above, which holds the role id
     * "10".
     */
    public static final String PGCACHE_SUPERADMINID = "superAdminId"; 
    
    public static final String ENTITY_USERASSIGNPERM = "bos_usergroup_user";
    
    public static final String KEY_LOGIN_USER_2_ADMIN_ID = "loginUser2AdminId";
    public static final String KEY_PARENTID = "parentid";
    
    public static final String KEY_TREE_NODE_CLICK_USER_RELATION = "treeNodeClickUserRelation";
    
    public static final String PROP_TYPETEXT = "typetext";
    
    public static final String PROP_PARENT = "parent";
    
    public static final String PROP_ADMINORG = "adminorg";
    
    /**
     * The text "false" rather than a boolean, for comparing with values stored as strings.
     */
    public static final String VALUE_FALSE = "false";
    
    public static final String KEY_ADD_NEW_NODE = "addNewNode";
    
    public static final String PROP_NUMBER = "number";
    
    public static final String PROP_LONGNUMBER = "longnumber";
    
    public static final String PROP_APP_ID = "app_id";
    
    public static final String KEY_FIRST_SAVE = "firstSave";
    
    public static final String USERCONFIGKEY = "appPersonalList";
    
    /**
     * Separator for ids joined into one string; for example, joining "1" and "2" gives
     * "1_split_2". It has no regex metacharacters, so String.split can use it as written.
     */
    public static final String ID_SPLIT = "_split_";
    
    /**
     * The only int constant here; it marks single org management mode and is compared as a number,
     * not as text.
     */
    public static final int ORG_MANAGE_MODE_SINGLE = 1;
    //弹出模态高级面板
    public static final String NOT_RESTRICT_USER_PANEL = "advconap";
    
   /**
    * Page-cache keys for the full cloud info and the full app info.
    */
   public static final String ALLCLOUDINFO = "pgCache_allCloudInfo";
    
    public static final String ALLAPPINFO = "pgCache_allAppInfo";
    
    /**
     * Loads the prompt asking whether to discard an unsaved new administrator, using resource key
     * AdministratorEditNewConst_0. Because it is a method, the text is fetched at each call
     * instead of once when the class loads.
     */
    public static String getMSG_CANCEL_EDITNEWADMIN(){
        return ResManager.loadKDString("新增管理员未保存，是否放弃保存？", "AdministratorEditNewConst_0", SYSTEM_TYPE, new Object[0]);
    }
    
    /**
     * Same pattern for the prompt about the unsaved current administrator, using key
     * AdministratorEditNewConst_1.
     */
    public static String getMSG_CURADMIN_SAVEORNOT(){
        return ResManager.loadKDString("当前管理员未保存，是否放弃保存？", "AdministratorEditNewConst_1", SYSTEM_TYPE, new Object[0]);
    }
}
