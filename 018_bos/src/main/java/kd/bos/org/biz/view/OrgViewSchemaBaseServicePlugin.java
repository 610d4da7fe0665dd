/*
 * Operation service plugin behind the view schema's save and delete. Inside the delete transaction
 * it calls the deleteViewSchema hook, then removes every bos_org_structure row of the deleted
 * schemas. Inside the save transaction it fills a missing treetypeid from bos_org_biz and calls
 * the saveViewSchema hook for each schema. After the save transaction it reads a JSON payload from
 * the option variable _org_option_params_ and applies its deleted, added and updated nodes, in
 * that order, through OrgUnitServiceHelper. The first OrgParam reported as unsuccessful stops the
 * work with its message.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgViewSchemaBaseServicePlugin extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(OrgViewSchemaBaseServicePlugin.class);

	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		String pages = "bos_org_structure_history,bos_adminorg_structure,bos_maindataorg,bos_org_structure";
		// The four entity ids are passed as one comma-joined string under ignorerefentityids,
		// before the validators are built.
		this.getOption().setVariableValue("ignorerefentityids", pages);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		String operationKey = e.getOperationKey();
		if ("delete".equals(operationKey)) {

			DynamicObject[] schemaObjArr = e.getDataEntities();

			// The capacity of 1 is only an initial size; one id is added for each deleted schema.
			List<Long> nodes = new ArrayList<>(1);
			// 视图模型Id集合
			for (DynamicObject schemaObj : schemaObjArr) {
				nodes.add(schemaObj.getLong("id"));
			}

			// 删除树节点相关信息
			deleteViewSchema(nodes);
			// 删除视图
			deleteOrgDuty(nodes);

		} else if ("save".equals(operationKey)) {
			doSaveOperation(e.getDataEntities());
		}
	}

	private void doSaveOperation(DynamicObject[] schemaObjArr) {
		// The map caches the bos_org_biz lookup per treetype, so schemas sharing a treetype cost
		// one query. A lookup that finds nothing stores null, so that treetype is queried again.
		Map<String, DynamicObject> bizMap = new HashMap<>(schemaObjArr.length);
		for (DynamicObject schemaObj : schemaObjArr) {
			// An already-set treetypeid is kept; only empty ones are resolved from the treetype
			// number.
			if (schemaObj.get("treetypeid") == null) {
				String treetype = schemaObj.getString("treetype");
				DynamicObject bizObj = bizMap.get(treetype);
				if (bizObj == null) {
					bizObj = getOrgBizByTreetype(treetype);
					bizMap.put(treetype, bizObj);
				}
				schemaObj.set("treetypeid", bizObj);
			}
			// 保存组织信息
			saveViewSchema(schemaObj);
		}
	}

	/**
	 * 删除视图树节点信息
	 *
	 * @param schemaIds
	 */
	protected void deleteViewSchema(List<Long> schemaIds) {
		// The base implementation only rejects a null list and deletes nothing itself.
		if (schemaIds == null) {
			throw new KDBizException(BaseMessage.getMessage("M00014"));
		}
	}

	/**
	 * @desc 保存视图信息
	 * @param schemaObj
	 */
	protected void saveViewSchema(DynamicObject schemaObj) {
		// The base implementation only rejects a null schema and persists nothing itself.
		if (schemaObj == null) {
			throw new KDBizException(BaseMessage.getMessage("M00014"));
		}
	}

	private DynamicObject getOrgBizByTreetype(String treetype) {
		QFilter filter = new QFilter("fnumber", "=", treetype);
		QFilter[] filters = { filter };
		// Loads only the id of the bos_org_biz record whose fnumber equals the treetype, read from
		// cache.
		return BusinessDataServiceHelper.loadSingleFromCache("bos_org_biz", "id", filters);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operationKey = e.getOperationKey();
		// Structure changes are applied only after a save, once the transaction has finished;
		// other operations do nothing here.
		if ("save".equals(operationKey)) {

			DynamicObject[] schemaObjArr = e.getDataEntities();
			if (schemaObjArr == null || schemaObjArr.length == 0) {
				return;
			}

			for (DynamicObject schemaObj : schemaObjArr) {
				// 保存组织结构明细
				saveOrgStructure(schemaObj);
			}
		}
	}

	/**
	 * 批量删除组织树节点
	 *
	 * @param dutyList
	 */
	private void deleteOrgDuty(List<Long> dutyList) {
		QFilter viewFilter = new QFilter("view", QCP.in, dutyList);

		QFilter[] delFilters = { viewFilter };

		// Deletes by view id across all orgs, so every node of the deleted schemas goes, not just
		// the selected ones.
		DeleteServiceHelper.delete("bos_org_structure", delFilters);
	}

	/**
	 * 保存组织结构数据
	 *
	 * @param schemaObj
	 */
	private void saveOrgStructure(DynamicObject schemaObj) {
		// 获取组织信息
		Map<String, String> optionMap = this.getOption().getVariables();

		// With no variables or a blank payload nothing is applied and no error is raised.
		if (optionMap == null || optionMap.isEmpty()) {
			return;
		}

		String orgStructureCache = optionMap.get("_org_option_params_");
		if (StringUtils.isBlank(orgStructureCache)) {
			return;
		}

		// Each value in the outer map is itself a JSON string and is parsed again by the step that
		// uses it.
		Map<String, Object> cacheMap = (Map<String, Object>) SerializationUtils.fromJsonString(orgStructureCache,
				Map.class);

		// 删除组织
		deleteOrgStructure(schemaObj, cacheMap);
		// 新增组织
		addOrgStructure(schemaObj, cacheMap);
		// 修改组织
		updateOrgStructure(schemaObj, cacheMap);
	}

	/**
	 * 保存组织树节点(删除)
	 *
	 * @param schemaObj
	 * @param cacheMap
	 */
	private void deleteOrgStructure(DynamicObject schemaObj, Map<String, Object> cacheMap) {
		// The _deleteNode_ value is a JSON object keyed by org id; only its keys are used.
		Object orgStructureCache = cacheMap.get("_deleteNode_");
		if (StringUtils.isBlank(orgStructureCache)) {
			return;
		}

		Map<String, Map<String, Object>> nodeMap = (Map<String, Map<String, Object>>) SerializationUtils
				.fromJsonString(orgStructureCache.toString(), Map.class);

		if (nodeMap == null || nodeMap.isEmpty()) {
			return;
		}

		String schemaNumber = schemaObj.getString("number");

		List<OrgParam> paramList = new ArrayList<>(nodeMap.size());
		TreeMap<String, OrgDutyView> multiViewMap = null;
		OrgDutyView orgDutyView = null;

		// 按级次降序排序
		List<Long> orgIds = reverseSortOrgId(schemaNumber, nodeMap);

		for (Long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();

			orgParam.setId(orgId);

			// Each org gets its own map and view objects, so the params share no state.
			multiViewMap = new TreeMap<>();

			orgDutyView = new OrgDutyView();
			multiViewMap.put(schemaNumber, orgDutyView);

			// For schema 15 a second entry for "16" is added, so the deletion covers both view
			// numbers.
			if ("15".equals(schemaNumber)) {
				orgDutyView = new OrgDutyView();
				multiViewMap.put("16", orgDutyView);
			}

			orgParam.setMultiViewMap(multiViewMap);
			paramList.add(orgParam);
		}

		// 删除组织树
		OrgUnitServiceHelper.deleteDuty(paramList);

		showSaveResult(paramList);
	}

	private List<Long> reverseSortOrgId(String schemaNumber, Map<String, Map<String, Object>> nodeMap) {
		List<Long> orgIds = new ArrayList<>(nodeMap.size());
		for (Map.Entry<String, Map<String, Object>> nodeEntry : nodeMap.entrySet()) {
			// Every key must be a numeric string, or parseLong throws.
			long orgId = Long.parseLong(nodeEntry.getKey());
			orgIds.add(orgId);
		}

		QFilter viewFilter = new QFilter("view.number", QCP.equals, schemaNumber);
		QFilter orgFilter = new QFilter("org", QCP.in, orgIds);

		QFilter[] filters = { viewFilter, orgFilter };

		// 逆向排序后的组织ID
		List<Long> reverseSortOrgIds = new ArrayList<Long>(nodeMap.size());
		// level大的放在前面
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgViewSchemaBaseServicePlugin.reverseSortOrgId",
				"bos_org_structure", "org,longnumber", filters, "longnumber desc")) {
			for (Row row : dataSet) {
				reverseSortOrgIds.add(row.getLong("org"));
			}
		}
		return reverseSortOrgIds;
	}

	/**
	 * 保存组织树节点(新增)
	 *
	 * @param schemaObj
	 * @param cacheMap
	 */
	private void addOrgStructure(DynamicObject schemaObj, Map<String, Object> cacheMap) {
		Object orgStructureCache = cacheMap.get("_addNode_");
		if (StringUtils.isBlank(orgStructureCache)) {
			return;
		}

		List<Map<String, Object>> nodeList = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(orgStructureCache.toString(), List.class);

		if (nodeList == null || nodeList.isEmpty()) {
			return;
		}

		String schemaNumber = schemaObj.getString("number");

		List<OrgParam> paramList = new ArrayList<>(nodeList.size());
		// parentOrgs starts empty and is filled by getIsNotCuOrg.
		List<String> parentOrgs = new ArrayList<>(16);
		List<Long> parentIdParams = new ArrayList<>(16);
		for (Map<String, Object> nodeMap : nodeList) {
			long orgId = Long.parseLong(nodeMap.get("id").toString());

			OrgParam orgParam = new OrgParam();

			orgParam.setDuty(schemaNumber);
			orgParam.setId(orgId);
			// 设置自动搬迁下级为 false
			orgParam.setAutoMoveSubOrg(false);

			Object parentIdObj = nodeMap.get("parentid");
			// Entries without a parentid key are skipped completely; a present but blank parentid
			// becomes parent 0.
			if (parentIdObj == null) {
				continue;
			}

			long parentId = 0;
			if (StringUtils.isNotBlank(parentIdObj)) {
				parentId = Long.parseLong(parentIdObj.toString());
			}
			orgParam.setParentId(parentId);
			// Only schemas 15 and 16 collect parent ids for the control-unit check.
			if ("16".equals(schemaNumber) || "15".equals(schemaNumber)) {
				parentIdParams.add(parentId);
			}
			paramList.add(orgParam);
		}
		// 获取业务视图或者行政视图添加完成之前，是否是非管控单元的情况
		getIsNotCuOrg(parentOrgs, parentIdParams);

		// 批量增加组织树
		try {
			// Any exception from addDuty is logged and rethrown as a business exception with the
			// same message.
			OrgUnitServiceHelper.addDuty(paramList);
		} catch (Exception e) {
			logger.info(e.getMessage());
			throw new KDBizException(e.getMessage());
		}
		// The control-strategy update runs with view "16" only when at least one parent was
		// flagged by getIsNotCuOrg.
		if (parentOrgs.size() > 0) {
			logger.info("开始管控策略数据更新：" + parentOrgs.size());
			BaseDataServiceHelper.afterSetCtrlUintHandle("16", parentOrgs);
			logger.info("完成管控策略数据更新：" + parentOrgs.size());
		}
		showSaveResult(paramList);
	}

	/**
	 * 获取非管控单元的数据
	 *
	 * @param parentOrgs
	 * @param parentIdParams
	 */
	private void getIsNotCuOrg(List<String> parentOrgs, List<Long> parentIdParams) {
		// 判断业务视图承载的父组织是否是管控单元
		ORM ormOV = ORM.create();
		// Looks at each parent's structure row under view 16, reading its isctrlunit flag.
		QFilter filter = new QFilter("view.id", QCP.equals, 16L);
		QFilter filter2 = new QFilter("org.id", QCP.in, parentIdParams);
		QFilter[] filters = { filter, filter2 };
		DataSet ds = ormOV.queryDataSet(OrgViewSchemaBaseServicePlugin.class.getName(), "bos_org_structure",
				"org.id,isctrlunit", filters);
		try {
			if (!ds.iterator().hasNext()) {
				parentIdParams.stream().forEach(parentOrgId -> {
					parentOrgs.add(String.valueOf(parentOrgId));
				});
			}
			// 已查询到的父节点
			List<Long> resultParentId = new ArrayList<Long>(16);
			Iterator<Row> iter = ds.iterator();
			// A parent goes into parentOrgs when its row has isctrlunit false. For parents [10,
			// 20], where only 10 has a row and that row says true, the row loop adds nothing and
			// the loop below adds "20".
			while (iter.hasNext()) {
				Row row = iter.next();
				Long parentOrgId = row.getLong("org.id");
				resultParentId.add(parentOrgId);
				if (!row.getBoolean("isctrlunit")) {
					parentOrgs.add(String.valueOf(parentOrgId));
				}
			}
			// Parents with no view-16 row at all are also treated as non-control units.
			for (Long parentId : parentIdParams) {
				if (!resultParentId.contains(parentId)) {
					parentOrgs.add(String.valueOf(parentId));
				}
			}
		} finally {
			// The DataSet is closed in finally, so it is released even when reading the rows
			// throws.
			if (ds != null)
				ds.close();
		}
	}

	/**
	 * 保存组织树节点(修改，如移动组织等)
	 *
	 * @param schemaObj
	 * @param cacheMap
	 */
	private void updateOrgStructure(DynamicObject schemaObj, Map<String, Object> cacheMap) {
		Object orgStructureCache = cacheMap.get("_updateNode_");
		if (StringUtils.isBlank(orgStructureCache)) {
			return;
		}

		List<Map<String, Object>> nodeList = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(orgStructureCache.toString(), List.class);

		if (nodeList == null || nodeList.isEmpty()) {
			return;
		}

		String schemaNumber = schemaObj.getString("number");

		List<OrgParam> paramList = new ArrayList<>(nodeList.size());
		for (Map<String, Object> nodeMap : nodeList) {
			// Every entry must have an id, or toString on the missing value throws.
			long orgId = Long.parseLong(nodeMap.get("id").toString());

			OrgParam orgParam = new OrgParam();
			orgParam.setDuty(schemaNumber);
			orgParam.setId(orgId);

			Object parentIdObj = nodeMap.get("parentid");
			// As in the add step, entries without a parentid key are skipped and a blank parentid
			// becomes 0. Unlike the add step, autoMoveSubOrg is left at its default.
			if (parentIdObj == null) {
				continue;
			}

			long parentId = 0;
			if (StringUtils.isNotBlank(parentIdObj)) {
				parentId = Long.parseLong(parentIdObj.toString());
			}

			orgParam.setParentId(parentId);

			paramList.add(orgParam);
		}

		OrgUnitServiceHelper.update(paramList);

		showSaveResult(paramList);
	}

	private void showSaveResult(List<OrgParam> paramList) {
		for (OrgParam orgParam : paramList) {
			// Each param is checked only after the batch call returns; the first failure throws
			// with that param's message.
			if (!orgParam.isSuccess()) {
				throw new KDBizException(orgParam.getMsg());
			}
		}
	}

}
