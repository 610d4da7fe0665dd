/*
 * Groups the string keys of the operation-choosing page: return-data keys, info keys, the
 * operation list with its three entry fields, and the save and cancel buttons. As interface fields
 * they are implicitly public static final.
 */
package kd.bos.permission.formplugin.constant.form;

/**
  * 选择操作页面常量
  */
public interface ChooseOpPageConst {

	String RTNDATA_RESULT = "returnDataResult";
	String RTNDATA_SAVE = "returnDataSave";
	String RTNDATA_CANCEL = "returnDataCancel";
	String RTNDATA_SEL_OP_INFO = "returnDataSelectedOperationInfo";

	String INFO_OP_KEY = "infoOperationKey";
	String INFO_OP_NAME = "infoOperationName";
	String INFO_OP_TYPE = "infoOperationType";

	String LIST_OP = "operation_list";
	String ENTRYFIELD_OP_CODE = "operation_code";
	String ENTRYFIELD_OP_NAME = "operation_name";
	String ENTRYFIELD_OP_TYPE = "operation_type";

	String BTN_SAVE = "btnok";
	String BTN_CANCEL = "btncancel";
}
