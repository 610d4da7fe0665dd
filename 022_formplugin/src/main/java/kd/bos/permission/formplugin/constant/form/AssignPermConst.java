/*
 * Defines the keys used by the permission assignment forms. The main group is the custom
 * FormShowParameter names a caller sets to pick entities, dimensions, users or roles, to filter
 * role types and to hide tabs. There are also tab, tree, toolbar and entry-field ids, page-cache
 * keys, tree-style dropdown values and data-permission status codes. Many names and values repeat
 * those in AlterPermConst, but this interface does not extend it, so each one is a separate field.
 * The two static methods use AssignPermConst_ resource keys, which are distinct from the
 * AlterPermConst_ ones.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 修改功能权限、修改字段权限、修改数据权限 的共用常量类
 */
@SuppressWarnings("deprecation")
public interface AssignPermConst {
    
    /** 按用户分配角色最大角色数 */
    int MAXCOUNT_USERROLE = 1000000;
    
    /** 功能权限按组织分配用户功能权限时用户最大数量  */
    int MAXCOUNT_ASSIGNPERM = 400000;
    /**
     * 字段选择器
     */
    String FORM_CHOOSE_FIELD_PAGE = "perm_choosefieldpage";

    /**
     * 传入的FormShowParameter参数标识：应用标识
     */
    String FSP_APPNUM = "FormShowParam_appNum";
    /**
     * 传入的FormShowParameter参数标识：维度实体
     */
    String FSP_DIM = "FormShowParam_dimension";
    
    /**
     * 传入的FormShowParameter参数标识：维度实体数据ID
     * 当FSP_DIM有值的时候，该参数不能为空。值数量应与FSP_DIM相同，且顺序一致。当为多选时应传递与维度实体相匹配的所有数据Id
     */
    
    String FSP_DIMOBJIDS = "FormShowParam_dimensionObjIds";

    /**
     * 传入的FormShowParameter自定义參數：排除角色种类
     */
    String FSP_FILTERROLETYPE = "FormShowParam_FilterRoleType";

    /**
     * 传入的FormShowParameter自定义參數：控制实体，用于数据权限页签。可多选。
     */
    String FSP_DIM_EDIT = "FormShowParam_dimension_edit";

    /**
     * 传入的FormShowParameter自定义參數：实体，用于功能权限页签。不可多选。资源Number或资源名称二选一。
     */
    String FSP_CTRLTYPE_ENT = "FormShowParam_CtrlType_EntityNum";
    /**
     * Name counterpart of FSP_CTRLTYPE_ENT; the comment above says a caller passes one of the two,
     * not both.
     */
    String FSP_CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";

    /**
     * 传入的FormShowParameter参数自定义參數：只显示某人具有的权限
     */
    String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";

    /**
     * 传入的FormShowParameter自定義參數：弹出框启动后，当没有功能权限时显示提示信息
     */
    String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";

    /**
     * 传入的FormShowParameter自定义參數：隐藏字段权限，可选值：true，false（默认）
     */
    String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";

    /**
     * 传入的FormShowParameter自定义參數：隐藏数据权限，可选值：true，false（默认）
     */
    String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    
    /**
     * 传入的FormShowParameter自定義參數：自定義过滤的权限组织ID
     */
    @Deprecated
    String CUSTOMFILTER_ORGIDS = "CustomFilter_OrgIds";

    /**
     * 传入的FormShowParameter自定義參數：自定義过滤的维度实体ID
     */
    String CUSTOMFILTER_DIMOBJIDS = "CustomFilter_DimObjIds";
    
    /**
     * 传入的FormShowParameter自定义參數：按用户反查角色时，查询的用户
     */
    String CUSTOMFILTER_USERIDS = "CustomFilter_UserIds";
    
    /**
     * 传入的FormShowParameter自定义參數：给角色分配用户时，查询用户数据的角色
     */
    String CUSTOMFILTER_ROLEIDS = "CustomFilter_RoleIds";
    
    /**
     * 传入的FormShowParameter自定义参数：自定义过滤的维度实体ID(查询数据用)
     */
    String CUSTOM_QFILTER_DIMOBJ = "CustomQFilter_DimObjIds";

    /**
     * 传入的FormShowParameter自定義參數：自定義过滤的权限用户ID(查询数据用)
     */
    String CUSTOM_QFILTER_USER = "CustomQFilter_UserIds";
    
    /**
     * 传入的FormShowParameter自定義參數：自定義过滤的权限角色ID(查询数据用)
     */
    String CUSTOM_QFILTER_ROLE = "CustomQFilter_RoleIds";

    /**
     * 用于权限分配界面，取代清空视图服务按钮功能
     */
    String CUSTPARAM_SHOWADMINORGVIEWTYPE = "showAdminOrgViewType";

    /**
     * 用于权限分配界面，所有分配功能托管此参数，为了性能，只取一次，以减少请求次数
     */
    String CUSTPARAM_ADMINCHARGEORG = "isOrgBaseAdmin";

    /**
     * 是否为外部用户的用户类型缓存
     */
   String CUSTPARAM_EXTERNALUSERTYPE=  "externalUserType";

    
    
    /**
     * Tab key "tabap", the same value as TAB_MAIN in AdministratorEditNewConst; its callback id
     * "continue_close" on the next line equals AlterPermEditConst.CALLBACKID_UPDATE_CHECK.
     */
    String TAB_PERM = "tabap";
    String CALLBACKID_UPDATE_CHECK = "continue_close";
    String HASSET_FIELDPERM = "fieldshowsetup";
    String HASSET_DATAPERM = "datashowsetup";

    /**
     * A third show-setup key for data rules, next to the field and data ones.
     */
    String HASSET_DATARULE = "show_datarulesetup";

    String PGCACHE_HASSET_FIELDPERM = "pageCache_hasSetFieldPerm";
    String PGCACHE_HASSET_DATAPERM = "pageCache_hasSetDataPerm";

    /**
     * Page-cache keys for the entity keys that already have data rules set and for the include-all
     * checkbox state.
     */
    String PGCACHE_DATARULE_HASSET_ENTKEYS = "pageCache_DataRule_hasSetEntKeys";
    String PGCACHE_CHKBX_INCLUDEALL = "pageCache_chkincludeall";

    /** 删除字段权限中的字段时，被删除的字段Id，字符串数组，逗号分隔 */
    String PGCACHE_TEMP_DELFIELD = "pageCache_temp_delField";

    /** 缓存有权限分配权限的实体 */
    String PGCACHE_ADMINCHARGEAPP = "pageCache_adminChargeApp";
    
    /**
     * 角色功能权限控件标识
     */
    String TABPAGE_FUNCPERM = "tabpage_roleperm";
    
    /**
     * 字段权限控件标识
     */
    String TABPAGE_FIELDPERM = "tabpage_fieldperm";
    
    /**
     * 数据权限控件标识
     */
    String TABPAGE_DATAPERM = "tabpage_dataperm";

    /**
     * 数据规则权限控件标识
     */
    String TABPAGE_DATARULES = "tabpage_datarules";

    /**
     * 角色功能权限树上方：左侧全部功能权限树
     */
    String TREE_ALLFUNPERM = "tree_allfunctionperm";
    /**
     * 角色功能权限树：已选择的功能权限树
     */
    String TREE_FUNCPERM = "tree_funcperm";
    /**
     * 字段权限树
     */
    String TREE_FIELDPERM = "tree_fieldperm";
    
    /**
     * 数据权限根节点树
     */
    String TREE_DATAPERM = "tree_dataperm";

    /**
     * 数据规则节点树
     */
    String TREE_DATARULE = "tree_datarule";

    /**
     * 数据权限行过滤
     */
    
    String FILTERGRID_DATAPERM = "filtergrid_dataperm";
    
    /**
     * 字段权限分录控件编码
     */
    String LIST_FIELDPERM = "list_fieldperm";
    
    /**
     * 工具栏标识 - 主页面
     */
    String TOOLBAR_MAIN = "tbmain";
    
    /**
     * 工具栏标识 - 字段权限中的工具栏
     */
    String TOOLBAR_FIELDPERM = "toolbar_fieldperm";
    
    /**
     * 工具栏按钮标识：保存
     */
    String BARITEM_SAVE = "baritem_save";
    
    /**
     * Close item, paired with BARITEM_SAVE on the main toolbar.
     */
    String BARITEM_CLOSE = "baritem_close";
    
    /**
     * 工具栏按钮标识：从选择器方式添加字段
     */
    String BARITEM_CHOOSE_FIELD = "baritem_choosefield";
    
    /**
     * Toolbar item for deleting fields, the counterpart of BARITEM_CHOOSE_FIELD.
     */
    String BARITEM_DELETE_FIELD = "baritem_deletefield";
    
    /**
     * 按钮：添加
     */
    String BTN_ADDNODE = "btn_addnode";
    
    /**
     * 按钮：删除
     */
    String BTN_DELNODE = "btn_delnode";
    
    /**
     * 分录字段：分录编码（隐藏字段）
     */
    String ENTRYFIELD_ENTRYID = "fieldperm_entryid";
    
    /**
     * 分录字段：字段
     */
    String ENTRYFIELD_FIELDNUM = "fieldperm_fieldnum";
    
    /**
     * 分录字段：字段
     */
    String ENTRYFIELD_FIELDNAME = "fieldperm_fieldname";

    /**
     * 分录字段：行过滤
     */
    String ENTRYFIELD_ROWCONDITION = "fieldperm_rowcondition";
    
    /**
     * 分录字段：控制不允许编辑
     */
    String ENTRYFIELD_NOT_ALLOW_EDIT = "fieldperm_not_allow_edit";
    
    /**
     * 分录字段：控制不允许查询
     */
    String ENTRYFIELD_NOT_ALLOW_QUERY = "fieldperm_not_allow_query";
    
    /**
     * PageCache 缓存字段权限：单据包括的所有字段信息。（List<String[] , 其中 [字段标识，字段名，字段所属单据编号]）
     */
    String PAGECACHE_FIELDPERM = "fieldPermCache";
    
    /**
     * Pagecache 缓存数据权限
     */
    String PAGECACHE_DATAPERM = "dataPermCache";

    /**
     * PageCache 缓存数据规则
     */
    String PAGECACHE_DATARULE = "dataRuleCache";

    /**
     * Page-cache key for the cloud sequence.
     */
    String PAGECACHE_CLOUDSEQ = "pgcache_cloudseq";

    /**
     * 需要被分配权限的用户ID
     */
    String PGKEY_TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";
    
    /**
     * PageCache 缓存控制维度
     */
    String PAGECACHE_CTRL_DIM = "pgcache_EntityCtrlDim";
    
    /**
     * 上一次焦点节点
     * 或弹框 选择器返回值 PAGECACHE_DATAPERM_PREVIOUS_ADDNODE
     */
    String PAGECACHE_DATAPERM_PREVIOUS_FOCUSNODE = "pagecache_dataperm_previous_focusNode";
    
    /**
     * 上一次组织Id
     */
    String PAGECACHE_DATAPERM_PREVIOUS_ORGID = "pagecache_dataperm_previous_orgId";
    
    /**
     * 数据权限：无更改
     */
    String DATAPERM_STATUS_NONE = "0";
    
    /**
     * 数据权限：新增
     */
    String DATAPERM_STATUS_INSERT = "1";
    
    /**
     * 数据权限：删除
     */
    String DATAPERM_STATUS_DELETE = "2";
    
    /**
     * 数据权限：更新
     */
    String DATAPERM_STATUS_UPDATE = "3";

    /**
     * 字段权限树的下拉框标识
     */
    String TREESTYLE_FILEDPERM = "treestyle_fieldperm";

    /**
     * 数据规则树下拉框标识
     */
    String TREESTYLE_DATARULE = "treestyle_datarule";

    /**
     * 数据权限树的下拉框标识
     */
    String TREESTYLE_DATAPERM = "treestyle_dataperm";

    /**
     * Dropdown values: "1" for all and "2" for assigned.
     */
    String TREESTYLE_VALUE_ALL = "1";
    String TREESTYLE_VALUE_ASSIGNED = "2";

    /**
     * The field, data and data-rule assigned values all equal TREESTYLE_VALUE_ASSIGNED ("2"), so a
     * check against any one of them also accepts the others. The function-permission value is "3"
     * and matches none of them.
     */
    String TREESTYLE_VALUE_ASSIGNED_FIELDPERM = "2";

    String TREESTYLE_VALUE_ASSIGNED_DATAPERM = "2";

    String TREESTYLE_VALUE_ASSIGNED_DATARULE = "2";

    String TREESTYLE_VALUE_ASSIGNED_FUNCPERM = "3";

    /**
     * 字段改变标识，PageCache和Model中使用
     */
    String FIELD_DATACHANGED = "datachangeflag";

    /**
     * 行过滤的时候的工具栏操作标识
     */
    String OP_DELORG="deleteentry";

    /**
     * 工具栏保存按钮
     */
    String OP_SAVE="save";

    /**
     * Callback id for choosing a base-data property key in the data-rule tab.
     */
    String CALLBACKID_DATARULE_BDPROPKEY = "CallBackId_bdPropKey";

    /**
     * Loads the "deleted successfully" message under key AssignPermConst_2, called as
     * AssignPermConst.getINFO_DEL_SUCCESS().
     */
    static String getINFO_DEL_SUCCESS() {
        return ResManager.loadKDString("删除成功", "AssignPermConst_2", "bos-permission-formplugin", new Object[0]);
    }
    
    /**
     * Loads the prompt to first select a node in the left function-permission tree, using key
     * AssignPermConst_3.
     */
    static String getINFO_SEL_LEFTTREEFIRST() {
        return ResManager.loadKDString("请先选择左侧功能权限树的节点", "AssignPermConst_3", "bos-permission-formplugin", new Object[0]);
    }
}
