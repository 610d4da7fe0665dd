/*
 * Caches, per user id, the list of business application ids that user may access, stored as a JSON
 * string under the user-app cache type. getCache reads the entry, and on a miss it calls
 * loadIntoCache to build the list from admin, super-user, user-space and permission data. It then
 * writes the list back with either the default expiry or the remaining expiry the loader returned.
 * An empty list is stored as the DATA_HASLOADED marker, so a user with no apps is not reloaded on
 * every call. The removeCache overloads drop entries for one user, several users or all users, and
 * the next read recomputes them.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;

public class UserAppCache {

	public static final String SYS_CLOUD_ID = "83bfebc800000bac";// 云
	public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";// 基础服务
	public static final String CONFIGURATIONTOOL_BIZAPPID = "18XR3MJ0W0ET";//配置工具
	public static final String BASEDATA_BIZAPPID = "0efa1992000000ac";//基础资料
	public static final String SYSTEMMANAGEMENT_BIZAPPID = "18XSXYEL8//U";//系统管理
	/**
	 * Stored in place of JSON when the list is null or empty, and getCache turns it back into a
	 * new empty list.
	 */
	public static final String DATA_HASLOADED = "DATA_LOADED";
	
	public static void putCache(Long userId, List<String> appIdList) {
        putCache(userId, appIdList, CacheMrg.getExpireTime());
    }

	public static void putCache(Long userId, List<String> appIdList, int remainExpireTime) {
		CacheMrg.putCache(CacheMrg.getType4UserApp(), String.valueOf(userId),
				CollectionUtils.isEmpty(appIdList)?DATA_HASLOADED:SerializationUtils.toJsonString(appIdList), remainExpireTime);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getCache(Long pUserID) {
		String userBizAppsJson = CacheMrg.getCache(CacheMrg.getType4UserApp(), String.valueOf(pUserID));
		// This marker check has to come before the emptiness test, or a user already loaded with
		// no apps would trigger a full reload each time.
		if (DATA_HASLOADED.equals(userBizAppsJson)) {
			return new ArrayList<>();
		}
		if (StringUtils.isEmpty(userBizAppsJson)) {
			Object[] results = loadIntoCache(pUserID);
			List<String> resultList = (List<String>) results[0];
			Integer remainExpireTime =(Integer)results[1];
			// A null second element means the loader found no remaining expiry, so the default
			// expiry from CacheMrg applies.
			if (remainExpireTime == null) {
				putCache(pUserID, resultList);
			} else {
				putCache(pUserID, resultList, remainExpireTime);
			}
			return resultList;
		} else {
			return (List<String>) SerializationUtils.fromJsonString(userBizAppsJson, List.class);
		}
	}

	public static void removeCache(Long userId) {
		CacheMrg.clearCache(CacheMrg.getType4UserApp(), String.valueOf(userId));		
	}

	public static void removeUserAppCache() {
		CacheMrg.clearCache(CacheMrg.getType4UserApp());
	}
	
	public static void removeCache(Long[] arrUserIds) {
		if (arrUserIds == null || arrUserIds.length == 0) {
			return;
		}
		String[] strUserId = new String[arrUserIds.length];
		for (int i = 0; i < arrUserIds.length; ++i) {
			strUserId[i] = String.valueOf(arrUserIds[i]);
		}
		CacheMrg.clearCache(CacheMrg.getType4UserApp(), strUserId);		
	}
	
	public static void removeCache(List<Long> userIds) {
		// userIds must not be null, because toArray would throw. An empty list ends in the array
		// overload's early return, so nothing is cleared.
		Long[] arrUserIds = userIds.toArray(new Long[] {});
		removeCache(arrUserIds);		
	}
	
	/**
	 * 获取当前用户拥有权限的业务应用的内码列表
	 * 
	 * @param pUserID
	 *            用户id
	 * @return 业务应用内码列表及缓存剩余过期时间（无则为null）
	 */
	public static Object[] loadIntoCache(Long pUserID) {
		List<String> bizAppIdList = new ArrayList<String>();
		Set<String> bizAppIdSet = new HashSet<String>();

		// pUserID must not be null, because equals is called on it before anything else.
		if (pUserID.equals(10L)) {// 系统用户返回基础服务应用
			bizAppIdList.add(BASESERVICE_BIZAPPID);
			return new Object[] { bizAppIdList, null };
		}
		String adminType_superAdmin = "10";
		// Admin app ids always go into the set. For admins of type "10" they also go straight into
		// the list, and when admin business operations are not allowed, only those ids are
		// returned, with no expiry.
		if (PermissionServiceHelper.isAdminUser(pUserID)) {
			List<String> adminHasPermAppIds = AdminPermCache.getHasPermAppIds(pUserID);
			bizAppIdSet.addAll(adminHasPermAppIds);
			if (PermissionServiceHelper.isAdminUser(pUserID.longValue(), adminType_superAdmin)) {
				bizAppIdList.addAll(adminHasPermAppIds);
				if (!AdminUtil.isAllowAdminBizOperate()) {
					return new Object[] { bizAppIdList, null };
				}
			}
		}

		// 超级用户返回全部业务应用
		if (SuperUserCache.isSuperUser(pUserID)) {
			List<String> allBizAppIdSet = BizAppServiceHelp.getSysAppsId();
			bizAppIdSet.addAll(allBizAppIdSet);
			// The set merges any admin ids with all system app ids, so each id appears once in the
			// result.
			bizAppIdList.addAll(bizAppIdSet);
			return new Object[] { bizAppIdList, null };
		}
		
		// 获取用户空间视图配置的应用
		List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
		bizAppIdSet.addAll(allUserAppIds);

		Map<String, Map<String, Set<String>>> curUserHasPermInfoMap = null;

		curUserHasPermInfoMap = UserAppPermService.getAppPermWithOutOrg(pUserID);

		// A value of 0 means no remaining expiry. For example, 300 is returned and passed to
		// putCache(userId, list, 300), while 0 becomes null and the default expiry is used.
		int remainExpireTime = UserAppPermService.getAppCacheExp(pUserID);
		
		if (curUserHasPermInfoMap != null && curUserHasPermInfoMap.size() > 0) {
			Set<String> userBizApps = curUserHasPermInfoMap.keySet();
			bizAppIdSet.addAll(userBizApps);
		}
		// The list order follows HashSet iteration, not the order in which sources were added.
		bizAppIdList.addAll(bizAppIdSet);
		if (remainExpireTime == 0) {
			return new Object[] { bizAppIdList, null };
		}
		return new Object[] { bizAppIdList, remainExpireTime };
	}
	
	/**
	 * 清除用户空间视图配置数据
	 * @param userId 用户id
	 */
	public static void removeUserAppConfig(Long userId) {
		// Clears only the stored "appPersonalList" user setting. The user-app cache entry stays
		// until removeCache is called.
		UserConfigServiceHelper.clearSetting(userId, "appPersonalList");
	}
}
