package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.util.ArrayList;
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
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {
    private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);

    /**
     * 查询给定视图中、且其节点的父节点在给定的业务单元集合中的所有直接下级业务单元
     * 
     * @param orgViewId
     * @param orgIDs
     * @return Map<Long, List<Long>> KEY为org.id的父节点的ID，VALUE为其子节点的集合
     */
    private Map<Long, List<Long>> getDirectSubordinateOrgList(Long orgViewId, List<Long> orgIDs) {
        // Keyed by parent id. A parent with no enabled, unfrozen, non-control-unit child gets no
        // entry at all.
        Map<Long, List<Long>> subordinateOrgsMap = new HashMap<>(orgIDs.size());
        ORM ormOV = ORM.create();

        List<Long> directSubOrgIds = new ArrayList<>(16);

        QFilter f2 = new QFilter("view.id", "=", orgViewId);
        QFilter f4 = new QFilter("parent.id", "in", orgIDs);
        QFilter f5 = new QFilter("org.enable", "=", true);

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
                // Rows without an org id are skipped.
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
        // Keeps only assigned rows where the use org has its own base-data record with the same
        // master id, because that record's create org equals the use org.
        sql.append(" on t.fmasterid = ur.fmasterid and t.fcreateorgid = ur.fuseorgid ");
        sql.append("where ");

        // An empty org list adds no org filter, so the query covers every use org. When the list
        // is not empty, the trailing "and" joins it to the fisassign condition that follows.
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

        // Only rows marked assigned ('1') that have no row yet in the Exc table for the same use
        // org and data id.
        sql.append(" ur.fisassign = '1' and not exists ");
        sql.append(
            "(select fdataid,fcreateorgid,fuseorgid from ");
        sql.append(bsaeDataExcTableName).append(" exc ");
        sql.append(
            "where exc.fuseorgid = ur.fuseorgid and exc.fdataid = ur.fdataid);");

        List<Object[]> fixHistoryExcList =
            DB.query(dbRoute, sql.toString(), paramList, new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws Exception {
                    List<Object[]> resultList = new ArrayList<>(rs.getFetchSize());
                    while (rs.next()) {
                        Object[] resultObj = new Object[3];
                        // Column order is use org, data id, create org. It must match the insert
                        // column order in fixExcTable, which passes these arrays through
                        // unchanged.
                        resultObj[0] = rs.getLong(1);
                        resultObj[1] = rs.getLong(2);
                        resultObj[2] = rs.getLong(3);
                        resultList.add(resultObj);
                    }
                    return resultList;
                }
            });
        return fixHistoryExcList;
    }

    public void fixExcTable(String entityID, List<Long> orgIDs) {
        // Non-custom entities are left untouched.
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
        String updateSQL =
            String.format(updateMasterIdSql, dataBaseUsingTableName, baseDataTableName);
        try {
            // An exception here does not stop the method; the steps below still run with whatever
            // fmasterid values are in place.
            DB.execute(dbRoute, updateSQL, null);
        } catch (Exception e) {
        }

        // 提取已分配但未记录到失败表的数据
        List<Object[]> fixHistoryExcList = getUnInsertExcHistory(entityID, orgIDs);

        // With nothing found, neither the Exc insert nor the use-range delete runs.
        if (fixHistoryExcList.size() > 0) {
            StringBuilder insertExcSQL = new StringBuilder();
            insertExcSQL.append("insert into ").append(bsaeDataExcTableName);
            insertExcSQL.append("(fuseorgid, fdataid, fcreateorgid) values (?,?,?)");
            DB.executeBatch(dbRoute, insertExcSQL.toString(), fixHistoryExcList);

            StringBuilder deleteUseRangeql = new StringBuilder();
            deleteUseRangeql.append("delete from ").append(bsaeDataUseRangeTableName);
            deleteUseRangeql.append(" where FDataID = ? and fuseorgid = ? ");

            // Each pair is swapped to (dataId, useOrgId) to match "FDataID = ? and fuseorgid = ?".
            List<Object[]> parmList = new ArrayList<>(fixHistoryExcList.size());
            for (Object[] objArr : fixHistoryExcList) {
                Object useOrgId = objArr[0];
                Object dataId = objArr[1];
                parmList.add(new Object[] {dataId, useOrgId});
            }
            // 若存在数据，则删除使用范围表的相关数据
            try (TXHandle h = TX.required()) {
                DB.executeBatch(dbRoute, deleteUseRangeql.toString(), parmList);
            }
        }
    }

    /**
     * 将assignCheckRes的类型转为assignCheckResMap <Long, Map<Long, String>>
     */
    private void convertMapWithErrorMsg(List<Long> dataIDs, List<Long> orgIDs,
        Map<Long, Map<Long, String>> assignCheckResMap, IBaseDataCtrlPlugin baseDataCtrlPlugin) {
        Map<Long, List<Long>> assignCheckRes = baseDataCtrlPlugin.assignCheck(dataIDs, orgIDs);
        if (assignCheckRes.size() > 0) {
            Map<Long, String> tempErrMsgMap = null;
            for (Map.Entry<Long, List<Long>> entry : assignCheckRes.entrySet()) {
                Long key = entry.getKey();
                List<Long> tempOrgs = entry.getValue();
                // Every org that fails the check gets an empty message. An existing entry for the
                // same data id in assignCheckResMap is replaced.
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
        DynamicObjectType userDT = EntityMetadataCache.getDataEntityType("bos_user");
        long userId = Long.parseLong(RequestContext.get().getUserId());
        BusinessDataReader.loadSingle(userId, userDT);

        Date date = new Date();
        Set<Object> idSet = new HashSet<>(16);
        for (DynamicObject obj : objs) {
            idSet.add(obj.getPkValue());
        }

        // Filters by masterid with the given objects' primary keys, so every record sharing one of
        // those masters is disabled. Empty input gives an empty filter set and no save.
        DynamicObject[] load = BusinessDataServiceHelper.load(entityID,
            "disabler,disabledate,enable", new QFilter[] {new QFilter("masterid", "in", idSet)});
        if (null == load || load.length == 0) {
            return;
        }
        for (DynamicObject obj : load) {
            obj.set("enable", 0);
        }

        // Saves with the type of the first loaded record; all records are expected to be of the
        // one entity.
        SaveServiceHelper.save(load[0].getDynamicObjectType(), load);
    }

    public boolean handleEnable(String entityID, DynamicObject[] objs) {
        Set<Object> idSet = new HashSet<>();

        for (DynamicObject obj : objs) {
            Object pkValue = obj.getPkValue();
            Object masterid = obj.get("masterid");
            if (masterid instanceof DynamicObject) {
                masterid = ((DynamicObject)masterid).getPkValue();
            }
            // Ids are compared as text, so a Long and another numeric type with the same digits
            // count as equal. Only objects that are not their own master contribute a master id.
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
            // If any master is disabled, nothing is saved and false is returned.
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
        List<Long> useOrgSet = new ArrayList<>();
        // orgID always comes first. The list is not de-duplicated, so createorgId may repeat
        // orgID.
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
        if (dataInfo == null) {
            return;
        }
        String entityID = dataInfo.getDataEntityType().getName();
        // For the new model, a failure is only logged and the method returns, whereas
        // baseDataAddnewHandler rethrows it.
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
            // Stays 0 when "org" is neither a DynamicObject nor a Long.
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
        if (objs == null || objs.length == 0) {
            return;
        }
        // The entity is taken from the first element; all objects are expected to share it.
        String entityID = objs[0].getDataEntityType().getName();
        // 新模型调用新接口处理
        if (BaseDataCommonService.isNewModel(entityID)) {
            BaseDataCommonService service = new BaseDataCommonService();
            try {
                service.handleNewCtrlData(objs);
            } catch (Exception e) {
                logger.error("新增数据时，生成位图信息失败，数据不可用", e);
                // Rethrown so that the calling save fails instead of leaving data without its
                // bitmap.
                throw new KDBizException(e, new ErrorCode("", "fail to generate bit map."));
            }
            return;
        }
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
            // A null element ends the whole method. Use registrations already saved for earlier
            // elements remain, while use-range saving and cache clearing are skipped.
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
            // Private data (strategy 7) goes only to the private use-range table, not to the
            // shared batch.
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
            // The status is read only when the status key exists and is persisted. A non-persisted
            // key leaves the status blank, so such data never passes the audited check below.
            if (StringUtils.isNotBlank(billStatusKey)
                && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                status = dataInfo.getString(billStatusKey);
            }

            // Subordinate handling runs only for entities without a bill status or for audited (C)
            // data.
            if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {

                // 创建组织的下级组织
                if (!"7".equals(ctrlStrategy)) {
                    if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)
                        || "3".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {// 本组织及其下级组织
                        DynamicObject ctrlview = getCtrlview(entityID);
                        if (null == ctrlview) {
                            // A missing control view ends the method for the whole batch, skipping
                            // the remaining elements and cache clearing.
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

                // Sharing with all orgs makes per-org cache clearing insufficient, so the whole
                // entity prefix is cleared below.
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
                        List<Long> orgList = OrgUnitServiceHelper
                            .getAllSubordinateOrgs(((Long)ctrlview.getPkValue()), useorgList, true);
                        clearOrgSet.addAll(orgList);
                        useOrgIds.addAll(orgList);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }

            // useOrgSet is filled only for audited strategies 1–4; strategy 6 orgs go only to the
            // use range.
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
        // The data ids and use orgs collected from the whole batch are passed once, as two
        // separate sets.
        if (dataIds.size() > 0 && useOrgIds.size() > 0) {
            saveBaseDataUseRange(entityID, new ArrayList<Long>(dataIds),
                new ArrayList<Long>(useOrgIds));
        }
        // 处理私有的数据使用范围表
        if (!privateParams.isEmpty()) {
            savePrivateBaseDataUseRange(entityID, privateParams);
        }
        // Either the prefix-wide clear or the per-org clear runs, never both.
        if (isContainShareCtrl) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
        } else {
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        }
    }

    private void clearBaseDataCtrlCache(Set<Long> clearOrgSet, String entityID, String type,
        boolean isContainShareCtrl) {
        // Shared control clears by prefix for both caches; otherwise both caches are cleared only
        // for the affected orgs.
        if (isContainShareCtrl) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
        } else {
            BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
            BaseDataCtrlCache.clearBaseDataFilter(entityID, clearOrgSet);
        }
    }

    private static void saveUseRegWithoutClearCache(DynamicObject dataInfo, Long createOrgID,
        Long adminOrgID, List<Long> useOrgList, String ctrlStrategy) {
        // The set removes duplicate use orgs, so each gets exactly one delete and one insert.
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

        // Existing rows for each use org and data pair are deleted first so that the insert below
        // cannot duplicate them. Delete and insert each run under their own transaction handle.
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

}
