/*
 * Upgrades one base-data entity to bitmap-based use relations. It gives each record a bit index
 * and a source record, then rebuilds the per-organization bitmap table from the use-range table.
 * Numbering has to run before the rebuild, because the rebuild reads the FbitIndex values that
 * numbering writes. The entity's data table and its "_U" and "_M" tables are named from the
 * entity's table alias, and all three are reached through the entity's own database route. Finally
 * the upgrade status is marked and cached entries are dropped.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.roaringbitmap.RoaringBitmap;

public class BaseDataBitMapUpgradeService {

    public static final String CTRLSTRATEGY_CU_ASSIGN = "1";// 分配-按创建者
    public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";// 智能分配-按创建者
    public static final String CTRLSTRATEGY_OU_ASSIGN = "3";// 分配-按创建组织
    public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";// 智能分配-按创建组织
    public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";// 全局共享
    public static final String CTRLSTRATEGY_CU_SHARE = "6";// 智能分配且共享-按创建者
    public static final String CTRLSTRATEGY_PRIVATE = "7";// 私有
    //基础资料使用范围表后缀
    public static final String BASEDATAUSERANGESUFFIX = "_U";
    //基础资料BitMap表后缀
    public static final String BASEDATABITMAPSUFFIX = "_M";

    /**
     * The steps run in a fixed order. Cached relation bitmaps are dropped first, so nothing serves
     * them while the table is rebuilt. The upgrade status is set to '2' only after numbering and
     * the rebuild have both returned.
     */
    public void handleBitMapUpgrade(String entityType) {
        BaseDataUseRelUpdateEngine.removeAllRelBitCache(entityType);
        generateSourceIDBitIndex(entityType);
        generateBitMapData(entityType);
        updateStatus(entityType);
        //删除基础资料控制策略缓存
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager((IDataEntityType) dt);
        cacheManager.removeByDt();
    }

    /**
     * Runs in its own required transaction on the base route and targets the control-strategy row
     * whose FBaseDataID equals the entity name.
     */
    private void updateStatus(String entityType) {
        String updateStatusSql = " update T_BD_DefaultCtrlStrategy set fupgradestatus = '2' where FBaseDataID = ? ";
        try (TXHandle txHandle = TX.required()) {
            DB.execute(DBRoute.base, updateStatusSql, new Object[]{entityType});
        }
    }

    // 生成源主数据BitIndex
    private void generateSourceIDBitIndex(String entityType) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();
        // 将fmasterid为0的，都设置为id
        String fixMasterIdSql = " Update " + baseDataTableName + " set fmasterid = fid where fmasterid = 0; ";
        // 走动态库路由
        DBRoute dbRoute = null;
        String dbRouteKey = dt.getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);
        try (TXHandle txHandle = TX.required()) {
            // This runs before any read, so a record with master 0 counts as its own master (id
            // equals masterID) in the loop below.
            DB.execute(dbRoute, fixMasterIdSql);
        }
        // 批量查询组织结构关系并缓存
        Map<Long, Long> parentOrgMap = new HashMap<>(16);
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        // Without a control view the method stops after the master-id fix and no indexes are
        // assigned.
        if (null == ctrlview) {
            return;
        }
        Long orgViewId = (Long) ctrlview.getPkValue();
        QFilter viewFilter = new QFilter("view.id", "=", orgViewId);
        ORM ormOV =  ORM.create();
        // 首先， 将所有的组织 与 父组织收集到ParentOrgMap中
        try (DataSet ds = ormOV.queryDataSet(BaseDataBitMapUpgradeService.class.getName(),
                "bos_org_structure","org.id,parent.id", new QFilter[]{viewFilter})) {
            Long orgID = null, parentID = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                Row row = iter.next();
                orgID = row.getLong("org.id");
                parentID = row.getLong("parent.id");
                parentOrgMap.put(orgID, parentID);
            }
        }
        int currentIndex = 0;
        //查询最大bitIndex
        String maxBitIndexSql = " select max(FbitIndex) maxBitIndex from " + baseDataTableName;
        try (DataSet ds = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(),dbRoute, maxBitIndexSql)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                // 空表时max结果为null，从0开始
                Integer maxBitIndex = row.getInteger("maxBitIndex");
                if (maxBitIndex != null) {
                    currentIndex = maxBitIndex;
                }
            }
        }
        // SourceId Map 数据结构 key: CreateOrgId + "_" + MasterId, 源主数据id
        Map<String, Long> sourceIdMap = new HashMap<>(16);
        // BitIndex Map 数据结构 key:BillId , BitIndex
        Map<String, Integer> idBitIndexMap = new HashMap<>(16);
        // 初始化id 与 bitIndex
        String initDataSql = " select fid, fmasterid, fcreateorgid, FbitIndex from " + baseDataTableName + " where FbitIndex <> 0 ";
        // Preloads the numbered rows under the key createOrgId_masterId, and maps each id to its
        // index, so that unnumbered rows can find sources among them.
        try (DataSet ds = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute, initDataSql)) {
            Long id = null, masterID = null, createOrgID = null ;
            Integer bitIndex = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                Row row = iter.next();
                id = row.getLong("fid");
                masterID = row.getLong("fmasterid");
                createOrgID = row.getLong("fcreateorgid");
                bitIndex = row.getInteger("FbitIndex");
                sourceIdMap.put(createOrgID + "_" + masterID, id);
                idBitIndexMap.put(id.toString(), bitIndex);
            }
        }
        Long sourceID = null;
        Integer sourceIndex = null;
        // 修改源主数据ID 与 bitIndex
        String updateSourceIdBitIndex = " update " + baseDataTableName + " set FSourceDataID = ?, FBitIndex = ?, FSourceBitIndex = ? where fid = ? ";
        List<Object[]> updateSourceIdBitIndexParamList = new ArrayList<>();
        // 查询未分配bitIndex的基础资料，分配类优先使用上级组织的源数据，找不到则使用masterId
        String dataSql = " select fid, fmasterid, fcreateorgid, fctrlstrategy from " + baseDataTableName + " where FbitIndex = 0 order by fid";
        try (DataSet ds = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute , dataSql)) {
            Long id = null, masterID = null, createOrgID = null, parentOrgID = null;
            String ctrlstrategy = null;

            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                sourceID = null;
                // The index is taken before the source is known and is given back further down if
                // no source id results.
                currentIndex++;
                Row row = iter.next();
                id = row.getLong("fid");
                masterID = row.getLong("fmasterid");
                createOrgID = row.getLong("fcreateorgid");
                ctrlstrategy = row.getString("fctrlstrategy");
                // For strategy "1" copies, the walk climbs the organization tree looking for a
                // copy of the same master. Example: org 300 has parent 200, 200 has parent 100,
                // and 100 has parent 0. A copy of master 50 created by 300 checks "200_50" and
                // then "100_50". If "100_50" maps to id 60, then 60 is the source and its index is
                // used. The walk stops at a missing parent or a parent of 0.
                if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlstrategy)) {
                    if (!id.equals(masterID)) {
                        // 向上递归查询上级 SourceId
                        Long currentOrgID = createOrgID;
                        // 如果能拿到父组织id， 继续执行， 如果不能，直接结束，判定sourceId没有
                        while (parentOrgMap.get(currentOrgID) != null && parentOrgMap.get(currentOrgID) != 0) {
                            parentOrgID = parentOrgMap.get(currentOrgID);
                            sourceID = sourceIdMap.get(parentOrgID + "_" +  masterID);
                            if (null != sourceID) {
                                sourceIndex = idBitIndexMap.get(sourceID.toString());
                                break;
                            }
                            currentOrgID = parentOrgID;
                        }
                        if (null == sourceID) {
                            // 上级组织中未找到源数据时，使用masterId
                            sourceID = masterID;
                            sourceIndex = idBitIndexMap.get(sourceID.toString());
                        }
                        // Registers this copy so that copies in descendant organizations handled
                        // later in the scan can find it as their source.
                        sourceIdMap.put(createOrgID + "_" + masterID, id);
                        idBitIndexMap.put(id.toString(), currentIndex);
                    } else {
                        sourceID = masterID;
                        sourceIdMap.put(createOrgID + "_" + masterID, sourceID);
                        // sourceID与ID保持一致 sourceIndex也与本身ID保持一致
                        sourceIndex = currentIndex;
                        idBitIndexMap.put(id.toString(), sourceIndex);
                    }
                } else {
                    // Any other strategy uses the master itself as the source. A master row points
                    // at its own new index, and a copy takes the index already recorded for its
                    // master.
                    sourceID = masterID;
                    // 源主数据产生的 记录sourceIndex
                    if (id.equals(masterID)) {
                        sourceIndex = currentIndex;
                        idBitIndexMap.put(id.toString(), sourceIndex);
                    } else {
                        sourceIndex = idBitIndexMap.get(masterID.toString());
                    }
                }
                // Rows whose resolved source id is null are not updated, keep FbitIndex 0, and
                // return their number.
                if (null != sourceID ) {
                    // 赋值sourceId, 本身new bitIndex、使用的 sourceIndex、 id --SQL
                    updateSourceIdBitIndexParamList.add(new Object[]{sourceID, currentIndex, sourceIndex, id});
                } else {
                    // 当前bitIndex 发号失败 回退bitIndex
                    currentIndex--;
                }
                // Updates are sent in batches of 1000 parameter rows. The remainder is flushed
                // after the scan.
                if (updateSourceIdBitIndexParamList.size() == 1000) {
                    DB.executeBatch(dbRoute, updateSourceIdBitIndex, updateSourceIdBitIndexParamList);
                    updateSourceIdBitIndexParamList.clear();
                }
            }
            if (updateSourceIdBitIndexParamList.size() > 0) {
                DB.executeBatch(dbRoute, updateSourceIdBitIndex, updateSourceIdBitIndexParamList);
                updateSourceIdBitIndexParamList.clear();
            }
        }
    }

    // 脚本生成BitMap表数据
    private void generateBitMapData(String entityType) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();
        // 走动态库路由
        DBRoute dbRoute = null;
        String dbRouteKey = dt.getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);
        // 如果存在 清理BitMap表（基础资料_M表），重新生成数据
        String bsaeDataBitMapTableName = baseDataTableName + BASEDATABITMAPSUFFIX;
        String truncateBitMapSql = " truncate table " + bsaeDataBitMapTableName ;
        // The truncate runs before the control-view check, so an entity without a control view
        // ends with an empty "_M" table.
        try (TXHandle txHandle = TX.required()) {
            DB.execute(dbRoute, truncateBitMapSql);
        }
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        if (null == ctrlview) {
            return;
        }
        // 全局共享下的IndexID缓存 减少查询
        Set<Integer> globalIndexSet = new HashSet<>(16);
        Map<Long, Integer> idIndexMap = new HashMap<>(16);
        // 先查询所有的 id、 bitIndex、控制策略
        String idIndexSql = " select fid, fctrlstrategy ,FbitIndex from  " + baseDataTableName;
        try (DataSet ds = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute, idIndexSql)) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                Row row = iter.next();
                Long id = row.getLong("fid");
                Integer index = row.getInteger("FbitIndex");
                idIndexMap.put(id, index);
                if (CTRLSTRATEGY_GLOBAL_SHARE.equals(row.getString("fctrlstrategy"))) {
                    globalIndexSet.add(index);
                }
            }
        }
        // With no data rows at all the "_M" table stays empty.
        if (idIndexMap.size() == 0) {
            return;
        }
        String insertBitMapSql = " insert into " + bsaeDataBitMapTableName + "(FORGID, FDATA) values(?,?) ";
        int[] bitArray = null;
        RoaringBitmap roaringBitmap = null;
        // 基础资料对应的use表
        String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
        // 查询所有使用组织
        StringBuilder orgSql = new StringBuilder();
        orgSql.append(" select distinct fuseorgid as forgid from ").append(bsaeDataUseRangeTableName);
        // Organizations and the per-organization data are both read through the entity's own
        // route.
        try (DataSet ds = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute, orgSql.toString())) {
            Long orgID = null;
            List<Integer> indexList = new ArrayList<>(16);
            List<Object[]> insertBitMapParamList = new ArrayList<>();
            String useDataSql = " Select fdataid from " + bsaeDataUseRangeTableName + " where fuseorgid = ? ";
            // Each distinct using organization gets its own query against the use-range table.
            // indexList is reused, so it is cleared at the start of every organization.
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                indexList.clear();
                Row row = iter.next();
                orgID = row.getLong("forgid");
                try (DataSet useDataDS = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute,
                        useDataSql, new Object[]{orgID})) {
                    Long id = null;
                    Integer index = null;
                    for (Iterator<Row> useDataIter = useDataDS.iterator(); useDataIter.hasNext();) {
                        Row useDatarow = useDataIter.next();
                        id = useDatarow.getLong("fdataid");
                        index = idIndexMap.get(id);
                        // 全局共享的bitMap 不加入
                        if (globalIndexSet.contains(index)) {
                            continue;
                        }
                        // 排除空指针或者0的，使用null,或者0的数据
                        if (null == index || index <= 0) {
                            continue;
                        }
                        indexList.add(index);
                    }
                    // 如果indexList为空 直接执行下一条
                    if (indexList.size() == 0) {
                        continue;
                    }
                    bitArray = new int[indexList.size()];
                    int i = 0;
                    for (Integer idx : indexList) {
                        bitArray[i] = idx;
                        i++;
                    }
                    // The bitmap is serialized with KryoSerializerUtils before insert. Inserts go
                    // in batches of 1000, and the remainder is flushed after the last
                    // organization.
                    roaringBitmap = RoaringBitmap.bitmapOf(bitArray);
                    insertBitMapParamList.add(new Object[]{orgID, KryoSerializerUtils.serRoaringBitmap(roaringBitmap)});
                    if (insertBitMapParamList.size() == 1000) {
                        DB.executeBatch(dbRoute, insertBitMapSql, insertBitMapParamList);
                        insertBitMapParamList.clear();
                    }
                }
            }
            if (insertBitMapParamList.size() > 0) {
                DB.executeBatch(dbRoute, insertBitMapSql, insertBitMapParamList);
                insertBitMapParamList.clear();
            }
        }
    }
}
