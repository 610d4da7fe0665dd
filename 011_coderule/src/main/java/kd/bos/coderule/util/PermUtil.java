/*
 * Maps each code-rule operation (new, modify, delete, enable, disable) to one fixed
 * function-permission item, then asks the permission service whether the user holds that item.
 * Callers pass only the user id. The org comes from RequestContext, so the answer depends on the
 * context of the calling request.
 */
package kd.bos.coderule.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The function permissions the code-rule screens check before they change a rule: the user must
 * hold the permission item on bos_coderule in the current org.
 */
public class PermUtil {

	private static final String ENTITY_CODERULE = "bos_coderule";

	private static final String ITEM_NEW = "47156aff000000ac";

	private static final String ITEM_MODIFY = "4715a0df000000ac";

	private static final String ITEM_DELETE = "4715e1f1000000ac";

	private static final String ITEM_ENABLE = "4730fc5d000000ac";

	private static final String ITEM_DISABLE = "47160c2b000000ac";

	public static boolean validateForSave(long userId) {
		return hasPermission(userId, ITEM_NEW);
	}

	public static boolean validateForUpdate(long userId) {
		return hasPermission(userId, ITEM_MODIFY);
	}

	public static boolean validateForDelete(long userId) {
		return hasPermission(userId, ITEM_DELETE);
	}

	public static boolean validateForEnable(long userId) {
		return hasPermission(userId, ITEM_ENABLE);
	}

	public static boolean validateForDisable(long userId) {
		return hasPermission(userId, ITEM_DISABLE);
	}

	/**
	 * Only a result of exactly 1 counts as granted; any other value the service returns is treated
	 * as a refusal.
	 */
	private static boolean hasPermission(long userId, String permItemId) {
		return PermissionServiceHelper.checkFunctionPermission(userId, RequestContext.get().getOrgId(), ENTITY_CODERULE,
				permItemId) == 1;
	}
}
