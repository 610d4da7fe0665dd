package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public class PermissionServiceImpl implements PermissionService {
	private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum,
			String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "getAllPermOrgs-allparams")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("dimType", dimType);
			trace.addTag("orgView", orgView);
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			logger.info("[getAllPermOrgs-allparams]全参获取有权组织:userId = " + userId + ", dimType = " + dimType + ", orgView = "
					+ orgView + ", appId = " + appId + ", entityNum = " + entityNum + ", permItemId = " + permItemId);

			HasPermOrgResult hasPermOrgResultImpl = null;

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			boolean allUserAppEntHasPerm = PermCommonUtil.checkPermAllUserAppEntity(checkPermAppId, entityNum);
			// Both all-user shortcuts return all-org access with an empty list. Callers must test
			// hasAllOrgPerm before reading the list.
			if (allUserAppEntHasPerm) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			if (hasPermInAllUserApp) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			if (isAdminUser(userId)) {
				List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
				if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
					boolean adminPermResult = AdminPermCache.checkAdminPerm(Long.valueOf(userId), checkPermAppId,
							entityNum);

					HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
					boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
					List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
					// Admins of type "10" stop here and never reach function permissions. If the
					// admin check fails they get an empty, not-all result. Other admins fall
					// through, and their charge orgs are merged later only when adminPermResult is
					// true.
					if (isAdminUser(userId, "10")) {
						if (!adminPermResult) {
							adminChargeOrgs = new ArrayList();
							hasAllOrgPerm = false;
						}
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
						return hasPermOrgResultImpl;
					}
					if (adminPermResult) {
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
					}
				}
			}

			// An empty dimType falls back to the dimension configured for the entity. The
			// five-argument overload always passes null, so it takes this path.
			if (StringUtils.isEmpty(dimType)) {
				PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
				dimType = permControl.getDimension();
			}

			HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(userId, dimType, orgView,
					checkPermAppId, entityNum, permItemId);
			HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
					allPermDimObjs.getHasPermDimObjs());
			// When function permissions cover only some orgs and an admin result was built above,
			// an admin result with all-org access wins outright. Otherwise the admin charge orgs
			// are appended to the function-permission list, and orgs present in both lists stay
			// duplicated.
			if ((!result.hasAllOrgPerm()) && (hasPermOrgResultImpl != null)) {
				if (hasPermOrgResultImpl.hasAllOrgPerm()) {
					return hasPermOrgResultImpl;
				}
				result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
			}

			return result;
		}
	}

	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		return getAllPermOrgs(userId, null, orgViewType, appId, entityNum, permItemId);
	}

	public HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum,
			String permItemId) {
		// The first view granting all orgs is returned as is. Otherwise the per-view lists are
		// concatenated without removing duplicates. An empty set yields not-all with an empty
		// list, and null results are skipped.
		HasPermOrgResult allPermOrgs = new HasPermOrgResultImpl(false, new ArrayList());
		for (String orgView : orgViews) {
			HasPermOrgResult tempResult = getAllPermOrgs(userId, orgView, appId, entityNum, permItemId);
			if ((tempResult != null) && (tempResult.hasAllOrgPerm())) {
				return tempResult;
			}
			if ((tempResult != null) && (!tempResult.hasAllOrgPerm())) {
				allPermOrgs.getHasPermOrgs().addAll(tempResult.getHasPermOrgs());
			}
		}
		return allPermOrgs;
	}

	public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "getAllPermOrgs")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			HasPermOrgResult hasPermOrgResultImpl = null;

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			boolean allUserAppEntHasPerm = PermCommonUtil.checkPermAllUserAppEntity(checkPermAppId, entityNum);
			if (allUserAppEntHasPerm) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			if (hasPermInAllUserApp) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList());
				return hasPermOrgResultImpl;
			}

			if (isAdminUser(userId)) {
				List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
				if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
					boolean adminPermResult = AdminPermCache.checkAdminPerm(Long.valueOf(userId), checkPermAppId,
							entityNum);

					HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
					boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
					List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
					if (isAdminUser(userId, "10")) {
						if (!adminPermResult) {
							adminChargeOrgs = new ArrayList();
							hasAllOrgPerm = false;
						}
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
						return hasPermOrgResultImpl;
					}
					if (adminPermResult) {
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
					}
				}
			}

			// Unlike the overload with dimType, this one always uses the entity's configured
			// dimension and takes no org view.
			PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
			String dimType = permControl.getDimension();

			HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(Long.valueOf(userId), dimType,
					checkPermAppId, entityNum, permItemId);
			HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
					allPermDimObjs.getHasPermDimObjs());
			if ((!result.hasAllOrgPerm()) && (hasPermOrgResultImpl != null)) {
				if (hasPermOrgResultImpl.hasAllOrgPerm()) {
					return hasPermOrgResultImpl;
				}
				result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
			}

			return result;
		}
	}

	@Deprecated
	public int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
		// Kept for old callers. It uses the "DIM_ORG" dimension with no app id.
		return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
	}

	private int checkPermission(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
			String entityNum, String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "checkPermission")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("dimType", String.valueOf(dimType));
			trace.addTag("dimObjId", String.valueOf(dimObjId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			// The order matters here. Super users get 1 even for an invalid permItemId, and an
			// entity with no bound function permission grants before the item is validated.
			if (SuperUserCache.isSuperUser(userId)) {
				return 1;
			}

			boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
			if (!hasBindingFunPerm) {
				return 1;
			}

			boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
			if (!validPermItemId) {
				return 0;
			}

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			boolean allUserAppEntHasPerm = PermCommonUtil.checkPermAllUserAppEntity(checkPermAppId, entityNum);
			if (allUserAppEntHasPerm) {
				return 1;
			}

			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
			if (hasPermInAllUserApp) {
				return 1;
			}

			boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
			if (!isBinding) {
				return 1;
			}

			// Users for whom isCosmicUser is true always get the two admin-setup entities, before
			// any admin or function check runs.
			if ((isCosmicUser(userId))
					&& ((entityNum.equals("perm_admintype")) || (entityNum.equals("perm_adminscheme")))) {
				return 1;
			}

			if (isAdminUser(userId.longValue())) {
				List<String> adminPermExcludedEntities = PermCommonUtil.getAdminPermExcludedEntities();
				if (PermCommonUtil.isInSysCloud(checkPermAppId) && !adminPermExcludedEntities.contains(entityNum)) {
					boolean adminPermResult = false;
					// With the old admin mode off, the admin check is made per permission item.
					// With it on, it is made per entity only.
					if (!PermCommonUtil.hasEnableOldAdmin()) {
						adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
					} else {
						adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum);
					}
					// Type "10" admins are decided only by the admin check when admin business
					// operations are not allowed. In every other case a failed admin check falls
					// through to the function-permission check below.
					if (isAdminUser(userId.longValue(), "10")) {
						if (!AdminUtil.isAllowAdminBizOperate()) {
							if (adminPermResult) {
								return 1;
							}
							return 0;
						}
					}
					if (adminPermResult) {
						return 1;
					}
				}
			}

			int result = FunctionPermission.check(userId.longValue(), orgViewType, dimType, dimObjId.longValue(),
					checkPermAppId, entityNum, permItemId);

			return result;
		}
	}

	public int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
		return checkPermission(userId, orgId, "15", appId, entityNum, permItemId);
	}

	public int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		// "15" is treated the same as no view type, so the default passed by the five-argument
		// overload and an explicit "15" reach the check identically.
		if ("15".equals(orgViewType)) {
			orgViewType = null;
		}
		return checkPermission(userId, orgViewType, "bos_org", orgId, appId, entityNum, permItemId);
	}

	public int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
			String permItemId) {
		return checkPermission(Long.valueOf(userId), null, dimType,
				Long.valueOf(dimObjId), appId, entityNum, permItemId);
	}

	public int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum,
			String permItemId) {
		// An empty or null map denies, and this test runs before the super-user test, so even a
		// super user gets 0 here.
		if (CollectionUtils.isEmpty(orgIdViewTypeMap)) {
			return 0;
		}

		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}

		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}

		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}

		// One granting org is enough. Each inner call repeats the super-user, binding and item
		// checks made above.
		for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
			Long orgId = entry.getKey();
			String orgViewType = entry.getValue();
			int tempCheckResult = checkPermission(userId, orgId, orgViewType, appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	public int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum,
			String permItemId) {
		// An empty or null id list denies, even for a super user, because this test comes first.
		if (CollectionUtils.isEmpty(dimObjIds)) {
			return 0;
		}

		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}

		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}

		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}

		for (Long dimObjId : dimObjIds) {
			int tempCheckResult = checkPermission(userId.longValue(), dimType,
					dimObjId.longValue(), appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * An empty appId is resolved from the form number. If that also yields nothing, or the lookup
	 * throws, the app is treated as not all-user.
	 */
	private boolean isAllUserApp(String appId, String entityNum) {
		if (StringUtils.isEmpty(appId)) {
			appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
			if (StringUtils.isEmpty(appId)) {
				return false;
			}
		}

		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
			if (appInfo == null) {
				return false;
			}
			return appInfo.isAllUserApp();
		} catch (Exception ex) {
			logger.error(ex);
		}
		return false;
	}

	@Deprecated
	public int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType) {
		return checkPermission(userId, dimType, dimObjId, null, entityNum, permItemId);
	}

	@Deprecated
	public DataRule getOperationRule(String entityNum, String operationKey) {
		return null;
	}

	public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
		return getOperationRule(appId, entityNum, operationKey, null);
	}

	@Deprecated
	public DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum,
			String permItemId) {
		try (TraceSpan trace = Tracer.create("Permission", "getDataPermission");) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("orgId", String.valueOf(orgId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);
			trace.addTag("permItemId", permItemId);

			return DataPermission.getDataPermission(userId, orgId, appId, entityNum);
		}
	}

	@Deprecated
	public FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum) {
		try (TraceSpan trace = Tracer.create("Permission", "getFieldControlRule_deprecated")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("orgId", String.valueOf(orgId));
			trace.addTag("entityNum", entityNum);

			// This deprecated variant passes an empty app id and skips the dimension-control reset
			// done by the four-argument version.
			return FieldPermission.getFieldControlRule(userId, orgId, "", entityNum);
		}
	}

	public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
		try (TraceSpan trace = Tracer.create("Permission", "getFieldControlRule")) {
			trace.addTag("userId", String.valueOf(userId));
			trace.addTag("orgId", String.valueOf(orgId));
			trace.addTag("appId", appId);
			trace.addTag("entityNum", entityNum);

			// A non-zero orgId is reset to 0 when the entity needs no dimension control. An orgId
			// of 0 is passed through unchanged.
			if (Long.compare(orgId, 0L) != 0) {
				orgId = PermCommonUtil.needDimControl(entityNum) ? orgId : 0L;

				logger.info("获取编码为" + entityNum + "的字段权限隔离维度对象ID为" + orgId);
			}

			// The app id is normalised before resolving the app used for the check, the same way
			// as in the permission lookups.
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			return FieldPermission.getFieldControlRule(userId, orgId, checkPermAppId, entityNum);
		}
	}

	public List<Long> getUserOrgs(long userId) {
		try (TraceSpan trace = Tracer.create("Permission", "getUserOrgs")) {
			trace.addTag("userId", String.valueOf(userId));

			return UserHasPermDimObjCache.getUserOrgs(userId);
		}
	}

	public boolean isBindingAddNewPerm(String entityNum) {
		try (TraceSpan trace = Tracer.create("Permission", "isBindingAddNewPerm")) {
			trace.addTag("entityNum", entityNum);

			// Checks whether the entity has this specific permission item bound, not just any
			// function permission.
			return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47156aff000000ac");
		}
	}
}
