package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	private String curCtrlType = null;

	private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

	/**
	 * Saves the cached field permissions of one org for one user. Cache entries whose entity key
	 * is not listed under cacheKey are dropped from the caller's map before anything is written.
	 */
	protected void saveFieldPermByEntityCache(Long dimObjId, Object includeSubOrg, Long userId, Map<String, List<Map<String, String>>> cacheMap, String cacheKey) {
		List<String> allEntityKeyList = getAllEntityKey(cacheKey);
		if (cacheMap != null) {
			Set<String> entityKeyCacheSet = cacheMap.keySet();
			if (!entityKeyCacheSet.isEmpty()) {
				Iterator<String> iterator = entityKeyCacheSet.iterator();
				while (iterator.hasNext()) {
					String entityKey = iterator.next();
					if (!allEntityKeyList.contains(entityKey)) {
						// 实体列表不包含该实体，将其移除
						iterator.remove();
					}
				}
			}

			// Nothing left to save after the pruning, so no database write happens.
			if (cacheMap.size() == 0) {
				return;
			}

			StringBuilder sbUserFieldPermField = new StringBuilder("user").append(", ").append("fieldperm").append(", ").append("includesuborg");
			QFilter[] userFieldPermQFilter = {new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId), new QFilter("dimtype", "=", curCtrlType)};
			DynamicObject[] arrUserFieldPermObj = BusinessDataServiceHelper
					.load("perm_userfieldperm", sbUserFieldPermField.toString(), userFieldPermQFilter);
			DynamicObject userFieldPermObj = null;
			// Reuses the first existing user/org/dimtype row if one exists; otherwise a new row is
			// built with the same three keys.
			if (arrUserFieldPermObj != null && arrUserFieldPermObj.length != 0) {
				userFieldPermObj = arrUserFieldPermObj[0];
			} else {
				userFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
				userFieldPermObj.set("user", userId);
				userFieldPermObj.set("org", dimObjId);
				userFieldPermObj.set("dimtype", curCtrlType);

			}
			userFieldPermObj.set("includesuborg", includeSubOrg);
			// 待删除的数据
			List<String> forDelFieldPermObj = new ArrayList<>();
			List<String> forDelUserFieldPermObj = new ArrayList<>();
			DynamicObject fieldPermObj = saveFieldPermObj(userFieldPermObj, cacheMap, forDelFieldPermObj, forDelUserFieldPermObj, "fieldperm", "fieldperm.id");
			// Deletes and saves run in one transaction. Any exception marks it for rollback and is
			// not rethrown, so the caller gets no sign of the failure.
			try (TXHandle h = TX.required()) {
				try {
					if (forDelFieldPermObj.size() > 0) {
						DeleteServiceHelper.delete(fieldPermObj.getDataEntityType(), forDelFieldPermObj.toArray());
					}
					SaveServiceHelper.save(new DynamicObject[]{fieldPermObj});

					if (forDelUserFieldPermObj != null && forDelUserFieldPermObj.size() > 0) {
						DeleteServiceHelper.delete(userFieldPermObj.getDataEntityType(), forDelUserFieldPermObj.toArray());
					}
					SaveServiceHelper.save(new DynamicObject[]{userFieldPermObj});

				} catch (Exception e) {
					h.markRollback();
				}
			}
		}
	}

	@Override
	protected void saveFieldPerm(String userId) {
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
		Map<String, Object> allDimObjIds = getAllDimObjIds();
		for (Map.Entry<String, Object> dimObjInfo : allDimObjIds.entrySet()) {
			Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(dimObjInfo.getKey());
			if (entityCache == null) {
				entityCache = new HashMap<>();
				continue;
			}
			// Org 100 gives the key "tree_fieldperm$100".
			String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjInfo.getKey()).toString();
			// Org ids and the user id must be numeric strings, or Long.parseLong throws
			// NumberFormatException.
			saveFieldPermByEntityCache(Long.parseLong(dimObjInfo.getKey()), dimObjInfo.getValue(), Long.parseLong(userId), entityCache, cacheKey);
		}
	}

	/**
	 * Keyed by org id. If an org appears in two rows, the later row's include-sub value wins.
	 */
	private Map<String, Object> getAllDimObjIds() {
		int count = this.getModel().getEntryRowCount("orglist");
		Map<String, Object> result = new HashMap<>(count);
		for (int i = 0; i < count; ++i) {
			String dimObjId = (String) this.getModel().getValue("org_id", i);
			Object includeSubOrg = this.getModel().getValue("org_include_sub_org", i);
			result.put(dimObjId, includeSubOrg);
		}
		return result;
	}

	private List<String> getAllDimObjIdsList() {
		int count = this.getModel().getEntryRowCount("orglist");
		List<String> result = new ArrayList<>(count);
		for (int i = 0; i < count; ++i) {
			String dimObjId = (String) this.getModel().getValue("org_id", i);
			result.add(dimObjId);
		}
		return result;

	}

	/**
	 * First removes the plans and links of the orgs passed in. Then it applies the per-entity
	 * changes from the page cache, notifies the affected forms and writes the cache back.
	 */
	protected void saveDataPerm(List<Long> forDelDimObjIds) {
		Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
		Set<String> influenceForm = new HashSet<>(16);
		if (!CollectionUtils.isEmpty(forDelDimObjIds)) {
			DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm", "dataperm", new QFilter[]{
					new QFilter("user", "=", userId),
					new QFilter("org", "in", forDelDimObjIds),
					new QFilter("dimtype", "=", curCtrlType)
			});
			List<String> dataPermIds = new ArrayList<>();

			if (userDataPermDoc != null && userDataPermDoc.size() > 0) {
				for (DynamicObject userUserPermDObj : userDataPermDoc) {
					String dataPermId = userUserPermDObj.getString("dataperm");
					dataPermIds.add(dataPermId);
				}
			}

			// Entity types and apps are read before the plans are deleted, because they feed the
			// form-change notice.
			if (dataPermIds != null && dataPermIds.size() > 0) {
				DynamicObject[] deleteDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
						"entitytypelist.entitytype, entitytypelist.bizapp",
						new QFilter[]{new QFilter("id", "in", dataPermIds)});

				for (DynamicObject dataPerm : deleteDataPerm) {
					String entityNum = dataPerm.getString("entitytypelist.entitytype");
					String bizAppId = dataPerm.getString("entitytypelist.bizapp");
					influenceForm.add(bizAppId + '|' + entityNum);
				}
				// 删除数据权限方案实体
				DeleteServiceHelper.delete("perm_dataperm", new QFilter[]{
						new QFilter("id", "in", dataPermIds)});
			}
			// 删除用户方案关联实体
			DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{new QFilter("user", "=", userId),
					new QFilter("org", "in", forDelDimObjIds),
					new QFilter("dimtype", "=", curCtrlType)
			});

		}

		// 记录之前的数据权限配置
		recordPreviousDataPerm();

		Map<String, Map<String, Object>> allDimObjDataPermCache = this.loadAllDimObjDataPermFromPageCache();
		StringBuilder sbSelFields = new StringBuilder().append("dataperm").append(", ").append("org").append(", ").append("dimtype");
		DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper
				.load("perm_userdataperm", sbSelFields.toString(),
						new QFilter[]{new QFilter("user", "=", userId)});
		Map<String, String> dimObjMapFromDB = new HashMap<>();
		if (arrUserDataPerm != null && arrUserDataPerm.length > 0) {
			for (int i = 0; i < arrUserDataPerm.length; ++i) {
				DynamicObject userDataPerm = arrUserDataPerm[i];
				if (userDataPerm != null) {
					String dataPermId = userDataPerm.getString("dataperm");
					String strDimObjId = String.valueOf(userDataPerm.getLong("org"));
					dimObjMapFromDB.put(strDimObjId, dataPermId);
				}
			}
		}

		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ").append("entitytypelist.bizapp").append(", ").append("entitytypelist.rule").append(", ").append("id");
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper
				.load("perm_dataperm", sbSelDataPermFields.toString(),
						new QFilter[]{new QFilter("id", "in", dimObjMapFromDB.values())});
		Map<String, DynamicObject> dataPermFromDB = new HashMap<>(arrDataPerm.length);
		for (DynamicObject curDataPerm : arrDataPerm) {
			String dataPermId = curDataPerm.getString("id");
			dataPermFromDB.put(dataPermId, curDataPerm);
		}

		// 用于保存用户方案关联中间实体
		Set<DynamicObject> forInsertObjDataPermDObjs = new HashSet<>();
		// 用于删除用户方案关联中间实体
		Set<String> forDelObjDataPermDObjs = new HashSet<>();
		// 用于删除数据权限方案
		Set<String> forDelDataPermIds = new HashSet<>();
		// 用于保存方案实体行实体、方案实体
		Set<DynamicObject> forInsertDataPermDObjs = new HashSet<>();
		// 用于保存方案实体
		Set<DynamicObject> forUpdateDataPermDObjs = new HashSet<>();

		// 用于延迟删除已经删除的组织及业务实体对应的缓存
		List<String> forDelDimObjCache = new ArrayList<>();
		List<String> forDelEntityCache = new ArrayList<>();
		ORM orm = ORM.create();

		int emptyDataPermDObjCount = 0;
		// First pass counts the orgs still in the grid that have no plan yet, so all new plan ids
		// come from a single genStringIds call. The second loop must skip and count orgs the same
		// way, or emptyDataPermIds runs out of entries.
		for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
			String strDimObjId = entry.getKey();
			// 保存方案，判断之前的组织是否被删掉
			if (!this.checkIfExistInDimObjEntryGrid(strDimObjId)) {
				continue;
			}

			DynamicObject dataPermDObj = null;
			if (dimObjMapFromDB.get(strDimObjId) != null) {
				dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
			}
			if (dataPermDObj == null) {
				emptyDataPermDObjCount++;
			}
		}
		String[] emptyDataPermIds = orm.genStringIds("perm_dataperm", emptyDataPermDObjCount);
		int emptyDataPermIdsIndex = 0;
		for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
			String strDimObjId = entry.getKey();
			// 保存方案，判断之前的组织是否被删掉
			if (!this.checkIfExistInDimObjEntryGrid(strDimObjId)) {
				// Orgs removed from the grid are remembered so their cache entries are dropped
				// before the cache is saved.
				forDelDimObjCache.add(strDimObjId);
				continue;
			}

			Map<String, Object> entityCacheMap = entry.getValue();

			DynamicObject dataPermDObj = null;
			if (dimObjMapFromDB.get(strDimObjId) != null) {
				dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
			}
			boolean dataPermDObjIfNull = false;
			if (dataPermDObj == null) {
				dataPermDObjIfNull = true;
				// A new plan takes the next pre-generated id and uses it as its number too.
				dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
				String dataPermId = emptyDataPermIds[emptyDataPermIdsIndex++];
				dataPermDObj.set("id", dataPermId);
				dataPermDObj.set("number", dataPermId);
				dataPermDObj.set("status", "C");
				dataPermDObj.set("enable", "1");
				dataPermDObj.set("creator", RequestContext.get().getUserId());
				dataPermDObj.set("createtime", new Date());
			}

			Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator();
			while (treeNodeKeySetIter.hasNext()) {
				String curNodeId = treeNodeKeySetIter.next();
				String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
				String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
				// With org 100 this is "nodeMap$100". Nodes no longer in that tree are dropped
				// from the cache and not saved.
				String cacheKey = new StringBuilder("nodeMap").append('$').append(strDimObjId).toString();
				if (!this.checkIfExistInDataPermTree(cacheKey, curNodeId)) {
					// 保存方案，判断之前选中的业务实体是否已经被删掉
					forDelEntityCache.add(curNodeId);
					continue;
				}

				String[] dataPermArr = getStrArrFromDataPermissionMap(entityCacheMap, curNodeId);
				if (dataPermArr != null && dataPermArr.length == 2) {
					// The second element is the change state: "0" unchanged, "1" add row, "2"
					// delete row, "3" update row. The first element is passed on as the row's rule
					// value.
					if (!"0".equals(dataPermArr[1])) {
						if ("1".equals(dataPermArr[1])) {
							// 添加行实体
							this.insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObjs);
						} else if ("2".equals(dataPermArr[1])) {
							// 删除行实体
							this.deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObjs, forDelDataPermIds);
						} else if ("3".equals(dataPermArr[1])) {
							// 更新行实体
							this.updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObjs);
						}

						// 受影响的表单：BizAppId|entityNum
						influenceForm.add(appId + '|' + entityNum);
						// 状态修改为无修改
						entityCacheMap.put(curNodeId, new String[]{dataPermArr[0], "0"});
					}
				}
			}
			// Only a newly created plan needs a new user-plan link row. An existing plan already
			// has one from the database.
			if (dataPermDObjIfNull) {
				this.insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObjs, strDimObjId);
			}

			if (!forDelDataPermIds.isEmpty()) {
				for (DynamicObject userDataPerm : arrUserDataPerm) {
					String dataPermId = userDataPerm.getString("dataperm");
					String userDataPermId = userDataPerm.getString("id");
					if (forDelDataPermIds.contains(dataPermId)) {
						forDelObjDataPermDObjs.add(userDataPermId);
						break;
					}
				}
			}

			for (String forDelDimObjId : forDelDimObjCache) {
				allDimObjDataPermCache.remove(forDelDimObjId);
			}
			for (String forDelNodeKey : forDelEntityCache) {
				entityCacheMap.remove(forDelNodeKey);
			}

			allDimObjDataPermCache.put(strDimObjId, entityCacheMap);
		}
		// 删除数据权限方案
		if (!CollectionUtils.isEmpty(forDelDataPermIds)) {
			IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_dataperm");
			DeleteServiceHelper.delete(idet, forDelDataPermIds.toArray(new String[0]));
		}

		boolean needClearDynamicCache = false;
		boolean hasSavedInInsert = false;
		if (!CollectionUtils.isEmpty(forInsertDataPermDObjs)) {
			// 保存方案实体
			SaveServiceHelper.save(forInsertDataPermDObjs.toArray(new DynamicObject[0]));
			hasSavedInInsert = true;
			needClearDynamicCache = true;
		}

		if (!CollectionUtils.isEmpty(forUpdateDataPermDObjs) && !hasSavedInInsert) {
			// 保存方案实体
			SaveServiceHelper.save(forUpdateDataPermDObjs.toArray(new DynamicObject[0]));
			needClearDynamicCache = true;
		}

		if (!CollectionUtils.isEmpty(forDelObjDataPermDObjs)) {
			// 删除用户方案关联实体
			IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_userdataperm");
			DeleteServiceHelper.delete(idet, forDelObjDataPermDObjs.toArray(new String[0]));
			needClearDynamicCache = true;
		}

		if (!CollectionUtils.isEmpty(forInsertObjDataPermDObjs)) {
			// 保存用户方案关联实体
			SaveServiceHelper.save(forInsertObjDataPermDObjs.toArray(new DynamicObject[0]));
			needClearDynamicCache = true;
		}

		// The notice is sent only when change notice is enabled and something changed. Failures
		// are only logged, so the saved permissions stay in place.
		if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
			try {
				List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceForm.size());
				for (String info : influenceForm) {
					// Each entry has the form "appId|entityNum". The pipe is escaped because split
					// takes a regex. "app1|bill1" becomes {app1=bill1}.
					String[] infoArr = info.split("\\|");
					Map<String, String> infoMap = new HashMap<>(1);
					infoMap.put(infoArr[0], infoArr[1]);
					influenceBizEntityInfo.add(infoMap);
				}
				List<Long> userIds = new ArrayList<>(10);
				userIds.add(userId);
				FormConfigFactory.cancelShowFormDataRights(userIds, influenceBizEntityInfo);
				logger.info("[clearDynamicCache]用户直接授权旧数据规则变动清除领域缓存");
			} catch (Exception e) {
				logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
			}
		}

		// Writes the cache back with processed entries reset to "0" and removed orgs and nodes
		// taken out.
		permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allDimObjDataPermCache));
	}

	/**
	 * 添加用户方案关联实体
	 *
	 * @param dataPermDObj        数据权限方案实体
	 * @param forInsertObjDataPermObj 用户方案关联实体
	 * @param strDimObjId         授权组织
	 */
	protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj, String strDimObjId) {
		// The link row ties the plan to the current user, the org and the current control type.
		Long userId = ((DynamicObject) (this.getModel().getValue("user"))).getLong("id");
		String dataPermId = dataPermDObj.getString("id");
		DynamicObject objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
		objDataPerm.set("dataperm", dataPermId);
		objDataPerm.set("user", userId);
		objDataPerm.set("org", Long.parseLong(strDimObjId));
		objDataPerm.set("dimtype", curCtrlType);
		forInsertObjDataPermObj.add(objDataPerm);
	}

	/**
	 * Returns FALSE for a null id or for an org not found in the grid. A non-numeric org_id in any
	 * row checked before a match throws NumberFormatException.
	 */
	private Boolean getIsIncludeSub(Long dimObjId) {
		if (dimObjId == null) {
			return Boolean.FALSE;
		}

		DynamicObjectCollection dimObjColFromUI = this.getModel().getEntryEntity("orglist");
		for (int i = 0; i < dimObjColFromUI.size(); ++i) {
			DynamicObject row = (DynamicObject) dimObjColFromUI.get(i);
			Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
			if (dimObjIdFromView != null) {
				if (dimObjId.equals(dimObjIdFromView)) {
					return row.getBoolean("org_include_sub_org");
				}
			}
		}

		return Boolean.FALSE;
	}

}
