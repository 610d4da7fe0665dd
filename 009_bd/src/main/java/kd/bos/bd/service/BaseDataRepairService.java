/*
 * Checks and repairs the org-scoping data of one base-data entity, given its entity name, whose
 * metadata alias names the main table and, by suffix, its use-range (_U), Exc and UseReg tables.
 * Every method resolves the alias and a DB route from the metadata and then runs plain SQL on that
 * route. dataRepair runs a fixed chain: it re-points dangling master ids, restores missing
 * use-range rows, and then, only if one use org still sees several records sharing a master id,
 * removes extra rows through repairDupUseRang. fixExcTable, fixTreeBasedataLeaf and the two check
 * methods are separate entry points. The class keeps no mutable state apart from the static
 * logger.
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 服务端基础资料修复类
 */
public class BaseDataRepairService {

	/**
	 * Appended to the base table alias to name the assignment table that repairDupUseRang deletes
	 * from and getUnInsertExcHistory reads; getUnInsertExcHistory writes the same suffix as a
	 * literal, so both must change together.
	 */
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	/**
	 * Appended to the alias to name the table of (use org, data id, create org) rows;
	 * repairDupUseRang and fixExcTable write to it, and deleteExcedUseRange removes the use-range
	 * rows that it lists. getUnInsertExcHistory also spells this suffix as a literal.
	 */
	public static final String BASEDATAEXCSUFFIX = "Exc";
	/**
	 * Appended to the alias to name the use-range table, whose rows link a record (FDataID) to an
	 * org that uses it (FUseOrgID).
	 */
	public static final String BASEDATAUSERANGESUFFIX = "_U";
	/**
	 * Set once in the static block; used only by checkIsLackingOfData and
	 * checkHasSameMasterIdInUseRange to log query failures at info level.
	 */
	private static Log logger;

	static {
		logger = LogFactory.getLog(BaseDataRepairService.class);
	}

	/**
	 * 数据检查
	 *
	 * @param entityType
	 * @return true：有数据修复异常
	 */
	public boolean checkHasDuplicateData(final String entityType) {

		// Reports whether any (use org, master id) group in the use-range join has two or more
		// records. Example: use org 100 has use-range rows for records 41 and 55, both with master
		// id 7, so the group (100, 7) counts 2 and the result is true.
		boolean hasDuplicateData = false;
		final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		// 基础资料数据表名
		final String baseDataTableName = dt.getAlias();
		// 对应的使用组织范围表
		final String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

		DBRoute dbRoute = null;
		// The route comes from the entity's metadata, so every statement for this entity runs on
		// the entity's own database; only the org long-number query in repairDupUseRang uses
		// DBRoute.base.
		final String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		// 构建sql 查出同一使用组织下主数据重复的数据
		final StringBuilder checkSql = new StringBuilder();
		checkSql.append(" select u.FUseOrgID forgid , t.FMASTERID FMASTERID, count(t.FMASTERID) from ");
		checkSql.append(bsaeDataUseRangeTableName).append(" u inner join ").append(baseDataTableName);
		// Grouping by use org and master id and keeping counts above 1 leaves exactly the groups
		// in which one org sees more than one record of the same master data.
		checkSql.append(" t on u.FDataID = t.fid group by u.FUseOrgID, t.FMASTERID having count(t.FMASTERID) > 1 ");

		// 执行sql
		try (final DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, checkSql.toString(),
				new Object[0])) {
			// Only the presence of a first row matters; no row content is read.
			if (ds.hasNext()) {
				hasDuplicateData = true;
			}
		}
		return hasDuplicateData;
	}

	/**
	 * 数据修复
	 *
	 * @param entityType
	 * @return 修复结果
	 */
	public boolean dataRepair(final String entityType) {

		// Runs the repair steps in order: master ids first, then the two use-range inserts, then
		// the duplicate check, and only if it finds groups, the Exc-based delete and the duplicate
		// repair. Each step reads what the earlier ones wrote.
		boolean dataRepairResult = true;
		final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		// 基础资料数据表名
		final String baseDataTableName = dt.getAlias();
		final String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
		// 对应的使用组织范围表
		final String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

		DBRoute dbRoute = null;
		final String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);

		// 将masterid没有对应数据的记录更新为fid
		final String fixMasterIdSql = " Update " + baseDataTableName
				+ " set fmasterid = fid where fmasterid not in(select fid from (select fid from " + baseDataTableName
				+ ") t) ";
		// The update runs inside a TX.required scope that is closed by the try-with-resources.
		try (final TXHandle txHandle = TX.required()) {
			DB.execute(dbRoute, fixMasterIdSql);
		}
		// 自建数据补录修复
		this.repairSelfCreateData(dbRoute, baseDataTableName, bsaeDataExcTableName, bsaeDataUseRangeTableName);
		// 修复当前组织没有使用组织范围的数据
		this.repairSelCreateUnSaveUseRange(dbRoute, baseDataTableName, bsaeDataUseRangeTableName);
		// 检查有没有一对多问题
		final boolean hasDuplicateData = this.checkHasDuplicateData(entityType);
		// With no duplicate group left, the Exc-based delete and the duplicate repair are skipped.
		if (!hasDuplicateData) {
			dataRepairResult = true;
			return dataRepairResult;
		}
		// 删除多余的使用范围
		this.deleteExcedUseRange(dbRoute, bsaeDataUseRangeTableName, bsaeDataExcTableName);

		// 数据重复修复
		this.repairDupUseRang(entityType, dbRoute, baseDataTableName, bsaeDataExcTableName, bsaeDataUseRangeTableName,
				null, null);

		// Every path that returns gives true; a database failure surfaces as an exception instead
		// of a false result.
		dataRepairResult = true;
		return dataRepairResult;
	}

	/**
	 * 数据修复 针对组织下无使用范围的数据补录对应使用组织范围表
	 *
	 * @param dbRoute
	 * @param baseDataTableName
	 * @param bsaeDataUseRangeTableName
	 */
	private void repairSelCreateUnSaveUseRange(final DBRoute dbRoute, final String baseDataTableName,
			final String bsaeDataUseRangeTableName) {

		// Gives each record a use-range row for its own create org when it has none. Example:
		// record fid 55 created by org 100 with no (55, 100) row gets the row (55, 100, 100).
		final StringBuilder insertUseRangeSql = new StringBuilder();
		insertUseRangeSql.append(" insert into ").append(bsaeDataUseRangeTableName);
		insertUseRangeSql.append(" (fdataid, fcreateorgid, fuseorgid) ");
		insertUseRangeSql.append("select t.fid fdataid, t.fcreateorgid fcreateorgid,t.fcreateorgid fuseorgid from ");
		insertUseRangeSql.append(baseDataTableName).append(" t ");
		insertUseRangeSql.append("where not exists ");
		insertUseRangeSql.append("(select fdataid from ").append(bsaeDataUseRangeTableName).append(" u ");
		insertUseRangeSql.append("where u.FDataID = t.fid and u.FUseOrgID = t.FCREATEORGID)");
		// The single insert-select runs inside a TX.required scope that is closed by the
		// try-with-resources.
		try (final TXHandle txHandle = TX.required()) {
			DB.execute(dbRoute, insertUseRangeSql.toString());
		}
	}

	/**
	 * 自建数据补录修复
	 *
	 * @param dbRoute
	 * @param baseDataTableName
	 * @param bsaeDataExcTableName
	 * @param bsaeDataUseRangeTableName
	 */
	private void repairSelfCreateData(final DBRoute dbRoute, final String baseDataTableName,
			final String bsaeDataExcTableName, final String bsaeDataUseRangeTableName) {
		// 自建数据补录
		final StringBuilder insertUseRangeSql = new StringBuilder();
		// Copies Exc rows back into the use-range table when the exists test matches them against
		// the base table and when no use-range row yet exists for that (use org, data id) pair.
		insertUseRangeSql.append(" insert into ").append(bsaeDataUseRangeTableName)
				.append(" (fdataid, fcreateorgid, fuseorgid) ").append(" select fdataid, fcreateorgid, fuseorgid from ")
				.append(bsaeDataExcTableName).append(" e where exists(select fid from ").append(baseDataTableName)
				.append(" where fcreateorgid = fuseorgid and fid = fdataid) ")
				.append(" and not exists (select fdataid from ").append(bsaeDataUseRangeTableName)
				.append(" u where u.FUseOrgID = e.FUSEORGID and u.FDataID = e.FDATAID) ");
		// 清除多余的自建数据过渡表记录
		final StringBuilder deleteExcSql = new StringBuilder();
		// Deletes the Exc rows matched by the same exists test used by the insert, so rows that
		// were copied back do not stay listed in both tables.
		deleteExcSql.append(" delete from ").append(bsaeDataExcTableName).append(" where exists(select fid from ")
				.append(baseDataTableName).append(" where fcreateorgid = fuseorgid and fid = fdataid); ");
		// Both statements share one transaction, and the insert must run first because the delete
		// removes the rows that the insert reads.
		try (final TXHandle txHandle = TX.required()) {
			DB.execute(dbRoute, insertUseRangeSql.toString());
			DB.execute(dbRoute, deleteExcSql.toString());
		}
	}

	/**
	 * 重复数据进行修复
	 *
	 * @param entityType
	 */
	public void repairDupUseRang(final String entityType, final List<Long> useOrgIds, final List<Long> dataIds) {
		// Resolves the table names and the route from the entity metadata, then hands off to the
		// full overload.
		final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		// 基础资料数据表名
		final String baseDataTableName = dt.getAlias();
		// 对应的自建数据信息过渡表
		final String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
		// 对应的使用组织范围表
		final String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		DBRoute dbRoute = null;
		final String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		// The caller's dataIds list fills the masterIds parameter, so it filters by t.FMASTERID;
		// null or empty lists mean no filter.
		this.repairDupUseRang(entityType, dbRoute, baseDataTableName, bsaeDataExcTableName, bsaeDataUseRangeTableName,
				useOrgIds, dataIds);
	}

	/**
	 * <p>
	 * 函数名：repairDupUseRang
	 * </p>
	 * <p>
	 * 描述：修复一对多的数据
	 * </p>
	 *
	 * @param entityType
	 * @param dbRoute
	 * @param baseDataTableName
	 * @param bsaeDataExcTableName
	 * @param bsaeDataUseRangeTableName
	 * @param masterIds
	 * @param useOrgIds
	 */
	public void repairDupUseRang(final String entityType, final DBRoute dbRoute, final String baseDataTableName,
			final String bsaeDataExcTableName, final String bsaeDataUseRangeTableName, final List<Long> useOrgIds,
			final List<Long> masterIds) {

		// 获取权控方案视图
		final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
		// Parents and long numbers are resolved within this control view, so without one the
		// method writes nothing.
		if (null == ctrlview) {
			// 没有权控视图时不需执行下面的逻辑
			return;
		}
		// 查询重复的使用组织范围数据
		final Map<String, Set<String>> useOrgDataMap = this.queryDupUseRange(dbRoute, bsaeDataUseRangeTableName,
				baseDataTableName, useOrgIds, masterIds);
		// An empty map means no (use org, master id) group has more than one record within the
		// given filters.
		if (useOrgDataMap.size() == 0) {
			// 无异常数据 修复结束
			return;
		}

		// 组装组织的LongNumber的参数
		final Long orgViewId = (Long) ctrlview.getPkValue();
		final Map<String, String> orgLongNumberMap = new HashMap<>(16);
		final StringBuilder orgLongNumberSql = new StringBuilder(
				" select forgid, flongnumber from t_org_structure where fviewid = ?");
		final List<Long> params = new ArrayList<>(16);
		params.add(orgViewId);

		// 构建sql in的条件
		final Set<Long> allOrgs = new HashSet<>(16);
		// The caller's use orgs are included in the lookup even when they have no duplicate group.
		if (!CollectionUtils.isEmpty(useOrgIds)) {
			allOrgs.addAll(useOrgIds);
		}
		String[] strArr = null;
		Set<String> tempDataIdSet = null;
		Long tempUseOrgID = null;
		Long tempCreateOrgID = null;
		// Collects every use org from the keys and every create org from the values, so one query
		// can fetch all the long numbers the loop below needs.
		for (final Map.Entry<String, Set<String>> entry : useOrgDataMap.entrySet()) {
			final String key = entry.getKey();
			tempDataIdSet = entry.getValue();
			// A key such as "100_7" splits into use org 100 and master id 7; each value such as
			// "200_41" splits into create org 200 and data id 41.
			strArr = key.split("_");
			// 使用组织id
			tempUseOrgID = Long.parseLong(strArr[0]);
			allOrgs.add(tempUseOrgID);
			for (final String value : tempDataIdSet) {
				strArr = value.split("_");
				// 创建组织id
				tempCreateOrgID = Long.parseLong(strArr[0]);
				allOrgs.add(tempCreateOrgID);
			}
		}
		final StringBuilder useOrgParams = new StringBuilder();

		// When this point is reached the map has at least one key, so allOrgs holds at least one
		// id and the in-list is always added.
		if (!CollectionUtils.isEmpty(allOrgs)) {
			allOrgs.stream().forEach(orgId -> {
				useOrgParams.append("?,");
			});
			// The trailing comma is stripped, so three orgs give "in(?,?,?)".
			orgLongNumberSql.append(" and FOrgID in(").append(useOrgParams.substring(0, useOrgParams.length() - 1))
					.append(")");
			params.addAll(allOrgs);
		}

		// 查询出相关的组织longnumber
		try (final DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), DBRoute.base,
				orgLongNumberSql.toString(), params.toArray(new Object[0]))) {
			// Orgs that have no row under this view are left out of the map, and looking them up
			// later gives a null long number.
			Long orgID = null;
			String longNumber = null;
			for (final Row row : ds) {
				orgID = row.getLong("forgid");
				longNumber = row.getString("flongnumber");
				orgLongNumberMap.put(orgID.toString(), longNumber);
			}
		}

		Set<String> dataIdSet = null;
		// map 的key、value字符串分割的数组
		String[] strArray = null;
		// map key 里的useorgid字符串
		String useOrgIDStr = null;
		// map value 里的createorgid字符串
		String createOrgIDStr = null;
		// map value 里的fid字符串
		String dataIDStr = null;
		// 使用组织id
		Long useOrgID = null;
		// 创建组织id
		Long createOrgID = null;
		// 数据id
		Long dataID = null;

		// 属于需要修复的一对多数据
		// 生成执行的sql
		final String insertExcSql = "insert into " + bsaeDataExcTableName
				+ " (FUSEORGID, FDATAID, FCREATEORGID) values(?,?,?)";
		// The UseReg and use-range deletes take the same (FUseOrgID, FDataID) parameters, so one
		// parameter list serves both.
		final String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		final String deleteUseRegSql = "delete from " + bsaeDataUseRegTableName
				+ " where FUseOrgID = ? and FDataID = ?";
		final String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName
				+ " where FUseOrgID = ? and FDataID = ?";

		// These lists gather rows across all groups and are flushed in batches, so statements for
		// one group can run in a later batch than the group itself.
		final List<Object[]> insertExcParamList = new ArrayList<>();
		final List<Object[]> deleteParamList = new ArrayList<>();
		final Set<String> createOrgSet = new HashSet<>(16);
		String lastCreateOrg;
		// Each map entry is one duplicate group, one use org seeing several records of one master
		// id; the group keeps one record and the others lose their use-range and UseReg rows for
		// that org.
		for (final Map.Entry<String, Set<String>> entry : useOrgDataMap.entrySet()) {
			final String key = entry.getKey();
			dataIdSet = entry.getValue();
			// key的格式为 使用组织_主数据id value的格式为 创建组织_数据内码
			strArray = key.split("_");
			// 获取map key里的使用组织id
			useOrgIDStr = strArray[0];
			// 转换成long类型的usrOrgID
			useOrgID = Long.parseLong(useOrgIDStr);
			// 是否是同一个创建组织下的数据
			boolean isSameCreataorg = false;
			// The set and the previous-value tracker are reset for each group, so create orgs from
			// one group never mix with another's.
			createOrgSet.clear();
			lastCreateOrg = null;
			// 属于同一个创建组织下的数据 留下框架id最小的数据id 其他的作为历史数据记录
			Long minID = 0L;
			// 遍历相同使用组织对应的对应创建组织及aid
			for (final String value : dataIdSet) {
				strArray = value.split("_");
				// 获取map value里创建组织id
				createOrgIDStr = strArray[0];
				// 获取数据id
				dataIDStr = strArray[1];
				createOrgID = Long.parseLong(createOrgIDStr);
				dataID = Long.parseLong(dataIDStr);
				createOrgSet.add(createOrgIDStr);
				// The value 0 marks that no data id has been read yet; the first id replaces it
				// and the check below then keeps the smallest one.
				if (minID.equals(0L)) {
					minID = dataID;
				}
				// The flag is decided by the size check after the loop: it is set only when every
				// entry shares one create org.
				if (!isSameCreataorg && createOrgIDStr.equals(lastCreateOrg)) {
					isSameCreataorg = true;
				}
				lastCreateOrg = createOrgIDStr;
				if (dataID < minID) {
					minID = dataID;
				}
			}

			isSameCreataorg = createOrgSet.size() == 1;
			// The group holds records from different create orgs, so the record to keep is chosen
			// by org rank instead of by the smallest id.
			if (!isSameCreataorg) {
				String maxLongNumber = "";
				Long maxCreateOrgID = 0L;
				String longNumber;
				boolean isSupOrg;
				for (final String value : dataIdSet) {
					strArray = value.split("_");
					// 获取map value里创建组织id
					createOrgIDStr = strArray[0];
					// 获取数据id
					dataIDStr = strArray[1];
					createOrgID = Long.parseLong(createOrgIDStr);
					dataID = Long.parseLong(dataIDStr);
					// 获取创建组织对应的longnumber
					longNumber = orgLongNumberMap.get(createOrgIDStr);
					// A record created by the use org itself wins at once, and the break drops any
					// ancestor chosen earlier in the loop.
					if (createOrgID.equals(useOrgID)) {
						maxLongNumber = longNumber;
						maxCreateOrgID = createOrgID;
						// 如果创建组织等于使用组织 不需要进行上级的判断 结束循环
						break;
					}
					// 判断创建组织是不是使用组织的上级
					isSupOrg = OrgUnitServiceHelper.isParentOrg(ctrlview.getString("number"), createOrgID, useOrgID);
					// Among create orgs that are parents of the use org and have a long number,
					// the longest long number wins, and a tie keeps the first one seen. Example:
					// with ancestors whose long numbers have lengths 2 and 5, the org of length 5
					// is chosen.
					if (longNumber != null && longNumber.length() > maxLongNumber.length() && isSupOrg) {
						maxLongNumber = longNumber;
						maxCreateOrgID = createOrgID;
					}
				}

				// The smallest data id created by the chosen org is kept. If no entry matched that
				// org, keepDataID stays null and every entry in the group is queued for deletion.
				Long keepDataID = null;
				for (final String value : dataIdSet) {
					strArray = value.split("_");
					createOrgID = Long.parseLong(strArray[0]);
					dataID = Long.parseLong(strArray[1]);
					if (createOrgID.equals(maxCreateOrgID) && (keepDataID == null || dataID < keepDataID)) {
						keepDataID = dataID;
					}
				}
				// 删除对应的使用范围表数据
				for (final String value : dataIdSet) {
					strArray = value.split("_");
					// 获取map value里创建组织id
					createOrgIDStr = strArray[0];
					// 获取数据id
					dataIDStr = strArray[1];
					createOrgID = Long.parseLong(createOrgIDStr);
					dataID = Long.parseLong(dataIDStr);
					// Only the kept record keeps its use-range and UseReg rows for this org.
					if (dataID.equals(keepDataID)) {
						continue;
					}
					// In this branch the removed pairs are only deleted and no Exc row is written
					// for them.
					deleteParamList.add(new Object[] { useOrgID, dataID });
				}
			} else {
				// 插入数据过渡库和删除对应的使用范围表数据
				for (final String value : dataIdSet) {
					strArray = value.split("_");
					// 获取map value里创建组织id
					createOrgIDStr = strArray[0];
					// 获取数据id
					dataIDStr = strArray[1];
					createOrgID = Long.parseLong(createOrgIDStr);
					dataID = Long.parseLong(dataIDStr);
					// When all records share one create org, the record with the smallest data id
					// stays. Example: values "300_41" and "300_55" keep 41, and 55 is recorded in
					// Exc and deleted.
					if (dataID.equals(minID)) {
						continue;
					}
					// The Exc row keeps the create org, so the removed pair remains on record with
					// its origin.
					insertExcParamList.add(new Object[] { useOrgID, dataID, createOrgID });
					deleteParamList.add(new Object[] { useOrgID, dataID });
				}
			}

			// The batches are sent when a list holds exactly 1000 rows after a group has been
			// processed; rows still pending are sent after the loop.
			if (insertExcParamList.size() == 1000) {
				// 执行插入数据表语句
				DB.executeBatch(dbRoute, insertExcSql, insertExcParamList);
				insertExcParamList.clear();
			}
			// The UseReg delete runs before the use-range delete with the same pairs; no explicit
			// transaction wraps these batches.
			if (deleteParamList.size() == 1000) {
				// 执行批量删除
				DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamList);
				// 执行批量删除
				DB.executeBatch(dbRoute, deleteUseRangeSql, deleteParamList);
				deleteParamList.clear();
			}
		}
		// Sends whatever the 1000-row flushes left over, including everything when fewer than 1000
		// rows were gathered.
		if (insertExcParamList.size() > 0) {
			// 执行插入数据表语句
			DB.executeBatch(dbRoute, insertExcSql, insertExcParamList);
		}
		if (deleteParamList.size() > 0) {
			// 执行批量删除
			DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamList);
			// 执行批量删除
			DB.executeBatch(dbRoute, deleteUseRangeSql, deleteParamList);
		}
	}

	/**
	 * Returns a map from "useOrg_masterId" to the set of "createOrg_dataId" strings for every
	 * record in a duplicate group, optionally limited to given use orgs and master ids.
	 */
	private Map<String, Set<String>> queryDupUseRange(final DBRoute dbRoute, final String bsaeDataUseRangeTableName,
			final String baseDataTableName, final List<Long> useOrgIds, final List<Long> masterIds) {
		// 使用组织_主数据id 与对应的 创建组织_数据id 的map
		final Map<String, Set<String>> useOrgDataMap = new HashMap<>();

		// 查询sql
		final StringBuilder dupUseRangeSql = new StringBuilder();
		// Joins each use-range row to its record and to the duplicate-group subquery, so only rows
		// that belong to a group with two or more records come back.
		dupUseRangeSql.append(
				" select u.FUseOrgID FUseOrgID, t.fmasterid fmasterid, t.fcreateorgid fcreateorgid, t.fid fdataid from ");
		dupUseRangeSql.append(bsaeDataUseRangeTableName).append(" u inner join ");
		dupUseRangeSql.append(baseDataTableName).append(" t on u.FDataID = t.fid ");
		dupUseRangeSql.append(
				" inner join (select u.FUseOrgID forgid , t.FMASTERID FMASTERID, count(t.FMASTERID) from ");
		dupUseRangeSql.append(bsaeDataUseRangeTableName).append(" u inner join ");
		dupUseRangeSql.append(baseDataTableName)
				.append(" t on u.FDataID = t.fid group by u.FUseOrgID, t.FMASTERID having count(t.FMASTERID) > 1) tmp ");
		dupUseRangeSql.append(" on tmp.forgid = u.FUseOrgID and tmp.FMASTERID = t.FMASTERID ");

		final StringBuilder useOrgParams = new StringBuilder();
		final StringBuilder dataParams = new StringBuilder();

		// The where clause is written only when at least one filter list is non-empty; null and
		// empty lists are treated alike.
		if (!CollectionUtils.isEmpty(useOrgIds) || !CollectionUtils.isEmpty(masterIds)) {
			dupUseRangeSql.append(" where ");
			if (!CollectionUtils.isEmpty(useOrgIds)) {
				useOrgIds.stream().forEach(useOrgId -> {
					useOrgParams.append("?,");
				});
				dupUseRangeSql.append(" u.FUseOrgID in(").append(useOrgParams.substring(0, useOrgParams.length() - 1))
						.append(")");
			}
			if (!CollectionUtils.isEmpty(masterIds)) {
				masterIds.stream().forEach(masterId -> {
					dataParams.append("?,");
				});
				// The "and" is added only when the use-org condition was written before it.
				if (useOrgParams.length() > 0) {
					dupUseRangeSql.append(" and ");
				}
				dupUseRangeSql.append(" t.FMASTERID in(").append(dataParams.substring(0, dataParams.length() - 1))
						.append(")");
			}
		}
		// Bind values follow the placeholder order: use-org ids first, then master ids.
		final List<Long> params = new ArrayList<>(16);
		if (!CollectionUtils.isEmpty(useOrgIds)) {
			params.addAll(useOrgIds);
		}
		if (!CollectionUtils.isEmpty(masterIds)) {
			params.addAll(masterIds);
		}
		Set<String> dataIdSet = null;

		try (final DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute,
				dupUseRangeSql.toString(), params.toArray(new Object[0]))) {
			// 使用组织id
			Long useOrgID = null;
			// 主数据id
			Long masterID = null;
			// 创建组织id
			Long createOrgID = null;
			// 数据id
			Long dataID = null;
			String key = null;
			String value = null;
			for (final Row row : ds) {
				useOrgID = row.getLong("FUseOrgID");
				masterID = row.getLong("fmasterid");
				createOrgID = row.getLong("fcreateorgid");
				dataID = row.getLong("fdataid");
				// The keys and values are underscore-joined strings, which repairDupUseRang splits
				// on "_" and parses back into longs.
				key = useOrgID + "_" + masterID;
				value = createOrgID + "_" + dataID;
				dataIdSet = useOrgDataMap.get(key);
				// The set removes repeated (create org, data id) pairs that the joins may return
				// more than once.
				if (dataIdSet == null) {
					dataIdSet = new HashSet<>();
					useOrgDataMap.put(key, dataIdSet);
				}
				dataIdSet.add(value);
			}
		}

		return useOrgDataMap;
	}

	/**
	 * <p>
	 * 函数名：deleteExcedUseRange
	 * </p>
	 * <p>
	 * 描述：删除已记录在自建数据过渡表中的使用范围数据
	 * </p>
	 *
	 * @param dbRoute
	 * @param bsaeDataUseRangeTableName
	 * @param bsaeDataExcTableName
	 */
	private void deleteExcedUseRange(final DBRoute dbRoute, final String bsaeDataUseRangeTableName,
			final String bsaeDataExcTableName) {
		// Deletes every use-range row whose (use org, data id) pair also appears in the Exc table.
		final StringBuilder deleteExcedUseRangeSql = new StringBuilder();
		deleteExcedUseRangeSql.append(" DELETE FROM ").append(bsaeDataUseRangeTableName);
		deleteExcedUseRangeSql.append(" AS u WHERE EXISTS (SELECT e.fdataid FROM ").append(bsaeDataExcTableName);
		deleteExcedUseRangeSql.append(" AS e WHERE (u.FUseOrgID=e.FUSEORGID AND u.FDataID=e.FDATAID)) ");
		// The delete runs inside a TX.required scope that is closed by the try-with-resources.
		try (final TXHandle txHandle = TX.required()) {
			DB.execute(dbRoute, deleteExcedUseRangeSql.toString());
		}
	}

	// 专门用于修复自建重复是否要自建的一对多数据

	/**
	 * <p>
	 * 函数名：fixExcTable
	 * </p>
	 * <p>
	 * 描述：自建重复修复，找到自建数据的id，join 除自建数据外的数据，即原先在勾选是否自建的情况没有插入过渡表，需要补录回去
	 * <p>
	 *
	 * @param entityID
	 * @param orgIDs
	 */
	public void fixExcTable(final String entityID, final List<Long> orgIDs) {
		// 获得可修复的分配信息 未修复的分配信息
		final List<Object[]> fixHistoryExcList = this.getUnInsertExcHistory(entityID, orgIDs);
		// Nothing is written when getUnInsertExcHistory finds no pairs; otherwise each found pair
		// is recorded in Exc and its use-range row is removed.
		if (fixHistoryExcList.size() > 0) {
			final String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
			final DBRoute dbRoute = DBRoute.of(dbRouteKey);
			final String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
			final String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
			final String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

			final StringBuilder insertExcSQL = new StringBuilder();
			insertExcSQL.append("insert into ").append(bsaeDataExcTableName);
			insertExcSQL.append("(fuseorgid, fdataid, fcreateorgid) values (?,?,?)");
			// The Exc insert runs before the use-range delete and outside the TX block that wraps
			// the delete.
			DB.executeBatch(dbRoute, insertExcSQL.toString(), fixHistoryExcList);

			final StringBuilder deleteUseRangeql = new StringBuilder();
			deleteUseRangeql.append("delete from ").append(bsaeDataUseRangeTableName);
			deleteUseRangeql.append(" where FDataID = ? and fuseorgid = ? ");
			final List<Object[]> parmList = new ArrayList<>(fixHistoryExcList.size());
			Object useOrgId;
			Object dataId;
			for (final Object[] objArr : fixHistoryExcList) {
				useOrgId = objArr[0];
				dataId = objArr[1];
				// Each row is reordered from (use org, data id) to (data id, use org) to match the
				// placeholder order of the delete.
				parmList.add(new Object[] { dataId, useOrgId });
			}
			// Only the batch delete is wrapped in the TX.required scope.
			try (final TXHandle txHandle = TX.required()) {
				DB.executeBatch(dbRoute, deleteUseRangeql.toString(), parmList);
			}
		}
	}

	/**
	 * <p>
	 * 函数名：getUnInsertExcHistory
	 * </p>
	 * <p>
	 * 描述：获得未插入过渡表但已分配的历史数据
	 * </p>
	 *
	 * @param entityID
	 * @param uesOrgIDs
	 * @return
	 */
	public List<Object[]> getUnInsertExcHistory(final String entityID, final List<Long> uesOrgIDs) {

		// Lists the assigned UseReg pairs (use org, data id, create org) that have no Exc row
		// although the use org has created its own record with the same master id.
		final String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
		final String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
		final DBRoute dbRoute = DBRoute.of(dbRouteKey);
		final String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
		final String bsaeDataExcTableName = baseDataTableName + "Exc";
		final Object[] paramList = new Object[] {};
		final StringBuilder sql = new StringBuilder();
		sql.append("select ur.fuseorgid fuseorgid, ur.fdataid fdataid, ur.fcreateorgid fcreateorgid from ");
		sql.append(bsaeDataUseRegTableName).append(" ur ");
		sql.append("inner join ").append(baseDataTableName).append(" s ");
		// The join on s keeps only assignment rows flagged fisassign '1'; the join on t then
		// requires a record that shares the assigned record's master id and was created by the
		// assigned use org.
		sql.append("on s.fid = ur.fdataid and ur.fisassign = '1' ");
		sql.append("inner join ").append(baseDataTableName).append(" t");
		sql.append(" on t.fmasterid = s.fmasterid and t.fcreateorgid = ur.fuseorgid ");
		sql.append("where ");
		// uesOrgIDs must not be null, because size() is called on it; an empty list adds no org
		// filter. The ids are written into the SQL as literals, which is why paramList stays
		// empty.
		if (uesOrgIDs.size() > 0) {
			sql.append("ur.fuseorgid in(");
			for (int i = 0; i < uesOrgIDs.size(); i++) {
				sql.append(uesOrgIDs.get(i));
				if (i < uesOrgIDs.size() - 1) {
					sql.append(',');
				}
			}
			sql.append(") and");
		}
		// The not-exists test skips pairs already in Exc, so running fixExcTable again does not
		// insert them twice.
		sql.append(" ur.fisassign = '1' and not exists ");
		sql.append("(select fdataid,fcreateorgid,fuseorgid from ");
		sql.append(bsaeDataExcTableName).append(" exc ");
		sql.append("where exc.fuseorgid = ur.fuseorgid and exc.fdataid = ur.fdataid);");
		return DB.query(dbRoute, sql.toString(), paramList,
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(final ResultSet rs) throws Exception {
						// The fetch size serves only as the list's starting capacity; the list
						// grows as rows are read.
						final List<Object[]> resultList = new ArrayList<>(rs.getFetchSize());
						while (rs.next()) {
							final Object[] resultObj = new Object[3];
							// The columns are read by position in select order, so each array is
							// (use org, data id, create org), the column order of the Exc insert
							// in fixExcTable.
							resultObj[0] = rs.getLong(1);
							resultObj[1] = rs.getLong(2);
							resultObj[2] = rs.getLong(3);
							resultList.add(resultObj);
						}
						return resultList;
					}
				});
	}

	/**
	 * <p>
	 * 函数名：fixTreeBasedataLeaf
	 * </p>
	 * <p>
	 * 描述：函数修复树形基础资料原父结点与新建子结点创建组织不一致问题
	 * </p>
	 *
	 * @param entityID
	 *            元数据id
	 */
	public void fixTreeBasedataLeaf(final String entityID) {
		// 获取父子节点创建组织不一致的数据的SQL
		final StringBuilder getAllErrorDataSQL = new StringBuilder();
		// The cast requires the entity's metadata to be a BillEntityType.
		final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
		DBRoute dbRoute = null;
		final String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		final String baseDataTableName = dt.getAlias();
		// Selects every parent and child pair in the tree where the child has a different create
		// org from its parent; the pf-prefixed columns belong to the parent row t.
		getAllErrorDataSQL.append(
				"select t.fid as pfid,t.fmasterid as fmasterid,t.fnumber as pfnumber,t.fcreateorgid as pfcreateorgid,t.fctrlstrategy as pfctrlstrategy,");
		getAllErrorDataSQL.append(" t.fparentid as pfparentid,t.fisleaf as pfisleaf,a.fid,a.fcreateorgid,a.fparentid,a.fisleaf,a.fctrlstrategy");
		getAllErrorDataSQL.append(" from ").append(baseDataTableName);
		getAllErrorDataSQL.append(" t inner join ").append(baseDataTableName);
		getAllErrorDataSQL.append(" a on t.fid = a.fparentid");
		// Parents whose fctrlstrategy is '5' are left out of the repair.
		getAllErrorDataSQL.append(" where t.fcreateorgid <> a.fcreateorgid and t.fctrlstrategy <> '5'");
		// 异常数据的map集合
		final List<Map<String, Object>> allErrorDatas = new ArrayList<>(1000);
		// 存储异常数据的父节点ID
		final List<Long> pIds = new ArrayList<>(1000);
		final List<Long> masterids = new ArrayList<>(1000);
		try (final DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,
				getAllErrorDataSQL.toString(), null)) {
			Map<String, Object> tempMap;
			for (final Row row : ds) {
				final Long pId = row.getLong("pfid");
				final Long masterid = row.getLong("fmasterid");
				final String pNumber = row.getString("pfnumber");
				final Long pCreateOrgId = row.getLong("pfcreateorgid");
				final String pCtrlstrategy = row.getString("pfctrlstrategy");
				final Long pParentId = row.getLong("pfparentid");
				final String pIsleaf = row.getString("pfisleaf");
				final Long id = row.getLong("fid");
				final Long createOrgId = row.getLong("fcreateorgid");
				final Long parentId = row.getLong("fparentid");
				final Long isLeaf = row.getLong("fisleaf");
				final Long ctrlstrategy = row.getLong("fctrlstrategy");
				// The fmasterid stored here is the parent's master id, and the new parent is later
				// looked up by it.
				tempMap = new HashMap<>(12);
				tempMap.put("pfid", pId);
				tempMap.put("fmasterid", masterid);
				tempMap.put("pfnumber", pNumber);
				tempMap.put("pfcreateorgid", pCreateOrgId);
				tempMap.put("pfctrlstrategy", pCtrlstrategy);
				tempMap.put("pfparentid", pParentId);
				tempMap.put("pfisleaf", pIsleaf);
				tempMap.put("fid", id);
				tempMap.put("fcreateorgid", createOrgId);
				tempMap.put("fparentid", parentId);
				tempMap.put("fisleaf", isLeaf);
				tempMap.put("fctrlstrategy", ctrlstrategy);
				allErrorDatas.add(tempMap);
				pIds.add(pId);
				masterids.add(masterid);
			}
		}
		// All of the parent-repair steps are skipped when no mismatched pair exists; the leaf
		// cleanup after this block still runs.
		if (!CollectionUtils.isEmpty(allErrorDatas)) {
			// The parents are loaded by id into a map keyed by primary key; pairs whose parent is
			// not found are skipped in each of the three loops below.
			final Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper.loadFromCache(pIds.toArray(),
					entityID);
			final String selectProps = "id,createorg,masterid";

			final QFilter filter3 = new QFilter("masterid", "in", masterids);

			final QFilter[] allFilters = new QFilter[] { filter3 };
			// Loads every record sharing one of the collected master ids, so the loop can tell
			// whether the child's create org already owns a copy of the parent.
			final DynamicObject[] alldatas = BusinessDataServiceHelper.load(entityID, selectProps, allFilters);

			for (final Map<String, Object> errorData : allErrorDatas) {
				final DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
				if (null == baseData) {
					continue;
				}
				final Long createorgid = Long.valueOf(errorData.get("fcreateorgid").toString());
				// The loaded parent is given the child's create org as use org and marked non-leaf
				// before it is handed to handleModify.
				baseData.set("useorg", createorgid);
				baseData.set("isleaf", "0");
				// 判断是否存在含有相同masterid,createorgid的数据
				boolean ifIdentify = false;
				// The check is true when some loaded record has the child's create org and the
				// parent's master id.
				for (final DynamicObject data : alldatas) {
					if (createorgid.equals(Long.valueOf(data.get("createorg.id").toString()))
							&& baseData.get("masterid").equals(data.get("masterid"))) {
						ifIdentify = true;
					}
				}
				// handleModify is called only when no such record exists.
				if (!ifIdentify) {
					BaseDataServiceHelper.handleModify(baseData);
				}
			}
			// 基础资料新建父节点处理结束, 查询数据库中的新父节点
			final String selectProperties = "id,createorg,masterid";

			final QFilter filter1 = new QFilter("masterid", "in", masterids);

			final QFilter[] filters = new QFilter[] { filter1 };

			// The reload happens after the handleModify calls, so records they added can be found
			// as new parents.
			final DynamicObject[] newParents = BusinessDataServiceHelper.load(entityID, selectProperties, filters);
			final List<Object[]> params = new ArrayList<>(allErrorDatas.size());
			Long masterid;
			Long id;
			Long createorg;
			Long newParentId;
			for (final Map<String, Object> errorData : allErrorDatas) {
				final DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
				if (null == baseData) {
					continue;
				}
				masterid = Long.valueOf(errorData.get("fmasterid").toString());
				id = Long.valueOf(errorData.get("fid").toString());
				createorg = Long.valueOf(errorData.get("fcreateorgid").toString());
				final Object[] param;
				// Looks up the record that has the parent's master id and the child's create org;
				// a child with no match keeps its old parent.
				newParentId = this.getNewParentId(masterid, createorg, newParents);
				if (null != newParentId) {
					// The values follow the placeholder order: new parent id, child id, then child
					// create org.
					param = new Object[] { newParentId, id, createorg };
					params.add(param);
				}
			}
			if (!CollectionUtils.isEmpty(params)) {
				final StringBuilder updateParentIdSQL = new StringBuilder();
				updateParentIdSQL.append("update ").append(baseDataTableName);
				updateParentIdSQL.append(" set fparentid  = ? where fid  = ? and fcreateorgid = ?");
				DB.executeBatch(dbRoute, updateParentIdSQL.toString(), params);
			}
			// 处理原父节点数据叶子节点标识不正确问题
			final String selectProperties2 = "id,masterid,parent";

			// Loads the records that still have one of the old parents, after the parent ids above
			// were updated.
			final QFilter filter2 = new QFilter("parent.id", "in", pIds);

			final QFilter[] filters2 = new QFilter[] { filter2 };
			final DynamicObject[] childs = BusinessDataServiceHelper.load(entityID, selectProperties2, filters2);
			// 需要进行叶子节点标识处理的父节点集合,数据内码
			final List<Object> updateLeafParamsList = new ArrayList<>();
			final StringBuilder updateParamsbd = new StringBuilder();
			Long pid;
			DynamicObject tempChild;
			for (final Map<String, Object> errorData : allErrorDatas) {
				final DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
				if (null == baseData) {
					continue;
				}
				pid = Long.valueOf(errorData.get("pfid").toString());
				// Only whether a child exists matters; an old parent with no remaining child
				// becomes a leaf.
				tempChild = this.getChilds(pid, childs);
				if (null == tempChild) {
					// A parent id can be added more than once when that parent had several
					// mismatched children.
					updateLeafParamsList.add(pid);
					updateParamsbd.append("?,");
				}
			}
			if (!CollectionUtils.isEmpty(updateLeafParamsList)) {
				final SqlBuilder updateIsLeafSQL = new SqlBuilder();
				updateIsLeafSQL.append("update ").append(baseDataTableName);
				updateIsLeafSQL.append(" set  fisleaf  = '1'  where ");
				updateIsLeafSQL.appendIn("fid", updateLeafParamsList);
				DB.execute(dbRoute, updateIsLeafSQL);
			}
		}

		// This pass runs over the whole table, whether or not mismatched pairs were found above.
		final StringBuilder getHaveNoParentSQL = new StringBuilder();
		getHaveNoParentSQL.append("select fid from ").append(baseDataTableName);
		getHaveNoParentSQL.append(" p where fisleaf = '0' and not exists ( select fid from ");
		getHaveNoParentSQL.append(baseDataTableName);
		// Any non-leaf that has no child is marked as a leaf.
		getHaveNoParentSQL.append(" c where c.fparentid = p.fid)");
		final List<Object> haveNoParentList = new ArrayList<>(16);
		try (final DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,
				getHaveNoParentSQL.toString(), null)) {
			Long id;
			for (final Row row : ds) {
				id = row.getLong("fid");
				haveNoParentList.add(id);
			}
		}

		// The leaf update is skipped when no non-leaf record lacks children.
		if (!CollectionUtils.isEmpty(haveNoParentList)) {
			final SqlBuilder updateIsLeafSQL = new SqlBuilder();
			updateIsLeafSQL.append("update ").append(baseDataTableName);
			updateIsLeafSQL.append(" set  fisleaf  = '1'  where ");
			updateIsLeafSQL.appendIn("fid", haveNoParentList);
			DB.execute(dbRoute, updateIsLeafSQL);
		}
	}

	/**
	 * Linear scan that returns the first child whose parent id equals pid, or null; callers use it
	 * only as an existence test.
	 */
	private DynamicObject getChilds(final Long pid, final DynamicObject[] childs) {
		for (final DynamicObject child : childs) {
			if (pid.equals(child.get("parent.id"))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the id of the first record with a non-null primary key, the given create org and the
	 * given master id, or null if none matches.
	 */
	private Long getNewParentId(final Long masterid, final Long createorg, final DynamicObject[] newParents) {
		Long newParentId = null;
		Long newParentCreateOrgId;
		Long newParentMasterId;
		for (final DynamicObject newParent : newParents) {
			newParentCreateOrgId = Long.valueOf(newParent.get("createorg.id").toString());
			newParentMasterId = newParent.getLong("masterid");
			if (null != newParent.getPkValue() && createorg.equals(newParentCreateOrgId)
					&& masterid.equals(newParentMasterId)) {
				newParentId = Long.valueOf(newParent.getPkValue().toString());
				return newParentId;
			}
		}
		return newParentId;
	}

	/**
	 * 检查是否缺乏数据
	 *
	 * @param entityType
	 * @return true：缺乏数据
	 */
	public boolean checkIsLackingOfData(final String entityType) {
		// Reports missing data when some record has neither a use-range row nor an Exc row for its
		// own create org, and checkHasSameMasterIdInUseRange does not return true for those
		// records.
		boolean isLackingOfData = false;

		final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		// 基础资料数据表名
		final String baseDataTableName = dt.getAlias();
		// 对应的使用组织范围表
		final String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		final String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
		DBRoute dbRoute = null;
		final String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		// 构建sql 查出创建组织既无使用范围也无过渡表记录的数据
		final StringBuilder checkSql = new StringBuilder();
		// The record's create org is selected as useorgid, so each result row names the pair that
		// is missing from both tables.
		checkSql.append(
				"select t.fid dataid, t.fcreateorgid createorgid,t.fcreateorgid useorgid,t.fmasterid masterid from ");
		checkSql.append(baseDataTableName).append(" t ");
		checkSql.append("where not exists ");
		checkSql.append("(select fdataid from ").append(bsaeDataUseRangeTableName).append(" u ");
		checkSql.append("where u.FDataID = t.fid and u.FUseOrgID = t.FCREATEORGID)");
		checkSql.append(" and not exists (select fdataid from ").append(bsaeDataExcTableName).append(" exc ");
		checkSql.append(" where exc.fdataid = t.fid and exc.fuseorgid = t.fcreateorgid)");
		// 存放数据id、使用组织id，主id
		final List<Object[]> checkResult = new ArrayList<>(16);
		Long dataId;
		Long useOrgId;
		Long masterid;
		// A failing query is logged at info level and leaves the result list empty, so the method
		// then returns false.
		try (final DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, checkSql.toString())) {
			for (final Row row : ds) {
				dataId = row.getLong("dataid");
				useOrgId = row.getLong("useorgid");
				masterid = row.getLong("masterid");
				checkResult.add(new Object[] { dataId, useOrgId, masterid });
			}
		} catch (final Exception e) {
			logger.info("BaseDataRepairService checkIsLackingOfData ERROR:" + e);
		}

		// The follow-up check runs only when at least one record lacks both rows.
		if (checkResult.size() > 0) {
			// 自建组织没有创建使用范围的进一步处理，检查有没有相同的主数据在关联的使用组织范围这条数据
			final boolean hasSameMasterIdInUseRange = this.checkHasSameMasterIdInUseRange(checkResult, dbRoute,
					baseDataTableName, bsaeDataUseRangeTableName);
			if (!hasSameMasterIdInUseRange) {
				isLackingOfData = true;
			}
		}

		return isLackingOfData;
	}

	/**
	 * 检查有没有相同的主数据在关联的使用组织范围
	 *
	 * @param checkParams
	 * @param dbRoute
	 * @param baseDataTableName
	 * @param bsaeDataUseRangeTableName
	 * @return true：有相同的主数据，即不是缺乏数据
	 */
	private boolean checkHasSameMasterIdInUseRange(final List<Object[]> checkParams, final DBRoute dbRoute,
			final String baseDataTableName, final String bsaeDataUseRangeTableName) {

		// Returns true only when every (use org, master id) pair in checkParams has a use-range
		// row for some record with that master id; for example, pairs (100, 7) and (200, 9) with
		// only 100/7 present give false.
		final List<Object> useOrgIds = new ArrayList<>(checkParams.size());
		final List<Object> masterIds = new ArrayList<>(checkParams.size());
		for (final Object[] param : checkParams) {
			useOrgIds.add(param[1]);
			masterIds.add(param[2]);
		}
		final SqlBuilder checkSql = new SqlBuilder();
		checkSql.append("select t.fid dataid,u.fuseorgid useorgid,t.fmasterid masterid from ");
		checkSql.append(baseDataTableName).append(" t inner join ").append(bsaeDataUseRangeTableName)
				.append(" u on t.fid = u.fdataid where ");
		// The two in-lists are applied independently, so rows for any listed use org combined with
		// any listed master id come back, not only the exact pairs.
		checkSql.appendIn("u.fuseorgid", useOrgIds);
		checkSql.append(" and ");
		checkSql.appendIn("t.fmasterid", masterIds);
		// 判断结果map
		final Map<String, String> resultMap = new HashMap<>();
		try (final DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, checkSql)) {
			for (final Row row : ds) {
				final String dataId = row.getString("dataid");
				final String useOrgId = row.getString("useorgid");
				final String masterId = row.getString("masterid");
				// The key joins use org and master id with no separator, and the lookup below
				// builds its keys the same way.
				resultMap.put(useOrgId + masterId, dataId);
			}
		} catch (final Exception e) {
			logger.info("BaseDataRepairService checkHasSameMasterIdInUseRange ERROR:" + e);
		}
		boolean hasSameMasterIdInUseRange = false;
		String useOrgId;
		String masterId;
		String dataId;
		// Returns false at the first pair that has no entry, which also happens when the query
		// failed and left the map empty.
		for (final Object[] param : checkParams) {
			useOrgId = String.valueOf(param[1]);
			masterId = String.valueOf(param[2]);
			dataId = resultMap.get(useOrgId + masterId);
			if (StringUtils.isEmpty(dataId)) {
				return hasSameMasterIdInUseRange;
			}
		}
		return true;
	}

}
