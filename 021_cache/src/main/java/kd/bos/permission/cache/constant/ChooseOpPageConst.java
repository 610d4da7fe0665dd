/*
 * Names the keys used by a page for choosing operations: the return-data keys for result, save,
 * cancel and the selected operation, the keys inside that selected-operation info, and the control
 * keys for the operation list, its code, name and type columns, and the save and cancel buttons.
 */
package kd.bos.permission.cache.constant;

public interface ChooseOpPageConst {

    /** 返回数据的约定 **/
    // 当选择操作完成
    String RTNDATA_RESULT = "returnDataResult";
    // 当操作保存
    String RTNDATA_SAVE = "returnDataSave";
    // 当操作取消
    String RTNDATA_CANCEL = "returnDataCancel";
    // 当前选中的操作信息。
    String RTNDATA_SEL_OP_INFO = "returnDataSelectedOperationInfo";



    /**返回选中操作时的信息*/
    // 操作的编码
    String INFO_OP_KEY = "infoOperationKey";
    // 操作的名称
    String INFO_OP_NAME = "infoOperationName";
    // 操作的类型
    String INFO_OP_TYPE = "infoOperationType";

    /** 相关元数据定义**/
    // 操作列表
    String LIST_OP = "operation_list";
    // 操作的编码
    String ENTRYFIELD_OP_CODE = "operation_code";
    // 操作的名称
    String ENTRYFIELD_OP_NAME = "operation_name";
    // 操作的类型
    String ENTRYFIELD_OP_TYPE = "operation_type";
    // 保存按钮
    String BTN_SAVE = "btnok";
    // 取消按钮
    String BTN_CANCEL = "btncancel";

}
