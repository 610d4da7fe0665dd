/*
 * Lists the parameter names passed into the field choice page, the keys it returns through its
 * close callback, and its list, entry-column and button ids.
 */
package kd.bos.permission.formplugin.constant.form;

public interface ChoiceFieldPageConstant {
  /*传入的formShowParameter 中的自定义参数*/
  String PARAM_ENTITY_NAME = "paramEntityName";
  /**
   * Parameter carrying the property names already selected.
   */
  String PARAM_ALLREADY_SELECTED_PROPERTY_NAME_SET ="paramAllReadySelectedPropertyNameSet";

  /*传出的 closedcallbackEvent 自定义参数*/
  String RETURN_DATA_RESULT = "returnDataResult";
  /**
   * Return keys for the save and cancel outcomes and for the array of selected field ids.
   */
  String RETURN_DATA_SAVE = "returnDataSave";
  String RETURN_DATA_CANCEL = "returnDataCancel";
  String RETURN_DATA_SELECTED_FIELD_ID_ARRAY = "returnDataSelectedFieldIdArray";

  /*页面控件编码*/
  String LIST_FILED_LIST = "filed_list";
  /**
   * Entry column ids for field id, name, database name and entity number.
   */
  String ENTRY_FIELD_ID = "field_id";
  String ENTRY_FIELD_NAME = "field_name";
  String ENTRY_FIELD_DBNAME = "field_dbname";
  String ENTRY_FIELD_ENTNUM = "field_entityNum";
  String BTN_SAVE = "btnok";
  String BTN_CANCEL = "btncancel";
}
