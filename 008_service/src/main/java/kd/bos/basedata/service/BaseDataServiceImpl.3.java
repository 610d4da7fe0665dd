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
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {
    
    @Override
	public DynamicObjectCollection getAllUseOrg(String entityType){
		
		long userId=Long.parseLong(RequestContext.get().getUserId());
		//获取当前表单的appId
		String appid=getAppId(entityType);
		HasPermOrgResult result=PermissionServiceHelper.getAllPermOrgs(userId,appid,entityType,"47150e89000000ac");
		
		// A null permission result yields an empty collection, not an exception.
		if(result ==null){
			return new DynamicObjectCollection();
		}
		
		//根据基础资料登记属性获取 业务是否 启用 启用到业务项目
		String useOrgFunc = getUseOrgFunc(entityType);

		QFilter[] filters=null;
		QFilter idsFilter=new QFilter("org","in",result.getHasPermOrgs());
		List<QFilter> filterList = new ArrayList<>();
		
		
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
		// Without a configured control view, view "16" is used.
		if(null == ctrlview){
			view="16";
		}else{
			view=ctrlview.getString("id");
		}
			
		QFilter f2=new QFilter("view.id","=",view);
		
		QFilter[] qfilters=null;
		// With all-org permission the structure query is limited only by the view. Otherwise it is
		// also limited to the permitted orgs.
		if(result.hasAllOrgPerm()){
			qfilters=new QFilter[]{f2};
		}
		else{
			qfilters=new QFilter[]{f2,idsFilter};
		}
		
		DynamicObject[] viewOrgs=BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
		
		// An empty result here also yields an empty collection.
		if(null == viewOrgs){
			return new DynamicObjectCollection();
		}
		
		for (DynamicObject viewOrg : viewOrgs) {
			if(viewOrg.getDynamicObject("org") != null){
				viewOrgIds.add((Long)viewOrg.getDynamicObject("org").getPkValue());
			}
		}
		
		// The permission filter was only needed for the structure query. The final org query is
		// limited to the org ids found in that view.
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
		// Rows are sorted by id.
		DynamicObjectCollection col=QueryServiceHelper.query("bos_org", "id,name",filters,"id");
		return col;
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
		String dataBaseFieldName = "FDataID";
		
		return dataBaseFieldName;
	}
	
	protected String getUsingOrgFieldName(){
		String usingOrgFieldName = "fuseorgid";
		
		return usingOrgFieldName;
	}
	
	protected static String getDataBaseUsingTableName(String entityId){
		String dataBaseUsingTableName = "T_BD_MaterialPurchasUse";
		
		return dataBaseUsingTableName;
	}
	
	
	/**
	 * 自由分配
	 * @param dataIDs   基础资料数据ID集合
	 * @param orgIDs    组织ID集合
	 * @return    Map<dataID,Map<OrgID,Msg>>
	 */
	public Map<Long, Map<Long, String>> batchAssign(final String entityID, List<Long> dataIDs, List<Long> orgIDs){
		// Free assignment passes 0 as the assigning org.
		Long assignOrgID = 0L;
	   return batchAssign(entityID, assignOrgID, dataIDs, orgIDs);
	}
	
	
	public Map<Long, Map<Long, String>> batchAssign(final String entityID, Long assignOrgID, final List<Long> dataIDs, List<Long> orgIDs){
		// Empty input returns an empty result without touching the database.
		if (CollectionUtils.isEmpty(dataIDs)) {
			return new HashMap<Long, Map<Long, String>>(16);
		}
		
		// Entities on the new model are handled entirely by BaseDataAssignService, and nothing
		// below runs for them.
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
			// An empty map from the plugin is passed to convertMapWithErrorMsg, and its content
			// after that call decides whether unAssign runs.
			if(assignCheckResMap.size() == 0){
				this.convertMapWithErrorMsg(dataIDs, orgIDs, assignCheckResMap, baseDataCtrlPlugin);
			}
		}
		
		DynamicObject ctrlview = getCtrlview(entityID);
		// Assignment needs a control view to resolve subordinates, so a missing one stops the call
		// here.
		if(null == ctrlview){
			throw new NullPointerException(ResManager.loadKDString("无法找到", "BaseDataServiceImpl_0", "bos-mservice-bd", new Object[0]) + entityID + ResManager.loadKDString("对应的控制视图", "BaseDataServiceImpl_1", "bos-mservice-bd", new Object[0]));
		}
		Map<Long, List<Long>> subordinateOrgsMap = getDirectSubordinateOrgList((Long)ctrlview.getPkValue(), orgIDs);
		
		//取第一条数据的控制策略
		String ctrlStrategy = col.get(0).getString("ctrlstrategy");
		Set<Long> orgs = new HashSet<>();
		// The three org lists collect entries for every data item in one group and are cleared
		// after the group is saved. Each group is keyed by control strategy and creating org.
		for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
			DynamicObject data = entry.getValue().get(0);
			Long createOrgId = data.getLong("createorg");
			List<Long> tempDataIDs = new ArrayList<Long>(16);
			for (DynamicObject dataInfo : entry.getValue()) {
				Long dataId = (Long) dataInfo.getPkValue();
				tempDataIDs.add(dataId);
				Set<Long> allUseOrgSet = new HashSet<Long>();
				for (Long orgId : orgIDs) {
					allUseOrgSet.add(orgId);
					assignOrgList.add(orgId);
					useOrgList.add(orgId);
					List<Long> subordinateOrgList = subordinateOrgsMap.get(orgId);
					Set<Long> useOrgSet = new HashSet<Long>();
					if (!CollectionUtils.isEmpty(subordinateOrgList)) {
						for (Long useOrgID : subordinateOrgList) {
							// A subordinate is only shared if it is neither the data's creating
							// org nor one of the chosen orgs, because the chosen orgs are recorded
							// as assigned instead.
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
			saveBaseDataUseRange(entityID, tempDataIDs, useOrgList);
			assignOrgList.clear();
			shareOrgList.clear();
			useOrgList.clear();
		}
		//剔除掉业务逻辑不通过的数据
		if(assignCheckResMap != null && assignCheckResMap.size() > 0){
			this.unAssign(entityID,assignCheckResMap,subordinateOrgsMap);
		}
		// Only strategy "1" cleans up duplicated use ranges. The cleanup covers the chosen orgs
		// plus their direct subordinates across all master ids.
		if("1".equals(ctrlStrategy)) {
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
		// This clears the cache for every org touched above, both the chosen orgs and the
		// subordinates added to them.
		BaseDataCtrlCache.clearBaseDataFilter(entityID, orgs);
		
		return assignCheckResMap;
	}
	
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
			// Each rejected org is removed together with its direct subordinates, because those
			// were added to the use range when it was assigned.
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
		// The table names come from the entity alias. For example, alias "T_X" gives "T_XUseReg"
		// and "T_X_U".
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		String bsaeDataUseRangeTableName = baseDataTableName + "_U";
		
		String deleteUseReg = " delete from " + dataBaseUsingTableName + " where fdataid = ? and fuseorgid = ? ";
		String deleteUseRange = " delete from " + bsaeDataUseRangeTableName + " where fdataid = ? and fuseorgid = ? ";
		// Both deletes use the same parameter list in one required transaction scope, so the
		// registration and range tables are cleared for the same pairs.
		try(TXHandle h = TX.beginRequired()){ 
			DB.executeBatch(dbRoute, deleteUseReg, paramsList);
			DB.executeBatch(dbRoute, deleteUseRange, paramsList);
		}
	}
    
	private void handleOrgMoveAssignData(String entityID, List<Long> orgIDs, DynamicObjectCollection datas) {
		// With no orgs there is nothing to check, and an empty IN list would not form valid SQL.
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
    		// The master id may come back as a plain Long or as a referenced object. Any other
    		// type leaves it at 0.
    		if (masterIdObj instanceof Long) {
    			masterid = (Long) masterIdObj;	
    		} else if (masterIdObj instanceof DynamicObject) {
    			masterid = (Long) ((DynamicObject) masterIdObj).getPkValue();
    		}
    		
    		id = (Long) data.getPkValue();
    		masteridSet.add(masterid);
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
		
		// Parameters are bound in SQL order: every org id first, then the master ids, matching the
		// two IN lists.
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
				
				// In this branch the row's org is its own creating org. The exclusion and the
				// range delete target id, the passed-in data for this master, not the row's own
				// dataID.
				if (createOrgID.equals(useOrgID)) {
					Object createOrg = masterIdDataMap.get(masterID.toString()).get("createorg");
					if (createOrg instanceof DynamicObject) {
						createOrgID = (Long) ((DynamicObject) createOrg).getPkValue();
					} else if (createOrg instanceof Long) {
						
					}
					//总部给总部的不可用
					excParams = new Object[] {useOrgID, id, createOrgID, useOrgID, id};
					excparamsList.add(excParams);
		            //从使用范围中删除
			        deleteUseRangeParams = new Object[] {id, useOrgID};
			        deleteUseRangeparamsList.add(deleteUseRangeParams);
				} else {
                    DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityID);
                    // A use org stays in range only while the creating org is still its parent in
                    // the control view. Otherwise it is removed from both UseReg and _U.
                    boolean isSupOrg = OrgUnitServiceHelper.isParentOrg(ctrlview.getString("number"), createOrgID, useOrgID);
					
					if (isSupOrg) {
						//上级组织的使用范围保留
					} else {
						//不再是下级的使用组织，自然要被踢出可用范围
						deleteUseRegParams = new Object[] {dataID, useOrgID};
						deleteUseRegParamsList.add(deleteUseRegParams);
						
						deleteUseRangeParams = new Object[] {dataID, useOrgID};
						deleteUseRangeparamsList.add(deleteUseRangeParams);
					}
				}
			}
		}
		
		String insertExcSql = null;
		DBType dbType = DB.getDBType(dbRoute);

		if (DBType.MySQL.equals(dbType) || DBType.Oracle.equals(dbType))
		{   //如果是MySQL/ORACLE数据库
			insertExcSql = " insert into " + bsaeDataExcTableName + "(fuseorgid, FDataID, FCreateOrgID) " + 
					" (SELECT ?, ?, ? " +
					" FROM DUAL " +
					" WHERE NOT EXISTS (SELECT 1 FROM " + bsaeDataExcTableName +
					" WHERE fuseorgid = ? AND FDataID = ?)) ";
		}else 
		{	//其他数据库
			// This form only inserts when the base table has at least one row, because TOP 1 is
			// selected from it. The MySQL/Oracle form uses DUAL and has no such dependency.
			insertExcSql = " insert into " + bsaeDataExcTableName + "(fuseorgid, FDataID, FCreateOrgID) "+ 
							" (SELECT top 1 ?, ?, ? " +
							" FROM " + baseDataTableName +
							" WHERE NOT EXISTS (SELECT 1 FROM " + bsaeDataExcTableName +
							" WHERE fuseorgid = ? AND FDataID = ?)) ";
		}
		
		String deleteUseRegSql = "delete from " + dataBaseUsingTableName + " where fdataid = ? and fuseorgid = ?";
		String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where fdataid = ? and fuseorgid = ?";
		// The inserts and deletes share one required transaction scope. Empty batches are skipped
		// so no statement runs without parameters.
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
	
}
