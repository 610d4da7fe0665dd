/*
 * Resolves organization collaboration relations stored in bos_org_orgrelation, translating an
 * organization in one view type into related organizations in another. Public lookups first find a
 * relation type from the from and to view types through getOrgRelationId. They then read the
 * relation rows for the given organization, ordered so default rows come first and then by
 * organization number. When nothing is found, several methods fall back to the given organization,
 * but only if hasTargetViewType finds it unfrozen in the target view type. Missing required
 * arguments raise KDBizException, and a missing relation type yields 0 or an empty list.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 组织业务协作关系服务.
 
 */
public class OrgRelationService {

	private static Log logger = LogFactory.getLog(OrgRelationService.class);

	/**
	 * 获取指定组织业务协作关系.<br>
	 * 
	 * @param orgIds        组织列表
	 * @param isReturnAdminOrg true-按委托组织返回受托组织，false-按受托组织返回委托组织
	 * @return 协作组织标识
	 */
	public List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isReturnAdminOrg) {
		// The two branches swap the same two fields. With isReturnAdminOrg true, the given ids are
		// matched as fromorg and toorg is returned; otherwise it is the reverse.
		if (Utils.isListEmpty(orgIds))
			return new ArrayList<Long>(0);

		String fromKey = "", toKey = "", orderBy = "";
		if (isReturnAdminOrg) {
			fromKey = "fromorg";
			toKey = "toorg";
			orderBy = TO_ORG_ORDER;
		} else {
			fromKey = "toorg";
			toKey = "fromorg";
			orderBy = FROM_ORG_ORDER;
		}

		// 默认行政关系的业务关系ID
		QFilter typeFilter = new QFilter("typerelation", QCP.equals, 585511977942548480L);// default admin relation
		QFilter orgFilter = new QFilter(fromKey, QCP.in, orgIds);

		QFilter[] filters = new QFilter[] { typeFilter, orgFilter };

		Map<Object, DynamicObject> relationObjMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_orgrelation", toKey, filters, orderBy);
		if (CollectionUtils.isEmpty(relationObjMap))
			return new ArrayList<Long>(0);

		List<Long> relationOrgList = new ArrayList<Long>(relationObjMap.size());
		// An organization reached through several input ids is listed once. For orgIds A and B
		// that are both related to C, the result is [C].
		for (DynamicObject relationObj : relationObjMap.values()) {
			DynamicObject orgObj = relationObj.getDynamicObject(toKey);
			if (orgObj == null)
				continue;

			long orgId = orgObj.getLong("id");
			if (!relationOrgList.contains(orgId))
				relationOrgList.add(orgId);
		}

		return relationOrgList;
	}

	/**
	 * Rows flagged as default for that side sort first (descending boolean), then by organization
	 * number, so a caller taking the first row gets the default one.
	 */
	private static final String FROM_ORG_ORDER = "isdefaultfromorg desc,fromorg.number";
	private static final String TO_ORG_ORDER = "isdefaulttoorg desc,toorg.number";

	/**
	 * 获取指定的业务关系类型转化而来的委托组织列表.<br>
	 * 根据指定的业务关系转换组织，根据指定的受托组织获取所有委托组织。<br>
	 * 
	 * @param toOrgType        受托组织范围视图标识
	 * @param toOrgId               受托组织标识
	 * @param fromOrgType        委托组织范围视图标识
	 * @param isIncludeToOrgSelf 受托组织是否返回自身
	 * @return 委托组织标识列表
	 */
	public List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
		logger.info(String.format(
				"getFromOrgs获取受托组织参数：toOrgType[%s]toOrgId[%s]fromOrgType[%s]isIncludeToOrgSelf[%s]", toOrgType,
				toOrgId, fromOrgType, isIncludeToOrgSelf));

		// An empty to type or a zero organization id is rejected. An empty from type is allowed
		// and selects a relation type without a from type.
		if (StringUtils.isEmpty(toOrgType) || toOrgId == 0)
			throw new KDBizException(OrgMessage.getMessage("M00112"));

		long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
		// Without a relation type, the result is empty even when isIncludeToOrgSelf is set.
		if (relationOrgId == 0)
			return new ArrayList<Long>(0);

		List<Long> fromOrgs = getFromOrgs(relationOrgId, toOrgId);
		if (isIncludeToOrgSelf && !fromOrgs.contains(toOrgId)) {
			// The given organization is appended last: whenever no from type is given, otherwise
			// only if it is unfrozen in the from view type.
			if (StringUtils.isBlank(fromOrgType) || this.hasTargetViewType(toOrgId, fromOrgType))
				fromOrgs.add(toOrgId);
		}

		return fromOrgs;
	}

	private List<Long> getFromOrgs(long relationOrgId, Long toOrgId) {
		List<Long> fromOrgs = new ArrayList<Long>();
		// 获取默认协作对象
		String selectProperties = "id,fromorg";
		QFilter relationTypeFilter = new QFilter("typerelation", QCP.equals, relationOrgId);
		QFilter toOrgIdFilter = new QFilter("toorg", QCP.equals, toOrgId);
		QFilter[] filters = new QFilter[] { relationTypeFilter, toOrgIdFilter };
		Map<Object, DynamicObject> orgRelationMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_orgrelation", selectProperties, filters, FROM_ORG_ORDER);
		if (CollectionUtils.isEmpty(orgRelationMap))
			return fromOrgs;

		for (DynamicObject relationObj : orgRelationMap.values()) {
			DynamicObject fromOrgObj = relationObj.getDynamicObject("fromorg");
			if (fromOrgObj == null)
				continue;

			fromOrgs.add(fromOrgObj.getLong("id"));
		}

		return fromOrgs;
	}

	private long getOrgRelationId(String fromOrgType, String toOrgType) {
		List<QFilter> filterList = new ArrayList<QFilter>();
		QFilter toTypeFilter = new QFilter("totype", QCP.equals, toOrgType);
		filterList.add(toTypeFilter);
		if (StringUtils.isEmpty(fromOrgType)) {
			// An empty from type is queried as a single space rather than an empty value, matching
			// getDefaultOrgRelationQFilter.
			QFilter fromTypeFilter = new QFilter("fromtype", QCP.equals, " ");
			filterList.add(fromTypeFilter);
		} else {
			QFilter fromTypeFilter = new QFilter("fromtype", QCP.equals, fromOrgType);
			filterList.add(fromTypeFilter);
		}
		QFilter[] filters = new QFilter[filterList.size()];
		for (int i = 0; i < filterList.size(); i++)
			filters[i] = filterList.get(i);
		String selectProperties = "id";
		Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_typerelation", selectProperties, filters);
		if (CollectionUtils.isEmpty(typeMap))
			return 0;

		// If several relation types match the same pair of types, the first entry of the returned
		// map is used.
		return typeMap.entrySet().iterator().next().getValue().getLong("id");
	}

	/**
	 * 获取指定的业务关系类型转化而来的单个受托组织.<br>
	 * 根据指定的业务关系转换组织，根据指定的委托组织获取受托组织。<br>
	 * 
	 * @param fromOrgType 委托组织范围视图标识
	 * @param toOrgType 受托组织范围视图标识
	 * @param fromOrgId 委托组织标识
	 * @param isIncludeFromOrgSelf 委托组织是否返回自身
	 * @return 受托组织标识
	 */
	public Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		logger.info(String.format(
				"getToOrg获取受托组织参数：fromOrgType[%s]toOrgType[%s]fromOrgId[%s]isIncludeFromOrgSelf[%s]", fromOrgType,
				toOrgType, fromOrgId, isIncludeFromOrgSelf));
		if (StringUtils.isEmpty(toOrgType) || fromOrgId == 0)
			throw new KDBizException(OrgMessage.getMessage("M00113"));

		long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
		if (relationOrgId == 0)
			return 0l;

		long toOrgId = getToOrg(relationOrgId, fromOrgId);
		// Falling back to fromOrgId applies only when no relation row gives a to organization.
		// Unlike getFromOrgs, the to type cannot be blank here, so the view check always runs.
		if (toOrgId == 0 && isIncludeFromOrgSelf) {
			if (hasTargetViewType(fromOrgId, toOrgType))
				toOrgId = fromOrgId;
		}
		logger.info("协作组织为：" + toOrgId);
		return toOrgId;
	}

	private long getToOrg(long relationOrgId, Long fromOrgId) {
		List<Long> toOrgIds = getAllToOrg(relationOrgId, fromOrgId);
		if (CollectionUtils.isEmpty(toOrgIds))
			return 0;

		// The first id under TO_ORG_ORDER is the flagged default to organization, if one exists.
		return toOrgIds.get(0);
	}

	/**
	 * 获取指定的业务关系类型转化而来的受托组织列表.<br>
	 * 根据指定的业务关系转换组织，根据指定的委托组织获取所有受托组织。<br>
	 * 
	 * @param fromOrgType          委托组织范围视图标识
	 * @param toOrgType              受托组织范围视图标识
	 * @param fromOrgId                委托组织标识
	 * @param isIncludeFromOrgSelf 委托组织是否返回自身
	 * @return 受托组织标识列表
	 */
	public List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		logger.info(String.format(
				"getAllToOrg获取受托组织参数：fromOrgType[%s]toOrgType[%s]fromOrgId[%s]isIncludeFromOrgSelf[%s]。", fromOrgType,
				toOrgType, fromOrgId, isIncludeFromOrgSelf));
		if (StringUtils.isEmpty(toOrgType) || fromOrgId == 0)
			throw new KDBizException(OrgMessage.getMessage("M00113"));

		long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
		if (relationOrgId == 0)
			return new ArrayList<Long>(0);

		List<Long> toOrgs = getAllToOrg(relationOrgId, fromOrgId);
		// The from organization is appended only when it is missing from the result and present,
		// unfrozen, in the to view type.
		if (isIncludeFromOrgSelf && !toOrgs.contains(fromOrgId)) {
			if (hasTargetViewType(fromOrgId, toOrgType))
				toOrgs.add(fromOrgId);
		}
		logger.info("协作组织为：" + toOrgs);
		return toOrgs;
	}

	private List<Long> getAllToOrg(long relationOrgId, Long fromOrgId) {
		// 获取默认协作对象
		String selectProperties = "id,toorg";
		QFilter relationTypeFilter = new QFilter("typerelation", QCP.equals, relationOrgId);
		QFilter toOrgIdFilter = new QFilter("fromorg", QCP.equals, fromOrgId);
		QFilter[] filters = new QFilter[] { relationTypeFilter, toOrgIdFilter };
		Map<Object, DynamicObject> orgRelationMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_orgrelation", selectProperties, filters, TO_ORG_ORDER);
		if (CollectionUtils.isEmpty(orgRelationMap)) {
			logger.info("不存在组织协作");
			return new ArrayList<Long>(0);
		}
		List<Long> toOrgIds = new ArrayList<Long>(orgRelationMap.size());
		for (DynamicObject orgRelationObj : orgRelationMap.values()) {
			DynamicObject orgObj = orgRelationObj.getDynamicObject("toorg");
			if (orgObj == null)
				continue;
			toOrgIds.add(orgObj.getLong("id"));
		}
		return toOrgIds;
	}

	/**
	 * 获取默认的业务关系组织标识.<br>
	 * 根据传入查询参数获取业务关系的组织。<br>
	 * <ul>
	 * <li>若可以找到业务关系并且找到协作组织，直接返回找到的协作组织。</li>
	 * <li>没找到业务关系时，若过滤的视图类型为空，返回传入组织。</li>
	 * <li>没找到业务关系时，若传入组织在过滤的视图类型下存在，返回传入组织；否则返回0。</li>
	 * </ul>
	 * 
	 * @param param 查询参数
	 * @return 业务关系组织标识
	 */
	public long getDefaultOrgRelation(OrgRelationParam param) {
		if (param == null) {
			String errorMsg = BaseMessage.getMessage("M00014");
			throw new KDBizException(errorMsg);
		}
		logger.info("获取默认业务协作组织[getDefaultOrgRelation]参数：" + param);
		long orgId = param.getOrgId();
		// A zero id is returned unchanged without any query. The given id is also returned
		// unchanged when no to view type is set.
		if (orgId == 0)
			return orgId;

		String toViewType = param.getToViewType();
		if (StringUtils.isBlank(toViewType))
			return orgId;

		QFilter filter = getDefaultOrgRelationQFilter(param);
		String selectFields = "", filterType = "", orderBy = "";
		// The direction chooses which side is returned. "toorg", in any case, looks up to
		// organizations with orgId as fromorg and checks the fallback against toViewType. Any
		// other value, null included, looks up from organizations with orgId as toorg and checks
		// fromViewType.
		if ("toorg".equalsIgnoreCase(param.getDirectViewType())) {
			filterType = toViewType;
			selectFields = "toorg";
			QFilter orgFilter = new QFilter("fromorg", QCP.equals, orgId);
			filter = filter.and(orgFilter);
			orderBy = TO_ORG_ORDER;
		} else {
			filterType = param.getFromViewType();
			selectFields = "fromorg";
			QFilter orgFilter = new QFilter("toorg", QCP.equals, orgId);
			filter = filter.and(orgFilter);
			orderBy = FROM_ORG_ORDER;
		}

		long defaultOrgId = getDefaultOrgRelation(filter, selectFields, orderBy);
		if (defaultOrgId != 0)
			return defaultOrgId;

		// 没找到业务关系
		if (StringUtils.isBlank(filterType))
			return orgId; // 视图类型为空，返回传入组织
		if (this.hasTargetViewType(orgId, filterType))
			return orgId; // 组织在目标视图下存在，返回传入组织
		// 组织在目标视图下不存在
		return 0l;
	}

	/*
	 * 获取默认协作对象.
	 */
	private long getDefaultOrgRelation(QFilter filter, String selectFields, String orderBy) {
		QFilter[] filters = new QFilter[] { filter };
		Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_orgrelation", selectFields, filters, orderBy);
		if (CollectionUtils.isEmpty(relationMap))
			return 0l;

		for (DynamicObject relationObj : relationMap.values()) {
			// selectFields holds a single property name, toorg or fromorg, and is reused as the
			// key that reads the referenced organization. The first row with a non-null reference
			// wins.
			DynamicObject orgObj = relationObj.getDynamicObject(selectFields);
			if (orgObj == null)
				continue;

			return orgObj.getLong("id");
		}

		return 0l;
	}

	private QFilter getDefaultOrgRelationQFilter(OrgRelationParam param) {
		// The relation type must match both view types. A blank from view type is matched as a
		// single space, as in getOrgRelationId.
		QFilter filter = new QFilter("typerelation.totype", QCP.equals, param.getToViewType());
		String fromViewType = param.getFromViewType();
		if (StringUtils.isBlank(fromViewType)) {
			QFilter fromTypeFilter = new QFilter("typerelation.fromtype", QCP.equals, " ");
			filter = filter.and(fromTypeFilter);
		} else {
			QFilter fromTypeFilter = new QFilter("typerelation.fromtype", QCP.equals, fromViewType);
			filter = filter.and(fromTypeFilter);
		}

		return filter;
	}

	/*
	 * 检查指定的组织在指定的组织视图下是否存在组织.
	 */
	private boolean hasTargetViewType(long orgId, String targetViewType) {
		QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, false);
		QFilter viewFilter = new QFilter("view.treetype", QCP.equals, targetViewType);
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter[] filters = new QFilter[] { freezeFilter, viewFilter, orgFilter };

		// True only when a structure row links the organization to a view of that tree type and
		// the row is not frozen.
		return QueryServiceHelper.exists("bos_org_structure", filters);
	}
}
