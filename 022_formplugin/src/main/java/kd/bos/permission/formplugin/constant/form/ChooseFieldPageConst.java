/*
 * Lists the parameters passed into the field chooser page, the keys of the data it returns on
 * close, and its list, entry-column and button ids. Most keys repeat ChoiceFieldPageConstant's
 * values. It adds inputs for showing base data and for the selected id, and outputs for field and
 * entity info, but it has no entity-number column.
 */
package kd.bos.permission.formplugin.constant.form;

public interface ChooseFieldPageConst {
  /*传入的formShowParameter 中的自定义参数*/
  /**
   * 传入：是否显示基础资料，默认为不显示
   */
  String PARAM_IFSHOWBASEDATAPROP = "param_ifShowBaseDataProp";
  /**
   * 传入：实体ID
   */
  String PARAM_SELECTEDID = "param_SelectedId";
  /*传入的formShowParameter 中的自定义参数*/
  String PARAM_ENTITY_NAME = "paramEntityName";
  /**
   * 传入：name，include部分等显示字段
   */
  String PARAM_ALLREADY_SELECTED_PROPERTY_NAME_SET ="paramAllReadySelectedPropertyNameSet";

  /*传出的 closedcallbackEvent 自定义参数*/
  String RETURN_DATA_RESULT = "returnDataResult";
  /**
   * Return keys for the save and cancel outcomes and for the selected field id array, with the
   * same values as in ChoiceFieldPageConstant.
   */
  String RETURN_DATA_SAVE = "returnDataSave";
  String RETURN_DATA_CANCEL = "returnDataCancel";
  String RETURN_DATA_SELECTED_FIELD_ID_ARRAY = "returnDataSelectedFieldIdArray";

  /**
   *添加字段信息，TreeNode selfNode = tree.getFocusNode();selfNode.getData()
   */
  String RETURN_DATA_SELECTED_FIELD_INFO = "returnDataSelectedFieldInfo";

  /**
   * Its value uses the "returnData_" form, unlike the other return keys, so it has to be read
   * through this constant.
   */
  String RETURN_DATA_SELECTED_FIELDENT_INFO= "returnData_SelectedFieldEntInfo";
  /*页面控件编码*/
  String LIST_FILED_LIST = "filed_list";
  /**
   * Entry column ids for field id, name and database name.
   */
  String ENTRY_FIELD_ID = "field_id";
  String ENTRY_FIELD_NAME = "field_name";
  String ENTRY_FIELD_DBNAME = "field_dbname";

  /**
   * Confirm and cancel button ids.
   */
  String BTN_SAVE = "btnok";
  String BTN_CANCEL = "btncancel";
}
