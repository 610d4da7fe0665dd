/*
 * Reads the allow-business-operation flag from the enabled admin scheme.
 */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.constant.AdminSchemeConst;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 管理员方案的工具。
 */
public class AdminUtil {

	private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";

	private AdminUtil() {
	}

	/**
	 * 是否允许管理员做业务操作：启用的管理员方案上的"允许业务操作"，没有启用的方案时不允许。
	 */
	public static boolean isAllowAdminBizOperate() {
		// Loads only the flag field, filtered on enable = true. A null result means no enabled
		// scheme was found, and it yields false.
		DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(AdminSchemeConst.MainEntityType,
				PROP_ISALLOWBIZOPERATE, new QFilter[] {new QFilter("enable", "=", true)});
		return enableScheme != null && enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
	}
}
