package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.User;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceImpl implements PermissionService {
	private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);
	@Override
	public boolean modifyUser(User user, StringBuilder errorInfo) {
		// With no buffer to report into, the method fails without a message.
		if(errorInfo == null){
			return false;
		}
		if(user == null || user.getId() == null){
			errorInfo.append(ResManager.loadKDString("user或 user.Id不能为空", "PermissionServiceImpl_20","bos-mservice-permission"));
			return false;
		}

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user");
		boolean modifyResult = modifyObject(user, "bos_user", errorInfo, dynamicObject);
		// The method returns before stamping modifier and modifytime, so a failed copy saves
		// nothing.
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId()); // 记录操作人
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}
	
	@Override
	public boolean modifyBizpartner(Bizpartner bizpartner,StringBuilder errorInfo) {
		if(errorInfo == null){
			return false;
		}
		if(bizpartner == null || bizpartner.getId() == null){
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "PermissionServiceImpl_21","bos-mservice-permission"));
			return false;
		}

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				bizpartner.getId(), "bd_bizpartner");
		boolean modifyResult = modifyObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId()); // 记录操作人
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}
	
	
	@Override
	public boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user,
			StringBuilder errorInfo) {
		if(errorInfo == null){
			return false;
		}
		if(bizpartner_user == null || bizpartner_user.getId() == null){
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "PermissionServiceImpl_21","bos-mservice-permission"));
			return false;
		}

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				bizpartner_user.getId(), "bos_bizpartneruser");
		boolean modifyResult = modifyObject(bizpartner_user, "bos_bizpartneruser", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId()); // 记录操作人
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}
	
	@Override
	public boolean saveEntityAppRelation(Map<String,java.util.List<String>> entityAppMap,StringBuilder errorInfo) {
		// The map must not be null.
		if(entityAppMap.size() == 0){
			errorInfo.append(ResManager.loadKDString("entityAppMap不能为空", "PermissionServiceImpl_22","bos-mservice-permission"));
			return false;
		}
		DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
		ArrayList<String> deleteArray = new ArrayList<String>();
		// A key with a null or empty app list has all its rows deleted. A key with apps gets new
		// rows added, and its existing rows are kept. For example, {"a":["x","y"],"b":[]} adds two
		// rows for "a" and clears "b".
		for(Map.Entry<String, java.util.List<String>> entry : entityAppMap.entrySet()){
			if(entry.getValue()!=null && entry.getValue().size() != 0){
				for(String appId : entry.getValue()){
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.newDynamicObject("perm_bizobjapp");
					dynamicObject.set("bizobj", entry.getKey()); // 业务对象编码
					dynamicObject.set("bizapp", appId); // 应用id
					dynamicCollection.add(dynamicObject);
				} 
			}else{
				deleteArray.add(entry.getKey());
			}
		}
		// The delete runs before the empty check, so a map that only deletes still takes effect.
		DeleteServiceHelper.delete("perm_bizobjapp",
				new QFilter[] { new QFilter("bizobj", "in", deleteArray) });
		if(dynamicCollection.size() == 0){
			return true;
		}
		SaveServiceHelper.save(dynamicCollection.getDynamicObjectType(), dynamicCollection.toArray());
		return true;
	}

	/**
	 * Failures never propagate. The message is appended to errorInfo and logged, and false is
	 * returned.
	 */
	private boolean deleteObj(String entityNum, List<Long> ids,StringBuilder errorInfo) {
		try{
			DeleteServiceHelper.delete(entityNum,new QFilter[] { new QFilter("id", "in", ids) });
		}catch(Exception e){
			errorInfo.append(String.format(ResManager.loadKDString("删除%s时出现异常:", "PermissionServiceImpl_23","bos-mservice-permission"), entityNum)).append(e.getMessage());
			logger.error(errorInfo.toString(), e);
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bd_bizpartner", ids, errorInfo);
	}

	@Override
	public boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bos_bizpartneruser", ids, errorInfo);
	}

	@Override
	@Deprecated
	public boolean deleteUser(List<Long> ids, StringBuilder errorInfo) {
		return true;
	}
	
	/**
	 * This copies entity properties into obj's own declared fields, matched by field name, through
	 * public setters. Superclass fields are not read. A property the entity lacks is logged and
	 * skipped. A null value leaves the field untouched. Any other failure appends to errorInfo and
	 * returns false at once, so fields after it stay unset.
	 */
	private boolean queryObject (Object obj,String entityNum, Long id, StringBuilder errorInfo) {
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(id,entityNum);
		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthArr = obj.getClass().getMethods();
		for (int i = 0; i < fields.length; i++) {
			try {
				String fieldName = fields[i].getName();
				Object value;
				try {
					value = userObj.get(fieldName);
				} catch (ORMDesignException e) {
					logger.error(getErrorMessage(), e);
					continue;
				}
				if(value != null){
					// A locale string is reduced to its value for the current locale.
					if(value instanceof ILocaleString){
						value = ((ILocaleString)value).getLocaleValue();
					} 
					String curMethodName = "set" +
					upperFirstLetterCase(fields[i].getName());
					for (Method method : mthArr) {
						if(method.getName().equals(curMethodName)){
							// A referenced object is reduced to its id, typed to match the setter:
							// String or Long. Any other parameter type receives the object itself.
							if(value instanceof DynamicObject){
								if(method.getParameterTypes()[0] == String.class){
									value = ((DynamicObject) value).getString("id");
								}else if(method.getParameterTypes()[0] == Long.class){
									value = ((DynamicObject) value).getLong("id");
								}
							}
							method.invoke(obj, value);
							// Only the first public method with the setter name is called.
							break;
						}
					}
					
				} 
				
			} catch (Exception e) {
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Fields为：", "PermissionServiceImpl_24","bos-mservice-permission") + fields[i] + ResManager.loadKDString(", 主要原因：", "PermissionServiceImpl_25","bos-mservice-permission") + e.getMessage();
				logger.error(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			} 
		}
		return true;
	}

	
	@Override
	public User queryUser(Long id, StringBuilder errorInfo) {
		User user = new User();
		boolean queryResult = queryObject(user, "bos_user", id, errorInfo);
		if (!queryResult) {
			user = null;
		}
		if(user != null){
			logger.info("user.phone:" + user.getPhone());
		}
		return user;
	}

	
	@Override
	public Bizpartner queryBizpartner(Long id, StringBuilder errorInfo) {
		Bizpartner bizpartner = new Bizpartner();
		boolean queryResult = queryObject(bizpartner, "bd_bizpartner", id, errorInfo);
		if (!queryResult) {
			bizpartner = null;
		}
		return bizpartner;
	}
	
	
	@Override
	public BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo) {
		BizpartnerUser bizpartnerUser = new BizpartnerUser();
		boolean queryResult = queryObject(bizpartnerUser, "bos_bizpartneruser", id, errorInfo);
		if (!queryResult) {
			bizpartnerUser = null;
		}
		return bizpartnerUser;
	}
	
	/**
	 * 
	 * @param userId 用户
	 * @param appEntityPermItemMap 应用、业务对象、操作项
	 * @param addOrRemove add或者remove操作
	 */
	@Deprecated
	@Override
	public boolean userDisFuncPerm(Long userId,String dimType, List<Long> dimObjIds,
			Map<String, Map<String,List<String>>> appEntityPermItemMap,
			boolean addOrRemove,String source,Long bizRoleId) {
		// source and bizRoleId are ignored.
		return this.userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
	}
	

	/**
	 * 按应用、业务对象、操作项控权到用户
	 * @param userId 用户
	 * @param orgIds 组织
	 * @param appEntityPermItemMap 应用、业务对象、操作项
	 * @param addOrRemove add或者remove操作
	 */
	@Deprecated
	@Override
	public boolean userDisFuncPerm(Long userId, List<Long> orgIds,
			Map<String, Map<String,List<String>>> appEntityPermItemMap,
			boolean addOrRemove,String source,Long bizRoleId) {
		// The org list is treated as the "bos_org" dimension. source and bizRoleId are ignored.
		return this.userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
	}
	
	@Override
	public boolean userDisFuncPerm(Long userId, String dimType,
			List<Long> dimObjIds,
			Map<String, Map<String, List<String>>> appEntityPermItemMap,
			boolean addOrRemove) {
		if (userId == null || dimObjIds == null || dimObjIds.size() == 0) {
			// A grant adds rows only for items not already stored. A revoke deletes every row for
			// this user and these dimension objects, whatever the map holds. Returns false, with
			// nothing written, when userId is null or dimObjIds is null or empty.
			return false;
		}
		String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
		if (addOrRemove) {
			if (appEntityPermItemMap == null || appEntityPermItemMap.size() == 0) {
				return false;
			}
			// The lookup matches every dim type that getSuitableDimType returns, but new rows
			// store only element 1.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_disfunperm", "bizapp,entitytype,permitem,bizroleid",
					new QFilter[] { new QFilter("org", "in", dimObjIds),
							new QFilter("user", "=", userId),
							new QFilter("dimtype","in",Arrays.asList(dimTypeInfo))});
			int disObjLength = dynamicObjects.length;
			List<String> appEntityPermItems = new ArrayList<String>(disObjLength);
			for (int i = 0; i < disObjLength; i++) {
				String bizAppId = dynamicObjects[i].getString("bizapp_id");
				String entityId = dynamicObjects[i].getString("entitytype_id");
				String permItemId = dynamicObjects[i].getString("permitem_id");
				// Stored rows are keyed as "app#entity|permItem", for example app "a1", entity
				// "e1", item "p1" give "a1#e1|p1". Line 328 must build the same format, or nothing
				// matches and duplicate rows are saved.
				StringBuilder sbAppEntityPermItem = new StringBuilder().append(bizAppId)
						.append('#').append(entityId).append('|')
						.append(permItemId);
				appEntityPermItems.add(sbAppEntityPermItem.toString());
			}
			// This prunes the caller's map in place, so its inner maps and lists must be mutable.
			// After pruning, the caller sees only the items that were newly granted.
			Iterator<Entry<String, Map<String, List<String>>>> iterAppEntityPermItem =
					appEntityPermItemMap.entrySet().iterator();
			while (iterAppEntityPermItem.hasNext()) {
				Map.Entry<String, Map<String, List<String>>> entry = iterAppEntityPermItem
						.next();
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				Iterator<Entry<String, List<String>>> iterEntityPermItem =
						entityPermItemMap.entrySet().iterator();
				while (iterEntityPermItem.hasNext()) {
					Map.Entry<String, List<String>> ventry = iterEntityPermItem
							.next();
					String entity = ventry.getKey();
					List<String> permItemList = ventry.getValue();
					Iterator<String> iterPermItem = permItemList.iterator();
					while (iterPermItem.hasNext()) {
						String permItem = iterPermItem.next();
						StringBuilder sbStr = new StringBuilder(appId).append('#')
								.append(entity).append('|').append(permItem);
						if (appEntityPermItems.contains(sbStr.toString())) {
							// Only existing rows are checked. Repeated items inside the request
							// are not collapsed.
							iterPermItem.remove();
						}
					}
					if (permItemList.isEmpty()) {
						iterEntityPermItem.remove();
					}
				}
				if (entityPermItemMap.size() == 0) {
					iterAppEntityPermItem.remove();
				}
			}
			// Each remaining item yields one row per dimension object. For example, 2 items and 3
			// orgs give 6 rows.
			List<DynamicObject> objList = new ArrayList<DynamicObject>();
			for(Entry<String, Map<String, List<String>>> appEntityPermItemEntry:
				appEntityPermItemMap.entrySet()){
				String appId = appEntityPermItemEntry.getKey();
				Map<String,List<String>> entityPermItemMap = appEntityPermItemEntry.getValue();
				for(Entry<String,List<String>> entityPermItemEntry:
					entityPermItemMap.entrySet()){
					String entityId = entityPermItemEntry.getKey();
					List<String> permItemList = entityPermItemEntry.getValue();
					for(String permItemId:permItemList){
						for (Long dimObjId : dimObjIds) {
							DynamicObject disFuncPerm = BusinessDataServiceHelper
									.newDynamicObject("perm_disfunperm");
							disFuncPerm.set("user", userId);
							disFuncPerm.set("org", dimObjId);
							disFuncPerm.set("dimtype", dimTypeInfo[1]);
							disFuncPerm.set("bizapp", appId);
							disFuncPerm.set("entitytype", entityId);
							disFuncPerm.set("permitem", permItemId);
							disFuncPerm.set("from", 0);
							objList.add(disFuncPerm);
						}
					}
				}
			}
			// If every requested item already exists, nothing is saved, but the method still
			// returns true.
			if(objList != null && objList.size()>0){
				SaveServiceHelper.save(objList.get(0).getDataEntityType(),
						objList.toArray());
			}
		} else {
			QFilter[] qFilters = null;
			qFilters = new QFilter[] {
					new QFilter("org", "in", dimObjIds), new QFilter("dimtype",
							"in", Arrays.asList(dimTypeInfo)),
					new QFilter("user", "=", userId) };
			DeleteServiceHelper.delete("perm_disfunperm", qFilters);
		}
		// Both caches are cleared after either branch, so later reads see the changed rows.
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
		return true;
	}
	
	@Override
	public Map<String,List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
		return getAppEntityByRoleSetWithSql(roleIdSet);
	}
	
	private Map<String,List<String>> getAppEntityByRoleSetWithSql(Set<String> roleIdSet) {
		// A null or empty set returns null, not an empty map.
		if(roleIdSet == null || roleIdSet.isEmpty()) {
			return null;
		}
		Map<String,List<String>> appEntityMap = new HashMap<String,List<String>>();
		Map<String,Set<String>> appEntity = new HashMap<String,Set<String>>();
		// one bind parameter per role id
		String placeholders = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
		StringBuilder roldetailSql = new StringBuilder("select distinct a.fbizappid, a.fentitytypeid ");
		roldetailSql.append(" from t_perm_rolepermdetial a ");
		roldetailSql.append(" inner join t_perm_roleperm b on a.fid = b. fid ");
		roldetailSql.append(" where b.froleid in (").append(placeholders).append(") ");
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, roldetailSql.toString(), roleIdSet.toArray());) {
			while(ds.hasNext()) {
				Row data =  ds.next();
				String appId = data.getString("fbizappid");
				String entityNum = data.getString("fentitytypeid");
				appEntity.computeIfAbsent(appId, k-> new HashSet<String>()).add(entityNum);
			}
		}
		// The sets have already removed duplicate entities per app, so each list is
		// duplicate-free. The order of items in a list is not defined.
		for(Entry<String,Set<String>> entry : appEntity.entrySet()) {
			String appId = entry.getKey();
			appEntityMap.computeIfAbsent(appId, k->new ArrayList<String>()).addAll(entry.getValue());
		}
		return appEntityMap;
	}
	
	
	@Override
	public Set<String> getRoles(final Long pUserId,final Long pOrgId){
		return UserRoleCache.getRoles(pUserId,pOrgId);
	}

}
