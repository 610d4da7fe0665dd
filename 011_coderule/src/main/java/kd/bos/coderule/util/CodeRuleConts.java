/*
 * Holds the string keys used across the code rule module: table and entity names, common field
 * names, toolbar button keys, organization fields and code rule condition fields. As an interface,
 * each field is implicitly a public static final constant, so nothing here carries state.
 */
package kd.bos.coderule.util;

/**
 * 编码规则字段定义
 */
public interface CodeRuleConts {

	public static final String TABLE_CODERULE = "t_cr_coderule";
	/**
	 * Same entity name that CodeRuleUtils passes as a literal to its queries, loads and cache
	 * type.
	 */
	public static final String ENTRY_CODERULE = "bos_coderule";

	public static final String SEQ = "seq";
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";

	public static final String TOOL_BAR = "toolbar";
	public static final String BTN_ADD_LINE = "btnaddline";
	public static final String BTN_DELETE_LINE = "btndeleteline";
	public static final String BTN_SAVE = "btnsave";

	/** 组织相关*/
	public static final String ORG = "org";
	public static final String ORG_ID = "orgid";
	public static final String ORG_F7 = "orgf7";
	public static final String ENTITY_ORG = "orgentity";
	public static final String IS_INCLUDE_SUB_ORG = "isincludesuborg";
	
	/**编码规则相关*/
	public static final String BASE_DATA_ID = "fbasedataId";
	public static final String PROPERTY = "property";
	public static final String PROPERTY_VALUE = "propertyvalue";
	public static final String ENABLE = "enable";
	public static final String BIZOBJECTID = "bizobjectid";
	
	public static final String BTN_ADD = "btn_add";
	
	public static final String REFRESH = "refresh";
}
