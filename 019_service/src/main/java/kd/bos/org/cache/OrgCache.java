/*
 * Caches, per account, the org property name stored for each business function in one shared
 * distributed cache region. Each read or write builds its key from the current request's account
 * id, so accounts never see each other's entries.
 */
package kd.bos.org.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 组织缓存：业务职能对应的组织属性名（bos_org_biz.propertyname），按账套缓存。
 */
public class OrgCache {

    private static final String REGION = "bos_org";

    private static final String TYPE_BIZ_ORG_PROPERTY = "bizorgpropertyname";

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    private static String getType() {
        // The account id prefixes the fixed suffix, so account "A1" reads and writes under
        // "A1_bizorgpropertyname" inside the shared region.
        return RequestContext.get().getAccountId() + "_" + TYPE_BIZ_ORG_PROPERTY;
    }

    public static String getBizOrgPropertyName(String orgFunction) {
        return getCache().get(getType(), orgFunction);
    }

    public static void updateBizOrgPropertyName(String orgFunction, String propertyName) {
        getCache().put(getType(), orgFunction, propertyName);
    }
}
