/*
 * Keys for the role-exception editing page; its four button keys hold the same values as those in
 * OpRuleExcUserEditConst and OpRuleDirectorEditConst.
 */
package kd.bos.permission.formplugin.constant.form;

public interface OpRuleExcRoleEditConst {

	String BTN_NEW = "btnnew";
	String BTN_DEL = "btndel";
	String BTN_OK = "btnok";
	String BTN_CANCEL = "btncancel";

	String ENTRY_EXCROLE = "entryentity";

	// field
	String ENTRYFIELD_INFOID = "infoid";
	String ENTRYFIELD_ROLE = "role";

}
