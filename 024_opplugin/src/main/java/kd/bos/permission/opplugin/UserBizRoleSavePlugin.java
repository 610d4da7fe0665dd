/*
 * Assigns business roles to users inside a save operation. For each saved user and business-role
 * row whose user is not yet among that role's users, it loads the role and then writes three
 * things in order: user links to the role's enabled common roles, its supplementary function
 * permissions, and its disabled function permissions. The first failure throws. After all rows it
 * clears the login-org cache for the newly assigned users and the whole dimension-object cache.
 * When change notices are on, it also cancels form right caches. The three static helpers take a
 * grant list and a removal list and pass the business role id with source "3" to the permission
 * service, where true grants and false removes.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.resource.Resources;

public class UserBizRoleSavePlugin extends AbstractOperationServicePlugIn {
   
	/**
	 * Serves both as the error-code group and as the resource key passed with each failure
	 * message.
	 */
	private final static String CLASS_NAME = "UserBizRoleSavePlugin"; 
	private static Log logger = LogFactory.getLog(UserBizRoleSavePlugin.class);
	 
	public UserBizRoleSavePlugin() {
	}
	
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
		super.beginOperationTransaction(evt);

		//获取要清除登录组织缓存的用户id
		List<Long> userIdsforClearLoginOrg  = new ArrayList<Long>();
		// Each data entity carries a user_id and a bizrole_id. An exception thrown in this lambda
		// stops the remaining rows and skips the cache clearing below.
		Arrays.stream(evt.getDataEntities()).forEach(userBizRoleDynamicObject -> {
			
			Long userId = (Long) userBizRoleDynamicObject.getLong("user_id");
			Long bizRoleID = (Long) userBizRoleDynamicObject.getLong("bizrole_id");
			// 需要获取已有的分配关系
			List<Long> existUserIds = BizRoleService.getUsersByBizRoleID(bizRoleID);
			// Only users not already linked to this business role get permissions written. An
			// already-assigned user is skipped and is not collected for cache clearing.
			if(existUserIds.isEmpty() || !existUserIds.contains(userId)){
				// 获取已分配到用户的数据
				DynamicObject bizRoleDynamicObject = BusinessDataServiceHelper.loadSingle(bizRoleID, "perm_bizrole");
				
				// The helpers work on lists, so the single user is wrapped. Passing null as the
				// removal list makes every helper grant only.
				List<Long> insertUserList = new ArrayList<Long>();
				insertUserList.add(userId);
				
				//收集到列表中，方便后面清除相应的登录组织缓存
				userIdsforClearLoginOrg.add(userId);
				
				//1、保存用户分配的用户，实际为分配用户到通用角色
				boolean saveRoleUserResult = UserBizRoleSavePlugin.saveRoleUserRelation(bizRoleDynamicObject,bizRoleID, insertUserList, null);
				// The order is common roles, then supplementary permissions, then disabled
				// permissions. Each step's failure raises its own message, so later steps are not
				// attempted.
				if(!saveRoleUserResult){
					throw new KDException(new ErrorCode(CLASS_NAME,ResManager.loadKDString("为用户分配业务角色中通用角色的权限失败", "UserBizRoleSavePlugin_0", "bos-permission-opplugin", new Object[0])),new Object[]{Resources.getString(ResManager.loadKDString("为用户分配业务角色中通用角色的权限失败", "UserBizRoleSavePlugin_0", "bos-permission-opplugin", new Object[0]),CLASS_NAME,"bos-permission-opplugin", new Object[0]) });
				}
				
				//2、保存用户直接权限
				boolean saveUserFuncPermResult = UserBizRoleSavePlugin.saveUserFuncPerm(bizRoleDynamicObject, bizRoleID,insertUserList,null);
				if(!saveUserFuncPermResult){
					throw new KDException(new ErrorCode(CLASS_NAME,ResManager.loadKDString("为用户分配业务角色中的补充权限失败", "UserBizRoleSavePlugin_1", "bos-permission-opplugin", new Object[0])),new Object[]{Resources.getString(ResManager.loadKDString("为用户分配业务角色中的补充权限失败", "UserBizRoleSavePlugin_1", "bos-permission-opplugin", new Object[0]),CLASS_NAME,"bos-permission-opplugin", new Object[0]) });
				}
				
				//3、保存用户直接禁用权限
				boolean disFuncPermResult = UserBizRoleSavePlugin.saveUserDisFuncPerm(bizRoleDynamicObject, bizRoleID, insertUserList,null);
				if(!disFuncPermResult){
					throw new KDException(new ErrorCode(CLASS_NAME,ResManager.loadKDString("为用户分配业务角色中的禁用权限失败", "UserBizRoleSavePlugin_2", "bos-permission-opplugin", new Object[0])),new Object[]{Resources.getString(ResManager.loadKDString("为用户分配业务角色中的禁用权限失败", "UserBizRoleSavePlugin_2", "bos-permission-opplugin", new Object[0]),CLASS_NAME,"bos-permission-opplugin", new Object[0]) });
				}
			}
		});

		//清除登录组织缓存
		UserHasPermOrgCache.clearUserLoginOrgs(userIdsforClearLoginOrg); 
		// This clears cached dimension objects for all users, not only those collected above.
		UserHasPermDimObjCache.removeAllCache();
		// 启用权限变更通知时，清除相关用户的表单权限缓存
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			// Failures here are only logged, so a cache problem does not fail the save.
			try {
				FormConfigFactory.cancelShowFormRights(userIdsforClearLoginOrg);
				FormConfigFactory.cancelShowFormDataRights(userIdsforClearLoginOrg);
			} catch (Exception e) {
				logger.error("[clearDynamicCache]清除领域缓存异常", e);
			}
		}
    }
    
	/**
	 * 保存分配业务角色-业务应用下指定实体的功能权限到用户
	 * */
	public static boolean saveUserFuncPerm(DynamicObject bizRole,Long bizRoleId,List<Long> userList,List<Long> userListForDel){
		
		boolean result = false;
		// Each bizroleorg row is one dimension object; permissions are written once per object per
		// user.
		DynamicObjectCollection orgs = bizRole.getDynamicObjectCollection("bizroleorg");
		DynamicObjectCollection permCol = bizRole.getDynamicObjectCollection("bizroleperm");
		
		// With no supplementary permission rows, nothing is written and the result is success.
		if (permCol == null || permCol.size() <= 0){
			result = true;
			return result;
		}
		
		// 构建分配业务应用-实体下的功能点列表信息 appId-entityTypeId-permItemIds
		Map<String,Map<String,List<String>>> appEntityPermItemMap = new HashMap<String,Map<String,List<String>>>();
		// Groups rows by app, then entity. For example, rows (A, X, p1), (A, X, p2) and (A, Y, p3)
		// become {A: {X: [p1, p2], Y: [p3]}}.
		for(DynamicObject permRow : permCol){
			String permItemId = permRow.getString("permitem_id");
			String entityId = permRow.getString("entitytype_id");
			String appId = permRow.getString("bizapp_id");
			appEntityPermItemMap.computeIfAbsent(appId, k -> new HashMap<>())
					.computeIfAbsent(entityId, k -> new ArrayList<>()).add(permItemId);
		}
		
		
		// 获得有效的业务对象列表
		String dimType = null;
		// 遍历当前已分配的业务对象
		for(DynamicObject row : orgs){
			Long dimObjId = row.getLong("org_id");
			// Each org row overwrites dimType, and the call below uses that row's value.
			dimType = row.getString("dimtype");
			Boolean isIncludeSub = row.getBoolean("isincludesuborg");
			if (userList != null && userList.size() > 0){
				for(int i = 0 ; i < userList.size() ; i++){
					Long userId = userList.get(i);
					PermissionService permService = ServiceFactory.getService(PermissionService.class);
					// Grants use true and pass the row's include-sub-org flag. The removal call
					// below has no such flag.
					boolean userDirAssignPermResult = permService.userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, true, isIncludeSub, "3", bizRoleId);
					// Returns at the first failed user; the remaining users and org rows are not
					// processed.
					if(!userDirAssignPermResult){
						return false;
					}
				}
			}
			if (userListForDel != null && userListForDel.size() > 0){
				// 为用户删除直接权限
				for(int i = 0 ; i < userListForDel.size() ; i++){
					Long userId = userListForDel.get(i);
					boolean userDirAssignPermResult =  PermissionServiceHelper.userDirectAssignPerm(userId,dimType,dimObjId,appEntityPermItemMap,false,"3",bizRoleId);
					if(!userDirAssignPermResult){
						return false;
					}
				}
			}
		}
		// This also succeeds when there are no org rows or both user lists are empty, since no
		// call is made.
		result = true;
		return result;
	}
	
	
	/**
	 * 保存分配业务角色-业务应用下指定实体的禁用功能权限到用户
	 * */
	public static boolean saveUserDisFuncPerm(DynamicObject bizRole,Long bizRoleId,List<Long> userList,List<Long> userListForDel){
		
		boolean result = false;
		DynamicObjectCollection dimObjs = bizRole.getDynamicObjectCollection("bizroleorg");
		DynamicObjectCollection disPermCol = bizRole.getDynamicObjectCollection("bizroledisperm");
		
		if (disPermCol == null || disPermCol.size() <= 0){
			result = true;
			return result;
		}

		// 构建分配业务应用-实体下的功能点列表信息 appId-entityTypeId-permItemIds
		Map<String,Map<String,List<String>>> appEntityPermItemMap = new HashMap<String,Map<String,List<String>>>();
		for(DynamicObject permRow : disPermCol){
			// Disabled permissions use their own forbid columns but build the same app, entity and
			// items map.
			String permItemId = permRow.getString("permitemforbid_id");
			String entityId = permRow.getString("entitytypeforbid_id");
			String appId = permRow.getString("bizappforbid_id");
			appEntityPermItemMap.computeIfAbsent(appId, k -> new HashMap<>())
					.computeIfAbsent(entityId, k -> new ArrayList<>()).add(permItemId);
		}

		// 获得有效的业务对象列表
		String dimType = null;
		// Unlike the supplementary path, all org ids are gathered and sent in one call per user.
		// dimType ends as the last row's value, or null when there are no rows.
		List<Long> orgIdList = new ArrayList<Long>();
		for(DynamicObject row : dimObjs){
			Long dimObjId = row.getLong("org_id");
			dimType = row.getString("dimtype");
			orgIdList.add(dimObjId);
		}

		if (userList != null && userList.size() > 0){
			for(int i = 0 ; i < userList.size() ; i++){
				// 为用户分配禁用权限
				Long userId = userList.get(i);
				// True adds the disabled permissions for this user across every org in orgIdList.
				boolean disFunPermResult = PermissionServiceHelper.userDisFuncPerm(userId,dimType,orgIdList,appEntityPermItemMap,true,"3",bizRoleId);
				if(!disFunPermResult){
					return false;
				}
			}
		}
		
		if (userListForDel != null && userListForDel.size() > 0){
			for(int i = 0 ; i < userListForDel.size() ; i++){
				// 为用户删除禁用权限
				Long userId = userListForDel.get(i);
				// False removes the disabled permissions, and it runs only after all grants
				// succeeded.
				boolean disFunPermResult =  PermissionServiceHelper.userDisFuncPerm(userId,dimType,orgIdList,appEntityPermItemMap,false,"3",bizRoleId);
				if(!disFunPermResult){
					return false;
				}
			}
		}
		result = true;
		return result;
	}
	
	
	/**
	 * 保存角色用户关系
	 * @param bizRole           业务角色实体
	 * @param userList          分配到角色下的用户列表
	 * @return                  是否保存成功
	 */
	public static boolean saveRoleUserRelation(DynamicObject bizRole,Long bizRoleId, List<Long> userList,List<Long> userListForDel){
		
		boolean result = false;

		DynamicObjectCollection roleCol = bizRole.getDynamicObjectCollection("bizrolecomrole");
		// 获取有效业务对象
		DynamicObjectCollection dimObjs = bizRole.getDynamicObjectCollection("bizroleorg");

		// orgInfo maps each org id to its include-sub-org flag. assignInfo maps every org to the
		// same grant list object.
		Map<Long, Boolean> orgInfo = new HashMap<Long, Boolean>();
		Map<Long, List<Long>> assignInfo = new HashMap<Long, List<Long>>();
		Map<Long, List<Long>> assignInfoForDel = new HashMap<Long, List<Long>>();
		// 获得有效的业务对象列表
		String dimType = null;
		// 遍历当前已分配的业务对象
		for (DynamicObject dimObjRow : dimObjs) {
			Long orgId = dimObjRow.getLong("org_id");
			boolean includeSubOrg = dimObjRow.getBoolean("isincludesuborg");
			dimType = dimObjRow.getString("dimtype");

			orgInfo.put(orgId, includeSubOrg);
			assignInfo.put(orgId, userList);
			// The removal map is filled only for a non-empty removal list, which lets the removal
			// call below be skipped.
			if (userListForDel != null && userListForDel.size() > 0) {
				assignInfoForDel.put(orgId, userListForDel);
			}
		}

		// 遍历当前需要分配的角色
		for (DynamicObject roleRow : roleCol) {
			DynamicObject role = roleRow.getDynamicObject("role");
			// Disabled common-role rows are skipped before their role id is read.
			if(!roleRow.getBoolean("isenable")){
				//没启用的标准角色不用维护关系，启用了标准角色才维护关系
				continue;
			}

			// 角色id
			String roleId = role.getString("id");
			// One call per enabled role covers every org in assignInfo, using the dimType of the
			// last org row.
			boolean roleAssignOrgUserResult = PermissionServiceHelper.roleAssignOrgUser(roleId,dimType,assignInfo,orgInfo,true,"3",bizRoleId);
			if(!roleAssignOrgUserResult){
				return false;
			}
			// assignInfoForDel is created above and never null, so only its size decides whether
			// removal runs.
			if (assignInfoForDel != null && assignInfoForDel.size() > 0) {
				boolean roleAssignOrgUserDelResult = PermissionServiceHelper.roleAssignOrgUser(roleId,dimType,assignInfoForDel,orgInfo,false,"3",bizRoleId);
				if(!roleAssignOrgUserDelResult){
					return false;
				}
			}

		}

		// Also true when there are no common-role rows or none are enabled.
		result = true;
		return result;
	}
	
}
