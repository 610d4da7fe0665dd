/*
 * Clears cached data for an entity. Both methods look up the entity's type in the metadata cache
 * and hand it to a data-entity cache manager. One method clears everything for that type; the
 * other clears only the given primary keys.
 */
package kd.bos.org.manager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;

/**
 * 组织实体数据缓存管理：组织、行政组织、组织结构变更后清除其实体数据缓存。
 */
public class CacheManager {

    /**
     * 清除实体的全部数据缓存
     */
    public static void removeCache(String entityName) {
        IDataEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        new DataEntityCacheManager(type).removeByDt();
    }

    /**
     * 按主键清除实体的数据缓存
     */
    public static void removeCacheByPrimaryKey(String entityName, Object[] pks) {
        IDataEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        new DataEntityCacheManager(type).removeByPrimaryKey(pks);
    }
}
