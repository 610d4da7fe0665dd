/*
 * Keeps track of which organizations may use each record of one base-data entity. It stores this
 * as one roaring bitmap per organization, and each bit is a record's bit index. Free assignment
 * (batchAssign) sets bits directly on the requested organizations. Level-by-level assignment
 * (batchAssignAdapter, then batchCuAssignAdapter, initAssignOrgMap and batchCuAssign) walks
 * assignOrgMap downward from the assigning organization, using working maps that prepareAssignData
 * fills before getAbleAssignData and collectBitIndex read them. Cancellation clears bits, and the
 * query methods turn bitmaps back into record or organization sets. Every bitmap write runs under
 * a reentrant distributed lock keyed on the entity.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * The instance fields below are working state for one level-by-level run. They are only ever added
 * to, except assignOrgMap, which is replaced, so reusing one instance carries earlier entries into
 * later runs.
 */
public class BaseDataAssignService extends AbstractBaseDataService {
    private static final Log LOGGER = LogFactory.getLog(BaseDataAssignService.class);
    /**
     * 基础资料FID
     */
    private static final String FIELD_BASE_DATA_ID = "basedataid";
    private static final String FIELD_MASTER_ID = "masterid";

    /**
     * Entity key behind every query, the lock key, both relation-bitmap engines and the table
     * alias lookup. The constructor sets it and setEntity can replace it.
     */
    private String entity;

    /**
     * Column of bd_bddefctrlstrtgy that holds the fully qualified class name of the entity's
     * control plugin.
     */
    private static final String PLUGIN = "plugin";

    /**
     * 逐级分配
     * key 上级组织ID
     * value 该上级组织在控制视图中已启用、未冻结的直接下级控制单元组织ID
     */
    private Map<Long, Set<Long>> assignOrgMap = new HashMap<>(0);

    /**
     * 在一次分配中，和数据分配相关的所有基础资料(dataId-masterId)
     * key dataID,value masterId
     */
    private Map<Long, Long> idToMasterIdMap = new HashMap<>(0);

    /**
     * 基础资料ID与其源数据ID的映射关系
     */
    private Map<Long, Long> idToSourceIdMap = new HashMap<>(0);

    /**
     * 在分配过程中，对应的拥有者orgId以及对应的masterId与ID的映射关系
     */
    private Map<Long, Map<Long, Long>> orgMstIdMap = new HashMap<>(0);

    /**
     * key:  基础数据ID，value：基础数据的索引
     * 所有分配的基础资料以及拥有者在当前组织上的自定义数据
     */
    private Map<Long, Integer> id2BitIndexMap = new HashMap<>(0);

    /**
     * key：基础数据的masterId，value：所有分配的基础资料以及当前已经拥有的自定义数据的BitIndex
     */
    private Map<Long, Set<Integer>> mstId2IndexMap = new HashMap<>(0);

    /**
     * key 基础资料的ID ，value 基础资料的控制策略
     */
    private Map<Long, String> id2StrategyMap = new HashMap<>(0);
    /**
     * 需要更新源数据ID及源数据索引的自定义数据，在保存位图信息后执行更新
     */
    private List<CustomDataBaseInfo> customDataBaseInfos = new ArrayList<>(0);

    /**
     * key 组织ID，value 存在既含有自定义数据，又和自定义数据相对应的源数据时，需要删除的上源数据在关系表中对应的索引
     */
    private Map<Long, Set<Integer>> deleteBitMap = new HashMap<>(0);

    /**
     * 传入模型标识
     *
     * @param entity 模型标识
     */
    public BaseDataAssignService(String entity) {
        // StringUtils.isEmpty catches both null and "", so no later query or lock key is built
        // from a blank entity.
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        this.entity = entity;
    }

    /**
     * 逐级分配，分配组织必须在assignOrgMap中存在直接下级组织
     *
     * @param dataIds     分配的数据的ID
     * @param orgIds      接收分配的组织
     * @param assignOrgId 需要分配的组织ID
     * @return 分配业务型性检查结果
     */
    public Map<Long, Map<Long, String>> batchCuAssign(Set<Long> dataIds, Set<Long> orgIds, Long assignOrgId)
            throws Exception {
        // If the assigning organization has no subordinates recorded, there is nothing to push
        // down, so it returns before any lookup or lock.
        if (!this.assignOrgMap.containsKey(assignOrgId)) {
            return Collections.emptyMap();
        }
        // The control view's primary key scopes the lookup of direct subordinate organizations,
        // both here and in the cancel and query paths.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        if (null == ctrlView) {
            throw new IllegalArgumentException(ResManager.loadKDString("无法找到", "BaseDataAssignService_0",
                    "bos-bd-business", new Object[0])
                    + this.entity + ResManager.loadKDString("对应的控制视图", "BaseDataAssignService_1",
                    "bos-bd-business", new Object[0]));
        }
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        // For each target organization this lists subordinates that must receive the same bits as
        // their parent. collectBitIndex copies every index list and pending deletion onto them.
        Map<Long, List<Long>> unCuSubOrgMap = getDirectSubUnCuOrgMapping((Long) ctrlView.getPkValue(), orgIds);
        String lockKey = getBaseDataUnifiedLockKey(this.entity);
        // cancelAssign and batchAssign use the same entity-wide key, so the read-modify-write of
        // bitmaps below cannot interleave with them.
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // Must come first, because getAbleAssignData and collectBitIndex look up master ids,
            // bit indexes, strategies and owned copies from the maps this fills.
            prepareAssignData(dataIds, orgIds);
            // This snapshot is used only to spot indexes of the same master that a child already
            // holds. The actual write re-reads the bitmaps inside saveOrUpdateRelBit.
            Map<Long, BaseDataUseRelBit> useRelBitMap = getRelBitMapByOrgIds(orgIds, unCuSubOrgMap);
            Map<Long, List<Integer>> assignMap = new HashMap<>(16);
            Set<Long> childOrgIds = this.assignOrgMap.get(assignOrgId);
            // The plugin check runs once per level. Here it covers the assigning organization's
            // direct children; assignEachOrgData repeats it for each deeper level.
            Map<Long, Map<Long, String>> checkResult = getBusinessCheckResult(new ArrayList<>(dataIds), new ArrayList<>(
                    childOrgIds));
            Map<Long, Set<Long>> orgDataMap = getAbleAssignData(checkResult, childOrgIds, dataIds, useRelBitMap);
            // Children with nothing assignable are skipped. The others start the recursive descent
            // through assignOrgMap.
            for (Long childOrgId : childOrgIds) {
                Set<Long> assignDataId = orgDataMap.get(childOrgId);
                if (CollectionUtils.isEmpty(assignDataId)) {
                    continue;
                }
                Map<Long, Map<Long, String>> businessCheckResult
                        = assignEachOrgData(assignDataId, childOrgId, assignMap, unCuSubOrgMap, useRelBitMap);
                assignCheckResMap.putAll(businessCheckResult);
            }
            useRelBitMap.clear();
            // Top-level results are merged last. putAll swaps whole inner maps, so for a record
            // rejected at both levels the top-level organization map replaces the deeper one.
            assignCheckResMap.putAll(checkResult);
            // Bitmaps are saved before the source columns of custom copies are rewritten. If
            // nothing was collected, neither step runs.
            if (!assignMap.isEmpty()) {
                saveOrUpdateRelBit(assignMap);
                updateCustomDataSourceInfo();
            }
        } finally {
            lock.unlock();
            lock.close();
        }
        return assignCheckResMap;
    }

    /**
     * Re-reads each organization's stored bitmap, ORs in the new indexes and then removes that
     * organization's indexes from deleteBitMap. Example: stored {3,7}, new [5] and delete {7}
     * gives {3,5}. An organization without a stored row gets a fresh row holding only the new
     * indexes, and deleteBitMap is not consulted for it.
     */
    private void saveOrUpdateRelBit(Map<Long, List<Integer>> rel) throws Exception {
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(),
                this.entity);
        List<BaseDataUseRelBit> newBitRelList = new ArrayList<>(rel.size());
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            Long orgId = entry.getKey();
            int[] indexArr = covertIntegerList2IntArr(entry.getValue());
            RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
            BaseDataUseRelBit useRelBit = dataUseRelBitMap.get(orgId);
            if (null == useRelBit) {
                // runOptimize switches containers to run-length form where that is smaller, which
                // reduces the stored size.
                newBit.runOptimize();
                BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
                bitRel.setBit(newBit);
                bitRel.setOrgId(orgId);
                newBitRelList.add(bitRel);
                continue;
            }
            RoaringBitmap bit = useRelBit.getBit();
            bit.or(newBit);
            // Indexes land here when getAbleAssignData found the organization holding another
            // record of the same master. Removing them leaves one record per master in the bitmap.
            Set<Integer> deleteIndexes = this.deleteBitMap.get(orgId);
            if (CollectionUtils.isEmpty(deleteIndexes)) {
                continue;
            }
            RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(deleteIndexes));
            bit.andNot(deleteBit);
            bit.runOptimize();
        }
        // Existing rows, including those changed in place through getBit, are updated. Only rows
        // created in this call are inserted.
        BaseDataUseRelUpdateEngine.update(dataUseRelBitMap.values(), this.entity);
        BaseDataUseRelUpdateEngine.insert(newBitRelList, this.entity);
    }

    /**
     * For each custom copy queued by getAbleAssignData, points fsourcedataid and fsourcebitindex
     * at the record the copy now stands in for. Example: copy 501 replacing record 10 with bit
     * index 4 gives update … set fsourcedataid=10, fsourcebitindex=4 where fid=501.
     */
    private void updateCustomDataSourceInfo() {
        if (CollectionUtils.isEmpty(this.customDataBaseInfos)) {
            return;
        }
        IDataEntityType entityType = ORM.create().getDataEntityType(this.entity);
        // The table name is the entity type's alias, and the batch runs on that entity's own DB
        // route.
        String tableName = entityType.getAlias();
        String updateSql = String.format("update %s set fsourcedataid = ?, fsourcebitindex = ? where fid = ?;", tableName);
        List<Object[]> params = new ArrayList<>(this.customDataBaseInfos.size());
        for (CustomDataBaseInfo info : this.customDataBaseInfos) {
            Object[] param = {info.getSourceId(), info.getSourceIndex(), info.getId()};
            params.add(param);
        }
        DB.executeBatch(DBRoute.of(entityType.getDBRouteKey()), updateSql, params);
    }

    /**
     * Fetches the bitmaps of the target organizations together with all their listed subordinates,
     * so one query covers every organization assignment may touch.
     */
    private Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Set<Long> orgIds, Map<Long, List<Long>> unCuSubOrgMap) throws Exception {
        List<Long> allOrgIds = new ArrayList<>(orgIds);
        unCuSubOrgMap.values().forEach(allOrgIds::addAll);
        return BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allOrgIds, this.entity);
    }

    /**
     * Uses two queries. The first maps each requested id to its master and bit index. The second
     * loads every record sharing those masters: originals and copies alike, with strategy and
     * source. orgMstIdMap keeps only records created by a target organization, which tells
     * getAbleAssignData which targets already own a copy. mstId2IndexMap collects every bit index
     * seen under each master.
     */
    private void prepareAssignData(Set<Long> dataIds, Set<Long> orgIds) {
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, "id, masterid, bitindex",
                new QFilter[]{new QFilter("id", "in", dataIds)});
        for (DynamicObject baseData : collection) {
            Long id = baseData.getLong("id");
            this.idToMasterIdMap.put(id, baseData.getLong(FIELD_MASTER_ID));
            this.id2BitIndexMap.put(id, baseData.getInt("bitindex"));
        }
        QFilter[] filters = new QFilter[]{new QFilter(FIELD_MASTER_ID, "in", this.idToMasterIdMap.values())};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.entity,
                "id, masterid, createorg, bitindex, sourcedata, ctrlstrategy", filters);
        for (DynamicObject baseData : dynamicObjects) {
            Long id = baseData.getLong("id");
            int bitIndex = baseData.getInt("bitindex");
            this.id2BitIndexMap.put(id, bitIndex);
            this.idToMasterIdMap.put(id, baseData.getLong(FIELD_MASTER_ID));
            this.idToSourceIdMap.put(id, baseData.getLong("sourcedata"));
            Long masterId = baseData.getLong(FIELD_MASTER_ID);
            Long orgId = baseData.getLong("createorg");
            // Only copies owned by the organizations taking part are relevant. Records of other
            // creators still feed the index, master, source and strategy maps.
            if (orgIds.contains(orgId)) {
                this.orgMstIdMap.computeIfAbsent(orgId, k -> new HashMap<>(16)).put(masterId, id);
            }
            this.mstId2IndexMap.computeIfAbsent(masterId, k -> new HashSet<>(1)).add(bitIndex);
            this.id2StrategyMap.put(id, baseData.getString("ctrlstrategy"));
        }
    }

    /**
     * Decides, for each record and child pair, what the child receives. Pairs rejected by the
     * plugin are dropped. If the child owns a record of the same master, the child's own record is
     * passed on, but only when its strategy is "1" (the value batchAssignAdapter routes to
     * level-by-level assignment); otherwise the pair is dropped. Any other pair receives the
     * record itself.
     */
    private Map<Long, Set<Long>> getAbleAssignData(Map<Long, Map<Long, String>> checkResult, Set<Long> childOrgIds,
                                                   Set<Long> dataIds, Map<Long, BaseDataUseRelBit> useRelBitMap) {
        // An empty child or record set means nothing can be assigned, and callers treat the
        // missing key as "skip this child".
        if (CollectionUtils.isEmpty(childOrgIds) || CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(childOrgIds.size());
        for (Long dataId : dataIds) {
            for (Long childOrgId : childOrgIds) {
                Map<Long, String> org2MsgMap = checkResult.get(dataId);
                if (!CollectionUtils.isEmpty(org2MsgMap) && org2MsgMap.containsKey(childOrgId)) {
                    continue;
                }
                Long masterId = this.idToMasterIdMap.get(dataId);
                Map<Long, Long> masterId2IdMap = this.orgMstIdMap.get(childOrgId);
                if (!CollectionUtils.isEmpty(masterId2IdMap) && masterId2IdMap.containsKey(masterId)) {
                    Long customDataId = masterId2IdMap.get(masterId);
                    // A copy with strategy other than "1" stops assignment of this master to the
                    // child and below. No bit is set for it.
                    if (!"1".equals(this.id2StrategyMap.get(customDataId))) {
                        continue;
                    }
                    orgDataMap.computeIfAbsent(childOrgId, k -> new HashSet<>(dataIds.size())).add(customDataId);
                    Long sourceId = this.idToSourceIdMap.get(customDataId);
                    Integer bitIndex = this.id2BitIndexMap.get(dataId);
                    // The copy is queued for a source rewrite only when it does not already point
                    // at this record, and only if the record's bit index is known.
                    if (!dataId.equals(sourceId) && null != bitIndex) {
                        this.customDataBaseInfos.add(new CustomDataBaseInfo(customDataId, dataId, bitIndex));
                    }
                    continue;
                }
                orgDataMap.computeIfAbsent(childOrgId, k -> new HashSet<>(dataIds.size())).add(dataId);
                // Without a stored bitmap the child holds nothing yet, so there is no older index
                // of this master to remove.
                BaseDataUseRelBit useRelBit = useRelBitMap.get(childOrgId);
                if (null == useRelBit) {
                    continue;
                }
                Integer bitIndex = this.id2BitIndexMap.get(dataId);
                Set<Integer> indexes = this.mstId2IndexMap.get(masterId);
                RoaringBitmap bit = useRelBit.getBit();
                // Example: master M has indexes 4 and 9, the child's bitmap holds 9, and record
                // index 4 is being assigned, so 9 goes into deleteBitMap for the child. The loop
                // stops at the first match.
                for (Integer index : indexes) {
                    if (bit.contains(index) && !index.equals(bitIndex)) {
                        this.deleteBitMap.computeIfAbsent(childOrgId, k -> new HashSet<>(1)).add(index);
                        break;
                    }
                }
            }
        }
        return orgDataMap;
    }

    /**
     * Records the bit indexes for orgId and its listed subordinates, then recurses into orgId's
     * children from assignOrgMap. The recursion ends at organizations with no entry there. The ids
     * passed down may be a child's own copies chosen by getAbleAssignData, so deeper levels
     * receive the copy's index instead of the original's.
     */
    private Map<Long, Map<Long, String>> assignEachOrgData(Set<Long> dataIds, Long orgId,
                                                           Map<Long, List<Integer>> assignMap, Map<Long, List<Long>> unCuSubOrgMap
            , Map<Long, BaseDataUseRelBit> useRelBitMap) {
        collectBitIndex(dataIds, orgId, assignMap, unCuSubOrgMap);
        Set<Long> childOrgIds = this.assignOrgMap.get(orgId);
        if (CollectionUtils.isEmpty(childOrgIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        // Each level is checked by the plugin against its own children, so a rejection at one
        // level also keeps the record from everything beneath that child.
        Map<Long, Map<Long, String>> businessCheckResult = getBusinessCheckResult(new ArrayList<>(dataIds),
                new ArrayList<>(childOrgIds));
        Map<Long, Set<Long>> ableAssignData = getAbleAssignData(businessCheckResult, childOrgIds, dataIds,
                useRelBitMap);
        for (Long childOrgId : childOrgIds) {
            Set<Long> assignDataSet = ableAssignData.get(childOrgId);
            if (CollectionUtils.isEmpty(assignDataSet)) {
                continue;
            }
            Map<Long, Map<Long, String>> childOrgAssignCheck = assignEachOrgData(assignDataSet, childOrgId, assignMap,
                    unCuSubOrgMap, useRelBitMap);
            assignCheckResMap.putAll(childOrgAssignCheck);
        }
        return assignCheckResMap;
    }

    /**
     * Ids without a known bit index are skipped. If none remain, the organization gets no entry at
     * all. put replaces any earlier list, so an organization reached twice keeps only the last
     * one.
     */
    private void collectBitIndex(Set<Long> dataIds, Long orgId,
                                 Map<Long, List<Integer>> assignMap, Map<Long, List<Long>> unCuSubOrgMap) {
        List<Integer> indexList = new ArrayList<>(dataIds.size());
        for (Long dataId : dataIds) {
            Integer bitIndex = this.id2BitIndexMap.get(dataId);
            if (bitIndex != null) {
                indexList.add(bitIndex);
            }
        }
        if (indexList.isEmpty()) {
            return;
        }
        assignMap.put(orgId, indexList);
        // Read before the loop so that every subordinate inherits the parent's pending deletions.
        // The subordinates also share the same index list instance.
        Set<Integer> deleteIndexes = this.deleteBitMap.get(orgId);
        List<Long> subOrgList = unCuSubOrgMap.get(orgId);
        if (CollectionUtils.isEmpty(subOrgList)) {
            return;
        }
        for (Long subOrgId : subOrgList) {
            assignMap.put(subOrgId, indexList);
            if (!CollectionUtils.isEmpty(deleteIndexes)) {
                this.deleteBitMap.computeIfAbsent(subOrgId, k -> new HashSet<>(1)).addAll(deleteIndexes);
            }
        }
    }


    /**
     * 如果该数据在当前分配的组织上本身已经被自定义过，那么当前组织就不再分配原有的数据
     * 相当于使自定义数据隔离在当前组织上
     *
     * @param dataIds 需要分配的数据ID被主数据满足的
     * @param orgIds  需要分配的组织
     * @return 返回满足条件不能分配的数据
     * key：不能被分配的基础资料ID
     * value：key:不能分配的组织，value：业务型不满足分配的原因
     */
    public Map<Long, Map<Long, String>> batchAssign(List<Long> dataIds, List<Long> orgIds) throws Exception {
        // Unlike cancelAssign, a missing control view is an error here rather than a silent
        // return.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        if (null == ctrlView) {
            throw new IllegalArgumentException(ResManager.loadKDString("无法找到", "BaseDataAssignService_0",
                    "bos-bd-business", new Object[0])
                    + this.entity + ResManager.loadKDString("对应的控制视图", "BaseDataAssignService_1",
                    "bos-bd-business", new Object[0]));
        }
        // Plugin rejections are both the skip list below and the returned result.
        Map<Long, Map<Long, String>> assignCheckResMap = getBusinessCheckResult(dataIds, orgIds);

        // Here the incoming ids are matched against masterid. customMap then records, per target
        // organization, the masters it already owns a copy of.
        QFilter[] filters = {new QFilter("createorg", "in", orgIds),
                new QFilter(FIELD_MASTER_ID, "in", dataIds)};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.entity,
                "id, masterid, createorg, bitindex", filters);
        Map<Long, Set<Long>> customMap = new HashMap<>(dynamicObjects.size());
        for (DynamicObject baseData : dynamicObjects) {
            Long masterId = baseData.getLong(FIELD_MASTER_ID);
            Long orgId = baseData.getLong("createorg");
            customMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(masterId);
        }
        Map<Long, List<Integer>> assignMap = new HashMap<>(16);
        // Each record maps to its bit index. A record missing from this map would add null to the
        // list.
        Map<Long, Integer> idToBitIndexMap = getBaseDataId2BitIndexMap(dataIds, this.entity);
        Map<Long, List<Long>> unCuOrgMapping = getDirectSubUnCuOrgMapping((Long) ctrlView.getPkValue(), orgIds);
        for (Long dataId : dataIds) {
            Map<Long, String> assignCheckOrgMap = assignCheckResMap.get(dataId);
            for (Long orgId : orgIds) {
                boolean businessCheckFail =
                        !CollectionUtils.isEmpty(assignCheckOrgMap) && assignCheckOrgMap.containsKey(orgId);
                Set<Long> masterIds = customMap.get(orgId);
                boolean wasCustom = !CollectionUtils.isEmpty(masterIds) && masterIds.contains(dataId);
                // Pairs rejected by the plugin, or whose organization owns its own copy of that
                // master, get no bit.
                if (businessCheckFail || wasCustom) {
                    continue;
                }
                assignMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(idToBitIndexMap.get(dataId));
                List<Long> subUnCuOrgList = unCuOrgMapping.get(orgId);
                if (CollectionUtils.isEmpty(subUnCuOrgList)) {
                    continue;
                }
                // Listed subordinates of each receiving organization get the same index.
                subUnCuOrgList.forEach(subOrgId -> assignMap.computeIfAbsent(subOrgId, k -> new ArrayList<>(10))
                        .add(idToBitIndexMap.get(dataId)));
            }
        }
        // Queries run outside the lock, and the lock is taken only when there is something to
        // write. The two-argument saveOrUpdateRelBit here is the inherited overload, not the
        // private one above, so deleteBitMap plays no part.
        if (!assignMap.isEmpty()) {
            String lockKey = getBaseDataUnifiedLockKey(this.entity);
            DLock lock = DLock.createReentrant(lockKey);
            lock.lock();
            try {
                saveOrUpdateRelBit(assignMap, this.entity);
            } finally {
                lock.unlock();
                lock.close();
            }
        }
        return assignCheckResMap;
    }

    /**
     * With no plugin configured, the empty map means every pair passes. The detailed plugin check
     * is tried first; only when it reports nothing is the plain check used, with its rejections
     * carrying empty messages.
     */
    private Map<Long, Map<Long, String>> getBusinessCheckResult(List<Long> dataIds, List<Long> orgIds) {
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(this.entity);
        if (baseDataCtrlPlugin != null) {
            assignCheckResMap = baseDataCtrlPlugin.assignCheckWithDetail(dataIds, orgIds);
            if (assignCheckResMap.size() == 0) {
                convertMapWithErrorMsg(dataIds, orgIds, assignCheckResMap, baseDataCtrlPlugin);
            }
        }
        return assignCheckResMap;
    }


    /**
     * 取消分配
     *
     * @param useOrg2DataMap 需要取消分配的数据与组织的映射关系
     */
    public void cancelAssign(Map<Long, Set<Long>> useOrg2DataMap) throws Exception {
        // Input is organization to the set of record ids to withdraw from it.
        if (CollectionUtils.isEmpty(useOrg2DataMap)) {
            return;
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        // A missing control view ends the call without changing anything.
        if (null == ctrlView) {
            return;
        }
        Set<Long> dataIds = new HashSet<>(16);
        useOrg2DataMap.values().forEach(dataIds::addAll);
        // Bit indexes are resolved once for the union of all records.
        Map<Long, Integer> id2IndexMap = getBaseDataId2BitIndexMap(dataIds, this.entity);
        executeCancelAssign(ctrlView, useOrg2DataMap, id2IndexMap, useOrg2DataMap.keySet());
    }

    /**
     * Clears the given records' bits from each listed organization and from that organization's
     * subordinates. Organizations without a stored bitmap are skipped, and all fetched rows are
     * then written back in one update. Example: org bitmap {2,4,6} with records at indexes 4 and 6
     * becomes {2}; a subordinate holding {4,8} becomes {8}.
     */
    private void executeCancelAssign(DynamicObject ctrlView, Map<Long, Set<Long>> useOrg2DataMap,
                                     Map<Long, Integer> id2IndexMap, Set<Long> needCancelAssignOrgSet) throws Exception {
        Map<Long, List<Long>> unCuSubOrgMap = getDirectSubUnCuOrgMapping((Long) ctrlView.getPkValue(),
                needCancelAssignOrgSet);
        // The bitmap read covers the subordinates too, so their rows are part of the update list.
        Set<Long> orgIds = new HashSet<>(needCancelAssignOrgSet);
        unCuSubOrgMap.values().forEach(orgIds::addAll);
        String lockKey = getBaseDataUnifiedLockKey(this.entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Map<Long, BaseDataUseRelBit> dataUseRelBit = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds,
                    this.entity);
            for (Long orgId : needCancelAssignOrgSet) {
                Set<Long> selectIds = useOrg2DataMap.get(orgId);
                int[] indexArr = new int[selectIds.size()];
                int i = 0;
                for (Long dataId : selectIds) {
                    // Each selected id must have an entry in id2IndexMap; a missing one fails at
                    // unboxing.
                    indexArr[i] = id2IndexMap.get(dataId);
                    i++;
                }
                RoaringBitmap deleteData = RoaringBitmap.bitmapOf(indexArr);
                BaseDataUseRelBit useRelBit = dataUseRelBit.get(orgId);
                if (null != useRelBit) {
                    RoaringBitmap bit = useRelBit.getBit();
                    bit.andNot(deleteData);
                    bit.runOptimize();
                }
                List<Long> unCuSubOrgList = unCuSubOrgMap.get(orgId);
                if (CollectionUtils.isEmpty(unCuSubOrgList)) {
                    continue;
                }
                for (Long id : unCuSubOrgList) {
                    BaseDataUseRelBit subRelBit = dataUseRelBit.get(id);
                    if (null == subRelBit) {
                        continue;
                    }
                    RoaringBitmap bit = subRelBit.getBit();
                    bit.andNot(deleteData);
                    bit.runOptimize();
                }
            }
            BaseDataUseRelUpdateEngine.update(dataUseRelBit.values(), this.entity);
        } finally {
            lock.unlock();
            lock.close();
        }
    }


    /**
     * 获取数据被分配到哪些组织
     *
     * @param dataIds 需要获取的数据
     * @param orgIds  需要取哪些组织中的分配结果
     * @return key：dataId val: 分配的组织
     */
    public Map<Long, Set<Long>> getDataAssignInfo(Set<Long> dataIds, Collection<Long> orgIds) throws Exception {
        // Inverts the bitmaps: every set index of every organization is mapped back to a record,
        // and that organization is added under the record. Indexes outside the given records give
        // null or foreign ids, which the contains check drops. Records with no organization are
        // absent from the result.
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, this.entity);
        Map<Integer, Long> index2IdMap = getBaseDataBitIndex2IdMap(dataIds, this.entity);
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            Long orgId = entry.getKey();
            RoaringBitmap bit = entry.getValue().getBit();
            int[] indexArr = bit.toArray();
            for (int index : indexArr) {
                Long dataId = index2IdMap.get(index);
                if (dataIds.contains(dataId)) {
                    result.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                }
            }
        }
        return result;
    }

    /**
     * 获取数据所有分配的数据 包含属于自定义组织自己的数据
     *
     * @param dataIds   传入的数据ID
     * @param createOrg 数据所属组织
     * @return 所有分配的数据ID
     */
    public Set<Long> getAllAssignTypeData(Set<Long> dataIds, Long createOrg) throws Exception {
        // Records found by selectCustomDataIds count as assigned on their own and are removed from
        // the caller's set, which is mutated. Only the rest are resolved through the control-unit
        // bitmaps.
        Set<Long> customDataIds = selectCustomDataIds(this.entity, dataIds);
        Set<Long> result = new HashSet<>(customDataIds);
        dataIds.removeAll(customDataIds);
        if (CollectionUtils.isEmpty(dataIds)) {
            return result;
        }
        result.addAll(getAllAssignDataIds(dataIds, createOrg));
        return result;
    }

    /**
     * 获取数据在所有控制单元上的分配结果
     *
     * @param dataIds   传入的数据ID
     * @param createOrg 数据所属组织
     * @return 所有分配的基础数据的ID
     */
    public Set<Long> getAllAssignDataIds(Set<Long> dataIds, Long createOrg) throws Exception {
        Set<Long> result = new HashSet<>(16);
        // The bitmap of every control unit for the entity is searched, not just units below
        // createOrg.
        Map<Long, BaseDataUseRelBit> cuRelBitMap = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(this.entity);
        result.addAll(getAssignedData(dataIds, createOrg, cuRelBitMap));
        return result;
    }

    /**
     * 获取数据分配到该组织下的相应结果
     *
     * @param dataIds   数据ID
     * @param createOrg 当前的创建组织
     * @return 分配的数据ID
     */
    public Set<Long> getAssignToDirectSubChildData(Set<Long> dataIds, Long createOrg) throws Exception {
        // Same split as getAllAssignTypeData, again mutating dataIds, but the remaining records
        // are searched only in the direct subordinate control units of createOrg.
        Set<Long> customDataIds = selectCustomDataIds(this.entity, dataIds);
        Set<Long> result = new HashSet<>(customDataIds);
        dataIds.removeAll(customDataIds);
        if (CollectionUtils.isEmpty(dataIds)) {
            return result;
        }
        result.addAll(getDirectSubAssignData(dataIds, createOrg));
        return result;
    }

    /**
     * 获取当前数据分配到该组织下直接下级组织的结果
     *
     * @param dataIds   基础资料的ID列表
     * @param createOrg 基础资料的组织
     * @return 直接下级组织分配到的数据
     */
    public Set<Long> getDirectSubAssignData(Set<Long> dataIds, Long createOrg) throws Exception {
        Set<Long> result = new HashSet<>(16);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        Long viewId = (Long) ctrlView.getPkValue();
        // Direct subordinate control units of createOrg within this entity's control view. With
        // none, no bitmap is read.
        List<Long> directSubCuOrgList = getDirectSubCuOrgList(viewId, createOrg);
        if (CollectionUtils.isEmpty(directSubCuOrgList)) {
            return Collections.emptySet();
        }
        Map<Long, BaseDataUseRelBit> cuRelBitMap =
                BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(directSubCuOrgList, this.entity);
        result.addAll(getAssignedData(dataIds, createOrg, cuRelBitMap));
        return result;
    }

    /**
     * Returns each record whose bit is set in any organization's bitmap other than createOrg's
     * own. A found index is removed from indexMap, so later bitmaps only test what is still
     * unresolved, and the loop stops once nothing is left. Example: indexes {3,5}, org A holds 3
     * and org B holds 3 and 5; A resolves 3 and B then only tests 5.
     */
    private Set<Long> getAssignedData(Set<Long> dataIds, Long createOrg, Map<Long,
            BaseDataUseRelBit> cuRelBitMap) {
        Set<Long> result = new HashSet<>(dataIds.size());
        Map<Integer, Long> indexMap = getBaseDataBitIndex2IdMap(dataIds, this.entity);
        for (Map.Entry<Long, BaseDataUseRelBit> entry : cuRelBitMap.entrySet()) {
            if (CollectionUtils.isEmpty(dataIds) || indexMap.isEmpty()) {
                break;
            }
            if (createOrg.equals(entry.getKey())) {
                continue;
            }
            RoaringBitmap bit = entry.getValue().getBit();
            Iterator<Map.Entry<Integer, Long>> iterator = indexMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Long> next = iterator.next();
                if (bit.contains(next.getKey())) {
                    result.add(next.getValue());
                    iterator.remove();
                }
            }
        }
        return result;
    }


    /**
     * 获取基础资料的分配插件
     *
     * @param entityType 基础资料标识
     * @return 插件
     */
    private IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
        // The cache holds a class name, the "DATA_LOADED" marker meaning the table was read and no
        // plugin is set, or nothing yet. A new instance is created by reflection on every call,
        // and any load failure is logged and treated as no plugin.
        String baseDataCtrlPluginStr = BaseDataCtrlCache.getBaseDataCtrlPlugin(entityType);
        if (StringUtils.isNotEmpty(baseDataCtrlPluginStr)) {
            if ("DATA_LOADED".equals(baseDataCtrlPluginStr)) {
                return null;
            } else {
                try {
                    return (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    LOGGER.error(e.getMessage(), e);
                    return null;
                }
            }
        } else {
            // Only the first matching row's plugin column is used.
            QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", entityType)};
            DynamicObjectCollection collection =
                    QueryServiceHelper.query("bd_bddefctrlstrtgy", PLUGIN, filters);
            if (!CollectionUtils.isEmpty(collection) && StringUtils.isNotEmpty(collection.get(0).getString(PLUGIN))) {
                baseDataCtrlPluginStr = collection.get(0).getString(PLUGIN);
                BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
                try {
                    return (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    LOGGER.error(e.getMessage(), e);
                    return null;
                }
            }
            // The marker is cached so later calls skip the query when no plugin is configured.
            BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, "DATA_LOADED");
            return null;
        }
    }

    /**
     * 把仅检查主控组织是否满足条件的Map转换成包含错误信息的Map返回
     *
     * @param dataIds:            待分配主数据ID
     * @param orgIds，待分配组织ID
     * @param assignCheckResMap:  分配主数据的结果Map
     * @param baseDataCtrlPlugin: 基础资料分配拦截插件
     */
    private void convertMapWithErrorMsg(List<Long> dataIds, List<Long> orgIds, Map<Long,
            Map<Long, String>> assignCheckResMap, IBaseDataCtrlPlugin baseDataCtrlPlugin) {
        // 检查结果：key：不能被分配的基础资料ID value：不能分配的组织列表
        Map<Long, List<Long>> assignCheckRes = baseDataCtrlPlugin.assignCheck(dataIds, orgIds);
        // Example: assignCheck returns {10:[100,200]}, which becomes {10:{100:"",200:""}}. The
        // caller's map is filled in place, so rejected pairs still appear, just without a reason.
        if (!CollectionUtils.isEmpty(assignCheckRes)) {
            for (Map.Entry<Long, List<Long>> entry : assignCheckRes.entrySet()) {
                Long key = entry.getKey();
                List<Long> tempOrgList = entry.getValue();
                Map<Long, String> tempErrMsgMap = new HashMap<>(tempOrgList.size());
                for (Long tempOrg : tempOrgList) {
                    //把错误信息设置为空
                    tempErrMsgMap.put(tempOrg, "");
                }
                assignCheckResMap.put(key, tempErrMsgMap);
            }
        }
    }


    /**
     * 判断该数据是否在指定组织被分配
     *
     * @param dataId   数据
     * @param useOrgId 使用组织
     * @return true 已分配 false 未分配
     */
    public boolean isAssignData(Long dataId, Long useOrgId) {
        // Counts as assigned first when useOrgId owns a copy sourced from dataId whose id differs
        // from its own fmasterid. Only otherwise is the organization's bitmap checked for the
        // record's bit index.
        QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", useOrgId),
                new QFilter("sourcedata", "=", dataId), QFilter.sqlExpress("id", "!=", "fmasterid")};
        if (ORM.create().exists(this.entity, filters)) {
            return true;
        }
        Map<Long, Integer> id2BitIndexMap = getBaseDataId2BitIndexMap(Collections.singletonList(dataId), this.entity);
        Integer bitIndex = id2BitIndexMap.get(dataId);
        if (null == bitIndex) {
            return false;
        }
        try {
            List<Integer> useBitIndexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(useOrgId, this.entity);
            return useBitIndexes.contains(bitIndex);
        } catch (Exception e) {
            // A failed bitmap read is logged and reported as not assigned.
            LOGGER.error("判断是否已经分配异常，默认当成未分配处理", e);
            return false;
        }
    }

    /**
     * 判断传入的数据是否被分配给其他组织使用过
     *
     * @param dataId 基础资料ID
     * @return true:存在被其他组织在分配范围内使用 false：不存在
     */
    public boolean isHasAssignData(Long dataId) {
        // An existing custom copy is enough to answer true without reading bitmaps.
        Set<Long> customDataIds = selectCustomDataIds(this.entity, Collections.singletonList(dataId));
        if (!CollectionUtils.isEmpty(customDataIds)) {
            return true;
        }
        String strategy = "";
        Long orgId = 0L;
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", dataId)};
        try (DataSet dataSet = ORM.create().queryDataSet(BaseDataAssignService.class.getName(),
                this.entity, "ctrlstrategy, createorg", filters)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                strategy = row.getString("ctrlstrategy");
                orgId = row.getLong("createorg");
            }
        }
        // orgId stays 0 when the record is not found, which is reported as not assigned.
        if (0L == orgId) {
            return false;
        }
        try {
            Set<Long> dataIds = Collections.emptySet();
            // Strategy "1" looks only at direct subordinate control units of the creator; "2"
            // looks at every control unit. Any other value leaves the set empty and yields false.
            if ("1".equals(strategy)) {
                dataIds = getDirectSubAssignData(Collections.singleton(dataId), orgId);
            } else if ("2".equals(strategy)) {
                dataIds = getAllAssignDataIds(Collections.singleton(dataId), orgId);
            }
            if (CollectionUtils.isEmpty(dataIds)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("判断某条数据是否被分配异常", e);
            return false;
        }
    }

    /**
     * 适配调用方入参的分配
     *
     * @param assignOrgId 当前的分配组织ID(拥有者组织控制范围内直接下级组织包含当前组织)
     * @param dataIds     需要分配的数据ID
     * @param orgIds      使用的组织
     * @return 分配校验的结果
     */
    public Map<Long, Map<Long, String>> batchAssignAdapter(Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        // Records are split by ctrlstrategy: "1" goes to level-by-level assignment and "2" to free
        // assignment. Records with any other value, or not found, are left out and get no result
        // entry.
        List<Long> freeDataIds = new ArrayList<>(10);
        List<Long> cuAssignDataIds = new ArrayList<>(10);
        ORM orm = ORM.create();
        QFilter[] baseDataFilters = {new QFilter("id", "in", dataIds)};
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), this.entity, "id, ctrlstrategy", baseDataFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String strategy = row.getString("ctrlstrategy");
                if ("1".equals(strategy)) {
                    cuAssignDataIds.add(row.getLong("id"));
                } else if ("2".equals(strategy)) {
                    freeDataIds.add(row.getLong("id"));
                }
            }
        }
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        try {
            // A free-assignment failure is logged and turned into the same message for every free
            // record and every requested organization. Level-by-level assignment still runs
            // afterwards.
            if (!CollectionUtils.isEmpty(freeDataIds)) {
                assignCheckResMap.putAll(batchAssign(freeDataIds, orgIds));
            }
        } catch (Exception e) {
            LOGGER.error("自由分配，生成位图信息失败。", e);
            String msg = ResManager.loadKDString("自由分配，生成位图信息失败。",
                    "BaseDataAssignService_2", "bos-bd-business", new Object[0]);
            for (Long dataId : freeDataIds) {
                Map<Long, String> errorMap = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> {
                    errorMap.put(orgId, msg);
                });
                assignCheckResMap.put(dataId, errorMap);
            }
        }
        if (!CollectionUtils.isEmpty(cuAssignDataIds)) {
            // The two id lists are disjoint, so this putAll never replaces a free-assignment
            // entry.
            assignCheckResMap.putAll(batchCuAssignAdapter(assignOrgId, orgIds, cuAssignDataIds));
        }
        return assignCheckResMap;
    }

    /**
     * 逐级分配适配
     *
     * @param assignOrgId 当前的分配组织ID(控制范围内直接下级组织包含当前组织)
     * @param orgIds      使用组织
     * @param dataIds     需要分配的数据
     * @return 分配结果
     */
    private Map<Long, Map<Long, String>> batchCuAssignAdapter(Long assignOrgId, List<Long> orgIds, List<Long> dataIds) {
        // Builds the hierarchy first. If none of the requested organizations hangs under the
        // assigning organization or under another requested organization, nothing is assigned.
        initAssignOrgMap(assignOrgId, orgIds);
        if (CollectionUtils.isEmpty(this.assignOrgMap)) {
            return Collections.emptyMap();
        }
        // Targets are every child in the hierarchy plus every intermediate parent except the
        // assigning organization. Example: A assigns to [B,C] with A→B and B→C gives {A:{B},
        // B:{C}} and targets {B,C}.
        Set<Long> targetOrgIds = new HashSet<>(orgIds.size());
        for (Map.Entry<Long, Set<Long>> entry : this.assignOrgMap.entrySet()) {
            targetOrgIds.addAll(entry.getValue());
            Long pid = entry.getKey();
            if (!assignOrgId.equals(pid)) {
                targetOrgIds.add(pid);
            }
        }
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        try {
            Map<Long, Map<Long, String>> assignResult =
                    batchCuAssign(new HashSet<>(dataIds), targetOrgIds, assignOrgId);
            assignCheckResMap.putAll(assignResult);
        } catch (Exception e) {
            LOGGER.error("逐级分配，生成位图信息失败。", e);
            String msg = ResManager.loadKDString("逐级分配，生成位图信息失败。",
                    "BaseDataAssignService_3", "bos-bd-business", new Object[0]);
            for (Long dataId : dataIds) {
                Map<Long, String> errorMap = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> {
                    errorMap.put(orgId, msg);
                });
                assignCheckResMap.put(dataId, errorMap);
            }
        }
        return assignCheckResMap;
    }

    /**
     * 为逐级分配填充assignOrgMap
     *
     * @param assignOrgId 当前的分配组织ID(拥有者组织控制范围内直接下级组织包含当前组织)
     * @param orgIds      需要分配的组织
     */
    private void initAssignOrgMap(Long assignOrgId, List<Long> orgIds) {
        // Reads enabled, unfrozen control-unit nodes of this entity's view whose organization is
        // one of orgIds. An edge is kept when its parent is the assigning organization or another
        // requested organization, so only requested organizations can appear as children.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        Long viewId = (Long) ctrlView.getPkValue();
        Map<Long, Set<Long>> assignOrgMap = new HashMap<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("view.id", "=", viewId),
                new QFilter("org.enable", "=", Boolean.TRUE), new QFilter("org.id", "in", orgIds),
                new QFilter("isctrlunit", "=", Boolean.TRUE), new QFilter("isfreeze", "=", Boolean.FALSE)};
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org_structure",
                "org.id, parent.id", filters)) {
            for (Row row : ds) {
                Long pid = row.getLong("parent.id");
                Long orgId = row.getLong("org.id");
                // Rows without a parent, such as a root node, cannot form an edge and are skipped.
                if (null == pid || null == orgId) {
                    continue;
                }
                //如果父节点为操作的组织或者父节点在使用组织列表中
                if (pid.equals(assignOrgId) || orgIds.contains(pid)) {
                    assignOrgMap.computeIfAbsent(pid, k -> new HashSet<>(1)).add(orgId);
                }
            }
        }
        // Replaces, rather than merges with, any hierarchy set earlier.
        setAssignOrgMap(assignOrgMap);
    }

    /**
     * Replaces the entity without the constructor's empty check.
     */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * Stored as given; batchCuAssign reads it to find each organization's children and returns
     * empty when the assigning organization is not a key.
     */
    public void setAssignOrgMap(Map<Long, Set<Long>> assignOrgMap) {
        this.assignOrgMap = assignOrgMap;
    }

    /**
     * One pending source rewrite: the custom copy's id, the record it now stands in for, and that
     * record's bit index. updateCustomDataSourceInfo writes these as fsourcedataid and
     * fsourcebitindex for fid.
     */
    static class CustomDataBaseInfo {
        private Long id;
        private Long sourceId;
        private Integer sourceIndex;

        CustomDataBaseInfo(Long id, Long sourceId, Integer sourceIndex) {
            this.id = id;
            this.sourceId = sourceId;
            this.sourceIndex = sourceIndex;
        }

        Long getId() {
            return this.id;
        }

        Long getSourceId() {
            return this.sourceId;
        }

        Integer getSourceIndex() {
            return this.sourceIndex;
        }
    }
}
