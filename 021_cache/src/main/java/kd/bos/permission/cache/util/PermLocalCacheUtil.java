/*
 * Keeps entity metadata in a per-account local memory cache named Permission. Keys are built from
 * the entity number and the Entity runtime type, lowercased, and prefixed with the current app
 * group only when that group is defaultGroup.
 */
package kd.bos.permission.cache.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.instance.AppGroup;

/**
 * 本地缓存工具类
 *
 */
public class PermLocalCacheUtil {
    
    private PermLocalCacheUtil() {
        
    }
    
    /**
     * 获取或创建基于本地内存的Cache，超时时间为小于bound的随机值
     */
    private static LocalMemoryCache getLocalCache(int bound, int maxItemSize) {
        CacheConfigInfo info = new CacheConfigInfo();
        // A fresh random timeout below bound is drawn on each call; with 43200 the value lies in
        // 0..43199.
        info.setTimeout(NumberUtil.getRandomNum(bound));
        info.setMaxMemSize(maxItemSize);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "Permission",
            info);
    }
    
    /**
     * 获取元数据分组
     */
    private static String getMetaAppGroup() {
        return AppGroup.getCurAppGroup();
    }
    
    /**
     * 生成缓存Key，元数据所属分组为defaultGroup时Key中带上分组，否则仅用实体编码和元数据类型
     */
    private static String makeCacheKey(RuntimeMetaType type,String entitynumber) {
    	String appGroup = getMetaAppGroup();
    	// For entity bd_a in group defaultGroup the key is defaultgroup.bd_a.<type value>; in any
    	// other group it is bd_a.<type value>.
    	return (StringUtils.isNotBlank(appGroup) && "defaultGroup".equals(appGroup)
    			? (String.format("%s.%s.%s", appGroup, entitynumber, type.getValue())).toLowerCase()
                : (String.format("%s.%s", entitynumber, type.getValue())).toLowerCase());
    }
    
    /**
     * 设置单据实体
     */
    public static void putDataEntityType(MainEntityType dt) {
        String key = makeCacheKey(RuntimeMetaType.Entity, dt.getName());
        getLocalCache(43200, 10000).put(key, dt);
    }
    
    /**
     * 获取RefEntityType
     */
    public static RefEntityType getRefDataEntityType(String entitynumber) {
        // The .ref suffix goes into the entity part, so this reads key x.ref.<type value>, which
        // differs from the key putDataEntityType writes for x.
        String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".ref");
        return (RefEntityType) getLocalCache(43200, 10000).get(key);
    }

}
