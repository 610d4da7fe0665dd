package kd.bos.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgQueryType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgTreeBuilder;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Implements IOrgService over bos_org_structure. Query methods report errors as returned strings,
 * while move throws KDBizException.
 */
public class OrgService implements IOrgService {
	private static final Log log = LogFactory.getLog(OrgService.class);

	/**
	 * Sets ishr on the structure rows of the given orgs in view "01" and marks each OrgParam with
	 * the outcome.
	 */
	private void enableHR(List<OrgParam> paramList, boolean enable) {
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			orgIds.add(orgParam.getId());
		}
		String selectProperties = "id,org,ishr";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { orgFilter, viewFilter };

		DynamicObject[] orgStruArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if ((orgStruArr == null) || (orgStruArr.length == 0)) {
			return;
		}
		List<Long> enableOrgIds = new ArrayList<>(orgStruArr.length);
		for (DynamicObject orgStru : orgStruArr) {
			orgStru.set("ishr", Boolean.valueOf(enable));
			enableOrgIds.add(Long.valueOf(orgStru.getDynamicObject("org").getLong("id")));
		}
		try (TXHandle h = TX.required()) {
			// Failures are written onto each OrgParam and rolled back instead of being thrown.
			try {
				SaveServiceHelper.save(orgStruArr);
				OrgHistoryUtils.saveOrgStructureHistory(enableOrgIds);
				CacheManager.removeCache("bos_org_structure");
				// Params whose org has no structure row in view "01" are reported as failed, not
				// silently skipped.
				for (OrgParam orgParam : paramList) {
					if (enableOrgIds.contains(orgParam.getId())) {
						orgParam.setSuccess(true);
					} else {
						orgParam.setSuccess(false);
						orgParam.setMsg(
								ResManager.loadKDString("组织", "OrgService_6", "bos-mservice-org", new Object[0])
										+ BaseMessage.getMessage("M00062"));
					}
				}
			} catch (Exception e) {
				OrgMsgManager.generateExceptionMsg(e, paramList);
				h.markRollback();
			}
		}
	}

	/**
	 * A fixed id, logged on every call.
	 */
	public long getRootOrgId() {
		log.info("获取根组织ID为：" + 100000L);
		return 100000L;
	}

	/**
	 * Returns an empty string on success and a message on failure. Results are appended to
	 * resultList, which is never cleared.
	 */
	public String getOrg(long orgId, long userId, OrgQueryType queryType, List<Long> resultList) {
		log.info(String.format("获取组织的参数：组织[%s] 人员[%s] 查询类型[%s]", new Object[] { Long.valueOf(orgId), Long.valueOf(userId), queryType }));
		String resultMsg = "";
		if (queryType == null) {
			resultMsg = ResManager.loadKDString("查询类型为空。", "OrgService_7", "bos-mservice-org", new Object[0]);
			log.info(resultMsg);
			return resultMsg;
		}
		if (resultList == null) {
			resultMsg = ResManager.loadKDString("查询结果对象为空。", "OrgService_8", "bos-mservice-org", new Object[0]);
			log.info(resultMsg);
			return resultMsg;
		}
		try {
			// Query types with no case here return an empty message and leave resultList
			// unchanged.
			switch (queryType) {
			case ALL:
				resultMsg = getAllAdminOrg(resultList, false);
				break;
			case ALL_INCLUDE_DISABLE:
				resultMsg = getAllAdminOrg(resultList, true);
				break;
			case ALL_SUPERIOR_OF_ORG:
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(Long.valueOf(orgId));
				resultMsg = getAllSuperiorOfOrg(orgIds, resultList, false);
				break;
			case SUPERIOR_OF_USER_ALL_JOB:
				resultMsg = getSuperiorOfUserAllJob(userId, resultList);
				break;
			case SUPERIOR_OF_USER_MAIN_JOB:
				resultMsg = getSuperiorOfUserMainJob(userId, resultList);
				break;
			case SUPERIOR_OF_USER_PART_JOB:
				resultMsg = getSuperiorOfUserPartJob(userId, resultList);
			}
		} finally {
			if (StringUtils.isNotBlank(resultMsg)) {
				log.info(String.format("获取组织失败[%s]：%s", new Object[] { queryType, resultMsg }));
			} else {
				log.info(String.format("获取组织成功[%s]： 数量[%s]", new Object[] { queryType, Integer.valueOf(resultList.size()) }));
			}
		}
		return resultMsg;
	}

	/**
	 * Without isIncludeDisable, only enabled and unfrozen orgs are returned.
	 */
	private String getAllAdminOrg(List<Long> resultList, boolean isIncludeDisable) {
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		if (!isIncludeDisable) {
			viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
			viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
		}
		QFilter[] filters = { viewFilter };

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.org.service.OrgService.getAllAdminOrg",
				"bos_org_structure", "org", filters, null)) {
			for (Row row : dataSet) {
				resultList.add(row.getLong("org"));
			}
		}
		return "";
	}

	/**
	 * Appends the orgs whose long numbers are superiors of the given orgs. 0 and the root id are
	 * removed from the input before the lookup.
	 */
	private String getAllSuperiorOfOrg(List<Long> orgIds, List<Long> resultList, boolean isIncludeSelf) {
		if (Utils.isListEmpty(orgIds)) {
			return BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("组织内码", "OrgService_9", "bos-mservice-org", new Object[0]) });
		}
		// Ids are copied into the result before 0 and the root are stripped, so with isIncludeSelf
		// they can still appear in resultList.
		if (isIncludeSelf) {
			resultList.addAll(orgIds);
		}
		// Long.valueOf makes this remove(Object), not remove(int index). Only the first 0 is
		// removed, and the caller's list is changed in place.
		orgIds.remove(Long.valueOf(0L));

		long rootId = getRootOrgId();
		orgIds.remove(Long.valueOf(rootId));
		if (orgIds.isEmpty()) {
			return "";
		}
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };

		DynamicObjectCollection struCol = QueryServiceHelper.query("bos_org_structure", "longnumber", filters);
		if (Utils.isListEmpty(struCol)) {
			return ResManager.loadKDString("组织", "OrgService_6", "bos-mservice-org", new Object[0]) + BaseMessage.getMessage("M00062");
		}
		// The set merges superiors shared by several orgs, so each long number is queried only
		// once.
		Set<String> superiorLongnumberSet = new HashSet<>(struCol.size());
		for (DynamicObject struObj : struCol) {
			String longnumber = struObj.getString("longnumber");
			superiorLongnumberSet.addAll(OrgViewUtils.getAllSuperiorLongnumber(longnumber));
		}
		if (superiorLongnumberSet.isEmpty()) {
			return "";
		}
		// One equality filter per long number, OR-ed together. The set is non-empty here, so
		// longnumberFilter is never null below.
		QFilter longnumberFilter = null;
		for (String longnumber : superiorLongnumberSet) {
			QFilter eachFilter = new QFilter("longnumber", "=", longnumber);
			if (longnumberFilter == null) {
				longnumberFilter = eachFilter;
			} else {
				longnumberFilter = longnumberFilter.or(eachFilter);
			}
		}
		filters = new QFilter[] { viewFilter, longnumberFilter };

		struCol = QueryServiceHelper.query("bos_org_structure", "org", filters);
		if (Utils.isListEmpty(struCol)) {
			return ResManager.loadKDString("组织", "OrgService_6", "bos-mservice-org", new Object[0]) + BaseMessage.getMessage("M00062");
		}
		for (DynamicObject struObj : struCol) {
			resultList.add(Long.valueOf(struObj.getLong("org")));
		}
		return "";
	}

	private String getSuperiorOfUserAllJob(long userId, List<Long> resultList) {
		String errorMsg = checkUserIdParam(userId);
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		QFilter idFilter = new QFilter("user", "=", Long.valueOf(userId));
		QFilter[] filters = { idFilter };
		return getSuperiorOfUser(filters, resultList);
	}

	private String getSuperiorOfUserMainJob(long userId, List<Long> resultList) {
		String errorMsg = checkUserIdParam(userId);
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(Long.valueOf(UserServiceHelper.getUserMainOrgId(userId)));
		return getAllSuperiorOfOrg(orgIds, resultList, true);
	}

	private String getSuperiorOfUserPartJob(long userId, List<Long> resultList) {
		String errorMsg = checkUserIdParam(userId);
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		QFilter idFilter = new QFilter("user", "=", Long.valueOf(userId));
		QFilter partJobFilter = new QFilter("ispartjob", "=", Boolean.TRUE);
		QFilter[] filters = { idFilter, partJobFilter };
		return getSuperiorOfUser(filters, resultList);
	}

	/**
	 * 0 means no user was given. User 1 is rejected with its own message rather than queried.
	 */
	private String checkUserIdParam(long userId) {
		if (userId == 0L) {
			return BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("人员内码", "OrgService_10", "bos-mservice-org", new Object[0]) });
		}
		if (userId == 1L) {
			return ResManager.loadKDString("超级管理员不存在上级任职组织。", "OrgService_11", "bos-mservice-org", new Object[0]);
		}
		return "";
	}

	private String getSuperiorOfUser(QFilter[] filters, List<Long> resultList) {
		Map<Object, DynamicObject> userPosMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", "org",
				filters);
		// A missing or empty result counts as failure. Positions without an org are skipped, and
		// if none has one, getAllSuperiorOfOrg reports the empty id list.
		if ((userPosMap == null) || (userPosMap.isEmpty())) {
			return ResManager.loadKDString("查询人员任职部门失败。", "OrgService_12", "bos-mservice-org", new Object[0]);
		}
		List<Long> orgIds = new ArrayList<>();
		for (Map.Entry<Object, DynamicObject> posEntry : userPosMap.entrySet()) {
			DynamicObject orgObj = posEntry.getValue().getDynamicObject("org");
			if (orgObj != null) {
				orgIds.add(Long.valueOf(orgObj.getLong("id")));
			}
		}
		return getAllSuperiorOfOrg(orgIds, resultList, true);
	}

	public void addOrUpdate(List<OrgParam> paramList) {
		log.info("开始批量新增或修改组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<OrgParam> addList = new ArrayList<>();
		List<OrgParam> updateList = new ArrayList<>();
		for (OrgParam orgParam : paramList) {
			// An id of 0 marks a new org. All adds run before any update.
			if (orgParam.getId() == 0L) {
				addList.add(orgParam);
			} else {
				updateList.add(orgParam);
			}
		}
		add(addList);
		update(updateList);
		log.info("结束批量新增或修改组织");
	}

	public Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
		return new OrgTreeBuilder(param).buildRootNode();
	}

	public List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
		return new OrgTreeBuilder(param).build();
	}

	public List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isReturnAdminOrg) {
		return new OrgRelationService().getAdminOrgRelation(orgIds, isReturnAdminOrg);
	}

	public List<Long> getAuthorizedAdminOrg() {
		QFilter typeFilter = new QFilter("typerelation", "=", Long.valueOf(585511977942548480L));

		QFilter[] filters = { typeFilter };

		try (DataSet ds = ORM.create().queryDataSet("kd.bos.org.service.OrgService.getAdminOrgByAuthorizedOrgUnit",
				"bos_org_orgrelation", "fromorg,toorg", filters)) {
			// Returns null when no relation rows of this type exist or the user has permission on
			// all orgs. Returns an empty list when the user has no permitted orgs. Callers must
			// tell null from empty.
			if (ds.hasNext()) {
				HasPermOrgResult permOrg = PermissionServiceHelper
						.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
				if (permOrg.hasAllOrgPerm()) {
					return null;
				}
				List<Long> chargeOrgList = permOrg.getHasPermOrgs();
				if (Utils.isListEmpty(chargeOrgList)) {
					return new ArrayList<>(0);
				}
				List<Long> relationOrgList = new ArrayList<>();
				for (Row row : ds) {
					long orgUintId = row.getLong("fromorg");
					long adminOrgId = row.getLong("toorg");
					if (chargeOrgList.contains(Long.valueOf(orgUintId))) {
						relationOrgList.add(Long.valueOf(adminOrgId));
					}
				}
				return relationOrgList;
			}
			return null;
		}
	}

	public List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter) {
		return null;
	}

	public List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter, String filterTypeRelations) {
		return null;
	}

	public List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter, boolean byOrgLongNumber) {
		return null;
	}

	public long getDefaultOrgRelation(OrgRelationParam param) {
		return new OrgRelationService().getDefaultOrgRelation(param);
	}

	public void move(long viewId, long orgId, long oldParentId, long newParentId) {
		if (viewId == 0L) {
			throw new KDBizException(OrgMessage.getMessage("M00002"));
		}
		// This runs before the self-parent check, so an unchanged parent returns quietly even when
		// orgId equals newParentId.
		if (oldParentId == newParentId) {
			return;
		}
		if (orgId == newParentId) {
			throw new KDBizException(OrgMessage.getMessage("M00011"));
		}
		// Declared outside the transaction so the catch block can build names from whatever was
		// loaded before the failure.
		DynamicObject[] parentStructArr = null;
		try (TXHandle h = TX.required()) {
			try {
				List<Long> orgIds = new ArrayList<>(3);
				orgIds.add(Long.valueOf(orgId));
				orgIds.add(Long.valueOf(oldParentId));
				orgIds.add(Long.valueOf(newParentId));

				parentStructArr = getOrgStructureInfoForMove(viewId, orgIds);
				// None of the three orgs is in this view, so there is nothing to move and the
				// transaction ends with no change.
				if ((parentStructArr == null) || (parentStructArr.length == 0)) {
					return;
				}
				Map<Long, DynamicObject> parentStructMap = getOrgStructureMapForMove(parentStructArr);
				moveYzjOrg(viewId, orgId, newParentId, parentStructMap);
				updateOrgAndSubForMove(viewId, orgId, newParentId, parentStructMap);

				updateOrgParentAfterMove(viewId, oldParentId, newParentId, parentStructArr);

				PermissionServiceHelper.clearAllCache();
			} catch (Exception e) {
				// Rollback is marked before rethrowing, so nothing done by the earlier steps is
				// kept.
				h.markRollback();
				throwMoveExceptionMsg(e, parentStructArr, viewId, orgId, oldParentId, newParentId);
			}
		}
	}

	private void throwMoveExceptionMsg(Exception e, DynamicObject[] parentStructArr, long viewId, long orgId,
									   long oldParentId, long newParentId) {
		// This method always throws. A null exception message falls back to M00060.
		String exception = e.getMessage() == null ? BaseMessage.getMessage("M00060") : e.getMessage();
		log.info(String.format("[view]%s[org]%s[oldParent]%s[newParent]%s执行移动组织失败：", new Object[] { Long.valueOf(viewId),
				Long.valueOf(orgId), Long.valueOf(oldParentId), Long.valueOf(newParentId) }) + exception, e);
		// With no rows loaded only the ids are known, so the message carries ids instead of names.
		if ((parentStructArr == null) || (parentStructArr.length == 0)) {
			throw new KDBizException(OrgMessage.getMessage("M00120", new Object[] { Long.valueOf(orgId),
					Long.valueOf(oldParentId), Long.valueOf(newParentId), exception }));
		}
		String viewName = "";
		String orgName = "";
		String oldParentName = "";
		String newParentName = "";
		// Every row has the same viewId, so any row gives the view name. Rows are told apart by
		// org id, and a row matching neither orgId nor oldParentId is taken as the new parent.
		for (DynamicObject structObj : parentStructArr) {
			DynamicObject viewObj = structObj.getDynamicObject("view");
			viewName = viewObj.getString("name");
			if (viewObj.getBoolean("isdefault")) {
				DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
				if (bizObj != null) {
					viewName = bizObj.getString("fname");
				}
			}
			DynamicObject orgObj = structObj.getDynamicObject("org");
			long currentOrgId = orgObj.getLong("id");
			String currentOrgName = orgObj.getString("name");
			if (orgId == currentOrgId) {
				orgName = currentOrgName;
			} else if (oldParentId == currentOrgId) {
				oldParentName = currentOrgName;
			} else {
				newParentName = currentOrgName;
			}
		}
		String errorMsg;
		errorMsg = OrgMessage.getMessage("M00141",
				new Object[] { orgName, viewName, oldParentName, newParentName, exception });
		throw new KDBizException(errorMsg);
	}

	/**
	 * Loads the view's rows for the moved org and both parents. An org that is not in the view has
	 * no row.
	 */
	private DynamicObject[] getOrgStructureInfoForMove(long viewId, List<Long> orgIds) {
		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };
		DynamicObject[] parentStructArr = BusinessDataServiceHelper.load("bos_org_structure",
				getOrgStructureFieldsForMove(), filters);
		return parentStructArr;
	}

	private String getOrgStructureFieldsForMove() {
		String selectFields = "id,view,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,isleaf,isctrlunit,isstatsum,level,sortcode,isbizunit,modifier,modifytime";

		return selectFields;
	}

	/**
	 * Keyed by org id. Rows without an org are left out.
	 */
	private Map<Long, DynamicObject> getOrgStructureMapForMove(DynamicObject[] parentStructArr) {
		Map<Long, DynamicObject> parentStructMap = new HashMap<Long, DynamicObject>(parentStructArr.length);
		for (DynamicObject parentStructObj : parentStructArr) {
			DynamicObject curOrgObj = parentStructObj.getDynamicObject("org");
			if (curOrgObj == null) {
				continue;
			}
			long curOrgId = curOrgObj.getLong("id");
			parentStructMap.put(Long.valueOf(curOrgId), parentStructObj);
		}
		return parentStructMap;
	}
}
