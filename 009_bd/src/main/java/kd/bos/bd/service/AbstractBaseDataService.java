/*
 * Assigns bit indexes to base data records of an entity and keeps a tenant-scoped cached maximum,
 * then uses those indexes to maintain per-organization RoaringBitmap usage relations.
 * generateBaseDataBitIndexAndSourceId holds a distributed lock on tenant plus entity while it
 * reads the current maximum through getMaxBitIndex (cache first, then max(fbitindex) from the
 * entity table), numbers unindexed records and writes the new maximum back through
 * updateBaseDataBitIndexCache. The organization helpers read direct enabled, unfrozen children
 * from bos_org_structure, split by the control-unit flag, and the assign and share handlers copy
 * each parent or creating org's index list to those children in a shared orgId-to-index map.
 * saveOrUpdateRelBit, addNewBitToOrgUseRel and deleteBitFromOrgUseRel load stored relations by org
 * id, merge, add or remove bits, and hand them to the update or insert engines.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * <h3> 基础资料服务抽象类 </h3>
 * <p>
 * 1.构建基础资料的位图索引及创建组织外部源应用数据id：
 * (a)多次调用幂等
 * (b)使用分布式锁使内部方法执行唯一确定性
 * (c)通过缓存OR查DB获取当前系统基础资料位图索引的最大值
 * </p>
 */
public abstract class AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataService.class);

    /**
     * Shared by every instance and tenant; each entry holds the largest assigned bit index, as a
     * string, under a key built from entity and account id.
     */
    private static final DistributeSessionlessCache INDEX_CACHE;

    static {
        INDEX_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BASE_DATA_BIT_INDEX");
    }

    /**
     * Field paths into bos_org_structure used by the child-organization filters below.
     */
    static final String FILED_PARENT_ID = "parent.id";
    static final String FILED_ORG_ENABLE = "org.enable";
    static final String FILED_VIEW_ID = "view.id";
    static final String FILED_ORG_ID = "org.id";

    /**
     * Resource project name passed to ResManager when loading the localized overflow message.
     */
    static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * <h3> 构建基础资料的位图索引及创建组织外部源应用数据id </h3>
     * <p>
     * 1.构建基础资料的位图索引 新增的基础资料进行构建位图索引
     * 2.创建组织外部源应用数据id 空或0获取保存后的基础资料id
     * 3.过程添加分布式锁
     * </p>
     *
     * @param inputBaseDataObjs 集合
     */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] inputBaseDataObjs, String entity) {
        // 分布式锁 租户 + 基础资料实体
        String uniLockKey = String.format("BASE_DATA_BIT_INDEX_%s_%s", RequestContext.get().getAccountId(), entity);
        // One lock per tenant and entity, so two concurrent saves of the same entity cannot read
        // the same maximum and hand out the same index; the read, numbering and cache write all
        // run while it is held.
        DLock dLock = DLock.create(uniLockKey);
        // 分布式锁上锁
        dLock.lock();
        // 业务执行锁释放
        try {
            // 是否更新位图索引的最新缓存
            boolean haveChanged = false;
            // 当前位图索引最大值
            int maxBaseDataBitIndex = getMaxBitIndex(entity, inputBaseDataObjs.length);
            // 循环本次入库集合
            for (DynamicObject e : inputBaseDataObjs) {
                // 保存后获取主键赋值为sourceData
                Object sourcedata = e.get("sourcedata");
                // A null or zero sourcedata is replaced by the record's own primary key, making
                // the record its own source; the key must already be assigned and a present value
                // must be a Long for the cast.
                if (null == sourcedata || ((long) sourcedata) == 0) {
                    e.set("sourcedata", e.getPkValue());
                }
                // bit index & source index 是否为0
                if (0 == e.getInt("bitindex")) {
                    // Pre-increment hands out numbers after the current maximum, e.g. maximum 41
                    // and three unindexed records give 42, 43 and 44, with srcindex equal to
                    // bitindex; records that already have a nonzero bitindex keep it and consume
                    // no number.
                    e.set("bitindex", ++maxBaseDataBitIndex);
                    e.set("srcindex", maxBaseDataBitIndex);
                    haveChanged = true;
                }
            }
            // 是否需要更新缓存的位图索引最大值
            if (haveChanged) {
                // The cache is written only when something was numbered, and before the lock is
                // released, so the next holder reads the new maximum; getMaxBitIndex already
                // checked that this value cannot pass Integer.MAX_VALUE.
                updateBaseDataBitIndexCache(entity, String.valueOf(maxBaseDataBitIndex));
            }
        } finally {
            // Runs in finally so the lock is freed even when getMaxBitIndex throws the overflow
            // exception.
            dLock.unlock();
            dLock.close();
        }
    }


    /**
     * <h3> 更新缓存的基础资料最大位图索引 </h3>
     *
     * @param entityId    基础资料标识
     * @param binIndexMax 位图索引最大值
     */
    void updateBaseDataBitIndexCache(String entityId, String binIndexMax) {
        // Must use the same key format as getMaxBitIndex, otherwise the written maximum would
        // never be read back.
        String key = String.format("BIT_INDEX_%s_%s", entityId, RequestContext.get().getAccountId());
        INDEX_CACHE.put(key, binIndexMax);
    }

    /**
     * <h3> 获取缓存和db中基础资料最大位图索引值 </h3>
     * <p>
     * 1.先缓存中获取位图索引最大值 kv
     * 2.缓存为空时查询db (table#entity_alias)的 max(fbitindex)（使用基础资料建模指定的数据库）
     * 3.最大值加上本次数据量超出int范围时抛出异常
     * </p>
     *
     * @param entity   更改的基础资料
     * @param dataSize 本次新增的数据量
     * @return 最大位图索引
     */
    int getMaxBitIndex(String entity, int dataSize) {
        // 位图索引最大值
        int maxIndex = 0;
        String usKey = String.format("BIT_INDEX_%s_%s", entity, RequestContext.get().getAccountId());
        // 缓存数据
        String cacheData = (String) INDEX_CACHE.get(usKey);
        // A cached value wins over the database; only a missing or empty entry triggers the table
        // scan.
        if (StringUtils.isNotEmpty(cacheData)) {
            maxIndex = Integer.parseInt(cacheData);
        } else {
            IDataEntityType entityType = ORM.create().newDynamicObject(entity).getDataEntityType();
            // The table name comes from the entity's metadata alias, and the query runs on the
            // entity's own database route.
            String sql = String.format("select max(fbitindex) as bitIndex from %s;", entityType.getAlias());
            // On an empty table max() yields SQL NULL, which getInt reads as 0, so the first
            // assigned index becomes 1.
            int tempIndex = DB.query(DBRoute.of(entityType.getDBRouteKey()), sql, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getInt("bitIndex");
                }
                return 0;
            });
            if (0 != tempIndex) {
                maxIndex = tempIndex;
            }
        }
        // Written as a subtraction so the check itself cannot overflow, e.g. maximum MAX_VALUE-2
        // with 3 new records gives MAX_VALUE-3 < MAX_VALUE-2 and throws before any index is
        // assigned. A value read from the database is not cached here; only
        // updateBaseDataBitIndexCache writes the cache.
        if (Integer.MAX_VALUE - dataSize < maxIndex) {
            throw new KDBizException(ResManager.loadKDString("位图索引值超出最大范围，添加数据失败，请联系管理员。", "AbstractBaseDataService_0", SYSTEM_TYPE));
        }
        return maxIndex;
    }

    /**
     * <h3> 获取基础资料创建组织ID </h3>
     *
     * @param bdData 基础资料
     * @return 组织ID
     */
    Long getBaseDataCreateOrgId(DynamicObject bdData) {
        // 获取保存基础资料创建组织id
        Object o = bdData.get("createorg");
        // createorg may be null, a loaded org object or a raw Long id; null and any other type
        // give 0.
        if (Objects.isNull(o)) {
            return 0L;
        } else if (o instanceof DynamicObject) {
            DynamicObject createOrg = (DynamicObject) o;
            return (Long) (createOrg.getPkValue());
        } else if (o instanceof Long) {
            return (Long) bdData.get("createorg");
        }
        return 0L;
    }

    /**
     * <h3> 获取直接子组织 - 非控制组织 </h3>
     *
     * @param viewId 视图ID
     * @param orgId  组织ID
     * @return 可用组织的直接下级
     */
    List<Long> getDirectSubUnCuOrgList(Long viewId, Long orgId) {
        // Direct children of one org in the view, limited to enabled, unfrozen, non-control units;
        // rows with a null org id are skipped.
        ORM instance = ORM.create();
        List<Long> resultList = new ArrayList<>(10);
        // 视图下 - 父 - 启用
        QFilter[] qFilterArr = new QFilter[]{
                new QFilter(FILED_VIEW_ID, "=", viewId),
                new QFilter(FILED_PARENT_ID, "=", orgId),
                new QFilter(FILED_ORG_ENABLE, "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", Boolean.FALSE),
                new QFilter("isfreeze", "=", Boolean.FALSE)
        };
        try (DataSet orgIds = instance.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", FILED_ORG_ID, qFilterArr)) {
            for (Row row : orgIds) {
                if (row.getLong("org.id") != null) {
                    resultList.add(row.getLong("org.id"));
                }
            }
        }
        // Hands back a new list, so callers may modify it freely.
        return new ArrayList<>(resultList);
    }

    /**
     * <h3> 批量获取直接子组织映射 - 非控制组织 </h3>
     *
     * @param viewId    父组织视图ID
     * @param parentIds 父组织ID集合
     */
    Map<Long, List<Long>> getDirectSubUnCuOrgMapping(Long viewId, Collection<Long> parentIds) {
        return getDirectSubOrgMapping(viewId, parentIds, Boolean.FALSE);
    }

    /**
     * <h3> 获取直接子组织 - 控制组织 </h3>
     *
     * @param viewId         视图ID
     * @param parentIdOrOrgs 父组织
     * @return 可用组织的直接下级
     */
    List<Long> getDirectSubCuOrgList(Long viewId, Long parentIdOrOrgs) {
        // A single-parent batch query; a missing key means the parent has no matching control-unit
        // children, and an empty mutable list is returned instead of null.
        Map<Long, List<Long>> resultMapping = getDirectSubOrgMapping(viewId, Collections.singletonList(parentIdOrOrgs), Boolean.TRUE);
        List<Long> orgList = resultMapping.get(parentIdOrOrgs);
        if (null == orgList) {
            return new ArrayList<>(0);
        }
        return orgList;
    }

    /**
     * <h3> 批量获取直接子组织映射 - 控制组织 </h3>
     *
     * @param viewId    父组织视图ID
     * @param parentIds 父组织ID集合
     */
    public Map<Long, List<Long>> getDirectSubCuOrgMapping(Long viewId, Collection<Long> parentIds) {
        return getDirectSubOrgMapping(viewId, parentIds, Boolean.TRUE);
    }

    /**
     * <h3> 批量获取直接子组织映射</h3>
     *
     * @param viewId    父组织视图ID
     * @param parentIds 父组织ID集合
     * @param isCtrl    查询的子组织是否为控制组织
     * @return 父组织id -> 直接子组织id列表
     */
    private Map<Long, List<Long>> getDirectSubOrgMapping(Long viewId, Collection<Long> parentIds, Boolean isCtrl) {
        ORM instance = ORM.create();
        // 返回引用
        Map<Long, List<Long>> resultMapping = new HashMap<>(parentIds.size());
        // 组织视图 - 父组织ID在父组织ID集合内 - 组织启用 - 是否是控制组织 - 未冻结
        QFilter[] qFilterArr = new QFilter[]{
                new QFilter(FILED_VIEW_ID, "=", viewId),
                new QFilter(FILED_PARENT_ID, "in", parentIds),
                new QFilter(FILED_ORG_ENABLE, "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", isCtrl),
                new QFilter("isfreeze", "=", Boolean.FALSE)
        };
        DataSet orgIds = instance.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", FILED_ORG_ID + "," + FILED_PARENT_ID, qFilterArr);
        try (DataSet orgIdItr = orgIds) {
            for (Row row : orgIdItr) {
                Long orgId = row.getLong(FILED_ORG_ID);
                if (null != orgId) {
                    Long parentId = row.getLong(FILED_PARENT_ID);
                    // Groups rows by parent, e.g. rows (11, parent 1), (12, parent 1), (21, parent
                    // 2) give {1: [11, 12], 2: [21]}.
                    resultMapping.computeIfAbsent(parentId, key -> new ArrayList<>(10)).add(orgId);
                }
            }
        }
        return resultMapping;
    }

    /**
     * <h3> 查询基础资料位图索引id映射 </h3>
     * <p>
     * 根据基础资料ID集合查询对应的位图索引
     * </p>
     *
     * @param bds 基础资料ID - 准备保存/更新/删除
     * @return 位图索引 -> 保存基础资料id
     */
    Map<Integer, Long> getBaseDataBitIndex2IdMap(Collection<Long> bds, String entity) {
        // 根据基础资料ID查询
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id", "in", bds)
        };
        return this.getBaseDataBitIndex2IdMap(qFilters, entity);
    }

    /**
     * <h3> 查询基础资料位图索引id映射 </h3>
     * <p>
     * 根据过滤条件查询对应的位图索引
     * </p>
     *
     * @param bds 过滤条件，为空时返回空映射
     * @return 位图索引 -> 保存基础资料id
     */
    Map<Integer, Long> getBaseDataBitIndex2IdMap(QFilter[] bds, String entity) {
        // A null filter array returns an immutable empty map without querying.
        if (null == bds) {
            return Collections.emptyMap();
        }
        String selectFields = "id, bitindex";
        DynamicObjectCollection select = QueryServiceHelper.query(entity, selectFields, bds);
        // 基础资料bit index prepare add
        Map<Integer, Long> baseDataBitIndexM5BdMap = new HashMap<>(select.size());
        // Keyed by bitindex, so two rows sharing a bitindex keep only the last id read.
        for (DynamicObject dynamicObject : select) {
            //  对应关系集合准备
            baseDataBitIndexM5BdMap.put(
                    dynamicObject.getInt("bitindex"),
                    dynamicObject.getLong("id"));
        }
        return baseDataBitIndexM5BdMap;
    }

    /**
     * <h3> 查询基础资料位图索引id映射 </h3>
     * <p>
     * 根据基础资料ID集合查询对应的位图索引
     * </p>
     *
     * @param bds 基础资料ID - 准备保存/更新/删除
     * @return 保存基础资料id -> 位图索引
     */
    public Map<Long, Integer> getBaseDataId2BitIndexMap(Collection<Long> bds, String entity) {
        // 根据基础资料ID查询
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id", "in", bds)
        };
        String selectFields = "id, bitindex";
        // Same query as the bitindex-keyed variant, but keyed by id so each record maps to its own
        // index.
        DynamicObjectCollection select = QueryServiceHelper.query(entity, selectFields, qFilters);
        // 基础资料bit index prepare add
        Map<Long, Integer> baseDataBitIndexMap = new HashMap<>(select.size());
        for (DynamicObject dynamicObject : select) {
            //  对应关系集合准备
            baseDataBitIndexMap.put(
                    dynamicObject.getLong("id"),
                    dynamicObject.getInt("bitindex"));
        }
        return baseDataBitIndexMap;
    }

    /**
     * <h3> 更新或保存组织使用关联关系 </h3>
     * <p>
     * 以组织ID为key查询db中已有的bit关系
     *   -> db中已存在的使用组织：合并位图后更新
     *   -> db中不存在的使用组织：新增保存
     * </p>
     *
     * @param orgBaseBitRel bit关系
     */
    void saveOrUpdateRelBit(Map<Long /*orgId*/, List<Integer> /*baseDataIndex*/> orgBaseBitRel, String entity) throws Exception {
        // new bit rel from input
        Map<Long, BaseDataUseRelBit> newBitRelMap = new HashMap<>(orgBaseBitRel.size());
        // Builds a fresh bitmap per org from its index list; repeated indexes in a list collapse
        // into one bit.
        Set<Map.Entry<Long, List<Integer>>> entries = orgBaseBitRel.entrySet();
        for (Map.Entry<Long, List<Integer>> entry : entries) {
            Long orgId = entry.getKey();
            List<Integer> index = entry.getValue();
            BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
            bitRel.setOrgId(orgId);
            RoaringBitmap bit = new RoaringBitmap();
            int[] indexArr = new int[index.size()];
            for (int i = 0; i < index.size(); i++) {
                indexArr[i] = index.get(i);
            }
            bit.add(indexArr);
            bitRel.setBit(bit);
            newBitRelMap.put(orgId, bitRel);
        }
        // old bit rel from db
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgBaseBitRel.keySet(), entity);
        List<BaseDataUseRelBit> needUpdateList = new ArrayList<>(10);
        // 循环db查询结果，获取相同orgId关系进行merge
        for (Map.Entry<Long, BaseDataUseRelBit> entry : dataUseRelBitMap.entrySet()) {
            // 移除已有关系
            BaseDataUseRelBit remove = newBitRelMap.remove(entry.getKey());
            if (null != remove) {
                BaseDataUseRelBit value = entry.getValue();
                // 合并新关联位图
                value.getBit().or(remove.getBit());
                needUpdateList.add(value);
            }
        }
        // 数据库中已存在关联关系的进行更新
        BaseDataUseRelUpdateEngine.update(needUpdateList, entity);
        // 数据库中不存在关联关系的进行新增
        BaseDataUseRelUpdateEngine.insert(newBitRelMap.values(), entity);
    }

    /**
     * <h3> 执行任务分配类型基础资料位图索引更新 </h3>
     *
     * @param orgBaseBitRel    根据组织的基础资料最新映射关系/需要执行的下级使用集合任务
     * @param assignTypeBaseBd 更新任务
     */
    void handleAssignTypeBaseData(Map<Long, List<Integer>> orgBaseBitRel, Map<Long, List<Integer>> assignTypeBaseBd, Long viewId) {
        // No assignment tasks means orgBaseBitRel is left untouched.
        if (CollectionUtils.isEmpty(assignTypeBaseBd)) {
            return;
        }
        // 非控制组织获取       key:orgId -> value:orgId.child
        Map<Long, List<Long>> unCuOrgMapping = this.getDirectSubUnCuOrgMapping(viewId, assignTypeBaseBd.keySet());
        // 循环EACH父级组织对应的直接非控制子组织
        for (Map.Entry<Long, List<Long>> entry : unCuOrgMapping.entrySet()) {
            List<Long> disableChildOrgIds = entry.getValue();
            if (CollectionUtils.isEmpty(disableChildOrgIds)) {
                continue;
            }
            // 父级组织拥有的位图索引
            List<Integer> indexArr = assignTypeBaseBd.get(entry.getKey());
            // 挨个分配非控制子组织
            disableChildOrgIds.forEach(org ->
                    orgBaseBitRel.computeIfAbsent(org,
                            (key) -> new ArrayList<>(indexArr.size())).addAll(indexArr));
        }
    }


    /**
     * <h3> 执行共享类型基础资料位图索引更新 </h3>
     *
     * @param orgBaseBitRel     根据组织的基础资料最新映射关系/需要执行的下级使用集合任务
     * @param shareTypeBasedata 共享类型基础资料
     * @param viewId            组织视图
     */
    void handleShareTypeBaseData(Map<Long, List<Integer>> orgBaseBitRel, Map<Long, List<Integer>> shareTypeBasedata, Long viewId) {
        // An empty share map leaves orgBaseBitRel untouched.
        if (CollectionUtils.isEmpty(shareTypeBasedata)) {
            return;
        }
        // 循环EACH创建组织，获取其全部下级组织
        Set<Map.Entry<Long, List<Integer>>> entries = shareTypeBasedata.entrySet();
        for (Map.Entry<Long, List<Integer>> entry : entries) {
            Long createOrgId = entry.getKey();
            List<Long> createOrgIds = Collections.singletonList(createOrgId);
            // Unlike the assign path, every subordinate org that OrgUnitServiceHelper returns for
            // the creating org in this view receives the indexes, whether or not it is a control
            // unit.
            List<Long> allChildOrgIds = OrgUnitServiceHelper
                    .getAllSubordinateOrgs(viewId, createOrgIds, false);
            if (CollectionUtils.isEmpty(allChildOrgIds)) {
                continue;
            }
            // 创建组织拥有的位图索引
            List<Integer> indexArr = entry.getValue();
            // 挨个分配全部下级组织
            allChildOrgIds.forEach(org ->
                    orgBaseBitRel.computeIfAbsent(org,
                            (key) -> new ArrayList<>(indexArr.size())).addAll(indexArr));
        }
    }

    /**
     * <h3> 查询基础资料的个性化数据 </h3>
     * <p>
     * 按创建组织分组源基础资料id
     * </p>
     *
     * @param dataIds 源基础资料id
     * @return 创建组织id -> 源基础资料id集合
     */
    Map<Long, Set<Long>> selectCustomDataFromDb(String entity, Collection<Long> dataIds) {
        // Groups by creating org: each creator maps to the set of sourcedata ids of the custom
        // rows it owns.
        Map<Long, Set<Long>> customBasedataMap = new HashMap<>(16);
        DynamicObjectCollection customData = selectCustomDataCollection(entity, dataIds, "createorg, sourcedata");
        for (DynamicObject baseData : customData) {
            Long creator = baseData.getLong("createorg");
            Long orgIndex = baseData.getLong("sourcedata");
            customBasedataMap.computeIfAbsent(creator,
                    key -> new HashSet<>(16)).add(orgIndex);
        }
        return customBasedataMap;
    }

    /**
     * <h3> 查询存在个性化数据的源基础资料id </h3>
     *
     * @param dataIds 源基础资料id
     * @return 存在个性化数据的源基础资料id
     */
    public Set<Long> selectCustomDataIds(String entity, Collection<Long> dataIds) {
        //custom data
        DynamicObjectCollection customData = selectCustomDataCollection(entity, dataIds, "sourcedata");
        // An empty result returns an immutable empty set, so callers must not add to it.
        if (customData.isEmpty()) {
            return Collections.emptySet();
        }
        // result list
        Set<Long> dbOrg = new HashSet<>(customData.size());
        customData.forEach(data -> dbOrg.add(data.getLong("sourcedata")));
        return dbOrg;
    }

    /**
     * <h3> 个性化数据与创建组织映射关系集合 </h3>
     *
     * @param dataIds 源基础资料id
     * @return 个性化数据id -> 创建组织id集合
     */
    public Map<Long, Set<Long>> selectCustomDataMap(String entity, Collection<Long> dataIds) {
        //custom data
        DynamicObjectCollection customData = selectCustomDataCollection(entity, dataIds, "id, createorg");
        // An empty result returns an immutable empty map.
        if (customData.isEmpty()) {
            return Collections.emptyMap();
        }
        // result list
        Map<Long, Set<Long>> customData2OrgMap = new HashMap<>(16);
        for (DynamicObject baseData : customData) {
            Long dataId = baseData.getLong("id");
            Long orgId = baseData.getLong("createorg");
            // A data id appears once per row, so each set normally holds the single creating org
            // of that custom row.
            customData2OrgMap.computeIfAbsent(dataId,
                    key -> new HashSet<>(1)).add(orgId);
        }
        return customData2OrgMap;
    }

    /**
     * <h3> 查询个性化数据集合（id与主数据id不同的数据） </h3>
     *
     * @param entity       实体标识
     * @param dataIds      源基础资料id
     * @param selectFields 查询字段
     * @return 个性化数据的查询集合
     */
    DynamicObjectCollection selectCustomDataCollection(String entity, Collection<Long> dataIds, String selectFields) {
        // Compares the id column with the fmasterid column, keeping only rows that are not their
        // own master record.
        QFilter qFilter = QFilter.sqlExpress("id", "!=", "fmasterid");
        // 根据源基础资料id查询
        QFilter[] qFilters = new QFilter[]{
                new QFilter("sourcedata", "in", dataIds),
                qFilter
        };
        return QueryServiceHelper.query(entity, selectFields, qFilters);
    }

    /**
     * <h3> 集合转数组 </h3>
     *
     * @param orgs 集合
     * @return 数组
     */
    int[] covertIntegerList2IntArr(Collection<Integer> orgs) {
        // Null or empty input gives a zero-length array; a null element would fail on unboxing.
        if (CollectionUtils.isEmpty(orgs)) {
            return new int[0];
        }
        int[] arr = new int[orgs.size()];
        int i = 0;
        for (Integer org : orgs) {
            arr[i] = org;
            i++;
        }
        return arr;
    }

    /**
     * <h3> 数组转集合</h3>
     *
     * @param values 数组
     * @return 集合 set
     */
    Set<Integer> coverIntArr2Collection(int[] values) {
        if (null == values || 0 == values.length) {
            return Collections.emptySet();
        }
        // Duplicates collapse and order is lost; null or empty input gives an immutable empty set.
        return Arrays.stream(values).boxed().collect(Collectors.toSet());
    }

    /**
     * <h3> 获取基础资料创建组织ID </h3>
     *
     * @param data 基础资料数据包
     * @return 创建组织ID 空->0  0->0
     */
    Long getCreateOrgId(DynamicObject data) {
        // The instanceof tests also cover null, which falls through to 0, matching
        // getBaseDataCreateOrgId.
        Object createOrg = data.get("createorg");
        if (createOrg instanceof DynamicObject) {
            DynamicObject dyOrg = (DynamicObject) createOrg;
            return (Long) dyOrg.getPkValue();
        } else if (createOrg instanceof Long) {
            return (Long) createOrg;
        }
        return 0L;
    }

    /**
     * <h3> 向组织使用关联关系中新增基础资料位</h3>
     * 查询所有关联关系
     * 不存在关联关系的组织：新的位图set对应组织ID，加入新增组
     * 已存在关联关系的组织：加入新位，加入更新组
     *
     * @param indexArr  新增的位图索引
     * @param updates   已存在的更新集合
     * @param inserts   新创建的集合准备保存
     * @param targetOrg 目标组织集合
     */
    void addNewBitToOrgUseRel(String entity, int[] indexArr, List<BaseDataUseRelBit> updates, List<BaseDataUseRelBit> inserts, Collection<Long> targetOrg)
            throws Exception {
        // 当前使用的基础资料与组织的关联关系
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(targetOrg, entity);
        // 创建新的待分配BIT
        RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
        newBit.runOptimize();
        // 全量分配组织下基础资料BIT
        for (Long org : targetOrg) {
            // Removing from the loaded map splits targets into orgs with a stored relation
            // (updated) and orgs without one (inserted); callers persist both lists.
            BaseDataUseRelBit relBit = useRelBitMap.remove(org);
            if (null == relBit) {
                relBit = new BaseDataUseRelBit();
                relBit.setOrgId(org);
                relBit.setBit(newBit);
                inserts.add(relBit);
                continue;
            }
            // 更新关联关系
            RoaringBitmap bit = relBit.getBit();
            // The stored bitmap is changed in place and then compacted; runOptimize converts
            // suitable containers to run-length form to shrink the stored size.
            bit.add(indexArr);
            bit.runOptimize();
            updates.add(relBit);
        }
    }

    /**
     * <h3> 从组织使用关联关系中剔除基础资料位 </h3>
     * 1、查询组织的关联关系
     * 2、存在关联关系的组织减去待剔除的位
     * 3、将需要update的关联关系对象添加至更新组
     *
     * @param indexArr  待剔除的索引数组
     * @param selfOrg   当前变更的组织
     * @param updateRel 需要更新的关联关系
     */
    void deleteBitFromOrgUseRel(String entity, int[] indexArr, List<Long> selfOrg, List<BaseDataUseRelBit> updateRel) throws Exception {
        // condition param
        Map<Long, BaseDataUseRelBit> deleteBitRelMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(selfOrg, entity);
        // Orgs without a stored relation are skipped, and nothing is inserted; e.g. stored {1,2,3}
        // with indexArr {2} becomes {1,3}.
        RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
        // 逐个组织剔除基础资料BIT
        for (Long org : selfOrg) {
            BaseDataUseRelBit relBit = deleteBitRelMap.remove(org);
            if (null != relBit) {
                RoaringBitmap bit = relBit.getBit();
                bit.andNot(newBit);
                bit.runOptimize();
                updateRel.add(relBit);
            }
        }
    }

    /**
     * <h3> 表统一锁获取 </h3>
     *
     * @param entity 实体
     * @return key
     */
    String getBaseDataUnifiedLockKey(String entity) {
        // Uses a different key format from the bit-index lock, so it names a separate table-wide
        // lock per entity and tenant.
        return String.format("bd_%s_%s", entity, RequestContext.get().getAccountId());
    }

}
