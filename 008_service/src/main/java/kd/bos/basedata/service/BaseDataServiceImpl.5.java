package kd.bos.basedata.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps use-registration and use-range records and the control caches in step with base data whose
 * org or control strategy changes; entities on the new model are either handed to
 * BaseDataCommonService or rejected.
 */
public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {

    private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);

    @Override
    public void baseDataOrgChangeHandler(DynamicObject dataInfo) {
        if (dataInfo == null) {
            return;
        }
        String entityID = dataInfo.getDataEntityType().getName();

        if(BaseDataCommonService.isNewModel(entityID)) {
			// New-model entities are rejected here rather than handled, so callers must switch to
			// the named method for them.
			throw new KDBizException("the model has been upgraded, please call new method <BaseDataCommonService.changeOrgPermOnNewModel()>.");
		}

        String ctrlStrategy = null;
        List<Long> useOrgSet = new ArrayList<Long>();//保存到UserReg表的useOrg列表
        Set<Long> clearOrgSet = new HashSet<Long>();//清除缓存的org的key值的list
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        Long createOrgID = getBaseDataCreateOrgId(dataInfo);

        // The cache key is the entity name followed directly by the org id, e.g. entity abc with
        // create org 100 gives "abc100".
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
        // Status is read only when the status property is stored; otherwise it stays "" and the
        // audited test below fails, so only the create org is registered.
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = dataInfo.getString(billStatusKey);
        }
        // 无状态字段或已审核的数据，且控制策略不是7时，补充下级组织
        if ((StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status))
                && !"7".equals(ctrlStrategy)) {
            if ("1".equals(ctrlStrategy) ||
                    "2".equals(ctrlStrategy) ||
                    "3".equals(ctrlStrategy) ||
                    "4".equals(ctrlStrategy)) {
                // Returning here skips the use-reg save and filter clear below, although the
                // create org's caches were already cleared above.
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
                // Failures here are logged and swallowed, so the create org is still registered
                // below.
                try {

                    DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                    if (null == ctrlview) {
                        return;
                    }
                    List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
                    useorgList.add(createOrgID);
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

            // Reached with at least the create org in the list; the use reg is written first, then
            // the use range, then the filter cache of every affected org is cleared.
            List<Long> dataIds = new ArrayList<Long>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, createOrgID, createOrgID, useOrgSet, ctrlStrategy, false);
            saveBaseDataUseRange(entityID, dataIds, useOrgSet);

            //修改了组织，原始的权限组织也应该被清掉
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        }

    }

    /**
     * Acts only for strategy "6"; a null subordinate list fails inside the try and is only logged.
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
        if (dataInfo == null) {
            return;
        }
        // A null argument does nothing; otherwise the single item goes through the batch overload.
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
        // A null argument does nothing; otherwise the single item goes through the batch overload.
        if (null != dataInfo) {
            baseDataAuditHandler(new DynamicObject[]{dataInfo});
        }
    }

    /**
     * Strategy "5" clears every cache entry under the entity prefix; strategy "6" clears filter
     * and use range for the subtree under the data's "createorg" field; the use reg is then saved
     * with adminOrgID.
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

        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // The whole list is treated as one entity type, taken from the first item.
        BillEntityType billEntityType = (BillEntityType) dataList.get(0).getDataEntityType();
        String entityID = billEntityType.getName();
        if(BaseDataCommonService.isNewModel(entityID)) {
        	try {
        		 //收集主键列表
                List<Long> dataIds = new ArrayList<>(dataList.size());
                dataList.forEach(data1 -> dataIds.add((Long) data1.getPkValue()));
                // On the new model the first item's strategy is applied to every id; errors are
                // logged and swallowed, and the old-model path is never run.
                String newBdCtrl = dataList.get(0).getString("ctrlstrategy");
                new BaseDataCommonService().changeStrategyOnNewModel(entityID, newBdCtrl, dataIds);
        	}catch(Exception e) {
        		logger.error("BaseDataServiceImpl，控制策略变更时发生异常",e);
        	}
			return ;
		}
        // A missing control view stops the batch before any item is processed.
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
            // Items are grouped by strategy and create org, e.g. strategy "1" with org 100 gives
            // "1_100", so each group shares one strategy and one org.
            String key = ctrlStrategy + "_" + createOrgID;
            //先按照创建组织与控制策略分组
            List<DynamicObject> dataSet = dataMap.computeIfAbsent(key, k -> new ArrayList<>());
            dataSet.add(data);

        }

        List<Long> useOrgSet = new ArrayList<Long>();

        List<Long> useRangeOrgList = new ArrayList<Long>();
        Set<Long> clearOrgSet = new HashSet<Long>();//清除缓存的org的key值的list
        List<Long> dataIds = new ArrayList<Long>(1);
        List<Long> cuAssignDataIds = new ArrayList<Long>(1);
        List<Long> cuShareDataIds = new ArrayList<Long>(1);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
            // The first item stands for its group because the key fixes both strategy and create
            // org.
            DynamicObject data = entry.getValue().get(0);
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgID = getBaseDataCreateOrgId(data);
            // Both org lookups run once per group, not once per item.
            List<Long> subordinateOrgList = getDirectSubordinateOrgList((Long) ctrlview.getPkValue(), createOrgID);
            List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
            useorgList.add(createOrgID);
            List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);

            for (DynamicObject dataInfo : entry.getValue()) {
                // Every item's id is collected whatever its status, so all items get the create
                // org registered; only audited or status-less items get subordinates or sharing.
                dataIds.add((Long) dataInfo.getPkValue());
                // Reset per item so a previous item's status does not carry over.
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
                        // Clears every cache entry under the entity prefix, once for each
                        // qualifying item.
                        BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
                    } else if ("6".equals(ctrlStrategy)) {
                        cuShareDataIds.add((Long) dataInfo.getPkValue());
                    }
                }

            }
            // The create org is saved first and the lists are emptied so the subordinate pass
            // below starts from nothing.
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
            // Only direct subordinates are added here, since the create org was registered above.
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
            // Strategy "6" items get a use range and filter clear over the whole subtree but no
            // use-reg rows.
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
            // The lists are shared across groups and must be empty before the next group starts.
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
                    // Returning here skips saving even the create org.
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
                    // Returning here skips saving even the create org.
                    DynamicObject ctrlview = getCtrlview(entityID);// 获取控制视图模型
                    if (null == ctrlview) {
                        return;
                    }
                    List<Long> useorgList = new ArrayList<Long>();//对于全局基础资料，需要将所有组织的缓存都删掉
                    useorgList.add(createOrgID);
                    List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);

                    // A null list fails here and is only logged; the create org is still saved
                    // below. For strategy "6" the use reg keeps only the create org while the use
                    // range takes the whole subtree.
                    clearOrgSet.addAll(orgList);
                    useRangeOrgList.addAll(orgList);

                } catch (Exception e) {
                    logger.error("BaseDataServiceHelper.baseDataCtrlChangeHandler" + e.getMessage());
                }
            }

        }
        // Written in order: use reg, then use range, then the filter cache clear for the collected
        // orgs.
        if (useOrgSet != null && useOrgSet.size() > 0) {
            List<Long> dataIds = new ArrayList<Long>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, createOrgID, createOrgID, useOrgSet, ctrlStrategy, false);
            saveBaseDataUseRange(entityID, dataIds, useRangeOrgList);
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);

        }
    }

    /**
     * Same role as the overload above with parameters in another order; here the strategy "6"
     * subtree is rooted at adminOrgID and the use range is cleared before the filter.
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


    @Override
    public void clearCache(DynamicObject dataInfo) {

        String ctrlStrategy = null;
        try {
            // The data is reloaded so the stored strategy is used rather than the passed object's;
            // a null argument or any load failure returns without clearing.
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
        	// New-model entities are cleared through the array overload using the reloaded data.
        	clearCache(new DynamicObject[] {dataInfo});
			return ;
		}
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        // The use-reg table name is the entity alias plus "UseReg", e.g. alias t_abc gives
        // t_abcUseReg.
        String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();

        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        Long createOrgID = (long) 0;
        createOrgID = getBaseDataCreateOrgId(dataInfo, createOrgID);
        // A result of 0 stops before any cache is cleared.
        if (createOrgID == 0) {
            return;
        }

        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        clearCacheWithStrategyType(dataInfo, ctrlStrategy, bsaeDataUseRegTableName, entityID, dbRoute, createOrgID,
                type);
    }
}
