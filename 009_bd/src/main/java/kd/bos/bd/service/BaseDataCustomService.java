/*
 * Personalizes base data records for one organization and moves that organization's bitmap usage
 * onto the new copy. batchCustomBaseData first runs batchCustomVerify, which drops rejected pairs
 * from the input list. It then hands each remaining original/personalized pair to
 * executeBaseDataCustom. That method allocates a new bit index through setIndexAndSourceId, saves
 * the new record, and calls handleCustomBaseData, which rewrites use-relation bitmaps from the
 * source bit to the new bit. setIndexAndSourceId must run before handleCustomBaseData, because
 * handleCustomBaseData reads the srcindex and bitindex values it writes. Per-entity distributed
 * locks serialize bit allocation and bitmap rewrites.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

public class BaseDataCustomService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCustomService.class);


    /**
     * Uses customData's bitindex as the new bit and srcindex as the bit being replaced. Strategy
     * "2" rewrites the bitmaps of customOrgId and the orgs returned by getDirectSubUnCuOrgList.
     * Strategies "1" and "6" handle every subordinate of customOrgId, treating subordinates that
     * already personalized the same source separately. Any other strategy leaves everything
     * unchanged.
     */
    public void handleCustomBaseData(String entity, Long customOrgId, DynamicObject customData) throws Exception {

        int bitIndex = customData.getInt("bitindex");
        int srcBitIndex = customData.getInt("srcindex");
        // 获取基础资料的管控视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // The control view's primary key is the view id passed to every org-hierarchy lookup
        // below.
        Long viewId = (Long) ctrlView.getPkValue();

        // 个性化数据的控制策略
        String ctrlStrategy = customData.getString("ctrlstrategy");

        if ("2".equals(ctrlStrategy)) {

            // 直属下级非集团的所有组织
            List<Long> orgIds = this.getDirectSubUnCuOrgList(viewId, customOrgId);
            // 直属上级组织
            orgIds.add(customOrgId);
            // 将这些组织使用关系中的源位图号替换为新位图号
            this.updateUseRelBit(entity, bitIndex, srcBitIndex, orgIds);

        } else if ("1".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {

            Long customDataId = customData.getLong("id");
            Long srcDataId = customData.getLong("sourcedata");

            // 查询已个性化源数据的组织
            Set<Long> customChildOrgIds = this.selectCustomDataFromDb(entity, Collections.singleton(srcDataId)).keySet();
            // The map is keyed by organization id, and the current org is removed so it is never
            // treated as its own personalized child.
            customChildOrgIds.remove(customOrgId);
            // pk1 <- 当前组织的所有下级组织
            List<Long> allOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(customOrgId), true);
            // Example: the source is personalized by org A under customOrgId and by org B
            // elsewhere. retainAll keeps only A, then A and all its subordinates are removed from
            // allOrgIds. Their bitmaps stay as they are, and A's records are repointed to the new
            // data instead.
            if (!CollectionUtils.isEmpty(customChildOrgIds)) {
                // pk2 <- 个性化子组织集合
                customChildOrgIds.retainAll(allOrgIds); // 仅保留当前组织下级中的个性化组织
                // pk2 <- 个性化子组织的所有下级组织
                List<Long> childList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, new ArrayList<>(customChildOrgIds), true);
                // pk1 -[去除]-> pk2
                HashSet<Long> excludeOrgSet = new HashSet<>(customChildOrgIds);
                excludeOrgSet.addAll(childList);
                allOrgIds.removeIf(excludeOrgSet::contains);
            }

            {
                // 事务
                // pk2 -[更新]-> bit index
                try (TXHandle tx = TX.required("custom_base_data")) {
                    // Both updates run in one transaction, so a bitmap failure also undoes the
                    // source repointing.
                    try {
                        // 不用逐一处理使用关系表，因为这部分数据可以直接通过sql更新(本质上这一块就是基础资料)
                        this.updateCustomDataSourceInfo(entity, bitIndex, srcBitIndex, customDataId, srcDataId, customChildOrgIds);
                        // pk1 -[更新]-> bit index

                        this.updateUseRelBit(entity, bitIndex, srcBitIndex, allOrgIds);

                    } catch (Exception e) {
                        // The transaction is marked for rollback and the error is rethrown with
                        // its cause, so the caller's own catch sees the failure too.
                        tx.markRollback();
                        LOGGER.error("更新个性化数据异常", e);
                        String msg = ResManager.loadKDString("更新个性化数据异常。", "BaseDataCustomService_0",
                                "bos-bd-business", new Object[0]);
                        throw new KDBizException(e, new ErrorCode("", msg));
                    }
                }
            }
        }
    }

    /**
     * Returns before taking the lock when there is nothing to update. The bitmap rows are loaded
     * and rewritten while the entity's unified lock is held, so concurrent rewrites of the same
     * entity cannot overwrite each other.
     */
    private void updateUseRelBit(String entity, int bitIndex, int srcBitIndex, List<Long> orgIds) throws Exception {
        if (orgIds.isEmpty()) {
            return;
        }

        String lockKey = this.getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // key: orgId
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
            for (Long orgId : orgIds) {
                BaseDataUseRelBit useRelBit = useRelBitMap.get(orgId);
                if (null == useRelBit) {
                    continue;
                }
                RoaringBitmap bit = useRelBit.getBit();
                // Example: bitmap {3,7} with srcBitIndex 3 and bitIndex 12 becomes {7,12}.
                // runOptimize recompresses the bitmap after the change.
                if (bit.contains(srcBitIndex)) {
                    bit.add(bitIndex);
                    bit.remove(srcBitIndex);
                    bit.runOptimize();
                } else {
                    // Orgs whose bitmap lacks the source bit are dropped from the map, so only
                    // changed rows are written back. Orgs with no row at all were already skipped
                    // above.
                    useRelBitMap.remove(orgId);
                }
            }
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
        } finally {
            // Unlock and close run in finally, so the lock is released even if the query or update
            // throws.
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Repoints records created by the given orgs from the old source data and bit to the new
     * personalized data and bit with a single SQL update. Returns without touching the database
     * when no org is given.
     */
    private void updateCustomDataSourceInfo(String entity,
                                            int bitIndex,
                                            int srcBitIndex,
                                            Long customDataId,
                                            Long srcDataId,
                                            Set<Long> customChildOrgIds) {
        if (CollectionUtils.isEmpty(customChildOrgIds)) {
            return;
        }

        IDataEntityType entityType = ORM.create().getDataEntityType(entity);
        String tableName = entityType.getAlias();
        StringJoiner joiner = new StringJoiner(String.valueOf(','));
        // One placeholder per org. For example, three orgs give "in (?,?,?)" with params
        // [customDataId, bitIndex, srcDataId, srcBitIndex, o1, o2, o3]. The four leading params
        // must stay in the order of the SET and WHERE placeholders.
        customChildOrgIds.forEach(orgId -> joiner.add("?"));
        String updateSql = String.format("update %s set fsourcedataid = ?, fsourcebitindex = ? " +
                "where fsourcedataid = ? and fsourcebitindex = ? and fcreateorgid in (%s);", tableName, joiner.toString());

        List<Object> params = new ArrayList<>(10);
        // 该个性化数据的新ID
        params.add(customDataId);
        // 该个性化数据的新位图
        params.add(bitIndex);
        // 该个性化数据的原源数据ID
        params.add(srcDataId);
        // 该个性化数据的原源数据位图
        params.add(srcBitIndex);
        params.addAll(customChildOrgIds);

        DB.execute(DBRoute.of(entityType.getDBRouteKey()), updateSql, params.toArray(new Object[0]));
    }

    /**
     * The current bitindex is copied into srcindex before bitindex is overwritten; reversing these
     * steps would lose the source bit.
     */
    public void setIndexAndSourceId(DynamicObject data, Long sourceId) {
        // 设置个性化源数据位图号
        data.set("srcindex", data.get("bitindex"));
        // 设置个性化源数据ID
        data.set("sourcedata", sourceId);

        // 为个性化数据分配位图号
        String entityId = data.getDataEntityType().getName();
        // The lock key combines account and entity, so allocations for the same entity in the same
        // account are serialized.
        String lockKey = String.format("BASE_DATA_BIT_INDEX_%s_%s", RequestContext.get().getAccountId(), entityId);
        DLock lock = DLock.create(lockKey);
        lock.lock();
        try {
            // Example: if getMaxBitIndex returns 41, the record gets 42. The cache is updated
            // while the lock is still held, so the next allocation sees 42.
            int bitIndex = this.getMaxBitIndex(entityId, 1) + 1;
            // 设置个性化数据位图号
            data.set("bitindex", bitIndex);
            updateBaseDataBitIndexCache(entityId, String.valueOf(bitIndex));
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 批量个性化基础资料
     *
     * @param entity     实体标识
     * @param orgId      当前组织ID
     * @param dataList   里面是原始的基础资料及其要保存的个性化基础资料，数组第一个为原始数据
     * @return key: 数据ID, value: 错误消息
     */
    public Map<Long, String> batchCustomBaseData(String entity, Long orgId, List<DynamicObject[]> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyMap();
        }

        // 批量检查合法性
        Map<Long, String> customVerify = this.batchCustomVerify(entity, orgId, dataList);
        if (CollectionUtils.isEmpty(dataList)) {
            return customVerify;
        }

        Map<Long, String> verifyResult = new HashMap<>(customVerify);
        for (DynamicObject[] dynamicObjects : dataList) {
            // Index 0 is the original and index 1 the personalized record. Pairs with a null
            // member are skipped without any message.
            DynamicObject oldObj = dynamicObjects[0];
            DynamicObject newObj = dynamicObjects[1];
            if (oldObj == null || newObj == null) {
                continue;
            }
            try {
                // 判断是否存在字段值；如果不存在字段值，将数据放入校验结果中，并写入失败原因
                int bitIndex = oldObj.getInt("bitindex");
                if (0 == bitIndex) {
                    verifyResult.put((Long) oldObj.getPkValue(),
                            ResManager.loadKDString("原数据bitIndex字段值不存在，新模型不允许个性化。",
                                    "BaseDataCustomService_7", "bos-bd-business", new Object[0]));
                    continue;
                }
                newObj.set("bitindex", bitIndex);
            } catch (Exception e) {
                verifyResult.put((Long) oldObj.getPkValue(),
                        ResManager.loadKDString("原数据bitIndex字段值不存在，新模型不允许个性化。",
                                "BaseDataCustomService_7", "bos-bd-business", new Object[0]));
                continue;
            }
            // 执行个性化，失败原因记录到校验结果中
            this.executeBaseDataCustom(entity, orgId, oldObj, newObj, verifyResult);
        }
        return verifyResult;
    }

    /**
     * Only strategy "1" takes the data mutex, keyed by the original's id. If the mutex is already
     * held, the pair is reported and skipped.
     */
    private void executeBaseDataCustom(String entity, Long orgId, DynamicObject oldObj, DynamicObject newObj, Map<Long, String> verifyResult) {
        DataMutex dataMutex = DataMutex.create();
        Long pkId = (Long) oldObj.getPkValue();
        boolean isMutexLocked = false;
        String ctrlStrategy = newObj.getString("ctrlstrategy");
        // 该控制策略需要加互斥锁
        if ("1".equals(ctrlStrategy)) {
            isMutexLocked = dataMutex.require(pkId.toString(), "individuation", entity, "individuation", true);
            if (!isMutexLocked) {
                verifyResult.put((Long) newObj.getPkValue(),
                        ResManager.loadKDString("当前有其他用户正对该数据个性化，不允许同时对同一条数据进行个性化。",
                                "BaseDataCustomService_8", "bos-bd-business", new Object[0]));
                return;
            }
        }
        try {
            // 1 开启事务
            try (TXHandle tx = TX.required("batch_custom_base_data")) {
                try {
                    // 2 给新建的对象分配位图索引，并更新缓存，然后保存
                    this.setIndexAndSourceId(newObj, pkId);
                    SaveServiceHelper.save(new DynamicObject[]{newObj});
                    // 3 基础资料的使用组织插入新的位图关系
                    this.handleCustomBaseData(entity, orgId, newObj);
                } catch (Exception e) {
                    // The exception is recorded rather than rethrown, so the remaining pairs in
                    // the batch are still processed.
                    tx.markRollback();
                    LOGGER.error("个性化数据的位图信息更新失败，需要删除个性化数据，然后重新执行个性化", e);
                    // 如果有异常，记录新对象个性化失败
                    verifyResult.put((Long) newObj.getPkValue(),
                            ResManager.loadKDString("个性化数据的位图信息更新失败，需要删除个性化数据，然后重新执行个性化。", "BaseDataCustomService_6",
                                    "bos-bd-business", new Object[0]));
                }
            }
        } finally {
            // 释放互斥锁
            if (isMutexLocked) {
                // The mutex is released only if this call acquired it, and the release sits in
                // finally so it also happens after a failure.
                dataMutex.release(pkId.toString(), entity, "individuation");
            }
        }
    }

    /**
     * 批量检验个性化是否合法
     *
     * @param entity   实体标识
     * @param orgId    组织ID
     * @param dataList 里面是原始的基础资料及其要保存的个性化基础资料，数组第一个为原始数据
     * @return key: id, value: 错误消息
     */
    private Map<Long, String> batchCustomVerify(String entity, Long orgId, List<DynamicObject[]> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyMap();
        }
        Map<Long, String> verifyResult = new HashMap<>(0);
        DataMutex dataMutex = DataMutex.create();
        for (Iterator<DynamicObject[]> iterator = dataList.iterator(); iterator.hasNext(); ) {
            DynamicObject[] next = iterator.next();
            DynamicObject oldObj = next[0];
            // Pairs with a null original stay in the list and are skipped again in
            // batchCustomBaseData.
            if (null == oldObj) {
                continue;
            }
            Long dataId = (Long) oldObj.getPkValue();
            Long masterId = oldObj.getLong("masterid");
            String ctrlStrategy = oldObj.getString("ctrlstrategy");
            // The lock info is fetched for every record, even one that an earlier check will
            // reject.
            Map<String, String> lockInfo = dataMutex.getLockInfo(dataId.toString(), "individuation", entity);
            Long createOrgId = oldObj.getLong("createorg");
            if ("5".equals(ctrlStrategy)) {
                verifyResult.put(dataId, ResManager.loadKDString("全局共享类型数据不允许个性化。", "BaseDataCustomService_1",
                        "bos-bd-business", new Object[0]));
                iterator.remove();
            } else if ("7".equals(ctrlStrategy)) {
                verifyResult.put(dataId, ResManager.loadKDString("私有类型数据不允许个性化。", "BaseDataCustomService_2",
                        "bos-bd-business", new Object[0]));
                iterator.remove();
            } else if (!dataId.equals(masterId)) {
                verifyResult.put(dataId, ResManager.loadKDString("已个性化的数据不允许再个性化。", "BaseDataCustomService_3",
                        "bos-bd-business", new Object[0]));
                iterator.remove();
            } else if (createOrgId.equals(orgId)) {
                verifyResult.put(dataId, ResManager.loadKDString("不能个性化自己创建的数据。", "BaseDataCustomService_4",
                        "bos-bd-business", new Object[0]));
                iterator.remove();
            } else if (null != lockInfo) {
                verifyResult.put(dataId, ResManager.loadKDString("该数据正在个性化中，不能同时对同一条数据进行个性化。", "BaseDataCustomService_5",
                        "bos-bd-business", new Object[0]));
                iterator.remove();
            }
        }
        return verifyResult;
    }
}
