/*
 * Maintains per-organization bitmaps that record which base-data records each organization may
 * use, and builds query filters from them. Saving or submitting records groups their bit indexes
 * by creating organization and strategy code and writes them through the inherited bitmap save.
 * Deleting records, transferring the managing organization and reworking organizations' bitmaps
 * after they are set as control units all rewrite existing bitmaps under a distributed lock keyed
 * on the entity. Deletion has two steps: prepareDeleteDataInfo fills instance sets, and deleteData
 * then reads them. The read-side filters combine an organization's bitmap with records of strategy
 * code 5, and the indexes of those records are cached per entity, account and organization.
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料动态控制升级版处理类
 */
public class BaseDataCommonService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCommonService.class);

    /**
     * 全局共享数据的bit索引缓存，缓存key：实体、账套id、组织id
     */
    private static final DistributeSessionlessCache GLOBAL_BIT_INDEX_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BASE_DATA_GLOBAL_BIT_INDEX", false);
    /**
     * 自定义主数据的bit索引
     */
    private Set<Integer> customDataBitIndexSet;
    /**
     * 自定义主数据的srcbit索引
     */
    private Set<Integer> customDataSrcBitIndexSet;
    /**
     * 原始主数据的bit索引
     */
    private Set<Integer> originalDataBitIndexSet;
    /**
     * 共享类型数据的bit索引
     */
    private Set<Integer> shareBitIndexSet;
    /**
     * 共享类型且是自定义主数据的srcbit索引
     */
    private Set<Integer> shareDataSrcBitIndexSet;

    /**
     * 是否是新模型
     */
    public static boolean isNewModel(String entity) {
        // Reads the upgrade status from the entity's strategy row through the cache-backed loader.
        // Any exception thrown while loading or reading the row yields false, so a state that
        // cannot be determined is treated as the old model.
        try {
            QFilter[] filters = new QFilter[]{new QFilter("basedataid", QCP.equals, entity)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", "upgradestatus", filters);
            String updateStatus = dynamicObject.getString("upgradestatus");
            //只有升级状态是升级完成时才是新模式
            return "2".equals(updateStatus);
        } catch (Exception e) {
            //出现异常直接false
            LOGGER.info("获取升级状态异常直接抛出，防止不确定是否已经进行升级而进行乱选模式导致最终数据问题", e);
            return false;
        }
    }

    /**
     * 处理数据bit信息并排版
     */
    public void handleNewCtrlData(DynamicObject[] objs) throws Exception {
        // Null or empty input does nothing. Otherwise every element is assumed to belong to the
        // entity of the first element, and that entity's name keys the control view lookup and the
        // bitmap save.
        if (null == objs || objs.length == 0) {
            return;
        }
        String entityId = objs[0].getDataEntityType().getName();

        // rel collects every bit index except those with strategy code 5, keyed by creating
        // organization and regardless of status. The two typed maps only take records that have no
        // status field or are in status C. Example: a code 1 record in status A lands in rel only,
        // the same record in status C lands in rel and assignTypeBdMap, and a code 5 record lands
        // in neither.
        Map<Long, List<Integer>> assignTypeBdMap = new HashMap<>(16);
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        Map<Long, List<Integer>> rel = new HashMap<>(objs.length);
        for (DynamicObject data : objs) {
            Long createOrgId = getBaseDataCreateOrgId(data);
            int bitIndex = data.getInt("bitindex");
            String ctrlStrategy = data.getString("ctrlstrategy");
            if (!"5".equals(ctrlStrategy)) {
                rel.computeIfAbsent(createOrgId, orgId -> new ArrayList<>(10)).add(bitIndex);
            }

            // The cast assumes each record's type is a bill entity type, which the status lookup
            // below needs.
            BillEntityType billEntityType = (BillEntityType) data.getDataEntityType();
            //是否有单据状态
            String billStatusKey = billEntityType.getBillStatus();
            String status = "";
            // The status is only read when the status property is stored in the database. When the
            // key exists but the property is ignored, status stays empty, so such records never
            // reach the typed maps.
            if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                status = data.getString(billStatusKey);
            }
            if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {
                boolean isAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
                boolean isFree = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
                // Codes 1, 2, 3, 4 and 7 go to the assign map and code 6 goes to the share map;
                // code 5 and any other code reach neither map.
                if (isAssign || isFree || "7".equals(ctrlStrategy)) {
                    assignTypeBdMap.computeIfAbsent(createOrgId, orgId -> new ArrayList<>(10)).add(bitIndex);
                } else if ("6".equals(ctrlStrategy)) {
                    shareTypeBdMap.computeIfAbsent(createOrgId, orgId -> new ArrayList<>(10)).add(bitIndex);
                }
            }
        }
        //根据分配类型和共享类型有所区分处理
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // Without a control view the typed maps are dropped and only rel is saved. With one, both
        // handlers receive rel before it is saved, so the save sees any entries they add.
        if (null != ctrlView) {
            Long viewId = (Long) ctrlView.getPkValue();
            handleAssignTypeBaseData(rel, assignTypeBdMap, viewId);
            handleShareTypeBaseData(rel, shareTypeBdMap, viewId);
        }
        saveOrUpdateRelBit(rel, entityId);
    }

    /**
     * 针对提交前置处理，保持逻辑一致
     */
    public void handleSubmitNewCtrlData(DynamicObject[] objs) throws Exception {
        // Delegates unchanged, so submit and save produce the same bitmap changes.
        handleNewCtrlData(objs);
    }

    public void deleteData(DynamicObject[] dataArr, String entity, Long createOrgId) {
        if (null == dataArr || dataArr.length == 0) {
            return;
        }
        // Must run first: it resets and fills the five index sets that the rest of this method
        // reads.
        prepareDeleteDataInfo(dataArr, entity);

        //分配组织(非CU)以及创建组织(CU)
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Without a control view no subordinates are looked up, and only the creating organization
        // is treated as a direct holder.
        Long viewId = null == ctrlView ? null : (Long) ctrlView.getPkValue();
        Set<Long> directSubUnCuOrgIds = null == viewId ? new HashSet<>() : new HashSet<>(getDirectSubUnCuOrgList(viewId, createOrgId));
        directSubUnCuOrgIds.add(createOrgId);

        Set<Long> allOrgIds;
        // Without share-type data or without a control view only the creating org and its direct
        // non-CU children hold the bits; with share data the full subordinate tree (CU and non-CU)
        // is fetched so shared bits can be cleared everywhere.
        if (null == viewId || CollectionUtils.isEmpty(shareBitIndexSet)) {
            allOrgIds = directSubUnCuOrgIds;
        } else {
            //获取下级组织包括CU以及下级非CU为了过滤掉共享
            allOrgIds = new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(createOrgId), true));
        }

        int[] deleteBitArr = covertIntegerList2IntArr(customDataBitIndexSet);
        int[] originalDelIndexArr = covertIntegerList2IntArr(originalDataBitIndexSet);

        int[] addBitIndexArr = covertIntegerList2IntArr(customDataSrcBitIndexSet);

        //共享的数据更新下
        int[] shareDelIndexArr = covertIntegerList2IntArr(shareBitIndexSet);
        int[] shareRestoreIndexArr = covertIntegerList2IntArr(shareDataSrcBitIndexSet);

        // The read, change and write of the bitmaps happen under the entity-keyed lock.
        // saveOrUpdateRelBit, the organization transfer and afterSetCtrlUintHandle take the same
        // lock.
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allOrgIds, entity);
            // deleteBit joins the custom and original indexes. It is applied after the source
            // indexes are added back, so an index that appears in both sets ends up cleared.
            RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(deleteBitArr);
            deleteBit.add(originalDelIndexArr);

            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                RoaringBitmap bit = entry.getValue().getBit();
                // Shared indexes are cleared and shared source indexes restored in every fetched
                // organization, CU or not. Example: a code 6 record with index 12 and srcindex 4
                // removes 12 and sets 4 across the whole fetched subtree.
                if (!CollectionUtils.isEmpty(shareBitIndexSet)) {
                    bit.andNot(RoaringBitmap.bitmapOf(shareDelIndexArr));
                }
                if (!CollectionUtils.isEmpty(shareDataSrcBitIndexSet)) {
                    bit.add(shareRestoreIndexArr);
                }
                // Only the creating organization and its direct non-CU children get custom source
                // indexes restored and deleted indexes cleared. Example: a custom record with
                // index 12 and srcindex 4 makes such an organization gain 4 and lose 12.
                if (directSubUnCuOrgIds.contains(entry.getKey())) {
                    //把原始数据的添加回去
                    bit.add(addBitIndexArr);
                    bit.andNot(deleteBit);
                }
                // Converts containers to run-length form where that is smaller, before the bitmaps
                // are written back.
                bit.runOptimize();
            }
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
        } catch (Exception e) {
            LOGGER.error("删除数据异常", e);
            String msg = ResManager.loadKDString("删除数据异常。", "BaseDataCommonService_0", "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 排版更新
     */
    @Override
    public void saveOrUpdateRelBit(Map<Long, List<Integer>> rel, String entityId) throws Exception {
        // Wraps the inherited save in the entity-keyed lock, so it does not interleave with the
        // deletes and transfers in this class that take the same lock.
        String lockKey = getBaseDataUnifiedLockKey(entityId);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            super.saveOrUpdateRelBit(rel, entityId);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 通用删除接口，从组织的位图中移除bit索引，参数为 组织id:bit索引集合
     */
    public void deleteBitFromOrgUseRel(String entityId, Map<Long, List<Integer>> rel) throws Exception {
        String lockKey = getBaseDataUnifiedLockKey(entityId);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // Only organizations present in the returned map are touched, and entries with a null
            // holder or null bitmap are skipped rather than created. Example: rel {100: [3, 5]}
            // clears bits 3 and 5 from organization 100's bitmap.
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entityId);
            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                BaseDataUseRelBit useRelBit = entry.getValue();
                if (null == useRelBit) {
                    continue;
                }
                RoaringBitmap bit = useRelBit.getBit();
                if (null == bit) {
                    continue;
                }
                List<Integer> bitIndexes = rel.get(entry.getKey());
                int[] indexArr = covertIntegerList2IntArr(bitIndexes);
                RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(indexArr);
                bit.andNot(deleteBit);
            }
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entityId);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Resets the five sets and sorts each record by strategy code and by whether its id equals its
     * master id. Code 6 goes to the share set, and its srcindex is also recorded when the ids
     * differ. Otherwise, non-custom entities and records whose id equals the master id go to the
     * original set. Remaining records put bitindex in the custom set and srcindex in the custom
     * source set. Example: id 9, master 5, code 1, bitindex 12 and srcindex 4 in a custom entity
     * give custom {12} and source {4}.
     */
    private void prepareDeleteDataInfo(DynamicObject[] dataArr, String entity) {
        //自定义主数据的bit索引，由于合并后被删除的bit索引需要从分配的组织中移除，与原始主数据的bit索引需要区分开
        customDataBitIndexSet = new HashSet<>(dataArr.length);
        //自定义主数据的srcbit索引
        customDataSrcBitIndexSet = new HashSet<>(dataArr.length);
        //原始主数据的bit索引
        originalDataBitIndexSet = new HashSet<>(dataArr.length);

        shareBitIndexSet = new HashSet<>(dataArr.length);
        shareDataSrcBitIndexSet = new HashSet<>(dataArr.length);
        boolean noneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(entity);
        for (DynamicObject data : dataArr) {
            Long dataId = (Long) data.getPkValue();
            Long masterId = data.getLong("masterid");
            String ctrlStrategy = data.getString("ctrlstrategy");
            Integer index = data.getInt("bitindex");
            Integer customDataSrcBitIndex = data.getInt("srcindex");
            if ("6".equals(ctrlStrategy)) {
                shareBitIndexSet.add(index);
                if (!dataId.equals(masterId)) {
                    shareDataSrcBitIndexSet.add(customDataSrcBitIndex);
                }
            } else if (noneCustomEntity || dataId.equals(masterId)) {
                originalDataBitIndexSet.add(index);
            } else {
                customDataBitIndexSet.add(index);
                customDataSrcBitIndexSet.add(customDataSrcBitIndex);
            }
        }
    }

    /**
     * 新模式下变更管控策略
     */
    public void changeStrategyOnNewModel(String entity, String newStrategy, List<Long> dataIds) {
        // Delegates to a new BaseDataStrategyService; no lock is taken at this level.
        BaseDataStrategyService service = new BaseDataStrategyService();
        service.changeStrategyOnNewModel(entity, newStrategy, dataIds);
    }

    /**
     * 新模式下变更管理权
     */
    public void changeOrgPermOnNewModel(String entity, DynamicObject newOrg, List<Long> dataIds, Long createOrgId) {
        // Only id, strategy, bit index and the two organization fields are loaded, and these same
        // objects are later saved with the new organization.
        DynamicObject[] collection = BusinessDataServiceHelper.load(entity, "id,ctrlstrategy,bitindex,createorg,org", new QFilter[]{new QFilter("id", QCP.in, dataIds)});
        if (null == collection || collection.length == 0) {
            return;
        }
        Long newOrgId = (Long) newOrg.getPkValue();
        // Finding no records, or transferring to the current creating organization, changes
        // nothing.
        if (createOrgId.equals(newOrgId)) {
            return;
        }
        // The strategy of the first record selects the bitmap handling for the whole batch.
        String currentStrategy = collection[0].getString("ctrlstrategy");

        // Indexes are captured in record order while each record's createorg and org fields are
        // switched to the new organization.
        int[] indexArr = new int[collection.length];
        for (int i = 0; i < collection.length; i++) {
            DynamicObject data = collection[i];
            indexArr[i] = data.getInt("bitindex");
            data.set("createorg", newOrg);
            data.set("org", newOrg);
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();

        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        // The bitmap update and the save run in a new transaction; any failure marks rollback
        // before the exception is rethrown. The lock is released after the transaction closes.
        TXHandle tx = TX.requiresNew("base_data_change_org");
        try {
            // Codes 1, 2 and 7 move indexes between direct non-CU subtrees, and code 6 moves them
            // between full subtrees. Any other code only updates the organization fields.
            switch (currentStrategy) {
                case "2":
                case "7":
                case "1":
                    changeOrgPermOnAssignOrPrivateType(entity, newOrgId, createOrgId, viewId, indexArr);
                    break;
                case "6":
                    changeOrgPermOnCuShareType(entity, newOrgId, createOrgId, viewId, indexArr);
                    break;
                default:
            }
            SaveServiceHelper.save(collection);
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error("管理权转让时发生异常", e);
            String msg = ResManager.loadKDString("管理权转让时发生异常。", "BaseDataCommonService_1", "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        } finally {
            try {
                tx.close();
            } finally {
                lock.unlock();
                lock.close();
            }
        }
    }

    /**
     * CU共享类型的数据转让管理权时更新组织位图
     */
    private void changeOrgPermOnCuShareType(String entity, Long newOrgId, Long currentOrgId, Long viewId, int[] indexArr) throws Exception {
        // Works out which subtree organizations lose and which gain the indexes. The delete pass
        // and the add pass share one updates list, and updates are written before inserts.
        List<Long> addBitOrgIds = new ArrayList<>(10);
        List<Long> deleteBitOrgIds = new ArrayList<>(10);
        getNeedUpdateBitOrgIds(newOrgId, currentOrgId, viewId, addBitOrgIds, deleteBitOrgIds);
        List<BaseDataUseRelBit> updates = new ArrayList<>(10);
        if (!deleteBitOrgIds.isEmpty()) {
            deleteBitFromOrgUseRel(entity, indexArr, deleteBitOrgIds, updates);
        }
        List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
        if (!addBitOrgIds.isEmpty()) {
            addNewBitToOrgUseRel(entity, indexArr, updates, inserts, addBitOrgIds);
        }
        BaseDataUseRelUpdateEngine.update(updates, entity);
        BaseDataUseRelUpdateEngine.insert(inserts, entity);
    }

    /**
     * CU组织下的单据分配到另外的CU组织：新增的给新增CU组织与其下级都添加，老CU组织相同的不删除
     */
    private void getNeedUpdateBitOrgIds(Long newOrgId, Long currentOrgId, Long viewId, List<Long> addBitOrgIds, List<Long> deleteBitOrgIds) {
        // Disjoint subtrees: the new subtree gains and the old one loses, e.g. new [10, 11] and
        // current [20, 21]. New inside current: only the difference loses, e.g. new [11, 12] and
        // current [10, 11, 12] deletes from 10. Current inside new: only the difference gains,
        // e.g. current [11] and new [10, 11, 12] adds to 10 and 12. A partial overlap fills
        // neither list, so the bitmaps stay unchanged.
        List<Long> newOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(newOrgId), true);
        List<Long> currentOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(currentOrgId), true);

        Set<Long> orgIds = new HashSet<>(newOrgIds);
        orgIds.retainAll(currentOrgIds);
        if (orgIds.isEmpty()) {
            addBitOrgIds.addAll(newOrgIds);
            deleteBitOrgIds.addAll(currentOrgIds);
        } else if (orgIds.size() == newOrgIds.size()) {
            currentOrgIds.removeIf(newOrgIds::contains);
            deleteBitOrgIds.addAll(currentOrgIds);
        } else if (orgIds.size() == currentOrgIds.size()) {
            newOrgIds.removeIf(currentOrgIds::contains);
            addBitOrgIds.addAll(newOrgIds);
        }
    }

    /**
     * 分配或私有类型结合bos_org_structure将数据添加到对应的非CU组织下
     */
    private void changeOrgPermOnAssignOrPrivateType(String entity, Long newOrgId, Long currentOrgId, Long viewId, int[] indexArr) throws Exception {
        // The current organization and its direct non-CU children lose the indexes, and the new
        // organization and its direct non-CU children gain them. Both passes share one updates
        // list, which is written before the inserts.
        List<Long> deleteBitOrgIds = getDirectSubUnCuOrgList(viewId, currentOrgId);
        deleteBitOrgIds.add(currentOrgId);
        List<BaseDataUseRelBit> updates = new ArrayList<>(10);
        deleteBitFromOrgUseRel(entity, indexArr, deleteBitOrgIds, updates);

        List<Long> addBitOrgIds = getDirectSubUnCuOrgList(viewId, newOrgId);
        addBitOrgIds.add(newOrgId);
        List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
        addNewBitToOrgUseRel(entity, indexArr, updates, inserts, addBitOrgIds);
        BaseDataUseRelUpdateEngine.update(updates, entity);
        BaseDataUseRelUpdateEngine.insert(inserts, entity);
    }

    /**
     * 设置非CU组织为CU组织后，从其位图中移除非CU共享类型数据的bit索引
     */
    public void afterSetCtrlUintHandle(String entity, List<String> orgIds) {
        // Does nothing for an empty id list or for an entity without a control view.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (CollectionUtils.isEmpty(orgIds) || null == ctrlView) {
            return;
        }
        List<Long> selectOrgIds = new ArrayList<>(orgIds.size());
        orgIds.forEach(orgId -> selectOrgIds.add(Long.valueOf(orgId)));
        // Keeps only those given organizations that are non-CU in this view's structure; only
        // their bitmaps are reworked.
        QFilter[] filters = new QFilter[]{new QFilter("view.id", QCP.equals, ctrlView.getPkValue()), new QFilter("isctrlunit", QCP.equals, Boolean.FALSE), new QFilter("org.id", QCP.in, selectOrgIds)};
        List<Long> unCuOrgIds = new ArrayList<>(orgIds.size());
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), "bos_org_structure", "org.id", filters)) {
            for (Row row : ds) {
                unCuOrgIds.add(row.getLong("org.id"));
            }
        }
        if (CollectionUtils.isEmpty(unCuOrgIds)) {
            return;
        }
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // Gathers every index set in those bitmaps, drops the ones whose records have code 6,
            // and clears the rest, so afterwards the bitmaps hold only code 6 indexes. Example:
            // bitmap {3, 8}, where only 8 belongs to a code 6 record, becomes {8}.
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(unCuOrgIds, entity);
            Set<Integer> indexes = new HashSet<>(16);
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                indexes.addAll(Arrays.stream(bit.toArray()).boxed().collect(Collectors.toSet()));
            }
            // Returning inside the try still releases the lock in finally.
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }
            QFilter[] baseDataFilters = new QFilter[]{new QFilter("bitindex", QCP.in, indexes), new QFilter("ctrlstrategy", QCP.equals, "6")};
            try (DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), entity, "bitindex", baseDataFilters)) {
                for (Row row : ds) {
                    indexes.remove(row.getInteger("bitindex"));
                }
            }
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }
            RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                bit.andNot(deleteBit);
            }
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
        } catch (Exception e) {
            LOGGER.error("设置非CU组织为CU组织同步变更位图信息异常", e);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 过滤属性，仅支持id及createorg
     * 其他属性或出现异常时返回null
     */
    public QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        try {
            // The organization's bitmap indexes are extended in place with its global-share
            // indexes before either filter is built.
            List<Integer> bitIndexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(orgId, entity);
            bitIndexes.addAll(getGlobalShareDataIndexes(entity, orgId));
            if ("id".equals(property)) {
                QFilter[] filters = new QFilter[]{new QFilter("bitindex", QCP.in, bitIndexes)};
                // Resolves the indexes to primary keys first, so the returned filter is on id
                // values rather than on bitindex.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, "", -1);
                return new QFilter("id", QCP.in, new HashSet<>(pks));
            } else if ("createorg".equals(property)) {
                BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
                // Reads creating organization ids straight from the entity's table through its
                // alias and database route, and returns them as a filter on entryentity.createorg.
                SqlBuilder builder = new SqlBuilder();
                builder.append(String.format("select fcreateorgid from %s where ", dt.getAlias()));
                builder.appendIn("fbitindex", bitIndexes.toArray());
                Set<Long> orgIds = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, (resultSet) -> {
                    Set<Long> ids = new HashSet<>(16);
                    while (resultSet.next()) {
                        ids.add(resultSet.getLong("fcreateorgid"));
                    }
                    return ids;
                });
                return new QFilter("entryentity.createorg", QCP.in, orgIds);
            } else {
                // Unsupported properties and any exception both give null, which callers have to
                // handle.
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("getBaseDataProFilter异常", e);
            return null;
        }

    }

    private List<Integer> getGlobalShareDataIndexes(String entity, Long orgId) {
        // The key combines entity, current account and organization. A non-empty cached list is
        // parsed back to integers without touching the database.
        String key = String.format("bd_%s_%s_%s", entity, RequestContext.get().getAccountId(), orgId);
        String[] cacheValue = GLOBAL_BIT_INDEX_CACHE.getList(key);
        if (null != cacheValue && cacheValue.length != 0) {
            return Arrays.stream(cacheValue).map(Integer::valueOf).collect(Collectors.toList());
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        String sql;
        // The status column is only selected when the entity has a stored status property.
        if (isIgnoreStatus) {
            sql = String.format("select fbitindex, fcreateorgid from %s where fctrlstrategy = '5';", dt.getAlias());
        } else {
            String statusField = dt.getProperty(billStatusKey).getAlias();
            sql = String.format("select fbitindex, fcreateorgid, %s from %s where fctrlstrategy = '5';", statusField, dt.getAlias());
        }
        List<Integer> result = DB.query(DBRoute.of(dt.getDBRouteKey()), sql, rs -> {
            List<Integer> bitIndexes = new ArrayList<>(10);
            while (rs.next()) {
                int index = rs.getInt("fbitindex");
                // Rows with index 0 are skipped and never returned.
                if (0 == index) {
                    continue;
                }
                // A row is kept when status is not tracked or when this organization created it;
                // rows of other organizations count only in status C. Example: for organization
                // 100, a row created by 200 is dropped in status A and kept in status C.
                if (isIgnoreStatus || orgId.equals(rs.getLong("fcreateorgid"))) {
                    bitIndexes.add(index);
                } else {
                    String statusField1 = dt.getProperty(billStatusKey).getAlias();
                    String status = BillStatus.C.name();
                    if (StringUtils.isNotBlank(statusField1) && status.equals(rs.getString(statusField1))) {
                        bitIndexes.add(index);
                    }
                }
            }
            return bitIndexes;
        });
        // Only non-empty results are cached, with 300 as the expiry argument, so an entity without
        // such rows is queried on every call. Nothing in this class removes the entry, so changes
        // appear here only once it expires.
        if (!CollectionUtils.isEmpty(result)) {
            cacheValue = result.stream().map(String::valueOf).toArray(String[]::new);
            GLOBAL_BIT_INDEX_CACHE.addList(key, cacheValue, 300);
        }
        return result;
    }

    /**
     * 获取组织可用基础资料的过滤条件
     *
     * @param entityId 基础资料标识
     * @param orgId    业务组织标识
     * @return 过滤条件
     */
    public QFilter getBaseDataFilter(String entityId, Long orgId) {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
        String sql = String.format("select top 1 fid from %s where FCTRLSTRATEGY = '5';", dt.getAlias());
        // Only checks whether any code 5 row exists; ResultSet::next yields true on the first row.
        Boolean hasGlobalShareData = DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[0], ResultSet::next);
        int[] indexes = new int[0];
        // A failed bitmap read is logged and treated as an empty index array, so the result then
        // depends on global-share rows alone.
        try {
            indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(orgId, entityId);
        } catch (Exception e) {
            LOGGER.error(String.format("获取组织位图信息失败，组织id为：%s，受控实体为：%s", orgId, entityId), e);
        }

        if (!hasGlobalShareData && indexes.length == 0) {
            //全局共享没有数据，该组织下也没有数据，直接过滤掉
            return new QFilter("bitindex", QCP.in, indexes);
        }

        if (hasGlobalShareData) {
            //存在全局共享基础资料时，1、需要有bit索引直接获取；2、单据且状态为C时，获取创建组织且控制类型为全局共享数据，或其他操作组织且单据状态为C且控制类型为全局共享数据
            QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
            String billStatusKey = dt.getBillStatus();
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            // With a stored status, code 5 rows pass when this organization created them or when
            // they are in status C. Without a stored status, every code 5 row passes.
            if (!isIgnoreStatus) {
                QFilter ownerFilter = new QFilter("createorg", "=", orgId);
                ownerFilter.and(new QFilter("ctrlstrategy", "=", "5"));
                QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
                statusFilter.and(globalShareFilter);
                globalShareFilter = ownerFilter.or(statusFilter);
            }
            // The organization's indexes are OR-ed with the global-share condition, so either
            // source admits a record. Without indexes, the global condition stands alone.
            if (indexes.length > 0) {
                QFilter indexFilter = new QFilter("bitindex", QCP.in, indexes);
                return indexFilter.or(globalShareFilter);
            } else {
                return globalShareFilter;
            }
        } else {
            return new QFilter("bitindex", QCP.in, indexes);
        }
    }

}
