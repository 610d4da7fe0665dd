/*
 * Entity-key string constants for user-group, user, permission and relation entities, kept as
 * static fields with no state or logic.
 */
package kd.bd.assistant.plugin.basedata;

/**
 * 用户组数据库表格辅助类
 * 
 * @deprecated
 */
@Deprecated
public class UserGroupUtil {

	public static final String USERGROUP_ENTITY = "bos_usergroup";

	public static final String USER_ENTITY = "bos_usergroup_user";

	public static final String PERM_USERASSIGNROLE = "perm_userassignperm";

	public static final String PERM_USERPERM_DIRECT = "perm_userperm_direct";

	/**
	 * Relation entity between users and groups, which UserGroupSettingPlugin queries and creates
	 * records in.
	 */
	public static final String USERGROUP_RELATION = "bos_usergroupstaff";

	public static final String USERGROUP_TREE = "bos_usergrouptree";

	public static final String USERCOPYPERM = "bos_copyperm";

	public static final String PERM_USER_ASSIGNPERM = "perm_user_assignperm";
}
