package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceImpl implements PermissionService {
	
	private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, 
			String source, Long bizRoleId)
	{
		// source and bizRoleId are accepted but not passed on, and the dimension type is fixed to
		// bos_org.
		return this.roleAssignOrgUser(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		// source and bizRoleId are accepted but not passed on.
		return this.roleAssignOrgUser(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.roleAssignOrgUser(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	
	/**
	 * 为指定角色分配或移除人员与组织
	 * @param roleId	角色ID
	 * @param dimType	维度类型
	 * @param assignInfo	key为人员ID，value为组织ID列表
	 * @param dimObjInfo	key为维度对象ID，value为是否包含下级组织
	 * @param ifAdd		true 分配，false 移除
	 * @return 分配结果
	 */
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		boolean result=false;
		// dimObjInfo is used only when adding; removal ignores it.
		if(ifAdd)
			result=roleBundleUserOrg(roleId, dimType, assignInfo,dimObjInfo);
		else
			result=roleUnbundleUserOrg(roleId, dimType, assignInfo);
		return result;
	}
	
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		boolean result=false;
	if(ifAdd)
			result=roleBundleUserOrg(roleId, assignInfo,dimType,dimObjInfo);
		else
		{
			// Keeps only element 0 of each entry, the org ID. Removal therefore works on role, org
			// and user alone, and any times are dropped.
			Map<Long, List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
			{
				Long userId=entry.getKey();
				List<Object[]> orgInfos=entry.getValue();
				ArrayList<Long> list=new ArrayList<>(8);
				for(Object[] orgInfo:orgInfos)
				{
					list.add((Long)orgInfo[0]);
				}
				newAssignInfo.put(userId, list);
			}
			result=roleUnbundleUserOrg(roleId, dimType, newAssignInfo);
		}
		return result;
	}
	
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd)
	{
		return this.roleAssignUserOrg(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		// source and bizRoleId are accepted but not passed on.
		return this.roleAssignUserOrg(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}

	@Deprecated
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.roleAssignUserOrg(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	
	/**
	 * 为指定人员分配或移除角色
	 * @param userId	人员ID
	 * @param assignInfo	key为组织ID，value为角色ID列表
	 * @param orgInfo	key为组织ID，value为是否包含下级组织
	 * @param ifAdd		分配模式
	 * 						true 新增分配角色
	 * 						false 移除已经分配的角色
	 * @return	分配结果
	 */
	public boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
		boolean result=false;;
		// orgInfo is used only when adding; the dimension type is always bos_org.
		if(ifAdd)
		{
			result=userBundleRole(userId, "bos_org", assignInfo, orgInfo);
		}
		else
			result=userUnbundleRole(userId, "bos_org", assignInfo);
		return result;
	}
	
	public boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		boolean result=false;;
		if(ifAdd)
		{
			result=userBundleRole(userId, dimType, assignInfo, dimObjInfo);
		}
		else
			result=userUnbundleRole(userId, dimType, assignInfo);
		return result;
	}
	
	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		boolean result=false;
		if(ifAdd)
			result=userBundleRole(userId,assignInfo,dimType,dimObjInfo);
		else
		{
			// Keeps only element 0 of each entry, cast to String as the role ID. Any other
			// elements are dropped for removal.
			Map<Long, List<String>> newAssignInfo=new HashMap<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
			{
				Long orgId=entry.getKey();
				List<Object[]> roleInfos=entry.getValue();
				ArrayList<String> list=new ArrayList<>();
				for(Object[] roleInfo:roleInfos)
				{
					list.add((String)roleInfo[0]);
				}
				newAssignInfo.put(orgId, list);
			}
			result=userUnbundleRole(userId, dimType, newAssignInfo);
		}
		return result;
	}

	@Deprecated
	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId)
	{
		// source and bizRoleId are accepted but not passed on.
		return this.userAssignRole(userId,assignInfo,dimType,orgInfo,ifAdd);
	}

	@Deprecated
	public boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return this.userAssignRole(userId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	
	
	
	/**
	 *  移除指定角色下的某些机构与人员的维度信息
	 * 
	 * @param  roleId 								角色ID
	 * @param dimType                                        维度类型
	 * @param unbundleInfo 						key为组织ID，value为人员ID列表
	 * @return 移除结果
	 * 目前实现：不处理业务角色
	 */
	private boolean roleUnbundleOrgUser(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {
		try
		{
			QFilter newFilter=null;
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet())
			{
				Long orgId=entry.getKey();
				List<Long> valueList=entry.getValue();
				for(Long userId:valueList)
				{
					// Each (role, org, user) triple becomes one AND clause, and all clauses are
					// joined with OR into a single delete. The filter does not check dimension
					// type or time window, so every matching row for a triple goes.
					QFilter qfilter = new QFilter("role", "=",roleId).and(new QFilter("org", "=", orgId)).and(new QFilter("user", "=", userId));
					if(newFilter==null)
						newFilter=qfilter;
					else
						newFilter=newFilter.or(qfilter);
				}
			}
			// An empty map, or one where every list is empty, deletes nothing, leaves the caches
			// alone and returns false.
			if(newFilter==null)
				return false;
			DeleteServiceHelper.delete("perm_userrole", new QFilter[]{newFilter});
			
			
			Set<Long> forClearCacheUserIds = new HashSet<Long>();
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet())
			{
				List<Long> userIds=entry.getValue();
				for(Long userId:userIds) {
					forClearCacheUserIds.add(userId);
				}
			}
			//清除缓存
			UserAppCache.removeUserAppCache();
			UserMenuCache.removeUserMenuAllCache();
			// Only the login-org cache is cleared per user; the other caches are cleared in full.
			UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
			UserHasPermDimObjCache.removeAllCache();
			FieldPermissionCache.removeAllCache();
			DataPermissionCache.removeAllCache();
			DataRuleCache.removeAllCache();
			CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
			//清除领域的领域涉及用户信息的缓存
			if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
				try {
					// A failure here is only logged; the rows are already deleted, so the method
					// still returns true.
					FormConfigFactory.cancelShowFormRights(new ArrayList<Long>(forClearCacheUserIds));
				}
				catch(Exception ex) {
					logger.error("[clearDynamicCache]清除领域缓存异常",ex);
				}
			}
			return true;
		}
		catch(Exception e)
		{
			// Any exception from the delete or the cache clearing is logged by message only and
			// reported as false.
			logger.error(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * 移除指定角色下的某些人员与机构的维度信息
	 * 
	 * @param  roleId 					角色ID
	 * @param dimType                                        维度类型
	 * @param unbundleInfo 	key为人员ID，value为组织ID列表
	 * @return 移除结果
	 */
	private boolean roleUnbundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {
		boolean result=false;
		try
		{
			// Turns user→orgs into org→users. For example, {7:[1,2], 8:[1]} becomes {1:[7,8],
			// 2:[7]}.
			Map<Long, List<Long>> unbundleInfoForOrg=new HashMap<>();
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet())
			{
				Long userId = entry.getKey();
				List<Long> orgIds = entry.getValue();
				for(Long orgId:orgIds)
				{
					unbundleInfoForOrg.computeIfAbsent(orgId, k-> new ArrayList<>()).add(userId);
				}
			}
			result=roleUnbundleOrgUser(roleId, dimType, unbundleInfoForOrg);
			return result;
		}
		catch(Exception e)
		{
			logger.error(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 *  移除指定人员下的机构与角色的维度信息
	 * 
	 * @param userId                                                人员ID
	 * @param dimType                                        维度类型
	 * @param unbundleInfo key为维度对象ID，value为角色ID列表
	 * @return 移除结果
	 * 目前实现：不处理业务角色
	 */
	private boolean userUnbundleRole(Long userId, String dimType, Map<Long, List<String>> unbundleInfo) {
		boolean result=true;
		Map<String, Map<Long, List<Long>>> roleUnbundleOrgUserMap=new HashMap<>();
		// Runs all per-role deletes in the transaction that TX.required joins or opens.
		try (TXHandle txHandle =TX.required()){
			try {
				for(Map.Entry<Long, List<String>> entry:unbundleInfo.entrySet())
				{
					Long dimObjId=entry.getKey();
					List<String> roleIds=entry.getValue();
					for(String roleId:roleIds)
					{
						roleUnbundleOrgUserMap.computeIfAbsent(roleId, k-> new HashMap<Long, List<Long>>())
	                      .computeIfAbsent(dimObjId, k -> new ArrayList<Long>()).add(userId);
					}
				}
				for(Map.Entry<String, Map<Long, List<Long>>> entry:roleUnbundleOrgUserMap.entrySet())
				{
					String roleId=entry.getKey();
					Map<Long, List<Long>> orgUserMap=entry.getValue();
					// Because of the short-circuit, once one role returns false the remaining
					// roles are skipped. A false return does not mark rollback; only an exception
					// thrown in this block does.
					result=result&&roleUnbundleOrgUser(roleId, dimType, orgUserMap);
				}
			} catch (Exception e) {
				txHandle.markRollback();
				logger.error(e.getLocalizedMessage());
				result= false;
			}
		}
		finally
		{
			//成功时缓存已在roleUnbundleOrgUser中清除
			if(!result)
			{
				//清除userId角色变更信息的相关缓存
				Set<Long> forClearCacheUserIds = new HashSet<Long>();
				// On failure some roles may already have been deleted, so caches are cleared here
				// as well. Every list in the map holds only userId, so this set is either that one
				// user or empty.
				for(Map.Entry<String, Map<Long, List<Long>>> entry:roleUnbundleOrgUserMap.entrySet())
				{
					Map<Long, List<Long>> orgUserMap = entry.getValue();
					for(Map.Entry<Long, List<Long>> subEntry:orgUserMap.entrySet()) {
						List<Long> userIds = subEntry.getValue();
						for(Long tempUserId:userIds) {
							forClearCacheUserIds.add(tempUserId);
						}
					}
				}
				//清除缓存
				UserAppCache.removeUserAppCache();
				UserMenuCache.removeUserMenuAllCache();
				UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
				UserHasPermDimObjCache.removeAllCache();
				FieldPermissionCache.removeAllCache();
				DataPermissionCache.removeAllCache();
				DataRuleCache.removeAllCache();
				CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
				//清除领域的领域涉及用户信息的缓存
				if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
					try {
						FormConfigFactory.cancelShowFormRights(new ArrayList<Long>(forClearCacheUserIds));
					}
					catch(Exception ex) {
						logger.error("[clearDynamicCache]清除领域缓存异常",ex);
					}
				}
			}
		}
		
		return result;
	}

	
	/**
	 * <pre>
	 * 把组织与人员的绑定信息保存到单据里
	 * 已经绑定的只更新是否包含下级组织
	 * </pre>
	 * 
	 * @param roleId 	角色的ID
	 * @param assignInfo      key为组织ID，value为人员信息（人员ID，可选的开始时间、结束时间）
	 * @param dimType 		维度类型
	 * @param dimObjInfo         维度与是否包含下级组织
	 * @return 绑定结果
	 */
	private boolean roleBundleOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo) {
		// Maps the DIM_ORG and DIM_BCM_MODEL aliases to entity names before querying and saving.
		// Other values pass through unchanged. A null dimType throws here, outside the try block.
		if(dimType.equals("DIM_ORG")){dimType="bos_org";}
		if(dimType.equals("DIM_BCM_MODEL")){dimType="bcm_model";}
		//判断角色id是否存在
		DynamicObject roleObj=BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
		// If the role does not exist, nothing is written.
		if(roleObj==null) return false;
		// A null map means every org gets includesuborg false.
		if(dimObjInfo==null) {
			dimObjInfo=new HashMap<Long, Boolean>();
		}
		
			try
			{
				//获取该角色已经存在的组织人员，去重后再绑定
				
				String selectedField=new StringBuilder().append("id")
						.append(",").append("org")
						.append(",").append("user")
						.append(",").append("dimtype")
						.append(",").append("source")
								.append(",").append("bizroleid")
								.append(",").append("includesuborg")
								.append(",").append("starttime")
								.append(",").append("endtime").toString();
				QFilter[] arrQf = {
						new QFilter("role", "=", roleId),
						new QFilter("dimtype","=",dimType)
				};
				
				// Loads the role's existing rows of this dimension type so the code can decide
				// between update and insert.
				DynamicObject[] arrDObj=BusinessDataServiceHelper.load("perm_userrole", selectedField, arrQf);
				
				List<DynamicObject> forInsertObjs = new ArrayList<>();
				List<DynamicObject> forUpdateObjs = new ArrayList<>();
				if(arrDObj!=null && arrDObj.length!=0) {	
					for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
					{
						//分配指定人员维度信息
						Long orgId=entry.getKey();
						Boolean includeSubOrg=dimObjInfo.get(orgId);
						if(includeSubOrg==null) includeSubOrg=false;
						
						List<Object[]> userInfos=entry.getValue();
						//组装数据包
						for(Object[] userInfo:userInfos)
						{
							//在arrDObj中查找，如存在，则进行更新，否则进行保存
							boolean ifFound=false;
							for(DynamicObject dObj:arrDObj)
							{
								Long tempOrgId=dObj.getLong("org.id");
								Long tempUserId=dObj.getLong("user.id");
								Date startTime=dObj.getDate("starttime");
								Date endTime=dObj.getDate("endtime");
								// A stored row matches when org and user are equal and either the
								// input holds only the user ID or it holds both times and they
								// equal the stored ones. For org 5, input {9} matches any row for
								// user 9; input {9, s, e} matches only a row whose times are
								// exactly s and e, otherwise a new row is inserted. Only the first
								// matching row is updated.
								if(tempOrgId.equals(orgId)&&tempUserId.equals(userInfo[0])
								&&(userInfo.length==1||(userInfo.length>2&&Objects.equals(startTime,userInfo[1])&&Objects.equals(endTime,userInfo[2]))))	{
									//更新包含下级组织字段
									dObj.set("includesuborg", includeSubOrg);
									forUpdateObjs.add(dObj);
									ifFound=true;
									break;
								}
							}
							if (!ifFound) {
								DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
								newDObj.set("org", orgId);
								newDObj.set("user", userInfo[0]);
								newDObj.set("role", roleId);
								newDObj.set("includesuborg", includeSubOrg);
								newDObj.set("dimtype", dimType);
								newDObj.set("source", "2");
								newDObj.set("bizroleid", (Long)0L);
								if(userInfo.length>1&&userInfo[1]!=null) {
									newDObj.set("starttime",userInfo[1]);
								}
								if(userInfo.length>2&&userInfo[2]!=null) {
									newDObj.set("endtime",userInfo[2]);
								}
								forInsertObjs.add(newDObj);
							}
						}
					}
				} else {
					for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
					{
						//分配指定人员维度信息
						Long orgId=entry.getKey();
						Boolean includeSubOrg=dimObjInfo.get(orgId);
						if(includeSubOrg==null) includeSubOrg=false;
						
						List<Object[]> userInfos=entry.getValue();
						//组装数据包
						for(Object[] userInfo:userInfos)
						{
							DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
							newDObj.set("org", orgId);
							newDObj.set("user", userInfo[0]);
							newDObj.set("role", roleId);
							newDObj.set("includesuborg", includeSubOrg);
							newDObj.set("dimtype", dimType);
							newDObj.set("source", "2");
							newDObj.set("bizroleid", (Long)0L);
							if(userInfo.length>2) {
								newDObj.set("starttime", userInfo[1]);
								newDObj.set("endtime", userInfo[2]);
							}
							forInsertObjs.add(newDObj);
						}
					}
				}
				
				// Inserts and updates are saved in two calls. If the second call throws, the first
				// stays saved and the method returns false.
				SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(forUpdateObjs.toArray(new DynamicObject[0]));
				
				
				//清除userId角色变更信息的相关缓存
				Set<Long> forClearCacheUserIds = new HashSet<Long>();
				for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet())
				{
					List<Object[]> userInfos=entry.getValue();
					for(Object[] userInfo:userInfos)
					{
						// The cast requires element 0 of each user entry to be a Long.
						forClearCacheUserIds.add((Long) userInfo[0]);
					}
				}
				//清除缓存
				UserAppCache.removeUserAppCache();
				UserMenuCache.removeUserMenuAllCache();
				UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
				UserHasPermDimObjCache.removeAllCache();
				FieldPermissionCache.removeAllCache();
				DataPermissionCache.removeAllCache();
				DataRuleCache.removeAllCache();
				CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
				//清除领域的领域涉及用户信息的缓存
				if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
					try {
						FormConfigFactory.cancelShowFormRights(new ArrayList<Long>(forClearCacheUserIds));
					}
					catch(Exception ex) {
						logger.error("[clearDynamicCache]清除领域缓存异常",ex);
					}
				}
			}
			catch(Exception e)
			{
				logger.error(e.getLocalizedMessage());
				return false;
			}
		return true;
	}

	
	/**
	 * 把组织与人员的绑定信息保存到单据里
	 * 
	 * @param roleId 	角色的ID
	 * @param dimType 		维度类型
	 * @param assignInfo	key为组织ID，value为人员ID列表
	 * @param dimObjInfo         维度与是否包含下级组织
	 * @return 绑定结果
	 */
	private boolean roleBundleOrgUser(String roleId, String dimType,  Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo) {
		HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<Long, List<Object[]>>();
		// An empty map returns false without loading the role. {5:[9,10]} becomes {5:[{9},{10}]}.
		// One-element entries match existing rows whatever their times, so such rows only get
		// includesuborg updated.
		if(assignInfo.isEmpty()) return false;
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet())
		{
			List<Object[]> newUserInfos=new ArrayList<>(8);
			Long orgId=entry.getKey();
			List<Long> userInfos=entry.getValue();
			for(Long userId:userInfos)
			{
				newUserInfos.add(new Object[] {userId});
			}
			newAssignInfo.put(orgId, newUserInfos);
		}
		return roleBundleOrgUser(roleId, newAssignInfo, dimType, dimObjInfo);
	}

	/**
	 * 把人员与组织的绑定信息保存到单据里
	 * 
	 * @param roleId 	角色的ID
	 * @param dimType 		维度类型
	 * @param assignInfo	key为人员ID，value为组织ID列表
	 * @param orgInfo         组织与是否包含下级组织
	 * @return 绑定结果
	 */
	private boolean roleBundleUserOrg(String roleId, String dimType,  Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> orgInfo) {
		HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<Long, List<Object[]>>();
		// An empty map returns false. Each org ID becomes a one-element array, so no time window
		// is passed on.
		if(assignInfo.isEmpty()) return false;
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet())
		{
			List<Object[]> newOrgInfos=new ArrayList<>(8);
			Long userId=entry.getKey();
			List<Long> orgIds=entry.getValue();
			for(Long orgId:orgIds)
			{
				newOrgInfos.add(new Object[] {orgId});
			}
			newAssignInfo.put(userId, newOrgInfos);
		}
		return roleBundleUserOrg(roleId, newAssignInfo, dimType, orgInfo);
	}

}
