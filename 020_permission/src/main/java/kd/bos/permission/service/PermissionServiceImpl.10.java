package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class PermissionServiceImpl implements PermissionService {
	private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);
	public static final Long DEFAULT_VIEWID = Long.valueOf("15");

	@Override
	public Long queryViewSchemeCfg(String appId, String entityNum) {
		if (StringUtils.isEmpty(entityNum)) {
			logger.error("实体编码字段不能为空");
			return DEFAULT_VIEWID;
		}

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String mainOrg = dataEntityType.getMainOrg();
		if (mainOrg == null) {
			return DEFAULT_VIEWID;
		}

		OrgProp orgProp = (OrgProp) (Object) dataEntityType.getProperty(mainOrg);
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();

		// 1. 业务对象, 最高优先级
		if (orgViewScheme != null) {
			return Long.valueOf(orgViewScheme.getId());
		}

		// 2. 应用+业务对象
		QFilter[] filters = { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", entityNum) };
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return ((DynamicObject) query.get(0)).getLong("viewscheme");
		}

		// 3. 应用, 较低优先级
		filters = new QFilter[] { new QFilter("bizapp", "=", appId) };
		query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return ((DynamicObject) query.get(0)).getLong("viewscheme");
		}

		// 4. 业务模型默认, 最低优先级
		String orgFunc = orgProp.getOrgFunc();
		// orgFunc must hold a numeric id; other text makes Long.valueOf throw
		// NumberFormatException.
		if (StringUtils.isNotEmpty(orgFunc)) {
			return Long.valueOf(orgFunc);
		}

		return DEFAULT_VIEWID;
	}

	@Override
	public Long queryViewSchemeCfg(String appId) {
		// 逻辑类似于上面的函数
		if (StringUtils.isEmpty(appId)) {
			logger.error("应用id字段不能为空");
			return DEFAULT_VIEWID;
		}

		// 1. 应用
		QFilter[] filters = { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", " ") };
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return ((DynamicObject) query.get(0)).getLong("viewscheme");
		}
		// 2. 应用默认
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		if (appInfo == null) {
			return DEFAULT_VIEWID;
		}
		String orgFunc = appInfo.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	@Override
	public boolean deleteViewSchemeCfg(String appId, String entityNum) {
		try {
			QFilter[] filters = { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", entityNum) };
			int rows = DeleteServiceHelper.delete("perm_custviewscheme", filters);
			if (rows > 0) {
				return true;
			}
			logger.error("没有符合查询条件的数据");
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return false;
		}
		return false;
	}

	@Override
	public boolean deleteViewSchemeCfg(String appId) {
		// 删除应用默认组织视图
		return this.deleteViewSchemeCfg(appId, " ");
	}

	@Override
	public Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId) {
		Map<String, String> userPrivacyStmt = new HashMap<>();

		QFilter formFilter = new QFilter("form", "=", formid);
		QFilter localeFilter = new QFilter("locale.number", "=", locale);
		QFilter[] filter = new QFilter[] { formFilter, localeFilter, new QFilter("status", "=", "C"),
				new QFilter("enable", "=", Boolean.TRUE) };

		DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement",
				"id, number, name, version, locale, form, content_tag", filter);
		if (CollectionUtils.isEmpty(privacystmts)) {
			return userPrivacyStmt;
		}

		// 读取最大版本
		DynamicObject privacystmt;
		if (privacystmts.size() == 1) {
			privacystmt = privacystmts.get(0);
		} else {
			// 取最大版本
			privacystmt = privacystmts.stream().max(Comparator.comparing(p -> p.getString("version"))).get();
		}
		Object pkid = privacystmt.get("id");
		String version = privacystmt.getString("version");

		// 读取用户的隐私声明同意情况
		QFilter userFilter = new QFilter("user", "=", userId);
		QFilter privacystmtFilter = new QFilter("privacystmt", "=", pkid);
		QFilter[] filters = { userFilter, privacystmtFilter };

		DynamicObject[] privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmt",
				"id, privacystmt, isagree, modifytime", filters);
		boolean isNeedSign = false;

		// privacystmtSigns为空表示用户没有隐私声明的操作记录，需判断隐私声明历史
		if (privacystmtSigns.length == 0) {
			privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmthistory",
					"id, privacystmt, isagree, modifytime", filters);
			// 隐私声明历史中的的最新一条不是同意，则需要签署隐私声明
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		} else {
			// 若userprivacystmt数据表中的最新一条不是同意当前版本隐私声明，则需要签署
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		}

		// The map stays empty when no signature is needed or no published, enabled statement
		// exists; otherwise it holds pkid, content and formid.
		if (isNeedSign) {
			String content = privacystmt.getString("content_tag");
			userPrivacyStmt.put("pkid", pkid.toString());
			userPrivacyStmt.put("content", content);
			userPrivacyStmt.put("formid", formid);
		}
		return userPrivacyStmt;
	}

	/**
	 * 获取当前版本隐私声明签署记录中最新一条的同意标记
	 */
	private String getLatestPrivacystmtSign(List<DynamicObject> privacystmtSigns, String version) {
		// 通过modifytime获取最新一条
		Optional<DynamicObject> optional = privacystmtSigns.stream()
				.filter(ps -> ps.getDynamicObject("privacystmt").getString("version").equals(version))
				.max(Comparator.comparing(p -> p.getString("modifytime")));
		if (optional.isPresent()) {
			DynamicObject privacystmtSign = optional.get();
			return privacystmtSign.getString("isagree");
		}
		return null;
	}

	@Override
	public Set<String> getAppBlackSet(Long userId) {
		Set<String> appBlackSet = new HashSet<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter alluserApp = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist",
				"id, org, app, isincludesuborg", new QFilter[] { enableFilter, alluserApp });
		if (appBlackList == null || appBlackList.length == 0) {
			return appBlackSet;
		}
		// 用户所在组织
		List<Map<String, Object>> userInfos = UserServiceHelper.getPosition(Collections.singletonList(userId));
		if (CollectionUtils.isEmpty(userInfos)) {
			return appBlackSet;
		}
		List<Map<String, DynamicObject>> orgInfos = (List<Map<String, DynamicObject>>) userInfos.get(0)
				.get("entryentity");
		if (CollectionUtils.isEmpty(orgInfos)) {
			return appBlackSet;
		}

		// 用户所在组织的应用黑名单集合
		Map<Long, List<String>> map = new HashMap<>();
		int num = 0;
		for (Map<String, DynamicObject> orgInfo : orgInfos) {
			// The user's orgs are taken from the position entries, keyed by the department's
			// masterid.
			Long orgId = ((DynamicObject) orgInfo.get("dpt")).getLong("masterid");
			List<String> orgAppBlackList = new ArrayList<>();
			// 用户所在组织的上级组织
			List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
			for (DynamicObject appBlack : appBlackList) {
				boolean isincludesuborg = appBlack.getBoolean("isincludesuborg");
				DynamicObject org = appBlack.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObject app = appBlack.getDynamicObject("app");
				if (app == null) {
					continue;
				}
				Long appOrgId = org.getLong("id");
				String appId = app.getString("id");
				// 包含下级
				if (isincludesuborg) {
					if (superiorOrgs.contains(appOrgId) || orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				} else {
					// 不包含下级
					if (orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				}
			}
			if (CollectionUtils.isEmpty(orgAppBlackList)) {
				// One org with no blacklisted app makes the intersection empty, so the loop stops
				// early and the count check below returns the empty set.
				break;
			}
			num++;
			map.put(orgId, orgAppBlackList);
		}
		// 用户所在的所有组织的应用黑名单，取交集即为用户的应用黑名单
		if (num != orgInfos.size()) {
			return appBlackSet;
		}

		// Each list was built in this call, so shrinking the first one in place with retainAll
		// affects nothing outside.
		List<String> result = (List<String>) map.values().stream().reduce((a, b) -> {
			a.retainAll(b);
			return a;
		}).orElseGet(ArrayList::new);
		appBlackSet.addAll(result);
		return appBlackSet;
	}

	@Override
	public boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
		if (userIds == null || userIds.isEmpty()) {
			return true;
		}
		if (errorInfo == null) {
			// A null buffer is replaced by a local one, so in that case the caller never sees the
			// error text.
			errorInfo = new StringBuilder();
		}
		logger.info("deleteUserPermission -- userID : " + userIds);

		// 删除用户权限数据, 以及用户的角色
		boolean result = true;
		QFilter userFilter = new QFilter("user", "in", userIds);
		// All deletes share one transaction; any exception marks it for rollback, so either all
		// permission data for these users goes or none does.
		try (TXHandle h = TX.required()) {
			try {
				List<String> collect = userIds.stream().map(String::valueOf).collect(Collectors.toList());
				String userIdStr = String.join(",", collect);

				String directSql = "delete from t_perm_userperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directSql, null);

				String directDetailSql = "delete from t_perm_userpermdetail where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directDetailSql, null);

				DeleteServiceHelper.delete("perm_userrole", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_userbizrole", new QFilter[] { userFilter });

				// 分配功能点权限
				String userDisPermSql = "delete from t_perm_disfunperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userDisPermSql, null);

				DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_userdataperm", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_userdatarules", new QFilter[] { userFilter });

				DeleteServiceHelper.delete("perm_superuser", new QFilter[] { userFilter });

			} catch (Exception e) {
				// 回滚事务
				h.markRollback();
				logger.error("删除指定用户权限异常", e);
				result = false;
				errorInfo.append(e.getMessage());
			}
		}
		// Runs after the transaction block has closed, on success and on rollback alike.
		clearAllCache();
		return result;
	}

	@Override
	public List<Long> getUserBizRoles(Long pUserID) {
		return UserBizRoleCache.getUserBizRoles(pUserID);
	}

	@Override
	public boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appID);
		QFilter entityFilter = new QFilter("operationruleobj.entitytype", "=", entityNum);
		QFilter opKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter userFilter = new QFilter("director", "=", userID);
		// The org filter is added only when orgID is given; otherwise a director entry for any org
		// counts.
		QFilter[] qFilters = null;
		if (orgID == null) {
			qFilters = new QFilter[] { appFilter, entityFilter, opKeyFilter, userFilter };
		} else {
			QFilter orgFilter = new QFilter("org", "=", orgID);
			qFilters = new QFilter[] { appFilter, entityFilter, opKeyFilter, userFilter, orgFilter };
		}

		boolean isDirector = QueryServiceHelper.exists("perm_director", qFilters);
		return isDirector;
	}

	@Override
	public List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey) {
		List<Long> inchargeOrgs = new ArrayList<>();
		ORM orm = ORM.create();

		// 查询字段
		String selectFields = "id, org.id";
		// 实体
		QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
		// 操作key
		QFilter operateKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		// 对象启用的
		QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
		// 责任人
		QFilter directorFilter = new QFilter("director.id", "=", userId);
		// 所属应用
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);

		QFilter[] filters = new QFilter[] { entityFilter, operateKeyFilter, objenabledFilter, directorFilter,
				appFilter };
		List<DynamicObject> list = orm.query("perm_director", selectFields, filters);
		// No matching director rows gives an empty list, never null.
		if (list == null || list.size() == 0) {
			return inchargeOrgs;
		}

		DynamicObject org = null;
		for (DynamicObject director : list) {
			org = director.getDynamicObject("org");
			// Each director row is expected to carry an org; a null org throws
			// NullPointerException.
			inchargeOrgs.add((Long) org.getPkValue());
		}
		return inchargeOrgs;
	}

	@Override
	public boolean isEnableValidateTime() {
		return PermCommonUtil.isEnableValidateTime();
	}

	@Override
	public boolean isEnableSingleBizRole() {
		return PermCommonUtil.isEnableSingleBizRole();
	}

	@Override
	public int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId,
			String entityNum, String permItemId, boolean appointOrg) {
		// 如果没有指定组织, 而且需要指定组织的权限返回没有权限
		if (CollectionUtils.isEmpty(orgIdViewTypeMap) && appointOrg) {
			// 返回0,表示数据异常,无法判断权限结果true|false

			return 0;
		}
		// 管超判断
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}

		// 判断实体和功能绑定的关系
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}

		// 验证功能权限点
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			// 返回0,表示数据异常,无法判断权限结果true|false
			return 0;
		}

		// 获取适用的维度类型
		dimType = PermCommonUtil.getSuitableDimType(dimType)[0];

		// 如果指定组织检查权限的则校验数据
		if (appointOrg) {
			// Each map value is passed as that org's view type; one permitted org is enough.
			for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
				Long orgId = entry.getKey();
				String orgViewType = entry.getValue();
				int tempCheckResult = this.checkPermission(userId, orgViewType, dimType, orgId, appId, entityNum,
						permItemId);
				// 任一组织有权限即返回有权限
				if (tempCheckResult == 1) {
					return 1;
				}
			}
			// 所有指定组织都没有权限
			return 0;
		} else {
			// 查一下该用户是否有当前实体的权限
			boolean result = this.hasSpecificPerm(userId.longValue(), null, appId, entityNum, permItemId);
			if (result) {
				return 1;
			} else {
				// 没有权限
				return 0;
			}
		}
	}

	@Override
	public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
			List<CheckDimObjParam> checkDimObjParam) {
		// Result rules: empty list when the entity and item are not bound or a dimension has
		// all-org permission; null when the input is empty or no dimension has any permitted org;
		// otherwise the params failing both dimensions.
		List<CheckDimObjParam> result = null;

		boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
		if (!isBind) {
			return new ArrayList<CheckDimObjParam>(10);
		}

		if (CollectionUtils.isEmpty(checkDimObjParam)) {
			return result;
		}

		// 获取主维度授权视图
		String dimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
		// 获取辅助维度授权视图
		String assistDimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");

		// 获取dimension has perm orgs
		HasPermOrgResult dimensionResult = this.getAllPermOrgs(userId.longValue(), dimensionFieldView, appId, entityNum,
				permItemId);
		// 如果dimension 有所有组织权限则返回空
		if (dimensionResult.hasAllOrgPerm()) {
			result = new ArrayList<CheckDimObjParam>(10);
		} else {
			List<Long> dimensioinHasPermOrgs = dimensionResult.getHasPermOrgs();

			// 如果dimensionFieldView = assistDimensionFieldView
			// 那么两个维度使用同一组有权组织检查
			if (dimensionFieldView.equals(assistDimensionFieldView)) {
				if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
					result = null;
				} else {
					// 有dimension组织, 但dimension和assistDimension组织都没有权限的
					result = checkDimObjParam.stream().filter(x -> x.getDimensionOrg() != null
							&& !dimensioinHasPermOrgs.contains(x.getDimensionOrg()))
							.filter(y -> !dimensioinHasPermOrgs.contains(y.getAssistDimensionOrg()))
							.collect(Collectors.toList());
				}
			} else {
				// 获取assist dimension has perm orgs
				HasPermOrgResult assistDimensionResult = this.getAllPermOrgs(userId.longValue(),
						assistDimensionFieldView, appId, entityNum, permItemId);
				// 如果assistDimension 有所有组织权限则返回空
				if (assistDimensionResult.hasAllOrgPerm()) {
					result = new ArrayList<CheckDimObjParam>(10);
				} else {
					List<Long> assistDimensionHasPermOrgs = assistDimensionResult.getHasPermOrgs();

					if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)
							&& CollectionUtils.isEmpty(assistDimensionHasPermOrgs)) {
						// 两个维度都没有有权组织
						result = null;
					} else {
						// 有dimension组织, 但dimension和assistDimension组织都没有权限的
						result = checkDimObjParam.stream().filter(x -> x.getDimensionOrg() != null
								&& !dimensioinHasPermOrgs.contains(x.getDimensionOrg()))
								.filter(y -> !assistDimensionHasPermOrgs.contains(y.getAssistDimensionOrg()))
								.collect(Collectors.toList());
					}
				}
			}
		}

		return result;
	}

	@Deprecated
	@Override
	public boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {

		return DataRuleCache.userAssignOverAllDataRules(userId, ovrallDataRuleList, assignMode, processInfo);
	}

	@Deprecated
	@Override
	public QFilter getUserOverAllDataRule(Long userId, String entityNum) {

		return DataRuleCache.getUserOverAllDataRules(userId, entityNum);
	}

	@Deprecated
	@Override
	public Map<String, QFilter> getUserOverAllDataRule(Long userId) {
		return DataRuleCache.getUserOverAllDataRules(userId);
	}

	@Deprecated
	@Override
	public QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
		return DataRuleCache.getUserOverAllDataRulesFilter(userId, billEntityNum);
	}

	/**
	 * 系统老的管超切换是否生效
	 */
	@Override
	public boolean hasEnableOldAdmin() {
		return PermCommonUtil.hasEnableOldAdmin();
	}

}
