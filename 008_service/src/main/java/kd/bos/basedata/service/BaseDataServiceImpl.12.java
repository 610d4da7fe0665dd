package kd.bos.basedata.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {

	private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);

	private static final List<String> noneCustomEntityList = new ArrayList(15);

	private static void getBdCtrlassistdatatype(Set<Long> baseDataPropertySet, Set<Long> bdCtrlAssistantData) {
		ORM ormOV = ORM.create();
		QFilter f1 = new QFilter("createorg", "in", bdCtrlAssistantData);
		DataSet ds = ormOV.queryDataSet(BaseDataServiceImpl.class.getName(), "bd_ctrlassistdatatype", "id",
				new QFilter[] { f1 }, "id");
		Throwable e = null;

		try {
			Iterator iter = ds.iterator();

			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				if (row.get("id") != null) {
					baseDataPropertySet.add(Long.parseLong(row.get("id").toString()));
				}
			}
		} catch (Throwable e1) {
			e = e1;
			// The original error is kept so that a failure while closing the data set is attached
			// as suppressed rather than replacing it.
			throw e1;
		} finally {
			if (ds != null) {
				if (e != null) {
					try {
						ds.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					ds.close();
				}
			}

		}

	}

	/**
	 * Climbs the first superior org of each level until there is none or it is 0, then adds that
	 * topmost org to the given set and returns the same set.
	 */
	private static Set<Long> getSuperiorOrg(Long viewid, Long orgID, Set<Long> bdCtrlAssistantData) {
		List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(viewid.toString(), orgID);
		if (superiorOrgs != null && superiorOrgs.size() != 0 && superiorOrgs.get(0).longValue() != 0L) {
			return getSuperiorOrg(viewid, superiorOrgs.get(0), bdCtrlAssistantData);
		} else {
			bdCtrlAssistantData.add(orgID);
			return bdCtrlAssistantData;
		}
	}

	public static QFilter getBdCtrlAssistDataFilter(Long dataTypeId) {
		QFilter baseDataPropertyFilter = null;

		Set baseDataPropertySet = new HashSet();

		// Returns null, not an empty filter, when the type id is blank or when any lookup fails; a
		// failure is only logged.
		if (StringUtils.isBlank(dataTypeId)) {
			return baseDataPropertyFilter;
		}
		try {
			DynamicObject queryOne = QueryServiceHelper.queryOne("bd_ctrlassistdatatype", "longnumber,createorg",
					new QFilter[] { new QFilter("id", "=", dataTypeId) });
			String longnumber = queryOne.getString("longnumber");
			Long createOrgId = queryOne.getLong("createorg");
			ORM ormOV = ORM.create();
			Set baseDataTypeSet = new HashSet();
			// Collects the chosen type and every type whose long number starts with its long
			// number under the same creating org, then the data of all those types.
			QFilter[] f = new QFilter[] { new QFilter("longnumber", "like", longnumber + "%"),
					new QFilter("createorg", "=", createOrgId) };
			getBdCtrlassistdatatype(ormOV, baseDataTypeSet, f);
			f = new QFilter[] { new QFilter("datatype", "in", baseDataTypeSet) };
			getBdCtrlassistdata(baseDataPropertySet, ormOV, f);
			baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
		} catch (Exception e) {
			logger.error("获取类型为" + dataTypeId + "可用的受控辅助资料范围报错:" + e);
		}
		return baseDataPropertyFilter;
	}

	private static void getBdCtrlassistdata(Set<Long> baseDataPropertySet, ORM ormOV, QFilter[] f) {
		DataSet ds = ormOV.queryDataSet(BaseDataServiceImpl.class.getName(), "bd_ctrlassistdata", "id", f, "id");
		Throwable e = null;

		try {
			Iterator iter = ds.iterator();

			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				if (row.get("id") != null) {
					baseDataPropertySet.add(Long.parseLong(row.get("id").toString()));
				}
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (ds != null) {
				if (e != null) {
					try {
						ds.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					ds.close();
				}
			}

		}

	}

	private static void getBdCtrlassistdatatype(ORM ormOV, Set<Long> baseDataTypeSet, QFilter[] f) {
		DataSet ds = ormOV.queryDataSet(BaseDataServiceImpl.class.getName(), "bd_ctrlassistdatatype", "id", f, "id");
		Throwable e = null;

		try {
			Iterator iter = ds.iterator();

			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				if (row.get("id") != null) {
					baseDataTypeSet.add(Long.parseLong(row.get("id").toString()));
				}
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (ds != null) {
				if (e != null) {
					try {
						ds.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					ds.close();
				}
			}

		}

	}

	public static String getFullTextIndex(String entityNumber) {
		String fullTextIndex = null;

		String fullTextIndexEntity = "bas_fulltextindex";

		QFilter entityFilter = new QFilter("fentitynumber.number", "=", entityNumber);
		QFilter[] filters = { entityFilter };

		DynamicObject fullTextIndexObj = BusinessDataServiceHelper.loadSingleFromCache(fullTextIndexEntity, filters);

		if ((fullTextIndexObj != null) && (fullTextIndexObj.getString("ffieldname") != null)) {
			fullTextIndex = fullTextIndexObj.getString("ffieldname");
		}
		return fullTextIndex;
	}

	public static Boolean isDBFulltext(String entityNumber, String propertyNumber) {
		boolean isDBFulltextProperty = false;

		String fullTextIndex = getFullTextIndex(entityNumber);

		// Case-insensitive substring match: the property counts as full-text indexed if its number
		// appears anywhere in the stored field name string.
		if ((fullTextIndex != null) && (fullTextIndex.toLowerCase().indexOf(propertyNumber.toLowerCase()) >= 0)) {
			isDBFulltextProperty = true;
		}
		return isDBFulltextProperty;
	}

	public Boolean isNoneCustomEntity(String entityNumber) {
		Boolean isNoneCustomEntity = noneCustomEntityList.contains(entityNumber);
		return isNoneCustomEntity;
	}

	/**
	 * Only rejected ids get an entry in the result; an id absent from the map passed every check,
	 * and an empty list gives an empty map.
	 */
	public Map<Long, String> batchModifyVerify(String entityID, Long orgID, List<DynamicObject> dataList) {
		Map verifyResult = new HashMap();

		boolean isNewModel = BaseDataCommonService.isNewModel(entityID);
		DataMutex dataMutex = DataMutex.create();
		for (DynamicObject dynamicObject : dataList) {
			Long dataId = (Long) dynamicObject.getPkValue();
			String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
			if ("5".equals(ctrlStrategy)) {
				verifyResult.put(dataId, ResManager.loadKDString("全局共享类型数据不允许个性化。",
						"BaseDataServiceImpl_2", "bos-mservice-bd", new Object[0]));
			} else if ("7".equals(ctrlStrategy)) {
				verifyResult.put(dataId, ResManager.loadKDString("私有类型数据不允许个性化。", "BaseDataServiceImpl_3",
						"bos-mservice-bd", new Object[0]));
			} else {
				Long masterid = dynamicObject.getLong("masterid");
				// A masterid that differs from the row's own id marks a row that is already a
				// personalized copy.
				if (!dataId.equals(masterid)) {
					verifyResult.put(dataId, ResManager.loadKDString("已个性化的数据不允许再个性化。", "BaseDataServiceImpl_4",
							"bos-mservice-bd", new Object[0]));
				} else {
					Long createorg = dynamicObject.getLong("createorg.id");

					if (createorg.equals(orgID)) {
						verifyResult.put(dataId, ResManager.loadKDString("不能个性化自己创建的数据。", "BaseDataServiceImpl_5",
								"bos-mservice-bd", new Object[0]));
					} else if (isNewModel) {
						// Only reads the current lock; nothing here takes the individuation lock.
						Map<String, String> lockInfo = dataMutex.getLockInfo(dataId.toString(), "individuation",
								entityID);
						if (null != lockInfo) {
							verifyResult.put(dataId, ResManager.loadKDString("该数据正在个性化中，不能同时对同一条数据进行个性化。",
									"BaseDataServiceImpl_8", "bos-mservice-bd", new Object[0]));
						}
					}
				}
			}
		}
		return verifyResult;
	}

	/**
	 * Each element is a pair of old object at index 0 and new object at index 1; pairs with a null
	 * side are skipped.
	 */
	public Map<Long, String> batchHandleModify(String entityID, Long orgID, List<DynamicObject[]> dataList) {
		if (BaseDataCommonService.isNewModel(entityID)) {
			BaseDataCustomService baseDataCustomService = new BaseDataCustomService();
			return baseDataCustomService.batchCustomBaseData(entityID, orgID, dataList);
		}

		Map verifyResult = new HashMap(dataList.size());

		for (DynamicObject[] dynamicObjects : dataList) {
			DynamicObject oldObj = dynamicObjects[0];
			DynamicObject newObj = dynamicObjects[1];
			if ((oldObj != null) && (newObj != null)) {
				// The new object is saved only when it has no key yet or shares the old object's
				// key.
				if (newObj.getPkValue() == null || oldObj.getPkValue().equals(newObj.getPkValue())) {
					SaveServiceHelper.save(new DynamicObject[] { newObj });
				}

				String ctrlStrategy = newObj.getString("ctrlstrategy");
				Long newPK = (Long) newObj.getPkValue();

				// A missing strategy adds a message but does not stop the registration steps below
				// for this pair.
				if (ctrlStrategy == null) {
					verifyResult.put(newPK, ResManager.loadKDString("基础资料控制策略类型不能为空。", "BaseDataServiceImpl_6",
							"bos-mservice-bd", new Object[0]));
				}

				Long newDataCreateOrg = newObj.getLong("createorg.id");
				Long oldDataCreateOrg = oldObj.getLong("createorg.id");

				List useOrgSet = new ArrayList();
				useOrgSet.add(orgID);

				List dataIds = new ArrayList(1);
				dataIds.add((Long) newObj.getPkValue());
				// The new data's create org is passed both as creator and as the second org
				// argument; orgID is registered as its only user at this point.
				saveBaseDataUseReg(entityID, dataIds, newDataCreateOrg, newDataCreateOrg, useOrgSet, ctrlStrategy,
						false);
				saveBaseDataUseRange(entityID, dataIds, useOrgSet);

				List useOrgs = new ArrayList();
				useOrgs.add(orgID);
				// The old data gets an exception for orgID and loses its use range there, so the
				// org now uses the new data instead.
				saveBaseDataExc(oldObj, (Long) oldObj.getPkValue(), oldDataCreateOrg, useOrgs);
				deleteBaseDataUseRange(oldObj, useOrgs);

				DynamicObject ctrlview = getCtrlview(oldObj.getDataEntityType().getName());
				if (null == ctrlview) {
					verifyResult.put(newPK, ResManager.loadKDString("基础资料控制视图不能为空。", "BaseDataServiceImpl_7",
							"bos-mservice-bd", new Object[0]));
					// Returns at once, so later pairs stay unprocessed while writes already made
					// for this pair and earlier pairs remain.
					return verifyResult;
				}
				List subordinateOrgList = new ArrayList(8);

				subordinateOrgList = getDirectSubordinateOrgList((Long) ctrlview.getPkValue(), orgID);

				// Strategies 2 and 4 extend the same registration and exception to the direct
				// subordinates of orgID.
				if (("2".equals(ctrlStrategy)) || ("4".equals(ctrlStrategy))) {
					List useOrgIDList = new ArrayList();
					useOrgIDList.add(orgID);
					useOrgIDList.addAll(subordinateOrgList);
					saveBaseDataUseReg(entityID, dataIds, newDataCreateOrg, newDataCreateOrg, useOrgIDList,
							ctrlStrategy, false);
					saveBaseDataUseRange(entityID, dataIds, useOrgIDList);
					saveBaseDataExc(oldObj, (Long) oldObj.getPkValue(), oldDataCreateOrg, useOrgIDList);
					deleteBaseDataUseRange(oldObj, useOrgIDList);
				} else if (("1".equals(ctrlStrategy)) || ("3".equals(ctrlStrategy))) {
					handleCUAssignExc(oldObj, (Long) oldObj.getPkValue(), newObj, (Long) ctrlview.getPkValue());
				} else if ("6".equals(ctrlStrategy)) {
					List orgIDList = new ArrayList();
					List orgIds = new ArrayList(1);
					orgIds.add(orgID);
					List allSubordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
							(Long) ctrlview.getPkValue(), orgIds, true);
					orgIDList.addAll(allSubordinateOrgList);

					saveBaseDataExc(oldObj, (Long) oldObj.getPkValue(), oldDataCreateOrg, orgIDList);
				}
			}
		}
		return verifyResult;
	}

	public void clearBaseDataFilterCache(String entityType, Long orgID) {
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		// Key is the entity type followed directly by the org id, e.g. "bd_x" and 100 give
		// "bd_x100".
		String key = entityType + orgID;
		BaseDataCtrlCacheMrg.clearCache(type, key);

		BaseDataCtrlCache.clearBaseDataUseRange(entityType, orgID);
	}

	public void managePermChange(String entityNumber, List<Long> ids, Long orgId) {
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityNumber);
		Map<Long, String> bizCheckResultMap = new HashMap(8);
		if (baseDataCtrlPlugin != null) {
			// The plugin gets a copy, so it cannot change ids directly; it must return a non-null
			// map.
			List<Long> checkIds = new ArrayList(8);
			checkIds.addAll(ids);
			bizCheckResultMap = baseDataCtrlPlugin.orgPermChangeCheck(checkIds, org);
		}
		// Removes vetoed ids from the caller's list, so afterPermChangeCheck receives only the ids
		// that were moved.
		ids.removeAll(bizCheckResultMap.keySet());
		DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType(entityNumber));

		BaseDataServiceHelper.clearCache(load);

		// Uses the entity-number overload defined below, which deletes every use range row of
		// these ids.
		deleteBaseDataUseRange(entityNumber, ids);
		List saveData = new ArrayList(load.length);
		for (DynamicObject data : load) {
			data.set("createorg", org);
			data.set("org", org);

			saveData.add(data);
		}
		if ((saveData != null) && (saveData.size() > 0)) {
			SaveServiceHelper.save((DynamicObject[]) saveData.toArray(new DynamicObject[0]));

			handleUseData(saveData);
		}
		if (baseDataCtrlPlugin != null)
			baseDataCtrlPlugin.afterPermChangeCheck(ids);
	}

	private void deleteBaseDataUseRange(String objectType, List<Long> dataIDs) {
		try {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(objectType);
			String baseDataTableName = dt.getAlias();
			DBRoute dbRoute = null;
			String dbRouteKey = dt.getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);

			// Use range table is the entity alias plus "_U", e.g. "t_bd_x" becomes "t_bd_x_U".
			String bsaeDataUseRangeTableName = baseDataTableName + "_U";
			String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where fdataid = ?";

			List paramsList = new ArrayList(dataIDs.size());
			Object[] params = null;
			for (Long dataId : dataIDs) {
				params = new Object[] { dataId };
				paramsList.add(params);
			}
			DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	// Removes the use registrations of the saved data in a new transaction, then runs the org change handler.
	private void handleUseData(List<DynamicObject> saveData) {
		// The list must be non-empty; table and route come from the first object, so every object
		// must share its entity type.
		DynamicObject dataInfo = saveData.get(0);
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		String bsaeDataUseRegTableName = baseDataTableName + "UseReg";

		DBRoute dbRoute = null;

		String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);

		StringBuilder sb = new StringBuilder();
		sb.append("delete from ").append(bsaeDataUseRegTableName).append(" where fdataid in (");
		Object[] param = new Object[saveData.size()];
		for (int i = 0; i < saveData.size(); i++) {
			// One placeholder per object, e.g. three objects give "where fdataid in ( ?, ?, ?)".
			sb.append(" ?");
			param[i] = saveData.get(i).getPkValue();
			if (i != saveData.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(")");

		// The delete runs in its own transaction, committed or rolled back independently of the
		// caller's.
		TXHandle h = TX.requiresNew();
		Throwable e = null;
		try {
			try {
				DB.execute(dbRoute, sb.toString(), param);
			} catch (Exception e1) {
				h.markRollback();
				throw e1;
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (h != null)
				if (e != null)
					try {
						h.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				else
					h.close();
		}
		// Runs after the delete transaction has closed.
		for (DynamicObject obj : saveData)
			BaseDataServiceHelper.baseDataOrgChangeHandler(obj);
	}

	public Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> createOrgs) {
		// Keyed by create org as a string; each found strategy is also cached under entity + "_" +
		// org, e.g. "bd_x_100".
		Map allBdCtrlStrgyMap = new HashMap(16);

		String bdCtrlStrgy = null;
		String key = null;

		String selectPro = "id, entryentity.ctrlstrategy, entryentity.createorg";
		QFilter[] qf = new QFilter[2];

		qf[0] = new QFilter("basedataview.basedata", "=", entity);
		qf[1] = new QFilter("entryentity.createorg", "in", createOrgs);

		DynamicObjectCollection strgyCol = QueryServiceHelper.query("bd_bdctrlstrtgy", selectPro, qf);
		if ((strgyCol != null) && (strgyCol.size() > 0)) {
			for (DynamicObject strgy : strgyCol) {
				Object createOrg = strgy.get("entryentity.createorg");
				key = entity + "_" + createOrg;
				bdCtrlStrgy = strgy.getString("entryentity.ctrlstrategy");
				BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
				allBdCtrlStrgyMap.put(String.valueOf(createOrg), bdCtrlStrgy);
			}
		}
		qf = new QFilter[1];
		qf[0] = new QFilter("basedataid", "=", entity);
		selectPro = "defaultctrlstrategy";
		DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectPro, qf);
		if ((defStrgyCol != null) && (defStrgyCol.size() > 0)) {
			// Only the first default row is used.
			bdCtrlStrgy = ((DynamicObject) defStrgyCol.get(0)).getString("defaultctrlstrategy");
			// The default fills every requested org only when no org had an explicit strategy;
			// otherwise orgs without one get no entry.
			if (allBdCtrlStrgyMap.isEmpty())
				for (Long createOrg : createOrgs) {
					key = entity + "_" + createOrg;
					BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
					allBdCtrlStrgyMap.put(String.valueOf(createOrg), bdCtrlStrgy);
				}
		}
		return allBdCtrlStrgyMap;
	}
}
