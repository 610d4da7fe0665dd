package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Handles the cleanup of base data rows on delete, covering the use-registration,
 * exclusion and use-range tables and the related organisation control cache.
 */
public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {
	private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);

	/**
	 * Deletes the use-registration, use-range and exclusion rows of the given base data and
	 * restores use ranges hidden by personalised copies. The entity, route and table names all
	 * come from the first element, so every element must be of the same entity type. A null or
	 * empty array does nothing. Each stage catches and logs its own exception, so a failed stage
	 * does not stop the later ones.
	 */
	public void baseDataDeleteHandler(DynamicObject[] dataInfos) {
        if (null == dataInfos || 0 == dataInfos.length) {
            return;
        }
        
    	String entity = dataInfos[0].getDataEntityType().getName();
        
        if(BaseDataCommonService.isNewModel(entity)){
        	
        	// The create org of the first record is passed for the whole array.
        	Long createOrgId = (Long) dataInfos[0].getDynamicObject("createorg").getPkValue();
        	new BaseDataCommonService().deleteData(dataInfos, entity, createOrgId);
        	
        	return;
        }
    	
    	String dbRouteKey = dataInfos[0].getDataEntityType().getDBRouteKey();
    	DBRoute dbRoute = DBRoute.of(dbRouteKey);
    	
    	// Related tables share the main table alias as a prefix. For example, alias "t_x" gives
    	// "t_xUseReg", "t_xExc" and "t_x_U".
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
            
            // One parameter row per record, holding its primary key.
            List<Object[]> paramsList =new ArrayList<>(dataInfos.length);
            Object[] params = null;
            
            for (DynamicObject object : dataInfos) {
                params = new Object[]{object.getPkValue()};
                paramsList.add(params);
            }
            
            // Both deletes commit or roll back together.
            try (TXHandle tx = TX.required()) {
            	DB.executeBatch(dbRoute, deleteUseRegSql.toString(),paramsList);
                DB.executeBatch(dbRoute, deleteUseRangeql.toString(),paramsList);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        
        // Only custom entities continue to exclusion cleanup and use-range recovery.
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
			// Each record's key is matched against fmasterid, so this removes registrations of
			// copies derived from it, but not of the record itself (fid <> fmasterid).
			StringBuilder deleteUseRegSql = new StringBuilder();
            deleteUseRegSql.append("DELETE from ").append(bsaeDataUseRegTableName).append(
					" where FDataID in(SELECT fid from ");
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
            
            // Exclusion rows are read once before the loop, and the loop below matches against
            // them.
            List<Long[]> allExcData = getAllExcData(dataInfos, bsaeDataExcTableName, baseDataTableName, dbRoute, entity);
            
            DynamicObject ctrlview=getCtrlview(dataInfos[0].getDataEntityType().getName());
            // This exception is caught by the handler at the end of this block, so a missing
            // control view only logs and skips recovery and the cache clear.
            if(null==ctrlview) {
            	throw new NullPointerException(ResManager.loadKDString("无法找到","BaseDataServiceImpl_0", "bos-mservice-bd", new Object[0])
						+ dataInfos[0].getDataEntityType().getName()+ResManager.loadKDString("对应的控制视图","BaseDataServiceImpl_1", "bos-mservice-bd", new Object[0]));
            }
            // Direct subordinates are looked up only for the first record's create org. Records
            // with other create orgs get a null from the map.
            List<Long> ctreaOrgList=new ArrayList<Long>(dataInfos.length);
            ctreaOrgList.add((Long) dataInfos[0].getDynamicObject("createorg").getPkValue());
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
            	
            	// A record that is its own master is skipped; only personalised copies restore a
            	// range.
            	if(dataInfo.getPkValue().equals(dataPk) ){
            		continue;
            	}
            	DynamicObject createorg = dataInfo.getDynamicObject("createorg");
            	List<Long> orgList = new ArrayList<Long>();
                orgList.add((Long) createorg.getPkValue());
                List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
						(Long) ctrlview.getPkValue(), orgList, true);

            	DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(dataPk, entity);
            	// For control strategies "1" and "6", dataPk is redirected to the copy of the same
            	// master created by the first org in the superior list, when such a copy exists.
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
            				// Collects exclusion rows created by any superior org. Only the first
            				// collected row is acted on below.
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
            			// Every parameter array is {org, data}, matching the FUseOrgID/FDataID and
            			// fuseorgid/fdataid placeholder order in all four statements.
            			params = new Object[]{useOrgId,dataId};
                		deleteParamsList.add(params);
                		// Strategy "6" inserts the range row directly. The other strategies copy
                		// it from the use-registration table, so only pairs that are registered
                		// get restored.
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
            	// Strategy "2" is skipped here and handled after this loop using direct
            	// subordinates only. Strategy "6" only gets inserts and no exclusion delete for
            	// these orgs.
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
            	if("2".equals(masterObj.getString("ctrlstrategy"))) {
                	// A create org missing from the map falls back to an empty list, so only the
                	// create org itself is restored.
                	List<Long> unCuList=unCuListMap.get((Long)createorg.getPkValue());
                	if(null==unCuList){
                		unCuList=new ArrayList<Long>(1);
                	}
                	// This adds to the list held in unCuListMap, so a later record with the same
                	// create org sees the org already in it.
                	unCuList.add((Long) createorg.getPkValue());
                	for (Long orgId : unCuList) {
                		params = new Object[]{orgId,dataPk};
        				boolean ifExsis = ifOrgIdAndPkIdInParamList(orgId,dataPk,recoverParamsList);
        				if(!ifExsis){
        					recoverParamsList.add(params);
        				}
        				params = new Object[]{orgId,dataPk};
        				deleteParamsList.add(params);
        			}
                }
            	// Only the subordinate orgs feed the cache clear. The direct-subordinate orgs used
            	// for strategy "2" are not added here.
            	clearOrgSet.addAll(subordinateOrgList);
            }

			// Range rows are deleted before being re-inserted from the registration table so the
			// insert does not duplicate them. The value-insert list gets no prior delete. The
			// exclusion deletes run last, all in one transaction.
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

            // Reached only if the transaction above completed without an exception.
            String entityID = dataInfos[0].getDynamicObjectType().getName();
			BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        
	}

	/**
	 * Linear scan that reports whether an {org, data} pair is already queued. It is used to keep
	 * the recover lists free of duplicates and costs O(n) per call.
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
	 * Returns {fdataid, fcreateorgid, fuseorgid} exclusion rows for records under strategy "1" or
	 * "6", using the same superior-copy redirection as the main loop. Returns an empty list for
	 * null or empty input, or when no record qualifies.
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
                		// Ids are joined with a trailing comma that is trimmed when the SQL is
                		// built. For example, "101,102," becomes "101,102". The values are Longs
                		// concatenated straight into the statement.
                		dataIds.append(dataPk).append(',');
                		createOrgIds.append((Long) createorg.getPkValue()).append(',');
                	}
            	}
            }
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
				List<Long[]> allExcData = DB.query(dbRoute, getSupExcSql.toString(), null,
						new ResultSetHandler<List<Long[]>>() {
							@Override
							public List<Long[]> handle(ResultSet rs) throws Exception {
								final List<Long[]> list = new ArrayList<>(16);
								while (rs.next()) {
									// getLong yields 0 for a SQL NULL column.
									Long dataId = rs.getLong(1);
									Long createOrgId = rs.getLong(2);
									Long useOrgId = rs.getLong(3);
									list.add(new Long[] { dataId, createOrgId, useOrgId });
								}
								return list;
							}
						});
				return allExcData;
			}
		}
		return new ArrayList<Long[]>(1);
	}
	
	/**
	 * Deletes the exclusion rows of every subordinate org for each record. It then clears both the
	 * filter cache and the use-range cache for those orgs. Errors are only logged.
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
            	// The control view is looked up per record, and a missing one aborts the whole
            	// batch through the catch below.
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
                // Only strategy "1" redirects dataPk to the copy created by the first org returned
                // by getSuperiorOrgs.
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
	 * Single-record form. A null record does nothing, and otherwise it delegates to the array
	 * version.
	 */
	public void baseDataDeleteHandler(DynamicObject dataInfo, Long orgID) {
        if (dataInfo == null) {
            return;
        }
        baseDataDeleteHandler(new DynamicObject[]{dataInfo});
    }

}
