/*
 * Keys for the role edit page with its data-rule and assign-user tabs: toolbar items, field keys,
 * data-rule entry properties, callback ids, tab pages and entry operations, plus three localized
 * messages. Unlike the deprecated RoleEditConst, it takes its system type from CommonConst and
 * uses its own resource ids, RoleEditNewConst_0 to RoleEditNewConst_2.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

public interface RoleEditNewConst extends AssignPermConst{
	/**
	 * Each message method calls ResManager on every use, so the lookup happens per call rather
	 * than once when the interface is initialized; the Chinese literal is the default passed with
	 * the resource id.
	 */
	public static String getINFO_CANT_DEL() {
		return ResManager.loadKDString("当前角色尚未保存，无法删除", "RoleEditNewConst_0", CommonConst.SYSTEM_TYPE,
				new Object[0]);
	}

	public static String getINFO_DEL_DISABLE() {
		return ResManager.loadKDString("当前角色已禁用，无法删除", "RoleEditNewConst_1", CommonConst.SYSTEM_TYPE,
				new Object[0]);
	}

	public static String getINFO_SAVEFIRST() {
		return ResManager.loadKDString("请先保存", "RoleEditNewConst_2", CommonConst.SYSTEM_TYPE,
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
	 * Delete, disable and enable use bar_ values here, while new and copy keep baritem_ values;
	 * RoleEditConst uses baritem_ for all five, so the two interfaces name different controls.
	 */
	String BARITEM_DEL = "bar_delete";// 删除
	String BARITEM_DISABLE = "bar_disable";// 禁用
	String BARITEM_ENABLE = "bar_enable";// 启用
	String BARITEM_ORG2USER = "baritem_org2user";// 按组织负责用户分配角色
	String BARITEM_USER2ORG = "baritem_user2org";// 按用户分管组织
	String BARITEM_CHOOSE_FIELD = "baritem_choosefield";// 选择字段
	String BARITEM_NEWDATARULE = "add_datarule";
	String BARITEM_SAVE="bar_save";
	
	// Field key
	String FIELD_NUMBER = "number";// 编码
	String FIELD_NAME = "name";// 名称
	/**
	 * FIELD_BIZAPP is bizdomain and FIELD_TYPE is roletype here, unlike bizapp and type in
	 * RoleEditConst.
	 */
	String FIELD_BIZAPP = "bizdomain";// 应用
	String FIELD_TYPE = "roletype";// 角色类型
	String FIELD_GROUP = "group";// 所属分组
	String FIELD_REMARK = "remark";// 备注

	// Field id, use for pagecache
	String FIELD_ROLEID = "roleid";// 角色ID
	String FIELD_DIMTYPE = "dimtypeid";//适用维度类别
	String FIELD_DIMTYPE_ID = "dimtypeid_id";//适用维度类别
	
	String ENTRY_ASSIGNUSER = "entryentity_assignuser";//分配用户
	/**
	 * Each of the two data-rule entries has a matching add and delete operation key below,
	 * OP_NEWENTRY_DATARULE with OP_DELENTRY_DATARULE and OP_NEWENTRY_BDDATARULE with
	 * OP_DELENTRY_BDDATARULE.
	 */
	String ENTRYENT_DATARULE="entryentity_datarule";
	String ENTRYENT_BDDATARULE="entryentity_bddatarule";
	String ENTRYPROP_PERMITEM="permitem";
	String ENTRYPROP_DATARULE="datarule";
	String ENTRYPROP_BASEDATATYPE="basedatatype";
	String ENTRYPROP_BDPROPKEY="bdpropkey";
	String ENTRYPROP_BDPROPNAME="bdpropname";
	String ENTRYPROP_BDENTITY="bdentity";
	String ENTRYPROP_BDDATARULE="bddatarule";
	
	// Checkbox key
	String CHKBX_INCLUDEALL = "chkincludeall";
	String CHKBX_SHOWNUM = "shownum";//显示数字

	// Page cache key
	String PAGECACHE_ROLEID = "roleId";
	String PGCACHE_DELFIELD = "pageCache_temp_delField";
	// Callback key
	String CALLBACKID_DEL = "CallBackId_del";
	String CALLBACKID_UPDATE_CHECK = "continue_close";
	String CALLBACKID_ISNEWROLE = "confirm_isNewRole";
	String CALLBACKID_DATARULE_BDPROPKEY = "CallBackId_bdPropKey";

	String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
	String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
	String TAB_DATARULE = "tab_datarule";
	String TABPAGE_DATARULE = "tabpage_datarule";
	/**
	 * TABPAGE_DATARULE and TABPAGE_DATARULES differ only by a trailing s, and TABPAGE_BDDATARULE
	 * is declared further down, so each tab page key must be matched by its exact string.
	 */
	String TABPAGE_DATARULES="tabpage_datarules";
	String TABPAGE_ASSIGNUSER="tabpage_assignuser";
	String OP_NEWENTRY_DATARULE = "newentry_datarule";
	String OP_NEWENTRY_BDDATARULE = "newentry_bddatarule";
	String OP_DELENTRY_DATARULE = "deleteentry_datarule";
	String OP_DELENTRY_BDDATARULE = "deleteentry_bddatarule";
	String OP_ASSIGNUSER = "assignuser";
	
	
	String OP_DONOTHING_SAVE = "donothing_forsave";
	String CURRENT_ROLE_ID = "current_role_id";
	String COPY_ROLE_ID = "copy_role_id";
	String TABPAGE_BDDATARULE = "tabpage_bddatarule";
	String DATARULE_CHANGE="datarule_change";
}
