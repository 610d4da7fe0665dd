/*
 * Writes per-org bitmaps of usable base data to the entity's use-relation table, named by the
 * entity's table alias plus BASE_DATA_USE_REL_TABLE_SUFFIX, and then refreshes the cache. update
 * and insert each build one parameter row per org, serialize the bitmap with serRoaringBitmap, run
 * the statement in chunks of at most BATCH_MAX rows on the entity's DB route, and pass a copy of
 * the input to updateCache. update only rewrites rows that already exist for an org id, while
 * insert adds new rows.
 */
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 基础资料使用关系更新：写入使用关系表（表别名 + "_m"）并同步缓存
 */
public class BaseDataUseRelUpdateEngine extends AbstractBaseDataUseRelEngine {

    private static final Log LOGGER = LogFactory.getLog(BaseDataUseRelUpdateEngine.class);

    /**
     * 更新已存在的组织使用关系
     *
     * @param values 使用关系
     * @param entity 实体标识
     */
    public static void update(Collection<BaseDataUseRelBit> values, String entity) throws Exception {
        // Null or empty input does nothing: no SQL runs and the cache is not touched.
        if (null == values || values.isEmpty()) {
            return;
        }
        IDataEntityType entityType = ORM.create().getDataEntityType(entity);
        String sql = String.format("update %s set fdata = ? where forgid = ?", getTableName(entityType));
        List<Object[]> params = new ArrayList<>(values.size());
        for (BaseDataUseRelBit value : values) {
            // Parameter order follows the SQL text: serialized data first and org id second, the
            // reverse of insert.
            params.add(new Object[]{KryoSerializerUtils.serRoaringBitmap(value.getBit()), value.getOrgId()});
        }
        executeBatch(entityType, sql, params);
        // updateCache clears the collection it is given, so a copy is passed.
        updateCache(entity, new ArrayList<>(values));
    }

    /**
     * 新增组织使用关系
     *
     * @param values 使用关系
     * @param entity 实体标识
     */
    public static void insert(Collection<BaseDataUseRelBit> values, String entity) throws Exception {
        if (null == values || values.isEmpty()) {
            return;
        }
        IDataEntityType entityType = ORM.create().getDataEntityType(entity);
        String sql = String.format("insert into %s (forgid, fdata) values (?, ?)", getTableName(entityType));
        List<Object[]> params = new ArrayList<>(values.size());
        for (BaseDataUseRelBit value : values) {
            // Here the org id comes first, matching the insert column list.
            params.add(new Object[]{value.getOrgId(), KryoSerializerUtils.serRoaringBitmap(value.getBit())});
        }
        executeBatch(entityType, sql, params);
        updateCache(entity, new ArrayList<>(values));
    }

    private static String getTableName(IDataEntityType entityType) {
        return entityType.getAlias() + BaseDataCommon.BASE_DATA_USE_REL_TABLE_SUFFIX;
    }

    private static void executeBatch(IDataEntityType entityType, String sql, List<Object[]> params) {
        // All batches use the route taken from the entity type, so the table is reached on the
        // same database as the entity.
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        int size = params.size();
        // Splits the rows into sublists of at most BATCH_MAX, so N rows take ceil(N / BATCH_MAX)
        // calls, with only the last one possibly shorter.
        for (int from = 0; from < size; from += BaseDataCommon.BATCH_MAX) {
            DB.executeBatch(route, sql, params.subList(from, Math.min(from + BaseDataCommon.BATCH_MAX, size)));
        }
        // The log reports the total row count, not the number of batches.
        LOGGER.info(String.format("使用关系更新：%s，%s个组织", entityType.getName(), size));
    }
}
