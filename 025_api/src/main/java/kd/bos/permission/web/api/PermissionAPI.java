package kd.bos.permission.web.api;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class PermissionAPI {
	/**
	 * 清除权限服务的所有缓存
	 */
	public void clearAllCache() {
		// Cache clearing is dispatched to PermissionService through the "base" service lookup.
		DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, "base");

		// clearAllCache takes no argument, so none is passed.
		dispatchService.invoke("kd.bos.service.ServiceFactory", "PermissionService", "clearAllCache",
				new Object[0]);
	}
}
