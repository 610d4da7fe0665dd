/*
 * Keeps license lookups in keyed caches reached through LicenseCacheMrg. When a lookup finds its
 * cache empty, it fills the cache from the database or from the license configuration. Group
 * records, app/business-object to group mappings, user-to-group sets, per-group total counts,
 * expiry dates and authorized apps each live under their own cache type. Rebuilds started from a
 * lookup run under a named distributed lock, with a second emptiness check inside the lock, so
 * concurrent callers load once. Small getters and setters store single values such as upload
 * progress, product instance, the control flag and the deployment mode.
 */
package kd.bos.license.service.cache;

import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.config.AppBizObjGroupCollection;
import kd.bos.license.config.AppBizObjGroupInfo;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Every member is static and there is no instance state; all shared state lives in the caches
 * behind LicenseCacheMrg.
 */
public class LicenseCache {
	
	/** The logger. */
	private static Log logger = LogFactory.getLog(LicenseCache.class);
	
	/** The Constant LIC_GROUP. */
	public static final String LIC_GROUP = "lic_group";
	
	/** The Constant LIC_CTRL_GROUP. */
	public static final String LIC_CTRL_GROUP = "lic_licensegroupctrl";
	
	/** The user lic group. */
	public static final String USER_LIC_GROUP = "lic_userlicensegroup";
	
	/** The ISV prod */
	public static final String LIC_ISV_PROD = "lic_isvprod";
	/**
	 * 获取所有参数分组.
	 *
	 * @return the all group
	 */
	public static List<Map<String, Object>> getAllGroup(){

		List<Map<String, Object>> allGroup = new ArrayList<>();
		
		// This cache type is keyed by group number, and each value is the JSON of an
		// id/number/name map. getGroupByID uses a separate type keyed by id that also carries the
		// group type.
		String type = LicenseCacheMrg.getType4Group();
		
		Map<String, String> allGroupMap = LicenseCacheMrg.getCache(type);
		
		//如果cache是空
		if(null == allGroupMap || allGroupMap.size() <= 0) {
			// Loading with a null filter reads every group. Each group is added to the result and
			// cached one by one, so the next call takes the else branch.
			DynamicObject[] groups = BusinessDataServiceHelper.load(LIC_GROUP, "id, number, name", null);
			Map<String, Object> groupMap = null;
			String groupStr = null;
			for (DynamicObject group : groups) {
				groupMap = new HashMap<>();
				groupMap.put("id", group.getPkValue());
				groupMap.put("number", group.getString("number"));
				groupMap.put("name", group.getString("name"));
				//加入groupMap
				allGroup.add(groupMap);
				
				//将单个加入cache
				groupStr = SerializationUtils.toJsonString(groupMap);
				LicenseCacheMrg.putCache(type, group.getString("number"), groupStr);
			}
		} else {
			Map<String, Object> groupMap = null;
			// Values are deserialized in the cache map's iteration order, so the list order does
			// not follow the database.
			for (String value : allGroupMap.values()) {
				groupMap = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
				allGroup.add(groupMap);
			}
		}
		
		return allGroup;
	}

	/**
	 * 获取分组ID（取第一个分组）.
	 *
	 * @param bizAppID the biz app ID
	 * @param bizObjID the biz obj ID
	 * @return the group ID
	 */
	@Deprecated 
	public static Long getGroupID(String bizAppID, String bizObjID) {
		// When several groups are configured, this returns whichever id the set yields first. It
		// returns 0 when none is configured, so callers must treat 0 as meaning no group.
		Set<Long> groups = getGroups(bizAppID, bizObjID);
		
		if (groups == null || groups.isEmpty()) {
			return 0L;
		}
		
		return new ArrayList<Long>(groups).get(0);
	}
	
	/**
	 * 获取分组ID集合.
	 * 注意可能返回空的集合：未配置appid和bizobjid对应的分组模式时，返回空的集合
	 *
	 * @param bizAppID the biz app ID
	 * @param bizObjID the biz obj ID
	 * @return the groups
	 */
	public static Set<Long> getGroups(String bizAppID, String bizObjID){
		// The key is the plain concatenation of both ids, e.g. app "A1" and object "B2" give
		// "A1B2". This matches the keys built in updateLicCtrlListCache.
		String key = bizAppID + bizObjID;
		String type = LicenseCacheMrg.getType4CtrlGroup();
		Map<String, String> ctrlGroupCache = LicenseCacheMrg.getCache(type);
		if (ctrlGroupCache == null || ctrlGroupCache.size() == 0) {
			// An empty control cache is rebuilt before the lookup; reloadCtrlGroup also rewrites
			// the persisted control rows.
			reloadCtrlGroup();
		}
		String productVersion = LicenseServiceHelper.getProductVersion();
		boolean isV3License = "2.0".equals(productVersion) || "3.0".equals(productVersion);
		String groupIdStr = LicenseCacheMrg.getCache(type, key);
		// For product versions 2.0 and 3.0, a key missing from the regular cache falls back to the
		// V4 control cache. This happens only when the app has no entry in the app-to-group
		// configuration.
		if (isV3License && StringUtils.isEmpty(groupIdStr)) {
			String appGroupStr = checkAppInLicenseCtrl(bizAppID);
			if (StringUtils.isBlank(appGroupStr)) {
				groupIdStr = LicenseCacheMrg.getCache(LicenseCacheMrg.getV4Type4CtrlGroup(), key);
			}  
		}
		if (StringUtils.isEmpty(groupIdStr)) {
			logger.info("key : " + key + " group cache is null");
			return new HashSet<>(0);
		}
		
		Set<Long> result = new HashSet<>(2);
		// The cached value is a semicolon-joined list, e.g. "101;205" yields {101, 205}; each part
		// is parsed with Long.parseLong.
		String[] groupIds = groupIdStr.split(";");
		
		for (String groupId : groupIds) {
			result.add(Long.parseLong(groupId));
		}
		
		return result;
	}
	
	/**
	 * 更新分组控制数据
	 */
	public static void reloadCtrlGroup() {
		LicenseConfig licenseConfig = LicenseConfigHelper.getLicenseConfig();
		
		Set<String> allLicCtrlSet = new HashSet<>(16);
		//licenseconf
		AppBizObjGroupCollection appBizObjGroupCollection = licenseConfig.getAppBizObjGroupCol();
		// The regular collection is processed first, so its triples enter allLicCtrlSet before the
		// V4 pass; V4 entries with the same app, object and group are then left out of the row
		// list.
		List<DynamicObject> groupCtrlList =  updateLicCtrlListCache(appBizObjGroupCollection, allLicCtrlSet, false);
		//v4
		AppBizObjGroupCollection appBizObjGroupColV4 = licenseConfig.getAppBizObjGroupColV4();
		if (!CollectionUtils.isEmpty(appBizObjGroupColV4)) {
			// Only the row list returned by the regular pass is saved; this V4 call contributes
			// its cache updates.
			updateLicCtrlListCache(appBizObjGroupColV4, allLicCtrlSet, true);
		}
		// Deleting every control row (null filter) and saving the new ones happen inside one
		// required transaction. On failure the error is logged and the transaction is marked for
		// rollback, not rethrown. An empty list skips both the delete and the save.
		try (TXHandle tx = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(groupCtrlList)) {
					DeleteServiceHelper.delete(LIC_CTRL_GROUP, null);
					SaveServiceHelper.save(groupCtrlList.toArray(new DynamicObject[0]));
				}
			} catch (Exception ex) {
				logger.error("保存许可分组到数据库异常", ex);
				tx.markRollback();
			}
		}
	}
	
	/**
	 * One pass builds two maps: configMap from app+object key to its group ids, and infoMap from
	 * app id to every group id that app uses. Each app/object/group triple not yet in the shared
	 * allLicCtrlSet also yields one new control object.
	 */
	private static List<DynamicObject> updateLicCtrlListCache(
			AppBizObjGroupCollection appBizObjGroupCollection, Set<String> allLicCtrlSet, boolean isV4LicCtrl) {
		List<DynamicObject> groupCtrlList = new ArrayList<>(appBizObjGroupCollection.size());
		
		Map<String, Set<String>> infoMap = new HashMap<>(16);
		Map<String, Set<String>> configMap = new HashMap<>(16);
		for (Object o : appBizObjGroupCollection) {
			AppBizObjGroupInfo appBizObjGroupInfo = (AppBizObjGroupInfo) o;
			
			String appId = appBizObjGroupInfo.getAppID();
			String bizObjId = appBizObjGroupInfo.getBizObjID();
			String groupId = appBizObjGroupInfo.getGroupID();
			//解决配置一个控制参数分组配置到多个分组上的问题
			Set<String> strings1 = configMap.computeIfAbsent(appId+bizObjId, key -> new HashSet<>(1));
			strings1.add(groupId);
			//将appid-license映射
			Set<String> strings2 = infoMap.computeIfAbsent(appId, key -> new HashSet<>(1));
			strings2.add(groupId);
			//比对之前是否已经存在
			String licCtrl = String.join("", appId, bizObjId, groupId);
			if (allLicCtrlSet.contains(licCtrl)) {
				continue;
			}
			allLicCtrlSet.add(licCtrl);
			//构建Dynamicobject数据到groupCtrlList
			DynamicObject groupCtrl = BusinessDataServiceHelper.newDynamicObject(LicenseCache.LIC_CTRL_GROUP);
			groupCtrl.set("bizapp", appId);
			groupCtrl.set("bizobject", bizObjId);
			groupCtrl.set("group", groupId);
			
			groupCtrlList.add(groupCtrl);
		}
		// The cache type and the config type are both chosen by the V4 flag, so the two
		// collections keep their entries apart.
		String type = isV4LicCtrl ? LicenseCacheMrg.getV4Type4CtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
		Map<String, String> config = generateCacheDataByCtrlMap(configMap);
		// Clearing and then putting replaces the whole type, but only when there is data; an empty
		// collection leaves the previous entries in place.
		if (!CollectionUtils.isEmpty(config)) {
			LicenseCacheMrg.clearCache(type);
			LicenseCacheMrg.putCache(type, config);
		}
		String licenseGroupConfig = 
				isV4LicCtrl ? LicenseCacheMrg.getV4Type4LicenseGroupConfig() :
					LicenseCacheMrg.getType4LicenseGroupConfig();
		Map<String, String> info = generateCacheDataByCtrlMap(infoMap);
		if (!CollectionUtils.isEmpty(info)) {
			LicenseCacheMrg.clearCache(licenseGroupConfig);
			LicenseCacheMrg.putCache(licenseGroupConfig, info);
		}
		return groupCtrlList;
	}
	
	/**
	 * Joins each value set with ";", producing the strings that getGroups splits again; the order
	 * within a string is the set's iteration order.
	 */
	private static Map<String, String> generateCacheDataByCtrlMap(Map<String, Set<String>> licenseCtrlMap) {
		Map<String, String> result = new HashMap<>(licenseCtrlMap.size());
		for (Map.Entry<String, Set<String>> entry : licenseCtrlMap.entrySet()) {
			String groupIdStr = String.join(";", entry.getValue());
			result.put(entry.getKey(), groupIdStr);
		}
		return result;
	}
	
	/** 
	 * 校验应用是否存在许可控制分组
	 *
	 * @param appId the app id
	 * @return 应用对应的控制分组，不存在时为空
	 */
	public static String checkAppInLicenseCtrl(String appId) {
		// Double-checked locking: the config is read again under the "AppInLicenseCtrl"
		// distributed lock. Only a config still empty there triggers reloadCtrlGroup, so
		// concurrent callers rebuild it once.
		Map<String, String> map = getAPPLicenseConfig();
		if (CollectionUtils.isEmpty(map)) {
			DLock dl = DLock.create("AppInLicenseCtrl");
			dl.lock();
			try {
				map = getAPPLicenseConfig();
				if (CollectionUtils.isEmpty(map)) {
					reloadCtrlGroup();
					map = getAPPLicenseConfig();
				}
			} finally {
				dl.unlock();
			}
		}
		// The value is the ";"-joined group ids collected in infoMap for this app; null means the
		// app has no control groups.
		return map.get(appId);
	}

	private static Map<String, String> getAPPLicenseConfig() {
		// Reads the regular app-to-group config. It falls back to the V4 config only for product
		// versions 2.0 and 3.0, and only when the regular config is empty. The version here comes
		// from getProductInfo, whereas getGroups uses getProductVersion.
		String licenseGroupConfig = LicenseCacheMrg.getType4LicenseGroupConfig();
		Map<String, String> map = LicenseCacheMrg.getCache(licenseGroupConfig);
		String productVersion = (String) LicenseServiceHelper.getProductInfo().get("productversion");
		boolean isV3License = "2.0".equals(productVersion) || "3.0".equals(productVersion);
		if (isV3License && CollectionUtils.isEmpty(map)) {
			map = LicenseCacheMrg.getCache(LicenseCacheMrg.getV4Type4LicenseGroupConfig());
		}
		return map;
	}
	
	/**
	 * 根据分组ID获取分组.
	 *
	 * @param groupID the group ID
	 * @return the group by ID
	 */
	public static DynamicObject getGroupByID(Long groupID) {
		DynamicObject group = null;
		
		//从cache中查询
		String type = LicenseCacheMrg.getType4GroupByID();
		// Entries here are keyed by group id, and each JSON map includes the type field.
		String groupCache = LicenseCacheMrg.getCache(type, groupID.toString());
		
		//cache未加载时，从数据库加载全部分组
		if (!LicenseCacheMrg.isLoaded(groupCache)) {
			Map<String, String> groupIDCache = LicenseCacheMrg.getCache(type);
			if (groupIDCache == null || groupIDCache.size() == 0) {
				DLock dl = DLock.create("GroupByID");
				dl.lock();
				try {
					groupIDCache = LicenseCacheMrg.getCache(type);
					if (groupIDCache == null || groupIDCache.size() == 0) {
						DynamicObject[] groups = BusinessDataServiceHelper.load(LIC_GROUP, "id, number, name, type", null);
						groupIDCache = new HashMap<>(groups.length);
						Map<String, Object> groupMap = null;
						String groupStr = null;
						for (DynamicObject groupDO : groups) {
							//将group封装
							groupMap = new HashMap<>();
							groupMap.put("id", groupDO.getPkValue());
							groupMap.put("number", groupDO.getString("number"));
							groupMap.put("name", groupDO.getString("name"));
							groupMap.put("type", groupDO.getString("type"));
							
							//将单个加入cache
							groupStr = SerializationUtils.toJsonString(groupMap);
							LicenseCacheMrg.putCache(type, groupDO.getString("id"), groupStr);
							// The local copy lets the lookup below see freshly loaded groups
							// without another cache read.
							groupIDCache.put(groupDO.getString("id"), groupStr);
						}
					}
				} finally {
					dl.unlock();
				}
			}
			
			// When the type was already non-empty, this reads from the map fetched above, so an id
			// missing from that map stays unresolved at this point.
			groupCache = groupIDCache.get(groupID.toString());
		}
		// Only values that pass both isLoaded and isData are turned into a new lic_group object
		// with id, number, name and type.
		if (LicenseCacheMrg.isLoaded(groupCache) && LicenseCacheMrg.isData(groupCache)) {
			Map<String, Object> groupInfoMap = SerializationUtils.fromJsonString(groupCache, Map.class);
			group = BusinessDataServiceHelper.newDynamicObject(LicenseCache.LIC_GROUP);
			group.set("id", groupInfoMap.get("id"));
			group.set("number", groupInfoMap.get("number"));
			group.set("name", groupInfoMap.get("name"));
			group.set("type", groupInfoMap.get("type"));
		}
		
		// An id not resolved from the cache is queried directly. The result is returned but not
		// cached, and null comes back, with an info log, when no row matches.
		if (group == null) {
			group = QueryServiceHelper.queryOne(LicenseCache.LIC_GROUP , "id, number, name, type",
                    new QFilter[] { new QFilter("id", "=", groupID) });
			if(group == null) {
				logger.info("不存在ID 为 " + groupID + " 的许可分组");
			}
		}
		
		return group;
	}
	
	/**
	 * Gets the user license groups.
	 *
	 * @param userID the user ID
	 * @return the current user license groups
	 */
	public static Set<String> getUserLicenseGroups(Long userID){
		Set<String> userLicenseGroups = null;
		String type = LicenseCacheMrg.getType4UserLicenseGroups();
		String userGroupsCacheStr = LicenseCacheMrg.getCache(type, userID.toString());
		logger.info("LicenseCache.getUserLicenseGroups -- GroupCacheuserID : " + userGroupsCacheStr + " -- userID : " + userID);
		// Same double-checked pattern as getGroupByID, under the "UserLicenseGroups" lock. Here
		// the rebuild first downloads and updates licensed users, then reloads the caches.
		if (!LicenseCacheMrg.isLoaded(userGroupsCacheStr)) {
			Map<String, String> userGroupsCache = LicenseCacheMrg.getCache(type);
			if (userGroupsCache == null || userGroupsCache.size() == 0) {
				DLock dl = DLock.create("UserLicenseGroups");
				dl.lock();
				try {
					userGroupsCache = LicenseCacheMrg.getCache(type);
					if (userGroupsCache == null || userGroupsCache.size() == 0) {
						//下载并更新许可用户
						UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
		    			boolean updateLicenseResult = false;
		    			try {
		    				// An exception from the download is logged and treated as a false
		    				// result. A false result raises a KDException, and the lock is still
		    				// released in finally.
		    				updateLicenseResult = updateLicGroupUser.downloadAndUpdateLicUser(false);
		    			} catch (Exception e) {
		    				logger.error("更新许可异常", e);
		    			}
		    			if (!updateLicenseResult) {
		    				logger.error("更新许可异常");
		    				throw new KDException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business", new Object[0]));
		    			}
		    			reLoadLicenseCache();
						userGroupsCache = LicenseCacheMrg.getCache(type);
					}
				} finally {
					dl.unlock();	
				}
			}
			// The entry comes from the map read above; a user with no synchronized group row has
			// no entry.
			userGroupsCacheStr = userGroupsCache.get(userID.toString());
		}
		// Returns null rather than an empty set when there is no usable entry; otherwise the JSON
		// array is read back as a set of group id strings.
		if (LicenseCacheMrg.isLoaded(userGroupsCacheStr) && LicenseCacheMrg.isData(userGroupsCacheStr)) {
			userLicenseGroups = (Set<String>) SerializationUtils.fromJsonString(userGroupsCacheStr, Set.class);
		}
		return userLicenseGroups;
	}
	
	/**
	 * 更新user和group的关系.
	 */
	public static void reLoadLicenseCache() {
		//User key
		Map<String, String> userLicenseGroups;
	   	String type = LicenseCacheMrg.getType4UserLicenseGroups();
	   	boolean hasPut = false;
	   		
	   	// Only rows with sync status "1" are read; each user id collects the set of its group ids.
	   	String sql = "SELECT FUSERID, FGROUPID FROM T_LIC_USERLICENSEGROUP where fsyncstatus = '1' ";
	   	Map<String, Set<String>> userLicGroupMap = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, Set<String>> >(){

			@Override
			public Map<String, Set<String>>  handle(ResultSet rs) throws Exception {
				Map<String, Set<String>> map = new HashMap<>(1024);
				while(rs.next()) {
					String userId = rs.getString("FUSERID");
					String groupId = rs.getString("FGROUPID");
					map.computeIfAbsent(userId, key -> new HashSet<>()).add(groupId);
				}
				
				return map;
			}	
		});
	   	//User values
	   	Set<String> userGroups = null;	
		String groupStr = null;
	   	//clear cache
		LicenseCacheMrg.clearCache(type);
		userLicenseGroups = new HashMap<>(userLicGroupMap.size());
	   	for (Map.Entry<String, Set<String>> entry : userLicGroupMap.entrySet()) {
	   		String userId = entry.getKey();
	   		userGroups = entry.getValue();
	   		//把值封装为批量插入
			groupStr = SerializationUtils.toJsonString(userGroups);
			userLicenseGroups.put(userId, groupStr);
			hasPut = true;
			//达到阀值，放到分布式缓存
			if (userLicenseGroups.size() >= 250000) {
				LicenseCacheMrg.putCache(type, userLicenseGroups);
				userLicenseGroups.clear();
			}
		}
	   	//判断剩余的数据进行放缓存
	   	if (!userLicenseGroups.isEmpty()) {
	   		LicenseCacheMrg.putCache(type, userLicenseGroups);
	   	}
	   	// With no synchronized rows, a single DATA_LOADED entry makes the type non-empty, so
	   	// getUserLicenseGroups does not rebuild on every call.
	   	if (!hasPut) {
			userLicenseGroups.put("DATA_LOADED","DATA_LOADED");
			LicenseCacheMrg.putCache(type, userLicenseGroups);
	   	}
	    //根据许可明细更新各许可分组的总数缓存
	   	DynamicObject[] load = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.group,lic_licensedetail.totalcount",null);
	   	String licenseDetailType = LicenseCacheMrg.getType4LicenseDetail();
		Map<String, String> licenseDetail = new HashMap<>(16);
		// With no licenses the method returns before clearing, so the previous totals stay cached.
		if(load == null || load.length == 0){
			return;
		}
	   	hasPut = false;
	   	for (DynamicObject licenseObj : load) {
	   		DynamicObjectCollection detail = licenseObj.getDynamicObjectCollection("lic_licensedetail");
	   		for (DynamicObject detailGroup : detail) {
	   			// Keyed by group id; when one group appears in several licenses, the last detail
	   			// read wins.
	   			licenseDetail.put(detailGroup.getDynamicObject("group").getPkValue().toString(), 
	   									detailGroup.getString("totalcount"));
	   			hasPut = true;
			}
	   	}
	   	if (!hasPut) {
	   		licenseDetail.put("DATA_LOADED", "DATA_LOADED");
	   	}
	   	LicenseCacheMrg.clearCache(licenseDetailType);
	   	LicenseCacheMrg.putCache(licenseDetailType, licenseDetail);
	}

	/**
	 * Gets the upload reg user process.
	 *
	 * @return the current progress
	 */
	public static String getUploadRegUserProgress() {
		String uploadRegUserProgress = null;
		
		// One fixed key holds the progress value; updateUploadRegUserProgress writes to the same
		// key.
		String key = "uploadRegUserProgress";
		String type = LicenseCacheMrg.getType4UploadRegUserProgress();
		
		uploadRegUserProgress = LicenseCacheMrg.getCache(type, key);
		return uploadRegUserProgress;
	}
	
	/**
	 * Update upload reg user process.
	 *
	 * @param uploadRegUserProgress the upload reg user progress
	 */
	public static void updateUploadRegUserProgress(String uploadRegUserProgress){
		String key = "uploadRegUserProgress";
		String type = LicenseCacheMrg.getType4UploadRegUserProgress();
		
		LicenseCacheMrg.putCache(type, key, uploadRegUserProgress);
	}
	
	/**
	 * 是否做控制.
	 *
	 * @return true, if is ctrl
	 */
	public static boolean isCtrlAmount() {
		boolean isCtrlAmount = false;
		
		//从Cache中获取系统参数的价值
		String type4IsCtrlAmount = LicenseCacheMrg.getType4IsCtrlAmount();
		
		String isCtrlAmountType = LicenseCacheMrg.getCache(type4IsCtrlAmount, "isCtrlAmount");
		
		// "1" turns control on. "2" turns it on only until the stored temtime in epoch
		// milliseconds: a temtime one minute ahead gives true, one minute ago gives false. Any
		// other value, including none, leaves control off.
		if ("1".equals(isCtrlAmountType)) {
			isCtrlAmount = true;
		} else if ("2".equals(isCtrlAmountType)) {
			String temtime = LicenseCacheMrg.getCache(type4IsCtrlAmount, "temtime");
			if (StringUtils.isBlank(temtime)) {
				return false;
			}
			Date needUploadTime = new Date(Long.parseLong(temtime));
			Date now = new Date();
			if(needUploadTime.after(now)) {
				isCtrlAmount = true;
			}
		}
		
		if (isCtrlAmount) {
			logger.info("LicenseCache.isCtrlAmount is true");
		}
		
		return isCtrlAmount;
	}
	
	/**
	 * Update product instance.
	 *
	 * @param productInstance the product instance
	 */
	public static void updateProductInstance(String productInstance) {
		// Same fixed key as getProductInstance reads, so the last update wins.
		String key = "productInstance";
		
		String type = LicenseCacheMrg.getType4ProductInstance();
		
		LicenseCacheMrg.putCache(type, key, productInstance);
	}
	
	
	/**
	 * Gets the product instance.
	 *
	 * @return the current product instance
	 */
	public static String getProductInstance() {
		String productInstance = null;
		String key = "productInstance";
		
		String type = LicenseCacheMrg.getType4ProductInstance();
		
		productInstance = LicenseCacheMrg.getCache(type, key);
		return productInstance;
	}

	/**
	 * 获取所有第三方模块信息
	 */
	public static List<ISVProdInfo> getAllISVProd() {

		// Reads the database on every call; it does not consult the local cache that
		// updateAllISVProd fills.
		String selectFeild = "prodnumber, prodname, isvnumber, isvname, version";

		DynamicObjectCollection isvProds = QueryServiceHelper.query(LIC_ISV_PROD, selectFeild, null);

		if (isvProds == null || isvProds.isEmpty()) {
			return new ArrayList<>(0);
		}

		List<ISVProdInfo> allISVProd = new ArrayList<>(isvProds.size());

		ISVProdInfo isvPordInfo = null;
		for (DynamicObject isvPord : isvProds) {
			isvPordInfo = new ISVProdInfo();

			isvPordInfo.setProdNumber(isvPord.getString("prodnumber"));
			isvPordInfo.setProdName(isvPord.getString("prodname"));
			isvPordInfo.setIsvNumber(isvPord.getString("isvnumber"));
			isvPordInfo.setIsvName(isvPord.getString("isvname"));
			isvPordInfo.setVersion(isvPord.getString("version"));

			// Rows whose isvnumber equals the fixed literal are mapped but not added, so only
			// other vendors' products are returned.
			if(!"kingdee".equals(isvPord.getString("isvnumber"))) {
				allISVProd.add(isvPordInfo);
			}
		}
		logger.info("ALL_ISV_PROD -- " + allISVProd);

		return allISVProd;
	}
	
	/**
	 * 更新第三方模块信息（本机版）
	 * @param allISVProd
	 */
	public static void updateAllISVProd(List<ISVProdInfo> allISVProd) {
		
		// Puts the list into a local in-memory cache created per account id under the name
		// "license", with a timeout of 3600 and a max memory size of 300. Each call overwrites the
		// same key.
		CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(3600);
        info.setMaxMemSize(300);
        LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
        		RequestContext.get().getAccountId(), "license", info);
        localCache.put("ALL_ISV_PROD", allISVProd);
		
	}

	/**
	 * 获取部署方式
	 */
	public static int getModelType() {

		// "1", "2" and "3" map to the same ints; anything else, including a missing entry, yields
		// 0.
		int modelType = 0;
		String type4ModeType = LicenseCacheMrg.getType4ModeType();
		
		String modeTypeStr = LicenseCacheMrg.getCache(type4ModeType, "ModeType");
		if ("1".equals(modeTypeStr)) {
			modelType = 1;
		} else if ("2".equals(modeTypeStr)) {
			modelType = 2;
		} else if ("3".equals(modeTypeStr)) {
			modelType = 3;
		}
		
		return modelType;
	}

	/**
	 * 清空当前租户对应的缓存
	 */
	public static void clearCache4AvailableApp() {

		LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4AvailableApp());
		
	}

	/**
	 * 清空许可分组缓存
	 */
	public static void clearCache4Group() {
		// Clears only the id-keyed cache used by getGroupByID; the number-keyed cache of
		// getAllGroup is not touched.
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4GroupByID());
	}

	/**
	 * 获取已授权的应用
	 * @return
	 */
	public static Set<String> getLicenseModules() {
		String type4LicenseModules = LicenseCacheMrg.getType4LicenseModules();
		// The type name also serves as the key, so the whole module set is stored as one JSON
		// entry.
		String cacheStr = LicenseCacheMrg.getCache(type4LicenseModules, type4LicenseModules);
		Set<String> licenseModules;
		// A blank entry, or one that fails to parse below, triggers reloadLicenseModules, which
		// also rewrites the cache.
		if (StringUtils.isBlank(cacheStr)) {
			licenseModules = reloadLicenseModules();
			return licenseModules;
		}
		try {
			licenseModules = (Set<String>) SerializationUtils.fromJsonString(cacheStr, Set.class);
		} catch (Exception e) {
			logger.error("LicenseCache.getLicenseModules() parse error", e);
			licenseModules = reloadLicenseModules();
		}
		return licenseModules;
	}

	public static Set<String> reloadLicenseModules() {
		// Collects every distinct app id in the group-apps table, with no filter, and stores the
		// set as one JSON value for getLicenseModules.
		String sql = "SELECT FBIZAPPID FROM T_LIC_LICENSEGROUPAPPS ";
		Set<String> licenseModules = DB.query(DBRoute.base, sql,new ResultSetHandler<Set<String>>(){
			@Override
			public Set<String> handle(ResultSet rs) throws Exception {
				Set<String> modules = new HashSet<>(16);
				while (rs.next()) {
					modules.add(rs.getString("FBIZAPPID"));
				}
				return modules ;
			}
		});
		String type4LicenseModules = LicenseCacheMrg.getType4LicenseModules();
		LicenseCacheMrg.putCache(type4LicenseModules,type4LicenseModules,SerializationUtils.toJsonString(licenseModules));
		return licenseModules;
	}


	/**
	 * 获取过期时间
	 * @param groupId
	 * @return
	 */
	public static Date getExpireDateByGroup(Long groupId) {
		logger.info("LicenseCache.getExpireDateByGroup:groupId=" + groupId);
		// A null id is looked up as 0, which is also the key reloadExpireDateCache writes whenever
		// it finds any detail.
		if(groupId == null){
			groupId = 0L;
		}
		//返回值
	    Date date = new Date();
		//从cache中获取信息
		String type4LicenseExpireDate = LicenseCacheMrg.getType4LicenseExpireDate();
		String dateStr = LicenseCacheMrg.getCache(type4LicenseExpireDate, groupId.toString());
		if (StringUtils.isBlank(dateStr)) {
			//从缓存查询是否已经更新过分组过期时间，如果已更新，说明此权限分组在缓存中没有数据，此时直接返回空
			String licenseDateStr = LicenseCacheMrg.getCache(type4LicenseExpireDate,"0");
			if(StringUtils.isBlank(licenseDateStr)){
				dateStr = reloadExpireDateCache(groupId);
			}
		}
		if (StringUtils.isBlank(dateStr)) {
			logger.info("LicenseCache.getExpireDateByGroup:dateStr="+dateStr);
			return null;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Parses the format written by reloadExpireDateCache. On failure the result falls back
			// to 23:59:59 of the current day, because date still holds the current time.
			date = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			logger.error("过期时间转换异常", e);
			//转换失败时取当天23时59分59秒
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			date = calendar.getTime();
		}
		return date;
	}

	/**
	 * 更新到期时间
	 * @param groupId
	 * @return
	 */
	public static String reloadExpireDateCache(Long groupId) {

		// Joins each license detail to its license, pairing group ids with that license's expiry
		// date.
		String sql = "SELECT ld.FGROUPID FGROUPID, l.FEXPDATE FEXPDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ";
		Map<String, String> result = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws Exception {
				Map<String, String> groupExpDate = new HashMap<>(16);
				//收集结果集
				while (rs.next()) {
					String groupId = rs.getString("FGROUPID");
					Date date = rs.getDate("FEXPDATE");
					//更新为23时59分59秒
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					date = calendar.getTime();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Later rows overwrite earlier ones for the same group. Key "0" ends up
					// holding the last row's date and shows that data was found.
					groupExpDate.put(groupId, sdf.format(date));
					groupExpDate.put("0", sdf.format(date));
				}
				return groupExpDate;
			}
		});
		// DATA_LOADED keeps the map non-empty even when the query returns no rows.
		result.put("DATA_LOADED", "DATA_LOADED");
		//更新缓存
		String type4LicenseExpireDate = LicenseCacheMrg.getType4LicenseExpireDate();
		// The type is cleared and replaced as a whole. The requested group's date is returned, or
		// null when that group has no detail.
		LicenseCacheMrg.clearCache(type4LicenseExpireDate);
		LicenseCacheMrg.putCache(type4LicenseExpireDate,result);
		return result.get(groupId.toString());
	}

	/**
	 * Returns the raw regular control cache (app+object key to ";"-joined group ids) and does not
	 * reload it when empty.
	 */
	public static Map<String, String> getLicenseCtrl() {
		String type4CtrlGroup = LicenseCacheMrg.getType4CtrlGroup();
		return LicenseCacheMrg.getCache(type4CtrlGroup);
	}
}
