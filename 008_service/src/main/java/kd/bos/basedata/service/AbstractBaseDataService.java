/*
 * Maintains the per-organization assignment tables that sit beside a base-data entity's main
 * table, and supplies organization-tree lookups and control-view lookups used alongside them. Each
 * save method derives its table name from the entity's alias and its database route from the
 * entity's route key. It then reads the stored rows for the requested data and organization IDs in
 * one IN query, works out for each organization which pairs are missing, and batch-inserts them
 * inside a transaction. The use-registration save can also batch-update stored rows whose
 * organization fields differ. The organization helpers query bos_org_structure and find
 * descendants by prefix matching on the "!"-separated longnumber path; the class keeps no instance
 * state.
 */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>提供基础资料服务相关的服务方法</p>
 * 
 */
public abstract class AbstractBaseDataService {

	private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataService.class);

	/**
	 * Table-name suffixes appended to the entity alias: an alias A gives use-range table A_U,
	 * use-registration table AUseReg and, below, exclusion table AExc.
	 */
	private static final String BASEDATAUSERANGESUFFIX = "_U";
	private static final String BASEDATAUSEREGSUFFIX = "UseReg";

	public static final String BASEDATAEXCSUFFIX = "Exc";

	/**
	 * Property path used both as the selected field and as the key that reads it back from each
	 * row.
	 */
	private static final String ORG_ID = "org.id";

	/**
	 * Flag on bos_org_structure rows; the direct-subordinate lookup keeps only rows where it is
	 * false, and the descendant lookups take its wanted value as an argument.
	 */
	protected static final String FIELD_ISCTRLUNIT = "isctrlunit";

	/**
	 * 保存基础数据使用范围
	 * 
	 * @param entityID 实体编码标识
	 * @param dataIds 基础数据ID列表
	 * @param useOrgIds 使用组织ID列表
	 */
	public void saveBaseDataUseRange(String entityID, List<Long> dataIds, List<Long> useOrgIds) {
		// Returns before any metadata or database access, so empty input opens no transaction.
		if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
			return;
		}

		// Removes duplicate organizations so each one is processed once and the IN list has no
		// repeats.
		Set<Long> useOrgSet = new HashSet<>(useOrgIds);

		// The metadata must be a BillEntityType or the cast fails; its alias names the main table
		// from which both side tables are derived.
		BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
		String baseDataTableName = entityType.getAlias();
		String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
		// Parameter arrays for this statement must be ordered (use org, data id), as built further
		// down.
		String insertUseRangeSQL = " insert into " + baseDataUseRangeTableName
				+ "(FUseOrgID, FDataID) values(?, ?)";

		String dbRouteKey = entityType.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		// The work runs in a new transaction, separate from the caller's. A failure rolls back
		// only these inserts, is logged and is passed on to the caller.
		TXHandle txHandle = TX.requiresNew();

		try {
			int dataSize = dataIds.size();
			List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size() * dataSize);
			// These three sets are reused for every organization and cleared at the end of each
			// pass, so no organization's IDs leak into the next.
			Set<Long> savedDataIds = new HashSet<Long>(dataSize);
			Set<Long> excedDataIds = new HashSet<Long>(dataSize);
			Set<Long> needSaveDataIds = new HashSet<Long>(dataSize);

			SqlBuilder useRangeQuery = new SqlBuilder();
			useRangeQuery.append(" select fdataid,fuseorgid from ");
			useRangeQuery.append(baseDataUseRangeTableName);
			useRangeQuery.append("  where ");
			// The IN on both columns returns every stored pair whose org and data ID are both
			// requested; the rows are then grouped by org so each org sees only its own data.
			useRangeQuery.appendIn("fuseorgid", new ArrayList<>(useOrgSet));
			useRangeQuery.append("  and ");
			useRangeQuery.appendIn("fdataid", new ArrayList<>(dataIds));

			Map<Long, List<Long>> allUseRange = new HashMap<>(useOrgSet.size());
			try (DataSet useRangeDs = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRangeQuery)) {
				for (Row row : useRangeDs) {
					// Rows without a data ID are skipped; each org's list gathers the data IDs
					// already stored for it.
					if (row.getLong("fdataid") == null)
						continue;
						Long useOrgId = row.getLong("fuseorgid");
						List<Long> tempDataIds = allUseRange.get(useOrgId);
						if (null == tempDataIds) {
							tempDataIds = new ArrayList<>(16);
						}
						Long dataid = row.getLong("fdataid");
						tempDataIds.add(dataid);
						allUseRange.put(useOrgId, tempDataIds);
				}
			}

			// Same query shape on the exclusion table; pairs listed there must never be inserted
			// into the use range.
			SqlBuilder excQuery = new SqlBuilder();
			excQuery.append(" select fdataid,fuseorgid from ");
			excQuery.append(bsaeDataExcTableName);
			excQuery.append("  where ");
			excQuery.appendIn("fuseorgid", new ArrayList<>(useOrgSet));
			excQuery.append("  and ");
			excQuery.appendIn("fdataid", new ArrayList<>(dataIds));

			Map<Long, List<Long>> allExcData = new HashMap<>(useOrgSet.size());
			try (DataSet excDs = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, excQuery)) {
				for (Row row : excDs) {
					if (row.getLong("fdataid") == null)
						continue;
						Long useOrgId = row.getLong("fuseorgid");
						List<Long> tempDataIds = allExcData.get(useOrgId);
						if (null == tempDataIds) {
							tempDataIds = new ArrayList<>(16);
						}
						Long dataid = row.getLong("fdataid");
						tempDataIds.add(dataid);
						allExcData.put(useOrgId, tempDataIds);
				}
			}

			List<Long> tempDataIds;
			// For each org the insert set is the requested IDs minus stored minus excluded; e.g.
			// IDs {1,2,3}, org 9 with 1 stored and 3 excluded, inserts only (9,2).
			for (Long useOrgID : useOrgSet) {
				needSaveDataIds.addAll(dataIds);
				tempDataIds = allUseRange.get(useOrgID);
				if (null != tempDataIds) {
					savedDataIds.addAll(tempDataIds);
				}
				needSaveDataIds.removeAll(savedDataIds);

				// 去除排除表中的数据
				tempDataIds = allExcData.get(useOrgID);
				if (null != tempDataIds) {
					excedDataIds.addAll(tempDataIds);
				}
				needSaveDataIds.removeAll(excedDataIds);

				for (Long dataId : needSaveDataIds) {
					Object[] params = { useOrgID, dataId };
					paramsList.add(params);
					// Flushes every 10000 rows so a single batch stays bounded; whatever is left
					// after the last org is flushed after the loop.
					if (paramsList.size() == 10000) {
						DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);
						paramsList.clear();
					}
				}
				savedDataIds.clear();
				needSaveDataIds.clear();
				excedDataIds.clear();
			}

			if (!paramsList.isEmpty()) {
				DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);// 插入剩余数据
			}

		} catch (Exception e) {
			LOGGER.error(
					ResManager.loadKDString("批量保存基础数据使用范围", "AbstractBaseDataService_0", "bos-mservice-bd", new Object[0]), e);
			txHandle.markRollback();
			// The exception is rethrown after rollback is marked; the finally block closes the
			// handle on both the normal and the failing path.
			throw e;
		} finally {
			txHandle.close();
		}
	}

	/**
	 * 保存基础数据使用范围
	 * 
	 * @param dataArr 基础资料data模型数据
	 * @param useOrgList 使用组织ID列表
	 */
	public void saveBaseDataUseRange(DynamicObject[] dataArr, List<Long> useOrgList) {
		// A null or empty array or org list is a silent no-op.
		if ((dataArr == null) || (dataArr.length == 0) || CollectionUtils.isEmpty(useOrgList)) {
			return;
		}
		// The entity, and so the target table, comes from the first element only; every element is
		// expected to belong to that entity.
		DynamicObject dataInfo = dataArr[0];
		String entityID = dataInfo.getDataEntityType().getName();
		List<Long> dataIds = new ArrayList<>(dataArr.length);
		for (DynamicObject data : dataArr) {
			// Each primary key must be a Long, otherwise the cast throws before any database work.
			dataIds.add((Long) data.getPkValue());
		}
		saveBaseDataUseRange(entityID, dataIds, useOrgList);
	}

	/**
	 * Sends and clears the batch only when the list size is a multiple of 1000, e.g. 999 rows
	 * return with the list kept and 1000 rows flush; the route comes from the given object's
	 * entity.
	 */
	private void executeInsertOp(DynamicObject dataInfo, String sql, List<Object[]> paramsList) {
		if ((paramsList.size() % 1000) != 0) {
			return;
		}
		String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		DB.executeBatch(dbRoute, sql, paramsList);
		paramsList.clear();
	}

	/**
	 * Single-object form, wrapped in a one-element array for the array overload.
	 */
	void saveBaseDataUseRange(DynamicObject dataInfo, List<Long> useOrgList) {
		DynamicObject[] dataArr = { dataInfo };
		saveBaseDataUseRange(dataArr, useOrgList);
	}

	void saveBaseDataUseReg(String entityID, List<Long> dataIds, Long createOrgID, Long adminOrgID,
			List<Long> useOrgIds, String ctrlStrategy, boolean isAssign) {
		// Passes 0 as the assigning org so the full overload always has a non-null value to store
		// and compare.
		Long assignOrgID = 0L;
		saveBaseDataUseReg(entityID, dataIds, createOrgID, adminOrgID, useOrgIds, ctrlStrategy, isAssign, assignOrgID);
	}

	void saveBaseDataUseReg(String entityID, List<Long> dataIds, Long createOrgID, Long adminOrgID,
			List<Long> useOrgIds, String ctrlStrategy, boolean isAssign, Long assignOrgID) {
		// Empty data or org lists return before a transaction is opened.
		if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
			return;
		}

		Set<Long> useOrgSet = new HashSet<>(useOrgIds);

		BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
		String baseDataTableName = entityType.getAlias();
		String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		// Seven columns; the insert parameter arrays below follow exactly this order, with the
		// assign flag passed as a string.
		String insertSql = " insert into " + baseDataUseRegTableName
				+ "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";

		String dbRouteKey = entityType.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		// Unlike the use-range save, this joins the caller's transaction if one exists.
		// markRollback therefore affects the enclosing work too, and the exception is passed
		// on to the caller.
		TXHandle txHandle = TX.beginRequired();

		try {
			List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size());
			Set<Long> savedDataIds = new HashSet<Long>(dataIds.size());
			Set<Long> needSaveDataIds = new HashSet<Long>(dataIds.size());
			// 修改使用权分配信息的(使用组织木变更，数据ID没变的)
			List<Object[]> fixUseregParmList = new ArrayList<Object[]>();
			// 修改使用权分配信息的SQL
			StringBuilder fixUseregSql = new StringBuilder();
			// Holds the "1"/"0" value written to FIsAssign by both the insert and the update.
			String isAssignStr = "'1'";
			if (isAssign) {
				isAssignStr = "1";
			} else {
				isAssignStr = "0";
			}

			// Also reads the stored create, admin and assign orgs so existing rows can be compared
			// with the requested values.
			SqlBuilder useRegQuery = new SqlBuilder();
			useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid,fadminorgid,fassignorgid from ");
			useRegQuery.append(baseDataUseRegTableName);
			useRegQuery.append("  where ");
			useRegQuery.appendIn("fuseorgid", new ArrayList<>(useOrgSet));
			useRegQuery.append("  and ");
			useRegQuery.appendIn("fdataid", new ArrayList<>(dataIds));

			Map<Long, List<Long>> allUseReg = new HashMap<>(useOrgSet.size());
			// Keyed by the org ID text followed directly by the data ID text, giving one map of
			// stored org fields per pair.
			Map<String, Map<String, Long>> allUseRegMap = new HashMap<>(useOrgSet.size());
			try (DataSet useRegDs = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRegQuery)) {
				for (Row row : useRegDs) {
					Long dataId = row.getLong("fdataid");
					if (dataId == null)
						continue;
					Long createorgid = row.getLong("fcreateorgid");
					Long adminorgid = row.getLong("fadminorgid");
					Long assignorgid = row.getLong("fassignorgid");
					Long useOrgId = row.getLong("fuseorgid");
					// 记录使用组织下的使用范围信息
					List<Long> tempDataIds = allUseReg.get(useOrgId);
					if (null == tempDataIds) {
						tempDataIds = new ArrayList<>(16);
					}
					tempDataIds.add(dataId);
					allUseReg.put(useOrgId, tempDataIds);
					// 记录单笔的使用权分配信息
					Map<String, Long> tempMap = new HashMap<String, Long>(5);
					tempMap.put("useOrgId", useOrgId);
					tempMap.put("dataId", dataId);
					tempMap.put("createOrgID", createorgid);
					tempMap.put("adminOrgID", adminorgid);
					tempMap.put("assignOrgID", assignorgid);
					allUseRegMap.put(useOrgId + "" + dataId, tempMap);
				}
			}

			Map<String, Long> tempMap;
			Long tmpUseOrgId;
			Long tmpDataId;
			Long tmpCreateOrgID;
			Long tmpAdminOrgID;
			Long tmpAssignOrgID;

			// Update statement for stored pairs; it rewrites the three org columns and the assign
			// flag but leaves the control strategy as stored.
			fixUseregSql.append("update ").append(baseDataUseRegTableName).append(" set ");
			fixUseregSql.append(" fcreateorgid = ?,fadminorgid = ?,fassignorgid = ?,fisassign = ?");
			fixUseregSql.append(" where fuseorgid = ? and fdataid = ? ");

			for (Long useOrgID : useOrgSet) {

				if (null != allUseReg.get(useOrgID)) {
					savedDataIds.addAll(allUseReg.get(useOrgID));
				}
				// All requested IDs are checked for updates before the already-stored ones are
				// subtracted, so stored pairs reach the comparison below.
				needSaveDataIds.addAll(dataIds);

				for (Long dataId : needSaveDataIds) {

					// 比较旧单笔的使用权分配信息和需要保存的使用权分配信息,有变化的直接修改
					tempMap = allUseRegMap.get(useOrgID + "" + dataId);
					if (null == tempMap) {
						continue;
					}
					tmpUseOrgId = tempMap.get("useOrgId");
					tmpDataId = tempMap.get("dataId");
					tmpCreateOrgID = tempMap.get("createOrgID");
					tmpAdminOrgID = tempMap.get("adminOrgID");
					tmpAssignOrgID = tempMap.get("assignOrgID");
					if (useOrgID.equals(tmpUseOrgId) && dataId.equals(tmpDataId)) {
						// An update is queued when any of the create, admin or assign orgs differs
						// from the stored value; a change in the assign flag alone queues none.
						// The requested org IDs are dereferenced here, so they must be non-null
						// whenever a stored row is found.
						if (!createOrgID.equals(tmpCreateOrgID) || !adminOrgID.equals(tmpAdminOrgID)
								|| !assignOrgID.equals(tmpAssignOrgID)) {
							Object[] fixUseregParm = { createOrgID, adminOrgID, assignOrgID, isAssignStr, useOrgID,
									dataId };
							fixUseregParmList.add(fixUseregParm);
						}
					}
				}

				// After the comparison pass only pairs with no stored row remain, and those become
				// inserts.
				needSaveDataIds.removeAll(savedDataIds);

				for (Long dataId : needSaveDataIds) {
					Object[] params = { useOrgID, dataId, createOrgID, adminOrgID, ctrlStrategy, isAssignStr,
							assignOrgID };
					paramsList.add(params);
					if (paramsList.size() == 10000) {
						DB.executeBatch(dbRoute, insertSql, paramsList);
						paramsList.clear();
					}
				}
				savedDataIds.clear();
				needSaveDataIds.clear();
			}

			if (!paramsList.isEmpty()) {
				DB.executeBatch(dbRoute, insertSql, paramsList);
			}
			// Updates are sent in one batch after all inserts and are not split by size.
			if (!fixUseregParmList.isEmpty()) {
				DB.executeBatch(dbRoute, fixUseregSql.toString(), fixUseregParmList);
			}
		} catch (Exception e) {
			LOGGER.error(
					ResManager.loadKDString("批量保存基础数据使用关系失败", "AbstractBaseDataService_1", "bos-mservice-bd", new Object[0]), e);
			txHandle.markRollback();
			// Rollback marks the caller's enclosing transaction as well, since this joined it, and
			// the exception then propagates.
			throw e;
		} finally {
			txHandle.close();
		}
	}

	void saveBaseDataUseReg(DynamicObject[] dataArr, Long createOrgID, Long adminOrgID, List<Long> useOrgList,
			String ctrlStrategy) {
		// Only a null org list is rejected; an empty list gives no loop passes and so no inserts.
		if ((dataArr == null) || (dataArr.length == 0) || (null == useOrgList)) {
			return;
		}

		Set<Long> useOrgSet = new HashSet<>(useOrgList);

		DynamicObject dataInfo = dataArr[0];
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		// This form writes FIsAssign as the literal '0' and leaves out the assign-org column.
		String insertSql = " insert into " + baseDataUseRegTableName
				+ "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign) values(?, ?, ?, ?, ?,'0') ";

		String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		TXHandle txHandle = TX.beginRequired();

		try {
			List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size());
			// Data IDs come from primary keys cast to Long; the set merges repeated objects.
			Set<Long> dataIds = new HashSet<Long>(dataArr.length);
			for (DynamicObject data : dataArr) {
				dataIds.add((Long) data.getPkValue());
			}

			SqlBuilder useRegQuery = new SqlBuilder();
			useRegQuery.append(" select fdataid,fuseorgid from ");
			useRegQuery.append(baseDataUseRegTableName);
			useRegQuery.append("  where ");
			useRegQuery.appendIn("fuseorgid", new ArrayList<>(useOrgSet));
			useRegQuery.append("  and ");
			useRegQuery.appendIn("fdataid", new ArrayList<>(dataIds));

			Map<Long, List<Long>> allUseReg = new HashMap<>(useOrgSet.size());
			try (DataSet useRegDs = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRegQuery)) {
				for (Row row : useRegDs) {
					if (row.getLong("fdataid") == null)
						continue;

					Long useOrgId = row.getLong("fuseorgid");
					List<Long> tempDataIds = allUseReg.get(useOrgId);
					if (null == tempDataIds) {
						tempDataIds = new ArrayList<>(16);
					}
					Long dataid = row.getLong("fdataid");
					tempDataIds.add(dataid);
					allUseReg.put(useOrgId, tempDataIds);
				}
			}

			Set<Long> savedDataIds = new HashSet<Long>(dataArr.length);
			Set<Long> needSaveDataIds = new HashSet<Long>(dataArr.length);

			// Per org, inserts only the data IDs with no stored registration row; stored rows are
			// never updated here.
			for (Long useOrgID : useOrgSet) {

				if (null != allUseReg.get(useOrgID)) {
					savedDataIds.addAll(allUseReg.get(useOrgID));
				}
				needSaveDataIds.addAll(dataIds);

				needSaveDataIds.removeAll(savedDataIds);

				for (Long dataId : needSaveDataIds) {
					Object[] params = { useOrgID, dataId, createOrgID, adminOrgID, ctrlStrategy };
					paramsList.add(params);
					if (paramsList.size() == 10000) {
						DB.executeBatch(dbRoute, insertSql, paramsList);
						paramsList.clear();
					}
				}
				savedDataIds.clear();
				needSaveDataIds.clear();
			}

			if (!paramsList.isEmpty()) {
				DB.executeBatch(dbRoute, insertSql, paramsList);
			}
		} catch (Exception e) {
			LOGGER.error(
					ResManager.loadKDString("批量保存基础数据使用关系失败", "AbstractBaseDataService_1", "bos-mservice-bd", new Object[0]), e);
			txHandle.markRollback();
			// On failure the error is logged and the transaction is marked for rollback, but the
			// method returns normally and the caller receives no exception.
			return;
		} finally {
			txHandle.close();
		}
	}

	/**
	 * Maps each entity ID to its control-view object, first from bd_basedataview and, for entities
	 * not found there, from the default strategies in bd_bddefctrlstrtgy. Entities found in
	 * neither table are absent from the result, and empty input returns the immutable empty map.
	 */
	Map<String, DynamicObject> getCtrlViews(Set<String> entityIds) {
		if (CollectionUtils.isEmpty(entityIds)) {
			return Collections.emptyMap();
		}
		Map<String, DynamicObject> result = new HashMap<String, DynamicObject>(16);
		// Working copy that tracks which entities are still unresolved, so the fallback query only
		// asks for those.
		Set<String> copyEntityIds = new HashSet<>(entityIds);

		QFilter[] baseDataFilters = { new QFilter("basedata", "in", entityIds) };
		Map<Object, DynamicObject> baseDataViews = 
				BusinessDataServiceHelper.loadFromCache("bd_basedataview", "ctrlview.treetype, basedata",
						baseDataFilters);
		if (null != baseDataViews && baseDataViews.size() > 0) {
			for (DynamicObject dataView : baseDataViews.values()) {
				// If several views name the same entity, the one visited last overwrites the
				// earlier ones in the result.
				String entityId = dataView.getDynamicObject("basedata").getPkValue().toString();
				result.put(entityId, dataView.getDynamicObject("ctrlview"));
				copyEntityIds.remove(entityId);
			}
		}
		if (CollectionUtils.isEmpty(copyEntityIds)) {
			return result;
		}

		// Fallback lookup by basedataid for entities that have no base-data view row.
		QFilter[] qFilters = { new QFilter("basedataid", "in", copyEntityIds) };
		Map<Object, DynamicObject> defaultCtrlStrategies = 
				BusinessDataServiceHelper.loadFromCache("bd_bddefctrlstrtgy", "ctrlview.treetype, basedataid",
						qFilters);
		if (null != defaultCtrlStrategies && defaultCtrlStrategies.size() > 0) {
			for (DynamicObject defaultCtrlStrategy : defaultCtrlStrategies.values()) {
				String entityId = defaultCtrlStrategy.getDynamicObject("basedataid").getPkValue().toString();
				result.put(entityId, defaultCtrlStrategy.getDynamicObject("ctrlview"));
			}
		}
		return result;
	}

	/**
	 * <p>获取基础资料创建组织</p>
	 * @param baseData baseData
	 * @return Long
	 */
	public Long getBaseDataCreateOrgId(DynamicObject baseData) {
		return getBaseDataCreateOrgId(baseData, 0L);
	}

	/**
	 * <p>获取基础资料创建组织</p>
	 * @param baseData baseData
	 * @param defaultValue 默认组织
	 * @return Long
	 */
	public Long getBaseDataCreateOrgId(DynamicObject baseData, Long defaultValue) {
		// The createorg value may be a loaded reference object, whose primary key is returned, or
		// a bare Long ID; anything else, or null, yields the default.
		Object org = baseData.get("createorg");
		if (Objects.isNull(org)) {
			return defaultValue;
		}
		if (org instanceof DynamicObject) {
			DynamicObject createOrg = (DynamicObject) org;
			return (Long) createOrg.getPkValue();
		}
		if (org instanceof Long) {
			return (Long) baseData.get("createorg");
		}
		return defaultValue;
	}

	/**
	 * 获取直接下级的组织ID列表
	 * @param orgViewId 组织视图ID
	 * @param parentOrgId 当前父级组织ID
	 * @return 直接下级的组织ID列表
	 */
	public List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
		// 直接下级的组织ID列表
		ORM orgViewOrm = ORM.create();
		// Selects enabled, non-frozen orgs in the given view whose parent is the given org and
		// whose control-unit flag is false; grandchildren are not included.
		List<Long> directSubOrgIds = new ArrayList<>(16);
		QFilter viewFilter = new QFilter("view.id", "=", orgViewId);
		QFilter parentFilter = new QFilter("parent.id", "=", parentOrgId);
		QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
		QFilter ctrlUnitFilter = new QFilter(FIELD_ISCTRLUNIT, "=", Boolean.FALSE);
		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		// The class name passed here is only the query's tag; the query itself runs on
		// bos_org_structure.
		try (DataSet ds =
				orgViewOrm.queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure", 
						ORG_ID + ",longnumber",
						new QFilter[] {viewFilter, ctrlUnitFilter, parentFilter, enableFilter, freezeFilter})) {
			for (Row row : ds) {
				if (row.getLong(ORG_ID) == null)
					continue;
					directSubOrgIds.add(row.getLong(ORG_ID));
			}
		}

		// Returns a separate list holding the same IDs.
		List<Long> allSubOrgIds = new ArrayList<>();
		allSubOrgIds.addAll(directSubOrgIds);
		return allSubOrgIds;
	}

	/**
	 * 获取父级组织下的下级组织ID列表，按传入的LongNumber匹配
	 * @param orgViewId 组织视图ID
	 * @param parentOrgId 父级组织ID
	 * @param longNumbers 父级组织的LongNumber
	 * @param isCtrlUnit 管理单元（true）or 核算单元（false）
	 * @return 下级组织ID列表
	 */
	private List<Long> getAllSubordinateOrgs(Long orgViewId, Long parentOrgId, List<String> longNumbers,
			boolean isCtrlUnit) {
		// A set, so an org that matches more than one parent prefix is returned once.
		Set<Long> childOrgIds = new HashSet<>();
		// 获取父级组织的LongNumber
		QFilter viewFilter = new QFilter("view.id", "=", orgViewId);
		QFilter parentFilter = new QFilter("org.id", "=", parentOrgId);
		QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
		// The parent's structure row in this view must exist and be enabled, since its longnumber
		// is read straight after loading.
		DynamicObject parentStructure = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
				new QFilter[] {viewFilter, parentFilter, enableFilter});

		// 获取当前父级组织的longnumber
		String longnumber = parentStructure.getString("longnumber");

		// 获取所有下级组织
		QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "!" + "%");
		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		QFilter statusFilter = new QFilter("org.status", "=", "C");
		QFilter isctrlunitFilter = new QFilter(FIELD_ISCTRLUNIT, "=", isCtrlUnit);
		// The query returns every enabled, non-frozen, status C descendant of the parent
		// (longnumber starting with the parent's path plus "!") that has the wanted control-unit
		// flag.
		QFilter[] filters =
				new QFilter[] {longnumberFilter, freezeFilter, statusFilter, enableFilter, viewFilter, isctrlunitFilter};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs.longnumber", "bos_org_structure",
				"org,longnumber", filters, null)) {
			String longNumber = null;
			for (Row row : dataSet) {
				longNumber = row.getString("longnumber");
				// Keeps only rows lying under at least one of the given longnumbers, e.g. parent
				// path "01!02" keeps "01!02!07" but not "01!03!07"; an empty list keeps nothing.
				for (String parentLongNumber : longNumbers) {
					if (longNumber.startsWith(parentLongNumber + "!")) {
						childOrgIds.add(row.getLong("org"));
					}
				}
			}
		}
		return new ArrayList<>(childOrgIds);
	}

	/**
	 * <p>根据上一级组织ID列表，获取所有子孙组织的ID列表，解析组织的longNumber</p>
	 * @param orgViewId orgViewId
	 * @param directSubOrgIds directSubOrgIds
	 * @param flag flag
	 * @param isCtrlUnit isCtrlUnit
	 * @return List
	 */
	private List<Long> getAllSubordinateOrgs(Long orgViewId, List<Long> directSubOrgIds, boolean flag,
			boolean isCtrlUnit) {
		// 根据上一级组织获取所有下级组织的longnumber
		QFilter orgFilter = new QFilter("org", "in", directSubOrgIds);
		// Filters for the starting orgs: in this view, not frozen, status C, enabled and matching
		// the control-unit flag.
		QFilter viewFilter = new QFilter("view", "=", orgViewId);
		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		QFilter statusFilter = new QFilter("org.status", "=", "C");
		QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
		QFilter isctrlunitFilter = new QFilter(FIELD_ISCTRLUNIT, "=", isCtrlUnit);
		QFilter[] filters =
				new QFilter[] {orgFilter, freezeFilter, statusFilter, enableFilter, viewFilter, isctrlunitFilter};
		String parentLongNumber = null;
		// 上一级组织的longnumber列表
		List<String> parentLongnumberList = new ArrayList<String>();
		// Rows come sorted by longnumber so that an org's descendants follow it directly.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs", "bos_org_structure",
				"longnumber", filters, "longnumber")) {
			for (Row row : dataSet) {
				String longnumber = row.getString("longnumber");
				if (StringUtils.isBlank(longnumber)) {
					continue;
				}
				// A path under the last kept prefix is skipped, since the prefix query for its
				// ancestor already covers it; e.g. "01!02", "01!02!05", "01!03" keep only "01!02!"
				// and "01!03!".
				if (parentLongNumber != null) {
					if (longnumber.startsWith(parentLongNumber)) {
						continue;
					}
				}
				// The trailing "!" makes the later like-match return descendants only, so the
				// starting orgs themselves are left out of the result.
				parentLongNumber = longnumber + "!";
				parentLongnumberList.add(parentLongNumber);
			}
		}
		Set<Long> childOrgIds = new HashSet<>();
		// One query per kept prefix; IDs are gathered in a set so overlaps appear once.
		for (String longnumber : parentLongnumberList) {
			QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "%");
			filters = new QFilter[] {longnumberFilter, freezeFilter, statusFilter, enableFilter, viewFilter,
					isctrlunitFilter};
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					"kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs.longnumber",
					"bos_org_structure", "org", filters, null)) {
				for (Row row : dataSet) {
					childOrgIds.add(row.getLong("org"));
				}
			}
		}
		return new ArrayList<>(childOrgIds);
	}

	/**
	 * Each element of the parameter list is {data ID, use org ID} and is inserted as given when
	 * that pair has no stored use-range row, in its own new transaction.
	 */
	public void savePrivateBaseDataUseRange(String entityID, List<Object[]> privateParams) {
		if (CollectionUtils.isEmpty(privateParams)) {
			return;
		}
		BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
		String baseDataTableName = entityType.getAlias();
		String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		// Column order here is (data, org), the reverse of the other use-range insert, to match
		// the order of the caller's arrays.
		String insertUseRangeSQL = " insert into " + baseDataUseRangeTableName + "(FDataID, FUseOrgID) values(?, ?)";

		String dbRouteKey = entityType.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		TXHandle txHandle = TX.requiresNew();
		try {
			int dataSize = privateParams.size();
			List<Object[]> paramsList = new ArrayList<Object[]>(dataSize);
			// Distinct orgs and data IDs, used only to build the IN query for stored rows.
			Set<Object> useOrgSet = new HashSet<Object>(dataSize);
			Set<Object> dataIds = new HashSet<Object>(dataSize);

			for (Object[] privateParam : privateParams) {
				Object dataId = privateParam[0];
				Object useOrgId = privateParam[1];
				dataIds.add(dataId);
				useOrgSet.add(useOrgId);
			}

			SqlBuilder useRangeQuery = new SqlBuilder();
			useRangeQuery.append(" select fdataid,fuseorgid from ");
			useRangeQuery.append(baseDataUseRangeTableName);
			useRangeQuery.append("  where ");
			useRangeQuery.appendIn("fuseorgid", new ArrayList<Object>(useOrgSet));
			useRangeQuery.append("  and ");
			useRangeQuery.appendIn("fdataid", new ArrayList<Object>(dataIds));

			Map<String, Object> savedUseRange = new HashMap<String, Object>(useOrgSet.size());
			try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRangeQuery)) {
				for (Row row : ds) {
					Long dataId = row.getLong("fdataid");
					if (dataId == null)
						continue;
					Long useOrgId = row.getLong("fuseorgid");
					// Key is the data ID text followed by the org ID text; the lookup below builds
					// it in the same order from the caller's values, so it matches only when those
					// values print the same as the stored Longs.
					savedUseRange.put(dataId + "" + useOrgId, "1");
				}
			}

			for (Object[] privateParam : privateParams) {
				Object dataId = privateParam[0];
				Object useOrgId = privateParam[1];

				if (null == savedUseRange.get(dataId + "" + useOrgId)) {
					paramsList.add(privateParam);
				}
				// Checked after every element so each batch is sent as soon as it reaches 10000
				// rows; the remainder is sent after the loop.
				if (paramsList.size() == 10000) {
					DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);
					paramsList.clear();
				}
			}

			if (!paramsList.isEmpty()) {
				DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);
			}

		} catch (Exception e) {
			LOGGER.error(ResManager.loadKDString("批量保存私有基础数据使用范围", "AbstractBaseDataService_0", "bos-mservice-bd",
					new Object[0]), e);
			txHandle.markRollback();
			// Rollback affects only this new transaction; the error is logged and rethrown to the
			// caller.
			throw e;
		} finally {
			txHandle.close();
		}
	}
}
