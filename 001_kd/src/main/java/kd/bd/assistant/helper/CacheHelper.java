/*
 * Holds one distributed sessionless cache for the BdAdmin region, created when the class loads and
 * returned to every caller.
 */
package kd.bd.assistant.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheHelper {
	private static DistributeSessionlessCache distributeCache = null;

	static {
		distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BdAdmin");
	}

	public static DistributeSessionlessCache getBdAdminCache() {
		return distributeCache;
	}

}
