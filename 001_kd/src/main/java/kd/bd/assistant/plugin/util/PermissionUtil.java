/*
 * Reports whether the current request's user holds a permission item on an app's entity, checked
 * on the org dimension with org id 0. The result is true only when the service returns 1, and it
 * is false when the context has no user id.
 */
package kd.bd.assistant.plugin.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtil {

	/**
	 * 维度类型(组织权限类型)
	 */
	private static final String DIM_TYPE = "DIM_ORG";

	public static boolean hasRight(String appId, String entityNum, String permItem) {
		boolean hasRight = false;
		String userId = RequestContext.get().getUserId();
		if (userId != null) {
			hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), DIM_TYPE, 0L,
					appId, entityNum, permItem) == 1;
		}
		return hasRight;
	}
}
