/*
 * String keys for the operation-rule assignment page, grouped by the inline comments into toolbar
 * items, form names, cache keys, list and entry fields, custom parameters and page-cache keys.
 * Each value is a compile-time constant, so callers get the literal inlined and must be recompiled
 * if a value changes.
 */
package kd.bos.permission.formplugin.constant.form;

public interface OpRuleAssignConst {

	// ui
	String TREE_OPERATIONRULE = "operationrule_tree";
	String SEARCH = "searchap";
	String UI_TOOL_BAR = "toolbarap";

	String BARITEM_NEW_OPRULE = "baritem_new_operationrule";
	String BARITEM_DEL_OPRULE = "baritem_del_operationrule";
	String BARITEM_SPEC_DIRECTOR = "baritem_specifydirector";
	String BARITEM_EXCEPT_USER = "baritem_exceptuser";
	String BARITEM_REFRESH = "baritem_refresh";
	// 应用于组织
	String BARITEM_APPLYORG = "baritem_applyorg";

	// Form name
	String FORM_PERM_OPERATIONRULE_EDIT = "perm_operationrule_edit";
	String FORM_SPEC_DIRECTOR = "perm_director_edit";
	String FORM_EXCEPT_USER = "perm_exceptuser_edit";
	String FORM_EXCEPT_ROLE = "perm_exceptrole_edit";
	String FORM_OPRULEOBJORG_EDIT = "perm_opruleobjorg_edit";

	// Cache key
	// 缓存业务规则管理树 类型标识
	String CACHE_OPERATIONRULE_DATA_TYPE = "cacheFieldPermDataCacheType";
	// 缓存业务规则管理树 值
	String CACHE_OPERATIONRULE_DATA_KEY = "cacheFieldPermDataRoot";
	// 业务规则管理树跟节点 类型标识
	String CACHE_OPERATIONRULE_ROOT_TYPE = "cacheFieldPermRootType";
	// 业务规则管理树跟节点值
	String CACHE_OPERATIONRULE_ROOT_KEY = "cacheFieldPermRoot";
	// 操作名称类型标识
	String CACHE_OPERATION_NAME_TYPE = "cacheOperationNameType";
	// 操作名称
	String CACHE_OPERATION_NAME_KEY = "cacheOperationNameKey";

	// List
	String LIST_OPERATIONRULEOBJ = "operationruleobj_list";

	// entity
	String ENTRY_OPRULEOBJ_ID = "operationruleobj_id";
	/**
	 * The values operationrule_id, name, operation and operation_type match OpRuleEditConst's
	 * UI_OPRULE_ID, UI_NAME, UI_OPERATION and UI_OPERATION_TYPE, so changing one side alone leaves
	 * the two interfaces disagreeing.
	 */
	String ENTRY_OPRULE_ID = "operationrule_id";
	String ENTRY_NAME = "name";
	String ENTRY_OPERATION = "operation";
	String ENTRY_OP_TYPE = "operation_type";
	String ENTRY_OP_KEY = "operation_key";
	String ENTRY_ENABLE = "enable";

	String ENTRY_ISPUBLIC = "ispublic";

	String ENTRY_ISPRESET = "ispreset";

	String ENTRY_DIRECTOR = "director";
	String ENTRY_EXCEPTUSER = "exceptuser";
	String ENTRY_EXCEPTROLE = "exceptrole";

	// Cust param
	String CUSTPARAM_OPRULEOBJ_ID = "CustParam_OperationRuleObjId";
	/**
	 * The CustParam_ keys differ from OpRuleEditConst's param keys (for example paramOpRuleObjId),
	 * so a parameter set under one interface's string is not found under the other's.
	 */
	String CUSTPARAM_OPTYPE = "CustParam_OperationType";
	String CUSTPARAM_ENTITYNUM = "CustParam_EntityNum";
	String CUSTPARAM_APPID = "CustParam_APPID";

	// Page cache
	String PGCACHE_FOCUSNODEID = "pageCache_FocusNodeId";
	String PGCACHE_ALLBILLTREE = "pageCache_allBillTree";

}
