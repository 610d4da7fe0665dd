package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Base data service that clears the control caches for base data records according to each
 * record's control strategy and create org.
 */
public class BaseDataServiceImpl  extends AbstractBaseDataService implements IBaseDataService {
    
    private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);
    
	/**
	 * Single-record form of the cache clearing in clearCache, looking up use orgs by one fdataid.
	 */
	private void clearCacheWithStrategyType(DynamicObject dataInfo, String ctrlStrategy, String bsaeDataUseRegTableName,
			String entityID, DBRoute dbRoute, Long createOrgID, String type) {
		if ("5".equals(ctrlStrategy)) {// 所有组织可用
			BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
			BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
		} else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {// 指定组织可用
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

	public void clearCache(DynamicObject[] datas) {
		if (datas == null || datas.length == 0) {
			return;
		}
		
        // The whole array is judged by the first record's entity, so every record must belong to
        // the same entity; entityID and the table names below are also taken from datas[0].
        if(BaseDataCommonService.isNewModel(datas[0].getDataEntityType().getName())){
            try {
                kd.bos.bd.service.BaseDataAuditService baseDataAuditService = new kd.bos.bd.service.BaseDataAuditService();
                baseDataAuditService.baseDataUnAuditHandler(datas);
            } catch (Exception e) {
                BaseDataServiceImpl.logger.error("反审核数据生成位图信息失败",e);
                // Any failure is logged with its cause and rethrown as a business exception, so
                // the unaudit does not carry on.
                throw new KDBizException("fail to generate bitmap data on unaudit operation...");
            }
            
            return;
        }
		
		/**
		 * 通过控制策略和创建组织两个维度清除缓存，实现最小化清理缓存
		 */
		Map<String, List<DynamicObject>> dataMap = new HashMap<String, List<DynamicObject>>(8);
		// Records are grouped so that each strategy and create org pair is cleared only once, with
		// keys such as "1_100". A null strategy gives a key like "null_100", which matches no
		// branch below.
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
		// The use-registration table is the entity alias plus "UseReg", so alias "t_bd_x" gives
		// "t_bd_xUseReg".
		final String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
		String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		DynamicObject dataInfo = null;
		Long createOrgID = 0L;
		String ctrlStrategy = null;
		List<Long> useOrgSet = null;
		for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
			// Records in a group share the key's create org, so the first record stands for the
			// whole group.
			dataInfo = entry.getValue().get(0);
			createOrgID = getBaseDataCreateOrgId(dataInfo, createOrgID);
			// A group whose create org is 0 has no cache to clear.
			if (createOrgID == 0L) {
				continue;//如果创建组织为空，则没必要清除缓存
			}
			// The strategy is read back from the part of the key before the first "_".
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
				// One IN query covers every record in the group, and the Set removes duplicate use
				// orgs.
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
					// This return ends the whole method, so groups not yet visited are not
					// cleared.
					return;
				}
				List<Long> useorgList = new ArrayList<Long>();
				useorgList.add(createOrgID);

				List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(),
						useorgList, true);
				Set<Long> clearOrgSet = new HashSet<Long>();
				// The Set removes duplicate org ids before clearing.
				clearOrgSet.addAll(orgList);
				BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
				BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
			} else if ("7".equals(ctrlStrategy)) { // 当前数据创建组织
				// There is no separator, so entity "bd_x" with org 100 gives key "bd_x100". This
				// must match how the cache entries were stored.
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
	 * Loads the default control strategy row for the entity from cache, or null if there is none.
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
	 * Returns true only when a default strategy exists and the entity has a ctrlstrategy property.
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

	public DynamicObject getCtrlview(String entityID) {
		Map<String, DynamicObject> ctrlViews = getCtrlViews(new HashSet<String>(Collections.singleton(entityID)));
		return ctrlViews.get(entityID);
	}

	/**
	 * Only the first strategy entry is read; an empty entry list throws. Strategy "2" uses the
	 * record's createorg and "1" uses the strategy's cu. Either may be a Long or a loaded object,
	 * and any other case yields null.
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
}
