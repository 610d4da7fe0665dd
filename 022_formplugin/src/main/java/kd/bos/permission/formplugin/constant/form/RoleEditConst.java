/*
 * Deprecated set of keys for the role edit page, extending AssignPermConst, with three methods
 * returning localized messages. Each use draws a deprecation warning from the compiler;
 * RoleEditNewConst repeats most of these names, some with different values.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
* 常量类
*/
@Deprecated
public interface RoleEditConst extends AssignPermConst {
	/**
	 * The unqualified SYSTEM_TYPE resolves to this interface's own field declared at the end,
	 * which hides any field of that name inherited from AssignPermConst; its value equals
	 * CommonConst.SYSTEM_TYPE.
	 */
	public static String getINFO_CANT_DEL() {
		return ResManager.loadKDString("当前角色尚未保存，无法删除", "RoleEditConst_0", SYSTEM_TYPE,
				new Object[0]);
	}

	public static String getINFO_DEL_DISABLE() {
		return ResManager.loadKDString("当前角色已禁用，无法删除", "RoleEditConst_1", SYSTEM_TYPE,
				new Object[0]);
	}

	public static String getINFO_SAVEFIRST() {
		return ResManager.loadKDString("请先保存", "RoleEditConst_2", SYSTEM_TYPE,
				new Object[0]);
	}

	// form
	String FORM_NAME = "perm_role_edit";
	String FORM_ROLE_ORG2USER = "perm_roleorguser";// 按组织负责用户分配角色
	String FORM_ROLE_USER2ORG = "perm_roleuserorg";// 按用户分管组织

	// ToolBar
	String BARITEM_NEW = "baritem_new";// 新增
	String BARITEM_COPY = "baritem_copy";// 复制
	/**
	 * BARITEM_DEL, FIELD_BIZAPP and FIELD_TYPE differ from the same names in RoleEditNewConst
	 * (bar_delete, bizdomain, roletype), so switching interfaces changes the keys looked up.
	 */
	String BARITEM_DEL = "baritem_delete";// 删除
	String BARITEM_DISABLE = "baritem_disable";// 禁用
	String BARITEM_ENABLE = "baritem_enable";// 启用
	String BARITEM_ORG2USER = "baritem_org2user";// 按组织负责用户分配角色
	String BARITEM_USER2ORG = "baritem_user2org";// 按用户分管组织
	String BARITEM_CHOOSE_FIELD = "baritem_choosefield";// 选择字段
	
	// Field key
	String FIELD_NUMBER = "number";// 编码
	String FIELD_NAME = "name";// 名称
	String FIELD_BIZAPP = "bizapp";// 应用
	String FIELD_TYPE = "type";// 角色类型
	String FIELD_GROUP = "group";// 所属分组
	String FIELD_REMARK = "remark";// 备注

	// Field id, use for pagecache
	String FIELD_ROLEID = "roleid";// 角色ID

	// Checkbox key
	String CHKBX_INCLUDEALL = "chkincludeall";

	// Page cache key
	String PAGECACHE_ROLEID = "roleId";
	String PGCACHE_DELFIELD = "pageCache_temp_delField";
	// Callback key
	String CALLBACKID_DEL = "CallBackId_del";
	String CALLBACKID_ISNEWROLE = "confirm_isNewRole";

	String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
	String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";

	String SYSTEM_TYPE = "bos-permission-formplugin";
}
