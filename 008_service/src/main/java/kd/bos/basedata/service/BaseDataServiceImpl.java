/*
 * Tracks which organizations may use each record of a controlled base-data entity and turns that
 * into query filters. Entities for which BaseDataCommonService.isNewModel is true are mostly
 * handed to the bd services. For the rest the code reads and writes three side tables named after
 * the entity's table alias: <alias>UseReg for use registrations, <alias>Exc for per-org exclusions
 * and <alias>_U for the flattened use range. Handlers for add, submit, audit, assign, org or
 * strategy change, personalization and delete rewrite these tables and clear per-entity, per-org
 * entries in BaseDataCtrlCache, which the filter builders also read. Exchange-rate, work-calendar
 * and accounting lookups sit alongside as helpers.
 */
package kd.bos.basedata.service;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.basedata.query.BasedataGroupManager;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataAuditService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import org.apache.commons.collections4.CollectionUtils;

public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {
	
	private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);
	
	// 管控策略实体编码
	public static final String DEFAULTCTRLSTRATEGY_ENTITYID = "bd_bddefctrlstrtgy";
	// 管控策略实体编码
	public static final String BDCTRLSTRTGY_ENTITYID = "bd_bdctrlstrtgy"; 
	// 组织实体编码
	public static final String ORG_ENTITYID = "bos_org";
	// 组织业务信息实体编码
	public static final String ORGBIZ_ENTITYID = "bos_org_biz";
	// 管理策略
	// 创建者组织
	public static final String MANAGESTRATEGY_CREATEORG = "2";
	// 集团主管理
	public static final String MANAGESTRATEGY_CU = "1";
	// 管控类型
	// 分配
	public static final String CTRLTYPE_ASSIGN = "D";
	// 共享
	public static final String CTRLTYPE_SHARE = "S";
	// 授权策略
	// 分配-集团
	public static final String CTRLSTRATEGY_CU_ASSIGN = "1";
	// 共享-集团
	public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
	// 分配-数据分配组织
	public static final String CTRLSTRATEGY_OU_ASSIGN = "3";
	// 共享-数据分配组织
	public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
	// 全局共享
	public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
	// 集团共享
	public static final String CTRLSTRATEGY_CU_SHARE = "6";
	// 私有
	public static final String CTRLSTRATEGY_PRIVATE = "7";

	/**
	 * Suffix for an entity's use-registration table (<alias>UseReg). Most methods below append the
	 * literal "UseReg" directly, so renaming the table means changing those spots as well as this
	 * constant.
	 */
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	/**
	 * Suffix for the exclusion table (<alias>Exc), which lists records to be removed from an org's
	 * usable set. Like the other suffixes it is also written inline throughout the class.
	 */
	public static final String BASEDATAEXCSUFFIX = "Exc";
	//基础资料使用范围数据存放表
	public static final String BASEDATAUSERANGESUFFIX = "_U";
	// 汇率体系实体
	public static final String ENTITYID_EXCHANGERATE = "bd_exrate_tree";
	// 工作日历实体
	public static final String ENTITYID_WORKCALENDAR = "bd_workcalendar";
	// 动态实体操作组织视图
	public static final String ENTITYID_ENTITYOPORGVIEW = "bd_entityoporgview";
	// 动态实体元数据实体
	public static final String ENTITYID_ENTITYMETA = "bos_entitymeta";
	// 基础资料与管控视图中间实体
	public static final String ENTITYID_BASEDATAVIEW = "bd_basedataview";
	// 用户实体
	public static final String BOS_USER_ENTITYID = "bos_user";
	// 组织授权查询数据权限点编码
	private static final String NEW_PERMID = "47156aff000000ac";

	//直接汇率转换的标识
	public static final String EXRATE_CONVERT_MODE_DIRECT = "1";
	//间接汇率转换的标识
	public static final String EXRATE_CONVERT_MODE_INDIRECT = "2";
	
	//财务会计核算体系
	public static final String BD_ACCOUNTINGSYS = "bd_accountingsys";
	//基础核算体系
	public static final String BD_ACCOUNTINGSYS_BASE = "bd_accountingsys_base";
	//财务会计核算体系查看方案
	public static final String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";
	
	//基础核算体系数据状态
	public static final String DATA_STATUS = "status";
	
	//基础核算体系数据状态（A：不存在于核算体系中）
	public static final String DATA_STATUS_A = "A";
	
	//基础核算体系数据状态（B：不存在于核算体系、而存在于引用核算体系）
	public static final String DATA_STATUS_B = "B";
	
	//基础核算体系数据状态（C：存在于核算体系）
	public static final String DATA_STATUS_C = "C";
	
	private static final String ORG_ENTITY = "bos_org";
	
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

	/**
	 * Permission item that getAllUseOrg passes to PermissionServiceHelper.getAllPermOrgs. That
	 * method writes the same literal inline instead of using this constant.
	 */
	private static final String QUERY_PERM = "47150e89000000ac";
	
	//不支持自定义核算体系的表
	private static final List<String> noneCustomEntityList = new ArrayList<String>(15);

	static {
		// An entity in this list makes isNoneCustomEntity true. fixExcTable then returns at once,
		// and baseDataDeleteHandler stops after clearing UseReg and _U rows, skipping the
		// exclusion and personalization cleanup.
		noneCustomEntityList.add("bd_material");
		noneCustomEntityList.add("bd_materialpurchaseinfo");
		noneCustomEntityList.add("bd_materialinventoryinfo");
		noneCustomEntityList.add("bd_materialsalinfo");
		noneCustomEntityList.add("mpdm_materialplan");
		noneCustomEntityList.add("bd_materialmftinfo");
		noneCustomEntityList.add("ap_payproperty");
		noneCustomEntityList.add("ar_payproperty");
	}

	/**
	 * Property and entity keys kept as constants. Most methods still spell the same strings
	 * inline, so a search for the literal finds more uses than a search for the constant.
	 */
	private static final String BD_MATERIAL = "bd_material";
	private static final String ENABLE = "enable";
	private static final String CREATEORG = "createorg";
	private static final String CREATEORGID = "createorg.id";
	private static final String NUMBER = "number";
	private static final String ENTRYENTITY_CREATEORG = "entryentity.createorg";
	private static final String FUSEORGID = "fuseorgid";
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	private static final String MASTERID = "masterid";
	private static final String USEORG = "useorg";
	private static final String BASEDATAADDNEWHANDLER_ERROR = "BaseDataServiceImpl.baseDataAddnewHandler";
	private static final String BASEDATAID = "basedataid";
	private static final String ORG_ID = "org.id";
	private static final String CTRLVIEW_TREETYPE = "ctrlview.treetype";
	private static final String CTRLVIEW_ID = "ctrlview.id";
	private static final String BASEDATAVIEW_BASEDATA = "basedataview.basedata";
	private static final String PLUGIN = "plugin";
	private static final String BD_CTRLASSISTDATATYPE = "bd_ctrlassistdatatype";

	/**
	 * Looks up a direct rate for source→target first, and only when none is found tries the
	 * reversed pair, reading that row's indirect rate. Example: for currency A→B it searches rows
	 * with orgcur=A and cur=B and reads excval; failing that, it searches rows with orgcur=B and
	 * cur=A and reads indirectexrate. Returns null when neither lookup finds an enabled row.
	 */
	public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID,
			Long targetCurrencyID, Date date) {

		// 先查直接汇率
		BigDecimal exchangeRate = null;
		exchangeRate = getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID,
				EXRATE_CONVERT_MODE_DIRECT, date);
		if (null != exchangeRate) {
			return exchangeRate;
		}

		// 后查间接汇率
		exchangeRate = getExchangeRate(exchangeTableID, targetCurrencyID, sourceCurrencyID,
				EXRATE_CONVERT_MODE_INDIRECT, date);

		return exchangeRate;
	}
	
	/**
	 * Filters the rate table on table id, orgcur, cur and the enabled flag. It adds effectdate <=
	 * date only when a date is given, then takes one row ordered by effectdate descending: the
	 * latest rate in effect on that date, or the latest overall when date is null. convertMode
	 * picks the column to read; a mode other than the two EXRATE constants leaves the result null
	 * even when a row exists.
	 */
	public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID,
			Long targetCurrencyID, String convertMode, Date date) {

		BigDecimal exchangeRate = null;
		
		ORM orm = ORM.create();
		
		List<QFilter> filterList = new ArrayList<QFilter>();
		
		// 设置过滤条件
		QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableID);
		filterList.add(exchangeTableFilter);

		// 原币
		QFilter sourceCurrencyFilter = new QFilter("orgcur", "=", sourceCurrencyID);
		filterList.add(sourceCurrencyFilter);

		// 目标币
		QFilter targetCurrencyFilter = new QFilter("cur", "=", targetCurrencyID);
		filterList.add(targetCurrencyFilter);

		// 启用
		QFilter targetEnableFilter = new QFilter("enable", "=", '1');
		filterList.add(targetEnableFilter);

		// 设置汇率日期
		if (null != date) {
			QFilter dateFilter = new QFilter("effectdate", "<=", date);
			filterList.add(dateFilter);
		}

		// 查询汇率
		String selectFields = "id,excval,indirectexrate";
		String orderBys = "effectdate desc";
		int top = 1;
		QFilter[] filters = new QFilter[filterList.size()];
		for (int i = 0; i < filterList.size(); i++) {
			filters[i] = filterList.get(i);
		}
		List<DynamicObject> list = orm.query(ENTITYID_EXCHANGERATE, selectFields, filters, orderBys, top);

		if (null != list && list.size() > 0) {
			DynamicObject exchangeRateInfo = list.get(0);
			switch (convertMode) {
			case EXRATE_CONVERT_MODE_DIRECT:
				// 直接汇率(分录上的汇率)
				exchangeRate = (BigDecimal)exchangeRateInfo.getBigDecimal("excval");
				break;
			case EXRATE_CONVERT_MODE_INDIRECT:
				// 间接汇率
				exchangeRate = (BigDecimal)exchangeRateInfo.getBigDecimal("indirectexrate");
				break;
			}
		}
		
		return exchangeRate;
	}

	/**
	 * Both group-tree operations build a fresh BasedataGroupManager for each call and return its
	 * result unchanged; this class keeps no group state.
	 */
	@Override
	public IOperationResult deleteFormGroup(Object[] ids, GroupProp prop) {
		BasedataGroupManager manager = new BasedataGroupManager();
		return manager.deleteFormGroup(ids, prop);
	}
	
	@Override
	public boolean treeNodeUpdate(Object currentId, Object newParentId,GroupProp prop) {
		BasedataGroupManager manager = new BasedataGroupManager();
		return manager.treeNodeUpdate(currentId, newParentId, prop);
	}
	
	/**
	 * Returns the org's own calendar if one exists: the first row created by orgId, with entries
	 * ordered by ascending work date. Otherwise it moves up the org tree one level at a time, but
	 * only while getSuperiorOrgs returns exactly one superior. No superiors, or several, end the
	 * search with null.
	 */
	public DynamicObject getWorkCalendar(Long orgId) {

		DynamicObject workCalendar = null;
		
		ORM orm = ORM.create();
		
		// 创建组织
		QFilter orgIdFilter = new QFilter(CREATEORG, "=", orgId);

		String selectFields = "*, dateentry.*";
		String orderBys = "dateentry.workdate asc";
		int top = 1;
		QFilter[] filters = {orgIdFilter};
		List<DynamicObject> list = orm.query(ENTITYID_WORKCALENDAR, selectFields, filters, orderBys, top);
		if (null != list && list.size() > 0) {
			workCalendar = list.get(0);
		} else {
			List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(orgId);
			// 组织单元树多继承情况下需要人工拓展实现
			if(null != superiorOrgs && superiorOrgs.size() == 1) {
				// Each level applies the same single-superior rule, so a calendar anywhere on a
				// single-parent chain is found. Example: org 30 → 20 → 10 with a calendar only on
				// 10 returns 10's calendar.
				return getWorkCalendar(superiorOrgs.get(0));
			}
		}

		return workCalendar;
	}

	/**
	 * Clones both dates so the caller's Date objects stay untouched, then moves them to 00:00:00
	 * of their day. Returns the org's first calendar with a work-date entry inside [start, end],
	 * ordered by work date. Unlike the one-argument overload there is no fallback to superior
	 * orgs, so an org without its own calendar gets null.
	 */
	public DynamicObject getWorkCalendar(Long orgId, Date startDate, Date endDate) {

		DynamicObject workCalendar = null;

		// 只精确到天
		startDate = (Date)startDate.clone();
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		// Removes the leftover milliseconds. floorMod keeps the result correct for times before
		// 1970 as well, where % would give a negative remainder. Example: getTime() 1234567 →
		// 1234567 − 567 = 1234000.
		startDate.setTime(startDate.getTime() - Math.floorMod(startDate.getTime(), 1000L));
		
		endDate = (Date)endDate.clone();
		endDate.setHours(0);
		endDate.setMinutes(0);
		endDate.setSeconds(0);
		
		ORM orm = ORM.create();
		
		// 创建组织
		QFilter orgIdFilter = new QFilter("createorg.id", "=", orgId);
		
		// 工作日期不小于开始日期
		QFilter startDateFilter = new QFilter("dateentry.workdate", ">=", startDate);
		
		// 工作日期不大于结束日期
		QFilter endDateFilter = new QFilter("dateentry.workdate", "<=", endDate);

		String selectFields = "*, dateentry.*";
		String orderBys = "dateentry.workdate asc";
		int top = 1;
		QFilter[] filters = {orgIdFilter, startDateFilter, endDateFilter};
		List<DynamicObject> list = orm.query(ENTITYID_WORKCALENDAR, selectFields, filters, orderBys, top);
		if (null != list && list.size() > 0) {
			workCalendar = list.get(0);
		}

		return workCalendar;
	}
	
	/**
	 * Answers which org property governs an operation on an entity, caching the answer under
	 * entityType_operationKey. The cache holds either the property name or the marker
	 * "DATA_LOADED", meaning 'looked up, none found', which is returned as null. On a miss it
	 * reads bd_entityoporgview. Without a row there, it looks up the entity's parent in
	 * bos_entitymeta and recurses with the parent's number, storing the parent's answer under the
	 * child's key as well.
	 */
	public String getVerifyOrgPropertyName(String entityType, String operationKey) {

		String orgPropertyName = "";
		
		String key = entityType + "_" + operationKey;
		
		// 先从缓存中取
		orgPropertyName = BaseDataCtrlCache.getVerifyOrgProperty(key);
		// An empty string counts as a miss, so only a real name or the marker skips the queries
		// below.
		if (!StringUtils.isEmpty(orgPropertyName)) {
			if ("DATA_LOADED".equals(orgPropertyName)) {
				orgPropertyName = null;
			}
			return orgPropertyName;
		}
		
		// 再从动态实体组织操作视图取
		String selectProperties = "id, orgproperty";
		
		QFilter entityFilter = new QFilter("basedata", "=", entityType);
		QFilter operationFilter = new QFilter("operation", "=", operationKey);
		QFilter[] filters = {entityFilter, operationFilter};
		
		ORM orm = ORM.create();
		List<DynamicObject> result = orm.query(ENTITYID_ENTITYOPORGVIEW, selectProperties, filters);
		
		if (null != result && result.size() > 0) {
			orgPropertyName = (String)result.get(0).get("orgproperty");
		} else {
			selectProperties = "id, parentid.id, parentid.number";
			
			entityFilter = new QFilter("number", "=", entityType);
			filters = new QFilter[]{entityFilter};
			result = orm.query(ENTITYID_ENTITYMETA, selectProperties, filters);
			if (null != result && result.size() > 0) {
				// A null parent means the entity inherits from nothing: the marker is cached and
				// null is returned, which ends the recursion.
				DynamicObject parent = (DynamicObject)result.get(0).get("parentid");
				if (null == parent) {
					orgPropertyName = "DATA_LOADED";
					BaseDataCtrlCache.updateVerifyOrgPropertyCache(key, orgPropertyName);
					return null;
				}
				// The recursive call caches under the parent's own key; the line below adds the
				// child's key so later calls for the child stop at the cache.
				orgPropertyName = getVerifyOrgPropertyName(parent.getString("number"), operationKey);
				
				// 更新缓存
				BaseDataCtrlCache.updateVerifyOrgPropertyCache(key, orgPropertyName);
				return orgPropertyName;
			}
		}

		// 更新缓存
		BaseDataCtrlCache.updateVerifyOrgPropertyCache(key, orgPropertyName);
		
		return orgPropertyName;
	}

	/**
	 * Filter on entryentity.createorg listing the creating orgs of records the org may use.
	 * getBaseDataProFilter does the work with property "createorg" and returns null for
	 * uncontrolled entities.
	 */
	public QFilter getBaseDataCreaterOrgFilter(String entityID, Long orgID) {
	
		return getBaseDataProFilter(entityID, orgID, "createorg");
	}
	
	/**
	 * Cached form of the id filter from getBaseDataProFilter, stored serialized under entityID
	 * joined to orgID (entity "e1" and org 100 give the key "e1100"). Three paths: isLoaded and
	 * isData → deserialize the cached filter; isLoaded without data → return null with no database
	 * work; not loaded → compute, serialize and store.
	 */
	public QFilter getBaseDataIdInFilter(String entityID, Long orgID) {
		
		QFilter baseDataIdsFilter = null;
		
		String key = entityID + orgID;
		
		String baseDataIdsFilterCache = BaseDataCtrlCache.getBaseDataFilter(key);
		if (BaseDataCtrlCacheMrg.isLoaded(baseDataIdsFilterCache)) {
			if (BaseDataCtrlCacheMrg.isData(baseDataIdsFilterCache)) {
				try{
					baseDataIdsFilter = QFilter.fromSerializedString(baseDataIdsFilterCache);
				}catch(Exception e){
					// A cached string that no longer deserializes is removed, and the whole lookup
					// runs again from the top.
					BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), key);
					return this.getBaseDataIdInFilter(entityID, orgID);
				}
			}
		} else {
			// For uncontrolled entities this yields null, which is then cached as a null entry.
			baseDataIdsFilter = getBaseDataProFilter(entityID, orgID, "id");
			// 更新缓存
			if (null == baseDataIdsFilter) {
				baseDataIdsFilterCache = null;
			} else {
				baseDataIdsFilterCache = baseDataIdsFilter.toSerializedString();
			}
			// Stores the serialized filter, or null when there is none, so the next call takes one
			// of the loaded branches above.
			BaseDataCtrlCache.updateBaseDataFilter(key, baseDataIdsFilterCache);
		}
		
		return baseDataIdsFilter;
	}
	
	/**
	 * Builds the filter that limits the entity to records orgID may use: ids the org holds in
	 * <alias>_U, OR'd with global-share records (strategy "5", limited to audited status when the
	 * entity stores a bill status). Returns null for uncontrolled entities and defers to
	 * BaseDataCommonService for new-model ones. The _U rows are built on demand: an org with none
	 * may trigger refreshBaseDataUseRange before the filter is assembled.
	 */
	public QFilter getBaseDataFilter(String entityID, Long orgID) {
		if(!checkBaseDataCtrl(entityID)){
			return null;
		}
		// 新模型接入
		if (BaseDataCommonService.isNewModel(entityID)) {
			return new BaseDataCommonService().getBaseDataFilter(entityID, orgID);
		}
		// 全局共享
		QFilter globalShareFilter = new QFilter(CTRLSTRATEGY, "=", CTRLSTRATEGY_GLOBAL_SHARE);

		// The entity type is cast to BillEntityType, so every controlled entity that reaches this
		// point must carry that metadata type.
		BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
		String billStatusKey = dt.getBillStatus();
		if(StringUtils.isNotBlank(billStatusKey)
				&& !dt.getProperty(billStatusKey).isDbIgnore()){
			QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
			globalShareFilter.and(statusFilter);
		}
		String baseDataTableName = dt.getAlias();
		String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

		// 是否含有使用范围数据
		boolean hasUseRangeData = checkHasUseRangeData(dt, bsaeDataUseRangeTableName, orgID);
		
		// A rebuild is attempted only when the org has no _U rows and the table holds at least one
		// non-global record. Data that is all strategy "5" needs no per-org rows at all.
		if (!hasUseRangeData) {
			// 先快速判断是否存在非全局共享的数据，如果不存在则不继续刷新使用范围
			boolean isHasNonGlobalShareData = checkHasNonGlobalShareData(dt, baseDataTableName);
			
			if (isHasNonGlobalShareData) {
				String key = entityID + orgID;
				// refreshBaseDataUseRange writes "true" under this same entityID+orgID key once a
				// rebuild finishes. This keeps an org that legitimately ends up with no rows from
				// being rebuilt on every call.
				boolean hasBaseDataUseRange = BaseDataCtrlCache.hasBaseDataUseRange(key);
				if (!hasBaseDataUseRange) {
					List<Long> orgIDList = new ArrayList<Long>(1);
					orgIDList.add(orgID);
					refreshBaseDataUseRange(entityID, orgIDList);
					// The check runs again because the refresh may skip this org, for example when
					// another process holds its lock. The new result decides whether the range
					// subquery is OR'd in.
					hasUseRangeData = checkHasUseRangeData(dt, bsaeDataUseRangeTableName, orgID);
				}
			}
		}
		
		// 是否含有全局共享数据
		boolean isHasGlobalShareData = checkHasGlobalShareData(dt, baseDataTableName);

		StringBuilder useRangeSQL = new StringBuilder();

		// The org id is a Long appended as digits into a sub-select over _U. For org 100 this
		// gives " ( select fdataid from <alias>_U where fuseorgid = 100 )".
		useRangeSQL.append(" ( select " + "fdataid" + " from ").append(
				bsaeDataUseRangeTableName).append(" where ").append(FUSEORGID).append(" = ")
				.append(orgID).append(" )");

		QFilter useRangeFilter = QFilter.sqlExpress("id", "in", useRangeSQL.toString());
		// Four outcomes: global and range rows → global OR range; global rows only → the global
		// filter alone; range rows only, or neither → the range filter, which for an org with no
		// _U rows matches no record.
		QFilter baseDataFilter = useRangeFilter;

		// 使用范围 or 全局共享
		if (isHasGlobalShareData && hasUseRangeData) {
			baseDataFilter = globalShareFilter.or(useRangeFilter);
		} else if (isHasGlobalShareData && !hasUseRangeData) {
			baseDataFilter = globalShareFilter;
		}

		return baseDataFilter;
	}

	// 判断是否含有使用范围数据
	private static boolean checkHasUseRangeData(DynamicObjectType dt, String bsaeDataUseRangeTableName,
			Long useOrgID) {
		// Existence probe: selects at most one fdataid from the _U table for the org, on the
		// entity's database route. The handler turns "a first row exists" into TRUE.
		Boolean isHasUseRangeData = Boolean.FALSE;
		StringBuilder checkSQL = new StringBuilder(" select top 1 " + "fdataid" + " from ")
				.append(bsaeDataUseRangeTableName).append(" where " + "fuseorgid" + " = ?");
		DBRoute dbRoute = null;
		String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		isHasUseRangeData = DB.query(dbRoute, checkSQL.toString(), new Object[] { useOrgID },
				new ResultSetHandler<Boolean>() {

					@Override
					public Boolean handle(ResultSet rs) throws Exception {

						if (rs.next()) {
							return Boolean.TRUE;
						}

						return Boolean.FALSE;
					}

				});

		return isHasUseRangeData;
	}

	
	// 判断是否含有非全局共享数据
	private static boolean checkHasNonGlobalShareData(DynamicObjectType dt, String bsaeDataTableName) {
		// Same probe on the main table, for any record whose fctrlstrategy is not '5'. Bill status
		// is not considered, so unaudited records also count.
		Boolean isHasNonGlobalShareData = Boolean.FALSE;
		StringBuilder checkSQL = new StringBuilder(" select top 1 " + "fid" + " from ")
				.append(bsaeDataTableName).append(" where "+ "FCTRLSTRATEGY" + " <> '5'");
		DBRoute dbRoute = null;
		String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		isHasNonGlobalShareData = DB.query(dbRoute, checkSQL.toString(), new Object[] { },
				new ResultSetHandler<Boolean>() {

					@Override
					public Boolean handle(ResultSet rs) throws Exception {

						if (rs.next()) {
							return Boolean.TRUE;
						}

						return Boolean.FALSE;
					}

				});

		return isHasNonGlobalShareData;
	}

	// 判断是否含有全局共享数据
	private static boolean checkHasGlobalShareData(DynamicObjectType dt, String bsaeDataTableName) {
		// Probe for any record with strategy '5'. Status is not considered here; the global-share
		// filter built in getBaseDataFilter applies the audited condition itself.
		Boolean isHasGlobalShareData = Boolean.FALSE;
		StringBuilder checkSQL = new StringBuilder(" select top 1 " + "fid" + " from ")
				.append(bsaeDataTableName).append(" where "+ "FCTRLSTRATEGY" + " = '5'");
		DBRoute dbRoute = null;
		String dbRouteKey = dt.getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);
		isHasGlobalShareData = DB.query(dbRoute, checkSQL.toString(), new Object[] { },
				new ResultSetHandler<Boolean>() {

					@Override
					public Boolean handle(ResultSet rs) throws Exception {

						if (rs.next()) {
							return Boolean.TRUE;
						}

						return Boolean.FALSE;
					}

				});

		return isHasGlobalShareData;
	}




    /**
     * Rebuilds <alias>_U for each org in orgIDList. After deleting the org's rows it inserts
     * group-share ("6") records created by the org's superiors. It then either copies the range of
     * the nearest control unit above the org, or adds the org's UseReg rows and the records it
     * created. Inserts skip pairs already present, and most also skip records excluded for the org
     * in <alias>Exc. Errors are logged, not thrown. Orgs whose lock is held elsewhere are removed
     * from orgIDList itself, so the caller's list changes.
     */
    public void refreshBaseDataUseRange(String entityID, List<Long> orgIDList) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityID);
        //源数据
        ORM orm = ORM.create();
        DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entityID));
        BillEntityType billEntityType = (BillEntityType)dataInfo.getDataEntityType();
        String billStatusKey=billEntityType.getBillStatus();
        String baseDataTableName=dt.getAlias();
        String dataBaseUsingTableName=baseDataTableName+"UseReg";
        String bsaeDataExcTableName=baseDataTableName+"Exc";
        String bsaeDataUseRangeTableName=baseDataTableName+"_U";
        //管控组织
        DynamicObject ctrlview=getCtrlview(entityID);

        //参数集合
        List<Object[]> clearUseRegParamList= new ArrayList<Object[]> ();
        List<Object[]> useRegParamList= new ArrayList<Object[]> ();
        List<Object[]> selfParamList= new ArrayList<Object[]> ();
        List<Object[]> cuOuParamList= new ArrayList<Object[]> ();

        logger.info("orgIDList: "+orgIDList);
        //未取得锁的组织不处理
        for (final Iterator<Long> iterator = orgIDList.iterator(); iterator.hasNext();) {
            final Long orgID = iterator.next();
            // The lock name is per entity and org, e.g. "BD_CTRL_bd_x_100". tryLock does not wait:
            // when a concurrent refresh holds the same org, this call drops the org instead of
            // blocking.
            final DLock dl = DLock.create("BD_CTRL_" + entityID +"_"+orgID);
            if (!dl.tryLock()) {
                iterator.remove();
            }
        }

        //开启事务，异常后不影响正常使用逻辑
        try(final TXHandle h=TX.requiresNew()){
            //1.清空数据表中数据
            DBRoute dbRoute = getDBRouteByEntityID(entityID);
            //删除使用范围数据
            for (Long orgID : orgIDList) {
                // Builds one single-value parameter row per org for the batched delete. Everything
                // from the delete up to the cache update runs in a requiresNew transaction,
                // independent of any transaction the caller has open.
                List paramList =new ArrayList();
                paramList.add(orgID);
                clearUseRegParamList.add(paramList.toArray(new Object[0]));
            }
            StringBuffer clearUseRangeTable = new StringBuffer();
            clearUseRangeTable.append(" delete from ").append(bsaeDataUseRangeTableName)
                    .append(" where fuseorgid = ? ");
            // All orgs' rows are deleted in one batch before any insert, so each insert below
            // starts from an empty range for its org.
            DB.executeBatch(dbRoute, String.valueOf(clearUseRangeTable), clearUseRegParamList);
            //2.重写虚表
            for(Long orgID : orgIDList)
            {
                //当前组织所有上级
                List<Long> orgIds =new ArrayList<>();
                // Without a control view or an org, orgIds stays empty. Step 2.1 is then skipped,
                // and the structure lookup below uses view 16.
                if(ctrlview != null && orgID != null)
                {
                    orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlview.getString("number"), orgID);
                }
                List paramList =new ArrayList();
                paramList.add(orgID);
                //2.1增加登记数据脚本
                StringBuffer useRangeTable =new StringBuffer();
                //增加登记改用参数
                paramList =new ArrayList ();
                // Three copies of the org for the UseReg copy in step 2.2, in this order: the
                // WHERE fuseorgid, the not-exists on _U, and the not-exists on Exc.
                paramList.add(orgID);
                paramList.add(orgID);
                paramList.add(orgID);
                useRegParamList.add(paramList.toArray(new Object[0]));
                //增加自身改用参数
                paramList =new ArrayList ();
                // Two copies of the org for step 2.3: the fcreateorgid match and the not-exists on
                // _U.
                paramList.add(orgID);
                paramList.add(orgID);
                selfParamList.add(paramList.toArray(new Object[0]));
                useRangeTable =new StringBuffer();
                // Step 2.1 inserts group-share ("6") records created by any org in orgIds, with
                // the current org as user, unless _U already has the pair or Exc excludes the
                // record for the org. Parameters must follow placeholder order: the org for the
                // selected fuseorgid, every superior for the IN list, then the org twice for the
                // two guards.
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)")
                        .append(" SELECT fid AS fdataid ,? AS fuseorgid FROM ").append(baseDataTableName)
                        .append(" WHERE fctrlstrategy = '6' ");
                // When the entity stores a bill status, only audited records (BillStatus C) are
                // inserted. The status column alias and the literal go straight into the SQL text.
                if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                    String status = billEntityType.getProperty(billStatusKey).getAlias();
                    useRangeTable.append(" and ").append(status).append(" = '"+ BillStatus.C.name()+"' ");
                }
                useRangeTable.append(" AND fcreateorgid IN ( ");
                //循环上级组织
                for(int i = 0;i<orgIds.size();i++)
                {
                    if( i > 0)
                    {
                        useRangeTable.append(",");
                    }
                    useRangeTable.append("?");
                }
                useRangeTable.append(" ) ");
                useRangeTable.append(" and not exists(select ").append(bsaeDataUseRangeTableName)
                        .append(".fdataid from ").append(bsaeDataUseRangeTableName).append(" ");
                useRangeTable.append(" where ").append(bsaeDataUseRangeTableName).append(".fuseorgid = ? AND ")
                        .append(baseDataTableName).append(".fid = ").append(bsaeDataUseRangeTableName).append(".fdataid ) ");
                useRangeTable.append(" and not EXISTS( SELECT ").append(bsaeDataExcTableName)
                        .append(".fdataid FROM ").append(bsaeDataExcTableName);
                useRangeTable.append(" WHERE ").append(bsaeDataExcTableName).append(".fuseorgid = ? ");
                useRangeTable.append(" AND ").append(bsaeDataExcTableName).append(".fdataid = ")
                        .append(baseDataTableName).append(".fid)");
                //增加登记改用参数
                if (orgIds != null && orgIds.size() > 0) {
                    // An empty superior list would leave "IN ( )", so the statement is built but
                    // only run when orgIds has entries.
                    paramList =new ArrayList ();
                    paramList.add(orgID);
                    paramList.addAll(orgIds);
                    paramList.add(orgID);
                    paramList.add(orgID);
                    //2.1执行脚本
                    DB.execute(dbRoute, String.valueOf(useRangeTable), paramList.toArray(new Object[0]));
                }
                //集团或者管控组织
                Long view = 0l;
                // View id 16 is used when there is no control view or no org; otherwise the
                // entity's control view id is used.
                if(ctrlview != null && orgID != null)
                {
                    view = ctrlview.getLong("id");
                }else
                {
                    view = 16l;//集团;
                }
                Set<Long> orgIDSet = new HashSet<>();
                orgIDSet.add(orgID);
                orgIDSet.addAll(orgIds);
                QFilter viewFilter = new QFilter("view.id", "=", view);
                // Loads the structure rows of the org and its superiors in that view, ordered by
                // longnumber descending. Along one branch the lower node, which has the longer
                // path, therefore comes first.
                QFilter orgFilter = new QFilter("org.id", "in", orgIDSet);
                QFilter[] qfilters = null;
                qfilters = new QFilter[] {viewFilter ,orgFilter};
                //查询组织本身，或者向上所有联控的组织
                DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "id,org.id,isctrlunit,longnumber", qfilters, "longnumber desc");
                if(viewOrgs != null && viewOrgs.length > 0)
                {
                    Long viewOrgId = null;
                    Boolean isctrlunit = null;
                    // Walks upward from the lowest row. If the org itself is a control unit,
                    // nothing is queued. Otherwise the first control unit met is queued as (org,
                    // unit, org) and the walk stops. Example: org 300 under unit 200 under unit
                    // 100 queues (300, 200, 300), and 100 is never used.
                    for(DynamicObject viewOrg : viewOrgs)
                    {
                        viewOrgId = viewOrg.getLong("org.id");
                        isctrlunit = viewOrg.getBoolean("isctrlunit");
                        if(viewOrgId.equals(orgID) && isctrlunit)
                        {
                            //是联控本身，不处理
                            break;
                        }
                        if(isctrlunit)
                        {
                            paramList =new ArrayList ();
                            paramList.add(orgID);
                            paramList.add(viewOrgId);
                            paramList.add(orgID);
                            cuOuParamList.add(paramList.toArray(new Object[0]));
                            break;
                        }
                    }
                }
            }
            //2.2执行联控使用组织登记表,只有联控组织才执行
            StringBuffer useRangeTable =new StringBuffer();
            // As soon as one org in the call has a control unit above it, only this copy-from-unit
            // branch runs. The UseReg and self-created steps in the else branch are then skipped
            // for every org in the call.
            if(cuOuParamList.size() > 0)
            {
                useRangeTable =new StringBuffer();
                // Copies all of the unit's _U records to the org, unless the org already holds
                // them; when status applies, a join limits this to audited records. This statement
                // does not consult Exc. Parameter rows are (org, unit, org).
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)");
                useRangeTable.append(" select fdataid AS fdataid, ? AS fuseorgid from ").append(bsaeDataUseRangeTableName)
                        .append(" cu ");
                if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                    String status = billEntityType.getProperty(billStatusKey).getAlias();
                    useRangeTable.append(" inner join ").append(baseDataTableName).append(" d on d.fid = cu.fdataid and d.").append(status)
                            .append(" = '"+ BillStatus.C.name()+"' ");
                }
                useRangeTable.append(" where cu.fuseorgid = ? ");
                useRangeTable.append(" and not exists(select 1 from ").append(bsaeDataUseRangeTableName).append("  ou where ou.fuseorgid = ? ")
                        .append(" and ou.fdataid = cu.fdataid)  ");
                DB.executeBatch(dbRoute, String.valueOf(useRangeTable), cuOuParamList);
            }else
            {
                //2.2执行脚本
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)");
                // Step 2.2 without a control unit: copies the org's own UseReg rows into _U,
                // skipping records already there or excluded for the org.
                useRangeTable.append(" SELECT fdataid AS fdataid, fuseorgid AS fuseorgid FROM ").append(dataBaseUsingTableName)
                        .append(" WHERE fuseorgid = ? ");
                useRangeTable.append(" and not exists(select ").append(bsaeDataUseRangeTableName)
                        .append(".fdataid from ").append(bsaeDataUseRangeTableName).append(" ");
                useRangeTable.append(" where ").append(bsaeDataUseRangeTableName).append(".fuseorgid = ? AND ").append(dataBaseUsingTableName).append(".fdataid = ")
                        .append(bsaeDataUseRangeTableName).append(".fdataid) ");
                useRangeTable.append(" and not EXISTS( SELECT ").append(bsaeDataExcTableName).append(".fdataid FROM ").append(bsaeDataExcTableName);
                useRangeTable.append(" WHERE ").append(bsaeDataExcTableName).append(".fuseorgid = ? ");
                useRangeTable.append(" AND ").append(bsaeDataExcTableName).append(".fdataid = ").append(dataBaseUsingTableName).append(".fdataid)");
                //需要执行批处理
                DB.executeBatch(dbRoute, String.valueOf(useRangeTable), useRegParamList);

                //2.3执行脚本（将自建的数据加进来）
                useRangeTable =new StringBuffer();
                // Step 2.3 adds every record the org created, using fcreateorgid as the user. This
                // statement neither checks Exc nor applies bill status.
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)");
                useRangeTable.append(" SELECT fid AS fdataid, fcreateorgid AS fuseorgid FROM ").append(baseDataTableName)
                        .append(" WHERE fcreateorgid = ? ");
                useRangeTable.append(" and not exists(select ").append(bsaeDataUseRangeTableName).append(".fdataid from ").append(bsaeDataUseRangeTableName);
                useRangeTable.append(" where ").append(bsaeDataUseRangeTableName).append(".fuseorgid = ? AND ").append(baseDataTableName).append(".fid = ")
                        .append(bsaeDataUseRangeTableName).append(".fdataid ) ");
                //需要执行批处理
                DB.executeBatch(dbRoute, String.valueOf(useRangeTable), selfParamList);
            }
            //更新缓存
            for (Long orgID : orgIDList) {
                // Marks each org as built so getBaseDataFilter does not trigger another rebuild.
                // This point is reached only if every statement above succeeded.
                String key = entityID+orgID;
                //将缓存中当前类型的标记更新为true，表示已初始化。
                BaseDataCtrlCache.updateBaseDataUseRange(key, "true");
            }
        }catch (Exception e)
        {
            // Failures are logged and swallowed, so callers continue with whatever the range now
            // holds. The cache flag stays unset, and a later getBaseDataFilter call may try again.
            logger.info("在读写分享环境，刷新基础资料使用范围可能有异常。暂不处理。");
            logger.error(e.getMessage(), e);
        }
        finally
        {
            // 3.锁解锁
            for (Iterator<Long> iterator = orgIDList.iterator(); iterator.hasNext();) {
                Long orgID = iterator.next();
                // Unlocks every org still in the list; after the pruning above these are exactly
                // the orgs whose tryLock succeeded.
                DLock dl = DLock.create("BD_CTRL_" + entityID +"_"+orgID);
                dl.unlock();
            }
        }
    }


    /**
     * New-model records go to handleSubmitNewCtrlData; a failure there becomes a KDBizException
     * with code 500. The records are then grouped by "strategy_createOrg", e.g. "1_100". For each
     * group, the cached filter of entityID+createOrg is cleared. When the group has a creating
     * org, all its records go to saveBaseDataUseReg with admin org 0 and to saveBaseDataUseRange
     * for that one org.
     */
    public void baseDataSubmitHandler(DynamicObject[] datas) {
        if (datas == null || datas.length == 0) {
            return;
        }
        // 新模型走新逻辑
        if (BaseDataCommonService.isNewModel(datas[0].getDataEntityType().getName())) {
            try {
                BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
                baseDataCommonService.handleSubmitNewCtrlData(datas);
            } catch (Exception e) {
                logger.error("提交数据时，处理位图信息异常", e);
                throw new KDBizException(e, new ErrorCode("500", "submit data fail."));
            }

        }

        //首先对参数进行处理
        //将控制策略相同并且创建组织相同的数据进行打包
        Map<String,List<DynamicObject>> dataMap=new HashMap<String,List<DynamicObject>>(8);
        // Grouping means one cache clear and one pair of save calls per distinct strategy and
        // creating org, however many records share them.
        for(DynamicObject data:datas){
            String ctrlStrategy=data.getString("ctrlstrategy");
            Long createOrgID=getBaseDataCreateOrgId(data);
            String key=ctrlStrategy+"_"+createOrgID;
            List<DynamicObject> dataSet;
            if(dataMap.containsKey(key)){
                dataSet=dataMap.get(key);
            }else{
                dataSet=new ArrayList<DynamicObject>();
            }
            dataSet.add(data);
            dataMap.put(key,dataSet);
        }

        //按分组处理
        for(Map.Entry<String, List<DynamicObject>> entry:dataMap.entrySet()){
            DynamicObject dataInfo=entry.getValue().get(0);
            String ctrlStrategy  = null;
            String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
            String entityID=dataInfo.getDataEntityType().getName();
            List<Long> useOrgSet = new ArrayList();
            Long createOrgID = getBaseDataCreateOrgId(dataInfo);


            String key = entityID + createOrgID;
            BaseDataCtrlCacheMrg.clearCache(type, key);

            // A group whose creating org is null contributes no use org and is skipped by the size
            // check below.
            if (createOrgID != null) {
                useOrgSet.add(createOrgID);
            }
            ctrlStrategy = dataInfo.getString("ctrlstrategy");

            if ("7".equals(ctrlStrategy)) {
                //不用处理
            }
            if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "3".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
            }
            if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
            }
            if (useOrgSet.size() > 0 ) {
                DynamicObject[] dataInfos=entry.getValue().toArray(new DynamicObject[0]);
                saveBaseDataUseReg(dataInfos,createOrgID,0L,useOrgSet,ctrlStrategy);
                saveBaseDataUseRange(dataInfos,useOrgSet);
            }

        }
    }

    /**
     * 审核数据，新模型生成位图
     */
    public void baseDataAuditHandler(DynamicObject[] datas) {
        // Both branches use the imported kd.bos.bd.service.BaseDataAuditService; they differ only
        // in error handling. New-model failures are logged and replaced by a generic
        // KDBizException. Otherwise runtime exceptions pass through unchanged and checked ones are
        // wrapped together with their message.
        if (datas == null || datas.length == 0) {
            return;
        }
        String entity = datas[0].getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entity)) {
            try {
                kd.bos.bd.service.BaseDataAuditService baseDataAuditService = new kd.bos.bd.service.BaseDataAuditService();
                baseDataAuditService.baseDataAuditHandler(datas);
            } catch (Exception e) {
                logger.error("审核数据生成位图信息失败", e);
                throw new KDBizException("fail to generate bitmap data on audit operation...");
            }
        } else {
            BaseDataAuditService baseDataAuditService = new BaseDataAuditService();
            try {
                baseDataAuditService.baseDataAuditHandler(datas);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // The handler declares Exception; checked ones are carried as their cause.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * Collects, as an in-memory id set, what orgID may use and wraps it as "id in" or
     * "entryentity.createorg in", depending on property. Returns null for uncontrolled entities,
     * when the entity rejects the org as createorg, and for any property other than "id" or
     * "createorg". With neither a data-level nor a default strategy it returns an id filter over
     * an empty set, which matches nothing.
     */
    public QFilter getBaseDataProFilter(String entityID, Long orgID, String property) {

        //未启用管控则不过滤
        if(!checkBaseDataCtrl(entityID)){
            return null;
        }

        // 新模型走新逻辑
        if (BaseDataCommonService.isNewModel(entityID)) {
            return new BaseDataCommonService().getBaseDataProFilter(entityID, orgID, property);
        }


        //使用范围
        QFilter baseDataPropertyFilter = null;//使用范围返回的对象
        Set<Long> baseDataPropertySet=new HashSet<>();//过滤使用范围的集合

        ORM orm = ORM.create();
        String temp = "";
        // Chooses the column read from each result row: "id" → fdataid, "createorg" →
        // fcreateorgid. Other properties leave the column name empty; the read then fails inside
        // the try below, and the result is a null filter.
        switch (property) {
            case "id":
                temp = "fdataid";
                break;
            case "createorg":
                temp = "fcreateorgid";
                break;
            default:
                break;
        }
        final String dbProperty = temp;

        // A blank in-memory record with the org set as createorg feeds the strategy lookups below.
        // If set throws, for example because the entity has no createorg property, control cannot
        // apply and null is returned.
        DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entityID));
        DynamicObject createorg=orm.getById("bos_org",orgID);
        try{
            dataInfo.set("createorg",createorg);
        }catch(Exception e)
        {
            return null;
        }
        //基础资料数据中控制策略
        DynamicObject bdctrlstrtgy=getCtrlStrtgy(dataInfo);

        //基础资料默认的控制策略
        DynamicObject defaultCtrlStrtgy=getDefaultCtrlStrtgy(dataInfo);

        if(bdctrlstrtgy ==null && defaultCtrlStrtgy==null){
            //如果数据级与类型级都没有启用控制策略
            //则返回空集合的过滤条件
            baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
            return baseDataPropertyFilter;
        }


        //数据库路由
        DBRoute dbRoute=getDBRouteByEntityID(entityID);
        //管控组织
        DynamicObject ctrlview=getCtrlview(entityID);
        //基础资料表
        String baseDataTableName=dataInfo.getDataEntityType().getAlias();
        //使用范围登记表,表名规则为基础资料表名+UseReg
        String dataBaseUsingTableName=baseDataTableName+"UseReg";
        //单据状态字段
        BillEntityType billEntityType=(BillEntityType)dataInfo.getDataEntityType();
        String billStatusKey=billEntityType.getBillStatus();

        StringBuilder sb=new StringBuilder();
        try{
            //首先判断数据使用范围登记虚表
            sb.append("select fdataid as fdataid ,fcreateorgid as fcreateorgid from ")
                    .append(dataBaseUsingTableName)
                    .append(" where fuseorgid = ").append(orgID);
            // UNION ALL of the org's UseReg rows and the main-table rows. Both halves alias their
            // columns as fdataid and fcreateorgid, so the handler can read dbProperty by the same
            // name from either half. Duplicates collapse in the HashSet.
            sb.append(" UNION ALL ");
            //再加上控制策略为5的数据及本组织创建的数据
            sb.append("select fid as fdataid ,fcreateorgid as fcreateorgid from ")
                    .append(baseDataTableName)
                    .append(" where (fctrlstrategy = '").append("5").append("'");
            if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                String status = billEntityType.getProperty(billStatusKey).getAlias();
                sb.append(" and ").append(status).append(" = '"+ BillStatus.C.name()+"'");
            }
            // The OR sits outside the parentheses. Records the org created are included whatever
            // their status or strategy, while global records need status C when status applies.
            sb.append(" ) or  fcreateorgid = ").append(orgID);

            baseDataPropertySet=DB.query(dbRoute, sb.toString(), null, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    Set<Long> set= new HashSet<>(10);
                    while(rs.next()){
                        set.add(rs.getLong(dbProperty));
                    }
                    return set;
                }
            });

            // With a control view, group-share records created by any superior are added.
            // getParentOrgBaseData maps a request for fdataid onto the main table's fid.
            if(ctrlview!=null){
                //加上上级组织的基础资料
                Set<Long> parentOrgBaseDataIdSet=getParentOrgBaseData(orgID,ctrlview.getString("number"),dbRoute,baseDataTableName,dbProperty, billEntityType);
                baseDataPropertySet.addAll(parentOrgBaseDataIdSet);
            }
        }catch(Exception e){
            // Query errors are only logged. The set then holds whatever was collected before the
            // failure, possibly nothing.
            logger.error(e);
        }

        // Exclusions for the org are subtracted last, so an excluded record disappears even if the
        // union or the superior rows contributed it.
        baseDataPropertyFilter = getBsaeDataExc( orgID, property, baseDataPropertyFilter, baseDataPropertySet, dbProperty, dbRoute, baseDataTableName);

        return baseDataPropertyFilter;
    }

    /**
     * Reads the org's rows from <alias>Exc, removes their dbProperty values from the collected set
     * and wraps the rest as the final filter. For property "createorg" the values removed are
     * creating-org ids found on exclusion rows, not record ids. The incoming filter argument is
     * overwritten.
     */
    private QFilter getBsaeDataExc(Long orgID, String property, QFilter baseDataPropertyFilter, Set<Long> baseDataPropertySet, String dbProperty, DBRoute dbRoute, String baseDataTableName) {
        //从例外登记表中删除可以例外的基础资料
        String bsaeDataExcTableName=baseDataTableName+"Exc";
        try{
            // The org id is a Long appended as digits; FUseOrgID is matched without placeholders.
            String sql="select fdataid as fdataid ,fcreateorgid as fcreateorgid from "+bsaeDataExcTableName+" where FUseOrgID = " +orgID;
            Set<Long> baseDataOutIdSet=new HashSet<>();
            baseDataOutIdSet=DB.query(dbRoute, sql, null, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    Set<Long> set= new HashSet<>(16);
                    while(rs.next()){
                        set.add(rs.getLong(dbProperty));
                    }
                    return set;
                }
            });

            // If reading Exc fails, the error is logged and the set is left unreduced.
            if(baseDataOutIdSet.size()>0){
                for(Long id:baseDataOutIdSet){
                    baseDataPropertySet.remove(id);
                }
            }
        }
        catch(Exception e){
            logger.error(e);
        }

        //将set转为 QFilter
        if("id".equals(property))
        {
            baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
        }else if("createorg".equals(property))
        {
            baseDataPropertyFilter = new QFilter("entryentity.createorg", "in", baseDataPropertySet);
        }
        return baseDataPropertyFilter;
    }

    
    /**
     * Lists (id, name) of the orgs the current user may choose as use orgs for entityType. These
     * are orgs in the entity's control view (view 16 without one), restricted to the user's
     * permitted orgs unless the user has all-org permission, to orgs with the use-org function
     * enabled, and to any extra filter the control plugin adds. A null permission result or a null
     * view query returns an empty collection.
     */
    @Override
	public DynamicObjectCollection getAllUseOrg(String entityType){
		
		long userId=Long.parseLong(RequestContext.get().getUserId());
		//获取当前表单的appId
		String appid=getAppId(entityType);
		HasPermOrgResult result=PermissionServiceHelper.getAllPermOrgs(userId,appid,entityType,"47150e89000000ac");
		
		if(result ==null){
			return new DynamicObjectCollection();
		}
		
		//根据基础资料登记属性获取 业务是否 启用 启用到业务项目
		String useOrgFunc = getUseOrgFunc(entityType);

		QFilter[] filters=null;
		QFilter idsFilter=new QFilter("org","in",result.getHasPermOrgs());
		List<QFilter> filterList = new ArrayList<>();
		
		
		// The useorg field's org function is turned into the name of a bos_org property that must
		// be true. With no function, or no matching property, every org passes this test.
		if(!StringUtils.isEmpty(useOrgFunc)){
			String orgFuncPro= OrgServiceHelper.getOrgBizPro(useOrgFunc);
			if(StringUtils.isNotEmpty(orgFuncPro)){
				QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", Boolean.TRUE);
				filterList.add(orgFuncFilter);
			}
		}
		
		//通过配置的控制视图查询所有已分配的组织 
		DynamicObject ctrlview=getCtrlview(entityType);
		List<Long> viewOrgIds = new ArrayList<>();
		String view="";
		if(null == ctrlview){
			view="16";
		}else{
			view=ctrlview.getString("id");
		}
			
		QFilter f2=new QFilter("view.id","=",view);
		
		QFilter[] qfilters=null;
		// With all-org permission the view alone bounds the list; otherwise the permitted ids also
		// narrow the structure query.
		if(result.hasAllOrgPerm()){
			qfilters=new QFilter[]{f2};
		}
		else{
			qfilters=new QFilter[]{f2,idsFilter};
		}
		
		DynamicObject[] viewOrgs=BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
		
		if(null == viewOrgs){
			return new DynamicObjectCollection();
		}
		
		for (DynamicObject viewOrg : viewOrgs) {
			if(viewOrg.getDynamicObject("org") != null){
				viewOrgIds.add((Long)viewOrg.getDynamicObject("org").getPkValue());
			}
		}
		
		// The structure result becomes the id filter on bos_org. The earlier permission filter is
		// not added to filterList, so permissions act only through the structure query.
		idsFilter=new QFilter("id","in",viewOrgIds);
		filterList.add(idsFilter);
		
		IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(entityType);
		if(baseDataCtrlPlugin != null){
			QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
			if(extendOrgQFilter != null){
				filterList.add(extendOrgQFilter);
			}
		}
		
		filters=filterList.toArray(new QFilter[]{});
		return QueryServiceHelper.query("bos_org", "id,name",filters,"id");
	}
	
	/**
	 * 获取当前表单的应用中心
	 * @param entityType 基础资料的元数据id
	 * @return 应用中心id
	 */
	private static String getAppId(String entityType){
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
		String appid=null;
		appid=met.getAppId();
		return appid;
	}
	
	/**
	 * 根据基础资料元数据ID，获取路由key所在的库
	 * @param entityID 基础资料元数据ID
	 * @return DBRoute
	 */
	private static DBRoute getDBRouteByEntityID(String entityID) {
        DBRoute dbRoute = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityID);
        String dbRouteKey = entityType.getDBRouteKey();
        dbRoute  = DBRoute.of(dbRouteKey);
        return dbRoute;
	
	}
	
	protected String getDataBaseFieldName(){
		return "FDataID";
	}
	
	protected String getUsingOrgFieldName(){
		return "fuseorgid";
	}
	
	/**
	 * Returns the same table name whatever entityId is passed.
	 */
	protected static String getDataBaseUsingTableName(String entityId){
		return "T_BD_MaterialPurchasUse";
	}
	
	
	/**
	 * 自由分配
	 * @param dataIDs   基础资料数据ID集合
	 * @param orgIDs    组织ID集合
	 * @return    Map<dataID,Map<OrgID,Msg>>
	 */
	public Map<Long, Map<Long, String>> batchAssign(final String entityID, List<Long> dataIDs, List<Long> orgIDs){
		// Free assignment: the same as the four-argument form with assign org 0.
		Long assignOrgID = 0L;
	   return batchAssign(entityID, assignOrgID, dataIDs, orgIDs);
	}
	
	
	/**
	 * For old-model entities, assigns each record to each target org and shares it with the
	 * targets' direct subordinates; new-model entities use BaseDataAssignService. The control
	 * plugin's check runs first, but rejected pairs are still written and only removed afterwards
	 * by unAssign. Returns the plugin's failures as record → (org → message); an empty map means
	 * all pairs passed. Throws NullPointerException when the entity has no control view.
	 */
	public Map<Long, Map<Long, String>> batchAssign(final String entityID, Long assignOrgID, final List<Long> dataIDs, List<Long> orgIDs){
		if (CollectionUtils.isEmpty(dataIDs)) {
			return new HashMap<Long, Map<Long, String>>(16);
		}
		
		if (BaseDataCommonService.isNewModel(entityID)) {
			BaseDataAssignService service = new BaseDataAssignService(entityID);
			return service.batchAssignAdapter(assignOrgID, dataIDs, orgIDs);
		}
		
		ORM orm = ORM.create();
		DynamicObjectCollection col = orm.query(entityID, "id, masterid, createorg, org, ctrlstrategy", new QFilter[]{new QFilter("id", "in", dataIDs)});
		
		Set<Long> masterIds = new HashSet<>(col.size());
		Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);
		for (DynamicObject data : col) {
			String ctrlStrategy = data.getString("ctrlstrategy");
			Long createOrgID = getBaseDataCreateOrgId(data);
			String key = ctrlStrategy + "_" + createOrgID;
			// Groups records by "strategy_createOrg". masterIds collects every master for the
			// duplicate repair at the end.
			List<DynamicObject> dataSet = dataMap.computeIfAbsent(key, k -> new ArrayList<>());
			dataSet.add(data);
			masterIds.add(data.getLong("masterid"));
		}
		
		List<Long> assignOrgList = new ArrayList<Long>(16);
		List<Long> shareOrgList = new ArrayList<Long>(16);
		List<Long> useOrgList = new ArrayList<Long>(16);
		
		Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<Long, Map<Long, String>>(16);
		//业务逻辑检测，检测不通过的数据，自由模式不处理
		IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(entityID);
		if(baseDataCtrlPlugin != null){
			assignCheckResMap = baseDataCtrlPlugin.assignCheckWithDetail(dataIDs, orgIDs);
			// A plugin that reports nothing through assignCheckWithDetail is asked again through
			// assignCheck. That result is converted into the same map shape, with empty messages.
			if(assignCheckResMap.size() == 0){
				this.convertMapWithErrorMsg(dataIDs, orgIDs, assignCheckResMap, baseDataCtrlPlugin);
			}
		}
		
		DynamicObject ctrlview = getCtrlview(entityID);
		if(null == ctrlview){
			throw new NullPointerException(ResManager.loadKDString("无法找到", "BaseDataServiceImpl_0", "bos-mservice-bd", new Object[0]) + entityID + ResManager.loadKDString("对应的控制视图", "BaseDataServiceImpl_1", "bos-mservice-bd", new Object[0]));
		}
		// Direct subordinates of all targets are fetched once. Targets without qualifying children
		// have no key, which the null checks below rely on.
		Map<Long, List<Long>> subordinateOrgsMap = getDirectSubordinateOrgList((Long)ctrlview.getPkValue(), orgIDs);
		
		//是否含有控制策略为1的数据
		boolean hasCuAssign = false;
		Set<Long> orgs = new HashSet<>();
		for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
			DynamicObject data = entry.getValue().get(0);
			Long createOrgId = data.getLong("createorg");
			String ctrlStrategy = data.getString("ctrlstrategy");
			// A single strategy "1" group is enough to trigger the duplicate-range repair after
			// all groups are saved.
			if ("1".equals(ctrlStrategy)) {
				hasCuAssign = true;
			}
			List<Long> tempDataIDs = new ArrayList<Long>(16);
			for (DynamicObject dataInfo : entry.getValue()) {
				Long dataId = (Long) dataInfo.getPkValue();
				tempDataIDs.add(dataId);
				Set<Long> allUseOrgSet = new HashSet<Long>();
				// For every record and every target, the target goes to the assign and use lists.
				// Each direct subordinate that is neither the creating org nor itself a target
				// becomes a shared user. Example: targets [A, B] with B and C under A, and the
				// creator elsewhere → A and B are assigned, C is shared.
				for (Long orgId : orgIDs) {
					allUseOrgSet.add(orgId);
					assignOrgList.add(orgId);
					useOrgList.add(orgId);
					List<Long> subordinateOrgList = subordinateOrgsMap.get(orgId);
					Set<Long> useOrgSet = new HashSet<Long>();
					if (!CollectionUtils.isEmpty(subordinateOrgList)) {
						for (Long useOrgID : subordinateOrgList) {
							if (!useOrgID.equals(createOrgId) && !orgIDs.contains(useOrgID)) {
								useOrgSet.add(useOrgID);
							}
						}
					}
					for (Long useOrgID : useOrgSet) {
						//如下级组织中已经包含，则忽略，同样应该属于分配而非使用
						if(allUseOrgSet.contains(useOrgID)){
							continue;
						}
						// Only subordinates not yet gathered for this record become shared users,
						// so an org reachable under two targets is shared once per record.
						shareOrgList.add(useOrgID);
						useOrgList.add(useOrgID);
					}
					allUseOrgSet.addAll(useOrgSet);
					orgs.addAll(allUseOrgSet);
				}
			}
			// 分配
			saveBaseDataUseReg(entityID, tempDataIDs, createOrgId, createOrgId, assignOrgList, ctrlStrategy, true, assignOrgID);
			// 共享使用
			saveBaseDataUseReg(entityID, tempDataIDs, createOrgId, createOrgId, shareOrgList, ctrlStrategy, false, assignOrgID);
			// The two saveBaseDataUseReg calls above write the assignment rows (true) and the
			// shared rows (false). All use orgs of the group then go to saveBaseDataUseRange.
			saveBaseDataUseRange(entityID, tempDataIDs, useOrgList);
			// The working lists are cleared so the next group starts empty.
			assignOrgList.clear();
			shareOrgList.clear();
			useOrgList.clear();
		}
		//剔除掉业务逻辑不通过的数据
		if(assignCheckResMap != null && assignCheckResMap.size() > 0){
			// Rejected pairs are deleted again from UseReg and _U, together with the rows the same
			// record got at each rejected org's direct subordinates.
			this.unAssign(entityID,assignCheckResMap,subordinateOrgsMap);
		}
		// For group-assign data, the targets and all their direct subordinates are checked for
		// duplicate range rows per master through BaseDataRepairService.
		if(hasCuAssign) {
			Set<Long> allOrgSet = new HashSet<Long>(16);
			for (Long orgId : orgIDs) {
				allOrgSet.add(orgId);
				List<Long> subordinateOrgList = subordinateOrgsMap.get(orgId);
				if (!CollectionUtils.isEmpty(subordinateOrgList)) {
					allOrgSet.addAll(subordinateOrgList);
				}
			}
			//检测并清理重复的使用范围
			BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
			List<Long> tempMasterIds = new ArrayList<Long>(masterIds);
			List<Long> tempAllOrgs = new ArrayList<Long>(allOrgSet);
			baseDataRepairService.repairDupUseRang(entityID, tempAllOrgs, tempMasterIds);
		}
		// Drops the cached filters of every org that received rows, targets and shared
		// subordinates alike.
		BaseDataCtrlCache.clearBaseDataFilter(entityID, orgs);
		
		return assignCheckResMap;
	}
	
        /**
         * Deletes UseReg and _U rows for every rejected (record, org) pair, and for the same
         * record at each of that org's direct subordinates. Both statements take (fdataid,
         * fuseorgid), so one parameter list feeds both inside one required transaction.
         */
        private void unAssign(String entityID, Map<Long, Map<Long, String>> assignCheckResMap, Map<Long, List<Long>> subordinateOrgsMap) {
        List<Object[]> paramsList = new ArrayList<Object[]>();
        Object[] params = null;  
        
        Set<Long> orgs = null;  
        Map.Entry entry = null;
        Long dataId = null;
        
        List<Long> subordinateOrgs = null;
        for (Iterator iterator = assignCheckResMap.entrySet().iterator(); iterator.hasNext();) {
        	entry = (Map.Entry) iterator.next();
        	dataId = (Long) entry.getKey();
        	orgs = ((Map<Long, String>)entry.getValue()).keySet();
			for (Long orgId : orgs) {
				//参数顺序与删除语句一致：fdataid, fuseorgid
				params = new Object[] {
						dataId,
						orgId };

				paramsList.add(params);
				subordinateOrgs = subordinateOrgsMap.get(orgId);
				if (CollectionUtils.isNotEmpty(subordinateOrgs)) {
					for (Long subOrgId : subordinateOrgs) {
						params = new Object[] {
								dataId, subOrgId };
						paramsList.add(params);
					}
				}
			}
        }
        
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
        DBRoute dbRoute = null;
        String dbRouteKey = dt.getDBRouteKey();
        dbRoute  = DBRoute.of(dbRouteKey);
        
        String baseDataTableName = dt.getAlias();
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		String bsaeDataUseRangeTableName = baseDataTableName + "_U";
		
		String deleteUseReg = " delete from " + dataBaseUsingTableName + " where fdataid = ? and fuseorgid = ? ";
		String deleteUseRange = " delete from " + bsaeDataUseRangeTableName + " where fdataid = ? and fuseorgid = ? ";
		try(TXHandle h = TX.beginRequired()){ 
			DB.executeBatch(dbRoute, deleteUseReg, paramsList);
			DB.executeBatch(dbRoute, deleteUseRange, paramsList);
		}
	}
    
	/**
	 * Reconciles use data after an org move, for records given together with their masters. It
	 * reads _U rows held by orgIDs on any record sharing a master. A given record's own rows are
	 * kept. Where a row's record is a copy created by the using org, the given record gets an
	 * exclusion for that org and loses its _U row. Other rows are dropped from UseReg and _U
	 * unless the copy's creator is still a parent of the using org in the control view.
	 */
	private void handleOrgMoveAssignData(String entityID, List<Long> orgIDs, DynamicObjectCollection datas) {
		if (CollectionUtils.isEmpty(orgIDs)) {
			return;
		}
		
		Set<Long> masteridSet = new HashSet<>(datas.size());
    	Map<String, Long> masterIdMap = new HashMap<>(datas.size());
    	Map<String, DynamicObject> masterIdDataMap = new HashMap<>(datas.size());
    	Object masterIdObj = null;
    	Long masterid = null;
    	Long id = null;
    	
    	StringBuilder masteridParams = new StringBuilder();
    	for (DynamicObject data : datas) {
    		masterid = 0L;
    		id = 0L;
    		masterIdObj = data.get("masterid");
    		// masterid may arrive as a Long or as a loaded reference; anything else leaves it at
    		// 0.
    		if (masterIdObj instanceof Long) {
    			masterid = (Long) masterIdObj;	
    		} else if (masterIdObj instanceof DynamicObject) {
    			masterid = (Long) ((DynamicObject) masterIdObj).getPkValue();
    		}
    		
    		id = (Long) data.getPkValue();
    		masteridSet.add(masterid);
    		// The maps are keyed by the master id as text; if two inputs share a master, only the
    		// later one is kept.
    		masterIdMap.put(masterid.toString(), id);
    		masterIdDataMap.put(masterid.toString(), data);
    		
    		if (masteridParams.length() > 0) {
    			masteridParams.append(',');
    		}
    		
    		masteridParams.append('?');	
		}
		StringBuilder orgParams = new StringBuilder();
		for (Long orgid : orgIDs) {
			if (orgParams.length() > 0) {
				orgParams.append(',');
			}
			orgParams.append('?');	
		}
		
		// Values follow placeholder order in the SQL: all orgIDs first, then the master ids.
		List<Long> params = new ArrayList<>(datas.size() + orgIDs.size());
		params.addAll(orgIDs);
		params.addAll(masteridSet);
		
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityID);
		String baseDataTableName = dt.getAlias();
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		String bsaeDataUseRangeTableName = baseDataTableName + "_U";
		String bsaeDataExcTableName = baseDataTableName + "Exc";
		
		Object[] excParams = null;
		List<Object[]> excparamsList = new ArrayList<Object[]>(16);
		
		Object[] deleteUseRangeParams = null;
		List<Object[]> deleteUseRangeparamsList = new ArrayList<Object[]>(16);
		
		Object[] deleteUseRegParams = null;
		List<Object[]> deleteUseRegParamsList = new ArrayList<Object[]>(16);
		DBRoute dbRoute = null;
		String dbRouteKey = dt.getDBRouteKey();
		dbRoute  = DBRoute.of(dbRouteKey);
		StringBuilder assignedDataSql = new StringBuilder();
		assignedDataSql.append(" select u.FUseOrgID FUseOrgID , d.FID FID , d.FMASTERID FMASTERID , d.FCREATEORGID FCREATEORGID from ");
		assignedDataSql.append(bsaeDataUseRangeTableName).append(" u ");
		assignedDataSql.append(" inner join ").append(baseDataTableName).append(" d on d.fid = u.FDataID ");
		assignedDataSql.append(" where u.FUseOrgID in( ").append(orgParams).append(") ");
		//查出的在使用范围中的数据，有些全局数据本身也在里面
		assignedDataSql.append(" and d.FMASTERID in( ").append(masteridParams).append(")");
		
		// The DataSet is closed by try-with-resources. All writes are collected first and run
		// afterwards in one transaction.
		try (DataSet ds = DB.queryDataSet(BaseDataServiceImpl.class.getName(), dbRoute, assignedDataSql.toString(), params.toArray(new Object[] {}))) {
			Long masterID = null;
			Long dataID = null;
			Long useOrgID = null;
			Long createOrgID = null;
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row row = iter.next();
				masterID = row.getLong("FMASTERID");
				dataID = row.getLong("FID");
				useOrgID = row.getLong("FUseOrgID");
				createOrgID = row.getLong("FCREATEORGID");
				
				id = masterIdMap.get(masterID.toString());
				//基础资料自己，理所当然的可用
				if (dataID.equals(id)) {
					continue;
				}
				
				// A row whose creator is also its user means an org is using its own copy of the
				// master.
				if (createOrgID.equals(useOrgID)) {
					Object createOrg = masterIdDataMap.get(masterID.toString()).get("createorg");
					if (createOrg instanceof DynamicObject) {
						createOrgID = (Long) ((DynamicObject) createOrg).getPkValue();
					} else if (createOrg instanceof Long) {
						
					}
					//总部给总部的不可用
					excParams = new Object[] {useOrgID, id, createOrgID, useOrgID, id};
					// Exclusion arguments: user org, given record id and creating org for the
					// insert, then user org and record id again for the not-exists guard.
					excparamsList.add(excParams);
		            //从使用范围中删除
			        deleteUseRangeParams = new Object[] {id, useOrgID};
			        deleteUseRangeparamsList.add(deleteUseRangeParams);
				} else {
                    // The control view is fetched again for each such row.
                    DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityID);
                    boolean isSupOrg = OrgUnitServiceHelper.isParentOrg(ctrlview.getString("number"), createOrgID, useOrgID);
					
					if (isSupOrg) {
						//上级组织的使用范围保留
					} else {
						//不再是下级的使用组织，自然要被踢出可用范围
						deleteUseRegParams = new Object[] {dataID, useOrgID};
						// Parameters (record, org) match the column order of both delete
						// statements.
						deleteUseRegParamsList.add(deleteUseRegParams);
						
						deleteUseRangeParams = new Object[] {dataID, useOrgID};
						deleteUseRangeparamsList.add(deleteUseRangeParams);
					}
				}
			}
		}
		
		String insertExcSql = null;
		DBType dbType = DB.getDBType(dbRoute);

		// MySQL and Oracle select the constants FROM DUAL. Other databases select "top 1" from the
		// main table, which returns one row because that table holds at least the record being
		// processed.
		if (DBType.MySQL.equals(dbType) || DBType.Oracle.equals(dbType))
		{   //如果是MySQL/ORACLE数据库
			insertExcSql = " insert into " + bsaeDataExcTableName + "(fuseorgid, FDataID, FCreateOrgID) " + 
					" (SELECT ?, ?, ? " +
					" FROM DUAL " +
					" WHERE NOT EXISTS (SELECT 1 FROM " + bsaeDataExcTableName +
					" WHERE fuseorgid = ? AND FDataID = ?)) ";
		}else 
		{	//其他数据库
			insertExcSql = " insert into " + bsaeDataExcTableName + "(fuseorgid, FDataID, FCreateOrgID) "+ 
							" (SELECT top 1 ?, ?, ? " +
							" FROM " + baseDataTableName +
							" WHERE NOT EXISTS (SELECT 1 FROM " + bsaeDataExcTableName +
							" WHERE fuseorgid = ? AND FDataID = ?)) ";
		}
		
		String deleteUseRegSql = "delete from " + dataBaseUsingTableName + " where fdataid = ? and fuseorgid = ?";
		String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where fdataid = ? and fuseorgid = ?";
		// Exclusion inserts, UseReg deletes and _U deletes run in that order in one required
		// transaction; each runs only if it has rows.
		try(TXHandle h = TX.beginRequired()){ 
			if (excparamsList.size() > 0) {
				DB.executeBatch(dbRoute, insertExcSql, excparamsList);
			}
			
			if (deleteUseRegParamsList.size() > 0) {
				DB.executeBatch(dbRoute, deleteUseRegSql, deleteUseRegParamsList);
			}
			
			if (deleteUseRangeparamsList.size() > 0) {
				DB.executeBatch(dbRoute, deleteUseRangeSql, deleteUseRangeparamsList);
			}
		}
	}
	

    /**
     * 查询给定视图中、且其节点的父节点在给定的业务单元集合中的所有直接下级业务单元
     * 
     * @param orgViewId
     * @param orgIDs
     * @return Map<Long, List<Long>> KEY为org.id的父节点的ID，VALUE为其子节点的集合
     */
    private Map<Long, List<Long>> getDirectSubordinateOrgList(Long orgViewId, List<Long> orgIDs) {
        Map<Long, List<Long>> subordinateOrgsMap = new HashMap<>(orgIDs.size());
        ORM ormOV = ORM.create();

        List<Long> directSubOrgIds = new ArrayList<>(16);

        QFilter f2 = new QFilter("view.id", "=", orgViewId);
        QFilter f4 = new QFilter("parent.id", "in", orgIDs);
        QFilter f5 = new QFilter("org.enable", "=", true);

        // Control units, frozen orgs and disabled orgs are left out, so a child that is its own
        // control unit never becomes a share target.
        QFilter f3 = new QFilter("isctrlunit", "=", false);
        QFilter f6 = new QFilter("isfreeze", "=", false);
        // 利用关系源获取组织结构
        try (DataSet ds = ormOV.queryDataSet(
            OrgServiceHelper.class.getName(), "bos_org_structure",
            "org.id,parent.id,longnumber", new QFilter[] {f2, f3, f4, f5, f6})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long parentOrgId = row.getLong("parent.id");
                Long orgId = row.getLong("org.id");
                // Rows are grouped by parent id into lists. A parent without qualifying children
                // gets no key, so callers see null for it.
                if (orgId != null) {
                    directSubOrgIds = subordinateOrgsMap.get(parentOrgId);
                    if (directSubOrgIds == null) {
                        directSubOrgIds = new ArrayList<>(16);
                        subordinateOrgsMap.put(parentOrgId, directSubOrgIds);
                    }
                    directSubOrgIds.add(orgId);
                }
            }
        }
        return subordinateOrgsMap;
    }

    /**
     * 查询分配表中已有记录，而失败表中未及时做失败记录的数据。
     */
    public List<Object[]> getUnInsertExcHistory(String entityID, List<Long> uesOrgIDs) {
        // Finds assigned UseReg rows (fisassign '1') whose user org also owns a main-table record
        // of the same master but has no Exc row for that (org, record). Each result is {fuseorgid,
        // fdataid, fcreateorgid}. Org ids are written into the SQL as digits; an empty list drops
        // the org condition. The join needs UseReg.fmasterid to be filled; the masterid update in
        // the method below does this first.
        String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();

        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
        String bsaeDataExcTableName = baseDataTableName + "Exc";

        Object[] paramList = new Object[] {};

        StringBuilder sql = new StringBuilder();
        sql.append(
            "select ur.fuseorgid fuseorgid, ur.fdataid fdataid, ur.fcreateorgid fcreateorgid from ");
        sql.append(bsaeDataUseRegTableName).append(" ur ");
        // inner join，只取主表中也存在的数据
        sql.append("inner join ").append(baseDataTableName).append(" t");
        // Joining on master and on creator = user keeps only orgs that hold their own version of
        // the assigned data.
        sql.append(" on t.fmasterid = ur.fmasterid and t.fcreateorgid = ur.fuseorgid ");
        sql.append("where ");

        if (uesOrgIDs.size() > 0) {
            sql.append("ur.fuseorgid in(");
            for (int i = 0; i < uesOrgIDs.size(); i++) {
                sql.append(uesOrgIDs.get(i));
                if (i < uesOrgIDs.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(") and");
        }

        sql.append(" ur.fisassign = '1' and not exists ");
        sql.append(
            "(select fdataid,fcreateorgid,fuseorgid from ");
        sql.append(bsaeDataExcTableName).append(" exc ");
        sql.append(
            "where exc.fuseorgid = ur.fuseorgid and exc.fdataid = ur.fdataid);");

        return DB.query(dbRoute, sql.toString(), paramList, new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws Exception {
                    List<Object[]> resultList = new ArrayList<>(rs.getFetchSize());
                    while (rs.next()) {
                        Object[] resultObj = new Object[3];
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
     * Backfills exclusions where an org owns its own copy of data it was assigned. It fills
     * UseReg.fmasterid from the main table where it is 0 (errors ignored), inserts one Exc row per
     * result of getUnInsertExcHistory, and removes those pairs from _U. The masterid update must
     * come first because the history query joins on it.
     */
    public void fixExcTable(String entityID, List<Long> orgIDs) {
        if (isNoneCustomEntity(entityID)) {
            return;
        }
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
        String dataBaseUsingTableName = baseDataTableName + "UseReg";
        String bsaeDataExcTableName = baseDataTableName + "Exc";
        String bsaeDataUseRangeTableName = baseDataTableName + "_U";

        // 更新分配表的FMasterID字段与主表的对应
        String updateMasterIdSql =
            "update %S r set fmasterid = (select d.fmasterid from %S d where d.fid = r.fdataid) "
                + "where fmasterid = 0";
        // %S upper-cases each table name as it is formatted in. Rows with fmasterid 0 take the
        // master of their record.
        String updateSQL =
            String.format(updateMasterIdSql, dataBaseUsingTableName, baseDataTableName);
        try {
            DB.execute(dbRoute, updateSQL, null);
        } catch (Exception e) {
        }

        // 提取已分配但未记录到失败表的数据
        List<Object[]> fixHistoryExcList = getUnInsertExcHistory(entityID, orgIDs);

        if (fixHistoryExcList.size() > 0) {
            StringBuilder insertExcSQL = new StringBuilder();
            insertExcSQL.append("insert into ").append(bsaeDataExcTableName);
            insertExcSQL.append("(fuseorgid, fdataid, fcreateorgid) values (?,?,?)");
            DB.executeBatch(dbRoute, insertExcSQL.toString(), fixHistoryExcList);

            StringBuilder deleteUseRangeql = new StringBuilder();
            deleteUseRangeql.append("delete from ").append(bsaeDataUseRangeTableName);
            deleteUseRangeql.append(" where FDataID = ? and fuseorgid = ? ");

            // History rows are (useOrg, data, createOrg) and feed the insert directly. The _U
            // delete needs (data, useOrg), so the first two values are swapped.
            List<Object[]> parmList = new ArrayList<>(fixHistoryExcList.size());
            for (Object[] objArr : fixHistoryExcList) {
                Object useOrgId = objArr[0];
                Object dataId = objArr[1];
                parmList.add(new Object[] {dataId, useOrgId});
            }
            // 若存在数据，则删除使用范围表的相关数据
            try (TXHandle h = TX.required()) {
                // Only the _U delete runs inside this transaction block; the exclusion insert
                // above runs without one.
                DB.executeBatch(dbRoute, deleteUseRangeql.toString(), parmList);
            }
        }
    }

    /**
     * 将assignCheckRes的类型转为assignCheckResMap <Long, Map<Long, String>>
     */
    private void convertMapWithErrorMsg(List<Long> dataIDs, List<Long> orgIDs,
        Map<Long, Map<Long, String>> assignCheckResMap, IBaseDataCtrlPlugin baseDataCtrlPlugin) {
        // Converts the list-shaped plugin result into record → (org → message), adding entries to
        // the caller's map in place. Every rejected org gets an empty message, so callers learn
        // which pairs failed but not why.
        Map<Long, List<Long>> assignCheckRes = baseDataCtrlPlugin.assignCheck(dataIDs, orgIDs);
        if (assignCheckRes.size() > 0) {
            Map<Long, String> tempErrMsgMap = null;
            for (Map.Entry<Long, List<Long>> entry : assignCheckRes.entrySet()) {
                Long key = entry.getKey();
                List<Long> tempOrgs = entry.getValue();
                tempErrMsgMap = new HashMap<>(tempOrgs.size());
                for (Long tempOrg : tempOrgs) {
                    tempErrMsgMap.put(tempOrg, "");
                }
                assignCheckResMap.put(key, tempErrMsgMap);
            }
        }
    }

    public void batchUnAssign(String entityID, Long[] dataIDs, Long[] orgIDs) {
    }

    /**
     * 根据ID加载主数据后，对每一条主数据进行禁用处理。
     * 
     * @param entityID
     * @param objs 主数据对象
     */
    public void handleDisable(String entityID, DynamicObject[] objs) {
        // Disables by master: loads every record whose masterid is one of the given primary keys,
        // i.e. those records and their personalized copies. It sets enable to 0 on each and saves
        // them in one call. When nothing matches, it returns without saving.
        DynamicObjectType userDT = EntityMetadataCache.getDataEntityType("bos_user");
        long userId = Long.parseLong(RequestContext.get().getUserId());
        BusinessDataReader.loadSingle(userId, userDT);

        Date date = new Date();
        Set<Object> idSet = new HashSet<>(16);
        for (DynamicObject obj : objs) {
            idSet.add(obj.getPkValue());
        }

        DynamicObject[] load = BusinessDataServiceHelper.load(entityID,
            "disabler,disabledate,enable", new QFilter[] {new QFilter("masterid", "in", idSet)});
        if (null == load || load.length == 0) {
            return;
        }
        for (DynamicObject obj : load) {
            obj.set("enable", 0);
        }

        SaveServiceHelper.save(load[0].getDynamicObjectType(), load);
    }

    /**
     * Collects the masters of records that are copies (primary key differs from masterid, compared
     * as text) and loads them. If any master is disabled, it returns false and saves nothing, so a
     * copy is refused while its master is off. Otherwise the masters are saved as loaded and true
     * is returned. No copies, or no masters found, also returns true.
     */
    public boolean handleEnable(String entityID, DynamicObject[] objs) {
        Set<Object> idSet = new HashSet<>();

        for (DynamicObject obj : objs) {
            Object pkValue = obj.getPkValue();
            Object masterid = obj.get("masterid");
            if (masterid instanceof DynamicObject) {
                masterid = ((DynamicObject)masterid).getPkValue();
            }
            if (!StringUtils.equals(pkValue + "", masterid + "")) {
                idSet.add(masterid);
            }
        }

        DynamicObject[] load = BusinessDataServiceHelper.load(entityID,
            "enable,disabler,disabledate", new QFilter[] {new QFilter("id", "in", idSet)});
        if (null == load || load.length == 0) {
            return true;
        }
        for (DynamicObject obj : load) {
            if (!obj.getBoolean("enable")) {
                return false;
            }
        }
        SaveServiceHelper.save(load[0].getDataEntityType(), load);
        return true;
    }

    /**
     * 根据DynamicObject获取需要分配的组织
     * 
     * @param dataInfo 主数据对象
     * @return List<Long>需要分配的组织ID集合
     */
    public List<Long> getAssignUseOrgSet(DynamicObject dataInfo, Long orgID,
        Long createorgId) {
        // The result starts with orgID. Strategies "1" and "2" add the creating org and orgID's
        // direct subordinates in the control view, and throw NullPointerException when no view
        // exists. Strategies "3" and "4" add only the creating org; other strategies leave just
        // orgID. The list can contain duplicates, e.g. when orgID is the creating org.
        List<Long> useOrgSet = new ArrayList<>();
        useOrgSet.add(orgID);
        String ctrlstrategy = dataInfo.getString("ctrlstrategy");
        // 创建组织及其下级组织
        if ("1".equals(ctrlstrategy) || "2".equals(ctrlstrategy)) {
            if (createorgId != null) {
                useOrgSet.add(createorgId);
            }
            String entityID = dataInfo.getDataEntityType().getName();
            DynamicObject ctrlview = getCtrlview(entityID);
            if (null == ctrlview) {
                throw new NullPointerException(
                    ResManager.loadKDString("无法找到", "BaseDataServiceImpl_0", "bos-mservice-bd",
                        new Object[0]) + entityID
                        + ResManager.loadKDString("对应的控制视图", "BaseDataServiceImpl_1",
                            "bos-mservice-bd", new Object[0]));
            }
            List<Long> subordinateOrgList =
                getDirectSubordinateOrgList(((Long)ctrlview.getPkValue()), orgID);
            useOrgSet.addAll(subordinateOrgList);

        } else if ("3".equals(ctrlstrategy) || "4".equals(ctrlstrategy)) {
            if (createorgId != null) {
                useOrgSet.add(createorgId);
            }
        }
        return useOrgSet;
    }

    /**
     * 主数据分配阶段处理接口
     * 
     * @param dataInfo 主数据对象
     *
     */
    public void baseDataAssignHandler(DynamicObject dataInfo, Long orgID, Long createorgId) {
        // Registers one record for the orgs from getAssignUseOrgSet. It uses the record's
        // management org (the org field as a reference or Long, else 0) as admin org and passes
        // true, as batchAssign does for its assignment rows. New-model records go to
        // handleNewCtrlData, where a failure is only logged. Nothing is written to _U here.
        if (dataInfo == null) {
            return;
        }
        String entityID = dataInfo.getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entityID)) {
            BaseDataCommonService service = new BaseDataCommonService();
            try {
                service.handleNewCtrlData(new DynamicObject[] {dataInfo});
            } catch (Exception e) {
                logger.error("保存数据时，生成位图信息失败，数据不可用", e);
            }
            return;
        }
        String ctrlstrategy = dataInfo.getString("ctrlstrategy");
        List<Long> useOrgSet = getAssignUseOrgSet(dataInfo, orgID, createorgId);

        if (useOrgSet != null && useOrgSet.size() > 0) {
            Long adminOrgID = 0L;
            if (dataInfo.get("org") instanceof DynamicObject) {
                adminOrgID = (Long)((DynamicObject)dataInfo.get("org")).getPkValue();
            } else if (dataInfo.get("org") instanceof Long) {
                adminOrgID = dataInfo.getLong("org");
            }
            List<Long> dataIds = new ArrayList<>(1);
            dataIds.add(((Long)dataInfo.getPkValue()));
            saveBaseDataUseReg(entityID, dataIds, createorgId, adminOrgID, useOrgSet, ctrlstrategy,
                true);
        }
    }

    /**
     * 主数据新增阶段处理接口
     *
     * @param dataInfo 主数据对象
     */
    public void baseDataAddnewHandler(DynamicObject dataInfo, Long createOrgID) {
        // Single-record entry point. createOrgID is not consulted; the array form reads the
        // creating org from the record.
        if (dataInfo == null) {
            return;
        }

        DynamicObject[] datas = {dataInfo};

        baseDataAddnewHandler(datas);
    }

    /**
     * 主数据新增阶段处理接口 （批量保存实体)
     *
     * @param objs 主数据对象
     */
    public void baseDataAddnewHandler(DynamicObject[] objs) {
        // Registers newly saved records. Non-private records and their creating orgs are collected
        // for one saveBaseDataUseRange call. Audited records, or all records when the entity
        // stores no status, reach further orgs: strategies "1"-"4" add the creator's direct
        // subordinates to UseReg per record and to the collected orgs; "6" adds all subordinates
        // to the collected orgs only; "5" adds none but clears every cached filter of the entity.
        // Private ("7") records go to savePrivateBaseDataUseRange.
        if (objs == null || objs.length == 0) {
            return;
        }
        String entityID = objs[0].getDataEntityType().getName();
        // 新模型调用新接口处理
        if (BaseDataCommonService.isNewModel(entityID)) {
            BaseDataCommonService service = new BaseDataCommonService();
            try {
                service.handleNewCtrlData(objs);
            } catch (Exception e) {
                logger.error("新增数据时，生成位图信息失败，数据不可用", e);
                throw new KDBizException(e, new ErrorCode("", "fail to generate bit map."));
            }
            return;
        }
        // Collects every org whose cached filter must be dropped: creating orgs plus any
        // subordinates added below.
        Set<Long> clearOrgSet = new HashSet<>();
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();

        // 是否包含共享控制策略的数据
        boolean isContainShareCtrl = false;
        Set<Long> dataIds = new HashSet<>(16);
        // 批量保存使用范围的使用组织
        Set<Long> useOrgIds = new HashSet<>(16);
        // 私有数据的使用范围参数
        List<Object[]> privateParams = new ArrayList<>(16);

        for (DynamicObject dataInfo : objs) {
            if (dataInfo == null) {
                return;
            }
            // 主数据ID
            Long dataID = (Long)dataInfo.getPkValue();
            String ctrlStrategy = null;
            // 需要保存的使用组织
            List<Long> useOrgSet = new ArrayList<>();
            Long createOrgID = getBaseDataCreateOrgId(dataInfo);
            clearOrgSet.add(createOrgID);
            // 使用组织控制策略
            ctrlStrategy = dataInfo.getString("ctrlstrategy");
            // Private records stay with their creating org and are saved through a separate path
            // after the loop.
            if ("7".equals(ctrlStrategy)) {
                privateParams.add(new Object[] {dataID, createOrgID});
            } else {
                dataIds.add(dataID);
                useOrgIds.add(createOrgID);
            }
            // 只有需要进行单据状态控制的实体，才需要判断是否为审核状态
            BillEntityType billEntityType = ((BillEntityType)dataInfo.getDataEntityType());
            String billStatusKey = billEntityType.getBillStatus();
            String status = "";
            // The status is read only when the bill-status property is stored in the database;
            // otherwise status stays empty.
            if (StringUtils.isNotBlank(billStatusKey)
                && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                status = dataInfo.getString(billStatusKey);
            }

            // An entity with no status field counts as audited, so its records extend the range
            // immediately.
            if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {

                // 创建组织的下级组织
                if (!"7".equals(ctrlStrategy)) {
                    if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)
                        || "3".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {// 本组织及其下级组织
                        DynamicObject ctrlview = getCtrlview(entityID);
                        if (null == ctrlview) {
                            return;
                        }
                        List<Long> subordinateOrgList =
                            getDirectSubordinateOrgList(((Long)ctrlview.getPkValue()), createOrgID);
                        if (subordinateOrgList != null) {
                            useOrgSet.addAll(subordinateOrgList);
                            clearOrgSet.addAll(subordinateOrgList);
                            useOrgIds.addAll(subordinateOrgList);
                        }

                    }
                }

                if ("5".equals(ctrlStrategy)) {
                    // 共享所有组织
                    isContainShareCtrl = true;
                } else if ("6".equals(ctrlStrategy)) {
                    // 创建组织下的所有下级组织
                    try {
                        DynamicObject ctrlview = getCtrlview(entityID);
                        if (null == ctrlview) {
                            return;
                        }
                        List<Long> useorgList = new ArrayList<>();
                        useorgList.add(createOrgID);
                        // Group share reaches every subordinate of the creator in the control
                        // view, but only through _U. useOrgSet is left alone here, so no UseReg
                        // rows are written for these orgs.
                        List<Long> orgList = OrgUnitServiceHelper
                            .getAllSubordinateOrgs(((Long)ctrlview.getPkValue()), useorgList, true);
                        clearOrgSet.addAll(orgList);
                        useOrgIds.addAll(orgList);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }

            // UseReg rows are written per record, only for the strategy "1"-"4" subordinates, with
            // the creator as both creating and admin org.
            if (useOrgSet.size() > 0) {
                List<Long> dataIdList = new ArrayList<>(1);
                dataIdList.add(dataID);
                saveBaseDataUseReg(entityID, dataIdList, createOrgID, createOrgID, useOrgSet,
                    ctrlStrategy, false);
            }
        }// for循环结束
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityID);
        String baseDataTableName = dt.getAlias();
        String bsaeDataUseRangeTableName = baseDataTableName + "_U";
        // A single range save covers every non-private record and every collected org.
        if (dataIds.size() > 0 && useOrgIds.size() > 0) {
            saveBaseDataUseRange(entityID, new ArrayList<Long>(dataIds),
                new ArrayList<Long>(useOrgIds));
        }
        // 处理私有的数据使用范围表
        if (!privateParams.isEmpty()) {
            savePrivateBaseDataUseRange(entityID, privateParams);
        }
        // Global-share data can reach any org, so every cached filter of the entity is dropped;
        // otherwise only those of the collected orgs.
        if (isContainShareCtrl) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
        } else {
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        }
    }

    /**
     * Clears the cache at one of two scopes: every filter and use-range flag of the entity when
     * shared data is involved, or only the entries keyed by the given orgs.
     */
    private void clearBaseDataCtrlCache(Set<Long> clearOrgSet, String entityID, String type,
        boolean isContainShareCtrl) {
        if (isContainShareCtrl) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
        } else {
            BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        }
    }

    /**
     * Replaces a record's UseReg rows for the given orgs. It deletes existing (org, record) rows,
     * then inserts fresh ones with FIsAssign '0'; each step runs in its own required transaction.
     * Duplicate orgs collapse through the set. No cache entry is touched.
     */
    private static void saveUseRegWithoutClearCache(DynamicObject dataInfo, Long createOrgID,
        Long adminOrgID, List<Long> useOrgList, String ctrlStrategy) {
        Set<Long> useOrgSet = new HashSet<>();
        useOrgSet.addAll(useOrgList);
        DBRoute dbRoute = null;

        String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String bsaeDataUseRegTableName = baseDataTableName + "UseReg";

        String deleteSql =
            "delete from " + bsaeDataUseRegTableName + " where fuseorgid = ? and FDataID = ? ";
        List<Object[]> paramsList = new ArrayList<>(useOrgSet.size());
        Object[] params = null;
        for (Long useOrgID : useOrgSet) {
            params = new Object[] {useOrgID, dataInfo.getPkValue()};
            paramsList.add(params);
        }

        try (TXHandle h = TX.beginRequired()) {
            DB.executeBatch(dbRoute, deleteSql, paramsList);
        }

        String insertSql = "insert into " + bsaeDataUseRegTableName
            + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign) "
            + "values(?, ?, ?, ?, ?,'0')";
        paramsList = new ArrayList<>(useOrgSet.size());
        for (Long useOrgID : useOrgSet) {
            params = new Object[] {useOrgID, dataInfo.getPkValue(), createOrgID, adminOrgID,
                ctrlStrategy};
            paramsList.add(params);
        }

        try (TXHandle h1 = TX.beginRequired()) {
            DB.executeBatch(dbRoute, insertSql, paramsList);
        }
    }



    /**
     * Re-registers a record after its creating org changed. It clears the creator's cached filter
     * and use-range flag, then registers the creator plus, for audited non-private data, the
     * direct subordinates (strategies "1"-"4") or all subordinates ("6") in UseReg and _U, and
     * clears their filters. New-model entities are rejected with a KDBizException that names the
     * new-model method.
     */
    @Override
    public void baseDataOrgChangeHandler(DynamicObject dataInfo) {
        if (dataInfo == null) {
            return;
        }
        String entityID = dataInfo.getDataEntityType().getName();

        if(BaseDataCommonService.isNewModel(entityID)) {
			throw new KDBizException("the model has been upgraded, please call new method <BaseDataCommonService.changeOrgPermOnNewModel()>.");
		}

        String ctrlStrategy = null;
        List<Long> useOrgSet = new ArrayList<Long>();//保存到UserReg表的useOrg列表
        Set<Long> clearOrgSet = new HashSet<Long>();//清除缓存的org的key值的list
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        Long createOrgID = getBaseDataCreateOrgId(dataInfo);

        // Clears the filter cached under entityID+createOrg before anything is rebuilt.
        String key = entityID + createOrgID;
        // 清除单据提交时设置的组织也就是使用创建组织为基准存在的缓存
        BaseDataCtrlCacheMrg.clearCache(type, key);

        BaseDataCtrlCache.clearBaseDataUseRange(entityID, createOrgID);
        clearOrgSet.add(createOrgID);
        useOrgSet.add(createOrgID);


        //修改了组织之后，应该补充use reg表
        ctrlStrategy = dataInfo.getString("ctrlstrategy");
        BillEntityType billEntityType = (BillEntityType) dataInfo.getDataEntityType();
        String billStatusKey = billEntityType.getBillStatus();
        String status = "";
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = dataInfo.getString(billStatusKey);
        }
        // 无状态字段或已审核的数据，且控制策略不是7时，补充下级组织
        if ((StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status))
                && !"7".equals(ctrlStrategy)) {
            // Strategies "1"-"4" and "6" return early when the entity has no control view, before
            // anything is saved for the creator.
            if ("1".equals(ctrlStrategy) ||
                    "2".equals(ctrlStrategy) ||
                    "3".equals(ctrlStrategy) ||
                    "4".equals(ctrlStrategy)) {
                DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                if (null == ctrlview) {
                    return;
                }
                List<Long> subordinateOrgList;

                subordinateOrgList = getDirectSubordinateOrgList((Long) ctrlview.getPkValue(), createOrgID);
                if (subordinateOrgList != null) {
                    useOrgSet.addAll(subordinateOrgList);
                    clearOrgSet.addAll(subordinateOrgList);
                }
            } else if ("6".equals(ctrlStrategy)) {
                try {

                    DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                    if (null == ctrlview) {
                        return;
                    }
                    List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
                    useorgList.add(createOrgID);
                    // For group share the subordinate lookup is wrapped, so a failure is logged
                    // and the creator's own registration below still happens.
                    List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);
                    if (orgList != null) {
                        useOrgSet.addAll(orgList);
                        clearOrgSet.addAll(orgList);
                    }
                } catch (Exception e) {
                    logger.error("BaseDataServiceHelper.baseDataOrgChangeHandler" + e.getMessage());
                }
            }
        }
        //修改了组织还需要补充use reg
        if (useOrgSet != null && useOrgSet.size() > 0) {

            // UseReg and _U both receive the same org list here. In the add-new handler, by
            // contrast, group-share orgs go only to _U.
            List<Long> dataIds = new ArrayList<Long>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, createOrgID, createOrgID, useOrgSet, ctrlStrategy, false);
            saveBaseDataUseRange(entityID, dataIds, useOrgSet);

            //修改了组织，原始的权限组织也应该被清掉
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        }

    }

    /**
     * Group share ("6") only: clears use-range flags and cached filters for all subordinates of
     * adminOrgID in the control view. Errors are logged.
     */
    private void updateBaseDataCtrlCache(String ctrlStrategy, String entityID, Long adminOrgID) {

        if ("6".equals(ctrlStrategy)) {
            try {

                DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                if (null == ctrlview) {
                    return;
                }
                List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
                useorgList.add(adminOrgID);
                List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);
                Set<Long> clearOrgSet = new HashSet<Long>();
                clearOrgSet.addAll(orgList);
                BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
                BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);

            } catch (Exception e) {
                logger.error("BaseDataServiceImpl.baseDataOrgChangeHandler" + e.getMessage());
            }
        }
    }

    /**
     * 基础资料提交，更新数据控制缓存
     *
     * @param dataInfo       基础资料动态信息
     * @param createOrgID    创建组织ID
     */
    @Override
    public void baseDataSubmitHandler(DynamicObject dataInfo,
                                      Long createOrgID) {
        // Single-record form. createOrgID is not consulted; the array form reads the creating org
        // from each record.
        if (dataInfo == null) {
            return;
        }
        DynamicObject[] datas = {dataInfo};
        baseDataSubmitHandler(datas);
    }


    /**
     * 基础数据审核，更新数据控制缓存。
     *
     * @param dataInfo       基础资料的动态数据对象
     * @param createOrgID    基础资料创建组织ID
     */
    @Override
    public void baseDataAuditHandler(DynamicObject dataInfo,
                                     Long createOrgID) {
        // Null records are ignored, and createOrgID is not consulted.
        if (null != dataInfo) {
            baseDataAuditHandler(new DynamicObject[]{dataInfo});
        }
    }

    /**
     * Strategy "5" clears every cached filter and use-range flag of the entity; "6" clears those
     * of all subordinates of the record's createorg reference. Then, for any strategy, the record
     * is registered in UseReg for useOrgSet with the given admin org.
     */
    private void updateGlobalOrCuctrlCache(DynamicObject dataInfo,
                                           Long createOrgID, String ctrlStrategy, String type, String entityID,
                                           List<Long> useOrgSet, Long adminOrgID) {
        if ("5".equals(ctrlStrategy)) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
        } else if ("6".equals(ctrlStrategy)) {
            try {
                DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                if (null == ctrlview) {
                    return;
                }
                DynamicObject createorg = dataInfo.getDynamicObject("createorg");
                List<Long> useorgList = new ArrayList<Long>();
                useorgList.add((Long) createorg.getPkValue());
                List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);
                Set<Long> clearOrgSet = new HashSet<Long>();
                clearOrgSet.addAll(orgList);
                BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
                BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
            } catch (Exception e) {
                logger.error("BaseDataServiceImpl.baseDataAddnewHandler" + e.getMessage());
            }
        }
        if (useOrgSet != null && useOrgSet.size() > 0) {
            List<Long> dataIds = new ArrayList<Long>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, createOrgID, adminOrgID, useOrgSet, ctrlStrategy, false);

        }
    }

    /**
     * 描述：基础资料控制策略变更消息处理，批量数据的处理。
     *
     * @param dataList 基础资料控制策略变更记录的数据列表。
     */
    @Override
    public void baseDataCtrlChangeHandler(List<DynamicObject> dataList) {

        // Batch form of the strategy-change handler. New-model entities send every id, with the
        // first record's strategy, to changeStrategyOnNewModel and only log a failure. Otherwise
        // records are grouped by strategy and creating org. Each group registers its records for
        // the creator. Audited "1"-"4" records are also registered for the creator's direct
        // subordinates, audited "6" records are added to _U for all subordinates, and audited "5"
        // records clear every cached filter of the entity.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        BillEntityType billEntityType = (BillEntityType) dataList.get(0).getDataEntityType();
        String entityID = billEntityType.getName();
        if(BaseDataCommonService.isNewModel(entityID)) {
        	try {
        		 //收集主键列表
                List<Long> dataIds = new ArrayList<>(dataList.size());
                dataList.forEach(data1 -> dataIds.add((Long) data1.getPkValue()));
                String newBdCtrl = dataList.get(0).getString("ctrlstrategy");
                new BaseDataCommonService().changeStrategyOnNewModel(entityID, newBdCtrl, dataIds);
        	}catch(Exception e) {
        		logger.error("BaseDataServiceImpl，控制策略变更时发生异常",e);
        	}
			return ;
		}
        // Without a control view nothing happens for the whole batch.
        DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
        if (null == ctrlview) {
            return;
        }
        String billStatusKey = billEntityType.getBillStatus();
        String status = "";
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);


        for (DynamicObject data : dataList) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgID = getBaseDataCreateOrgId(data);
            String key = ctrlStrategy + "_" + createOrgID;
            //先按照创建组织与控制策略分组
            List<DynamicObject> dataSet = dataMap.computeIfAbsent(key, k -> new ArrayList<>());
            dataSet.add(data);

        }

        List<Long> useOrgSet = new ArrayList<Long>();

        List<Long> useRangeOrgList = new ArrayList<Long>();
        Set<Long> clearOrgSet = new HashSet<Long>();//清除缓存的org的key值的list
        // These working lists are shared by all groups and cleared at the end of each iteration,
        // so each group's saves see only its own ids and orgs.
        List<Long> dataIds = new ArrayList<Long>(1);
        List<Long> cuAssignDataIds = new ArrayList<Long>(1);
        List<Long> cuShareDataIds = new ArrayList<Long>(1);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
            DynamicObject data = entry.getValue().get(0);
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgID = getBaseDataCreateOrgId(data);
            // Both subordinate lists are fetched per group, before it is known whether any record
            // of the group needs them.
            List<Long> subordinateOrgList = getDirectSubordinateOrgList((Long) ctrlview.getPkValue(), createOrgID);
            List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
            useorgList.add(createOrgID);
            List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);

            for (DynamicObject dataInfo : entry.getValue()) {
                dataIds.add((Long) dataInfo.getPkValue());
                status = "";
                if (StringUtils.isNotBlank(billStatusKey)
                        && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                    status = dataInfo.getString(billStatusKey);
                }
                if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {

                    if (!"7".equals(ctrlStrategy)) {

                        if ("1".equals(ctrlStrategy) ||
                                "2".equals(ctrlStrategy) ||
                                "3".equals(ctrlStrategy) ||
                                "4".equals(ctrlStrategy)) {
                            cuAssignDataIds.add((Long) dataInfo.getPkValue());
                        }
                    }
                    if ("5".equals(ctrlStrategy)) {
                        BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
                    } else if ("6".equals(ctrlStrategy)) {
                        cuShareDataIds.add((Long) dataInfo.getPkValue());
                    }
                }

            }
            // Every record of the group, whatever its status or strategy, is registered for its
            // creating org.
            if (dataIds.size() > 0) {

                //修改创建组织
                useOrgSet.add(createOrgID);
                useRangeOrgList.add(createOrgID);
                clearOrgSet.add(createOrgID);

                saveBaseDataUseReg(entityID, dataIds, createOrgID, createOrgID, useOrgSet, ctrlStrategy, false);
                saveBaseDataUseRange(entityID, dataIds, useRangeOrgList);
                BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
                useOrgSet.clear();
                useRangeOrgList.clear();
                clearOrgSet.clear();
            }
            // cuAssignDataIds holds only audited records of strategies "1"-"4". Without direct
            // subordinates they keep only the creator registration made above.
            if (cuAssignDataIds.size() > 0) {
                if (subordinateOrgList != null) {
                    if (subordinateOrgList != null && subordinateOrgList.size() > 0) {
                        useOrgSet.addAll(subordinateOrgList);
                        clearOrgSet.addAll(subordinateOrgList);
                        useRangeOrgList.addAll(subordinateOrgList);
                        saveBaseDataUseReg(entityID, cuAssignDataIds, createOrgID, createOrgID, useOrgSet, ctrlStrategy, false);
                        saveBaseDataUseRange(entityID, cuAssignDataIds, useRangeOrgList);
                        BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
                        useOrgSet.clear();
                        useRangeOrgList.clear();
                        clearOrgSet.clear();
                    }
                }
            }
            // Group-share records are added to _U for every subordinate, but no UseReg rows are
            // written for them.
            if (cuShareDataIds.size() > 0) {
                if (orgList != null) {
                    if (orgList != null && orgList.size() > 0) {
                        clearOrgSet.addAll(orgList);
                        useRangeOrgList.addAll(orgList);
                        saveBaseDataUseRange(entityID, cuShareDataIds, useRangeOrgList);
                        BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
                        useOrgSet.clear();
                        useRangeOrgList.clear();
                        clearOrgSet.clear();
                    }
                }
            }
            useOrgSet.clear();
            useRangeOrgList.clear();
            clearOrgSet.clear();
            dataIds.clear();
            cuAssignDataIds.clear();
            cuShareDataIds.clear();

        }

    }

    /**
     * 描述：基础资料控制策略变更消息处理，此方法适用于单个数据的处理。
     *
     * @param dataInfo 基础资料数据包
     */
    @Override
    public void baseDataCtrlChangeHandler(DynamicObject dataInfo) {
        // Single-record form of the strategy change. It registers the creator; audited "1"-"4"
        // data also gets direct subordinates in UseReg and _U, audited "6" data gets all
        // subordinates in _U only, and "5" clears every cached filter. New-model entities go to
        // changeStrategyOnNewModel, where failures are only logged.
        if (dataInfo == null) {
            return;
        }
        String entityID = dataInfo.getDataEntityType().getName();
        if(BaseDataCommonService.isNewModel(entityID)) {
        	try{
        		 //收集主键列表
                List<Long> dataIds = new ArrayList<>();
                dataIds.add((Long) dataInfo.getPkValue());
                new BaseDataCommonService().changeStrategyOnNewModel(entityID, dataInfo.getString("ctrlstrategy"), dataIds);
        	}catch(Exception e){
        		logger.error("BaseDataServiceImpl，控制策略变更时发生异常",e);
        	}
        	return ;
		}

        String ctrlStrategy = null;
        List<Long> useOrgSet = new ArrayList<Long>();//保存到UserReg表的useOrg列表
        List<Long> useRangeOrgList = new ArrayList<Long>();
        Set<Long> clearOrgSet = new HashSet<Long>();//清除缓存的org的key值的list
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        Long createOrgID = getBaseDataCreateOrgId(dataInfo);
        // 预置本组织权限范围
        useOrgSet.add(createOrgID);
        // The UseReg and _U lists start with the creator, so they are never empty and the save at
        // the end always runs unless the method returned early.
        useRangeOrgList.add(createOrgID);
        clearOrgSet.add(createOrgID);

        ctrlStrategy = dataInfo.getString("ctrlstrategy");
        BillEntityType billEntityType = (BillEntityType) dataInfo.getDataEntityType();
        String billStatusKey = billEntityType.getBillStatus();
        String status = "";
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = dataInfo.getString(billStatusKey);
        }
        if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {

            if (!"7".equals(ctrlStrategy)) {

                if ("1".equals(ctrlStrategy) ||
                        "2".equals(ctrlStrategy) ||
                        "3".equals(ctrlStrategy) ||
                        "4".equals(ctrlStrategy)) {
                    DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                    if (null == ctrlview) {
                        return;
                    }
                    List<Long> subordinateOrgList = getDirectSubordinateOrgList((Long) ctrlview.getPkValue(), createOrgID);
                    if (subordinateOrgList != null) {
                        useOrgSet.addAll(subordinateOrgList);
                        clearOrgSet.addAll(subordinateOrgList);
                        useRangeOrgList.addAll(subordinateOrgList);

                    }

                }
            }
            if ("5".equals(ctrlStrategy)) {
                BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            } else if ("6".equals(ctrlStrategy)) {
                try {
                    DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                    if (null == ctrlview) {
                        return;
                    }
                    List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
                    useorgList.add(createOrgID);
                    List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);

                    clearOrgSet.addAll(orgList);
                    useRangeOrgList.addAll(orgList);

                } catch (Exception e) {
                    logger.error("BaseDataServiceHelper.baseDataCtrlChangeHandler" + e.getMessage());
                }
            }

        }
        if (useOrgSet != null && useOrgSet.size() > 0) {
            List<Long> dataIds = new ArrayList<Long>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, createOrgID, createOrgID, useOrgSet, ctrlStrategy, false);
            saveBaseDataUseRange(entityID, dataIds, useRangeOrgList);
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);

        }
    }

    /**
     * Variant that takes an admin org. "5" clears cached filters but not the use-range flags; "6"
     * clears filters and flags for all subordinates of adminOrgID. Then the record is registered
     * in UseReg for useOrgSet.
     */
    private void updateGlobalOrCuctrlCache(DynamicObject dataInfo,
                                           String ctrlStrategy, String entityID, List<Long> useOrgSet, String type,
                                           Long createOrgID, Long adminOrgID) {
        if ("5".equals(ctrlStrategy)) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
        } else if ("6".equals(ctrlStrategy)) {
            try {

                DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                if (null == ctrlview) {
                    return;
                }
                String key = null;
                List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
                useorgList.add(adminOrgID);
                List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);
                Set<Long> clearOrgSet = new HashSet<Long>();
                clearOrgSet.addAll(orgList);
                BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
                BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);

            } catch (Exception e) {
                logger.error("BaseDataServiceImpl.baseDataCtrlChangeHandler" + e.getMessage());
            }
        }
        if (useOrgSet != null && useOrgSet.size() > 0) {
            List<Long> dataIds = new ArrayList<Long>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, createOrgID, adminOrgID, useOrgSet, ctrlStrategy, false);

        }
    }


    /**
     * Reloads the record so the stored strategy and creating org decide what to clear; a failed
     * load or a missing strategy ends silently. New-model records go to the array form, which runs
     * the unaudit handler. The creating-org lookup gets 0 as its second argument, and the method
     * stops if 0 comes back.
     */
    @Override
    public void clearCache(DynamicObject dataInfo) {

        String ctrlStrategy = null;
        try {
            dataInfo = BusinessDataServiceHelper.loadSingle(dataInfo.getPkValue(),
                    dataInfo.getDynamicObjectType().getName());
            ctrlStrategy = dataInfo.getString("ctrlstrategy");
        } catch (Exception ex) {
            return;
        }
        if (ctrlStrategy == null) {
            return;
        }
        String entityID = dataInfo.getDataEntityType().getName();
        if(BaseDataCommonService.isNewModel(entityID)) {
        	clearCache(new DynamicObject[] {dataInfo});
			return ;
		}
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();

        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        Long createOrgID = (long) 0;
        createOrgID = getBaseDataCreateOrgId(dataInfo, createOrgID);
        if (createOrgID == 0) {
            return;
        }

        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        clearCacheWithStrategyType(dataInfo, ctrlStrategy, bsaeDataUseRegTableName, entityID, dbRoute, createOrgID,
                type);
    }
    
    
	/**
	 * "5" clears every cached filter and use-range flag of the entity. "1" and "2" clear the orgs
	 * that currently hold UseReg rows for the record. "6" clears all subordinates of the creator,
	 * and "7" only the creator's filter and flag. Strategies "3" and "4" clear nothing here.
	 */
	private void clearCacheWithStrategyType(DynamicObject dataInfo, String ctrlStrategy, String bsaeDataUseRegTableName,
			String entityID, DBRoute dbRoute, Long createOrgID, String type) {
		if ("5".equals(ctrlStrategy)) {// 所有组织可用
			BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
			BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
		} else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {// 指定组织可用
			// Reads the current users straight from UseReg, so this must run before those rows are
			// deleted or rewritten.
			final String sql = "select fuseorgid from " + bsaeDataUseRegTableName + " where fdataid = ?";

			final Object[] param = { dataInfo.getPkValue() };
			Set<Long> result = DB.query(dbRoute, sql, param, new ResultSetHandler<Set<Long>>() {
				@Override
				public Set<Long> handle(ResultSet rs) throws SQLException {
					Set<Long> set = new HashSet<Long>(16);
					while (rs.next()) {
						set.add(rs.getLong("fuseorgid"));
					}
					return set;
				}
			});
			BaseDataCtrlCache.clearBaseDataUseRange(entityID, result);
			BaseDataCtrlCache.clearBaseDataFilter(entityID, result);
		} else if ("6".equals(ctrlStrategy)) {// 指定组织及下级组织
			DynamicObject ctrlview = getCtrlview(entityID);
			if (null == ctrlview) {
				return;
			}
			List<Long> useorgList = new ArrayList<Long>();
			useorgList.add(createOrgID);

			List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList,
					true);
			Set<Long> clearOrgSet = new HashSet<Long>();
			clearOrgSet.addAll(orgList);
			BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
			BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
		} else if ("7".equals(ctrlStrategy)) { // 当前数据创建组织
			String key = entityID + createOrgID;
			BaseDataCtrlCacheMrg.clearCache(type, key);
			BaseDataCtrlCache.clearBaseDataUseRange(entityID, createOrgID);
		}
	}

	/**
	 * For new-model records, runs the unaudit handler and rethrows a failure as a KDBizException.
	 * Otherwise it groups records by strategy and creating org and clears caches per group as
	 * clearCacheWithStrategyType does. The difference is that "1"/"2" groups query UseReg once for
	 * all their ids with an IN list. A group whose creating org resolves to 0 is skipped, and a
	 * missing control view ends the loop at the first "6" group.
	 */
	public void clearCache(DynamicObject[] datas) {
		if (datas == null || datas.length == 0) {
			return;
		}
		
        if(BaseDataCommonService.isNewModel(datas[0].getDataEntityType().getName())){
            try {
                kd.bos.bd.service.BaseDataAuditService baseDataAuditService = new kd.bos.bd.service.BaseDataAuditService();
                baseDataAuditService.baseDataUnAuditHandler(datas);
            } catch (Exception e) {
                BaseDataServiceImpl.logger.error("反审核数据生成位图信息失败",e);
                throw new KDBizException("fail to generate bitmap data on unaudit operation...");
            }
            
            return;
        }
		
		/**
		 * 通过控制策略和创建组织两个维度清除缓存，实现最小化清理缓存
		 */
		Map<String, List<DynamicObject>> dataMap = new HashMap<String, List<DynamicObject>>(8);
		for (DynamicObject data : datas) {
			String ctrlStrategy = data.getString("ctrlstrategy");
			Long createOrgID = 0L;
			createOrgID = getBaseDataCreateOrgId(data, createOrgID);
			String key = ctrlStrategy + "_" + createOrgID;
			List<DynamicObject> dataSet;
			if (dataMap.containsKey(key)) {
				dataSet = dataMap.get(key);
			} else {
				dataSet = new ArrayList<DynamicObject>(8);
			}
			dataSet.add(data);
			dataMap.put(key, dataSet);
		}
		final String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		final String entityID = datas[0].getDataEntityType().getName();
		final String baseDataTableName = datas[0].getDataEntityType().getAlias();
		final String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
		String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		DynamicObject dataInfo = null;
		Long createOrgID = 0L;
		String ctrlStrategy = null;
		List<Long> useOrgSet = null;
		for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
			dataInfo = entry.getValue().get(0);
			createOrgID = getBaseDataCreateOrgId(dataInfo, createOrgID);
			if (createOrgID == 0L) {
				continue;//如果创建组织为空，则没必要清除缓存
			}
			// The strategy is taken back out of the group key, e.g. "6_100" → "6".
			ctrlStrategy = entry.getKey().split("_")[0];
			if ("5".equals(ctrlStrategy)) {// 所有组织可用
				BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
				BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
			} else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {// 指定组织可用
				List<DynamicObject> dataInfos = entry.getValue();
				List<Object> params = new ArrayList<Object>(dataInfos.size());
				for (DynamicObject data : dataInfos) {
					params.add(data.getPkValue());
				}
				SqlBuilder sql = new SqlBuilder();
				sql.append("select fuseorgid from ");
				sql.append(bsaeDataUseRegTableName);
				sql.append(" where ");
				sql.appendIn("fdataid", params);
				Set<Long> result = DB.query(dbRoute, sql, new ResultSetHandler<Set<Long>>() {
					@Override
					public Set<Long> handle(ResultSet rs) throws Exception {
						Set<Long> set = new HashSet<Long>(16);
						while (rs.next()) {
							set.add(rs.getLong("fuseorgid"));
						}
						return set;
					}

				});
				BaseDataCtrlCache.clearBaseDataUseRange(entityID, result);
				BaseDataCtrlCache.clearBaseDataFilter(entityID, result);
			} else if ("6".equals(ctrlStrategy)) {// 指定组织及下级组织
				DynamicObject ctrlview = getCtrlview(entityID);
				if (null == ctrlview) {
					return;
				}
				List<Long> useorgList = new ArrayList<Long>();
				useorgList.add(createOrgID);

				List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(),
						useorgList, true);
				Set<Long> clearOrgSet = new HashSet<Long>();
				clearOrgSet.addAll(orgList);
				BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
				BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
			} else if ("7".equals(ctrlStrategy)) { // 当前数据创建组织
				String key = entityID + createOrgID;
				BaseDataCtrlCacheMrg.clearCache(type, key);
				BaseDataCtrlCache.clearBaseDataUseRange(entityID, createOrgID);
			}
		}
	}
	
	private DynamicObject getDefaultCtrlStrtgy(DynamicObject dataInfo){
		DynamicObject defaultCtrlStrtgy = null;
		String entityID = dataInfo.getDataEntityType().getName();
		defaultCtrlStrtgy = getDefaultCtrlStrtgy(entityID);
		return defaultCtrlStrtgy;
	}
	
	/**
	 * Reads the entity's default strategy row from bd_bddefctrlstrtgy through the cache helper.
	 * Returns null when none is configured, which checkBaseDataCtrl treats as 'not controlled'.
	 */
	public DynamicObject getDefaultCtrlStrtgy(String entityID){
		DynamicObject defaultCtrlStrtgy = null;
		String selectFields = "id,defaultctrlstrategy";
		QFilter basedataFilter = new QFilter("basedataid", "=", entityID);
		QFilter[] filters = new QFilter[] { basedataFilter };
		defaultCtrlStrtgy =	BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
		return defaultCtrlStrtgy;
	}

	/**
	 * An entity is controlled only when it has a default strategy row and its type declares a
	 * ctrlstrategy property. Every filter builder returns null when this is false.
	 */
	public Boolean checkBaseDataCtrl(String entityID) {
		Boolean isCtrl = Boolean.FALSE;
		DynamicObject defaultCtrlStrtgy = this.getDefaultCtrlStrtgy(entityID);
		if(defaultCtrlStrtgy == null){
			isCtrl = Boolean.FALSE;
			return isCtrl;
		}
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityID);
		if (dt.getProperty("ctrlstrategy") != null) {
			isCtrl = Boolean.TRUE;
		} else {
			isCtrl = Boolean.FALSE;
		}
		return isCtrl;
	}

	/**
	 * Looks up a single entity through getCtrlViews. Returns null when the entity has no control
	 * view; several callers turn that into a NullPointerException or an early return.
	 */
	public DynamicObject getCtrlview(String entityID) {
		Map<String, DynamicObject> ctrlViews = getCtrlViews(new HashSet<String>(Collections.singleton(entityID)));
		return ctrlViews.get(entityID);
	}

	/**
	 * Uses the first entry of the data-level strategy. Manage strategy "2"
	 * (MANAGESTRATEGY_CREATEORG) gives the record's creating org, and "1" (MANAGESTRATEGY_CU)
	 * gives the strategy's cu. Any other value, or no strategy, gives null.
	 */
	private Long getManageOrg(DynamicObject dataInfo) {
		Long manageOrg = null;
		DynamicObject bdctrlstrtgy = getCtrlStrtgy(dataInfo);
		if (bdctrlstrtgy == null) {
			return manageOrg;
		}
		List<DynamicObject> entrys = (List<DynamicObject>) bdctrlstrtgy.get("entryentity");
		DynamicObject entry = entrys.get(0);
		String managestrategy = (String) entry.get("managestrategy");
		if ("2".equals(managestrategy)) {
			Object createorgObj = dataInfo.get("createorg");
			if (createorgObj instanceof Long) {
				manageOrg = (Long) createorgObj;
			} else if (createorgObj instanceof DynamicObject) {
				manageOrg = (Long) ((DynamicObject) createorgObj).getPkValue();
			}
		} else if ("1".equals(managestrategy)) {
			Object cuObj = bdctrlstrtgy.get("cu");
			if (cuObj instanceof Long) {
				manageOrg = (Long) cuObj;
			} else if (cuObj instanceof DynamicObject) {
				manageOrg = (Long) ((DynamicObject) cuObj).getPkValue();
			}
		}
		return manageOrg;
	}

	/**
	 * Cleans the side tables when records are deleted, in steps that each log their own errors.
	 * UseReg and _U rows of the records go first. Unless the entity is in noneCustomEntityList,
	 * their Exc rows and the UseReg rows of their personalized copies follow. Then, for each
	 * deleted copy, the range its org and subordinates had from the master, or from a superior's
	 * version, is restored, and the exclusions that hid it are removed. New-model entities go to
	 * deleteData with the first record's creating org.
	 */
	public void baseDataDeleteHandler(DynamicObject[] dataInfos) {
        if (null == dataInfos || 0 == dataInfos.length) {
            return;
        }
        
    	String entity = dataInfos[0].getDataEntityType().getName();
        
        if(BaseDataCommonService.isNewModel(entity)){
        	
        	Long createOrgId = (Long) dataInfos[0].getDynamicObject("createorg").getPkValue();
        	new BaseDataCommonService().deleteData(dataInfos, entity, createOrgId);
        	
        	return;
        }
    	
    	String dbRouteKey = dataInfos[0].getDataEntityType().getDBRouteKey();
    	DBRoute dbRoute = DBRoute.of(dbRouteKey);
    	
    	String baseDataTableName = dataInfos[0].getDataEntityType().getAlias();
    	String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
        String bsaeDataExcTableName = baseDataTableName + "Exc";
    	String bsaeDataUseRangeTableName = baseDataTableName + "_U";
    	
        try {
        	StringBuilder deleteUseRegSql = new StringBuilder();
            deleteUseRegSql.append("delete from ").append(bsaeDataUseRegTableName).append(" where FDataID = ? ");
            
            //批量删除使用范围表数据
            StringBuilder deleteUseRangeql = new StringBuilder();
            deleteUseRangeql.append("delete from ").append(bsaeDataUseRangeTableName).append(" where FDataID = ? ");
            
            List<Object[]> paramsList =new ArrayList<>(dataInfos.length);
            Object[] params = null;
            
            for (DynamicObject object : dataInfos) {
                params = new Object[]{object.getPkValue()};
                paramsList.add(params);
            }
            
            // The UseReg and _U deletes share one parameter list and one required transaction, so
            // both succeed or neither does.
            try (TXHandle tx = TX.required()) {
            	DB.executeBatch(dbRoute, deleteUseRegSql.toString(),paramsList);
                DB.executeBatch(dbRoute, deleteUseRangeql.toString(),paramsList);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        
        if(isNoneCustomEntity(entity)){
    		return;
    	}
    	
    	try {
    		StringBuilder deleteExcSql = new StringBuilder();
            deleteExcSql.append("delete from ").append(bsaeDataExcTableName).append(" where FDataID = ? ");
            List<Object[]> paramsList = new ArrayList<>(dataInfos.length);
            Object[] params = null;
            for (DynamicObject object : dataInfos) {
                params = new Object[]{object.getPkValue()};
                paramsList.add(params);
            }     
            
            try (TXHandle tx = TX.required()) {
                DB.executeBatch(dbRoute, deleteExcSql.toString(), paramsList);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    	//删除个性化排除表数据
		try {
			StringBuilder deleteUseRegSql = new StringBuilder();
            deleteUseRegSql.append("DELETE from ").append(bsaeDataUseRegTableName).append(
					" where FDataID in(SELECT fid from ");
            // For records that are masters, deletes the UseReg rows of their other versions
            // (personalized copies), found through fmasterid = record id and fid <> fmasterid.
            deleteUseRegSql.append(baseDataTableName).append(" where fmasterid = ? and fid <> fmasterid )");
            
            List<Object[]> paramsList =new ArrayList<>(dataInfos.length);
            Object[] params = null;
            
            for (DynamicObject object : dataInfos) {
                params = new Object[]{object.getPkValue()};
                paramsList.add(params);
            }
            
            try (TXHandle tx = TX.required()) {
                DB.executeBatch(dbRoute, deleteUseRegSql.toString(),paramsList);
            }
		} catch (Exception ex) {
			logger.error("删除个性化排除表时异常：" + ex.getMessage());
		}
        try {
        	StringBuilder recoverUseRangeSql = new StringBuilder();
            recoverUseRangeSql.append(" insert into ").append(bsaeDataUseRangeTableName).append("(fdataid, fuseorgid) ");
            recoverUseRangeSql.append(" select fdataid, fuseorgid from  ").append(bsaeDataUseRegTableName);
            recoverUseRangeSql.append(" where fuseorgid = ? and fdataid = ?  ");
            
            StringBuilder recoverUseRangeUnCuSql = new StringBuilder();
            recoverUseRangeUnCuSql.append(" insert into ").append(bsaeDataUseRangeTableName).append("(fuseorgid,fdataid ) ");
            recoverUseRangeUnCuSql.append("values (?,?); ");
            
        	//批量删除排除表数据
            StringBuilder deleteExcSql = new StringBuilder();
            deleteExcSql.append("delete from ").append(bsaeDataExcTableName).append(" where FUseOrgID = ? and FDataID = ? ");
            
            //批量删除使用范围表数据
            StringBuilder deleteRangeSql = new StringBuilder();
            deleteRangeSql.append("delete from ").append(bsaeDataUseRangeTableName);
            deleteRangeSql.append(" where FUseOrgID = ? and FDataID = ? ");
            
            // Exclusions created by superiors are fetched once for the whole batch, before the
            // per-record loop.
            List<Long[]> allExcData = getAllExcData(dataInfos, bsaeDataExcTableName, baseDataTableName, dbRoute, entity);
            
            DynamicObject ctrlview=getCtrlview(dataInfos[0].getDataEntityType().getName());
            if(null==ctrlview) {
            	throw new NullPointerException(ResManager.loadKDString("无法找到","BaseDataServiceImpl_0", "bos-mservice-bd", new Object[0])
						+ dataInfos[0].getDataEntityType().getName()+ResManager.loadKDString("对应的控制视图","BaseDataServiceImpl_1", "bos-mservice-bd", new Object[0]));
            }
            List<Long> ctreaOrgList=new ArrayList<Long>(dataInfos.length);
            ctreaOrgList.add((Long) dataInfos[0].getDynamicObject("createorg").getPkValue());
            // Direct subordinates are computed only for the first record's creating org; strategy
            // "2" masters use them later.
            Map<Long, List<Long>> unCuListMap =getDirectSubordinateOrgList((Long)ctrlview.getPkValue(),ctreaOrgList);

            List<Object[]> recoverParamsList = new ArrayList<Object[]>();
            List<Object[]> deleteParamsList = new ArrayList<Object[]>(); 
            List<Object[]> recoverParamUnCuList = new ArrayList<Object[]>();
            Object[] params = null;
            Long dataPk = 0L;
            Set<Long> clearOrgSet = new HashSet<Long>();
            for (DynamicObject dataInfo : dataInfos) {

            	if (dataInfo.get("masterid") instanceof Long)
                    dataPk = (Long) dataInfo.get("masterid");
                else if (dataInfo.get("masterid") instanceof DynamicObject)
                    dataPk = (Long) ((DynamicObject) dataInfo.get("masterid")).getPkValue();
            	
            	// Only personalized copies (primary key differs from masterid) need recovery;
            	// deleting a master restores nothing here.
            	if(dataInfo.getPkValue().equals(dataPk) ){
            		continue;
            	}
            	DynamicObject createorg = dataInfo.getDynamicObject("createorg");
            	List<Long> orgList = new ArrayList<Long>();
                orgList.add((Long) createorg.getPkValue());
                List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
						(Long) ctrlview.getPkValue(), orgList, true);

            	DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(dataPk, entity);
            	// For "1" and "6" masters, the range goes back to the version owned by the first
            	// org from getAllSuperiorOrgs when that version exists (dataPk switches to it),
            	// otherwise to the master. The first exclusion created by one of the superiors is
            	// also removed and its pair recovered.
            	if("1".equals(masterObj.getString("ctrlstrategy")) || "6".equals(masterObj.getString("ctrlstrategy"))){
            		List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlview.getString("number"),(Long) createorg.getPkValue());
            		DynamicObject superiorData = BusinessDataServiceHelper.loadSingle(entity, "",
                			new QFilter[] {new QFilter("createorg", "=", superiorOrgs.get(0)), new QFilter("masterid", "=", dataPk)});
            		if(superiorData != null){
            			dataPk = (Long)superiorData.getPkValue();
            		}
            		List<Long[]> excResults = new ArrayList<Long[]>(allExcData.size());
            		if(CollectionUtils.isNotEmpty(allExcData)){
            			for(Long[] excData : allExcData){
            				Long dataId = excData[0];
            				Long createOrgId = excData[1];
            				Long useOrgId = excData[2];
            				for(int i = superiorOrgs.size()-1; i>=0; i--){
            					Long superiorOrg = superiorOrgs.get(i);
            					if(createOrgId.equals(superiorOrg)){
            						excResults.add(new Long[]{dataId, createOrgId, useOrgId});
            					}
            				}
            			}
            		}
            		if(CollectionUtils.isNotEmpty(excResults)){
            			Long[] excResult = excResults.get(0);
            			Long dataId = excResult[0];
            			Long useOrgId = excResult[2];
            			params = new Object[]{useOrgId,dataId};
                		deleteParamsList.add(params);
                		if("6".equals(masterObj.getString("ctrlstrategy"))){
                			recoverParamUnCuList.add(params);
                		}else{
                			boolean ifExsis = ifOrgIdAndPkIdInParamList(useOrgId,dataId,recoverParamsList);
                			if(!ifExsis){
                				recoverParamsList.add(params);
                			}
                		}
            		}
            	}
            	// Every subordinate of the copy's creator is pointed back at dataPk. For group
            	// share the pair is inserted directly into _U. For strategies other than "2" it
            	// goes through delete-then-insert from UseReg, and its exclusion is removed.
            	for(Long orgId : subordinateOrgList) {
            		params = new Object[]{orgId,dataPk};
            		if("6".equals(masterObj.getString("ctrlstrategy"))){
            			boolean ifExsis = ifOrgIdAndPkIdInParamList(orgId,dataPk,recoverParamUnCuList);
            			if(!ifExsis){
            				recoverParamUnCuList.add(params);
            			}
            		}else{
            			if (!"2".equals(masterObj.getString("ctrlstrategy"))) {
            				boolean ifExsis = ifOrgIdAndPkIdInParamList(orgId,dataPk,recoverParamsList);
            				if(!ifExsis){
            					recoverParamsList.add(params);
            				}
            				params = new Object[]{orgId,dataPk};
            				deleteParamsList.add(params);
            			} 
            		}
            	}
            	// Strategy "2" recovers the creator and its direct subordinates instead. The list
            	// comes from unCuListMap, and the creator is appended to it.
            	if("2".equals(masterObj.getString("ctrlstrategy"))) {
                	List<Long> unCuList=unCuListMap.get((Long)createorg.getPkValue());
                	if(null==unCuList){
                		unCuList=new ArrayList<Long>(1);
                	}
                	unCuList.add((Long) createorg.getPkValue());
                	for (Long orgId : unCuList) {
                		params = new Object[]{orgId,dataPk};
        				// Pairs are de-duplicated by (org, record) so the same pair is not queued
        				// twice in one batch.
        				boolean ifExsis = ifOrgIdAndPkIdInParamList(orgId,dataPk,recoverParamsList);
        				if(!ifExsis){
        					recoverParamsList.add(params);
        				}
        				params = new Object[]{orgId,dataPk};
        				deleteParamsList.add(params);
        			}
                }
            	clearOrgSet.addAll(subordinateOrgList);
            }

			// For recover pairs the _U row is deleted before the insert-select from UseReg, so
			// each pair is left with only the rows UseReg supports. The direct _U inserts and the
			// exclusion removals follow in the same required transaction.
			try (TXHandle tx = TX.required()) {
				if (CollectionUtils.isNotEmpty(recoverParamsList)) {
					DB.executeBatch(dbRoute, deleteRangeSql.toString(), recoverParamsList);
					DB.executeBatch(dbRoute, recoverUseRangeSql.toString(), recoverParamsList);
				}
				if (CollectionUtils.isNotEmpty(recoverParamUnCuList)) {
					DB.executeBatch(dbRoute, recoverUseRangeUnCuSql.toString(), recoverParamUnCuList);
				}
				if (CollectionUtils.isNotEmpty(deleteParamsList)) {
					DB.executeBatch(dbRoute, deleteExcSql.toString(), deleteParamsList);
				}
			}

            String entityID = dataInfos[0].getDynamicObjectType().getName();
			// Only the subordinates of the deleted copies' creators have their cached filters
			// dropped.
			BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        
	}

	/**
	 * Linear scan comparing element 0 with the org and element 1 with the record using equals, so
	 * a Long only matches a Long. The cost grows with the list length.
	 */
	private boolean ifOrgIdAndPkIdInParamList(Long orgId,Long dataPk,List<Object[]> recoverParamsList){
		boolean ifExsis = false;
		for (Object[] tempParm : recoverParamsList) {
			Object tempOrgId = tempParm[0];
			Object tempdataPk = tempParm[1];
			if (tempOrgId.equals(orgId) && tempdataPk.equals(dataPk)) {
				ifExsis = true;
				break;
			}
		}
		return ifExsis;
	}

	/**
	 * Collects exclusions relevant to deleted copies whose master has strategy "1" or "6". These
	 * are Exc rows whose user is one of those copies' creators and whose record has an fmasterid
	 * among the gathered ids (the master id, or the superior's version id when one was found).
	 * Each result is {fdataid, fcreateorgid, fuseorgid}. With no such copy, an empty list is
	 * returned.
	 */
	private List<Long[]> getAllExcData(DynamicObject[] dataInfos, String bsaeDataExcTableName, String baseDataTableName, DBRoute dbRoute, String entity){
		
		StringBuilder createOrgIds = new StringBuilder();
		StringBuilder dataIds = new StringBuilder();
		Long dataPk = 0L;
		DynamicObject ctrlview = null;
		
		if (null != dataInfos && dataInfos.length > 0) {
			ctrlview = getCtrlview(dataInfos[0].getDataEntityType().getName());
			for (DynamicObject dataInfo : dataInfos) {
				DynamicObject createorg = dataInfo.getDynamicObject("createorg");
				if (dataInfo.get("masterid") instanceof Long)
                    dataPk = (Long) dataInfo.get("masterid");
                else if (dataInfo.get("masterid") instanceof DynamicObject)
                    dataPk = (Long) ((DynamicObject) dataInfo.get("masterid")).getPkValue();
            	if(!dataInfo.getPkValue().equals(dataPk) ){
            		DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(dataPk, entity);
                	if("1".equals(masterObj.getString("ctrlstrategy")) || "6".equals(masterObj.getString("ctrlstrategy"))){
                		List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlview.getString("number"),(Long) createorg.getPkValue());
                		DynamicObject superiorData = BusinessDataServiceHelper.loadSingle(entity, "",
                    			new QFilter[] {new QFilter("createorg", "=", superiorOrgs.get(0)), new QFilter("masterid", "=", dataPk)});
                		if(superiorData != null){
                			dataPk = (Long)superiorData.getPkValue();
                		}
                		dataIds.append(dataPk).append(',');
                		createOrgIds.append((Long) createorg.getPkValue()).append(',');
                	}
            	}
            }
			// Both id lists end with a trailing comma that substring removes; an empty builder
			// means no qualifying copy.
			if (StringUtils.isEmpty(dataIds) || StringUtils.isEmpty(createOrgIds)) {
				return new ArrayList<Long[]>(1);
			} else {
				//select fdataid,fcreateorgid,fuseorgid from xxx where fuseorgid  in () and fdataid in (select fid from xxx where fmasterid in ());
				StringBuilder getSupExcSql = new StringBuilder();
				getSupExcSql.append("select fdataid,fcreateorgid,fuseorgid from ");
				getSupExcSql.append(bsaeDataExcTableName).append(" ");
				getSupExcSql.append("where fuseorgid  in (")
						.append(createOrgIds.substring(0, createOrgIds.length() - 1));
				getSupExcSql.append(") and fdataid in (select fid from ").append(baseDataTableName);
				getSupExcSql.append(" where fmasterid in ( ").append(dataIds.substring(0, dataIds.length() - 1))
						.append("))");
				return DB.query(dbRoute, getSupExcSql.toString(), null,
						new ResultSetHandler<List<Long[]>>() {
							@Override
							public List<Long[]> handle(ResultSet rs) throws Exception {
								final List<Long[]> list = new ArrayList<>(16);
								while (rs.next()) {
									Long dataId = rs.getLong(1);
									Long createOrgId = rs.getLong(2);
									Long useOrgId = rs.getLong(3);
									list.add(new Long[] { dataId, createOrgId, useOrgId });
								}
								return list;
							}
						});
			}
		}
		return new ArrayList<Long[]>(1);
	}
	
	/**
	 * For every subordinate of each record's creating org, removes the exclusion (subordinate,
	 * record). The record is the master or, for a strategy "1" master, the version of the first
	 * org from getSuperiorOrgs. Those orgs' filters and use-range flags are then cleared. A
	 * missing control view throws inside the try and ends up only in the log.
	 */
	private void deleteBaseDataExcBefore(DynamicObject[] dataInfos,DBRoute dbRoute,String baseDataTableName,String entity) {
		try {

			String bsaeDataExcTableName = baseDataTableName + "Exc";
			//批量删除排除表数据
            StringBuilder deleteExcSql = new StringBuilder();
            deleteExcSql.append("delete from ").append(bsaeDataExcTableName).append(" where FUseOrgID = ? and FDataID = ? ");
            List<Object[]> paramsList = new ArrayList<Object[]>();
            Object[] params = null;
            Long dataPk = 0L;
            Set<Long> clearOrgSet =new HashSet<Long>();
            for (DynamicObject dataInfo : dataInfos) {
            	if (dataInfo.get("masterid") instanceof Long)
                    dataPk = (Long) dataInfo.get("masterid");
                else if (dataInfo.get("masterid") instanceof DynamicObject)
                    dataPk = (Long) ((DynamicObject) dataInfo.get("masterid")).getPkValue();
            	DynamicObject ctrlview=getCtrlview(dataInfo.getDataEntityType().getName());
            	if(null==ctrlview) {
                	throw new NullPointerException(ResManager.loadKDString("无法找到","BaseDataServiceImpl_0", "bos-mservice-bd", new Object[0])
    						+ dataInfo.getDataEntityType().getName()+ResManager.loadKDString("对应的控制视图","BaseDataServiceImpl_1", "bos-mservice-bd", new Object[0]));
                }
            	DynamicObject createorg = dataInfo.getDynamicObject("createorg");
            	dataInfo.getString("ctrlstrategy");
            	List<Long> orgList= new ArrayList<Long>();
            	orgList.add((Long) createorg.getPkValue());
            	List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(),orgList,true); 
                DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(dataPk, entity);
                if("1".equals(masterObj.getString("ctrlstrategy"))){
	            	List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(ctrlview.getString("number"),(Long) createorg.getPkValue());
	            	DynamicObject superiorData = BusinessDataServiceHelper.loadSingle(entity, "",
	            			new QFilter[] {new QFilter("createorg", "=", superiorOrgs.get(0)), new QFilter("masterid", "=", dataPk)});
	            	dataPk = (Long)superiorData.getPkValue();
                }
            	for(Long orgId : subordinateOrgList) {
            		params = new Object[]{orgId,dataPk};
    				paramsList.add(params);
            	}
            	clearOrgSet.addAll(subordinateOrgList);
            }
			try (TXHandle tx = TX.required()) {
				DB.executeBatch(dbRoute, deleteExcSql.toString(), paramsList);
			}

			BaseDataCtrlCacheMrg.getType4BaseDataFilter();
			String entityID = dataInfos[0].getDynamicObjectType().getName();
			String key = null;
			BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
			BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
		} catch (Exception ex) {
            logger.error(ex.getMessage());
        }
	}

	/**
	 * Single-record form; orgID is not consulted.
	 */
	public void baseDataDeleteHandler(DynamicObject dataInfo, Long orgID) {
        if (dataInfo == null) {
            return;
        }
        baseDataDeleteHandler(new DynamicObject[]{dataInfo});
    }


    /**
     * When a new org appears, gives it the strategy "1" and "2" UseReg rows held by its control
     * unit. This is done for every old-model entity bound to a control view whose tree type equals
     * an org function the org has. Functions come from bos_org_biz; a function without a property
     * name applies to every org. To resolve the control unit, the function number, parsed as a
     * Long, is passed as the view id.
     */
    public void orgAddnewHandler(Long orgId) {
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        String selectFields = "id,fnumber number,fname name,ffieldname,propertyname";
        QFilter[] filters = null;
        DynamicObjectCollection orgBizCol = QueryServiceHelper.query("bos_org_biz", selectFields, filters);
        if (orgBizCol != null && orgBizCol.size() != 0) {
            for (DynamicObject orgBiz : orgBizCol) {
                String orgType = orgBiz.getString("number");
                String propertyname = orgBiz.getString("propertyname");
                // propertyname names a boolean field on the org. Only functions the org has
                // switched on, or functions without such a field, are processed.
                if ((propertyname == null || StringUtils.isEmpty(propertyname.trim())) || orgInfo.getBoolean(propertyname)) {
                    selectFields = "id,basedata.id entityID,ctrlview.treetype";
                    QFilter orgTypeFilter = new QFilter("ctrlview.treetype", "=", orgType);
                    filters = new QFilter[]{orgTypeFilter};
                    DynamicObjectCollection baseDataTypeCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
                    if (baseDataTypeCol != null && baseDataTypeCol.size() != 0) {
                        Long ctrlOrgId = OrgServiceHelper.getCtrlUnitByOrgId(Long.valueOf(orgType), orgId);

                        for (DynamicObject baseDataType : baseDataTypeCol) {
                            String entityID = baseDataType.getString("entityID");
                            if (!BaseDataCommonService.isNewModel(entityID)) {
                                DBRoute dbRoute = null;
                                MainEntityType entityType = null;

                                try {
                                    entityType = EntityMetadataCache.getDataEntityType(entityID);
                                    String dbRouteKey = entityType.getDBRouteKey();
                                    dbRoute = DBRoute.of(dbRouteKey);
                                } catch (Exception ex) {
                                    logger.info("获取对象报错" + ex);
                                    continue;
                                }

                                String baseDataTableName = entityType.getAlias();
                                String dataBaseUsingTableName = baseDataTableName + "UseReg";
                                // Copies the control unit's shared assignments (strategy 1 or 2) to the new org
                                StringBuilder insertSql = new StringBuilder();
                                // Copies rows of strategy "1" or "2" from the control unit to the
                                // new org, keeping data, creating org, admin org and strategy. The
                                // not-exists guard makes a second run add nothing.
                                insertSql.append(" insert into ").append(dataBaseUsingTableName);
                                insertSql.append(" (FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy)");
                                insertSql.append(" select ? FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy ");
                                insertSql.append(" from ").append(dataBaseUsingTableName).append(" p ");
                                insertSql.append(" where FUseOrgID = ? ");
                                insertSql.append(" and (FCtrlStrategy = '").append("1").append('\'');
                                insertSql.append("  or FCtrlStrategy = '").append("2").append("')");
                                insertSql.append(" and not exists(SELECT FDataID from ").append(dataBaseUsingTableName).append(" c ");
                                insertSql.append("   where c.FUseOrgID = ? and c.FDataID = p.FDataID) ");
                                // Parameters: the new org as the selected FUseOrgID, the control
                                // unit for the WHERE, and the new org again for the guard.
                                Object[] params = new Object[]{orgId, ctrlOrgId, orgId};

                                // Each entity's insert has its own transaction; a failure is
                                // logged and the loop moves on to the next entity.
                                try (TXHandle h = TX.beginRequired()) {
                                    DB.execute(dbRoute, insertSql.toString(), params);
                                } catch (Exception ex) {
                                    logger.info("新增数据应用关系报错" + ex);
                                }
                            }
                        }
                    }
                }
            }

            return;
        } else {
            logger.info("异常，组织职能列表为空。");
        }

    }

    /**
     * Batch form for one control view. For each old-model entity bound to the view, copies
     * strategy "1" and "2" UseReg rows from each new org's control unit in one batch. One fixed
     * lock key is used, and a caller that cannot get it skips the work entirely instead of
     * waiting.
     */
    public void orgAddnewHandler(Long orgViewId, List<Long> orgs) {
        if (orgViewId == null) {
            logger.info("BaseDataServiceImpl.orgAddnewHandler:orgViewId is null");
        } else if (orgs == null) {
            logger.info("BaseDataServiceImpl.orgAddnewHandler:orgs is null");
        } else {
            String selectFields = "id,basedata.id entityID,ctrlview.treetype";
            QFilter orgViewFilter = new QFilter("ctrlview.id", "=", orgViewId);
            QFilter[] filters = new QFilter[]{orgViewFilter};
            DynamicObjectCollection baseDataCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
            if (baseDataCol != null && baseDataCol.size() != 0) {
                String lockKey = "bos/orgAddnewHandler/add";
                DLock lock = DLock.create(lockKey);

                try {
                    if (lock.tryLock()) {
                        for (DynamicObject baseData : baseDataCol) {
                            String entityID = baseData.getString("entityID");
                            if (!BaseDataCommonService.isNewModel(entityID)) {
                                DBRoute dbRoute = null;
                                MainEntityType entityType = null;

                                try {
                                    entityType = EntityMetadataCache.getDataEntityType(entityID);
                                    String dbRouteKey = entityType.getDBRouteKey();
                                    dbRoute = DBRoute.of(dbRouteKey);
                                } catch (Exception ex) {
                                    logger.info("获取对象报错" + ex);
                                    continue;
                                }

                                String baseDataTableName = entityType.getAlias();
                                String dataBaseUsingTableName = baseDataTableName + "UseReg";
                                List<Object[]> paramsList = new ArrayList<>(8);
                                // Copies the control unit's shared assignments (strategy 1 or 2) to each new org
                                StringBuilder insertSql = new StringBuilder();
                                insertSql.append(" insert into ").append(dataBaseUsingTableName);
                                insertSql.append(" (FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy)");
                                insertSql.append(" select ? FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy ");
                                insertSql.append(" from ").append(dataBaseUsingTableName).append(" p ");
                                insertSql.append(" where FUseOrgID = ? ");
                                insertSql.append(" and (FCtrlStrategy = '").append("1").append('\'');
                                insertSql.append("  or FCtrlStrategy = '").append("2").append("')");
                                insertSql.append(" and not exists(SELECT FDataID from ").append(dataBaseUsingTableName).append(" c ");
                                insertSql.append("   where c.FUseOrgID = ? and c.FDataID = p.FDataID) ");
                                BaseDataCtrlCacheMrg.getType4BaseDataFilter();

                                for (Long orgId : orgs) {
                                    // The control unit is resolved per org within this view.
                                    // Parameter rows follow the same (new org, unit, new org)
                                    // order as the single-org form.
                                    Long ctrlOrgId = OrgServiceHelper.getCtrlUnitByOrgId(orgViewId, orgId);
                                    Object[] params = new Object[]{orgId, ctrlOrgId, orgId};
                                    paramsList.add(params);
                                }

                                try (TXHandle h = TX.beginRequired()) {
                                    DB.executeBatch(dbRoute, insertSql.toString(), paramsList);
                                } catch (Exception ex) {
                                    logger.info("新增数据应用关系报错" + ex);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.info("orgAddnewHandler Exception:" + e.getMessage());
                } finally {
                    lock.unlock();
                }
            }

        }
    }

    /**
     * After orgs become control units in a view, removes the use rows they and their subordinates
     * inherited. UseReg rows of strategies "1", "2" or "7" that are neither marked assigned nor
     * self-created are deleted from _U and UseReg, and _U rows of private records are dropped for
     * those orgs. New-model entities go to BaseDataCommonService. For each old-model entity, the
     * cached filters of the affected orgs are cleared.
     */
    public void afterSetCtrlUintHandle(String orgViewId, List<String> orgs) {
        if (orgViewId == null) {
            logger.error("BaseDataServiceImpl.afterSetCtrlUintHandle:orgViewId is null");
        } else if (orgs != null && orgs.size() != 0) {
            String selectFields = "id,basedata.id entityID,ctrlview.treetype";
            QFilter orgViewFilter = new QFilter("ctrlview.id", "=", Long.valueOf(orgViewId));
            QFilter[] filters = new QFilter[]{orgViewFilter};
            DynamicObjectCollection baseDataCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
            if (baseDataCol != null && baseDataCol.size() != 0) {
                List<Long> orgIds = new ArrayList<>(orgs.size());

                for (String orgId : orgs) {
                    orgIds.add(Long.parseLong(orgId));
                }

                // The subordinate list is computed once for all entities, and every delete below
                // targets these orgs.
                List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(orgViewId), orgIds, true);

                for (DynamicObject baseData : baseDataCol) {
                    String entityID = baseData.getString("entityID");
                    if (BaseDataCommonService.isNewModel(entityID)) {
                        (new BaseDataCommonService()).afterSetCtrlUintHandle(entityID, orgs);
                    } else {
                        DBRoute dbRoute = null;
                        MainEntityType entityType = null;

                        try {
                            entityType = EntityMetadataCache.getDataEntityType(entityID);
                            String dbRouteKey = entityType.getDBRouteKey();
                            dbRoute = DBRoute.of(dbRouteKey);
                        } catch (Exception ex) {
                            logger.error("获取对象报错" + ex);
                            continue;
                        }

                        try {
                            String baseDataTableName = entityType.getAlias();
                            if (StringUtils.isEmpty(baseDataTableName)) {
                                logger.info("基础资料" + entityType + ",表名为空");
                            } else {
                                String dataBaseUseReg = baseDataTableName + "UseReg";
                                String bsaeData_U = baseDataTableName + "_U";
                                StringBuilder orgIdsSbd = new StringBuilder();
                                subordinateOrgList.stream().forEach((str) -> {
                                    orgIdsSbd.append(str).append(",");
                                });
                                // The ids are joined as digits. An empty subordinate list makes
                                // deleteCharAt(-1) throw; the surrounding catch logs it, and this
                                // entity's deletes are skipped.
                                orgIdsSbd.deleteCharAt(orgIdsSbd.length() - 1);
                                StringBuilder queryAssignDataSql = new StringBuilder();
                                queryAssignDataSql.append("select fdataid,fuseorgid,fcreateorgid,fctrlstrategy,fisassign from ").append(dataBaseUseReg).append(" where fuseorgid in (");
                                queryAssignDataSql.append(orgIdsSbd).append(")");
                                List<Object[]> dataIds = (List) DB.query(dbRoute, queryAssignDataSql.toString(), null, new ResultSetHandler<List<Object[]>>() {
                                    @Override
                                    public List<Object[]> handle(ResultSet rs) throws SQLException {
                                        List<Object[]> dataIds = new ArrayList<>(16);

                                        while (rs.next()) {
                                            Long dataId = rs.getLong(1);
                                            Long useOrgId = rs.getLong(2);
                                            Long createOrgId = rs.getLong(3);
                                            String ctrlstrategy = rs.getString(4);
                                            String fisassign = rs.getString(5);
                                            // Keeps only inherited, non-assigned rows of shared or private strategies
                                            if (!createOrgId.equals(useOrgId) && ("1".equals(ctrlstrategy) || "2".equals(ctrlstrategy) || "7".equals(ctrlstrategy)) && "0".equals(fisassign)) {
                                                // Keeps rows whose user is not the creator, whose
                                                // strategy is "1", "2" or "7", and whose fisassign
                                                // is '0', i.e. inherited rather than explicitly
                                                // assigned. Each kept row becomes a (record, org)
                                                // pair.
                                                dataIds.add(new Object[]{dataId, useOrgId});
                                            }
                                        }

                                        return dataIds;
                                    }
                                });
                                StringBuilder dataIdsSbd = new StringBuilder();
                                if (!CollectionUtils.isEmpty(dataIds)) {
                                    dataIds.stream().forEach((str) -> {
                                        dataIdsSbd.append(str).append(",");
                                    });
                                    dataIdsSbd.deleteCharAt(dataIdsSbd.length() - 1);
                                }

                                StringBuilder delete_USql = new StringBuilder();
                                delete_USql.append("delete ").append(bsaeData_U).append(" where fdataid = ? ");
                                delete_USql.append(" and fuseorgid =? ");
                                String selectProperties = "id";
                                QFilter[] privateDataFilters = new QFilter[]{new QFilter("ctrlstrategy", "=", "7")};
                                // Private record ids come from the cache helper for the whole
                                // entity, not only for these orgs; the delete below limits them to
                                // the affected orgs.
                                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityID, selectProperties, privateDataFilters);
                                StringBuilder privateDataIdsSbd = new StringBuilder();
                                if (!CollectionUtils.isEmpty(map.keySet())) {
                                    map.keySet().stream().forEach((str) -> {
                                        privateDataIdsSbd.append(str).append(",");
                                    });
                                    privateDataIdsSbd.deleteCharAt(privateDataIdsSbd.length() - 1);
                                }

                                StringBuilder deletePrivateUseRegSql = new StringBuilder();
                                deletePrivateUseRegSql.append("delete ").append(bsaeData_U).append(" where fuseorgid in (");
                                deletePrivateUseRegSql.append(orgIdsSbd);
                                deletePrivateUseRegSql.append(") and fdataid in (").append(privateDataIdsSbd).append(")");
                                StringBuilder deleteUseRegSql = new StringBuilder();
                                deleteUseRegSql.append("delete ").append(dataBaseUseReg).append(" where fdataid = ? ");
                                deleteUseRegSql.append(" and fuseorgid = ? ");

                                try {
                                    // A new transaction is opened and closed by hand. The first
                                    // error is remembered so that a failure while closing is
                                    // attached as suppressed instead of hiding it.
                                    TXHandle h = TX.requiresNew();
                                    Throwable txError = null;

                                    try {
                                        if (!CollectionUtils.isEmpty(dataIds)) {
                                            List<Object[]> params = new ArrayList<>(1000);

                                            for (Object[] tempDataIds : dataIds) {
                                                params.add(tempDataIds);
                                                // Pairs are flushed in batches of 1000. Each batch
                                                // feeds both the _U delete and the UseReg delete,
                                                // with the same (record, org) order.
                                                if (params.size() == 1000) {
                                                    DB.executeBatch(dbRoute, delete_USql.toString(), params);
                                                    DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                                                    params.clear();
                                                }
                                            }

                                            if (!CollectionUtils.isEmpty(params)) {
                                                DB.executeBatch(dbRoute, delete_USql.toString(), params);
                                                DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                                                params.clear();
                                            }
                                        }

                                        // The private delete runs only when private records exist,
                                        // so the empty IN list built above is never executed.
                                        if (!CollectionUtils.isEmpty(map.keySet())) {
                                            DB.execute(dbRoute, deletePrivateUseRegSql.toString());
                                        }
                                    } catch (Throwable ex) {
                                        txError = ex;
                                        throw ex;
                                    } finally {
                                        if (h != null) {
                                            if (txError != null) {
                                                try {
                                                    h.close();
                                                } catch (Throwable closeError) {
                                                    txError.addSuppressed(closeError);
                                                }
                                            } else {
                                                h.close();
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    logger.error("删除分配数据报错" + e);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("处理异常entityID:" + entityID + e);
                        }

                        BaseDataCtrlCache.clearBaseDataFilter(entityID, new HashSet<>(subordinateOrgList));
                    }
                }

            }
        } else {
            logger.error("BaseDataServiceImpl.afterSetCtrlUintHandle:orgs is null");
        }
    }

    /**
     * Copies the management org from getManageOrg into the org field. The record is left unchanged
     * when none applies.
     */
    public void handleManageOrg(DynamicObject dataInfo) {
        if (dataInfo != null) {
            Long manageOrg = this.getManageOrg(dataInfo);
            if (manageOrg != null) {
                dataInfo.set("org", manageOrg);
            }

        }
    }

    public DynamicObject getCtrlStrtgy(DynamicObject dataObj) {
        DynamicObject bdctrlstrtgy = null;
        DynamicObject dataInfo = dataObj;
        Object masterid = dataInfo.get("masterid");
        // Strategies are always looked up for the master: a copy is replaced by its master, loaded
        // from cache, before the query.
        dataInfo = getDataInfo(dataInfo, masterid);
        if (dataInfo == null) {
            return null;
        } else {
            String entityID = dataInfo.getDataEntityType().getName();
            Long orgID = getBaseDataCreateOrgId(dataInfo);
            ORM orm = ORM.create();
            String selectFields = "id,basedataview.id, basedataview.ctrlview.id,cu.id, entryentity.id, entryentity.ctrltype, entryentity.ctrlstrategy, entryentity.managestrategy";
            QFilter basedataFilter = new QFilter("basedataview.basedata", "=", entityID);
            QFilter createorgFilter = new QFilter("entryentity.createorg", "=", orgID);
            QFilter[] filters = new QFilter[]{basedataFilter, createorgFilter};
            List<DynamicObject> list = orm.query("bd_bdctrlstrtgy", selectFields, filters);
            // Exactly one matching strategy row is required. Zero or several rows give null, which
            // callers treat as 'no data-level strategy'.
            if (list != null && list.size() == 1) {
                bdctrlstrtgy = list.get(0);
            }

            return bdctrlstrtgy;
        }
    }

    /**
     * masterid may be a Long or a reference. A reference to another record, or a non-zero Long
     * different from the primary key, loads that master from cache. A Long of 0, a self-reference,
     * an equal Long, a missing primary key or a null masterid return dataInfo unchanged.
     */
    private DynamicObject getDataInfo(DynamicObject dataInfo, Object masterid) {
        if (dataInfo.getPkValue() != null && masterid != null) {
            if (!(masterid instanceof Long) || (Long) masterid == 0L) {
                if (masterid instanceof DynamicObject && !dataInfo.getPkValue().equals(((DynamicObject) masterid).getPkValue())) {
                    return BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) masterid).getPkValue(), dataInfo.getDataEntityType().getName());
                }
            } else if (!dataInfo.getPkValue().equals(masterid)) {
                return BusinessDataServiceHelper.loadSingleFromCache(masterid, dataInfo.getDataEntityType().getName());
            }
        }

        return dataInfo;
    }

    /**
     * Picks one org for queries: -1 when permission data is missing or empty; the user's main org
     * when the user has all-org permission or that org is among the permitted ones; otherwise the
     * first permitted org.
     */
    private long getQueryOrg(String entityID, String appid) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityID, "47156aff000000ac");
        if (result == null) {
            return -1L;
        } else {
            long userOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(RequestContext.get().getUserId()));
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            if (result.hasAllOrgPerm()) {
                return userOrgId;
            } else if (hasPermOrgs == null || hasPermOrgs.isEmpty()) {
                return -1L;
            } else if (hasPermOrgs.contains(userOrgId)) {
                return userOrgId;
            } else {
                return hasPermOrgs.get(0).longValue();
            }
        }
    }



	/**
	 * 获取上级组织创建的、管控策略为 6 的基础资料ID集合
	 *
	 * @param orgId             组织ID
	 * @param viewId            管控视图ID
	 * @param dbRoute           数据库路由
	 * @param dataTableName     数据表名
	 * @param property          读取的字段名（fdataid 按 fid 读取）
	 * @param billEntityType    实体类型
	 * @return 基础资料ID集合
	 */
	private static Set<Long> getParentOrgBaseData(final long orgId, String viewId, DBRoute dbRoute, String dataTableName, final String property, BillEntityType billEntityType) {
		final List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewId, orgId);
		final String billStatusKey = billEntityType.getBillStatus();
		// The main table has no fdataid column, so a request for fdataid reads fid. Any other
		// name, such as fcreateorgid, is read as given.
		final String dbProperty = "fdataid".equalsIgnoreCase(property) ? "fid" : property;
		Set<Long> parentOrgBaseDataIdSet;
		// Without superiors there is nothing to add, and no query runs.
		if (superiorOrgs == null || superiorOrgs.size() == 0) {
			return new HashSet<>();
		}
		StringBuilder orgIdStr = new StringBuilder();
		for (Long id : superiorOrgs) {
			orgIdStr.append(id).append(',');
		}
		// 注意此处没有根据有效性字段处理
		String sql = "select fid,fcreateorgid  from " + dataTableName + " where fcreateorgid in ( "
				+ orgIdStr.substring(0, orgIdStr.length() - 1) + ")";
		if (StringUtils.isNotBlank(billStatusKey)
				&& !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
			String status = billEntityType.getProperty(billStatusKey).getAlias();
			sql += " and " + status + " = '" + BillStatus.C.name() + "'";
		}
		// Only group-share ("6") records of the superiors count; global-share records come from
		// the caller's own query.
		sql += " and fctrlstrategy = '6'";
		parentOrgBaseDataIdSet = DB.query(dbRoute, sql, null,
				new ResultSetHandler<Set<Long>>() {
					@Override
					public Set<Long> handle(ResultSet rs) throws SQLException {
						Set<Long> set = new HashSet<>(16);
						// 取数据
						while (rs.next()) {
							set.add(rs.getLong(dbProperty));
						}
						return set;
					}
				});
		return parentOrgBaseDataIdSet;
	}

	/**
	 * 将基础资料复制一份给使用组织，并处理使用注册、使用分配和例外组织
	 *
	 * @param dataInfo 需要处理的数据
	 * @return 是否已生成新数据
	 */
	public boolean handleModify(DynamicObject dataInfo) {
		Long createOrgId = getBaseDataCreateOrgId(dataInfo);
		Long useOrgId = 0L;
		if (dataInfo.get("useorg") instanceof DynamicObject) {
			DynamicObject useorg = dataInfo.getDynamicObject("useorg");
			useOrgId = (Long) useorg.getPkValue();
		} else if (dataInfo.get("useorg") instanceof Long) {
			useOrgId = (Long) dataInfo.get("useorg");
		}
		// There is nothing to personalize when either org is 0 or when the use org created the
		// record itself; both cases return false without writing anything.
		if (0L == createOrgId || 0L == useOrgId) {
			return false;
		}
		if (createOrgId.equals(useOrgId)) {
			return false;
		}
		// 1、创建一条拷贝数据
		// 处理数据信息
		String ctrlStrategy = dataInfo.getString("ctrlstrategy");

		// 数据创建
		CloneUtils cloneUtils = new CloneUtils(true, true);
		// The copy starts as a clone of the record made with CloneUtils(true, true). Its id is
		// cleared below so that saving creates a new row.
		DynamicObject newDataInfo = (DynamicObject) cloneUtils.clone(dataInfo);
		// 获得数据实体
		String entityType = String.valueOf(dataInfo.getDataEntityType());
		boolean isNewModel = BaseDataCommonService.isNewModel(entityType);
		if (isNewModel) { // 新模型：设置位图和数据来源
			new BaseDataCustomService().setIndexAndSourceId(newDataInfo, (Long) dataInfo.getPkValue());
		} else{ // 老模型：位图和数据来源置空处理
			// For old-model entities the copy must not inherit the original's bit index or source
			// links, so these three fields are cleared.
			newDataInfo.set("bitindex", null);
			newDataInfo.set("sourcedata", null);
			newDataInfo.set("srcindex", null);
		}
		// 将创建组织信息设置为使用组织信息
		Object oldPK = dataInfo.getPkValue();
		Object masterId = dataInfo.get("masterid");
		newDataInfo.set("id", null);
		// The copy belongs to the use org: creating org and admin org become useOrgId, while
		// masterid keeps pointing at the same master, which links both versions.
		newDataInfo.set("createorg", useOrgId);
		newDataInfo.set("createorg_id", useOrgId);
		newDataInfo.set("org_id", useOrgId);
		newDataInfo.set("masterid", masterId);
		// A copy of a global-share record becomes private to the use org.
		if ("5".equals(ctrlStrategy)) {
			newDataInfo.set("ctrlstrategy", "7");
		}
		DynamicObjectType dt = dataInfo.getDynamicObjectType();
		// For tree entities, the copy's parent is re-pointed at the use org's own version of the
		// parent's master, found by masterid, createorg and a masterid/id condition. When no such
		// version exists, the parent stays as cloned. A parent given as a Long is loaded first.
		if (dt.getProperty("level") != null) {
			String entity = dataInfo.getDataEntityType().getName();
			DynamicObject parentObj = null;
			Long parentMasterId = -1L;
			if (dataInfo.get("parent") instanceof DynamicObject) {
				parentObj = dataInfo.getDynamicObject("parent");
			} else if (dataInfo.get("parent") instanceof Long) {
				parentObj = BusinessDataServiceHelper.loadSingle(dataInfo.get("parent"), entity);
			}

			if (null != parentObj) {
				if (parentObj.get("masterid") instanceof DynamicObject) {
					DynamicObject master = parentObj.getDynamicObject("masterid");
					parentMasterId = (Long) master.getPkValue();
				} else if (parentObj.get("masterid") instanceof Long) {
					parentMasterId = (Long) parentObj.get("masterid");
				}
			}

			DynamicObject[] load = BusinessDataServiceHelper.load(entity, "",
					new QFilter[] { new QFilter("masterid", "=", parentMasterId),
							new QFilter("createorg", "=", useOrgId),
							new QFilter("masterid", "!=", "id", true) });
			if (null != load && load.length > 0) {
				newDataInfo.set("parent_id", load[0].getPkValue());
			}
		}

		// 数据保存
		Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] { newDataInfo });
		//插入主数据的数据来源复合表（_r3），frefstatus 为 1
		if(saveObjs != null && saveObjs.length>0) {
			
			String baseDataTableName = dataInfo.getDataEntityType().getAlias();
			String bsaeDataR3TableName = baseDataTableName + "_r3";
			DBRoute dbRoute = null;
			String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);
			DynamicObject saveObj = (DynamicObject)saveObjs[0];
			// The _r3 row for the copy gets frefstatus '1'. The saved primary key is a number and
			// is written into the SQL text directly.
			String insertSql = "insert into "+bsaeDataR3TableName + "(fid,frefstatus) values("+saveObj.getPkValue()+",'1')";
			// A new transaction isolates this insert: a failure is logged and rolled back there
			// without undoing the saved copy.
			try(TXHandle h = TX.requiresNew()){
				try {
					DB.execute(dbRoute, insertSql, null);
				} catch (Exception e) {
					logger.error(e.getMessage());
					h.markRollback();//插入主数据的数据来源复合表（_r3）
				}
			}
		}
		// The control plugin, if one is configured, sees the copy after it has been saved.
		IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(entityType);
		if (null != baseDataCtrlPlugin) {
			baseDataCtrlPlugin.handleModify(newDataInfo);
		}
		Long newPK = (Long)newDataInfo.getPkValue();
		// New-model entities stop here after handleCustomBaseData. The caller's record takes the
		// copy's id, and a failure becomes a KDBizException.
		if (isNewModel) {// 新模型：处理定制业务数据
			try {
				new BaseDataCustomService().handleCustomBaseData(entityType, useOrgId, newDataInfo);
				dataInfo.set("id", newPK);
				return true;
			} catch (Exception e) {
				logger.error("\u66f4\u65b0\u4f4d\u56fe\u4fe1\u606f\u5f02\u5e38", e);
				throw new KDBizException(ResManager.loadKDString("\u66f4\u65b0\u4f4d\u56fe\u4fe1\u606f\u5f02\u5e38\u3002", "BaseDataServiceImpl_8", "bos-mservice-bd"));
			}
		}

		// 2、创建使用注册关系记录
		List<Long> useOrgSet = new ArrayList<>();
		useOrgSet.add(useOrgId);
		List<Long> dataIds = new ArrayList<>(1);
		dataIds.add((Long) newDataInfo.getPkValue());
		// Registers the copy for the use org in UseReg and _U, with the use org as creating and
		// admin org.
		saveBaseDataUseReg(entityType, dataIds, useOrgId, useOrgId, useOrgSet, ctrlStrategy, false);
		// 3、创建使用分配表记录
		saveBaseDataUseRange(entityType, dataIds, useOrgSet);

		// 4、处理旧的数据
		// 4.1处理旧的数据例外组织信息
		List<Long> useOrgs = new ArrayList<>();
		useOrgs.add(useOrgId);
		// The original gets an exclusion for the use org and loses its _U row there, so that org
		// now sees only its copy.
		saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, useOrgs);
		// 4.2处理旧的数据的使用分配表
		deleteBaseDataUseRange(dataInfo, useOrgs);

		// 处理下级注册和分配信息
		//5、获取直接下级组织
		DynamicObject ctrlview = getCtrlview(dataInfo.getDataEntityType().getName());
		//5.1 管控视图为空，则无法获取组织的下级组织。
		if(null == ctrlview) {
			// Without a control view the subordinate handling is skipped and false is returned,
			// although the copy has already been saved and registered.
			return false;
		}
		// Direct subordinates of the use org drive the strategy "2"/"4" case below.
		List<Long> subordinateOrgList = getDirectSubordinateOrgList(
				(Long) ctrlview.getPkValue(), useOrgId);

		// 按管控策略处理下级组织
		if ("2".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
			//将使用组织和使用组织的下级登记到使用注册中
			List<Long> useOrgIDList = new ArrayList<>();
			// Strategies "2" and "4": the use org and its direct subordinates move to the copy in
			// UseReg and _U and are excluded from the original.
			useOrgIDList.add(useOrgId);
			useOrgIDList.addAll(subordinateOrgList);
			saveBaseDataUseReg(entityType, dataIds, useOrgId, useOrgId, useOrgIDList, ctrlStrategy, false);
			// 3、创建使用分配表记录
			saveBaseDataUseRange(entityType, dataIds, useOrgIDList);

			saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, useOrgIDList);
			// 4.2处理旧的数据的使用分配表
			deleteBaseDataUseRange(dataInfo, useOrgIDList);
		} else if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
			// Strategies "1" and "3" go through handleCUAssignExc, which moves the original's
			// registrations under the use org over to the copy.
			handleCUAssignExc(dataInfo,(Long) oldPK,newDataInfo,(Long)ctrlview.getPkValue());
		} else if ("5".equals(ctrlStrategy)) {
		} else if ("6".equals(ctrlStrategy)) {
			List<Long> orgIDList = new ArrayList<>();
			orgIDList.add(useOrgId);
			// Group share: the use org's subordinates, from getAllSubordinateOrgs with false, get
			// _U rows for the copy and exclusions from the original. The duplicate repair then
			// runs with the direct subordinates and the master.
			List<Long> allSubordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), orgIDList, false);
			if (allSubordinateOrgList != null && allSubordinateOrgList.size() > 0) {
				List<Long> orgIDList2 = new ArrayList<>();
				orgIDList2.addAll(allSubordinateOrgList);
				saveBaseDataUseRange(newDataInfo, orgIDList2);
				saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, orgIDList2);
				// 移除使用分配集合
				deleteBaseDataUseRange(dataInfo, orgIDList2);
			List<Long> masterIds = new ArrayList<>(1);
			Long masterid = dataInfo.getLong("masterid");
			masterIds.add(masterid);
			BaseDataRepairService baseDataRepairService = new BaseDataRepairService();//修复重复的使用分配
			baseDataRepairService.repairDupUseRang(entityType,subordinateOrgList,masterIds);	
			}
		}
		// The caller's record now carries the copy's id, which is how callers learn the new
		// primary key.
		dataInfo.set("id", newPK);
		return true;
	}
	
	/**
	 * 删除使用分配集合
	 */
	private static void deleteBaseDataUseRange(DynamicObject dataInfo, List<Long> orgIDs) {
		// Deletes the _U row (record, org) for each org without opening a transaction of its own.
		// Errors are logged.
		try {

			String baseDataTableName = dataInfo.getDataEntityType().getAlias();
			DBRoute dbRoute = null;
			String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);
			String bsaeDataUseRangeTableName = baseDataTableName + "_U";
			String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName
					+ " where fdataid = ? and fuseorgid = ?";
			Long dataId = (Long) dataInfo.getPkValue();
			List<Object[]> paramsList = new ArrayList<>(orgIDs.size());
			Object[] params = null;
			for (Long orgId : orgIDs) {
				params = new Object[] { dataId, orgId };
				paramsList.add(params);
			}
			DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}
	private void handleModifyByCtrlstategyType(DynamicObject dataInfo, Long createOrgId, Long useOrgId, String ctrlStrategy, DynamicObject newDataInfo, Object oldPK, DynamicObject ctrlview, List<Long> subordinateOrgList) {
        // Strategy-specific part of personalization for a copy that already exists. "2"/"4"
        // register the use org and its subordinates on dataInfo's own id and exclude them from
        // oldPK; "1"/"3" use handleCUAssignExc; "6" only records exclusions.
        if ("2".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
            List<Long> useOrgIDList = new ArrayList<>();
            useOrgIDList.add(useOrgId);
            useOrgIDList.addAll(subordinateOrgList);
            String entityID = dataInfo.getDataEntityType().getName();
            List<Long> dataIds = new ArrayList<>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, useOrgId, useOrgId, useOrgIDList,
                    ctrlStrategy, false);

            // 保存例外组织
            saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, useOrgIDList);

        } else if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
            handleCUAssignExc(dataInfo,(Long) oldPK,newDataInfo,(Long)ctrlview.getPkValue());
        } else if ("6".equals(ctrlStrategy)) {
            List<Long> orgIDList = new ArrayList<>();
            orgIDList.add(useOrgId);
            orgIDList.addAll(subordinateOrgList);
            //只处理例外组织
            saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, orgIDList);
        }
    }
	
	/**
	 * Reads the creating, admin and use org ids into its parameters. In Java these are local
	 * copies, so callers see only the boolean: true when both creating and use org are non-zero.
	 */
	private boolean handleModifyAdminOrg(DynamicObject dataInfo, Long createOrgId, Long adminOrgId, Long useOrgId) {
		if (dataInfo.get("createorg") instanceof DynamicObject) {
			DynamicObject createorg = dataInfo.getDynamicObject("createorg");
			createOrgId = (Long) createorg.getPkValue();
		} else if (dataInfo.get("createorg") instanceof Long) {
			createOrgId = (Long) dataInfo.get("createorg");
		}
		if (dataInfo.get("org") instanceof DynamicObject) {
			DynamicObject adminorg = dataInfo.getDynamicObject("org");
			adminOrgId = (Long) adminorg.getPkValue();
		} else if (dataInfo.get("org") instanceof Long) {
			adminOrgId = (Long) dataInfo.get("org");
		}
		if (dataInfo.get("useorg") instanceof DynamicObject) {
			DynamicObject useorg = dataInfo.getDynamicObject("useorg");
			useOrgId = (Long) useorg.getPkValue();
		} else if (dataInfo.get("useorg") instanceof Long) {
			useOrgId = (Long) dataInfo.get("useorg");
		}
		if (0L == createOrgId || 0L == useOrgId) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * CU例外单处理
	 * 
	 * @param dataInfo 需要处理主数据
	 * @param newDataInfo 新的主数据值
	 */
	private void handleCUAssignExc(DynamicObject dataInfo,Long oldPK,DynamicObject newDataInfo,Long ctrlViewId) {
		// Moves an original's registrations below the use org over to the new copy. The original
		// is excluded for all orgs under the use org. Its UseReg users there are split into
		// assigned and shared sets and copied to the copy. Orgs below that own their own version
		// are excluded from the copy too. Duplicate ranges are then repaired, and for strategy "1"
		// the original's UseReg and Exc rows for the moved orgs are removed.
		Long useOrgId = 0L;
		if (dataInfo.get("useorg") instanceof DynamicObject) {
			DynamicObject useorg = dataInfo.getDynamicObject("useorg");
			useOrgId = (Long) useorg.getPkValue();
		} else if (dataInfo.get("useorg") instanceof Long) {
			useOrgId = (Long) dataInfo.get("useorg");
		}
		List<Long> useorgList = new ArrayList<>();
		useorgList.add(useOrgId);
		// 获取使用组织的下级组织
		List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useorgList,
				false);

		// 获取创建组织
		Long createOrgId = getBaseDataCreateOrgId(dataInfo);
		// The original is excluded for every subordinate returned with the false flag, and its _U
		// rows there are removed.
		saveBaseDataExc(dataInfo, oldPK, createOrgId, subordinateOrgList);
		deleteBaseDataUseRange(dataInfo, subordinateOrgList);

		StringBuilder sb = new StringBuilder();
		Set<Long> useorgIds = new HashSet<>();
		Set<Long> assignOrgSet = new HashSet<>(10);
		Set<Long> shareOrgSet = new HashSet<>(10);
		try {
			String baseDataTableName = dataInfo.getDataEntityType().getAlias();
			String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
			// oldPK is a Long appended as digits. FIsAssign '1' marks assigned users; any other
			// value marks shared users.
			sb.append("select fuseorgid,FIsAssign from ").append(bsaeDataUseRegTableName).append(" where fdataid = ")
					.append(oldPK);
			DBRoute dbRoute = null;
			String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);
			// 老数据分配组织
			Set<Long>[] orgSets = DB.query(dbRoute, sb.toString(), null, new ResultSetHandler<Set<Long>[]>() {
				@Override
				public Set<Long>[] handle(ResultSet rs) throws Exception {
					Set<Long> assignOrgSet = new HashSet<>(10);
					Set<Long> shareOrgSet = new HashSet<>(10);
					Set<Long>[] orgSets = new Set[] { assignOrgSet, shareOrgSet };
					while (rs.next()) {
						if ("1".equals(rs.getString("FIsAssign"))) {
							assignOrgSet.add(rs.getLong("fuseorgid"));
						} else {
							shareOrgSet.add(rs.getLong("fuseorgid"));
						}
					}
					return orgSets;
				}
			});
			// On a query error both sets stay empty and nothing is copied below.
			assignOrgSet = orgSets[0];
			shareOrgSet = orgSets[1];
			useorgIds.addAll(assignOrgSet);
			useorgIds.addAll(shareOrgSet);
		} catch (Exception e) {
			logger.error(e);
		}
		// 老数据使用组织集合
		List<Long> useOrgIDList = new ArrayList<>();
		// Only users below the use org move to the copy; the others stay with the original.
		for (Long id : useorgIds) {
			if (subordinateOrgList.contains(id)) {
				useOrgIDList.add(id);
			}
		}
		List<Long> shareOrgIDList = new ArrayList<>();
		for (Long id : shareOrgSet) {
			if (subordinateOrgList.contains(id)) {
				shareOrgIDList.add(id);
			}
		}
		List<Long> assignOrgIDList = new ArrayList<>();
		for (Long id : assignOrgSet) {
			if (subordinateOrgList.contains(id)) {
				assignOrgIDList.add(id);
			}
		}
		String ctrlStrategy = dataInfo.getString("ctrlstrategy");
		String entityID = dataInfo.getDataEntityType().getName();
		List<Long> dataIds = new ArrayList<>(1);
		dataIds.add((Long) newDataInfo.getPkValue());
		List<Long> masterIds = new ArrayList<>(1);
		masterIds.add(newDataInfo.getLong("masterid"));

		// Registrations are copied rather than recomputed, which keeps strategy, assign flag and
		// assign org. The copy's creating org, i.e. the use org, becomes FCREATEORGID and
		// FADMINORGID.
		Long newCreateOrgId = getBaseDataCreateOrgId(newDataInfo);// copyBaseDataUseReg 传入新数据的创建组织
		if (assignOrgIDList.size() > 0) {
			copyBaseDataUseReg(entityID, newCreateOrgId, oldPK, (Long) newDataInfo.getPkValue(), assignOrgIDList);
		}
		if (shareOrgIDList.size() > 0) {
			copyBaseDataUseReg(entityID, newCreateOrgId, oldPK, (Long) newDataInfo.getPkValue(), shareOrgIDList);
		}
		if (useOrgIDList.size() > 0) {
			saveBaseDataUseRange(entityID, dataIds, useOrgIDList);
		}

		// 新创建组织例外组织
		Set<Long> excedOrgIds = getExcedOrgIds(newDataInfo, subordinateOrgList, ctrlViewId);
		// Orgs below the use org that hold their own version of the master, plus everything below
		// them, are excluded from the new copy as well, with the original's creating org recorded
		// on the rows.
		saveBaseDataExc(newDataInfo, (Long) newDataInfo.getPkValue(), createOrgId, new ArrayList<>(excedOrgIds));

		if(!CollectionUtils.isEmpty(excedOrgIds)) {
			// 删除使用分配
			deleteBaseDataUseRange(newDataInfo,new ArrayList<>(excedOrgIds));
		}
		// 修复主数据重复的使用分配
		BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
		// Repairs duplicate range rows for the master across the use org's subordinates.
		baseDataRepairService.repairDupUseRang(entityID, subordinateOrgList, masterIds);

		// For group assign, the original's UseReg rows and Exc rows for the moved orgs are
		// deleted.
		if("1".equals(ctrlStrategy)) {
			List<Long> dataIdList = new ArrayList<>(1);
			dataIdList.add((Long) dataInfo.getPkValue());
			//删除数据分配使用注册关系
			Set<Long> uesOrgSet = new HashSet<>();
			uesOrgSet.addAll(shareOrgIDList);
			uesOrgSet.addAll(assignOrgIDList);
			deleteBaseDataUseReg(entityID,dataIdList,createOrgId,uesOrgSet);
		}
	}
 
  /**
   * 复制档案-》业务组织-》创建组织的关系信息到新档案数据
   * 
   * @param entityID
   * @param createOrgId
   * @param oldPK
   * @param newPK
   * @param useOrgIDList
   */
  private void copyBaseDataUseReg(String entityID,Long createOrgId,Long oldPK,Long newPK,List<Long> useOrgIDList)
  {
      // Copies the old record's UseReg rows for the listed users in one insert-select, replacing
      // the data id with newPK and both creating and admin org with createOrgId. Parameter order:
      // newPK, createOrgId twice, oldPK, then the orgs. The placeholder string is trimmed by one
      // character, so the list must not be empty; both callers check its size first.
      BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
      String dbRouteKey = dt.getDBRouteKey();
      DBRoute dbRoute = DBRoute.of(dbRouteKey);
      String baseDataTableName = dt.getAlias();
      //档案数据使用关系表名
      String baseDataUseRegTableName = baseDataTableName + "UseReg";
      StringBuilder orgParamFormat = new StringBuilder();
      useOrgIDList.stream().forEach(useOrgId -> orgParamFormat.append("?,"));
      StringBuilder copySql = new StringBuilder();
      copySql.append(" insert into ").append(baseDataUseRegTableName).append("(FUSEORGID, FDATAID, FCREATEORGID,FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID) ");
      copySql.append(" select FUSEORGID, ? FDATAID, ? FCREATEORGID, ? FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID ");
      copySql.append(" from ").append(baseDataUseRegTableName).append(" where FDATAID = ? and FUSEORGID in(").append(orgParamFormat.substring(0, orgParamFormat.length()-1)).append("); ");
      List<Long> params = new ArrayList<Long>(useOrgIDList.size() +2);
      params.add(newPK);
      params.add(createOrgId);
      params.add(createOrgId);
      params.add(oldPK);
      params.addAll(useOrgIDList);
      DB.execute(dbRoute,copySql.toString(),params.toArray(new Object[0]));
  }


  /**
   * 删除档案使用组织记录
   * 
   * @param entityID
   * @param dataIds
   * @param createOrgID
   * @param useOrgIds
   */
  private void deleteBaseDataUseReg(String entityID,List<Long> dataIds,Long createOrgID,Set<Long> useOrgIds)
  {
    // Finds the UseReg rows for the given users and records, then deletes those (record, org)
    // pairs from UseReg and from Exc. Empty inputs return at once.
    if(CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)){
      return;
    }
    Set<Long> useOrgSet = new HashSet<Long>(useOrgIds);
    BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
    String baseDataTableName = dt.getAlias();
    String baseDataUseRegTableName = baseDataTableName + "UseReg";//数据使用关系表名
    String baseDataUseExcTableName = baseDataTableName + "Exc";//数据使用排除表名
    String dbRouteKey = dt.getDBRouteKey();
    DBRoute dbRoute = DBRoute.of(dbRouteKey);
    StringBuilder param = new StringBuilder();
    useOrgSet.stream().forEach(useOrgId -> param.append("?,"));
    // Values follow placeholder order: the org set first, then the data ids.
    List<Long> useRegSQLParams = new ArrayList<Long>(useOrgSet.size() + dataIds.size());
    useRegSQLParams.addAll(useOrgSet);
    useRegSQLParams.addAll(dataIds);
    StringBuilder useRegQuery = new StringBuilder();
    //查询基础资料已分配组织信息 
    useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
    useRegQuery.append(baseDataUseRegTableName);
    useRegQuery.append("  where fuseorgid in (");
    useRegQuery.append(param.substring(0, param.length()-1));
    useRegQuery.append(")");
    useRegQuery.append("  and fdataid in(  ");
    for(int i = 0;i<dataIds.size();i++){
      if (i > 0) {
        useRegQuery.append(',');
      }
      useRegQuery.append('?');
    }
    useRegQuery.append(" ) ");
    List<Object[]> deleteParamsList = new ArrayList<Object[]>(useOrgSet.size());
    
    try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,useRegQuery.toString(),useRegSQLParams.toArray())){
      for (Iterator<Row> iter = ds.iterator();iter.hasNext();){
        Row row = iter.next(); 
        //数据ID
        Long dataid = row.getLong("fdataid");
        if(dataid==null){
          continue;
        }
        //分配组织ID
        Long useOrgId = row.getLong("fuseorgid");
        Object[] tempParm = new Object[] {dataid,useOrgId};
        deleteParamsList.add(tempParm);
      }
      // Both deletes use the pairs read back, so Exc is touched only for pairs that actually had a
      // UseReg row.
      if(!CollectionUtils.isEmpty(deleteParamsList)){
        String deleteUseRegSql = "delete from " + baseDataUseRegTableName + " where fdataid = ? and fuseorgid = ?;";
        DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
        // 删除排除组织
        String deleteExcSql = "delete from "+baseDataUseExcTableName+" where fdataid = ? and fuseorgid = ?;";
        DB.executeBatch(dbRoute, deleteExcSql, deleteParamsList);
      }
    } 
  }
  /**
   * 获取档案上级下所有组织的排除组织信息
   * 
   * @param newDataInfo
   * @param subordinateOrgList
   * @param ctrlViewId
   */
  private Set<Long> getExcedOrgIds(DynamicObject newDataInfo,List<Long> subordinateOrgList,Long ctrlViewId){
    // Finds orgs under the use org that own their own version of the master, i.e. have a UseReg
    // row whose user equals its creator on a record of that master. The set is then widened to
    // their subordinates. Empty input returns an empty set.
    Set<Long> excedOrgIds = new HashSet<Long>(subordinateOrgList.size());
    if(CollectionUtils.isEmpty(subordinateOrgList)){
      return excedOrgIds;
    }
    String baseDataTableName = newDataInfo.getDataEntityType().getAlias();
    String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
    String dbRouteKey = newDataInfo.getDataEntityType().getDBRouteKey();
    DBRoute dbRoute = DBRoute.of(dbRouteKey);
    Long masterid = newDataInfo.getLong("masterid");
    // 查询所有的排除组织
    StringBuilder excSql = new StringBuilder();
    excSql.append(" select u.fcreateorgid,u.fuseorgid from  ");
    excSql.append(bsaeDataUseRegTableName).append(" u ");
    excSql.append("inner join ").append(baseDataTableName).append(" t ");
    excSql.append("on t.fid = u.fdataid ");
    excSql.append(" where t.fmasterid = ? ");
    // fcreateorgid = fuseorgid picks each org's self-registration: the row an org holds for a
    // version it created.
    excSql.append(" and u.fcreateorgid = u.fuseorgid ");
    excSql.append(" and u.fcreateorgid in( ");
    for(int i = 0;i<subordinateOrgList.size();i++){
      if (i > 0) {
        excSql.append(',');
      }
      excSql.append('?');
    }
    excSql.append(" ) ");
    List<Long> paramList = new ArrayList<Long>(subordinateOrgList.size()+1);
    paramList.add(masterid);
    paramList.addAll(subordinateOrgList);
    try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,excSql.toString(),paramList.toArray())){
      for (Iterator<Row> iter = ds.iterator();iter.hasNext();){
        Row row = iter.next(); 
        Long createorgid = row.getLong("fcreateorgid");
        if(null!=createorgid){
          excedOrgIds.add(createorgid);
        }
      }
    } 
    // The found orgs are replaced by the result of getAllSubordinateOrgs over them.
    if(!CollectionUtils.isEmpty(excedOrgIds)){
      List<Long> useorgList = new ArrayList<Long>();
      useorgList.addAll(excedOrgIds);
      List<Long> excSubordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useorgList, true);
      excedOrgIds.clear();
      excedOrgIds.addAll(excSubordinateOrgIds);
    }
    return excedOrgIds;
  }
  
  
  private static void deleteBaseDataUseReg(DynamicObject dataInfo, Long orgId) {
    DBRoute dbRoute = null;

    String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
    dbRoute = DBRoute.of(dbRouteKey);
    String baseDataTableName = dataInfo.getDataEntityType().getAlias();
    //档案数据使用关系表名
    String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
    String deleteSql = "delete from " + bsaeDataUseRegTableName + " where fuseorgid = ? and FDataID = ? ";
    List<Object[]> paramsList = new ArrayList<Object[]>();
    Object[] params = null;
    params = new Object[] {orgId, dataInfo.getPkValue()};
    paramsList.add(params);

    // The required transaction is closed in finally.
    TXHandle h = TX.beginRequired();
    try {
      DB.executeBatch(dbRoute, deleteSql, paramsList);
    } finally {
      h.close();
    }
  }
  
  /**
   * 保存档案-》非业务组织-》排除组织信息
   * 
   * @param entityID
   * @param dataIds
   * @param createOrgID
   * @param orgIds
   */
  @Override
  public void saveBaseDataExc(String entityID, List<Long> dataIds,Long createOrgID, List<Long> orgIds)
  {
      // Inserts an exclusion row for every org × record pair not already excluded, in one batch
      // inside a required transaction. Existing exclusions are read for the target orgs only.
      // Example: orgs {A, B}, records {1, 2}, with A already excluding 1 → inserts (A, 2), (B, 1),
      // (B, 2). Empty inputs return at once.
      if(CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)){
        return;
      }
      Set<Long> useOrgSet = new HashSet<Long>(orgIds);
      BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
      String baseDataTableName = dt.getAlias();
      String bsaeDataExcTableName = baseDataTableName + "Exc";
      String dbRouteKey = dt.getDBRouteKey();
      DBRoute dbRoute = DBRoute.of(dbRouteKey);
      String insertSql = "insert into " + bsaeDataExcTableName + "(fuseorgid, FDataID, FCreateOrgID) values(?, ?, ?)";
      TXHandle h = TX.beginRequired();
      try {
          //组织ID，dataID
          List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size());
          StringBuilder excQuery = new StringBuilder();
          StringBuilder param = new StringBuilder();
          useOrgSet.stream().forEach(useOrgId -> param.append("?,"));
          excQuery.append(" select fdataid,fuseorgid from ");
          excQuery.append(bsaeDataExcTableName);
          excQuery.append("  where fuseorgid in (");
          excQuery.append(param.substring(0, param.length()-1));
          excQuery.append(")");
          Set<Long> savedDataIds = new HashSet<Long>(dataIds.size());
          Set<Long> needSaveDataIds = new HashSet<Long>(dataIds.size());
          Map<Long,List<Long>> allUsereg=new HashMap<Long,List<Long>>(useOrgSet.size());
         
          // Existing rows are grouped by user org into allUsereg; rows with a null record id are
          // skipped.
          try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,excQuery.toString(),useOrgSet.toArray())){
            for (Iterator<Row> iter = ds.iterator();iter.hasNext();){
              Row row = iter.next(); 
              //数据ID
              if(row.getLong("fdataid")==null){
                continue;
              }
              //分配组织ID
              Long useOrgId = row.getLong("fuseorgid");
              List<Long> tempDataIds = allUsereg.get(useOrgId);
              if(null == tempDataIds){
                tempDataIds = new ArrayList<Long>(16);
              }
              Long dataid = row.getLong("fdataid");
              tempDataIds.add(dataid);
              allUsereg.put(useOrgId,tempDataIds);
            }
          }
          for(Long useOrgID:useOrgSet){
            List<Long> tempDataIds = allUsereg.get(useOrgID);
            if(!CollectionUtils.isEmpty(tempDataIds)){
              savedDataIds.addAll(tempDataIds);
            }
            // needSaveDataIds is dataIds minus what this org already has; both sets are cleared
            // before the next org.
            needSaveDataIds.addAll(dataIds);
            needSaveDataIds.removeAll(savedDataIds);
            for(Long dataId : needSaveDataIds){
              Object[] params = {useOrgID, dataId, createOrgID};
              paramsList.add(params);
            }
            savedDataIds.clear();
            needSaveDataIds.clear();
          }
          if (!paramsList.isEmpty()) {
            DB.executeBatch(dbRoute, insertSql, paramsList);
          }
      } catch (Exception e) {
          logger.error(ResManager.loadKDString("批量保存基础数据个性化排除表失败", "AbstractBaseDataService_1", "bos-mservice-bd", new Object[0]), e);
          // Any failure marks the transaction for rollback and is only logged; nothing is thrown
          // to the caller.
          h.markRollback();

        } finally {
          h.close();
        }
  }
  
  /**
   * 保存档案-》非业务组织-》排除组织信息
   * 
   * @param dataInfo
   * @param dataPk
   * @param createOrgID
   * @param orgList
   */
  @Override
  public void saveBaseDataExc(final DynamicObject dataInfo, final Long dataPk, final Long createOrgID, final List<Long> orgList)
  {
    // Does nothing for new-model entities. Otherwise the exclusion is written for dataInfo's own
    // primary key through the list form.
    String entityID = dataInfo.getDataEntityType().getName();
    if(BaseDataCommonService.isNewModel(entityID)){
      return;
    }
    List<Long> dataIds =  new ArrayList<Long>(1);
    dataIds.add((Long) dataInfo.getPkValue());
    saveBaseDataExc(entityID, dataIds, createOrgID, orgList);
  }
  
  /**
   * Target orgs in a view by ctrlType: "1" gives direct children that are control units; "2" every
   * control unit except the source; "3" all direct children; "4" every org except the source.
   * Other types give an empty list. remove on the boxed source id removes that value, not an
   * index.
   */
  @Override
  public List<Long> getAssignDesOrgs(Long srcOrgID, String ctrlType, Long orgViewID){
    List<Long> desOrgs = new ArrayList<Long>();
    QFilter orgViewFilter = null;
    QFilter parentFilter = null;
    QFilter isCUFilter = null;
    QFilter orgFilter = null;
    QFilter[] filters = null;

    switch (ctrlType){
    case "1":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      parentFilter = new QFilter("parent", "=", srcOrgID);
      isCUFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
      filters = new QFilter[] {orgViewFilter, parentFilter, isCUFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    case "2":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      isCUFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
      orgFilter = new QFilter("org", "!=", srcOrgID);
      filters = new QFilter[] {orgViewFilter, isCUFilter, orgFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    case "3":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      parentFilter = new QFilter("parent", "=", srcOrgID);
      filters = new QFilter[] {orgViewFilter, parentFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    case "4":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      orgFilter = new QFilter("org", "!=", srcOrgID);
      filters = new QFilter[] {orgViewFilter, orgFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    }
    desOrgs.remove(srcOrgID);
    return desOrgs;
  }

  private static List<Long> queryDesOrgs(QFilter[] filters)
  {
    List<Long> desOrgs = new ArrayList<Long>();
    String selectFields = "id,org.id";
    DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
    if ((orgs == null) || (orgs.size() == 0)) {
      return desOrgs;
    }
    for (DynamicObject org : orgs) {
      desOrgs.add(Long.valueOf(org.getLong("org.id")));
    }
    return desOrgs;
  }

  public List<Long> getCreateOrgList(String entity,String appid)
  {
    List<Long> createOrgs = new ArrayList<Long>();

    long userId = Long.parseLong(RequestContext.get().getUserId());
    HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entity, "47156aff000000ac");
    if (result == null) {
      return createOrgs;
    }
    List<Long> hasPermOrgs = new ArrayList<Long>();
     DynamicObject ctrlview = getCtrlview(entity);
    if (result.hasAllOrgPerm()){
      if (ctrlview == null) {
        hasPermOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.valueOf(16L), false);
      } else
        hasPermOrgs = OrgUnitServiceHelper.getAllOrgByViewId((Long)ctrlview.getPkValue(), false);
    }
    else
    {
      hasPermOrgs = result.getHasPermOrgs();
    }

    List<Long> bdCtrlOrgs = getBdCtrlOrgs(entity);
    if (bdCtrlOrgs.isEmpty()) {
      return hasPermOrgs;
    }

    for (Long hasPermOrgId : hasPermOrgs) { long hasPermOrg = hasPermOrgId;

      for (Long bdCtrlOrgId : bdCtrlOrgs) { long bdCtrlOrg = bdCtrlOrgId;
        if (hasPermOrg == bdCtrlOrg) {
          createOrgs.add(Long.valueOf(hasPermOrg));
        }
      }
    }

    return createOrgs;
  }

  public List<Long> getCreateOrgList(String entity)
  {
    List<Long> createOrgs = new ArrayList<Long>();

    long userId = Long.parseLong(RequestContext.get().getUserId());

    HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, null, entity, "47156aff000000ac");
    if (result == null) {
      return createOrgs;
    }
    List<Long> hasPermOrgs = new ArrayList<Long>();
    if (result.hasAllOrgPerm())
      hasPermOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.valueOf(16L), false);
    else {
      hasPermOrgs = result.getHasPermOrgs();
    }

    List<Long> bdCtrlOrgs = getBdCtrlOrgs(entity);
    if (bdCtrlOrgs.isEmpty()) {
      return hasPermOrgs;
    }

    for (Long hasPermOrgId : hasPermOrgs) { long hasPermOrg = hasPermOrgId;

      for (Long bdCtrlOrgId : bdCtrlOrgs) { long bdCtrlOrg = bdCtrlOrgId;
        if (hasPermOrg == bdCtrlOrg) {
          createOrgs.add(Long.valueOf(hasPermOrg));
        }
      }
    }

    return createOrgs;
  }

  public List<Long> getBdCtrlOrgs(String entity)
  {
    List<Long> bdCtrlOrgs = new ArrayList<Long>();

    ORM.create();

    String selectPro = "id, entryentity.id, entryentity.createorg";
    Map<Object, DynamicObject> ctrlstrtgyMap = BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", selectPro, new QFilter[] { new QFilter("basedataview.basedata", "=", entity) });
    if ((ctrlstrtgyMap == null) || (ctrlstrtgyMap.size() == 0)) {
      return bdCtrlOrgs;
    }

    for (DynamicObject ctrlstrtgy : ctrlstrtgyMap.values()) { 
      DynamicObjectCollection col = ctrlstrtgy.getDynamicObjectCollection("entryentity");
      for (DynamicObject detail : col) { 
        if (detail.getDynamicObject("createorg") == null) continue;
        long org = (Long)detail.getDynamicObject("createorg").getPkValue();
        bdCtrlOrgs.add(Long.valueOf(org));
      }
    }

    return bdCtrlOrgs;
  }

	/**
	 * 获取当前创建组织下基础资料对应的管控策略
	 *
	 * @param entity    数据实体类型
	 * @param createOrg 基础资料创建组织
	 */
	public String getBdCtrlStrgy(String entity, String createOrg) {
		String bdCtrlStrgy = null;
		// 优先从缓存取
		String key = entity + "_" + createOrg;
		bdCtrlStrgy = String.valueOf((Object) BaseDataCtrlCacheMrg.getLocalCtrlCache().get(key));
		if (!StringUtils.isEmpty(bdCtrlStrgy) && !"null".equals(bdCtrlStrgy)) {
			if("DATA_LOADED".equals(bdCtrlStrgy)) {
				bdCtrlStrgy = "";
			}
			return bdCtrlStrgy;
		}
		String selectPro = "id, entryentity.ctrlstrategy";
		QFilter[] qf = new QFilter[2];
		qf[0] = new QFilter("basedataview.basedata", "=", entity);
		qf[1] = new QFilter("entryentity.createorg", "=",
				StringUtils.isBlank(createOrg) ? 0L : Long.parseLong(createOrg));
		DynamicObjectCollection strgyCol = QueryServiceHelper.query("bd_bdctrlstrtgy", selectPro, qf);
		if (strgyCol != null && strgyCol.size() > 0) {
			bdCtrlStrgy = strgyCol.get(0).getString("entryentity.ctrlstrategy");
			BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
			return bdCtrlStrgy;
		}
		// 查询基础资料默认管控策略
		qf = new QFilter[1];
		qf[0] = new QFilter("basedataid", "=", entity);
		selectPro = "defaultctrlstrategy";
		DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectPro, qf);
		if (defStrgyCol != null && defStrgyCol.size() > 0) {
			bdCtrlStrgy = defStrgyCol.get(0).getString("defaultctrlstrategy");
			BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
			return bdCtrlStrgy;
		}
		bdCtrlStrgy="DATA_LOADED";
		BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
		bdCtrlStrgy = "";
		return bdCtrlStrgy;
	}

	
	/**
	 * 获取基础资料的使用组织功能类型
	 * 
	 * @param entity 数据实体类型
	 */
	public String getUseOrgFunc(String entity) {
		Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entity).getAllFields();
		OrgProp pro = (OrgProp) map.get("useorg");
		if (pro == null) {
			return null;
		}
		return pro.getOrgFunc();
	}

	/**
	 * 获取基础资料对应的管控试图
	 */
	public String getCtrlStgyViewSchema(String entity) {
		String view = null;

		// 过滤条件
		QFilter entityFilter = new QFilter("basedata.number", "=", entity);

		// 获取基础资料对应的管控试图
		DynamicObject obj = QueryServiceHelper.queryOne("bd_basedataview", "ctrlview.id",
				new QFilter[] { entityFilter });
		if (obj != null) {
			view = obj.getString("ctrlview.id");
		}
		return view;
	}

	/**
	 * 根据传入的查重条件判断是否有重复数据
	 * 
	 * @param entityType 查重的实体
	 * @param chectProperties 查重的属性及属性值
	 * @param orgID 查重使用的组织
	 * @param dataID 查重排除的实体id
	 * @return 重复或不重复
	 */
	public Boolean chectDuplicate(String entityType, Map<String, String> chectProperties, Long orgID, Long dataID) {
		QFilter dataIDFilter = getBaseDataFilter(entityType, orgID);
		List<QFilter> filterList = new ArrayList<QFilter>(chectProperties.size());
		filterList.add(dataIDFilter);
		for(Map.Entry<String,String> entry : chectProperties.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			QFilter filter = new QFilter(key, "=", value);
			filterList.add(filter);
		}
		if (dataID != 0L) {
			QFilter dataFilter = new QFilter("id", "!=", dataID);
			filterList.add(dataFilter);
		}
		QFilter[] filters = filterList.toArray(new QFilter[0]);
		boolean isDuplicate = QueryServiceHelper.exists(entityType, filters);
		return isDuplicate;
	}
	
	/**
	 * 查重判断，判断数据库中是否存在相同编码<br>
	 * <br>
	 * 传入实体、使用组织、实体编码列表<br>
	 * 
	 * @param entityType 查重的实体
	 * @param orgID 查重使用的组织
	 * @param numberList 查重的编码集合
	 * @return 重复或不重复
	 */
	public Boolean chectDuplicate(String entityType, Long orgID, List numberList) {
		QFilter dataIDFilter = getBaseDataFilter(entityType, orgID);
		QFilter numberFilter = new QFilter("number", "in", numberList);
		QFilter[] filters = new QFilter[] { dataIDFilter, numberFilter };
		boolean isDuplicate = QueryServiceHelper.exists(entityType, filters);
		return isDuplicate;
	}

	/**
	 * 是否已经分配的跨组织基础资料（包括两种情况：被引用或没被引用）
	 */
	public boolean isAlreadyAssign(String entity, Object pkId, Long useOrgId) {

		return isAssignData(entity, pkId, useOrgId);

	}

	/**
	 * 是否已经被引用的跨组织基础资料
	 */
	public static boolean isAssignData(String number, Object primaryKeyValue, Long useOrgId) {

		if (BaseDataCommonService.isNewModel(number)) {

			return new BaseDataAssignService(number).isAssignData(Long.valueOf(primaryKeyValue.toString()), useOrgId);
		}

		IDataEntityType dataEntityType = ORM.create().getDataEntityType(number);
		String baseDataTableName = dataEntityType.getAlias();
		String dbRouteKey = dataEntityType.getDBRouteKey();

		DBRoute dbRoute = DBRoute.of(dbRouteKey);

		String bsaeDataUseRegTableName = baseDataTableName + "UseReg";

		String countUseRegSql = "select FDataID from " + bsaeDataUseRegTableName
				+ " where FDataID = ? and fuseorgid = ? and fcreateorgid <> ?";
		Object[] params = new Object[] { primaryKeyValue, useOrgId, useOrgId };

		return DB.query(dbRoute, countUseRegSql, params, ResultSet::next);

	}

	/**
	 * 判断用户中性是否存在有效的分配数据
	 */
	public boolean isHasAssignData(String entityNumber, Object dataID) {
		if (BaseDataCommonService.isNewModel(entityNumber)) {

			return new BaseDataAssignService(entityNumber).isHasAssignData(Long.valueOf(dataID.toString()));
		}

		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
		String baseDataTableName = dataEntityType.getAlias();
		String dbRouteKey = dataEntityType.getDBRouteKey();

		DBRoute dbRoute = DBRoute.of(dbRouteKey);

		String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
		try {
			String countUseRegSql = "select FDataID from " + bsaeDataUseRegTableName
					+ " where FDataID = ? and fisassign = '1' and fuseorgid <> fcreateorgid ";
			Object[] params = new Object[] { dataID, };

			return DB.query(dbRoute, countUseRegSql, params, ResultSet::next);

		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}

	/**
	 * 查询基础资料在分配子表中是否已经被引用
	 * 
	 * @param entityNumber 基础资料ID
	 * @param dataIDs      基础资料数据列表
	 * @return 返回已被分配使用的数据ID列表
	 */
	public List<Long> checkHasAssignData(String entityNumber, List<Long> dataIDs) {
		List<Long> result = new ArrayList<>(16);
		if (!StringUtils.isEmpty(entityNumber) && dataIDs != null && dataIDs.size() != 0) {
			String baseDataTableName = ORM.create().getDataEntityType(entityNumber).getAlias();

			String dbRouteKey = ORM.create().getDataEntityType(entityNumber).getDBRouteKey();

			DBRoute dbRoute = DBRoute.of(dbRouteKey);

			String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
			try {
				List<Object> params = new ArrayList<>();
				params.addAll(dataIDs);
				SqlBuilder countUseRegSql = new SqlBuilder();

				countUseRegSql.append(" select FDataID from ");
				countUseRegSql.append(bsaeDataUseRegTableName);
				countUseRegSql.append(" where fisassign = '1' and ");
				countUseRegSql.appendIn("FDataID", params);

				try (TXHandle h = TX.required()) {
					result = DB.query(dbRoute, countUseRegSql, new ResultSetHandler<List<Long>>() {
						@Override
						public List<Long> handle(ResultSet rs) throws SQLException {
							List<Long> result = new ArrayList<>(16);    
							while (rs.next()) {
									result.add(rs.getLong("FDataID"));
							}
							return result;
						}
					});
				}
			} catch (Exception e) {
				logger.error(e);
			}
			return result;
		}
		return result;
	}

	
	/**
	 * 根据编码获取基础资料的指定属性数据
	 * @param entityID 查询的实体
	 * @param orgID 基础资料数据使用的组织
	 * @param number 基础资料数据的编码
	 * @param selectFields 查询字段
	 * @return 返回的基础资料数据
	 */
	@Deprecated
	public DynamicObject getBaseData(String entityID, Long orgID, String number, String selectFields) {
		DynamicObject dataObj = null;
		BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
		QFilter numberFilter = new QFilter(billEntityType.getBillNo(), "=", number);
		QFilter[] filters = null;
		if (orgID == 0L) {
			filters = new QFilter[] {numberFilter};
		} else {
			QFilter baseDataIdsFilter = getBaseDataProFilter(entityID, orgID, "id");
						
			filters = new QFilter[] {baseDataIdsFilter, numberFilter};
		}
		
		
		DynamicObjectCollection doCol = QueryServiceHelper.query(entityID, selectFields, filters);
		if (doCol != null && doCol.size() > 0) {
			dataObj = doCol.get(0);
		}
		return dataObj;
	}

	
	/**
	 * 查询基础资料的指定属性数据，该方法直接通过QueryServiceHelper查询数据库
	 * 如果非特殊情况建议使用queryBaseDataFromCache
	 * @param entityID 查询的实体
	 * @param orgID 基础资料数据使用的组织
	 * @param filter 查询条件（注意查询特殊字段时的条件控制）
	 * @param selectFields 查询字段
	 * @return 返回的基础资料数据
	 */
	public DynamicObjectCollection queryBaseData(String entityID, Long orgID, QFilter filter, String selectFields) {
		QFilter[] filters = null;
		if (orgID == null || orgID == 0L) {
			filters = new QFilter[] {filter};
		} else {
			QFilter baseDataIdsFilter = getBaseDataFilter(entityID, orgID);
			
			
			filters = new QFilter[] {baseDataIdsFilter, filter};
		}
		return QueryServiceHelper.query(entityID, selectFields, filters);
	}

	
	/**
	 * 查询基础资料的指定属性数据，该方法优先使用资料用户缓存
	 * @param entityID 查询的实体
	 * @param orgID 基础资料数据使用的组织
	 * @param filter 查询条件
	 * @param selectFields 查询字段
	 * @return 返回的基础资料数据
	 */
	public Map<Object, DynamicObject> queryBaseDataFromCache(String entityID, Long orgID, QFilter filter, String selectFields) {
		QFilter[] filters = null;
				
		List<Object>  pkIds =null;
		pkIds = getQueryBaseDataFromCachePkIds(entityID, orgID, pkIds);
			
		if (filter != null && (pkIds == null || !pkIds.isEmpty())) {
			filters = new QFilter[] {filter};
			Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityID, "id", filters);
			if (baseDataMap == null || baseDataMap.isEmpty()) {
				return new HashMap<Object, DynamicObject>(0);
			}
			List<Object> customResultList = new ArrayList<>(baseDataMap.size());
			for(Object pk : baseDataMap.keySet()) {
				customResultList.add(pk);
			}
			if (pkIds == null) {
				pkIds = customResultList;
			} else {
				pkIds.retainAll(customResultList); 
			}
		}
		
		if (pkIds == null) {
			filters = null;
		} else {
			if (pkIds.isEmpty()){
				return new HashMap<Object, DynamicObject>(0);
			} else {
				QFilter idFilter = new QFilter("id", "in", pkIds);
				
				
				filters = new QFilter[] {idFilter};
			}
		}
		Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityID, selectFields, filters);
		if (baseDataMap == null) {
			return new HashMap<Object, DynamicObject>(0);
		}
		return baseDataMap;
	}
	
	@SuppressWarnings("unchecked")
	private List<Object> getQueryBaseDataFromCachePkIds(String entityID, Long orgID, List<Object> pkIds){
		// 过滤条件
		if (orgID != null && orgID != 0L) {
			QFilter baseDataIdsFilter = getBaseDataProFilter(entityID, orgID, "id");
			if (baseDataIdsFilter != null) {
				pkIds = new ArrayList<Object>();
				Object filterValue = baseDataIdsFilter.getValue();
				if (filterValue instanceof Collection) {
					pkIds.addAll((Collection<Object>) filterValue);
				} else {
					pkIds.add(filterValue);
				}
			}
		}
		return pkIds;
	}
	
	/**
	 * 获取基础资料控制插件
	 */
	public IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
		IBaseDataCtrlPlugin baseDataCtrlPlugin = null;
		String baseDataCtrlPluginStr = BaseDataCtrlCache.getBaseDataCtrlPlugin(entityType);
		if (!StringUtils.isEmpty(baseDataCtrlPluginStr)) {
			if("DATA_LOADED".equals(baseDataCtrlPluginStr)) {
				return null;
			}
			try {
				baseDataCtrlPlugin = (IBaseDataCtrlPlugin) (Class.forName(baseDataCtrlPluginStr).newInstance());
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				logger.error(e.getMessage(), e);
			}
			return baseDataCtrlPlugin;
		}
		QFilter[] qf = new QFilter[1];
		qf[0] = new QFilter("basedataid", "=", entityType);
		String selectPro = "plugin";
		DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectPro, qf);
		if (defStrgyCol != null && defStrgyCol.size() > 0 && !StringUtils.isEmpty(defStrgyCol.get(0).getString("plugin"))) {
			baseDataCtrlPluginStr = defStrgyCol.get(0).getString("plugin");
			BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
			try {
				baseDataCtrlPlugin = (IBaseDataCtrlPlugin) (Class.forName(baseDataCtrlPluginStr).newInstance());
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				logger.error(e.getMessage(), e);
			}
			return baseDataCtrlPlugin;
		}
		baseDataCtrlPluginStr="DATA_LOADED";
		BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
		return baseDataCtrlPlugin;
	}

	public static DynamicObjectCollection getAccountingSysBaseInfo(Long[] orgIds) {
		//记账体系基础信息
		//id,基础本位币,牌价表,基准核算组织
		String selectFields = "id,basecurrrency,exratetable,baseacctorg";
		QFilter orgqf = new QFilter("baseacctorg", "in", orgIds);
		return QueryServiceHelper.query("bd_accountingsys_base", selectFields, orgqf.toArray(), "id");
	}
	public static DynamicObjectCollection getAccountingSysBizOrg(Long acctSysId,Long[] acctorgs) {
		//获取核算组织相关业务组织
		//返回信息包括,acctsysid,bizorg,bizacctorg,
		String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		QFilter orgqf = new QFilter("bizorgentry.bizacctorg", "in", acctorgs);
		return QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter [] {acctQf,orgqf}, "id");
	}
	public static DynamicObjectCollection getAccountingSysAcctOrg(Long acctSysId,Long[] bizacctorgs) {
		//基于业务核算组织获取对应核算组织
		//返回信息包括,acctsysid,bizorg,bizacctorg,
		String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		QFilter orgqf = new QFilter("bizorgentry.bizorg", "in", bizacctorgs);
		return QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter [] {acctQf,orgqf}, "id");
	}
	public static Map<String,String> getAccountingSysView(Long acctSysId){
		//获取方案的引用试图
		String selectFields = "id,viewentry.id viewid";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter [] {acctQf}, "id");
		Map<String,String> viewIds = new HashMap<>();
		if(bizColl != null) {
			Set<String> viewSet = new HashSet<String>();
			bizColl.forEach(v->{
				viewSet.add(v.getString("viewid"));
			});
			DynamicObjectCollection viewColl = QueryServiceHelper.query("bd_accountingsysviewsch", "id,ismainview", new QFilter("id", "in", viewSet).toArray(), "id");
			if(viewColl != null) {
				viewColl.forEach(v->{
					viewIds.put(v.getString("id"), v.getString("ismainview"));
				});
			}else{
				return viewIds;
			}
		}
		return viewIds;
	}
	
	/**
	 * 获取使用组织对应的核算组织对应的记账本位币
	 * @param accountOrgID 核算组织ID
	 * @return 记账本位币和牌价表
	 */
	public static Map<String,Long> getBaseAccountingInfo(Long accountOrgID) {
		if(accountOrgID == 0){
			return new HashMap<String,Long>(0);
		}
		Map<String,Long> baseAccountingInfo = getBaseAccountingInfo(Collections.singletonList(accountOrgID));
		if(baseAccountingInfo.isEmpty()) {
			List<Long> parentOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", accountOrgID);
			baseAccountingInfo = getBaseAccountingInfo(parentOrgIds);
		}
		return baseAccountingInfo;
	}
	/**
	 * 获取核算组织相关的记账本位币和牌价表——递归友好
	 *利用该方法，可优先查找近的上级[直接上级] 
	 * @param accountingOrgIds 核算组织ID
	 * @return 记账本位币和牌价表
	 */
	private static Map<String,Long> getBaseAccountingInfo(List<Long> accountingOrgIds){
		Map<String,Long> baseAccountingInfo =new HashMap<String,Long>(2);
		if(accountingOrgIds == null || accountingOrgIds.isEmpty()) {
			return baseAccountingInfo;
		}
		String selectFields = "baseacctorg.id,exratetable.id,basecurrrency.id";
		QFilter orgFilter = new QFilter("baseacctorg", "in", accountingOrgIds);
		QFilter[] filters = {orgFilter};
		
		Map<Object, DynamicObject> accountingObjMap = BusinessDataServiceHelper.loadFromCache("bd_accountingsys_base", selectFields, filters);
		if(accountingObjMap == null || accountingObjMap.isEmpty()) {
			return baseAccountingInfo;
		}
		DynamicObject baseAccountingObj = null;
		if(accountingObjMap.size() == 1) {
			baseAccountingObj = accountingObjMap.entrySet().iterator().next().getValue();
		}else {
			Map<Long,DynamicObject> orgAccountingObjMap = new HashMap<Long,DynamicObject>(accountingObjMap.size());
			for(DynamicObject accountingObj : accountingObjMap.values()) {
				orgAccountingObjMap.put(accountingObj.getLong("baseacctorg.id"), accountingObj);
			}
			//优先取更近的上级，如果近级没找到就再往 更上级找，也就是从后往前找
			for(int i = accountingOrgIds.size() -1 ;i >= 0;i--) {
				baseAccountingObj = orgAccountingObjMap.get(accountingOrgIds.get(i));
				if(baseAccountingObj != null ) {
					break;
				}
			}
		}
		if(baseAccountingObj != null) {
			baseAccountingInfo.put("baseCurrencyID", baseAccountingObj.getLong("basecurrrency.id"));
			baseAccountingInfo.put("exchangeRateTableID", baseAccountingObj.getLong("exratetable.id"));
		}
		return baseAccountingInfo;
	}
	
	/**
	 * 获取当前登录组织引用的控制辅助资料的组织权限范围
	 * 
	 * @param orgID 当前登录组织
	 */
	public static QFilter getBdCtrlAssistantDataFilter(Long orgID) {
		QFilter baseDataPropertyFilter = null;
		Set<Long> baseDataPropertySet = new HashSet<Long>();
		if (StringUtils.isBlank(orgID)) {
			return baseDataPropertyFilter;
		}
		try {
			String sql = "select cadt.FCtrlViewID from t_bd_ctrlassistdatatype cadt " +
					" inner join t_org_structure  os on cadt.FCtrlViewID = os.fviewid where forgID =  " +orgID;
			Set<Long> bdCtrlAssistantDataViewSet = DB.query(DBRoute.basedata, sql, null, new ResultSetHandler<Set<Long>>() {
				@Override
				public Set<Long> handle(ResultSet rs) throws SQLException {
					Set<Long> set = new HashSet<Long>(16);
					while (rs.next()) {
						set.add(rs.getLong("FCtrlViewID"));
					}
					return set;
				}
			});

			Set<Long> bdCtrlAssistantData = new HashSet<Long>(16);
			//取当前组织的管控辅助资料可用范围
			for (Long viewid : bdCtrlAssistantDataViewSet) {
				bdCtrlAssistantData.add(orgID);
				getSuperiorOrg(viewid,orgID,bdCtrlAssistantData);//迭代取当前组织管控辅助资料的可用范围
			}
			getBdCtrlassistdatatype(baseDataPropertySet,bdCtrlAssistantData);//获取辅助资料可用范围
			
			baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);//组装过滤条件
		} catch (Exception e) {
			logger.error("获取组织"+orgID+"可用的受控辅助资料范围报错:"+e);
		}
		return baseDataPropertyFilter;
	}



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

		if ((fullTextIndex != null) && (fullTextIndex.toLowerCase().indexOf(propertyNumber.toLowerCase()) >= 0)) {
			isDBFulltextProperty = true;
		}
		return isDBFulltextProperty;
	}

	public Boolean isNoneCustomEntity(String entityNumber) {
		Boolean isNoneCustomEntity = noneCustomEntityList.contains(entityNumber);
		return isNoneCustomEntity;
	}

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
				if (!dataId.equals(masterid)) {
					verifyResult.put(dataId, ResManager.loadKDString("已个性化的数据不允许再个性化。", "BaseDataServiceImpl_4",
							"bos-mservice-bd", new Object[0]));
				} else {
					Long createorg = dynamicObject.getLong("createorg.id");

					if (createorg.equals(orgID)) {
						verifyResult.put(dataId, ResManager.loadKDString("不能个性化自己创建的数据。", "BaseDataServiceImpl_5",
								"bos-mservice-bd", new Object[0]));
					} else if (isNewModel) {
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
				if (newObj.getPkValue() == null || oldObj.getPkValue().equals(newObj.getPkValue())) {
					SaveServiceHelper.save(new DynamicObject[] { newObj });
				}

				String ctrlStrategy = newObj.getString("ctrlstrategy");
				Long newPK = (Long) newObj.getPkValue();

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
				saveBaseDataUseReg(entityID, dataIds, newDataCreateOrg, newDataCreateOrg, useOrgSet, ctrlStrategy,
						false);
				saveBaseDataUseRange(entityID, dataIds, useOrgSet);

				List useOrgs = new ArrayList();
				useOrgs.add(orgID);
				saveBaseDataExc(oldObj, (Long) oldObj.getPkValue(), oldDataCreateOrg, useOrgs);
				deleteBaseDataUseRange(oldObj, useOrgs);

				DynamicObject ctrlview = getCtrlview(oldObj.getDataEntityType().getName());
				if (null == ctrlview) {
					verifyResult.put(newPK, ResManager.loadKDString("基础资料控制视图不能为空。", "BaseDataServiceImpl_7",
							"bos-mservice-bd", new Object[0]));
					return verifyResult;
				}
				List subordinateOrgList = new ArrayList(8);

				subordinateOrgList = getDirectSubordinateOrgList((Long) ctrlview.getPkValue(), orgID);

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
		String key = entityType + orgID;
		BaseDataCtrlCacheMrg.clearCache(type, key);

		BaseDataCtrlCache.clearBaseDataUseRange(entityType, orgID);
	}

	public void managePermChange(String entityNumber, List<Long> ids, Long orgId) {
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityNumber);
		Map<Long, String> bizCheckResultMap = new HashMap(8);
		if (baseDataCtrlPlugin != null) {
			List<Long> checkIds = new ArrayList(8);
			checkIds.addAll(ids);
			bizCheckResultMap = baseDataCtrlPlugin.orgPermChangeCheck(checkIds, org);
		}
		ids.removeAll(bizCheckResultMap.keySet());
		DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType(entityNumber));

		BaseDataServiceHelper.clearCache(load);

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
			sb.append(" ?");
			param[i] = saveData.get(i).getPkValue();
			if (i != saveData.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(")");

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
		for (DynamicObject obj : saveData)
			BaseDataServiceHelper.baseDataOrgChangeHandler(obj);
	}

	public Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> createOrgs) {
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
			bdCtrlStrgy = defStrgyCol.get(0).getString("defaultctrlstrategy");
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
