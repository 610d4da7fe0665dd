/*
 * Resolves permission dimension data. It reads control types from t_perm_ctrltype, and it resolves
 * dimension record ids to their names by loading them in parallel batches on a shared pool.
 * checkOrgDim tells whether a dimension type counts as the organisation dimension.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * <p>维度信息 处理类</p>
 *
 */
public class IsoDimHelper {

    private static Log log = LogFactory.getLog(IsoDimHelper.class);

    /**
     * This pool is shared by every getDimNameMap call, and each batch of ids runs as one task on
     * it.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_IsoDimHelper_Pool", 8,  32);

    /**
     * 获取 管控类型
     *
     * @return java.util.Map<java.lang.String, java.util.Map<java.lang.String, java.lang.Object>>
     */
    public static Map<String, Map<String, Object>> getPermCtrlTypeMap() {
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber, fbizobjectid, fname from t_perm_ctrltype");

        // There are no bind parameters, so every control type row is read.
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Map<String, Map<String, Object>>>() {

            @Override
            public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Object>> map = new HashMap<>(8);

                Map<String, Object> one = null;

                while (rs.next()) {

                    one = new HashMap<>(2);
                    String fnumber = rs.getString("fnumber");
                    String fbizobjectid = rs.getString("fbizobjectid");
                    String fname = rs.getString("fname");
                    one.put("dimType", fbizobjectid);
                    one.put("dimName", fname);

                    // Results are keyed by control type number: dimType holds the row's
                    // fbizobjectid and dimName its fname. A repeated fnumber replaces the earlier
                    // entry.
                    map.put(fnumber, one);
                }

                return map;
            }
        });
    }

    /**
     * 通过id 获取维度名称
     *
     * @param ids        维度id
     * @param entityName 维度主实体
     * @return java.util.Map<java.lang.Long, java.lang.String>
     */
    public static Map<Long, String> getDimNameMap(List<Long> ids, String entityName) {

        // Without ids or an entity name there is nothing to load, so the result is an empty map
        // and no task is submitted.
        if (CollectionUtils.isEmpty(ids) || StringUtils.isEmpty(entityName)) {
            return new HashMap<>(1);
        }

        // 按每组约 100 条分批，并发加载
        int size = ids.size();

        // The group count grows by one per hundred ids. For example, 250 ids give m = 250 / 100 +
        // 1 = 3, and 100 ids give m = 2. m is passed to ListUtil.averageAssign as the number of
        // groups.
        int m = size / PermHelperConst.CONST_100 + 1;

        List<List<Long>> listAvg = ListUtil.averageAssign(ids, m);

        int avgSize = listAvg.size();

        List<Future> futureList = new ArrayList<>(avgSize);

        for (int i = 0; i < avgSize; i++) {
            int finalI = i;
            // finalI fixes the loop index for the task, so each task loads only its own group.
            futureList.add(pool.submit(new Callable() {
                @Override
                public Object call() throws Exception {

                    try {
                        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
                        DynamicObject[] dObjFromArr = BusinessDataServiceHelper.load(listAvg.get(finalI).toArray(), type);

                        // A group that loads nothing adds an empty map to the merge.
                        if (null == dObjFromArr || 0 == dObjFromArr.length) {
                            return new HashMap<>(1);
                        }
                        Map<Long, String> map = new HashMap<>(dObjFromArr.length);

                        for (DynamicObject dynamicObject : dObjFromArr) {
                            if (null != dynamicObject) {
                                long id = dynamicObject.getLong("id");
                                IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
                                // Only records whose type is a BasedataEntityType have a name
                                // property to read. Other records are left out, so their ids are
                                // missing from the result.
                                if (dataEntityType instanceof BasedataEntityType) {
                                    BasedataEntityType bet = (BasedataEntityType) dataEntityType;
                                    String dimObjName = dynamicObject.getString(bet.getNameProperty());
                                    map.put(id, dimObjName);
                                }
                            }
                        }

                        return map;
                    } catch (Exception e) {
                        log.error("IsoDimHelper.getDimNameMap.call error.", e);
                        // A failure inside a task is logged and rethrown as a KDBizException.
                        // future.get then surfaces it below.
                        throw new KDBizException(new ErrorCode("0", e.getMessage()));
                    }
                }
            }));
        }

        Map<Long, String> resultMap = new HashMap<>(size);

        // The futures are waited on in order of submission. The first failed group aborts the
        // whole call with a KDBizException, and results already merged are discarded.
        for (Future future : futureList) {
            try {
                Map<Long, String> o = (Map<Long, String>) future.get();
                resultMap.putAll(o);
            } catch (Exception e) {

                log.error("IsoDimHelper.getDimNameMap, for futureList error.", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }

        return resultMap;
    }

    /**
     * 判断是否 bos_org 和 维度
     *
     * @param dimType 维度主实体
     * @return boolean
     */
    public static boolean checkOrgDim(String dimType) {
        // An empty dimension type is also treated as the organisation dimension.
        if (StringUtils.isEmpty(dimType)) {
            return true;
        }

        // DIM_ORG 是内置维度，与 bos_org 都视为组织维度
        if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
            return true;
        }

        return false;
    }
}
