/*
 * Works out which organization IDs an organization list or tree may show, from the list's custom
 * parameters, the org view number and the current user. Each rule narrows the shared
 * orgIdFilterSet by intersection through retainOrgIdFilterSet, in this order: root and structure
 * conditions, then business-unit collaboration, then permissions. The constructor reads the
 * parameters first, then either reuses a set cached in the page cache under the view's key or
 * computes the set and caches it. A null result means no restriction, while an empty set means no
 * organization is allowed.
 */
package kd.bos.org.controller.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 生成组织过滤条件，供根节点和管控组织选择界面列表处理
 */
public class OrgControllerFilter {
	private static final Log log = LogFactory.getLog(OrgControllerFilter.class);

	private ListShowParameter listShowParameter;

	/**
	 * Null until a rule applies a restriction; after that it only shrinks, so callers must treat
	 * null as "all organizations" and an empty set as "none".
	 */
	private Set<Long> orgIdFilterSet;

	private Map<String, Object> customParams;

	private String orgViewNumber;

	/**
	 * May be null, in which case nothing is cached and the filters are recomputed for each
	 * instance.
	 */
	private IPageCache pageCache;

	/**
	 * 业务单元间协作参数：orgpkid。
	 */
	private static final String RELATION_ORG_ID = "orgpkid";

	/**
	 * 业务单元间协作参数：directtype。
	 */
	private static final String RELATION_DIRECT_TYPE = "directtype";

	/**
	 * 业务单元间协作参数：fromtype。
	 */
	private static final String RELATION_FROM_TYPE = "fromtype";

	/**
	 * 业务单元间协作参数：totype。
	 */
	private static final String RELATION_TO_TYPE = "totype";

	/**
	 * 业务单元间协作方向：toorg。
	 */
	private static final String RELATION_TO_ORG = "toorg";

	public OrgControllerFilter(final ListShowParameter listShowParameter) {
		this(listShowParameter, null);
	}

	public OrgControllerFilter(final ListShowParameter listShowParameter, final IPageCache pageCache) {
		this.listShowParameter = listShowParameter;
		this.pageCache = pageCache;
		// Must run before the cache lookup, because the cache key is built from orgViewNumber.
		initParam();
		addOrgFilterFromCache();
	}

	/**
	 * 初始化参数
	 */
	private void initParam() {
		this.customParams = listShowParameter.getCustomParams();
		this.orgViewNumber = (String) listShowParameter.getCustomParam("orgViewSchemeNumber");
	}

	public Set<Long> getOrgIdFilterSet() {
		return this.orgIdFilterSet;
	}

	private void retainOrgIdFilterSet(final Collection<Long> orgIdSet) {
		if (orgIdSet == null) {
			log.error("组织过滤范围为null");
			return;
		}
		// The first restriction copies the incoming IDs; later ones intersect, e.g. {1,2,3} and
		// then {2,3,4} leaves {2,3}.
		if (this.orgIdFilterSet == null) {
			this.orgIdFilterSet = new HashSet<Long>(orgIdSet.size());
			this.orgIdFilterSet.addAll(orgIdSet);
		} else {
			this.orgIdFilterSet.retainAll(orgIdSet);
		}
	}

	/**
	 * 获取缓存，如果获取不到，将过滤条件放入缓存
	 */
	private void addOrgFilterFromCache() {
		// 缓存Key
		final OrgFilterCacheKey keyObj = new OrgFilterCacheKey(this.orgViewNumber);
		final String cacheKey = keyObj.getKey();
		String orgFilterSetCache = null;
		if (pageCache != null) {
			orgFilterSetCache = this.pageCache.get(cacheKey);
		}
		// 如果获取不到缓存，添加过滤条件
		if (orgFilterSetCache == null) {
			this.addOrgFixedFilter();
			// 写缓存
			if (pageCache != null) {
				// The key is built from the view number alone, so custom parameters do not change
				// which cache entry is read.
				if (this.orgIdFilterSet == null) {
					this.pageCache.put(cacheKey, "");
				} else {
					pageCache.put(cacheKey, SerializationUtils.toJsonString(this.orgIdFilterSet));
				}
			}
		} else {
			// 如果获取到缓存，则获取缓存
			if (StringUtils.isNotBlank(orgFilterSetCache)) {
				Set<Long> cacheSet = SerializationUtils.fromJsonString(orgFilterSetCache, Set.class);
				this.retainOrgIdFilterSet(cacheSet);
			}
		}
	}

	/**
	 * 获取组织树固定的过滤条件（业务控件固定传入的过滤条件和权限过滤）
	 */
	private void addOrgFixedFilter() {
		// 添加自定义参数条件过滤
		this.getCustomParamFilter();
		// 如果已经没有了，后面也不用添加了
		if (this.orgIdFilterSet != null && this.orgIdFilterSet.isEmpty()) {
			return;
		}
		// 添加业务单元间协作
		this.getOrgRelationFilter();
		if (this.orgIdFilterSet != null && this.orgIdFilterSet.isEmpty()) {
			return;
		}
		// 添加用户权限范围过滤
		this.getPermOrgsFilter();
	}

	/**
	 * 处理业务控件固定过滤： rootId 根节点ID range 范围ID structureFilter 结构范围的自定义条件
	 */

	private void getCustomParamFilter() {
		QFilter customFilter = null;
		// 根节点ID
		final Object rootId = this.customParams.get("rootId");
		// Zero means no root was given; a non-numeric rootId fails Long.parseLong with
		// NumberFormatException.
		long customRootId = 0;
		if (StringUtils.isNotBlank(rootId)) {
			customRootId = Long.parseLong(rootId.toString());
			QFilter viewFilter = new QFilter("view.number", "=", this.orgViewNumber);
			viewFilter = viewFilter.and(new QFilter("org", "=", rootId));
			final QFilter[] filters = {viewFilter};
			final DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
					"longnumber", filters);
			if (structObj != null) {
				final String longNumber = structObj.getString("longnumber");
				// Matches only descendants of the root: with longnumber "A!B", the pattern "A!B!%"
				// matches "A!B!C" but not "A!B" itself, which is why the root ID is added back
				// later.
				final QFilter longnumberFilter = new QFilter("longnumber", "like", longNumber + "!" + "%");
				if (customFilter == null) {
					customFilter = longnumberFilter;
				} else {
					customFilter = customFilter.and(longnumberFilter);
				}
			}
		}
		// A parsed structureFilter is ANDed in even when no root was given or the root has no
		// structure row.
		customFilter = this.getStructureFilters(customFilter);
		this.getOrgIdsByCustomFilter(customFilter, customRootId);
	}

	/**
	 * 根据过滤条件、根节点、范围获取符合条件的组织ID
	 *
	 * @param customFilter
	 *            结构查询条件
	 * @param customRootId
	 *            根节点ID
	 */

	private void getOrgIdsByCustomFilter(QFilter customFilter, final long customRootId) {
		// If neither a root structure row nor structureFilter gave a condition, no restriction is
		// applied, and the range parameter is not consulted.
		if (customFilter == null) {
			return;
		}
		// 过滤条件范围
		final Object rangeOrgList = this.customParams.get("range");
		// 根据组织范围过滤组织生成组织ID集合
		if (rangeOrgList != null) {
			final QFilter rangeFilter = new QFilter("org", "in", rangeOrgList);
			customFilter = customFilter.and(rangeFilter);
		}
		final QFilter[] filters = {customFilter};
		final Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
				"org", filters);
		List<Long> orgIds;
		// An empty query result still restricts: the set becomes empty, or holds only the root
		// when one was given.
		if (CollectionUtils.isEmpty(structureObjMap)) {
			orgIds = new ArrayList<Long>(0);
		} else {
			orgIds = new ArrayList<Long>(structureObjMap.size());
			DynamicObject orgObj;
			// Structure rows whose org reference is null are skipped.
			for (final DynamicObject structureObj : structureObjMap.values()) {
				orgObj = structureObj.getDynamicObject("org");
				if (orgObj != null) {
					orgIds.add(orgObj.getLong("id"));
				}
			}
		}
		// Puts the root back, because the longnumber pattern excludes the root's own row.
		if (customRootId != 0) {
			orgIds.add(customRootId);
		}
		this.retainOrgIdFilterSet(orgIds);
	}

	/**
	 * 系统在组织控件配置中，可以通过二开设置 “ 参数名：structureFilter; 参数值：{@code QFilter} 类中的 filters （执行
	 * {@code QFilter.toSerializedString} 序列化 ） ” 来过滤结构中的某些数据。<br>
	 * 该方法是将 {@code QFilter} 集合与总过滤条件集合进行 “且” 的处理。
	 *
	 * @param customFilter
	 *            总过滤条件
	 * @return 合并后的过滤条件
	 */
	private QFilter getStructureFilters(QFilter customFilter) {
		// 结构范围的自定义条件
		final Object structureFilterObj = this.customParams.get("structureFilter");
		// A missing or blank structureFilter returns the incoming condition unchanged, which may
		// be null.
		if (StringUtils.isBlank(structureFilterObj)) {
			return customFilter;
		}
		QFilter structureFilter = null;
		try {
			structureFilter = QFilter.fromSerializedString(structureFilterObj.toString());
		} catch (final Exception e) {
			// Any parse failure becomes a business exception with a localized message, so a
			// wrongly serialized parameter stops the list from opening.
			throw new KDBizException(ResManager.loadKDString(
					"解析参数“structureFilter”失败，请联系业务开发人员确认参数值是否已经执行序列化。", "OrgControllerFilter_0",
					"bos-org-formplugin", new Object[0]));
		}
		if (customFilter == null) {
			customFilter = structureFilter;
		} else {
			customFilter = customFilter.and(structureFilter);
		}
		return customFilter;
	}

	/**
	 * 处理业务单元之间的协作 <br>
	 * 第一个协作关系（协作方向Toorg）：过滤出来的组织为业务单元，且该单元的协作目标业务单元为当前登录组织<br>
	 * <p>
	 * 第二个协作关系（协作方向Fromorg）：过滤出来的组织为业务单元，且该单元的协作源业务单元对应到当前登录的组织。比如：
	 * 当前登录组织为X，选择会计核算体系对应的协作关系为：基核协作关系，则需要把的协作源为X的所有的基核业务单元过滤出来
	 * </p>
	 */

	@SuppressWarnings("unchecked")
	private void getOrgRelationFilter() {
		Map<String, Object> relationParams = (Map<String, Object>) this.customParams.get("orgRelation");
		List<Long> relationOrgList = null;
		// Without an orgRelation map or an orgpkid value, collaboration adds no restriction.
		if (relationParams == null) {
			return;
		}
		final Object orgpkid = relationParams.get(OrgControllerFilter.RELATION_ORG_ID);
		if (StringUtils.isBlank(orgpkid)) {
			return;
		}
		final long orgId = Long.parseLong(orgpkid.toString());
		final String directtype = String.valueOf(relationParams.get(OrgControllerFilter.RELATION_DIRECT_TYPE));
		final String fromtype = String.valueOf(relationParams.get(OrgControllerFilter.RELATION_FROM_TYPE));
		final String totype = String.valueOf(relationParams.get(OrgControllerFilter.RELATION_TO_TYPE));
		// 协作方向
		try {
			boolean isGetFromOrg = false;
			// "toorg" fetches target units reachable from orgId; any other direction value fetches
			// source units and marks the result as a from-relation.
			if (OrgControllerFilter.RELATION_TO_ORG.equals(directtype)) {
				//通过从获取到的关联业务单元id不需要用户权限过滤，因为是系统直接拿到合适的id
				relationOrgList = OrgUnitServiceHelper.getAllToOrg(fromtype, totype, orgId, false);
			} else {
				//通过到获取到的关联业务单元id不需要用户权限过滤，因为是系统直接拿到合适的id
				relationOrgList = OrgUnitServiceHelper.getFromOrgs(totype, orgId, fromtype, false);
				isGetFromOrg = true;
			}
			// 如果业务单元间协作没有获取到组织，那么直接返回
			if (Utils.isListEmpty(relationOrgList)) {
				return;
			}
			// Adds orgId to the list returned by the service in place before that list is
			// intersected.
			this.addSelfToRelationOrg(isGetFromOrg, fromtype, totype, orgId, relationOrgList);
			this.retainOrgIdFilterSet(relationOrgList);
		} catch (final Exception e) {
			// Failures are logged at info level and swallowed, so an error in this step leaves the
			// earlier restriction in place.
			OrgControllerFilter.log.info("生成业务单元间协作的过滤条件失败：" + e.getMessage());
		}
	}

	/**
	 * 根据业务单元间关系添加自身到结果集中，这里分两中情况：一种为目前登录组织通过from获取过来的业务单元，一种是由目前登录组织通过to获取过来的业务单元<br>
	 *
	 * @param isToOrgRelation
	 *            是否目前登录组织为目标组织（向from获取的业务单元）
	 * @param fromtype
	 *            from组织方案
	 * @param totype
	 *            to组织方案
	 * @param orgId
	 *            目前登录组织ID
	 * @param relationOrgList
	 *            业务单元间关系业务单元集合
	 */
	private void addSelfToRelationOrg(boolean isToOrgRelation, String fromtype, String totype, final long orgId,
			final List<Long> relationOrgList) {
		// 当前组织的目标方向协作
		if (isToOrgRelation) {
			// 来源组织方案为空，或者非全局方案且当前登录组织有相应的组织功能，则加入到结果集中
			if (StringUtils.isBlank(fromtype)
					|| !"01".equals(fromtype) && OrgUnitServiceHelper.checkOrgFunction(orgId, fromtype)) {
				// For the from-relation the login org joins the result when fromtype is blank, or
				// when fromtype is not "01" and the org has that function; the to-relation checks
				// totype the same way.
				relationOrgList.add(orgId);
			}
			// 当前组织的来源方向协作
		} else if (!"01".equals(totype) && OrgUnitServiceHelper.checkOrgFunction(orgId, totype)) {
			// 目标组织方案非全局方案且当前登录组织有相应的组织功能，则加入到结果集中
			relationOrgList.add(orgId);
		}
	}

	/**
	 * 添加权限范围过滤条件 isOrgBaseAdmin 是否为组织单元管理员权限（true：是 默认：否） isAddUserPermOrgFilter
	 * 是否添加当前用户所属业务单元权限范围的过滤（true:是 默认：否） permEntityNumber 不为空时，根据实体编码维度来获取用户的权限范围
	 * 如果为空，则是获取所有方案的权限范围
	 */
	private void getPermOrgsFilter() {
		// 用户ID
		final long userId = Long.parseLong(RequestContext.get().getUserId());
		// 是否为组织单元管理员权限
		final Object isAddChargeOrgFilter = this.customParams.get("isOrgBaseAdmin");
		// Boolean.parseBoolean accepts only "true" (case-insensitive), so other values fall
		// through to the user-permission branch.
		if (isAddChargeOrgFilter != null && Boolean.parseBoolean(isAddChargeOrgFilter.toString())) {
			final HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId,
					this.orgViewNumber);
			// 组织单元管理员没有所有组织权限且为管理员用户时，按其管辖组织过滤
			if (!hasPermOrgResult.hasAllOrgPerm() && PermissionServiceHelper.isAdminUser(userId)) {
				this.retainOrgIdFilterSet(hasPermOrgResult.getHasPermOrgs());
			}
			// 如果不是添加组织单元管理员权限过滤，判断是否添加具有某个权限的组织方式
		} else {
			final Object isAddUserPermOrgFilter = this.customParams.get("isAddUserPermOrgFilter");
			// When neither flag is true, no permission restriction is applied.
			if (isAddUserPermOrgFilter != null && Boolean.parseBoolean(isAddUserPermOrgFilter.toString())) {
				this.getUserHasPermOrgs();
			}
		}
	}

	/**
	 * 获取用户有权限的组织集合 <br>
	 * 传入实体编码时，按该实体及组织功能获取权限组织 <br>
	 * 不传实体编码时，获取用户所有有权限的组织
	 */

	private void getUserHasPermOrgs() {
		String appId = "";
		// 实体编码
		String entityNum = "";
		if (StringUtils.isNotBlank(this.customParams.get("permEntityNumber"))) {
			entityNum = this.customParams.get("permEntityNumber").toString();
			// The app ID is looked up from the entity number and passed with it to the per-entity
			// permission query.
			appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
		}
		final long userId = Long.parseLong(RequestContext.get().getUserId());
		HasPermOrgResult permOrg = null;
		if (StringUtils.isBlank(entityNum)) {
			permOrg = PermissionServiceHelper.getUserHasPermOrgs(userId);
		} else {
			// A fixed organization function ID passed with the entity number to the permission
			// service.
			final String orgFuncId = "47150e89000000ac";
			permOrg = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, orgFuncId);
		}
		// A result granting all organizations adds no restriction.
		if (permOrg != null && !permOrg.hasAllOrgPerm()) {
			this.retainOrgIdFilterSet(permOrg.getHasPermOrgs());
		}
	}

}
