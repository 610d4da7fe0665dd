/*
 * Declares keys shared by the forms that change function, field and data permissions. These are
 * tab, tree, toolbar, button and entry-field ids, page-cache keys, and the status codes "0" to "3"
 * that mark a data-permission row as unchanged, inserted, deleted or updated. As an interface,
 * every field is implicitly public static final. The two static methods load messages through
 * ResManager under the "bos-permission-formplugin" project. AlterPermEditConst extends this
 * interface, so the constants are also reachable through it.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 修改功能权限、修改字段权限、修改数据权限 的共用常量类
 */
public interface AlterPermConst {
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
     * Tab control key plus the show-setup control keys for field and data permission; the
     * PGCACHE_HASSET_ keys below are their page-cache counterparts.
     */
    String TAB_PERM = "tabap";
    String HASSET_FIELDPERM = "fieldshowsetup";
    String HASSET_DATAPERM = "datashowsetup";
    
    String PGCACHE_HASSET_FIELDPERM = "pageCache_hasSetFieldPerm";
    String PGCACHE_HASSET_DATAPERM = "pageCache_hasSetDataPerm";
    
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
     * Close toolbar item, sitting next to BARITEM_SAVE on the main toolbar.
     */
    String BARITEM_CLOSE = "baritem_close";
    
    /**
     * 工具栏按钮标识：从选择器方式添加字段
     */
    String BARITEM_CHOOSE_FIELD = "baritem_choosefield";
    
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
     * 字段改变标识，PageCache和Model中使用
     */
    String FIELD_DATACHANGED = "datachangeflag";

    /**
     * Loads the "deleted successfully" message under key AlterPermConst_2. As a static interface
     * method it must be called as AlterPermConst.getINFO_DEL_SUCCESS(), because static interface
     * methods are not inherited by implementing classes or by subinterfaces such as
     * AlterPermEditConst.
     */
    static String getINFO_DEL_SUCCESS() {
        return ResManager.loadKDString("删除成功", "AlterPermConst_2", "bos-permission-formplugin", new Object[0]);
    }
    
    /**
     * Loads the prompt asking the user to first select a node in the left function-permission
     * tree, using key AlterPermConst_3.
     */
    static String getINFO_SEL_LEFTTREEFIRST() {
        return ResManager.loadKDString("请先选择左侧功能权限树的节点", "AlterPermConst_3", "bos-permission-formplugin", new Object[0]);
    }
}
