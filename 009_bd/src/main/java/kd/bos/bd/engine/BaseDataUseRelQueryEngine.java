/*
 * Finds which base-data bit indexes each organisation may use for an entity, reading through the
 * cache. getRelBitMapByOrgIds asks the distributed cache first, loads the missing orgs from the
 * entity's "<alias>_m" table, merges them into the result and writes them back.
 * getCURelBitMapByEntity and getAllRelBitMapByEntity first resolve org ids from the entity's
 * control view, either its control-unit orgs or all its orgs, and then call it. The two FromDb
 * methods skip the cache entirely. Every database read goes through handleDbResultSet, which reads
 * the bitmap as bytes on PostgreSQL and as a Blob elsewhere, and deserializes full batches of 1000
 * rows on the shared pool.
 */
package kd.bos.bd.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.UseRelBitDTO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料使用关系查询
 *
 */
public class BaseDataUseRelQueryEngine extends AbstractBaseDataUseRelEngine {

    private static final Log LOGGER = LogFactory.getLog(BaseDataUseRelQueryEngine.class);

    /**
     * 根据组织id和实体标识获取使用关系
     *
     * @param orgId    组织id
     * @param entityId 实体标识
     * @return 使用关系
     */
    public static List<Integer> getUseBaseDataIndexByOrgId(Long orgId, String entityId) throws Exception {
        int[] indexes = getUseBaseDataIndexArrByOrgId(orgId, entityId);
        // RoaringBitmap.toArray yields the set bits in ascending order, and that order is kept in
        // the list.
        return Arrays.stream(indexes).boxed().collect(Collectors.toList());
    }

    /**
     * 根据组织id和实体标识获取使用关系
     * 直接返回可用索引位，数组
     *
     * @param orgId    组织id
     * @param entityId 实体标识
     * @return 使用关系
     */
    public static int[] getUseBaseDataIndexArrByOrgId(Long orgId, String entityId) throws Exception {
        // 查询
        Map<Long, BaseDataUseRelBit> useRelBitMap = getRelBitMapByOrgIds(Collections.singletonList(orgId), entityId);
        // An org with no cached or stored row, or one whose bitmap is null, yields an empty array
        // rather than null.
        BaseDataUseRelBit relBit = useRelBitMap.get(orgId);
        if (null == relBit) {
            return new int[0];
        }
        RoaringBitmap bit = relBit.getBit();
        if (null == bit) {
            return new int[0];
        }
        return bit.toArray();
    }

    /**
     * 根据组织id和实体标识查询使用关系
     *
     * @param orgIds 组织id
     * @param entity 实体标识
     * @return 使用关系
     */
    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entity) throws Exception {
        // 获取cache
        Map<Long, BaseDataUseRelBit> relBitCache =
                queryUseRelBitFromCache(entity, orgIds);
        // 处理cache
        if (!relBitCache.isEmpty()) {
            // cache中存在数据，比较cache和orgIds中数据是否匹配
            // 获取到cache中不存在的orgIds
            Set<Long> notExistOrgIds = new HashSet<>(orgIds.size());
            // Only orgs the cache did not return are queried from the database.
            for (Long orgId : orgIds) {
                if (!relBitCache.containsKey(orgId)) {
                    notExistOrgIds.add(orgId);
                }
            }
            if (!CollectionUtils.isEmpty(notExistOrgIds)) {
                // 不存在的组织id，需要从db查询
                // 获取对应的数据
                Map<Long, BaseDataUseRelBit> dbBitData = getRelBitMapFromDbByOrgIds(notExistOrgIds, entity);
                // The database rows are merged into the result before updateCache is called. For
                // up to 1000 rows, updateCache clears dbBitData.values(), which empties dbBitData
                // itself.
                if (!dbBitData.isEmpty()) {
                    // 更新cache中数据
                    relBitCache.putAll(dbBitData); // 放入结果集中
                    updateCache(entity, dbBitData.values());
                }
            }
            // Orgs found in neither the cache nor the table are simply absent from the returned
            // map.
            return relBitCache;
        }

        // cache中无数据，从db中取出更新cache
        Map<Long, BaseDataUseRelBit> dbBitData = getRelBitMapFromDbByOrgIds(orgIds, entity);
        // The copy is taken before updateCache may empty dbBitData. When no rows are found, the
        // immutable empty map from the cache lookup is returned.
        if (!dbBitData.isEmpty()) {
            relBitCache = new HashMap<>(dbBitData);
            // 将数据更新放入cache中
            updateCache(entity, dbBitData.values());
        }

        return relBitCache;
    }

    /**
     * 从db中查询使用关系
     *
     * @param orgIds 查询的组织id
     * @param entity 实体标识
     * @return 使用关系
     */
    private static Map<Long, BaseDataUseRelBit> getRelBitMapFromDbByOrgIds(Collection<Long> orgIds, String entity) {
        // An empty set of org ids returns a new empty map without any query.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        IDataEntityType entityType = ORM.create().newDynamicObject(entity).getDataEntityType();
        // The table name is the entity's alias plus "_m", so "t_bd_material" becomes
        // "t_bd_material_m".
        String tableName = entityType.getAlias() + BaseDataCommon.BASE_DATA_USE_REL_TABLE_SUFFIX;

        int i = 0;
        // 拼接sql in 部分
        StringJoiner joiner = new StringJoiner(String.valueOf(BaseDataCommon.SQL_PARAM_SEPARATOR));
        Object[] params = new Object[orgIds.size()];
        // One "?" per org id, with params filled in the same order; three orgs give "in (?,?,?)".
        for (Long orgId : orgIds) {
            params[i] = orgId;
            joiner.add(BaseDataCommon.SQL_PARAM_PLACEHOLDER);
            i++;
        }
        String idCondition = joiner.toString();


        // The table name is inserted into the SQL text, while the org ids are bound as parameters.
        String selectSql = String.format("select forgid,fdata from %s where forgid in (%s);", tableName, idCondition);
        // return table (orgid binary)
        return DB.query(DBRoute.of(entityType.getDBRouteKey()), selectSql, params, rs -> handleDbResultSet(rs, entity));
    }

    /**
     * 根据实体标识查询控制单元组织的使用关系集合
     *
     * @param entity 实体标识
     * @return 组织使用关系集合
     */
    public static Map<Long, BaseDataUseRelBit> getCURelBitMapByEntity(String entity) throws Exception {
        // 根据基础资料获取控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Without a control view there are no orgs to look up, so the result is empty.
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        // 获取所有控制单元组织
        String selectSql = String.format("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = %s;", ctrlView.getPkValue());
        // Reads the control-unit orgs (fisctrlunit = '1') of the view; the view id is inserted
        // into the SQL text.
        List<Long> orgIds = DB.query(DBRoute.basedata, selectSql, resultSet -> {
            List<Long> result = new ArrayList<>(10);
            while (resultSet.next()) {
                result.add(resultSet.getLong("forgid"));
            }
            return result;
        });

        // With no control-unit org, the call returns before any cache or table read.
        if (CollectionUtils.isEmpty(orgIds)) {
            // 没有控制单元组织
            return Collections.emptyMap();
        }
        // 获取对应的授权关系
        return getRelBitMapByOrgIds(orgIds, entity);
    }


    /**
     * 获取实体控制视图下的所有组织的使用关系
     *
     * @param entity 实体标识
     * @return 组织使用关系集合
     */
    public static Map<Long, BaseDataUseRelBit> getAllRelBitMapByEntity(String entity) throws Exception {
        // 根据基础资料获取控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        // The control view's primary key is parsed from its string form into a long view id.
        long viewId = Long.parseLong(ctrlView.getPkValue().toString());
        // 获取视图下的所有组织id
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, true);
        if (CollectionUtils.isEmpty(orgIds)) {
            // 没有组织
            return Collections.emptyMap();
        }
        // 获取对应的授权关系
        return getRelBitMapByOrgIds(orgIds, entity);
    }

    /**
     * 直接从db中获取控制单元组织的使用关系集合
     *
     * @param entity 实体标识
     * @return 对应的控制单元组织使用关系
     */
    protected static Map<Long, BaseDataUseRelBit> getCURelBitMapByEntityFromDb(String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        // Joins the use-relation table to t_org_structure, so it returns only control-unit orgs of
        // the view that have a stored row; the cache is neither read nor written.
        IDataEntityType entityType = ORM.create().newDynamicObject(entity).getDataEntityType();

        String tableName = entityType.getAlias() + BaseDataCommon.BASE_DATA_USE_REL_TABLE_SUFFIX;
        // 获取所有控制单元组织的使用关系
        String selectSql = String.format("select r.forgid, r.fdata from %s r join t_org_structure o on r.forgid = o.forgid where o.fisctrlunit = '1' and fviewid = %s;",
                tableName, ctrlView.getPkValue());
        // table (orgid binary)
        return DB.query(DBRoute.of(entityType.getDBRouteKey()), selectSql, null, rs -> handleDbResultSet(rs, entity));
    }

    /**
     * 查询全表的授权关系
     *
     * @param entity 实体标识
     * @return 所有组织的使用关系
     */
    protected static Map<Long, BaseDataUseRelBit> getAllRelBitMapByEntityFromDb(String entity) {

        // Reads every row of the use-relation table without touching the cache; the size of the
        // result is the table's size.
        IDataEntityType entityType = ORM.create().newDynamicObject(entity).getDataEntityType();

        String tableName = entityType.getAlias() + BaseDataCommon.BASE_DATA_USE_REL_TABLE_SUFFIX;
        // 查询全表
        String selectSql = String.format("select forgid,fdata from %s;", tableName);
        // table (orgid binary)
        return DB.query(DBRoute.of(entityType.getDBRouteKey()), selectSql, null, rs -> handleDbResultSet(rs, entity));
    }

    private static Map<Long, BaseDataUseRelBit> handleDbResultSet(ResultSet resultSet, String entity) throws SQLException, ExecutionException, InterruptedException {
        // The database type is checked once per result set and decides how fdata is read.
        boolean isPostGreSqlDb = isPostGreSqlDbType(entity);
        // 批量反序列化，多线程处理
        List<UseRelBitDTO> batchData = new ArrayList<>(BaseDataCommon.BATCH_MAX);
        List<Future<Map<Long, BaseDataUseRelBit>>> futures = new ArrayList<>(10);
        while (resultSet.next()) {
            Long orgId = resultSet.getLong("forgid");
            // PostgreSQL rows carry raw bytes and other databases carry a Blob, matching the
            // Blob-first choice in createBaseDataUseRelBit.
            if (isPostGreSqlDb) {
                batchData.add(new UseRelBitDTO(orgId, null, resultSet.getBytes("fdata")));
            } else {
                batchData.add(new UseRelBitDTO(orgId, resultSet.getBlob("fdata"), null));
            }

            // Every 1000th row submits a copy of the batch to the pool and resets it. For example,
            // 2500 rows send two batches to the pool and decode the last 500 here after the loop.
            if (batchData.size() % BaseDataCommon.BATCH_MAX == 0) {
                UseRelBitDtoDeserializerCallable callable = new UseRelBitDtoDeserializerCallable(new ArrayList<>(batchData));
                futures.add(POOL.submit(callable));
                batchData.clear();
            }
        }
        // The remainder is decoded on this thread before the pooled batches are merged in.
        Map<Long, BaseDataUseRelBit> result = new HashMap<>(16);
        if (!batchData.isEmpty()) {
            for (UseRelBitDTO useRelBitDTO : batchData) {
                result.put(useRelBitDTO.getOrgId(), createBaseDataUseRelBit(useRelBitDTO));
            }
        }
        if (!futures.isEmpty()) {
            for (Future<Map<Long, BaseDataUseRelBit>> future : futures) {
                // Waits for each pooled batch, and a failure surfaces as ExecutionException to the
                // caller.
                result.putAll(future.get());
            }
        }
        return result;
    }

    /**
     * 判断实体所在数据库是否是 PostgreSQL
     *
     * @param entity 实体标识
     * @return 是否是 PostgreSQL
     */
    private static boolean isPostGreSqlDbType(String entity) {
        IDataEntityType entityType = ORM.create().getDataEntityType(entity);
        String routeKey = entityType.getDBRouteKey();
        DBType dbType = DB.getDBType(DBRoute.of(routeKey));
        // True only when the entity's route is on PostgreSQL.
        return DBType.PostgreSQL.equals(dbType);
    }




}
