/*
 * Answers which base-data records each organisation may use. It reads per-organisation use bitmaps
 * from BaseDataUseRelQueryEngine, where each set bit is a record's bitindex, and joins them with
 * record rows fetched by bitindex, srcindex, createorg and ctrlstrategy. assignQueryByOrg drives
 * the organisation-centred path: it fills the instance maps, then querySubOrgData and
 * queryOnFreeData hand each organisation and bit index pair to assignDataPack or freeDataPack,
 * which read those maps to pick either the record at that index or its source record. The
 * assignQueryByData overloads and assignQuery go from records to the organisations whose bitmaps
 * hold their indexes, adding organisations that created their own copies. queryUnAssignData and
 * getAssignTypeDataList list records for a single organisation.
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
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料级分配关系查询服务
 */
public class AssignQueryService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(AssignQueryService.class);

    /**
     * Compared with excludeOrdId in getAllCuSubordinateOrgIds; when equal, the subordinate lookup
     * is replaced by the view-wide list of control-unit organisations.
     */
    private static final Long ORG_ROOT_ID = 100000L;

    /**
     * Status field name used in the record filters of queryUnAssignData, where it is matched
     * against BillStatus.C.
     */
    private static final String BILL_STATUS = "status";

    /**
     * 定制数据映射关系
     */
    private Map<Integer, Integer> customIndex2SrcIndexMap = new HashMap<>(16);

    /**
     * Maps a source bit index to the creating organisations of every copy row pointing at it; the
     * pack methods substitute the source record only for organisations in this set. Like
     * customIndex2SrcIndexMap and the two fields below, it is filled by assignQueryByOrg and
     * initSrcData, and nothing in this class clears it, so entries from earlier calls on the same
     * instance remain.
     */
    private Map<Integer, Set<Long>> customSrcIndex2OrgMap = new HashMap<>(16);

    /**
     * Maps a bit index to its creating organisation for rows whose bitindex equals their srcindex
     * and whose creator is among the queried organisations; the pack methods use it to leave an
     * index out for the organisation that created it.
     */
    private Map<Integer, Long> indexCreateOrgMap = new HashMap<>(16);

    /**
     * Ids of rows created by the use organisation, gathered from the main query and from
     * initSrcData; a data id found here is handed to the organisation unchanged.
     */
    private Set<Long> queryOrgDataIds = new HashSet<>(16);


    /**
     * 查询未被指定的数据列表，通过bitmap过滤 查询自由数据，自定义传递的组织与上级集团组织共享的数据
     *
     * @param entity        基础资料实体
     * @param selectOrgId   查询组织
     * @return 未被当前组织使用的数据ID
     */
    public Collection<Long> queryUnAssignData(String entity,Long selectOrgId) {
        //自由的数据
        Map<Integer, Long> index2IdMap = new HashMap<>(16);
        // Collects ctrlstrategy '2' rows in status C keyed by bitindex; a later row with the same
        // bitindex replaces an earlier one, so the result holds one id per index.
        QFilter[] filters = {new QFilter("ctrlstrategy", "=", "2"), new QFilter(BILL_STATUS, "=", BillStatus.C.name())};
        DynamicObject[] freeDataArr = BusinessDataServiceHelper.load(entity, "id, bitindex", filters);
        for (DynamicObject data : freeDataArr) {
            index2IdMap.put(data.getInt("bitindex"), (Long) data.getPkValue());
        }

        //获取上级集团组织
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // A null selectOrgId is looked up as organisation 0, so the filter never receives null.
        QFilter[] orgFilters = {new QFilter("view", "=", ctrlView.getPkValue()), new QFilter("org", "=", selectOrgId == null ? 0L : selectOrgId)};
        DynamicObject parOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "parent.id", orgFilters);
        if (null != parOrg) {
            long parentOrgId = parOrg.getLong("parent.id");
            // A parent id of 0 skips the group data step.
            if (0L != parentOrgId) {
                //上级组织的可共享的集团数据
                QFilter[] assignFilters = {new QFilter("ctrlstrategy", "=", "1"), new QFilter("createorg", "=", parentOrgId),
                        new QFilter(BILL_STATUS, "=", BillStatus.C.name())};
                // Adds the ctrlstrategy '1' records created by the parent organisation into the
                // same index map as the free records.
                DynamicObject[] cuAssignDataArr = BusinessDataServiceHelper.load(entity, "id, bitindex", assignFilters);
                for (DynamicObject data : cuAssignDataArr) {
                    index2IdMap.put(data.getInt("bitindex"), (Long) data.getPkValue());
                }
            }
        }
        try {
            //当前组织使用的位图
            List<Integer> indexList = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(selectOrgId, entity);
            // When the organisation uses no index, every collected record counts as unassigned.
            if (CollectionUtils.isEmpty(indexList)) {
                return index2IdMap.values();
            }
            // Drops each index the organisation already uses. Example: collected indexes {3, 5, 7}
            // and used {5} leave the ids at 3 and 7.
            indexList.forEach(index2IdMap::remove);
            // The returned collection is the values view of the local map.
            return index2IdMap.values();
        } catch (Exception e) {
            // If reading the bitmap throws, the error is logged and an empty set is returned
            // instead of the collected records.
            LOGGER.error("查询组织位图数据异常", e);
        }
        return Collections.emptySet();

    }

    /**
     * 基础资料级分配关系查询，通过组织查询
     *
     * @param entity   基础资料实体
     * @param useOrgId 使用组织
     * @param orgIds   数据所属
     * @return 组织->数据
     * @throws Exception                异常
     */
    public Map<Long, Set<Long>> assignQueryByOrg(String entity, Long useOrgId, Set<Long> orgIds) throws Exception {
        //这里查询的组织不包括当前组织
        orgIds.remove(useOrgId);

        // By this point useOrgId has been removed from orgIds, so the caller's set is changed. The
        // direct subordinate list is then narrowed to orgIds, and the remaining organisations go
        // to otherOrgIds, which makes the two groups disjoint.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        List<Long> subCuOrgIds = getDirectSubCuOrgList((Long) ctrlView.getPkValue(), useOrgId);
        //直属的集团子组织
        subCuOrgIds.retainAll(orgIds);
        // 非直属子集团的组织
        Set<Long> otherOrgIds = new HashSet<>(orgIds);
        // Example: orgIds {10, 11, 12} with direct subordinates {11, 13} gives subCuOrgIds [11]
        // and otherOrgIds {10, 12}.
        otherOrgIds.removeAll(subCuOrgIds);

        //查询使用组织下，所有组织对应的基础资料bit坐标
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        // Union of every index used by any queried organisation, so that one record query below
        // covers all of them.
        Set<Integer> bitIndexSet = new HashSet<>(16);

        Map<Long, Set<Integer>> useOrgIndexMap = new HashMap<>(orgIds.size());
        for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            RoaringBitmap bit = entry.getValue().getBit();
            //位图序号
            Set<Integer> indexes = coverIntArr2Collection(bit.toArray());
            bitIndexSet.addAll(indexes);
            // The per-organisation index sets are kept for the per-organisation walk in
            // querySubOrgData and queryOnFreeData.
            useOrgIndexMap.put(entry.getKey(), indexes);
        }

        //查询位图坐标对应的数据（排除管控策略为6的数据），区分自由分配数据与集团分配、定制数据
        QFilter[] filters = {new QFilter("ctrlstrategy", "!=", "6"), new QFilter("bitindex", "in", bitIndexSet)};
        //自由的数据
        Map<Integer, Long> freeIndex2IdMap = new HashMap<>(16);
        //需要进行分配的集团级的数据
        Map<Integer, Long> cuAssignIndexIdMap = new HashMap<>(16);
        // Each returned row is classified in several independent ways below, so one row can feed
        // several maps.
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, bitindex, createorg, srcindex, ctrlstrategy", filters);
        for (DynamicObject baseData : collection) {
            Integer index = baseData.getInt("bitindex");
            Integer srcIndex = baseData.getInt("srcindex");
            Long createOrgId = baseData.getLong("createorg");
            // A row whose bitindex equals its srcindex is an original record; its creator is
            // remembered so that organisation is not handed its own record back.
            if (index.equals(srcIndex) && orgIds.contains(createOrgId)) {
                //占化资料的坐标
                indexCreateOrgMap.put(index, createOrgId);
            }
            //当前组织的源开数据
            Long dataId = baseData.getLong("id");
            // Rows created by the use organisation are marked so the pack methods pass them
            // through unchanged.
            if (useOrgId.equals(createOrgId)) {
                queryOrgDataIds.add(dataId);
            }
            String ctrlStrategy = baseData.getString("ctrlstrategy");
            // ctrlstrategy '2' rows go to the free map and every other fetched strategy goes to
            // the group assignment map; strategy '6' rows were already excluded by the filter.
            if ("2".equals(ctrlStrategy)) {
                freeIndex2IdMap.put(index, dataId);
            } else {
                cuAssignIndexIdMap.put(index, dataId);
            }
            // A row whose bitindex differs from its srcindex is a copy. Its index is linked to the
            // source index, and its creator joins the set of organisations that copied that
            // source.
            if (!index.equals(srcIndex) && orgIds.contains(createOrgId)) {
                customIndex2SrcIndexMap.put(index, srcIndex);
                customSrcIndex2OrgMap.computeIfAbsent(srcIndex, k->new HashSet<>(1)).add(createOrgId);
            }
        }
        //可能存在定制了本组织数据，但是没有定制集团。
        Map<Integer, Long> srcDataMap = initSrcData(entity, useOrgId);

        // initSrcData has to run after the loop because it reads customIndex2SrcIndexMap. Direct
        // subordinates are checked against free and group records, the other organisations only
        // against free records. The two organisation groups are disjoint, so putAll overwrites no
        // entry.
        Map<Long, Set<Long>> useOrgDataMap = querySubOrgData(subCuOrgIds, useOrgIndexMap, freeIndex2IdMap, cuAssignIndexIdMap,
                srcDataMap, useOrgId);
        useOrgDataMap.putAll(queryOnFreeData(otherOrgIds, useOrgIndexMap, freeIndex2IdMap, srcDataMap));
        return useOrgDataMap;
    }

    /**
     * 源头数据
     *
     * @param entity   基础资料实体
     * @param useOrgId 使用组织
     * @return key：bit坐标 value：数据Id
     */
    private Map<Integer, Long> initSrcData(String entity, Long useOrgId) {
        // Loads the source rows for every srcindex recorded by copy rows, keyed by bitindex so the
        // pack methods can look up a source id by srcindex; without copies no query is made and
        // the map stays empty.
        Map<Integer, Long> srcDataMap = new HashMap<>(16);
        if (!customIndex2SrcIndexMap.isEmpty()) {
            QFilter[] customFilters = {new QFilter("bitindex", "in", customIndex2SrcIndexMap.values())};
            DynamicObjectCollection query = QueryServiceHelper.query(entity, "id,createorg, bitindex", customFilters);
            for (DynamicObject dynamicObject : query) {
                Long dataId = dynamicObject.getLong("id");
                srcDataMap.put(dynamicObject.getInt("bitindex"), dataId);
                Long createOrgId = dynamicObject.getLong("createorg");
                // Source rows created by the use organisation also join queryOrgDataIds, which
                // freeDataPack requires before it substitutes a source id.
                if (useOrgId.equals(createOrgId)) {
                    queryOrgDataIds.add(dataId);
                }
            }
        }
        return srcDataMap;
    }

    /**
     * 查询可下级的数据
     *
     * @param orgIds               需要下载的直属组织
     * @param useOrgIndexMap       使用组织对应的bit坐标关系
     * @param freeIndex2IdMap      自由数据映射关系 key： bit坐标 value：数据Id
     * @param cuAssignIndexIdMap   上级集团分配的数据
     * @param srcDataMap           源头数据
     * @param useOrgId             使用组织
     * @return 组织->数据
     */
    private Map<Long, Set<Long>> querySubOrgData(List<Long> orgIds,
                                                 Map<Long, Set<Integer>> useOrgIndexMap,
                                                 Map<Integer, Long> freeIndex2IdMap,
                                                 Map<Integer, Long> cuAssignIndexIdMap,
                                                 Map<Integer, Long> srcDataMap,
                                                 Long useOrgId) {
        Map<Long, Set<Long>> useOrgDataMap = new HashMap<>(orgIds.size());
        /*
           直属集团子组织的每个组织可用的bit坐标关系 进行遍历
         */
        for (Long orgId : orgIds) {

            // Organisations without used indexes get no entry in the result.
            Set<Integer> useIndexes = useOrgIndexMap.get(orgId);
            if (CollectionUtils.isEmpty(useIndexes)) {
                continue;
            }

            for (Integer useIndex : useIndexes) {
                // A free record at the index takes precedence. Only when there is none is the
                // group assignment map consulted, and a missing id there makes assignDataPack
                // return without adding anything.
                Long dataId = freeIndex2IdMap.get(useIndex);
                if (null != dataId) {
                    freeDataPack(srcDataMap, useOrgDataMap, orgId, useIndex, dataId);
                    continue;
                }
                //集团上级分配给当前组织的数据
                dataId = cuAssignIndexIdMap.get(useIndex);
                assignDataPack(srcDataMap, useOrgDataMap, orgId, useIndex, dataId);
            }
        }
        return useOrgDataMap;
    }

    private void assignDataPack(Map<Integer, Long> srcDataMap,
                                Map<Long, Set<Long>> useOrgDataMap,
                                Long orgId,
                                Integer useIndex,
                                Long dataId) {
        // The checks run in order. The method returns when there is no record or when the
        // organisation created the original at this index. A record created by the use
        // organisation, or one that is not a copy, is added as is. A copy is replaced by its
        // source record only when the source was loaded and this organisation is among the copy
        // creators.
        Long createOrgId = indexCreateOrgMap.get(useIndex);
        //创建组织是自身就跳过,保障bitIndex与dataId一一对应
        if (null == dataId || orgId.equals(createOrgId)) {
            return;
        }
        //当前组织创建的数据直接加入
        if (queryOrgDataIds.contains(dataId)) {
            useOrgDataMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(dataId);
            return;
        }
        //添加其他组织定制生效的
        Integer srcIndex = customIndex2SrcIndexMap.get(useIndex);
        if (null == srcIndex) {
            useOrgDataMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(dataId);
            return;
        }
        Long srcDataId = srcDataMap.get(srcIndex);
        //获取共享过该数据的所有组织
        Set<Long> createOrgIds = customSrcIndex2OrgMap.get(srcIndex);
        //判断集团分配的数据,是否被源开组织定制了。是并且该组织在共享组织里面。
        if (null != srcDataId && !CollectionUtils.isEmpty(createOrgIds) && createOrgIds.contains(orgId)) {
            useOrgDataMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(srcDataId);
        } else {
            useOrgDataMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(dataId);
        }
    }

    private void freeDataPack(Map<Integer, Long> srcDataMap,
                              Map<Long, Set<Long>> useOrgDataMap,
                              Long orgId,
                              Integer useIndex,
                              Long dataId) {
        // Unlike assignDataPack, a free record that was not created by the use organisation and
        // has no matching source adds nothing.
        Long createOrgId = indexCreateOrgMap.get(useIndex);
        //创建组织是自身就跳过,保障bitIndex与dataId一一对应
        if (null == dataId || orgId.equals(createOrgId)) {
            return;
        }
        //当前组织创建的数据直接加入
        if (queryOrgDataIds.contains(dataId)) {
            useOrgDataMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(dataId);
            return;
        }
        //自由数据如果源开组织定制了，源开组织是当前组织，加上源头数据
        Integer srcIndex = customIndex2SrcIndexMap.get(useIndex);
        // srcIndex may be null here; the HashMap lookup then returns null and the branch below is
        // skipped.
        Long srcDataId = srcDataMap.get(srcIndex);
        if (null != srcIndex && srcDataId != null) {
            //获取共享过该数据的所有组织
            Set<Long> createOrgIds = customSrcIndex2OrgMap.get(srcIndex);
            //判断自由分配的数据,是否被源开组织定制了。是并且该组织在共享组织里面。
            if (!CollectionUtils.isEmpty(createOrgIds) && createOrgIds.contains(orgId) && queryOrgDataIds.contains(srcDataId)) {
                useOrgDataMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(srcDataId);
            }
        }
    }

    /**
     * 查找集团的自由数据
     *
     * @param orgIds          开放给集团和集团下级组织的组织ID集合
     * @param useOrgIndexMap  使用组织对应的bit坐标关系
     * @param freeIndex2IdMap 自由数据映射关系 key： bit坐标 value：数据Id
     * @param srcDataMap 源头数据
     * @return 组织->数据
     */
    private Map<Long, Set<Long>> queryOnFreeData(Set<Long> orgIds, Map<Long, Set<Integer>> useOrgIndexMap, Map<Integer, Long> freeIndex2IdMap,
                                                 Map<Integer, Long> srcDataMap) {
        // These organisations are only checked against free records; group assignment records at
        // their indexes are not considered.
        Map<Long, Set<Long>> useOrgDataMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Set<Integer> useIndexes = useOrgIndexMap.get(orgId);
            if (CollectionUtils.isEmpty(useIndexes)) {
                continue;
            }
            for (Integer useIndex : useIndexes) {
                Long dataId = freeIndex2IdMap.get(useIndex);
                freeDataPack(srcDataMap, useOrgDataMap, orgId, useIndex, dataId);
            }
        }

        return useOrgDataMap;
    }


    /**
     * 判断基础资料是否为物料信息
     *
     * @param entity 实体
     * @return Boolean
     */
    private boolean isMaterialInfo(String entity) {
        // Entity types that are not base data yield false; for base data the result is whether
        // getMasteridType() equals 2.
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            return 2 == basedataEntityType.getMasteridType();
        }
        return false;
    }

    /**
     * @param orgIds 组织ID
     * @return key orgId
     */
    private Map<String, String> getOrgNameByOrgId(Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        Map<String, String> orgNameMap = new HashMap<>(orgIds.size());
        QFilter[] filters = {new QFilter("id", "in", orgIds)};
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            Object id = entry.getKey();
            DynamicObject org = entry.getValue();
            String name = org.getString("name");
            // Keys are the ids as strings, so a lookup needs String.valueOf of the Long id.
            orgNameMap.put(String.valueOf(id), name);
        }
        return orgNameMap;
    }

    /**
     * 查询指定数据的使用组织
     *
     * @param entity       基础资料实体
     * @param dataIds      数据ID
     * @param useOrgId     使用组织
     * @param ctrlStrategy 管控类型
     * @return key：使用组织 value：被分配的数据
     * @throws Exception 异常
     */
    public Map<Long, List<Long>> assignQueryByData(String entity, List<Long> dataIds, Long useOrgId, String ctrlStrategy)
            throws Exception {
        // ctrlStrategy '1' takes the subordinate control organisations of useOrgId, and '2' takes
        // every control-unit organisation in the view except useOrgId. Any other value leaves the
        // set empty, so the bitmap step and the custom step both add nothing and an empty map is
        // returned.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        /*
           取主数据最有组织分配的组织
         */
        Set<Long> orgIds = Collections.emptySet();
        if ("1".equals(ctrlStrategy)) {
            orgIds = getAllCuSubordinateOrgIds(viewId, useOrgId);
        } else if ("2".equals(ctrlStrategy)) {
            orgIds = getAllCuOrgByViewId(viewId, useOrgId);
        }
        Map<Long, List<Long>> assignMap = new HashMap<>(dataIds.size());

        assignMap.putAll(getAssignDataFromUseBit(entity, dataIds, orgIds));
        /*
           查询本地定制的数据，在可使用组织里面的
         */
        Map<Long, Set<Long>> personalData = selectCustomDataFromDb(entity, dataIds);
        for (Map.Entry<Long, Set<Long>> entry : personalData.entrySet()) {
            Long orgId = entry.getKey();
            // Custom rows count only for organisations in the candidate set; their ids are
            // appended to that organisation's list from the bitmap step or to a new list.
            if (orgIds.contains(orgId)) {
                assignMap.computeIfAbsent(orgId, k->new ArrayList<>(10)).addAll(entry.getValue());
            }
        }
        return assignMap;
    }

    public Map<Long, RoaringBitmap> assignQueryByData(String entity, String ctrlStrategy, List<Long> dataIds, Long useOrgId)
            throws Exception {
        // Uses the same organisation selection as the list overload, but the results are bitmaps
        // of bit indexes rather than lists of data ids.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        /*
           取主数据最有组织分配的组织
         */
        Set<Long> orgIds = Collections.emptySet();
        if ("2".equals(ctrlStrategy)) {
            orgIds = getAllCuOrgByViewId(viewId, useOrgId);
        } else if ("1".equals(ctrlStrategy)) {
            orgIds = getAllCuSubordinateOrgIds(viewId, useOrgId);
        }
        Map<Long, RoaringBitmap> assignMap = new HashMap<>(dataIds.size());

        assignMap.putAll(getAssignDataFromUseBit(entity, orgIds, dataIds));
        /*
           查询本地定制的数据，在可使用组织里面的
         */
        Map<Long, Set<Integer>> personalData = selectCustomData(dataIds, entity);
        for (Map.Entry<Long, Set<Integer>> entry : personalData.entrySet()) {
            Long orgId = entry.getKey();
            if (orgIds.contains(orgId)) {
                // The custom source indexes are OR-ed into the organisation's bitmap, or start a
                // new one, and the bitmap is run-length optimised after each merge. Example:
                // bitmap {4} plus custom indexes {2, 4} gives {2, 4}.
                int[] indexes = covertIntegerList2IntArr(entry.getValue());
                RoaringBitmap bit = assignMap.get(orgId);
                if (bit == null){
                    bit = RoaringBitmap.bitmapOf(indexes);
                    assignMap.put(orgId, bit);
                }else {
                    bit.add(indexes);
                }
                bit.runOptimize();
            }
        }
        return assignMap;
    }

    /**
     *  查询本地定制的数据，在可使用组织里面的
     * @param dataIds  基础资料ids
     * @param entity   基础资料实体
     * @return 创建组织->源数据bit坐标
     */
    private Map<Long,Set<Integer>> selectCustomData(Collection<Long> dataIds,String entity){
        // Groups the srcindex of each custom row under its creating organisation; duplicate
        // indexes collapse in the set.
        Map<Long,Set<Integer>> personalDataMap = new HashMap<>(16);
        //查询本地定制的数据，在可使用组织里面的
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds,"createorg, srcindex");
        for (DynamicObject baseData : collection) {
            Long creator = baseData.getLong("createorg");
            Integer srcBitIndex = baseData.getInt("srcindex");
            personalDataMap.computeIfAbsent(creator, k -> new HashSet<>(16)).add(srcBitIndex);
        }
        return personalDataMap;
    }

    /**
     * @param entity  基础资料实体
     * @param dataIds 数据ID
     * @param orgIds  组织ID
     * @return 组织ID->组织可以使用的数据
     * @throws Exception 异常
     */
    private Map<Long, List<Long>> getAssignDataFromUseBit(String entity, List<Long> dataIds, Collection<Long> orgIds)
            throws Exception {
        // Returns an empty map when no organisations are given or when none of them has a bitmap.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        /*
           获取组织的位图
         */
        Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        if (CollectionUtils.isEmpty(relBitMap)) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> assignMap = new HashMap<>(16);
        Map<Integer, Long> index2IdMap = getBaseDataBitIndex2IdMap(dataIds, entity);
        int[] bitIndexArr = covertIntegerList2IntArr(index2IdMap.keySet());
        for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
           /*
              有些数据可能本组织没有用到位图的使用关系
            */
            BaseDataUseRelBit useRelBit = entry.getValue();
            RoaringBitmap bit = useRelBit.getBit();
            //将查询数据与bit数据关联
            bit.and(RoaringBitmap.bitmapOf(bitIndexArr));
            for (Integer bitIndex : bit) {
                Long dataId = index2IdMap.get(bitIndex);
                // Organisations with no remaining bits get no entry.
                assignMap.computeIfAbsent(entry.getKey(), k->new ArrayList<>(10)).add(dataId);
            }
        }
        return assignMap;
    }

    /**
     * 基础资料分配查询 根据使用组织
     *
     * @param entity  基础资料实体
     * @param dataIds 数据ID
     * @param orgIds  组织ID
     * @return Map<Long, RoaringBitmap>
     * @throws Exception 异常
     */
    private Map<Long, RoaringBitmap> getAssignDataFromUseBit(String entity, Collection<Long> orgIds, List<Long> dataIds)
            throws Exception {
        // Returns an empty map early when there are no organisations, no bitmaps, or no requested
        // data id that resolves to a bit index.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        // 获取组织的位图
        Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        if (CollectionUtils.isEmpty(relBitMap)) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> id2BitIndexMap = getBaseDataId2BitIndexMap(dataIds, entity);
        if (id2BitIndexMap.isEmpty()){
            return Collections.emptyMap();
        }
        int[] bitIndexArr = covertIntegerList2IntArr(id2BitIndexMap.values());
        Map<Long, RoaringBitmap> assignMap = new HashMap<>(16);
        for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
            BaseDataUseRelBit useRelBit = entry.getValue();
            RoaringBitmap bit = useRelBit.getBit();

            // An organisation without a bitmap is skipped.
            if (null == bit) {
                continue;
            }
            //将实体对象bit位图与查询的基础数据位图进行过滤
            bit.and(RoaringBitmap.bitmapOf(bitIndexArr));
            bit.runOptimize();
            // Unlike the list overload, an organisation is put in the map even when its
            // intersection is empty.
            assignMap.put(entry.getKey(),bit);
        }
        return assignMap;
    }

    /**
     * @param entity  基础资料实体
     * @param dataIds 数据Ids
     * @param orgIds  组织ID
     * @return 组织与之引用的数据
     */
    public Map<Long, Set<Long>> assignQuery(String entity, Set<Long> dataIds, Set<Long> orgIds) throws Exception {
        /*
          第一步获取每一条数据的坐标
         */
        Map<Integer, Long> bitIndex2IdMap = getBaseDataBitIndex2IdMap(dataIds, entity);

        //查询返回数据
        Map<Long, Set<Long>> assignMap = new HashMap<>(dataIds.size());
        //查询使用组织下，所有组织对应的基础资料bit坐标
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);

        // Each organisation's bitmap is probed index by index for the requested records without
        // being changed; organisations that match none get no entry.
        for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            RoaringBitmap bit = entry.getValue().getBit();

            Long orgId = entry.getKey();
            for (Map.Entry<Integer, Long> indexEntry : bitIndex2IdMap.entrySet()) {
                Integer index = indexEntry.getKey();
                if (bit.contains(index)) {
                    Long dataId = indexEntry.getValue();
                    assignMap.computeIfAbsent(orgId, k->new HashSet<>(16)).add(dataId);
                }
            }
        }
        /*
         查找本组织定制的数据
         */
        QFilter[] filters = {new QFilter("createorg", "in", orgIds), new QFilter("sourcedata", "in", dataIds),
                QFilter.sqlExpress("id","!=","fmasterid")};
        // Reads rows created by one of the organisations whose sourcedata is among the requested
        // ids and whose id differs from fmasterid. Each row adds its sourcedata id under its
        // creating organisation, so an organisation that made its own copy counts as using the
        // record even when its bitmap lacks the index.
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "createorg, sourcedata", filters);
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject baseData : collection) {
                assignMap.computeIfAbsent(baseData.getLong("createorg"),
                        k->new HashSet<>(16)).add(baseData.getLong("sourcedata"));
            }
        }

        return assignMap;
    }


    /**
     * 查找所有操作组织
     *
     * @param viewId 管控视图ID
     * @param excludeOrdId     排除组织
     * @return 组织ID 列表
     */
    private Set<Long> getAllCuOrgByViewId(Long viewId, Long excludeOrdId) {
        // Selects organisations in the view that are enabled, marked as control units and not
        // frozen. Null ids and excludeOrdId are skipped, and try-with-resources closes the
        // DataSet.
        QFilter[] filters = {new QFilter("view.id", "=", viewId),
                new QFilter("org.enable", "=", Boolean.TRUE),
                new QFilter("isctrlunit","=",Boolean.TRUE),
                new QFilter("isfreeze", "=", Boolean.FALSE)};
        Set<Long> orgIds = new HashSet<>(16);
        try (DataSet ds = ORM.create().queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure",
                "org.id", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (orgId != null) {
                   if (!orgId.equals(excludeOrdId)) {
                        orgIds.add(orgId);
                    }
                }
            }
        }
        return orgIds;
    }

    /**
     * 获取集团下可控组织ID列表
     *
     * @param viewId 管控视图ID
     * @param excludeOrdId     排除组织
     * @return 组织ID 列表
     */
    public Set<Long> getAllCuSubordinateOrgIds(Long viewId, Long excludeOrdId) {
        // In the ORG_ROOT_ID case, the view-wide control-unit list replaces the subordinate
        // lookup.
        if (ORG_ROOT_ID.equals(excludeOrdId)) {
            return getAllCuOrgByViewId(viewId, excludeOrdId);
        }
        // Otherwise the subordinates of excludeOrdId come from OrgUnitServiceHelper, and
        // organisations flagged in the view as non-control units are then removed.
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId,
                Collections.singletonList(excludeOrdId),
                false);
        //调整组织正确性
        QFilter[] filters = {new QFilter("view.id", "=", viewId),
                new QFilter("isctrlunit", "=", Boolean.FALSE)
        };
        Set<Long> unCuOrgIds = new HashSet<>(16);
        try (DataSet ds = ORM.create().queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure",
                "org.id", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (orgId != null) {
                    unCuOrgIds.add(orgId);
                }
            }
        }

        // Example: subordinates [21, 22, 23] with non-control units {22} give {21, 23}.
        Set<Long> result = new HashSet<>(orgIds);
        result.removeAll(unCuOrgIds);
        return result;
    }

    /**
     * 根据主数据根据组织分配的数据或者组织自定义的数据
     *
     * @param entity 基础资料实体
     * @param orgId  组织ID
     * @return 数据ID列表
     */
    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        // If the engine throws, the error is logged and the empty array makes the method return an
        // empty list.
        int[] indexes = new int[0];
        try {
            indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(orgId, entity);
        } catch (Exception e) {
            LOGGER.error("获取位图信息异常", e);
        }
        if (indexes.length == 0) {
            return Collections.emptyList();
        }
        // The entity type is cast to BillEntityType; its table alias, status field and database
        // route drive the SQL built below.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        // The status condition is left out when the entity has no status field or when that field
        // is not stored in the database.
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format("select fid, fctrlstrategy, fcreateorgid, fmasterid from %s where ", dt.getAlias()));
        // Matches the rows whose fbitindex is one of the organisation's used indexes.
        builder.appendIn("fbitindex", Arrays.stream(indexes).boxed().toArray());
        if (!isIgnoreStatus) {
            builder.append(String.format(" and %s = '%s'", dt.getProperty(billStatusKey).getAlias(), BillStatus.C.name()));
        }
        // Only strategies '1' and '2' are read, ordered by fnumber, and the returned list keeps
        // that order.
        builder.append(" and fctrlstrategy in ('1', '2') order by fnumber;");

        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            List<Long> result = new ArrayList<>(10);
            while (rs.next()) {
                Long id = rs.getLong("fid");
                String ctrlStrategy = rs.getString("fctrlstrategy");
                if ("1".equals(ctrlStrategy)) {
                    /*
                       集团管控策略，无需判断组织
                     */
                    result.add(id);
                } else {
                    // Strategy '2' rows are kept only when fid equals fmasterid.
                    if (id.equals(rs.getLong("fmasterid"))) {
                        result.add(id);
                    }
                }
            }
            return result;
        });
    }
}
