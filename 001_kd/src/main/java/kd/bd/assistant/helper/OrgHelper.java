/*
 * Finds the bank-roll organizations a user may act in for a permission entity and item.
 * getCurrentPermOrg prefers the request's current org when the user holds the function permission
 * there and the org is flagged bank roll; otherwise it takes the first org from
 * getAuthorizedBankOrg. That method turns the permitted ids from getCacheUserPermission into a
 * filter on enabled bank-roll orgs and loads them from cache, and getAuthorizedBankOrgId with
 * getIdList reduces the result to ids. Permitted ids are cached per user, entity and item.
 */
package kd.bd.assistant.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {
	private static final String BOS_ORG = "bos_org";
	private static final String FISBANKROLL = "fisbankroll";

	// 获取有权限业务组织，优先第一选择当前主组织
	//permissionEntity:权限实体的标识
	//permissionItem:权限功能的标识
	public static DynamicObject getCurrentPermOrg(String permissionEntity, String permissionItem)
			throws KDBizException {
		// Long.parseLong throws NumberFormatException if the context user id is not numeric.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		Long orgId = RequestContext.get().getOrgId();
		int res = PermissionServiceHelper.checkFunctionPermission(userId, orgId, permissionEntity, permissionItem);
		// Only a result of exactly 1 counts as permitted; any other value goes to the list lookup.
		if (res == 1) {
			// 当前组织是银行组织，直接返回
			DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(BOS_ORG);
			DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
			if (currentOrg.getBoolean(FISBANKROLL)) {
				return currentOrg;
			}
		}

// 不是主要组织，或者主要组织不是银行组织，获取第一个有权限组织，返回
		DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(userId, null, permissionEntity, permissionItem);
		// Which org comes first follows the cache map's iteration order, not any sort.
		if (orgList.size() > 0) {
			return orgList.get(0);
		} else {
			throw new KDBizException(ResManager.loadKDString("您没有有权限的组织！",
					"OrgHelper_0", "bos-bd-formplugin"));
		}
	}

// 返回组织数据集合
	public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String appId, String entityID,
			String permissionItem) {
		List<Long> orgIdList = getCacheUserPermission(userID, appId, entityID, permissionItem);
		// Whatever the permissions, only enabled orgs with the bank-roll flag are returned.
		QFilter filter = new QFilter("fisbankroll", "=", "1").and(new QFilter("enable", "=", "1"));
// 有权限再加上id 过滤
		if (orgIdList != null) {
			filter = filter.and(new QFilter("id", "in", orgIdList));
		}

// 从缓存加载组织
		Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(BOS_ORG, filter.toArray());
// 把组织放到集合中
		DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(BOS_ORG);
		DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);
		Iterator<Map.Entry<Object, DynamicObject>> entryIterator = orgMap.entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<Object, DynamicObject> entry = entryIterator.next();
			orgColl.add(entry.getValue());
		}
		return orgColl;
	}

// 获取权限的缓存类
	public static List<Long> getCacheUserPermission(Long userId, String appId, String entityId, String permItem) {
		List<Long> orgIdsList = new ArrayList<>();
		// 缓存键：用户-实体-权限项
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("base");
		// The key omits appId, so calls differing only in app share one entry; user 5, entity e,
		// item view gives "5-e-view".
		String key = String.valueOf(userId) + "-" + entityId + "-" + permItem;
		String value = (String) cache.get(key);
		if (StringUtils.isEmpty(value)) {
			if (StringUtils.isNotEmpty(appId)) {
				// Replaces the given app value with the id the permission service expects.
				appId = AppMetadataCache.getAppInfo(appId).getId();
			}

// 权限服务的根据用户id 获取有权限的组织， app和 entity是具体要找什么权限
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
// 拥有全部组织权限时返回 null，不需要按组织过滤
			if (result.hasAllOrgPerm()) {
				return null;
			} else {
// 有权限的组织id列表，写入缓存
				orgIdsList = result.getHasPermOrgs();
				// Stored as a JSON array string with a timeout of 60; later hits parse it back
				// below.
				cache.put(key, JSON.toJSONString(orgIdsList), 60);
			}
		} else {
//把json 字符串转化为list
			String json = value;
			orgIdsList = JSON.parseArray(json, Long.class);
		}

		return orgIdsList;
	}

// 返回银行组织id集合
	public static List<Long> getAuthorizedBankOrgId(Long userID, String appId, String entityID, String permissionItem) {
		DynamicObjectCollection orgColl = getAuthorizedBankOrg(userID, appId, entityID, permissionItem);
		return getIdList(orgColl);
	}

// 获取组织ID列表
	public static List<Long> getIdList(DynamicObjectCollection orgList) {
		// Reads each org's id in collection order; an empty collection gives an empty list.
		List<Long> idList = new ArrayList<>();
		Iterator<?> it = orgList.iterator();

		while (it.hasNext()) {
			DynamicObject org = (DynamicObject) it.next();
			idList.add(org.getLong("id"));
		}

		return idList;
	}

}
