/*
 * Keys for the super-user list page: the selected-row cache key, the list control, buttons, the
 * user chooser and the entry fields of each listed user.
 */
package kd.bos.permission.formplugin.constant.form;

public interface SuperUserListConstant {

	String CACHE_SELECTED_ROW_INDEX = "cacheSelectedRowIndex";
	String UI_USER_LIST = "userlist";
	String BTN_NEW = "btn_new";
	String BTN_DELETE = "btn_delete";
	String CHOOSE_USER = "choose_user";

	String ENTRY_SELECT = "selectbox";
	String ENTRY_NAME = "user_name";
	String ENTRY_PHONE = "user_phone";
	String ENTRY_EMAIL = "user_email";
	String ENTRY_SUPERUSER_ID = "superuser_id";
}
