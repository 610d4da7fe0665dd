package kd.bos.permission.cache.query;

/**
 * String keys for the field-choice page: parameter names, return-data names, the list id, and the
 * map keys for field id, display name and base entity number. Interface fields are implicitly
 * public static final. ChoiceFieldPageCustomQuery reads the field id, name, entity-number and
 * base-data-mode keys. Its key-field step matches on the literal "field_id", which equals
 * ENTRY_FIELD_ID, so changing that value would make that step stop matching.
 */
public interface ChooseFieldPageConst {
    /**
     * 参数定义 : 选择字段，参数引用，参数,实体号
     */
    public static final String PARAM_ENTITY_NAME = "paramEntityName";
    /**
     * 参数定义 : 选择字段，参数引用，参数已选中的字段id-名称列表
     */
    public static final String PARAM_ALLREADY_SELECTED_PROPERTY_NAME_SET = "paramAllReadySelectedPropertyNameSet";
    /**
     * 返回参数定义
     */
    public static final String RETURN_DATA_RESULT = "returnDataResult";
    public static final String RETURN_DATA_SAVE = "returnDataSave";
    public static final String RETURN_DATA_CANCEL = "returnDataCancel";
    public static final String RETURN_DATA_SELECTED_FIELD_ID_ARRAY = "returnDataSelectedFieldIdArray";
    public static final String RETURN_DATA_SELECTED_FIELD_INFO = "returnDataSelectedFieldInfo";
    public static final String RETURN_DATA_SELECTED_FIELDENT_INFO = "returnData_SelectedFieldEntInfo";


    /**
     * 列表列表标识
     */
    public static final String LIST_FILED_LIST = "filed_list";

    /**
     * 属性条目列名称
     */
    public static final String ENTRY_FIELD_ID = "field_id";

    /**
     * 属性显示名称列
     */
    public static final String ENTRY_FIELD_NAME = "field_name";

    /**
     * 其它属性特征列
     */
    public static final String ENTRY_FIELD_ENTNUM = "field_entityNum";
    
    /**
     * 参数：是否只显示基础资料属性
     */
    public static final String PARAM_IFSHOWBASEDATAPROP = "param_ifShowBaseDataProp";

}
