package kd.bos.org.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

public class OrgService implements IOrgService {
	private static final Log log = LogFactory.getLog(OrgService.class);

	/**
	 * Both the org and its new parent must be in parentStructMap, or nothing is sent. The move is
	 * only pushed for view 1 when both yzjorgid values are non-blank.
	 */
	private void moveYzjOrg(long viewId, long orgId, long newParentId,
			Map<Long, DynamicObject> parentStructMap) {
		DynamicObject paramOrgStructObj = parentStructMap.get(Long.valueOf(orgId));
		if (paramOrgStructObj == null) {
			return;
		}

		DynamicObject parentStructObj = parentStructMap.get(Long.valueOf(newParentId));
		if (parentStructObj == null) {
			return;
		}

		String yzjOrgId = paramOrgStructObj.getString("yzjorgid");

		String yzjParentOrgId = parentStructObj.getString("yzjorgid");

		if ((1L == viewId) && (kd.bos.dataentity.utils.StringUtils.isNotBlank(yzjOrgId))
				&& (kd.bos.dataentity.utils.StringUtils.isNotBlank(yzjParentOrgId))) {
			List<YzjOrgParam> yzjOrgList = new ArrayList(1);

			YzjOrgParam yzjOrgParam = new YzjOrgParam();
			yzjOrgParam.setYzjOrgId(yzjOrgId);
			yzjOrgParam.setMoveToYzjOrgId(yzjParentOrgId);

			yzjOrgList.add(yzjOrgParam);

			YzjServiceFactory.getOrgService().move(yzjOrgList);
			// A failed move throws, so the move does not carry on silently.
			if (!yzjOrgParam.isSuccess()) {
				throw new KDBizException(OrgMessage.getMessage("M00121", new Object[] { yzjOrgParam.getMsg() }));
			}
		}
	}

	/**
	 * Rewrites the structure rows of the moved org and all its descendants. Rows are loaded sorted
	 * by longnumber, so each parent is handled before its children. Each rewritten row is put back
	 * into parentStructMap, and the children then look their parent up there, so the order and the
	 * put at the end of the loop must stay. The caller's map is changed in place.
	 */
	private void updateOrgAndSubForMove(long viewId, long orgId, long newParentId,
			Map<Long, DynamicObject> parentStructMap) {
		DynamicObject paramOrgStructObj = parentStructMap.get(Long.valueOf(orgId));
		if (paramOrgStructObj == null) {
			return;
		}
		String paramOrgLongNumber = paramOrgStructObj.getString("longnumber");

		QFilter longNumberFilter = new QFilter("longnumber", "like", paramOrgLongNumber + "%");

		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
		QFilter[] filters = { viewFilter, longNumberFilter };

		DynamicObject[] subOrgStructArr = BusinessDataServiceHelper.load("bos_org_structure",
				getOrgStructureFieldsForMove(), filters, "longnumber");
		if ((subOrgStructArr == null) || (subOrgStructArr.length == 0)) {
			return;
		}

		String userId = RequestContext.get().getUserId();
		Date currentDate = new Date();
		String subOrgLongNumberPre = paramOrgLongNumber + "!";
		for (DynamicObject orgStructObj : subOrgStructArr) {
			DynamicObject curOrgObj = orgStructObj.getDynamicObject("org");
			if (curOrgObj != null) {
				long curOrgId = curOrgObj.getLong("id");

				String longNumber = orgStructObj.getString("longnumber");
				// The like filter on "A!B%" also matches a sibling such as "A!BC"; only the moved
				// org itself or rows starting with "A!B!" are rewritten.
				if ((orgId == curOrgId) || ((longNumber != null) && (longNumber.startsWith(subOrgLongNumberPre)))) {
					long parentId = 100000L;
					if (orgId == curOrgId) {
						parentId = newParentId;
						orgStructObj.set("parent", Long.valueOf(newParentId));
					} else {
						DynamicObject curParentObj = orgStructObj.getDynamicObject("parent");
						if (curParentObj != null) {
							parentId = curParentObj.getLong("id");
						}
					}
					String number = curOrgObj.getString("number");
					OrmLocaleValue nameLocaleValue = (OrmLocaleValue) curOrgObj.get("name");
					String yzjParentOrgId = "";
					int level = 1;
					DynamicObject parentStructObj = parentStructMap.get(Long.valueOf(parentId));
					OrmLocaleValue fullnameLocal = (OrmLocaleValue) orgStructObj.get("fullname");
					Set<Map.Entry<String, String>> fullNameEntrySet = fullnameLocal.entrySet();
					// With no parent row in the map, the org is treated as a root: longnumber
					// becomes its own number and fullname its own name, with null names stored as
					// "".
					if (parentStructObj == null) {
						longNumber = number;
						for (Map.Entry<String, String> entry : fullNameEntrySet) {
							String fullnameValue = nameLocaleValue.get(entry.getKey());
							fullnameLocal.put(entry.getKey(), fullnameValue == null ? "" : fullnameValue);
						}
					} else {
						// Example: new parent longnumber "X" with level 2, and moved org number
						// "B", gives "X!B" at level 3; its child "C" then gives "X!B!C" at level
						// 4.
						longNumber = parentStructObj.getString("longnumber") + "!" + number;
						OrmLocaleValue pFullnameLocal = (OrmLocaleValue) parentStructObj.get("fullname");
						for (Map.Entry<String, String> entry : fullNameEntrySet) {
							String langKey = entry.getKey();
							fullnameLocal.put(langKey,
									pFullnameLocal.get(langKey) + "_" + nameLocaleValue.get(langKey));
						}
						level = parentStructObj.getInt("level") + 1;
						yzjParentOrgId = parentStructObj.getString("yzjorgid");
					}
					orgStructObj.set("longnumber", longNumber);
					orgStructObj.set("fullname", fullnameLocal);
					orgStructObj.set("level", Integer.valueOf(level));
					orgStructObj.set("sortcode", OrgViewUtils.getNewOrgSortCode(level));
					orgStructObj.set("yzjparentorgid", yzjParentOrgId);

					orgStructObj.set("modifier", userId);
					orgStructObj.set("modifytime", currentDate);

					parentStructMap.put(Long.valueOf(curOrgId), orgStructObj);
				}
			}
		}
		// Every loaded row is saved in one call, including rows the loop left unchanged.
		SaveServiceHelper.save(subOrgStructArr);
	}

	/**
	 * Must run after the move is saved, because the exists check decides whether the old parent
	 * still has children.
	 */
	private void updateOrgParentAfterMove(long viewId, long oldParentId, long newParentId,
			DynamicObject[] parentObjArr) {
		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));

		QFilter parentFilter = new QFilter("parent", "=", Long.valueOf(oldParentId));
		QFilter[] qFilters = { viewFilter, parentFilter };

		boolean isOldParentLeaf = true;
		if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
			isOldParentLeaf = false;
		}
		List<DynamicObject> parentObjList = new ArrayList();
		String userId = RequestContext.get().getUserId();
		Date currentDate = new Date();
		for (DynamicObject parentObj : parentObjArr) {
			DynamicObject curOrgObj = parentObj.getDynamicObject("org");
			if (curOrgObj != null) {
				// Every row with an org gets modifier and modifytime set, but only the old and new
				// parent rows are saved.
				parentObj.set("modifier", userId);
				parentObj.set("modifytime", currentDate);
				long curOrgId = curOrgObj.getLong("id");
				if (oldParentId == curOrgId) {
					// An old parent left without children becomes a leaf business unit and stops
					// being a stat sum. Its isctrlunit flag is only changed for tree type "16".
					parentObj.set("isleaf", Boolean.valueOf(isOldParentLeaf));
					DynamicObject viewObj = parentObj.getDynamicObject("view");
					if ((viewObj != null) && ("16".equals(viewObj.getString("treetype")))) {
						parentObj.set("isctrlunit", Boolean.valueOf(!isOldParentLeaf));
					}
					parentObj.set("isstatsum", Boolean.valueOf(!isOldParentLeaf));
					parentObj.set("isbizunit", Boolean.valueOf(isOldParentLeaf));

					parentObjList.add(parentObj);
				} else if (newParentId == curOrgId) {
					parentObj.set("isleaf", Boolean.FALSE);
					parentObj.set("isctrlunit", Boolean.TRUE);
					parentObj.set("isstatsum", Boolean.TRUE);
					parentObj.set("isbizunit", Boolean.FALSE);

					parentObjList.add(parentObj);
				}
			}
		}
		SaveServiceHelper.save(parentObjList.toArray(new DynamicObject[parentObjList.size()]));
	}

	public List<Long> getAllOrg(String viewSchemaNumber)
	{
		if (kd.bos.dataentity.utils.StringUtils.isBlank(viewSchemaNumber)) {
			return new ArrayList();
		}
		// Only enabled, unfrozen orgs in the view are returned. A blank view number gives an empty
		// list.
		QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);

		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);

		QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);

		QFilter[] filters = { enableFilter, freezeFilter, viewFilter };

		Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
				filters);
		if (CollectionUtils.isEmpty(structureMap)) {
			return new ArrayList();
		}
		List<Long> allOrgIds = new ArrayList(structureMap.size());
		for (DynamicObject structureObj : structureMap.values()) {
			DynamicObject orgObj = structureObj.getDynamicObject("org");
			if (orgObj != null) {
				allOrgIds.add(Long.valueOf(orgObj.getLong("id")));
			}
		}
		return allOrgIds;
	}

	public boolean isDistributedDepartment()
	{ // bos_org_orgrelation
		// True if any relation row of this type exists, whatever the orgs involved.
		QFilter typeFilter = new QFilter("typerelation", "=", Long.valueOf(585511977942548480L));
		QFilter[] filters = { typeFilter };
		return QueryServiceHelper.exists("bos_org_orgrelation", filters);
	}

	public boolean checkOrgFunction(Long orgID, String orgFunction)
	{
		boolean result = false;
		// The flag read is the bos_org property named for orgFunction.
		String orgFuncProperty = getBizOrgPropertyName(orgFunction);
		DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgID, "bos_org");

		result = orgInfo.getBoolean(orgFuncProperty);

		return result;
	}

	public List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber)
	{
		if ((orgIds == null) || (orgIds.isEmpty())) {
			return new ArrayList(0);
		}
		// A blank view number returns a copy of the input unfiltered. Otherwise only ids with a
		// structure row in the view are kept.
		if (kd.bos.dataentity.utils.StringUtils.isBlank(orgViewNumber)) {
			return new ArrayList(orgIds);
		}
		List<Long> filterOrgIds = new ArrayList(orgIds.size());
		QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);

		QFilter orgFilter = new QFilter("org", "in", orgIds);

		QFilter[] filters = { viewFilter, orgFilter };
		DataSet ds = QueryServiceHelper
				.queryDataSet("kd.bos.org.service.OrgService.filterOrgDuty", "bos_org_structure", "org", filters, "");
		Throwable primaryError = null;
		// Closes the DataSet on every path. An error from close is added as suppressed to the
		// loop's error instead of replacing it.
		try {
			for (Row row : ds) {
				filterOrgIds.add(row.getLong("org"));
			}
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}
		}
		return filterOrgIds;
	}

	public List<Long> getOrgByLevel(String orgViewNumber, int level, boolean includeDisable, boolean includeFreeze)
	{
		// Levels below 1 never match, so they return an empty list without a query.
		if ((kd.bos.dataentity.utils.StringUtils.isBlank(orgViewNumber)) || (level < 1)) {
			return new ArrayList(0);
		}
		List<Long> filterOrgIds = new ArrayList();
		QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);

		QFilter levelFilter = new QFilter("level", "=", Integer.valueOf(level));
		QFilter enableFilter;
		// The enable and freeze conditions are joined onto the level filter with and.
		if (!includeDisable) {
			enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
			levelFilter = levelFilter.and(enableFilter);
		}
		QFilter freezeFilter;
		if (!includeFreeze) {
			freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
			levelFilter = levelFilter.and(freezeFilter);
		}
		QFilter[] filters = { viewFilter, levelFilter };
		DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.service.OrgService.getOrgByLevel", "bos_org_structure",
				"org", filters, "");
		Throwable primaryError = null;
		try {
			for (Row row : ds) {
				filterOrgIds.add(row.getLong("org"));
			}
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}
		}
		return filterOrgIds;
	}

	public OrgApiResult saveOrgViewSchema(ViewSchemaParam param)
	{
		OrgApiResult result = OrgParamValidator.checkSaveViewSchemaParam(param);
		if (!result.isSuccess()) {
			return result;
		}
		DynamicObject viewSchemaObj = null;

		long id = param.getId();
		String userId = RequestContext.get().getUserId();
		Date currentDate = new Date();
		Date startDate = param.getStartDate();
		Date endDate = param.getEndDate();
		// Id 0 means create. The new record takes the caller's custom id, and missing dates get
		// defaults. For an existing record, missing dates leave the stored ones.
		if (id == 0L) {
			viewSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");

			viewSchemaObj.set("id", param.getCustomId());
			viewSchemaObj.set("status", "C");
			viewSchemaObj.set("enable", Character.valueOf('1'));
			viewSchemaObj.set("creator", userId);
			viewSchemaObj.set("createtime", currentDate);
			viewSchemaObj.set("modifier", userId);
			viewSchemaObj.set("modifytime", currentDate);
			if (startDate == null) {
				startDate = Utils.getDate(0);
			}
			if (endDate == null) {
				endDate = Utils.getEndDate();
			}
		} else {
			MainEntityType type = EntityMetadataCache.getDataEntityType("bos_org_viewschema");
			DynamicObject[] viewSchemaObjArr = BusinessDataServiceHelper.load(new Long[] { Long.valueOf(id) }, type);
			if ((viewSchemaObjArr == null) || (viewSchemaObjArr.length == 0)) {
				// An unknown id returns an error result instead of creating a record.
				OrgParamValidator.genErrorMsg(result, BaseMessage.getMessage("M00062"));
				return result;
			}
			viewSchemaObj = viewSchemaObjArr[0];

			viewSchemaObj.set("modifier", userId);
			viewSchemaObj.set("modifytime", currentDate);
		}
		// Blank number, name or view type keep the stored value, so the result reports the values
		// as saved.
		String number = param.getNumber();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
			viewSchemaObj.set("number", number);
		}
		String name = param.getName();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
			viewSchemaObj.set("name", name);
		}
		String viewType = param.getViewType();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(viewType)) {
			viewSchemaObj.set("treetype", viewType);
		}
		if (startDate != null) {
			viewSchemaObj.set("startdate", startDate);
		}
		if (endDate != null) {
			viewSchemaObj.set("enddate", endDate);
		}
		OperationResult opResult = OperationServiceHelper.executeOperate("save", "bos_org_viewschema",
				new DynamicObject[] { viewSchemaObj }, null);

		OrgParamValidator.genOperationResult(opResult, result);
		if (result.isSuccess()) {
			result.setNumber(viewSchemaObj.getString("number"));
			result.setName(viewSchemaObj.getString("name"));
		}
		return result;
	}

	public OrgApiResult deleteOrgViewSchema(List<Long> idList) {
		return execute("bos_org_viewschema", idList, "delete");
	}

	public OrgApiResult enableOrgViewSchema(List<Long> idList, boolean enable) {
		return execute("bos_org_viewschema", idList, enable ? "enable" : "disable");
	}

	/**
	 * An empty id list fails without calling the operation. Exceptions from the operation are
	 * logged and turned into an error result, so callers get a result, never a thrown error.
	 */
	private OrgApiResult execute(String entityNumber, List<Long> idList, String operation) {
		OrgApiResult result = new OrgApiResult(true);
		if ((idList == null) || (idList.isEmpty())) {
			OrgParamValidator.genErrorMsg(result, BaseMessage.getMessage("M00014"));
			return result;
		}
		JSONObject dataPack = new JSONObject();
		dataPack.put("ids", idList);

		AbstractOperateWebApi webApi = FormMetadataCache
				.getFormOperationApi(FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId(), operation);
		webApi.initialize(entityNumber, dataPack);
		try {
			ApiResult executeResult = webApi.execute();
			OrgParamValidator.genApiResult(executeResult, result);
		} catch (Exception e) {
			String errorMsg = BaseMessage.getMessage("M00061", new Object[] { e.getMessage() });

			log.info(errorMsg);
			OrgParamValidator.genErrorMsg(result, errorMsg);
		}
		return result;
	}

	public List<Long> getAllSuperiorOrgs(String orgFunction, long orgId)
	{
		if (orgId == 0L) {
			return new ArrayList(0);
		}
		if (kd.bos.dataentity.utils.StringUtils.isBlank(orgFunction)) {
			// A blank orgFunction falls back to view number "01".
			orgFunction = "01";
		}
		QFilter viewFilter = new QFilter("view.number", "=", orgFunction);

		QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
		QFilter[] filters = { viewFilter, orgFilter };
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber", filters);
		if (orgObj == null) {
			return new ArrayList(0);
		}
		String longNumber = orgObj.getString("longnumber");
		if ((longNumber == null) || (longNumber.indexOf("!") == -1)) {
			return new ArrayList(0);
		}
		// Example: longnumber "A!B!C" gives "A!B", then ["A", "B"]. The org itself is excluded,
		// and a root org with no "!" returns an empty list.
		String[] numbers = kd.bos.dataentity.utils.StringUtils.substringBeforeLast(longNumber, "!").split("!");

		QFilter numberFilter = new QFilter("org.number", "in", numbers);
		filters = new QFilter[] { viewFilter, numberFilter };
		Map<Object, DynamicObject> parentObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
				filters, "level");
		if (CollectionUtils.isEmpty(parentObjMap)) {
			return new ArrayList(0);
		}
		List<Long> parentIds = new ArrayList(parentObjMap.size());
		for (DynamicObject parentObj : parentObjMap.values()) {
			DynamicObject parentOrgObj = parentObj.getDynamicObject("org");
			if (parentOrgObj != null) {
				parentIds.add(Long.valueOf(parentOrgObj.getLong("id")));
			}
		}
		return parentIds;
	}

	public boolean isParentOrg(String viewNumber, long parentId, long orgId)
	{
		QFilter viewFilter = new QFilter("view.number", "=", viewNumber);

		QFilter parentFilter = new QFilter("org", "=", Long.valueOf(parentId));
		QFilter[] filters = { viewFilter, parentFilter };

		DataSet ds = QueryServiceHelper.queryDataSet(" kd.bos.org.OrgOperationServicePlugIn.isParent",
				"bos_org_structure", "longnumber", filters, "", 1);
		Throwable primaryError = null;
		try {
			// An org with no structure row in this view is never a parent.
			if (!ds.hasNext()) {
				return false;
			}
			// The "!" before "%" excludes the parent's own row, so only strict descendants count.
			// Example: parent "A!B" matches "A!B!%".
			QFilter longnumberFilter = new QFilter("longnumber", "like",
					ds.next().getString("longnumber") + "!" + "%");
			QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
			QFilter[] qFilters = { viewFilter, longnumberFilter, orgFilter };

			return QueryServiceHelper.exists("bos_org_structure", qFilters);
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}
		}
	}

	public String getOrgSortSchema()
	{
		return OrgUtils.getOrgSortSchema();
	}

	public String getOrgSortFields()
	{
		return OrgUtils.getOrgSortFields();
	}

	public String getOrgStructureSortFields()
	{
		return OrgUtils.getOrgStructureSortFields();
	}

	public List<Long> getAllOrgByViewId(long viewId, boolean isIncludeDisable)
	{
		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
		// Leaving out disabled orgs also leaves out frozen ones.
		if (!isIncludeDisable) {
			viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));

			viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
		}
		QFilter[] filters = { viewFilter };

		return getAllOrgByFilters(filters);
	}

	public List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg)
	{
		if (Utils.isListEmpty(orgIds)) {
			return new ArrayList(0);
		}

		// If the root org is among orgIds, the result is every enabled, unfrozen org in the view,
		// with no descent walk. viewId is unboxed, so it must be non-null.
		if (orgIds.contains(Long.valueOf(getRootOrgId()))) {
			List<Long> allOrgList = getAllOrgByViewId(viewId.longValue(), false);
			if (!isIncludeCurOrg) {
				allOrgList.removeAll(orgIds);
			}
			return allOrgList;
		}
		Set<Long> allOrgSet = getAllSubordinateOrgs(viewId.longValue(), orgIds);
		if (isIncludeCurOrg) {
			// The result has no duplicates. orgIds are added or removed according to
			// isIncludeCurOrg.
			allOrgSet.addAll(orgIds);
		} else {
			allOrgSet.removeAll(orgIds);
		}
		return new ArrayList(allOrgSet);
	}
}
