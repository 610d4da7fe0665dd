/*
 * Reads, creates, updates and deletes perm_role records through the platform's business-data and
 * operation service helpers, converting between DynamicObject rows and RoleInfo values, and
 * assigns function permission items to a role through its perm_roleperm document. The create,
 * update, delete and assign methods share one pattern: check the input, fill a DynamicObject, run
 * a save or delete, and append localized progress or error text to the caller's StringBuilder.
 * Each of them returns false for bad input rather than throwing. The deprecated user-role lookups
 * only forward to UserRoleCache with the same arguments.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class RoleCache {
	private final static String LOADED_KEY = "LOADED";
	/**
	 * Resource project key passed to every ResManager.loadKDString call below, so all messages
	 * from this class resolve in the same resource group.
	 */
	private final static String SYSTEM_TYPE = "bos-permission-cache";

	/**
	 * 根据ID获取角色信息，不包含角色与用户分配以及角色与权限实体、权限项分配
	 * 
	 * @param roleId
	 *            角色ID
	 * @return RoleInfo对象
	 * @see RoleInfo
	 */
	public static RoleInfo getRoleInfoById(String roleId) {
		// Only these properties are selected; group is not among them and setGroupId is never
		// called, so the returned RoleInfo has no group id.
		StringBuilder sb = new StringBuilder();
		sb.append("number").append(",")
				.append("name").append(",")
				.append("bizdomain").append(",")
				.append("enable").append(",")
				.append("remark").append(",")
				.append("roletype").append(",")
				.append("issystem");
		DynamicObject role = BusinessDataServiceHelper.loadSingle(
				"perm_role", sb.toString(), new QFilter[] { new QFilter(
						"id", "=", roleId) });
		// An id that matches no row gives null, not an empty RoleInfo, so callers must check for
		// null.
		if (role == null) {
			return null;
		}
		// Stays the empty string when the role has no business domain, so callers get "" rather
		// than null for the app id.
		String bizAppId = "";
		DynamicObject bizApp = role.getDynamicObject("bizdomain");
		if (bizApp != null) {
			bizAppId = bizApp.getString("id");
		}
		RoleInfo roleInfo = new RoleInfo();
		// The id comes from the argument as given, not from the loaded row.
		roleInfo.setId(roleId);
		roleInfo.setNum(role.getString("number"));
		roleInfo.setName(role.getString("name"));
		roleInfo.setBizAppId(bizAppId);
		roleInfo.setEnable(role.getBoolean("enable"));
		roleInfo.setRemark(role.getString("remark"));
		roleInfo.setType(role.getString("roletype"));
		roleInfo.setSystem(role.getBoolean("issystem"));
		return roleInfo;
	}

	/**
	 * 根据用户ID获取分配的角色
	 * 
	 * @param userId
	 *            用户ID
	 * @return Set<角色编码>
	 */
	@Deprecated
	public static Set<String> getRolesByUserId(Long userId) {
		// Forwards with null dimension ids and type; what null means for filtering is decided
		// inside UserRoleCache.
		return UserRoleCache.getRolesByUserId(userId, null, null);
	}

	/**
	 * 根据用户ID和业务对象ID+业务对象数据表获取分配的角色
	 * 
	 * @param userId
	 *            用户ID
	 * @param dimObjIds
	 *            业务对象ID
	 * @param dimType
	 *            业务对象对应的数据表
	 * @return Set<角色编码>
	 */
	@Deprecated
	public static Set<String> getRolesByUserId(Long userId,
			List<Long> dimObjIds, String dimType) {
		return UserRoleCache.getRolesByUserId(userId, dimObjIds, dimType);
	}

	/**
	 * 根据用户ID和业务对象ID+业务对象数据表获取分配的角色
	 * 
	 * @param userId
	 *            用户ID
	 * @param dimObjIds
	 *            业务对象ID
	 * @param dimType
	 *            业务对象对应的数据表
	 * @param containRole
	 *            是否要包含基础角色
	 * @param containBizRole
	 *            是否要包含业务角色
	 * @return Set<角色编码>
	 */
	@Deprecated
	public static Set<String> getRolesByUserId(Long userId,
			List<Long> dimObjIds, String dimType, boolean containRole,
			boolean containBizRole) {
		return UserRoleCache.getRolesByUserId(userId, dimObjIds, dimType,
				containRole, containBizRole);
	}

	/**
	 * @deprecated 根据传入的用户获取分配给它的所有业务角色，通过传入的组织过滤
	 * 
	 * @param userId
	 *            用户ID
	 * @param orgId
	 *            组织ID
	 * 
	 * @return List<RoleInfo> 角色信息
	 */
	@Deprecated
	public static List<RoleInfo> getRoleInfos(long userId, long orgId) {
		return UserRoleCache.getRoleInfos(userId, orgId);
	}

	/**
	 * 根据组织获取用户对应的角色列表
	 * 
	 * @param pUserId
	 *            ：用户id
	 * @param pOrgId
	 *            ：组织id
	 * @return Set<角色number>
	 */
	@Deprecated
	public static Set<String> getRoles(Long pUserId, Long pOrgId) {
		// Forwards with a null view id, leaving the choice of organization view to UserRoleCache.
		return UserRoleCache.getRoles(pUserId, pOrgId, null);
	}

	/**
	 * 根据组织和业务对象视图id，获取用户对应的角色列表
	 * 
	 * @param pUserId
	 *            用户id
	 * @param pOrgId
	 *            组织id
	 * @param orgViewId
	 *            组织的视图id
	 * @return Set<角色number>
	 */
	@Deprecated
	public static Set<String> getRoles(Long pUserId, Long pOrgId,
			String orgViewId) {
		return UserRoleCache.getRoles(pUserId, pOrgId, orgViewId);
	}

	/**
	 * 根据组织和业务对象视图id，获取用户对应的角色列表
	 * 
	 * @param pUserId
	 *            用户id
	 * @param pOrgIds
	 *            组织ids
	 * @param pOrgViewId
	 *            组织的视图id
	 * @return Set<角色number>
	 */
	@Deprecated
	public static Set<String> getRoles(Long pUserId, List<Long> pOrgIds,
			String pOrgViewId) {
		return UserRoleCache.getRoles(pUserId, pOrgIds, pOrgViewId);
	}

	/**
	 * 构造<组织ID,Set<角色编码>>对象
	 * 
	 * @param pUserId
	 *            用户ID
	 * @return Map<ID, Set<角色编码>>
	 */
	@Deprecated
	public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId) {
		return UserRoleCache.getOrgRoleAssignMap(pUserId);
	}

	/**
	 * 根据角色ID获取分配了角色的用户
	 * 
	 * @param roleId
	 *            角色ID
	 * @return List<用户ID>
	 */
	@Deprecated
	public static List<Long> getUsersByRoleId(String roleId) {
		return UserRoleCache.getUsersByRoleId(roleId);
	}

	/**
	 * 根据角色编码获取分配了角色的用户
	 * 
	 * @param roleNum
	 *            角色编码
	 * @return List<用户ID>
	 */
	@Deprecated
	public static List<Long> getUsersByRoleNum(String roleNum) {
		return UserRoleCache.getUsersByRoleNum(roleNum);
	}

	/**
	 * 构造<角色编码,Set<组织ID>>对象
	 * 
	 * @param pUserId
	 *            用户ID
	 * @return Map<角色编码, Set<组织ID>>
	 */
	@Deprecated
	public static Map<String, Set<Long>> getRoleOrgAssignMap(Long pUserId) {
		return UserRoleCache.getRoleOrgAssignMap(pUserId);
	}

	/**
	 * 根据用户id和指定的业务对象获取用户对应的角色列表
	 * 
	 * @param pUserId
	 *            用户id
	 * @return Map<角色编码, Map<业务对象id, 该业务对象是否包含子节点>>
	 */
	@Deprecated
	public static Map<String, Map<Long, Boolean>> getRoleDimObjAssignMapSimple(
			Long pUserId) {
		return UserRoleCache.getRoleDimObjAssignMapSimple(pUserId);
	}

	/**
	 * 新建角色。在新建后，会自动加载出角色的ID。编码，名称，适用用户类型必须要填。
	 * 
	 * @param roleInfo
	 *            要新建的角色
	 * @param processInfo
	 *            返回该方法的调用的信息
	 * @return 如果成功创建了返回true，否则返回false；
	 */
	public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
		// processInfo must not be null, because every return path appends a message to it; a null
		// roleInfo is reported there instead of throwing.
		if (roleInfo == null) {
			processInfo.append(ResManager.loadKDString("roleInfo不能为空",
					"RoleCache_0", SYSTEM_TYPE));
			return false;
		}
		// A new, unsaved perm_role object; nothing reaches the database until the save operation
		// below succeeds.
		DynamicObject roleDObj = BusinessDataServiceHelper
				.newDynamicObject("perm_role");
		String num = roleInfo.getNum();
		// Required fields are checked in the order number, name, type, and the first empty one
		// ends the call with its own message, so later fields are not checked.
		if (StringUtils.isNotEmpty(num)) {
			roleDObj.set("number", roleInfo.getNum());
		} else {
			processInfo.append(ResManager.loadKDString("角色编码不能为空",
					"RoleCache_1", SYSTEM_TYPE));
			return false;
		}
		ILocaleString localeName = roleInfo.getLocaleName();
		// An explicit locale name wins; otherwise the plain name is wrapped for the current
		// language, e.g. name "Buyer" becomes a LocaleString holding "Buyer" under Lang.get().
		if (localeName == null) {
			String name = roleInfo.getName();
			if (StringUtils.isNotEmpty(name)) {
				localeName = new LocaleString(Lang.get().toString(), name);
			} else {
				processInfo.append(ResManager.loadKDString("角色名称不能为空",
						"RoleCache_2", SYSTEM_TYPE));
				return false;
			}
		}
		roleDObj.set("name", localeName);

		String type = roleInfo.getType();
		if (StringUtils.isNotEmpty(type)) {
			roleDObj.set("roletype", type);
		} else {
			processInfo.append(ResManager.loadKDString("“适用用户类型”不能为空",
					"RoleCache_14", SYSTEM_TYPE));
			return false;
		}

		// Business domain, group and remark are optional and are set only when non-empty, so an
		// empty value leaves the object's default.
		String bizAppId = roleInfo.getBizAppId();
		if (StringUtils.isNotEmpty(bizAppId)) {
			roleDObj.set("bizdomain", bizAppId);
		}

		String groupId = roleInfo.getGroupId();
		if (StringUtils.isNotEmpty(groupId)) {
			roleDObj.set("group", groupId);
		}

		String remark = roleInfo.getRemark();
		if (StringUtils.isNotEmpty(remark)) {
			roleDObj.set("remark", remark);
		}

		boolean isSystem = roleInfo.isSystem();
		roleDObj.set("issystem", isSystem);

		// The creator is the current request's user id; Long.parseLong throws
		// NumberFormatException if that id is null or not numeric, so this needs a request context
		// with a numeric user.
		Long creatorid = Long
				.parseLong(RequestContext.get().getUserId());
		roleDObj.set("creator", creatorid);
		roleDObj.set("createtime", new Date());
		// Every role created here gets status "C".
		roleDObj.set("status", "C");
		boolean enable = roleInfo.isEnable();
		// Enable is stored as the string "1" or "0" rather than as a boolean.
		if (enable) {
			roleDObj.set("enable", "1");
		} else {
			roleDObj.set("enable", "0");
		}
		// Runs the platform "save" operation instead of a plain save, so the operation's
		// validators run and their failures come back inside the OperationResult.
		OperationResult executeOperate = OperationServiceHelper.executeOperate(
				"save", "perm_role",
				new DynamicObject[] { roleDObj }, OperateOption.create());
		if (executeOperate.isSuccess()) {
			processInfo.append(ResManager.loadKDString("保存成功", "RoleCache_4",
					SYSTEM_TYPE));
			// Exactly one object was saved, so the first success primary key is the new role's id
			// and is written back into the caller's RoleInfo.
			roleInfo.setId((String) executeOperate.getSuccessPkIds().get(0));
			return true;
		}
		// Failure text is the operation message, then one "code,level,message" line per operation
		// error, then one such line per validator error.
		processInfo.append(ResManager.loadKDString("保存失败: ", "RoleCache_5",
				SYSTEM_TYPE));
		processInfo.append(executeOperate.getMessage()).append(' ');
		for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
			processInfo.append(opErrInfo.getErrorCode()).append(',')
					.append(opErrInfo.getErrorLevel()).append(',')
					.append(opErrInfo.getMessage()).append('\n');
		}
		for (ValidateResult validateResults : executeOperate.getValidateResult()
				.getValidateErrors()) {
			for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
				processInfo.append(opErrInfo.getErrorCode()).append(',')
						.append(opErrInfo.getErrorLevel()).append(',')
						.append(opErrInfo.getMessage()).append('\n');
			}
		}
		return false;
	}

	/**
	 * 根据RoleInfo中的角色Id进行角色修改， 如果roleInfo中的属性值不为空（null或空字符串），
	 * 则用该属性值作为要更新角色中的值； 否则保留数据库中的值。
	 * 
	 * @param roleInfo
	 *            要修改的角色
	 * @param processInfo
	 *            返回该方法的调用的信息
	 * @return 如果成功更新了返回true，否则返回false
	 */
	public static boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
		if (roleInfo == null) {
			processInfo.append(ResManager.loadKDString("roleInfo不能为空",
					"RoleCache_0", SYSTEM_TYPE));
			return false;
		}
		String roleId = roleInfo.getId();
		// The id is the only required field here because it is the lookup key; number, name and
		// type may all be empty on update.
		if (StringUtils.isEmpty(roleId)) {
			processInfo.append(ResManager.loadKDString("角色ID不能为空",
					"RoleCache_6", SYSTEM_TYPE));
			return false;
		}
		// The stored row is loaded in full and fields are overwritten only where RoleInfo has a
		// non-empty value, e.g. a RoleInfo holding only the id and remark "x" changes just the
		// remark plus modifier and modify time.
		DynamicObject roleDObj = BusinessDataServiceHelper.loadSingle(roleId,
				"perm_role");
		String roleNum = roleInfo.getNum();
		if (StringUtils.isNotEmpty(roleNum)) {
			roleDObj.set("number", roleNum);
		}
		ILocaleString localeName = roleInfo.getLocaleName();
		// Same name resolution as newRole, but when both locale name and plain name are missing
		// the stored name is kept instead of failing.
		if (localeName == null) {
			String name = roleInfo.getName();
			if (StringUtils.isNotEmpty(name)) {
				localeName = new LocaleString(Lang.get().toString(), name);
			}
		}
		if (localeName != null) {
			roleDObj.set("name", localeName);
		}
		// isEnable and isSystem are not applied in this method, so the stored enable and issystem
		// values stay as they were.
		String type = roleInfo.getType();
		if (StringUtils.isNotEmpty(type)) {
			roleDObj.set("roletype", type);
		}
		String bizAppId = roleInfo.getBizAppId();
		if (StringUtils.isNotEmpty(bizAppId)) {
			roleDObj.set("bizdomain", bizAppId);
		}
		String groupId = roleInfo.getGroupId();
		if (StringUtils.isNotEmpty(groupId)) {
			roleDObj.set("group", groupId);
		}
		String remark = roleInfo.getRemark();
		if (StringUtils.isNotEmpty(remark)) {
			roleDObj.set("remark", remark);
		}
		// Modifier and modify time are set on every update attempt; as in newRole, the user id
		// must parse as a long.
		Long userId = Long.parseLong(
				RequestContext.get().getUserId());
		roleDObj.set("modifier", userId);

		roleDObj.set("modifytime", new Date());

		OperationResult executeOperate = OperationServiceHelper.executeOperate(
				"save", "perm_role",
				new DynamicObject[] { roleDObj }, OperateOption.create());
		if (executeOperate.isSuccess()) {
			processInfo.append(ResManager.loadKDString("更新成功", "RoleCache_7",
					SYSTEM_TYPE));
			return true;
		}
		// The failure text lists each operation error and then each validator error as
		// "code,level,message" lines.
		processInfo.append(ResManager.loadKDString("更新失败: ", "RoleCache_8",
				SYSTEM_TYPE));
		for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
			processInfo.append(opErrInfo.getErrorCode()).append(',')
					.append(opErrInfo.getErrorLevel()).append(',')
					.append(opErrInfo.getMessage()).append('\n');
		}
		for (ValidateResult validateResults : executeOperate.getValidateResult()
				.getValidateErrors()) {
			for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
				processInfo.append(opErrInfo.getErrorCode()).append(',')
						.append(opErrInfo.getErrorLevel()).append(',')
						.append(opErrInfo.getMessage()).append('\n');
			}
		}
		return false;
	}

	/**
	 * 根据 角色的id或者编码来删除这个角色。
	 * 注意： 如果根据编码来删除，可能会有重复的编码的，此时只会删除其中的一个。
	 * 
	 * @param roleInfo
	 *            roleInfo中填写角色的ID或者编码（角色的ID优先）
	 * @param processInfo
	 *            返回该方法的调用的信息
	 * @return 如果成功删除了返回true，否则返回false
	 */
	public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
		if (roleInfo == null) {
			processInfo.append(ResManager.loadKDString("roleInfo不能为空",
					"RoleCache_0", SYSTEM_TYPE));
			return false;
		}
		String roleId = roleInfo.getId();
		String roleNum = roleInfo.getNum();
		// At least one of id or number is needed to find the role to delete.
		if (StringUtils.isEmpty(roleId) && StringUtils.isEmpty(roleNum)) {
			processInfo.append(ResManager.loadKDString("角色ID或编码不能为空",
					"RoleCache_9", SYSTEM_TYPE));
			return false;
		}
		QFilter qFilter = null;
		// The id takes priority: when both are set the number is ignored, even if it belongs to a
		// different role.
		if (StringUtils.isNotEmpty(roleId)) {
			qFilter = new QFilter("id", "=", roleId);
		} else if (StringUtils.isNotEmpty(roleNum)) {
			qFilter = new QFilter("number", "=", roleNum);
		}
		// Only a few properties are loaded; with a number filter loadSingle yields one role even
		// if several share that number, as the method's own note warns.
		DynamicObject roleDObj = BusinessDataServiceHelper.loadSingle(
				"perm_role", "id , number, enable, issystem ",
				new QFilter[] { qFilter });
		if (roleDObj == null) {
			processInfo.append(ResManager.loadKDString("未找到可以删除的角色",
					"RoleCache_10", SYSTEM_TYPE));
			return false;
		}
		// Runs the platform "delete" operation so its validators decide whether deletion is
		// allowed; their errors are gathered below in the same format as newRole.
		OperationResult executeOperate = OperationServiceHelper.executeOperate(
				"delete", "perm_role",
				new DynamicObject[] { roleDObj }, OperateOption.create());
		if (executeOperate.isSuccess()) {
			processInfo.append(ResManager.loadKDString("删除成功", "RoleCache_11",
					SYSTEM_TYPE));
			return true;
		}
		processInfo.append(ResManager.loadKDString("删除失败: ", "RoleCache_12",
				SYSTEM_TYPE));
		processInfo.append(executeOperate.getMessage()).append(' ');
		for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
			processInfo.append(opErrInfo.getErrorCode()).append(',')
					.append(opErrInfo.getErrorLevel()).append(',')
					.append(opErrInfo.getMessage()).append('\n');
		}
		for (ValidateResult validateResults : executeOperate.getValidateResult()
				.getValidateErrors()) {
			for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
				processInfo.append(opErrInfo.getErrorCode()).append(',')
						.append(opErrInfo.getErrorLevel()).append(',')
						.append(opErrInfo.getMessage()).append('\n');
			}
		}
		return false;
	}

	/**
	 * 通过过滤条件获取需要的角色信息。
	 * 
	 * @param q
	 *            角色的过滤条件
	 * @return 角色信息数组，没有查到角色时返回null
	 */
	public static RoleInfo[] queryRoles(QFilter q) {
		// id is part of the selection because every RoleInfo below reads it back from the row.
		StringBuilder sb = new StringBuilder();
		sb.append("id").append(",")
				.append("bizdomain").append(",")
				.append("enable").append(",")
				.append("group").append(",").append("issystem")
				.append(",").append("name").append(",")
				.append("number").append(",")
				.append("remark").append(",")
				.append("status").append(",")
				.append("roletype");
		DynamicObject[] roleDObjs = BusinessDataServiceHelper.load(
				"perm_role", sb.toString(), new QFilter[] { q });
		// No match gives null rather than an empty array, so callers must check for null before
		// iterating.
		if (roleDObjs == null || roleDObjs.length == 0) {
			return null;
		}
		RoleInfo[] roleInfos = new RoleInfo[roleDObjs.length];
		for (int i = 0; i < roleDObjs.length; ++i) {
			DynamicObject roleObj = roleDObjs[i];
			DynamicObject roleGroupObj = roleObj
					.getDynamicObject("group");
			DynamicObject bizAppObj = roleObj
					.getDynamicObject("bizdomain");
			RoleInfo roleInfo = new RoleInfo();
			if (bizAppObj != null) {
				// Business domain and group references give their primary keys cast to String;
				// when a reference is empty the RoleInfo id stays unset.
				roleInfo.setBizAppId((String) bizAppObj.getPkValue());
			}
			roleInfo.setEnable(roleObj.getBoolean("enable"));
			if (roleGroupObj != null) {
				roleInfo.setGroupId((String) roleGroupObj.getPkValue());
			}
			roleInfo.setId(roleObj.getString("id"));
			// The full multi-language name is copied, so getLocaleName carries every language
			// stored on the role.
			roleInfo.setLocaleName(roleObj.getLocaleString("name"));
			roleInfo.setNum(roleObj.getString("number"));
			roleInfo.setRemark(roleObj.getString("remark"));
			roleInfo.setSystem(roleObj.getBoolean("issystem"));
			roleInfo.setType(roleObj.getString("roletype"));
			roleInfos[i] = roleInfo;
		}
		return roleInfos;
	}

	/**
	 * 角色分配功能权限。
	 * 
	 * @param roleId
	 *            角色的ID
	 * @param appEntityPermItemMap
	 *            业务应用ID->要分配权限的实体ID->权限项的ID列表；
	 *            例如：如下为一组数据
	 *            appID1=>entityID1=>permItemId1,permItemId2,permItemId3
	 *            appID2=>entityID2=>permItemId4,permItemId5,permItemId6
	 *            appID2=>entityID3=>permItemId4,permItemId5,permItemId6
	 *            appID2=>entityID4=>permItemId4,permItemId5,permItemId6
	 * @param addOrRemove
	 *            true表示增加分配（增加appEntityPermItemMap中的）权限项， false表示移除分配的权限项；
	 * @param processInfo
	 *            返回该方法的调用的信息
	 * @return 保存后返回true，roleId为空时返回false
	 */
	public static boolean roleAssignFuncPerm(String roleId,
			Map<String, Map<String, List<String>>> appEntityPermItemMap,
			boolean addOrRemove, StringBuilder processInfo) {
		// Only roleId is checked up front; an empty id returns false without touching the
		// database.
		if (StringUtils.isEmpty(roleId)) {
			processInfo.append(ResManager.loadKDString("roleId不能为空",
					"RoleCache_13", SYSTEM_TYPE));
			return false;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("id").append(",")
				.append("bizapp").append(",")
				.append("entity").append(",")
				.append("permitem").append(",");
		// Only the first loaded perm_roleperm document is edited; when none exists a new one is
		// created and tied to roleId, so the first assignment creates it.
		DynamicObject[] rolePermDoc = BusinessDataServiceHelper.load(
				"perm_roleperm", sb.toString(), new QFilter[] { new QFilter(
						"roleid", "=", roleId) });
		DynamicObject rolePermObj = null;
		if (rolePermDoc != null && rolePermDoc.length > 0) {
			rolePermObj = rolePermDoc[0];
		} else {
			rolePermObj = BusinessDataServiceHelper
					.newDynamicObject("perm_roleperm");
			rolePermObj.set("roleid", roleId);
		}
		// The roleperm entry collection holds one row per app, entity and permission item triple;
		// new rows are built from its element type so they fit the collection.
		DynamicObjectCollection permItemCol = rolePermObj
				.getDynamicObjectCollection("roleperm");
		DynamicObject permItemObj = null;
		DynamicObjectType dynamicObjectType = permItemCol
				.getDynamicObjectType();
		if (addOrRemove) {
			// drop already assigned items from the map so only new ones get added
			for (DynamicObject dObj : permItemCol) {
				String bizappid = dObj.getString("bizapp.id");
				String entityNum = dObj.getString("entity.id");
				String permItemId = dObj.getString("permitem.id");
				// Each triple already assigned is removed from the caller's map, pruning emptied
				// entity lists and app maps, so the caller's map is changed and its lists must be
				// modifiable. Example: app1→ent1→[p1,p2] with p1 assigned ends as app1→ent1→[p2];
				// with both assigned, app1 is dropped entirely.
				Map<String, List<String>> entPermItemMap = appEntityPermItemMap
						.get(bizappid);
				if (entPermItemMap != null) {
					List<String> permItemIds = entPermItemMap.get(entityNum);
					if ((!CollectionUtils.isEmpty(permItemIds))
							&& (permItemIds.contains(permItemId))) {
						permItemIds.remove(permItemId);
						if (permItemIds.size() == 0) {
							entPermItemMap.remove(entityNum);
							if (entPermItemMap.size() == 0) {
								appEntityPermItemMap.remove(bizappid);
							}
						}
					}
				}
			}

			Map<String, List<String>> appEntity = new HashMap<String, List<String>>();
			// Every triple still in the map after pruning becomes a new entry row, so an item is
			// not added twice if it was already assigned.
			for (Map.Entry<String, Map<String, List<String>>> entry : appEntityPermItemMap
					.entrySet()) {
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				for (Map.Entry<String, List<String>> subEntry : entityPermItemMap.entrySet()) {
					String entityNum = subEntry.getKey();
					List<String> permItemIds = subEntry.getValue();
					for (String permItemId : permItemIds) {
						permItemObj = new DynamicObject(dynamicObjectType);
						permItemObj.set("bizapp", appId);
						permItemObj.set("entity", entityNum);
						permItemObj.set("permitem", permItemId);
						permItemCol.add(permItemObj);
					}
					appEntity.computeIfAbsent(appId, k -> new ArrayList<>())
                                 .add(entityNum);
				}
			}
		} else {
			// Removal goes through the iterator so rows can be dropped during the walk without a
			// ConcurrentModificationException; a row goes when its app, entity and item all appear
			// in the map, and the map itself is left unchanged here.
			Iterator<DynamicObject> iterator = permItemCol.iterator();
			while (iterator.hasNext()) {
				DynamicObject oldPermItemObj = iterator.next();

				String bizappid = oldPermItemObj.getString("bizapp.id");
				String entityNum = oldPermItemObj.getString("entity.id");
				String permItemId = oldPermItemObj.getString("permitem.id");
				Map<String, List<String>> entPermItemMap = appEntityPermItemMap
						.get(bizappid);
				if (entPermItemMap != null) {
					List<String> permItemIds = entPermItemMap.get(entityNum);
					if ((!CollectionUtils.isEmpty(permItemIds))
							&& (permItemIds.contains(permItemId))) {
						iterator.remove();
					}
				}
			}
		}

		// The document is written with SaveServiceHelper directly rather than through a platform
		// operation, and true is returned once this call completes.
		SaveServiceHelper.save(new DynamicObject[] { rolePermObj });
		processInfo
				.append(ResManager.loadKDString("保存成功", "RoleCache_4", SYSTEM_TYPE));
		// Both permission caches are cleared after the save so later field and data permission
		// lookups rebuild from the new assignment.
		FieldPermissionCache.removeAllCache();
		DataPermissionCache.removeAllCache();
		return true;
	}
}
