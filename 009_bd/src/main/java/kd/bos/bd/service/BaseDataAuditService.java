/*
 * Keeps the stored per-organization use-relation bitmaps in step with base data records that are
 * audited or unaudited. Both public handlers find the entity from the records, build a map from
 * organization id to the records' bit indexes, and then hold a reentrant distributed lock keyed by
 * entity while they change the bitmaps. On audit the map goes to the inherited saveOrUpdateRelBit.
 * On unaudit the listed bits are cleared from whatever bitmaps already exist. The map is extended
 * for assign-type and share-type records through inherited helpers, using the entity's control
 * view id.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.roaringbitmap.RoaringBitmap;

public class BaseDataAuditService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataAuditService.class);

    /**
     * Returns without locking when the input is null or empty, when no record's type has a control
     * view, or when no organization needs a change. The finally block unlocks and closes the lock
     * even if saveOrUpdateRelBit throws.
     */
    public void baseDataAuditHandler(DynamicObject[] baseDataArr) throws Exception {
        if (baseDataArr == null || baseDataArr.length == 0) {
            return;
        }
        String entity = getBaseDataEntity(baseDataArr);
        if (StringUtils.isEmpty(entity)) {
            return;
        }
        Map<Long, List<Integer>> rel = buildNeedUpdateBitIndexes(baseDataArr, entity, true);
        if (CollectionUtils.isEmpty(rel)) {
            return;
        }
        // 按基础资料加统一分布式锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        // The lock is held across the whole bitmap change, so a concurrent audit or unaudit of the
        // same entity cannot interleave with it.
        lock.lock();
        try {
            saveOrUpdateRelBit(rel, entity);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Passes includeCreateOrg as false, so a record's create organization is only touched if the
     * assign or share helpers add it. The lock is held across both the read and the write in
     * updateRelBit.
     */
    public void baseDataUnAuditHandler(DynamicObject[] baseDataArr) throws Exception {
        if (baseDataArr == null || baseDataArr.length == 0) {
            return;
        }
        String entity = getBaseDataEntity(baseDataArr);
        if (StringUtils.isEmpty(entity)) {
            return;
        }
        Map<Long, List<Integer>> rel = buildNeedUpdateBitIndexes(baseDataArr, entity, false);
        if (CollectionUtils.isEmpty(rel)) {
            return;
        }
        // 按基础资料加统一分布式锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            updateRelBit(entity, rel);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Groups bit indexes by create organization. Example with audit: a record with strategy "3",
     * create org 100 and bitindex 42 gives rel {100:[42]} and assignTypeBdMap {100:[42]}. A "5"
     * record enters neither rel nor either helper map. A "6" record goes only to the share map.
     * Two records with the same org simply append to the same list, duplicates included.
     */
    private Map<Long, List<Integer>> buildNeedUpdateBitIndexes(DynamicObject[] baseDataArr, String entity, boolean includeCreateOrg) {
        Map<Long, List<Integer>> rel = new HashMap<>(baseDataArr.length);
        Map<Long, List<Integer>> assignTypeBdMap = new HashMap<>(16);
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        for (DynamicObject data : baseDataArr) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgId = getBaseDataCreateOrgId(data);
            int bitIndex = data.getInt("bitindex");
            // Strategy "5" records never add their create organization, even on audit.
            if (includeCreateOrg && !"5".equals(ctrlStrategy)) {
                rel.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
            // 将分配类 与 智能分配且共享 基础资料收集起来
            boolean isFree = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
            boolean isAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
            if ("7".equals(ctrlStrategy) || isAssign || isFree) {
                assignTypeBdMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            } else if ("6".equals(ctrlStrategy)) {
                shareTypeBdMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        }
        // 按管控视图补充分配类与共享类基础资料涉及的组织
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        handleAssignTypeBaseData(rel, assignTypeBdMap, viewId);
        handleShareTypeBaseData(rel, shareTypeBdMap, viewId);
        return rel;
    }

    /**
     * Loads the stored bitmap of every organization in the map and clears the given bits with
     * andNot. Example: the stored bits are {3,5,9} and the indexes are [5,9], which leaves {3}.
     * runOptimize then recompresses runs before saving. Organizations with no stored bitmap are
     * skipped. The update engine runs only if at least one bitmap changed.
     */
    private void updateRelBit(String entity, Map<Long, List<Integer>> rel) throws Exception {
        // 将组织对应的bitIndex列表转为数组
        Map<Long, int[]> orgToBitIndexMap = convertListToArr(rel);
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entity);
        List<BaseDataUseRelBit> needUpdateList = new ArrayList<>(10);
        for (Map.Entry<Long, int[]> entry : orgToBitIndexMap.entrySet()) {
            BaseDataUseRelBit useRelBit = dataUseRelBitMap.get(entry.getKey());
            if (null != useRelBit) {
                RoaringBitmap bit = useRelBit.getBit();
                bit.andNot(RoaringBitmap.bitmapOf(entry.getValue()));
                bit.runOptimize();
                needUpdateList.add(useRelBit);
            }
        }
        if (!CollectionUtils.isEmpty(needUpdateList)) {
            BaseDataUseRelUpdateEngine.update(needUpdateList, entity);
        }
    }

    /**
     * Unboxes each organization's index list into an int array, keeping order and duplicates.
     * RoaringBitmap.bitmapOf treats a repeated index as a single bit.
     */
    private Map<Long, int[]> convertListToArr(Map<Long, List<Integer>> rel) {
        Map<Long, int[]> result = new HashMap<>(rel.size());
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            // 将entry构建为int[]
            List<Integer> bitIndexes = entry.getValue();
            int[] arr = new int[bitIndexes.size()];
            for (int i=0; i<bitIndexes.size(); i++) {
                arr[i] = bitIndexes.get(i);
            }
            result.put(entry.getKey(), arr);
        }
        return result;
    }

    // 从基础资料对象中 获取其entity
    private String getBaseDataEntity(DynamicObject[] baseDataArr) {
        // Returns the type name of the first record whose type has a control view, or null if none
        // has one. The callers treat null as nothing to do.
        for (DynamicObject data : baseDataArr) {
            String entityId = data.getDataEntityType().getName();
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
            if (null != ctrlView) {
                return entityId;
            }
        }
        return null;
    }

}
