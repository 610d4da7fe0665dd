/*
 * Keys for the user-exception editing page, which has two entries, one for users and one for user
 * groups, each with its own new and delete buttons and toolbar; the _usrgrp suffix marks the group
 * side.
 */
package kd.bos.permission.formplugin.constant.form;

public interface OpRuleExcUserEditConst {

	String BTN_NEW = "btnnew";
	String BTN_DEL = "btndel";
	String BTN_OK = "btnok";
	String BTN_CANCEL = "btncancel";
	String BTN_NEW_USRGRP = "btnnew_usrgrp";
	String BTN_DEL_USRGRP = "btndel_usrgrp";

	String BDREF_USER = "userref";

	String ENTRY_EXCUSER = "entryentity";

	String ENTRY_EXCUSRGRP = "entryentity_usrgrp";

	String REF_USERID = "FBasedataId";

	// list
	String LIST_INFOID = "infoid";
	String LIST_NAME = "name";
	String LIST_POSITION = "position";
	String LIST_DEPT = "dept";

	// field
	String ENTRYFIELD_INFOID_USRGRP = "infoid_usrgrp";
	String ENTRYFIELD_NUM_USRGRP = "usergroup";

	// ui
	String TOOLBAR_USER = "advcontoolbarap";
	String TOOLBAR_USERGROUP = "advcontoolbarap_usrgrp";

}
