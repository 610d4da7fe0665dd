package kd.bos.basedata.service;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.OrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {
	private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);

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
		// A cache miss comes back as null, which String.valueOf turns into the text "null", so
		// both the empty and "null" cases fall through to the database lookups below.
		bdCtrlStrgy = String.valueOf((Object) BaseDataCtrlCacheMrg.getLocalCtrlCache().get(key));
		if (!StringUtils.isEmpty(bdCtrlStrgy) && !"null".equals(bdCtrlStrgy)) {
			// "DATA_LOADED" marks a key already looked up with no strategy found; callers get ""
			// and no query is repeated.
			if("DATA_LOADED".equals(bdCtrlStrgy)) {
				bdCtrlStrgy = "";
			}
			return bdCtrlStrgy;
		}
		String selectPro = "id, entryentity.ctrlstrategy";
		QFilter[] qf = new QFilter[2];
		qf[0] = new QFilter("basedataview.basedata", "=", entity);
		// A blank creating org is matched as org id 0 rather than skipped, so the per-org lookup
		// still runs.
		qf[1] = new QFilter("entryentity.createorg", "=",
				StringUtils.isBlank(createOrg) ? 0L : Long.parseLong(createOrg));
		// The lookup order is the strategy set for this creating org, then the entity's default
		// strategy, then the "DATA_LOADED" marker. The first hit is cached under entity + "_" +
		// createOrg, e.g. "bd_material_100".
		DynamicObjectCollection strgyCol = QueryServiceHelper.query("bd_bdctrlstrtgy", selectPro, qf);
		if (strgyCol != null && strgyCol.size() > 0) {
			bdCtrlStrgy = ((DynamicObject) strgyCol.get(0)).getString("entryentity.ctrlstrategy");
			BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
			return bdCtrlStrgy;
		}
		// 查询基础资料默认管控策略
		qf = new QFilter[1];
		qf[0] = new QFilter("basedataid", "=", entity);
		selectPro = "defaultctrlstrategy";
		DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectPro, qf);
		if (defStrgyCol != null && defStrgyCol.size() > 0) {
			bdCtrlStrgy = ((DynamicObject) defStrgyCol.get(0)).getString("defaultctrlstrategy");
			BaseDataCtrlCacheMrg.getLocalCtrlCache().put(key, bdCtrlStrgy);
			return bdCtrlStrgy;
		}
		// Caching the marker instead of nothing stops every later call for an unconfigured pair
		// from querying both tables again.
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
			// Entities without a "useorg" field have no use-org function.
			return null;
		}
		return ((OrgProp) pro).getOrgFunc();
	}

	/**
	 * 获取基础资料对应的管控试图
	 */
	public String getCtrlStgyViewSchema(String entity) {
		String view = null;

		// 过滤条件
		QFilter entityFilter = new QFilter("basedata.number", "=", entity);

		// 获取基础资料对应的管控试图
		DynamicObject obj = (DynamicObject) QueryServiceHelper.queryOne("bd_basedataview", "ctrlview.id",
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
		// The org filter comes first so the property matches only count data usable by orgID.
		QFilter dataIDFilter = getBaseDataFilter(entityType, orgID);
		List<QFilter> filterList = new ArrayList<QFilter>(chectProperties.size());
		filterList.add(dataIDFilter);
		for(Map.Entry<String,String> entry : chectProperties.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			QFilter filter = new QFilter(key, "=", value);
			filterList.add(filter);
		}
		// dataID is unboxed here, so it must not be null. 0 means no row is excluded; any other id
		// leaves that row out, so a row being edited does not match itself.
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

		// Entities on the new model are answered by BaseDataAssignService; the rest read the
		// "<table alias>UseReg" table directly.
		if (BaseDataCommonService.isNewModel(number)) {

			return new BaseDataAssignService(number).isAssignData(Long.valueOf(primaryKeyValue.toString()), useOrgId);
		}

		IDataEntityType dataEntityType = ORM.create().getDataEntityType(number);
		String baseDataTableName = dataEntityType.getAlias();
		String dbRouteKey = dataEntityType.getDBRouteKey();

		DBRoute dbRoute = DBRoute.of(dbRouteKey);

		String bsaeDataUseRegTableName = baseDataTableName + "UseReg";

		// A row where the use org differs from the creating org means the data was handed to
		// useOrgId from another org. ResultSet::next yields true as soon as one such row exists.
		String countUseRegSql = "select FDataID from " + bsaeDataUseRegTableName
				+ " where FDataID = ? and fuseorgid = ? and fcreateorgid <> ?";
		Object[] params = new Object[] { primaryKeyValue, useOrgId, useOrgId };

		return (Boolean) DB.query(dbRoute, countUseRegSql, params, ResultSet::next);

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
			// Query errors are logged and reported as "not assigned".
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
		// The result is empty for a blank entity number, a null or empty id list, or a failed
		// query.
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

				// The query runs inside a required transaction scope, so it joins an open
				// transaction if there is one.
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
				// On failure the error is logged and an empty list is returned rather than thrown.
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
		// orgID is unboxed, so it must not be null; 0 searches by number alone across all orgs.
		// Only the first match is returned.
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
		// Null or 0 orgID means no org restriction; only the caller's filter applies.
		if (orgID == null || orgID == 0L) {
			filters = new QFilter[] {filter};
		} else {
			QFilter baseDataIdsFilter = getBaseDataFilter(entityID, orgID);
			
			
			filters = new QFilter[] {baseDataIdsFilter, filter};
		}
		DynamicObjectCollection doCol = QueryServiceHelper.query(entityID, selectFields, filters);
		return doCol;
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
		// pkIds stays null when there is no org restriction. An empty list means the org can use
		// no data.
		pkIds = getQueryBaseDataFromCachePkIds(entityID, orgID, pkIds);
			
		// With a filter, only ids are loaded first and intersected with the org's ids. Example:
		// org ids [1,2,3] and filter ids [2,3,4] leave [2,3]. The filter step is skipped when the
		// org already allows nothing.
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
			// With no org and no filter, filters stays null and the whole entity is loaded from
			// cache.
			filters = null;
		} else {
			if (pkIds.isEmpty()){
				// No usable ids; returning early avoids building an "in" filter over an empty
				// list.
				return new HashMap<Object, DynamicObject>(0);
			} else {
				QFilter idFilter = new QFilter("id", "in", pkIds);
				
				
				filters = new QFilter[] {idFilter};
			}
		}
		// The requested fields are loaded only for the ids that survived, keyed by primary key.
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
			QFilter baseDataIdsFilter = getBaseDataFilter(entityID, orgID);
			if (baseDataIdsFilter != null) {
				pkIds = new ArrayList<Object>();
				Object filterValue = baseDataIdsFilter.getValue();
				// The org filter's value may be a single id or a collection of ids; both become
				// list entries.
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
			// Same marker as the strategy cache: no plugin is configured, so no query is made.
			if("DATA_LOADED".equals(baseDataCtrlPluginStr)) {
				return null;
			}
			try {
				// Only the class name is cached, so a new plugin instance is created on every
				// call. A class that fails to load or instantiate is logged and yields null each
				// time.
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
		if (defStrgyCol != null && defStrgyCol.size() > 0 && !StringUtils.isEmpty(((DynamicObject) defStrgyCol.get(0)).getString("plugin"))) {
			baseDataCtrlPluginStr = ((DynamicObject) defStrgyCol.get(0)).getString("plugin");
			// The class name is cached before instantiation, so a bad class name stays cached.
			BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
			try {
				baseDataCtrlPlugin = (IBaseDataCtrlPlugin) (Class.forName(baseDataCtrlPluginStr).newInstance());
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				logger.error(e.getMessage(), e);
			}
			return baseDataCtrlPlugin;
		}
		// Entities without a plugin row, or with an empty one, get the marker so the lookup is not
		// repeated.
		baseDataCtrlPluginStr="DATA_LOADED";
		BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
		return baseDataCtrlPlugin;
	}

	public static DynamicObjectCollection getAccountingSysBaseInfo(Long[] orgIds) {
		//记账体系基础信息
		//id,基础本位币,牌价表,基准核算组织
		String selectFields = "id,basecurrrency,exratetable,baseacctorg";
		QFilter orgqf = new QFilter("baseacctorg", "in", orgIds);
		DynamicObjectCollection baseColl = QueryServiceHelper.query("bd_accountingsys_base", selectFields, orgqf.toArray(), "id");
		return baseColl;
	}
	public static DynamicObjectCollection getAccountingSysBizOrg(Long acctSysId,Long[] acctorgs) {
		//获取核算组织相关业务组织
		//返回信息包括,acctsysid,bizorg,bizacctorg,
		String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		QFilter orgqf = new QFilter("bizorgentry.bizacctorg", "in", acctorgs);
		DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter [] {acctQf,orgqf}, "id");
		return bizColl;
	}
	public static DynamicObjectCollection getAccountingSysAcctOrg(Long acctSysId,Long[] bizacctorgs) {
		//基于业务核算组织获取对应核算组织
		//返回信息包括,acctsysid,bizorg,bizacctorg,
		String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		QFilter orgqf = new QFilter("bizorgentry.bizorg", "in", bizacctorgs);
		DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter [] {acctQf,orgqf}, "id");
		return bizColl;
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
					// Maps each view id to its ismainview value.
					String s = viewIds.put(v.getString("id"), v.getString("ismainview"));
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
		// accountOrgID is unboxed here and must not be null; 0 yields an empty map.
		if(accountOrgID == 0){
			return new HashMap<String,Long>(0);
		}
		Map<String,Long> baseAccountingInfo = getBaseAccountingInfo(Collections.singletonList(accountOrgID));
		// When the org has no accounting-system base row, its superior orgs in view "10" are
		// searched, and the nearest one with a row wins.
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
		// A single match is taken as-is without checking its position in the list.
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
		// The map holds both keys or neither.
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
		// A null orgID returns a null filter, not an empty one. So does any exception thrown
		// before the filter is built.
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
				// orgID is added once per control view found; the set keeps a single copy. With no
				// control views the set stays empty.
				bdCtrlAssistantData.add(orgID);
				getSuperiorOrg(viewid,orgID,bdCtrlAssistantData);//迭代取当前组织管控辅助资料的可用范围
			}
			getBdCtrlassistdatatype(baseDataPropertySet,bdCtrlAssistantData);//获取辅助资料可用范围
			
			// The filter can be "id in" an empty set, which matches nothing.
			baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);//组装过滤条件
		} catch (Exception e) {
			logger.error("获取组织"+orgID+"可用的受控辅助资料范围报错:"+e);
		}
		return baseDataPropertyFilter;
	}
}
