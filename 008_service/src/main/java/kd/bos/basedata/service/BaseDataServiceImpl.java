package kd.bos.basedata.service;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.basedata.query.BasedataGroupManager;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.org.OrgServiceHelper;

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

	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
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

	private static final String QUERY_PERM = "47150e89000000ac";
	
	//不支持自定义核算体系的表
	private static final List<String> noneCustomEntityList = new ArrayList<String>(15);

	static {
		noneCustomEntityList.add("bd_material");
		noneCustomEntityList.add("bd_materialpurchaseinfo");
		noneCustomEntityList.add("bd_materialinventoryinfo");
		noneCustomEntityList.add("bd_materialsalinfo");
		noneCustomEntityList.add("mpdm_materialplan");
		noneCustomEntityList.add("bd_materialmftinfo");
		noneCustomEntityList.add("ap_payproperty");
		noneCustomEntityList.add("ar_payproperty");
	}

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
	 * Looks for a direct rate from source to target first. If there is none, it swaps the
	 * currencies and reads the indirect rate stored for target to source. Returns null if neither
	 * exists.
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
	 * Returns null when no enabled row matches or convertMode is neither "1" nor "2". Sorting by
	 * effectdate descending with top 1 picks the most recent rate on or before date. A null date
	 * means no date limit, so the latest rate is used.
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
	
	public DynamicObject getWorkCalendar(Long orgId) {

		DynamicObject workCalendar = null;
		
		ORM orm = ORM.create();
		
		// 创建组织
		QFilter orgIdFilter = new QFilter(CREATEORG, "=", orgId);

		// Sorting entries by workdate ascending with top 1 means one calendar object is returned
		// for the org.
		String selectFields = "*, dateentry.*";
		String orderBys = "dateentry.workdate asc";
		int top = 1;
		QFilter[] filters = {orgIdFilter};
		List<DynamicObject> list = orm.query(ENTITYID_WORKCALENDAR, selectFields, filters, orderBys, top);
		if (null != list && list.size() > 0) {
			workCalendar = list.get(0);
		} else {
			// The search moves up only when the org has exactly one superior; with none or
			// several, null is returned. Each step up is a new query and a recursive call.
			List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(orgId);
			// 组织单元树多继承情况下需要人工拓展实现
			if(null != superiorOrgs && superiorOrgs.size() == 1) {
				return getWorkCalendar(superiorOrgs.get(0));
			}
		}

		return workCalendar;
	}

	public DynamicObject getWorkCalendar(Long orgId, Date startDate, Date endDate) {

		DynamicObject workCalendar = null;

		// 只精确到天
		startDate = (Date)startDate.clone();
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		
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
		// Returns only the first calendar that has at least one entry dated within the range,
		// inclusive at both ends; otherwise null.
		int top = 1;
		QFilter[] filters = {orgIdFilter, startDateFilter, endDateFilter};
		List<DynamicObject> list = orm.query(ENTITYID_WORKCALENDAR, selectFields, filters, orderBys, top);
		if (null != list && list.size() > 0) {
			workCalendar = list.get(0);
		}

		return workCalendar;
	}
	
	/**
	 * The cache key is entityType + "_" + operationKey, so "bd_x" with "save" gives "bd_x_save".
	 */
	public String getVerifyOrgPropertyName(String entityType, String operationKey) {

		String orgPropertyName = "";
		
		String key = entityType + "_" + operationKey;
		
		// 先从缓存中取
		orgPropertyName = BaseDataCtrlCache.getVerifyOrgProperty(key);
		// An empty or null cached value counts as not cached, so an empty result stored below
		// makes the queries run again on the next call.
		if (!StringUtils.isEmpty(orgPropertyName)) {
			// "DATA_LOADED" marks a lookup that already found no org property, so null is returned
			// without querying again.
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
				DynamicObject parent = (DynamicObject)result.get(0).get("parentid");
				if (null == parent) {
					// An entity with no parent in the metadata ends the search; the marker is
					// cached so later calls skip both queries.
					orgPropertyName = "DATA_LOADED";
					BaseDataCtrlCache.updateVerifyOrgPropertyCache(key, orgPropertyName);
					return null;
				}
				// With no row of its own, the entity takes its parent's org property, and this
				// recursive call also caches the value under the parent's key.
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

	public QFilter getBaseDataCreaterOrgFilter(String entityID, Long orgID) {
	
		QFilter baseDataCreaterOrgFilter = getBaseDataProFilter(entityID, orgID, "createorg");
		
		return baseDataCreaterOrgFilter;
	}
	
	public QFilter getBaseDataIdInFilter(String entityID, Long orgID) {
		
		QFilter baseDataIdsFilter = null;
		
		String key = entityID + orgID;
		
		String baseDataIdsFilterCache = BaseDataCtrlCache.getBaseDataFilter(key);
		// Three cache states: not loaded (compute and store), loaded with no data (return null
		// without querying), and loaded with a serialized filter (rebuild it).
		if (BaseDataCtrlCacheMrg.isLoaded(baseDataIdsFilterCache)) {
			if (BaseDataCtrlCacheMrg.isData(baseDataIdsFilterCache)) {
				try{
					baseDataIdsFilter = QFilter.fromSerializedString(baseDataIdsFilterCache);
				}catch(Exception e){
					// An entry that cannot be deserialized is dropped, and the call starts again
					// so the filter is rebuilt from the database.
					BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), key);
					return this.getBaseDataIdInFilter(entityID, orgID);
				}
			}
		} else {
			baseDataIdsFilter = getBaseDataProFilter(entityID, orgID, "id");
			// 更新缓存
			if (null == baseDataIdsFilter) {
				baseDataIdsFilterCache = null;
			} else {
				baseDataIdsFilterCache = baseDataIdsFilter.toSerializedString();
			}
			// A null filter is stored as null, so the next call can take the loaded-without-data
			// path.
			BaseDataCtrlCache.updateBaseDataFilter(key, baseDataIdsFilterCache);
		}
		
		return baseDataIdsFilter;
	}
	
	/**
	 * Returns null when the entity is not under base-data control; otherwise the filter is "global
	 * share" OR "id listed in the use-range table for orgID", reduced to whichever side has rows.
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

		BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
		String billStatusKey = dt.getBillStatus();
		// Globally shared rows only count once their bill status is C, and only when the status
		// field is stored in the database.
		if(StringUtils.isNotBlank(billStatusKey)
				&& !((BillEntityType)dt).getProperty(billStatusKey).isDbIgnore()){
			QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
			globalShareFilter.and(statusFilter);
		}
		String baseDataTableName = dt.getAlias();
		// The use-range table is the entity's table alias plus "_U"; for an alias "t_bd_x" the
		// query reads "t_bd_x_U".
		String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

		// 是否含有使用范围数据
		boolean hasUseRangeData = checkHasUseRangeData(dt, bsaeDataUseRangeTableName, orgID);
		
		if (!hasUseRangeData) {
			// 先快速判断是否存在非全局共享的数据，如果不存在则不继续刷新使用范围
			boolean isHasNonGlobalShareData = checkHasNonGlobalShareData(dt, baseDataTableName);
			
			// The use-range table is refreshed for this org only when some row is not globally
			// shared and the cache has no use-range mark for entityID + orgID. The check is then
			// repeated so the refresh's result decides the filter.
			if (isHasNonGlobalShareData) {
				String key = entityID + orgID;
				boolean hasBaseDataUseRange = BaseDataCtrlCache.hasBaseDataUseRange(key);
				if (!hasBaseDataUseRange) {
					List<Long> orgIDList = new ArrayList<Long>(1);
					orgIDList.add(orgID);
					refreshBaseDataUseRange(entityID, orgIDList);
					hasUseRangeData = checkHasUseRangeData(dt, bsaeDataUseRangeTableName, orgID);
				}
			}
		}
		
		// 是否含有全局共享数据
		boolean isHasGlobalShareData = checkHasGlobalShareData(dt, baseDataTableName);

		StringBuilder useRangeSQL = new StringBuilder();

		useRangeSQL.append(" ( select " + "fdataid" + " from ").append(
				bsaeDataUseRangeTableName).append(" where ").append(FUSEORGID).append(" = ")
				.append(orgID).append(" )");

		QFilter useRangeFilter = QFilter.sqlExpress("id", "in", useRangeSQL.toString());
		// If there is no globally shared data, this "id in" filter is returned even when the
		// use-range check found no rows.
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
		Boolean isHasUseRangeData = Boolean.FALSE;
		// Only whether a row exists matters, so one row is enough and the handler maps it to true.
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

}
