package kd.bos.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

public class OrgService implements IOrgService {
	private static final Log log = LogFactory.getLog(OrgService.class);

	/**
	 * 根据视图方案获取所有组织.
	 * 
	 * @param viewSchemaNumber
	 *            - 视图方案编码
	 * @param isIncludeDisable
	 *            - 是否包含禁用数据
	 * @return List<Long> - 所有组织ID
	 */
	@Override
	public List<Long> getAllOrgByViewNumber(String viewSchemaNumber, boolean isIncludeDisable) {
		// 构造视图过滤条件
		QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);
		// Excluding disabled data also drops frozen structure records, not only disabled orgs.
		if (!isIncludeDisable) {
			// 激活组织
			viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
			// 非冻结.
			viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
		}
		QFilter[] filters = { viewFilter };
		return getAllOrgByFilters(filters);
	}

	/**
	 * 根据父级组织ID获取所有下级组织.
	 * 
	 * @param viewSchemaNumber
	 *            - 组织视图方案编码
	 * @param orgIds
	 *            - 父级组织ID列表
	 * @param isIncludeCurOrg
	 *            - 结果列表是否包含入参父级组织ID
	 * @return List<Long> - 所有下级组织ID
	 */
	@Override
	public List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg) {
		// An empty id list returns an empty list without querying.
		if (Utils.isListEmpty(orgIds)) {
			return new ArrayList<>(0);
		}

		// 获取视图方案构造参数
		QFilter numberFilter = new QFilter("number", "=", viewSchemaNumber);
		QFilter[] filters = { numberFilter };
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id", filters);
		// 视图方案为空，下级组织为空.
		if (viewObj == null) {
			return new ArrayList<>(0);
		}
		// The view id is resolved from the number and passed on to the id-based lookup.
		return getAllSubordinateOrgs(viewObj.getLong("id"), orgIds, isIncludeCurOrg);
	}

	private List<Long> getAllOrgByFilters(QFilter[] filters) {
		// 构造存储查询字段
		String selectField = "org";
		// 查询全部的组织结构信息
		Map<Object, DynamicObject> strucObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectField,
				filters);
		if (CollectionUtils.isEmpty(strucObjMap)) {
			return new ArrayList<>(0);
		}
		List<Long> resultList = new ArrayList<>(strucObjMap.size());
		for (DynamicObject strucObj : strucObjMap.values()) {
			DynamicObject orgObj = strucObj.getDynamicObject("org");
			// Structure records without an org are skipped, so the result can be shorter than the
			// record count.
			if (orgObj == null) {
				continue;
			}
			resultList.add(orgObj.getLong("id"));
		}
		return resultList;
	}

	/**
	 * Ids are queried in batches of 500 to keep the in filter bounded. Results go into one set, so
	 * a child reached from several inputs or batches appears once.
	 */
	private Set<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds) {
		Set<Long> childOrgIds = new HashSet<Long>(orgIds.size());

		int batchSize = 500;
		BaseBatchHandler.handle(orgIds, batchSize, (List<Long> batchOrgIds) -> {
			Set<Long> result = getAllSubordinateOrgsBatch(viewId, batchOrgIds);
			childOrgIds.addAll(result);
		});

		return childOrgIds;
	}

	/**
	 * Finds all active, unfrozen subordinates of one batch in two queries. The first collects like
	 * patterns for the non-leaf inputs, and the second loads the orgs matching any of them.
	 */
	private Set<Long> getAllSubordinateOrgsBatch(long viewId, List<Long> orgIds) {
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		// 非冻结.
		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		// 激活组织
		QFilter statusFilter = new QFilter("org.status", "=", "C");
		QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
		// 视图方案
		QFilter viewFilter = new QFilter("view", "=", viewId);
		QFilter[] filters = new QFilter[] { orgFilter, freezeFilter, statusFilter, enableFilter, viewFilter };

		// 查询字段：长编码
		QFilter longnumberFilter = null;
		String selectFields = "id,longnumber,isleaf";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgService.getAllSubordinateOrgsBatch.longnumber",
				"bos_org_structure", selectFields, filters, "")) {

			// 按长编码排序，过滤父级长编码
			DataSet orderDataSet = dataSet.orderBy(new String[] { "longnumber" });
			String parentLongNumber = null;
			for (Row row : orderDataSet) {
				// A leaf has no subordinates, so it contributes no like pattern.
				if (row.getBoolean("isleaf")) {
					// 叶子无下级，忽略.
					continue;
				}
				String longnumber = row.getString("longnumber");
				if (kd.bos.dataentity.utils.StringUtils.isBlank(longnumber)) {
					log.error(row.get("id") + "：组织结构记录的长编码为空。");
					continue;
				}
				// Rows are sorted by long number and "!" sorts before letters and digits, so an
				// ancestor comes before all its descendants. A descendant already covered by the
				// last kept prefix adds no new rows and is skipped.
				if (parentLongNumber != null && longnumber.startsWith(parentLongNumber)) {
					continue;
				}
				// Appending the "!" separator makes the like pattern match only nodes below this
				// one. The node itself and a sibling whose code merely starts with the same text
				// do not match: "01!02!%" skips "01!023". The input orgs are therefore never part
				// of the result.
				parentLongNumber = longnumber + "!";
				QFilter tempLongnumberFilter = new QFilter("longnumber", "like", parentLongNumber + "%");
				if (longnumberFilter == null) {
					longnumberFilter = tempLongnumberFilter;
				} else {
					longnumberFilter = longnumberFilter.or(tempLongnumberFilter);
				}
			}
		}

		// 没有可能含下级的组织，下级组织为空
		if (longnumberFilter == null) {
			return new HashSet<>(0);
		}

		// 查询所有未冻结、激活、启用的下级组织
		Set<Long> childOrgIds = new HashSet<Long>(orgIds.size());
		// Descendants must pass the same freeze, status, enable and view filters as the parents
		// did.
		filters = new QFilter[] { longnumberFilter, freezeFilter, statusFilter, enableFilter, viewFilter };
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgService.getAllSubordinateOrgsBatch.suborg",
				"bos_org_structure", "org", filters, "")) {
			for (Row row : dataSet) {
				childOrgIds.add(row.getLong("org"));
			}
		}
		return childOrgIds;
	}

	/**
	 * 查询与当前组织(to)存在关系的来源组织(from)ID的列表.
	 * 
	 * @param toOrgType
	 *            - 当前组织类型字段值
	 * @param toOrgId
	 *            - 当前组织ID值
	 * @param fromOrgType
	 *            - 查询组织类型ID
	 * @param isIncludeToOrgSelf
	 *            - 是否包含自己
	 * @return 符合条件的组织ID
	 */
	@Override
	public List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
		OrgRelationService orgRelationService = new OrgRelationService();
		return orgRelationService.getFromOrgs(toOrgType, toOrgId, fromOrgType, isIncludeToOrgSelf);
	}

	/**
	 * 根据当前组织和目标组织类型，获取所有目标组织ID.
	 * 
	 * @param fromOrgType
	 *            - 當前组织类型
	 * @param toOrgType
	 *            - 目标组织类型
	 * @param fromOrgId
	 *            - 當前组织ID
	 * @param isIncludeFromOrgSelf
	 *            - 结果列表是否包含當前组织ID
	 * @return 所有目标组织ID
	 */
	@Override
	public List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		OrgRelationService orgRelationService = new OrgRelationService();
		return orgRelationService.getAllToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
	}

	/**
	 * 根据当前组织和目标组织类型，获取一个目标组织ID.
	 * 
	 * @param fromOrgType
	 *            - 當前组织类型
	 * @param toOrgType
	 *            - 目标组织类型
	 * @param fromOrgId
	 *            - 當前组织ID
	 * @param isIncludeFromOrgSelf
	 *            - 结果列表是否包含當前组织ID
	 * @return 目标组织ID
	 */
	@Override
	public Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		OrgRelationService orgRelationService = new OrgRelationService();
		return orgRelationService.getToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
	}

	/**
	 * 获取直接上级组织.<br/>
	 * 
	 * @param viewSchemaNumber
	 *            - 视图方案编码，默认为“01”
	 * @param orgIds
	 *            - 子级组织ID列表
	 * @return Map<Long ,Long> - K：子级组织ID，V：父级组织ID
	 */
	@Override
	public Map<Long, Long> getDirectSuperiorOrg(String viewSchemaNumber, List<Long> orgIds) {
		// 构造过滤过滤条件
		if (kd.bos.dataentity.utils.StringUtils.isBlank(viewSchemaNumber)) {
			viewSchemaNumber = "01";
		}
		QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };

		// 查询字段：org-组织，parent-父级组织
		String selectFields = "org,parent";
		Map<Object, DynamicObject> parentStrcObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
				selectFields, filters);
		if (CollectionUtils.isEmpty(parentStrcObjMap)) {
			return new HashMap<>(0);
		}

		// 返回数据
		Map<Long, Long> orgParentMap = new HashMap<>(parentStrcObjMap.size());
		for (DynamicObject parentStrcObj : parentStrcObjMap.values()) {
			DynamicObject orgObj = parentStrcObj.getDynamicObject("org");
			if (orgObj == null) {
				continue;
			}
			Long orgId = orgObj.getLong("id");
			DynamicObject parentOrgObj = parentStrcObj.getDynamicObject("parent");
			// An org without a parent maps to 0, never null. Orgs with no structure record in the
			// view are absent from the map.
			Long parentId = 0L;
			if (parentOrgObj != null) {
				parentId = parentOrgObj.getLong("id");
			}

			orgParentMap.put(orgId, parentId);
		}
		return orgParentMap;
	}

	/**
	 * 禁用组织职能
	 * 
	 * @param orgParamList
	 *            - 禁用组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult disableDuty(List<OrgParam> orgParamList) {
		log.info("开始批量禁用组织职能");
		OrgApiResult result = doEnableStructure(orgParamList, false);
		log.info("完成批量禁用组织职能");
		return result;
	}

	/**
	 * 启用组织职能
	 * 
	 * @param orgParamList
	 *            - 启用组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult enableDuty(List<OrgParam> orgParamList) {
		log.info("开始批量启用组织职能");
		OrgApiResult result = doEnableStructure(orgParamList, true);
		log.info("完成批量启用组织职能");
		return result;
	}

	/**
	 * Shared by enable and disable. Every valid parameter ends with one success or failure entry
	 * in the result list, while the overall result stays successful unless the input is empty.
	 */
	private OrgApiResult doEnableStructure(List<OrgParam> orgParamList, boolean enable) {
		// 初始化返回结果
		OrgApiResult result = new OrgApiResult(true);

		// 执行参数校验
		if (OrgParamValidator.isOrgParamEmpty(orgParamList)) {
			result.setSuccess(false);
			result.setErrorMsg(BaseMessage.getMessage("M00014"));
			return result;
		}
		int count = orgParamList.size();
		List<Long> orgIds = new ArrayList<>(count);
		Set<String> dutyList = new HashSet<>(count);
		Map<String, OrgParam> orgParamMap = new HashMap<>(count);
		List<OrgApiResult> resultList = new ArrayList<>(count);
		result.setResultList(resultList);
		for (OrgParam orgParam : orgParamList) {
			long orgId = orgParam.getId();
			String duty = orgParam.getDuty();
			// An id of 0 or a blank duty fails that item only, and the rest are still processed.
			if (orgId == 0L) {
				OrgMsgManager.generateFailMsg(resultList, orgParam,
						BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("组织内码", "OrgService_9",
								"bos-mservice-org", new Object[0]) }));
				continue;
			}
			if (kd.bos.dataentity.utils.StringUtils.isBlank(duty)) {
				OrgMsgManager.generateFailMsg(resultList, orgParam,
						BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("职能类型", "OrgService_14",
								"bos-mservice-org", new Object[0]) }));
				continue;
			}
			orgIds.add(orgId);
			dutyList.add(duty);
			// The key is org id plus duty. A repeated pair keeps only the last parameter, and only
			// that one receives a result message.
			orgParamMap.put(orgId + "," + duty, orgParam);
		}

		// 查询组织在职能视图下的组织结构记录
		String selectFields = "id,org,view,enable";
		QFilter viewFilter = new QFilter("view", "in", dutyList);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
				selectFields, filters);

		if (!CollectionUtils.isEmpty(structureObjMap)) {
			List<Long> structureIds = new ArrayList<>(count);
			Map<Long, OrgParam> operationObjMap = new HashMap<>(count);
			for (DynamicObject structureObj : structureObjMap.values()) {
				// 组织ID
				DynamicObject orgObj = structureObj.getDynamicObject("org");
				long orgId = orgObj.getLong("id");

				// 视图方案
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				String duty = viewObj.getString("number");

				String key = orgId + "," + duty;
				OrgParam orgParam = orgParamMap.get(key);
				if (orgParam == null) {
					continue;
				}
				// Matched entries are removed, so whatever is left at the end had no structure
				// record for that org and duty.
				orgParamMap.remove(key);
				orgParam.setNumber(orgObj.getString("number"));
				orgParam.setName(orgObj.getString("name"));
				// 是否已经启用/禁用
				if (enable == structureObj.getBoolean("enable")) {
					String statusName = enable
							? ResManager.loadKDString("启用", "OrgService_15", "bos-mservice-org", new Object[0])
							: ResManager.loadKDString("禁用", "OrgService_16", "bos-mservice-org", new Object[0]);
					OrgMsgManager.generateFailMsg(resultList, orgParam,
							orgObj.getString("number")
									+ ResManager.loadKDString("：数据已为", "OrgService_17", "bos-mservice-org", new Object[0])
									+ statusName
									+ ResManager.loadKDString("状态。", "OrgService_18", "bos-mservice-org", new Object[0]));
					continue;
				}

				// 生成操作数据
				long structureId = structureObj.getLong("id");
				structureIds.add(structureId);
				// The map is keyed by structure id so that operation errors, which carry the
				// record's primary key, can be traced back to the parameter.
				operationObjMap.put(structureId, orgParam);
			}
			if (!structureIds.isEmpty()) {
				OperationResult operationResult = OperationServiceHelper.executeOperate(enable ? "enable" : "disable",
						"bos_org_structure", structureIds.toArray(), null);
				ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
				List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
				for (ValidateResult validateResult : validateErrors) {
					List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
					for (OperateErrorInfo errorInfo : allErrorInfo) {
						Object pk = errorInfo.getPkValue();
						OrgParam orgParam = operationObjMap.get(pk);
						if (orgParam != null) {
							OrgMsgManager.generateFailMsg(resultList, orgParam, orgParam.getNumber() + "："
									+ errorInfo.getMessage());
							// The entry is removed so it is not also reported as a success below.
							// A record with several errors is reported once.
							operationObjMap.remove(pk);
						}
					}
				}
			}
			// Whatever is left passed the operation without a validation error.
			for (OrgParam orgParam : operationObjMap.values()) {
				OrgMsgManager.generateSuccessMsg(resultList, orgParam);
			}
		}

		// 组织不存在，导致的不执行。
		for (OrgParam orgParam : orgParamMap.values()) {
			OrgMsgManager.generateFailMsg(resultList, orgParam, OrgMessage.getMessage("M00016"));
		}
		return result;
	}

	/**
	 * 批量数据同步HR组织视图方案和组织视图数据_api接口
	 * 
	 * @param viewSchemaParam
	 *            - 视图方案参数
	 * @param orgParamList
	 *            - 组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam, List<OrgParam> orgParamList) {
		return new OrgServiceHRImpl().batchSyncHRViewSchemaAndOrg(viewSchemaParam, orgParamList);
	}

	/**
	 * 批量数据同步HR组织数据_api接口
	 * 
	 * @param orgParamList
	 *            - 组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList) {
		return new OrgServiceHRImpl().batchSyncHROrg(orgParamList);
	}

	@Override
	public long getParentIdBySelfOrOrgUnitView(long srcParentId, long viewId) {
		return getParentIdBySelfOrOrgUnitViewCommon(srcParentId, viewId);
	}

	@Override
	public long getParentIdBySelfOrOrgUnitView(long srcParentId, String viewNumber) {
		return getParentIdBySelfOrOrgUnitViewCommon(srcParentId, viewNumber);
	}

	/**
	 * Returns the org itself when it exists in the given view. Otherwise it walks up the org unit
	 * view to the nearest ancestor present in the given view.
	 */
	private long getParentIdBySelfOrOrgUnitViewCommon(long srcParentId, Object viewKey) {

		QFilter filter = new QFilter("org", "=", srcParentId);
		QFilter filterTreeType = null;
		List<Object> viewList = new ArrayList<>(2);
		// 当前视图与组织单位视图(15)
		if (viewKey instanceof String) {
			viewList.add(viewKey);
			viewList.add("15");
			filterTreeType = new QFilter("view.number", "in", viewList);
		} else {
			viewList.add(viewKey);
			viewList.add(15L);
			filterTreeType = new QFilter("view", "in", viewList);
		}
		QFilter[] filters = new QFilter[] { filter, filterTreeType };

		// 查询是_组织单位 还是 当前组织
		String orgUnitLongnumber = "";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgService.getParentIdBySelfOrOrgUnitView",
				"bos_org_structure", "view,org,longnumber", filters, "longnumber desc")) {
			for (Row row : dataSet) {
				// This reads the view id, so on the String path it depends on the view numbered
				// "15" having id 15. Rows come in descending long number. Any row from the current
				// view returns the org itself as the parent.
				if (15L == row.getLong("view")) {
					orgUnitLongnumber = row.getString("longnumber");
				} else {
					return row.getLong("org");
				}
			}
		}
		return getParentIdBySelfOrOrgUnitView(srcParentId, viewKey, orgUnitLongnumber);

	}

	/**
	 * 1. 查找长编码 2. 查找上级
	 * 
	 * @param srcParentId
	 *            - 组织ID
	 * @param viewKey
	 *            - 视图方案编码或ID
	 * @param orgUnitLongnumber
	 *            - 组织单位视图下的长编码
	 * @return 上级组织ID
	 */
	private long getParentIdBySelfOrOrgUnitView(long srcParentId, Object viewKey, String orgUnitLongnumber) {

		long lCurParentID = 0;
		// 查找组织单位视图下的长编码
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(orgUnitLongnumber)) {
			QFilter filterUnit = new QFilter("org", "=", srcParentId);
			QFilter filterView = new QFilter("view", "=", 15L);
			QFilter[] filterUnits = new QFilter[] { filterUnit, filterView };
			String fields = "longnumber";
			try (DataSet ds = QueryServiceHelper.queryDataSet("getParentIdBySelfOrOrgUnitViewByLongNumber",
					"bos_org_structure", fields, filterUnits,"")) {
				if (ds.hasNext()) {
					orgUnitLongnumber = ds.next().getString("longnumber");
				}
			}
		}

		// 根据上级组织编码查找ID
		QFilter viewFilter = null;
		if (viewKey instanceof String) {
			viewFilter = new QFilter("view.number", "=", viewKey);
		} else {
			viewFilter = new QFilter("view", "=", viewKey);
		}

		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(orgUnitLongnumber)) {
			// The long number lists the org and its ancestors by number. For example, "A!B!C"
			// gives [A, B, C], and any of them present in the target view is a candidate parent.
			String[] parentNumberArr = orgUnitLongnumber.split("!");
			QFilter numberFilter = new QFilter("org.number", "in", parentNumberArr);
			QFilter[] filterOrgs = new QFilter[] { numberFilter, viewFilter };

			// 查询所有上级组织
			String queryFields = "org";
			// Descending long number with a limit of 1 picks the candidate with the highest long
			// number in the target view. Along one chain of ancestors, that is the deepest.
			String order = "longnumber desc";
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceHelper.getSamePropertyParentIDByLongNumber",
					"bos_org_structure", queryFields, filterOrgs, order, 1)) {
				for (Row row : dataSet) {
					lCurParentID = row.getLong("org");
				}
			}
		}

		// No org in the chain exists in the target view, so the view root is used. This is 0 when
		// the view has no root either.
		if (lCurParentID == 0) {
			return getViewRootOrgId(viewFilter);
		} else {
			return lCurParentID;
		}
	}

	
	private long getViewRootOrgId(QFilter viewFilter) {
		long orgId = 0L;
		QFilter parentFilter = new QFilter("parent", "=", 0L);

		// A root has no parent and level 1. If several qualify, the one with the lowest long
		// number wins.
		QFilter levelFilter = new QFilter("level", "=", 1);

		QFilter[] filters = new QFilter[] { viewFilter, parentFilter, levelFilter };

		try (DataSet ds = QueryServiceHelper.queryDataSet("OrgService.getViewRootOrgId", "bos_org_structure", "org",
				filters, "longnumber",1)) {
			if (ds.hasNext()) {
				orgId = ds.next().getLong("org");
			}

		}
		
		return orgId;
	}

	@Override
	public String getOrgTreeNodeFormat() {
		return OrgTreeUtils.getOrgTreeNodeFormat();
	}

	@Override
	public String formatOrgTreeNodeName(String number, String name) {
		return OrgTreeUtils.formatOrgTreeNodeName(number, name, getOrgTreeNodeFormat());
	}

	@Override
	public String formatOrgTreeNodeName(String number, String name, String format) {
		return OrgTreeUtils.formatOrgTreeNodeName(number, name, format);
	}

	@Override
	public List<Map<String, Object>> getCorporateOrg(boolean includeDisable) {
		// 按组织形态类型(1、2)过滤
		QFilter patternTypeFilter = new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" });
		// Without includeDisable, only enabled orgs of the listed pattern types are returned.
		if (!includeDisable) {
			// 组织是启用状态
			patternTypeFilter = patternTypeFilter.and(new QFilter("enable", "=", Boolean.TRUE));
		}
		QFilter[] filters = { patternTypeFilter };

		// 查询组织字段: id-组织ID, number-组织编码, name-组织名称
		String selectField = "id,number,name";
		Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", selectField, filters);
		if (CollectionUtils.isEmpty(orgObjMap)) {
			return new ArrayList<>(0);
		}

		// 封装返回信息
		List<Map<String, Object>> orgList = new ArrayList<>(orgObjMap.size());
		// Each entry holds exactly the keys id, number and name. Id is the primary key value of
		// the org.
		for (DynamicObject orgObj : orgObjMap.values()) {
			Map<String, Object> orgMap = new HashMap<>(3);
			orgMap.put("id", orgObj.getPkValue());
			orgMap.put("number", orgObj.get("number"));
			orgMap.put("name", orgObj.get("name"));
			orgList.add(orgMap);
		}

		return orgList;
	}

}
