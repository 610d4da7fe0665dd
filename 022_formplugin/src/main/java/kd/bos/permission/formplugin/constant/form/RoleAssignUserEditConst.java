/*
 * Keys for the role user-assignment page, which has an organization side and a user side: toolbars
 * and their items, F7 fields, lists, entry properties with matching _visiable variants, the two
 * assign-mode form keys and page-cache keys.
 */
package kd.bos.permission.formplugin.constant.form;

public interface RoleAssignUserEditConst {

	// Tool bar
	String TOOLBAR_ORG = "toolbar_org";
	String TOOLBAR_USER = "toolbar_user";
	String TOOLBAR_MAIN = "toolbarap";

	String BAR_SAVE = "bar_save";
	String BAR_ADDORG = "org_new";
	String BAR_CLEARORG = "org_del";
	String BAR_ADDUSR = "user_new";
	String BAR_DELUSR = "user_del";
	String BAR_PREVIOUS = "bar_previous";
	String BAR_NEXT = "bar_next";

	// BD
	String BD_ORGF7 = "orgf7";
	String BD_USERF7 = "userf7";

	// List
	String LIST_ORG = "orglist";
	String LIST_USER = "userlist";

	// Entry props
	String PROP_DIMOBJ_ID = "org_id_temp";
	String PROP_ORG_NUMBER = "org_number";
	/**
	 * PROP_ORG_NAME is a dotted path reading name through the org_number property, while
	 * PROP_ORG_NAME2 names a plain org_name field; PROP_USER_NAME uses the same dotted form
	 * through user.
	 */
	String PROP_ORG_NAME = "org_number.name";
	String PROP_ORG_NAME2 = "org_name";
	String PROP_ORG_INCLUDESUBORG = "org_includesuborg";
	String PROP_DIM_ENTITYNUM = "dimentitynum";
	String PROP_DIMOBJ_NUM = "dim_num";
	String PROP_DIMOBJ_NAME = "dim_name";
	String PROP_DIM_ENTITYNUM_VIS = "dimentitynum_visible";
	String PROP_DIMOBJ_NUM_VIS = "dim_num_visible";
	String PROP_DIMOBJ_NAME_VIS = "dim_name_visible";

	String PROP_ROLE = "role_number";
	String PROP_USER = "user";
	String PROP_USER_NAME = "user.name";
	String PROP_USER_ID = "user_id_temp";
	String PROP_STARTTIME = "starttime";
	String PROP_ENDTIME = "endtime";

	String PROP_ORG_ID_VISIABLE = "org_id_temp_visiable";
	String PROP_ORG_NUMBER_VISIABLE = "org_number_visiable";
	String PROP_ORG_NAME_VISIABLE = "org_name_visiable";
	String PROP_ORG_INCLUDESUBORG_VISIABLE = "includesuborg_visiable";
	String PROP_USER_ID_VISIABLE = "user_id_temp_visiable";
	String PROP_USER_VISIABLE = "user_visiable";
	String PROP_STARTTIME_VISIABLE = "starttime_visiable";
	String PROP_ENDTIME_VISIABLE = "endtime_visiable";

	// Assign mode
	String ASSIGNMODE_ORGUSER = "perm_roleorguser";
	String ASSIGNMODE_USERORG = "perm_roleuserorg";

	// Entity name
	String ENTITY_ORG = "bos_org";
	String ENTITY_USER = "bos_user";

	String OP_DELORG = "org_deleteentry";
	String OP_DELUSER = "user_deleteentry";

	// pgCache
	String PGCACHE_ORG_ROWCOUNT_BEFORE_DEL = "pgCache_orgRowCount_beforeDel";
	String PGCACHE_USR_ROWCOUNT_BEFORE_DEL = "pgCache_userRowCount_beforeDel";
	String PGCACHE_CUSTOM_DATACHANGED = "pgCache_custom_dataChanged";

	// PanelAp
	String ADVPNL_ORG_LEFT = "orguser_org";
	String FLEXPNL_MIDDLE = "flexpanelap4";
	String ADVPNL_USER_RIGHT = "orguser_user_visiable";
	String IMG_MIDDLE = "imageap";
	
	
}
