/*
 * Keys for the director-editing page: buttons, the user reference, the director entry and its list
 * columns; REF_USERID holds FBasedataId, whose casing differs from the other lowercase keys.
 */
package kd.bos.permission.formplugin.constant.form;

public interface OpRuleDirectorEditConst {

	String BTN_NEW = "btnnew";
	String BTN_DEL = "btndel";
	String BTN_OK = "btnok";
	String BTN_CANCEL = "btncancel";

	String BDREF_USER = "userref";

	String ENTRY_DIRECTOR = "entryentity";

	// field
	String REF_USERID = "FBasedataId";

	// list
	String LIST_INFOID = "infoid";
	String LIST_DIRECTOR_NAME = "name";
	String LIST_DIRECTOR_POSITION = "position";
	String LIST_DIRECTOR_DEPT = "dept";

}
