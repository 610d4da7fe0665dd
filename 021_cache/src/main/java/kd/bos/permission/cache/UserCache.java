/*
 * Builds user and org cache keys, and forwards a deprecated per-user, per-org role lookup to
 * RoleCache.
 */
package kd.bos.permission.cache;

import java.util.List;

import kd.bos.permission.api.RoleInfo;

public class UserCache {

	/**
	 * Joins the ids with an underscore, so user 5 and org 7 give "5_7".
	 */
	private static String buildCacheKey(long userId, long orgId) {
		return String.format("%s_%s", userId, orgId);
	}
	private static String buildCacheKey(long userId, long orgId, String orgFunc) {
		return String.format("%s_%s_%s", userId, orgId, orgFunc);
	}
	
	@Deprecated
    public static List<RoleInfo> getUserRoles(long userId, long orgId) {
        return RoleCache.getRoleInfos(userId, orgId);
    }
}
