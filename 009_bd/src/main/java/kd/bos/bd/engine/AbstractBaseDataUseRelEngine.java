/*
 * Provides the cache and thread-pool plumbing behind organisation use relations. Each
 * organisation's RoaringBitmap is wrapped in BaseDataUseRelBit, serialized with Kryo, turned into
 * an ISO-8859-1 string and stored in a distributed cache. The type key is "bd_<account>_<entity>"
 * and the field is the org id. Subclasses read through queryUseRelBitFromCache, build objects from
 * database rows with createBaseDataUseRelBit or UseRelBitDtoDeserializerCallable, and write back
 * with updateCache or updateCacheSingle. Batches larger than 1000 are split into 1000-item chunks
 * on a shared pool of 10 threads, and the caller blocks on every future before merging.
 */
package kd.bos.bd.engine;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.UseRelBitDTO;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.roaringbitmap.RoaringBitmap;

/**
 * 抽象基础资料授权关系相关操作
 *
 */
public abstract class AbstractBaseDataUseRelEngine {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataUseRelEngine.class);

    /**
     * A fixed pool of 10 threads, package-visible so the query engine submits row deserialization
     * to it as well. Chunks beyond ten wait in its queue.
     */
    static final ThreadPool POOL = ThreadPools.newFixedThreadPool("BASE_DATA_ENGINE", 10);

    private static final DistributeSessionlessCache BASE_DATA_CACHE;

    static {
        // false 实时协调型
        BASE_DATA_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BASE_DATA_USE_REL", false);
    }

    /**
     * 删除某个实体的所有授权关系缓存
     *
     * @param entity 实体标识
     */
    public static void removeAllRelBitCache(String entity) {
        // Lists every field stored under the type, then removes them all in one call; with no
        // fields it does nothing.
        String type = getBaseDataBitCacheType(entity);
        // 清空所有缓存
        List<String> keys = BASE_DATA_CACHE.getKeys(type);
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        BASE_DATA_CACHE.remove(type, keys.toArray(new String[0]));
    }

    /**
     * 删除授权关系缓存
     *
     * @param entity 实体标识
     * @param orgId  组织id
     */
    public static void removeRelBitCache(String entity, Long orgId) {
        String type = getBaseDataBitCacheType(entity);
        // A null orgId throws NullPointerException here.
        BASE_DATA_CACHE.remove(type, orgId.toString());
    }

    /**
     * 从缓存中查询指定的组织id集合对应的使用关系信息
     *
     * @param entity 实体标识
     * @param orgIds 组织id集合
     * @return 使用关系信息
     */
    static Map<Long, BaseDataUseRelBit> queryUseRelBitFromCache(String entity, Collection<Long> orgIds) throws ExecutionException, InterruptedException {
        // An empty collection returns without touching the cache; a null one throws
        // NullPointerException.
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        String[] keys = new String[orgIds.size()];
        int i = 0;
        for (Long orgId : orgIds) {
            // Cache fields are the decimal strings of the org ids.
            keys[i] = String.valueOf(orgId);
            i++;
        }
        // 从缓存中获取数据
        List<String> cacheValues = BASE_DATA_CACHE.get(getBaseDataBitCacheType(entity), keys);
        // 去除为null的cache
        cacheValues.removeIf(Objects::isNull);
        // Missing orgs came back as nulls and were removed from the returned list, so results are
        // keyed by the org id stored inside each object, not by list position.
        if (CollectionUtils.isEmpty(cacheValues)) {
            return Collections.emptyMap();
        }
        // 反序列化
        Map<Long, BaseDataUseRelBit> useRelBitMap = new HashMap<>(orgIds.size());
        int size = cacheValues.size();
        // Fewer than 1000 values are deserialized on the calling thread; exactly 1000 already
        // takes the pooled path as one chunk.
        if (size < BaseDataCommon.BATCH_MAX){
            useRelBitMap.putAll(cacheDeserializer(cacheValues));
        } else {
            // 多线程处理
            int totalPage = size % BaseDataCommon.BATCH_MAX > 0 ? size / BaseDataCommon.BATCH_MAX + 1 : size / BaseDataCommon.BATCH_MAX;
            // Ceiling division: 2500 values give 3 pages, covering [0,1000), [1000,2000) and
            // [2000,2500).
            List<Future<Map<Long, BaseDataUseRelBit>>> futures = new ArrayList<>(totalPage);
            for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                int fromIndex = pageNo * BaseDataCommon.BATCH_MAX;
                int toIndex = Math.min((pageNo + 1) * BaseDataCommon.BATCH_MAX, size);
                List<String> values = cacheValues.subList(fromIndex, toIndex);
                // Each task gets a subList view of cacheValues, so that list must not change until
                // every future has completed.
                futures.add(POOL.submit(() -> cacheDeserializer(values)));
            }
            for (Future<Map<Long, BaseDataUseRelBit>> future : futures) {
                // get blocks until the chunk finishes, and a failure inside a task surfaces as
                // ExecutionException.
                useRelBitMap.putAll(future.get());
            }
        }
        return useRelBitMap;
    }

    /**
     * 更新单个组织的缓存
     *
     * @param entityId 实体标识
     * @param orgId    组织id
     * @param bit      授权关系信息
     */
    static void updateCacheSingle(String entityId, Long orgId, BaseDataUseRelBit bit) {
        // ISO-8859-1 maps each byte to exactly one char, so decoding with the same charset in
        // cacheDeserializer gives back the identical Kryo bytes.
        String newCacheValue = new String(KryoSerializerUtils.cacheSerializer(bit), StandardCharsets.
                ISO_8859_1);
        // An expiry of Integer.MAX_VALUE days keeps the entry until it is removed explicitly.
        BASE_DATA_CACHE.put(getBaseDataBitCacheType(entityId), String.valueOf(orgId), newCacheValue, Integer.MAX_VALUE, TimeUnit.DAYS);
    }

    /**
     * 更新多个组织的缓存
     *
     * @param entity 实体标识
     * @param values 使用关系对象
     */
    static void updateCache(String entity, Collection<BaseDataUseRelBit> values) throws ExecutionException, InterruptedException {
        Map<String, String> cacheData = new HashMap<>(values.size());
        // Up to 1000 values are serialized on the caller thread and written with one put.
        // cacheDataSerializer then clears the passed collection itself, so a map's values() view
        // passed here empties that map.
        if (values.size() <= BaseDataCommon.BATCH_MAX) {
            cacheData.putAll(cacheDataSerializer(values));
            BASE_DATA_CACHE.put(getBaseDataBitCacheType(entity),
                    cacheData, Integer.MAX_VALUE, TimeUnit.DAYS);
            return;
        }
        // 多线程处理序列化更新任务
        List<Future<Map<String, String>>> futures = new ArrayList<>(10);
        List<BaseDataUseRelBit> params = new ArrayList<>(BaseDataCommon.BATCH_MAX);
        for (BaseDataUseRelBit relBit : values) {
            params.add(relBit);
            // Each full chunk of 1000 is copied before submission, because params is cleared and
            // reused for the next chunk.
            if (params.size() == BaseDataCommon.BATCH_MAX) {
                List<BaseDataUseRelBit> threadParams = new ArrayList<>(params);
                futures.add(POOL.submit(() -> cacheDataSerializer(threadParams)));
                params.clear();
            }
        }

        if (!params.isEmpty()) {
            // The remainder is serialized on the caller thread while the pooled chunks run. For
            // example, 2300 values send two chunks to the pool and serialize 300 here.
            cacheData.putAll(cacheDataSerializer(params));
        }
        if (!futures.isEmpty()) {
            for (Future<Map<String, String>> future : futures) {
                cacheData.putAll(future.get());
            }
        }

        // A single put writes all entries, and only after every future has returned.
        BASE_DATA_CACHE.put(getBaseDataBitCacheType(entity),
                cacheData, Integer.MAX_VALUE, TimeUnit.DAYS);
    }

    /**
     * 删除缓存
     *
     * @param entity 实体标识
     * @param values 使用关系对象
     */
    static void deleteCache(String entity, Collection<BaseDataUseRelBit> values) {
        // An empty collection leaves the cache untouched.
        if (values.isEmpty()) {
            return;
        }
        String[] keys = new String[values.size()];
        int index = 0;
        for (BaseDataUseRelBit value : values) {
            keys[index] = value.getOrgId().toString();
            index++;
        }

        BASE_DATA_CACHE.remove(getBaseDataBitCacheType(entity), keys);
    }


    /**
     * 构建 BaseDataUseRelBit
     * @param dto dto
     * @return 使用关系对象
     */
    static BaseDataUseRelBit createBaseDataUseRelBit(UseRelBitDTO dto) throws SQLException {
        BaseDataUseRelBit baseDataUseRelBit = new BaseDataUseRelBit();
        baseDataUseRelBit.setOrgId(dto.getOrgId());
        Blob blob = dto.getBlob();
        // A Blob takes precedence, and its positions start at 1. When there is no Blob, the raw
        // bytes are used, which is how PostgreSQL rows arrive.
        byte[] bytes = null == blob ? dto.getBytes() : blob.getBytes(1, (int) blob.length());
        RoaringBitmap roaringBitmap = KryoSerializerUtils.desRoaringBitmapByteArr(bytes);
        // The bitmap can be null and is stored as null; readers such as
        // getUseBaseDataIndexArrByOrgId check for it. runOptimize switches containers to
        // run-length encoding where that is smaller.
        if (null != roaringBitmap) {
            // 压缩位图结构
            roaringBitmap.runOptimize();
        }
        baseDataUseRelBit.setBit(roaringBitmap);

        return baseDataUseRelBit;
    }

    private static Map<Long, BaseDataUseRelBit> cacheDeserializer(List<String> cacheValues) {
        Map<Long, BaseDataUseRelBit> useRelBitMap = new HashMap<>(cacheValues.size());
        for (String cacheValue : cacheValues) {
            // Reverses the ISO-8859-1 encoding done when the value was written.
            byte[] bytes = cacheValue.getBytes(StandardCharsets.ISO_8859_1);
            BaseDataUseRelBit useRelBit = KryoSerializerUtils.cacheDeserializer(bytes);
            // Values that deserialize to null are skipped, so they act like cache misses.
            if (null == useRelBit) {
                continue;
            }
            useRelBitMap.put(useRelBit.getOrgId(), useRelBit);
        }
        return useRelBitMap;
    }

    private static Map<String, String> cacheDataSerializer(Collection<BaseDataUseRelBit> useRelBitList) {
        Map<String, String> cacheData = new HashMap<>(useRelBitList.size());
        for (BaseDataUseRelBit relBit : useRelBitList) {
            byte[] bytes = KryoSerializerUtils.cacheSerializer(relBit);
            // 特殊编码处理
            cacheData.put(relBit.getOrgId().toString(), new String(bytes, StandardCharsets.ISO_8859_1));
        }
        // Clears the caller's collection after serializing it. For a chunk that is the private
        // copy, but on the single-batch path it is the collection passed to updateCache.
        useRelBitList.clear();
        return cacheData;
    }

    
    private static String getBaseDataBitCacheType(String entityId) {
        RequestContext context = RequestContext.get();
        // For example, account "1001" and entity "bd_material" give "bd_1001_bd_material".
        return String.format("bd_%s_%s", context.getAccountId(), entityId);
    }

    /**
     * 反序列化，dto转对象
     * 异步
     */
    static class UseRelBitDtoDeserializerCallable implements Callable<Map<Long, BaseDataUseRelBit>> {

        /**
         * The callable takes the list as given and clears it after use, so the submitter must hand
         * over a list it no longer needs.
         */
        private List<UseRelBitDTO> dtoList;

        UseRelBitDtoDeserializerCallable(List<UseRelBitDTO> dtoList) {
            this.dtoList = dtoList;
        }

        @Override
        public Map<Long, BaseDataUseRelBit> call() throws Exception {
            Map<Long, BaseDataUseRelBit> map = new HashMap<>(BaseDataCommon.BATCH_MAX);
            for (UseRelBitDTO useRelBitDTO : dtoList) {
                BaseDataUseRelBit baseDataUseRelBit = createBaseDataUseRelBit(useRelBitDTO);

                // Keyed by org id, so a later row with the same org id replaces an earlier one.
                map.put(useRelBitDTO.getOrgId(), baseDataUseRelBit);
            }
            dtoList.clear();
            return map;
        }

    }
}
