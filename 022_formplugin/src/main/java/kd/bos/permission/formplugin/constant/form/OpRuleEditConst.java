/*
 * Keys for the operation-rule edit page: toolbar buttons, field keys, the choose-operation form
 * and custom parameters, most with their meaning in a trailing comment.
 */
package kd.bos.permission.formplugin.constant.form;

public interface OpRuleEditConst {

	// ui
	String UI_TOOL_BAR = "toolbarap";// 保存图标栏
	String UI_BTN_NEW = "btn_new";// 新增按钮
	String UI_BTN_SAVE = "btn_save";// 保存按钮
	String UI_BTN_DELETE = "btn_delete";// 删除按钮
	String UI_BTN_SAVE_NEW = "btn_saveandnew";// 保存并新增按钮
	String UI_OPRULE_ID = "operationrule_id";// 业务规则id
	String UI_NAME = "name";// 业务规则名称
	String UI_OPERATION = "operation";// 操作名称
	String UI_OPERATION_TYPE = "operation_type";// 操作类型
	String UI_RULE = "rule";
	String UI_BIZOBJECT = "bizobject";// 实体标识
	String UI_BIZAPP = "bizapp";// 所属应用
	String BARITEM_OPRULEOBJORG = "btn_applyorg";// 应用于组织按钮
	String UI_ISPUBLIC = "ispublic";// 是否公开的
	String UI_ISPRESET = "ispreset";// 是否预置

	// Form
	String FORM_CHOICE_OPERATION_PAGE = "perm_choiceoperationpage";

	// Custom param
	String PARAM_OPERATION_RULE_ID = "paramOperationRuleId";
	String PARAM_BIZOBJECT_ID = "paramBizObjectId";
	// 是否公开
	String PARAM_ISPUBLIC = "paramIspulic";
	// 是否预置
	String PARAM_ISPRESET = "paramIspreset";
	// 是否启用
	String PARAM_ISENABLE = "paramIsEnable";

	/**
	 * PARAM_ISPUBLIC above stores the literal paramIspulic, so any code reading that parameter
	 * must use this exact string rather than a respelled one.
	 */
	String PARAM_OPRULEOBJ_ID = "paramOpRuleObjId";

	String NODE_TYPE = "nodeType";

}
