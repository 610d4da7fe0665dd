/*
 * Adds the ids specific to the role edit form on top of AlterPermConst. These are its form number
 * and those of the two role-assignment forms, toolbar items for new, copy, delete, disable, enable
 * and both assignment directions, bill field keys, and page-cache and callback ids.
 */
package kd.bos.permission.formplugin.constant.form;

/**
 * All AlterPermConst constants are visible here without qualification. BARITEM_CHOOSE_FIELD is
 * declared again with the same value, which hides the inherited field without changing what it
 * resolves to.
 */
public interface AlterPermEditConst extends AlterPermConst {
    
    /**
     * 表单标识
     */
    String FORM_NAME = "perm_role_edit";
    
    /**
     * Form numbers for the org-to-user and user-to-org role-assignment pages.
     */
    String FORM_ROLE_ORG2USER = "perm_roleorguser";
    
    String FORM_ROLE_USER2ORG = "perm_roleuserorg";
    

    /**
     * 工具栏上新增按钮 标识
     */
    String BARITEM_NEW = "baritem_new";
    
    /**
     * 工具栏复制按钮 标识 
     */
    String BARITEM_COPY = "baritem_copy";
    
    /**
     * 工具栏上删除按钮 标识
     */
    String BARITEM_DEL = "baritem_delete";
    
    /**
     * 工具栏停用按钮标识
     */
    String BARITEM_DISABLE = "baritem_disable";
    
    /**
     * 工具栏启用按钮标识
     */
    String BARITEM_ENABLE = "baritem_enable";
    
    /**
     * 工具栏：用户授予角色按钮标识
     */
    String BARITEM_ORG2USER = "baritem_org2user";
    
    /**
     * 工具栏：角色授予用户按钮标识
     */
    String BARITEM_USER2ORG = "baritem_user2org";

    /**
     * 工具栏按钮标识：从选择器方式添加字段
     */
    String BARITEM_CHOOSE_FIELD = "baritem_choosefield";
    
    /**
     * 单据字段：编码
     */
    String FIELD_NUMBER = "number";
    
    /**
     * 单据字段：名称
     */
    String FIELD_NAME = "name";
    
    /**
     * 单据字段：业务应用
     */
    String FIELD_BIZAPP = "bizapp";
    
    /**
     * 单据字段：类型
     */
    String FIELD_TYPE = "type";
    
    /**
     * 单据字段：用户组
     */
    String FIELD_GROUP = "group";
    
    /**
     * 单据字段：描述
     */
    String FIELD_REMARK = "remark";
    
    /**
     * Field key "roleid"; it differs in case from PAGECACHE_ROLEID "roleId", so the two are
     * separate keys.
     */
    String FIELD_ROLEID = "roleid";

    /**
     * 单据字段：包括下级组织
     */
    String CHKBX_INCLUDEALL = "chkincludeall";
    
    /**
     * PageCache标识：角色Id
     */
    String PAGECACHE_ROLEID = "roleId";

    /**
     * Callback id for the delete confirmation.
     */
    String CALLBACKID_DEL = "CallBackId_del";

    /**
     * 关闭前提示修改的回调函数标识。在字段权限的查询列表中使用
     */
    String CALLBACKID_UPDATE_CHECK = "continue_close";

}
