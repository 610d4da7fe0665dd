package kd.bos.org.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.manager.OrgLeafUtils;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgService implements IOrgService {

	private static final Log log = LogFactory.getLog(OrgService.class);

	/**
	 * 下移的组织子级组织也要一起下移
	 *
	 * @param duty             视图方案
	 * @param parentId         移动前的父级ID
	 * @param orgId            移动前的组织ID
	 * @param allSubmitOrgList 提交的所有下移组织列表
	 */
	private void moveDownSubOrg(String duty, long parentId, long orgId, List<Long> allSubmitOrgList) {
		String selectFields = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,isstatsum,modifier,modifytime";
		QFilter viewFilter = new QFilter("view.number", "=", duty);
		QFilter orgFilter = new QFilter("org", "in", new Long[]{parentId, orgId});
		QFilter[] filters = new QFilter[]{viewFilter, orgFilter};

		// 查出组织和移动前的父级数据
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return;
		}
		String oldLongNumber = "";
		String oldFullname = "";
		String newLongNumber = "";
		String newFullname = "";

		String yzjOrgId = "";
		Map<Long, Integer> levelMap = new HashMap<>();
		for (DynamicObject org : orgCol) {
			long currentOrgId = org.getLong("org");
			if (parentId == currentOrgId) {
				oldLongNumber = org.getString("longnumber") + "!";
				oldFullname = org.getString("fullname") + "_";
			} else {
				newLongNumber = org.getString("longnumber") + "!";
				newFullname = org.getString("fullname") + "_";

				yzjOrgId = org.getString("yzjorgid");

				levelMap.put(orgId, org.getInt("level"));
			}
		}

		Set<String> orgUnitNumberSet = new HashSet<>();
		List<Long> subOrgIds = getAllMoveDownSubOrg(orgId, orgUnitNumberSet);
		if (Utils.isListEmpty(subOrgIds)) {
			return;
		}

		// 请求的批量业务组织下移时，需要排除重叠的组织，下级组织会自动更改，无需单独处理
		if (Utils.isListNotEmpty(allSubmitOrgList)) {
			// Orgs already in the submitted batch are moved by their own request, so they are
			// removed here to avoid handling them twice.
			subOrgIds.removeAll(allSubmitOrgList);
			if (Utils.isListEmpty(subOrgIds)) {
				return;
			}
		}

		// 下级组织要加上该移动组织
		subOrgIds.add(orgId);
		orgFilter = new QFilter("org", "in", subOrgIds);
		filters = new QFilter[]{viewFilter, orgFilter};
		// Sorting by longnumber makes parents come before children, which the level calculation
		// below depends on.
		DynamicObject[] orgObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters, "longnumber");
		if (orgObjArr == null || orgObjArr.length == 0) {
			return;
		}

		String modifier = RequestContext.get().getUserId();
		Date modifytime = new Date();
		DynamicObject currentOrgObj = null;
		boolean currentOrgHasSub = false;
		for (DynamicObject orgObj : orgObjArr) {
			String curLongNumber = orgObj.getString("longnumber");
			// Skips rows whose path contains any number not found under the org in view 15, so
			// only the org's own subtree is moved.
			if (StringUtils.isBlank(curLongNumber) || isMovedToOtherOrg(curLongNumber, orgUnitNumberSet)) {
				continue;
			}

			DynamicObject org = orgObj.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			orgObj.set("modifier", modifier);
			orgObj.set("modifytime", modifytime);

			long curOrgId = org.getLong("id");
			if (orgId == curOrgId) {
				currentOrgObj = orgObj;
			} else {
				// 更改长编码和全称和层级
				DynamicObject parent = orgObj.getDynamicObject("parent");
				if (parent == null) {
					continue;
				}
				long levelParentId = parentId;
				// A direct child of the old parent becomes a child of the moved org; deeper rows
				// keep their parent and only take a new level and path.
				if (parentId == parent.getLong("id")) {
					currentOrgHasSub = true;
					levelParentId = orgId;
					orgObj.set("parent", orgId);
					orgObj.set("yzjparentorgid", yzjOrgId);
				} else {
					levelParentId = parent.getLong("id");
				}
				// Relies on rows sorted by longnumber so a parent's level is stored before its
				// children are reached; a parent not in the map gives level 1.
				Integer level = levelMap.get(levelParentId);
				if (level == null) {
					level = 1;
				} else {
					level++;
				}
				orgObj.set("level", level);
				levelMap.put(curOrgId, level);

				// Re-roots the path under the moved org: with parent "A" and moved org "A!B", a
				// row "A!C!D" becomes "A!B!C!D"; fullname is rebuilt the same way with "_" as
				// separator.
				orgObj.set("longnumber", newLongNumber + StringUtils.substringAfter(curLongNumber, oldLongNumber));

				String curFullname = orgObj.getString("fullname");
				orgObj.set("fullname", newFullname + StringUtils.substringAfter(curFullname, oldFullname));
			}
		}

		// The moved org now has children, so it stops being a leaf or business unit and becomes a
		// summary node.
		if (currentOrgHasSub && currentOrgObj != null) {
			currentOrgObj.set("isleaf", Boolean.FALSE);
			currentOrgObj.set("isbizunit", Boolean.FALSE);
			currentOrgObj.set("isstatsum", Boolean.TRUE);
		}
		// History is written for every id in subOrgIds, including rows skipped in the loop above.
		SaveServiceHelper.save(orgObjArr);
		OrgHistoryUtils.saveOrgHistory(subOrgIds);
		OrgHistoryUtils.saveOrgStructureHistory(subOrgIds);
	}

	/**
	 * 获取所有下移的子级组织
	 *
	 * @param orgId            组织ID
	 * @param orgUnitNumberSet 组织所有上级长编码编码集合
	 * @return List<Long> 子级组织集合
	 */
	private List<Long> getAllMoveDownSubOrg(Long orgId, Set<String> orgUnitNumberSet) {

		List<Long> subOrgIds = new ArrayList<>();
		// Subordinates are always read from view 15, whatever view is being moved.
		QFilter viewFilter = new QFilter("view", "=", 15L);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = new QFilter[]{viewFilter, orgFilter};

		String longnumber = null;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getAllMoveDownSubOrg.longnumber", "bos_org_structure", "longnumber", filters, "")) {
			for (Row row : dataSet) {
				// If several rows match, the last one read wins.
				longnumber = row.getString("longnumber");
			}
		}

		if (StringUtils.isBlank(longnumber)) {
			return subOrgIds;
		}

		// The "!" before the wildcard matches only descendants, not the org itself or an org whose
		// number merely starts the same way.
		QFilter longnumberFilter = QFilter.like("longnumber", longnumber + "!" + "%");
		filters = new QFilter[]{viewFilter, longnumberFilter};
		String selectFileds = "org,longnumber";

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getAllMoveDownSubOrg.suborg", "bos_org_structure", selectFileds, filters, "longnumber")) {
			Set<String> orgUnitNumberSet2 = new HashSet<>();
			for (Row row : dataSet) {
				subOrgIds.add(row.getLong("org"));
				String subLongnumber = row.getString("longnumber");
				if (StringUtils.isBlank(subLongnumber)) {
					continue;
				}
				// Collects every path segment, including the org's ancestors, for the
				// isMovedToOtherOrg check.
				String[] numberArr = subLongnumber.split("!");
				for (String number : numberArr) {
					orgUnitNumberSet.add(number);
				}
			}
		}

		if (Utils.isListEmpty(subOrgIds)) {
			return subOrgIds;
		}

		return subOrgIds;
	}

	/**
	 * Returns true as soon as any segment of the path is missing from the set; an empty set treats
	 * every path as moved.
	 */
	private boolean isMovedToOtherOrg(String longnumber, Set<String> orgUnitNumberSet) {
		String[] numberArr = longnumber.split("!");
		for (int i = numberArr.length - 1; i >= 0; i--) {
			String parentNumber = numberArr[i];
			if (!orgUnitNumberSet.contains(parentNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 批量删除组织的组织职能信息
	 *
	 * @param paramList 删除组织职能参数列表
	 */
	@Override
	public void deleteDuty(List<OrgParam> paramList) {
		log.info("开始批量删除组织职能");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}

		Map<String, List<Long>> historyViewOrgMap = new HashMap<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			// Each parameter runs in its own transaction, so a failed or invalid entry rolls back
			// alone and the rest of the batch still commits.
			try (TXHandle h = TX.required()) {
				try {
					deleteDuty(orgParam);
					if (!orgParam.isSuccess()) {
						h.markRollback();
					}
					addDutyHistoryParam(orgParam, historyViewOrgMap);
				} catch (Exception e) {
					OrgMsgManager.generateExceptionMsg(e, orgParam);
					h.markRollback();
				}
			}
		}
		// Structure delete history is written once per view after all transactions have ended.
		saveDeleteDutyHistory(historyViewOrgMap);
		log.info("结束批量删除组织职能：" + paramList.size());
	}

	private void saveDeleteDutyHistory(Map<String, List<Long>> historyViewOrgMap) {
		for (Map.Entry<String, List<Long>> entry : historyViewOrgMap.entrySet()) {
			OrgManagerUtils.saveOrgStructureDeleteHistory(entry.getKey(), entry.getValue());
		}
	}

	private void deleteDuty(OrgParam orgParam) {
		Map<String, Object> contextMap = new HashMap<>();
		if (!OrgParamValidator.isDeleteDutyParamValid(orgParam, contextMap)) {
			return;
		}

		long orgId = orgParam.getId();
		DynamicObject orgObj = (DynamicObject) contextMap.get("org");
		TreeMap<String, DynamicObject> struObjMap = (TreeMap<String, DynamicObject>) contextMap.get("orgstructure");
		TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();

		OrgService orgService = new OrgService();

		for (Map.Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
			String duty = dutyEntry.getKey();
			DynamicObject strucObj = struObjMap.get(duty);
			if (strucObj == null) {
				log.warn(duty + "：视图方案数据不存在，可能已经被删除，组织ID：" + orgId);
				continue;
			}
			DynamicObject viewObj = strucObj.getDynamicObject("view");
			DynamicObject parentOrgObj = strucObj.getDynamicObject("parent");

			deleteOrgStructure(duty, orgId);
			// 职能
			String treeType = viewObj.getString("treetype");
			// Tree type "15" clears isbizorg, "16" has no flag, and any other type maps to a
			// property via getBizOrgPropertyName.
			if ("15".equals(treeType)) {
				orgObj.set("isbizorg", Boolean.FALSE);
				orgObj.set("modifier", RequestContext.get().getUserId());
				orgObj.set("modifytime", new Date());
				SaveServiceHelper.save(new DynamicObject[]{orgObj});
			} else if (!"16".equals(treeType)) {
				String viewFieldName = orgService.getBizOrgPropertyName(treeType);
				if (StringUtils.isNotBlank(viewFieldName)) {
					QFilter orgFilter = new QFilter("org", "=", orgId);
					QFilter treetypeFilter = new QFilter("view.treetype", "=", treeType);
					QFilter[] qFilters = new QFilter[]{treetypeFilter, orgFilter};
					// 删除了该视图方案，如果该组织就不存在该视图方案了，则该专属标记就应该改为false
					boolean hasOtherView = QueryServiceHelper.exists("bos_org_structure", qFilters);
					if (!hasOtherView) {
						orgObj.set(viewFieldName, hasOtherView);
						orgObj.set("modifier", RequestContext.get().getUserId());
						orgObj.set("modifytime", new Date());
						SaveServiceHelper.save(new DynamicObject[]{orgObj});
					}
				}
			}
			// A root org has no parent to hand its children to, so both steps are skipped.
			if (parentOrgObj != null) {
				long parentId = parentOrgObj.getLong("id");

				// Children are moved up before the leaf check so that the parent still counts them
				// as its children.
				moveUpSubOrg(orgParam, contextMap, duty, orgId);
				updateOrgLeaf(duty, parentId);
			}
		}
	}

	/**
	 * 检查父级是否还有下级，没有则改成叶子节点
	 */
	private void updateOrgLeaf(String duty, long orgId) {
		String selectProperties = "isleaf,isctrlunit,isstatsum,isbizunit,modifier,modifytime";

		QFilter viewFilter = new QFilter("view.number", "=", duty);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
		DynamicObject[] parentObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if (parentObjArr == null || parentObjArr.length == 0) {
			return;
		}

		DynamicObject parentObj = parentObjArr[0];
		QFilter parentFilter = new QFilter("parent", "=", orgId);
		QFilter[] qFilters = new QFilter[]{viewFilter, parentFilter};
		// The parent becomes a leaf and business unit only when no row in this view still points
		// to it as parent.
		if (!QueryServiceHelper.exists("bos_org_structure", qFilters)) {
			parentObj.set("isleaf", Boolean.TRUE);
			parentObj.set("isstatsum", Boolean.FALSE);
			parentObj.set("isbizunit", Boolean.TRUE);

			parentObj.set("modifier", RequestContext.get().getUserId());
			parentObj.set("modifytime", new Date());
			SaveServiceHelper.save(parentObjArr);
		}
	}

	public static void deleteOrgStructure(String duty, long orgId) {
		log.info(orgId + "：根据视图方案编码删除组织结构信息：" + duty);
		QFilter viewFilter = new QFilter("view.number", "=", duty);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		viewFilter.and(orgFilter);
		QFilter[] filters = new QFilter[]{viewFilter};

		DeleteServiceHelper.delete("bos_org_structure", filters);
		// The whole bos_org_structure cache is cleared, not just the entries for this org.
		CacheManager.removeCache("bos_org_structure");
	}

	private void moveUpSubOrg(OrgParam orgParam, Map<String, Object> contextMap, String duty, long orgId) {
		TreeMap<String, DynamicObject> orgStrucObjMap = (TreeMap<String, DynamicObject>) contextMap.get("orgstructure");
		DynamicObject orgStructureObj = orgStrucObjMap.get(duty);

		String longNumber = orgStructureObj.getString("longnumber");
		String selectProperties = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,modifier,modifytime";

		QFilter viewFilter = new QFilter("view.number", "=", duty);
		QFilter longNumberFilter = new QFilter("longnumber", "like", longNumber + "!" + "%");
		QFilter[] filters = new QFilter[]{viewFilter, longNumberFilter};

		DynamicObject[] subOrgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters,
				"longnumber");
		// With no descendants, only the parent's leaf flags are refreshed, in this view and in
		// view "15".
		if (subOrgArr == null || subOrgArr.length == 0) {
			Map<String, List<Long>> parentViewMap = new HashMap<>(1);
			List<Long> parentIds = new ArrayList<>(1);
			parentIds.add(orgId);
			parentViewMap.put(duty, parentIds);
			parentViewMap.put("15", parentIds);
			OrgLeafUtils.updateParentOrgLeaf(parentViewMap);
			return;
		}

		Map<Long, DynamicObject> parentMap = new HashMap<>(subOrgArr.length + 1);
		DynamicObject oldParentObj = orgStructureObj.getDynamicObject("parent");
		if (oldParentObj == null) {
			// A structure row without a parent cannot hand its children up, so the parameter is
			// marked failed.
			OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00119", new Object[]{duty}));
			return;
		}
		QFilter orgFilter = new QFilter("org", "=", oldParentObj.getLong("id"));
		filters = new QFilter[]{viewFilter, orgFilter};
		DynamicObject[] parentOrgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if (parentOrgArr == null || parentOrgArr.length == 0) {
			return;
		}
		// Seeds the map so direct children of the deleted org are attached to its old parent.
		parentMap.put(orgParam.getId(), parentOrgArr[0]);

		String modifier = RequestContext.get().getUserId();
		Date modifytime = new Date();
		for (DynamicObject subOrgObj : subOrgArr) {
			DynamicObject subOrg = subOrgObj.getDynamicObject("org");
			if (subOrg == null) {
				continue;
			}
			DynamicObject subOrgParent = subOrgObj.getDynamicObject("parent");
			if (subOrgParent == null) {
				continue;
			}
			long subOrgParentId = subOrgParent.getLong("id");
			DynamicObject newParent = parentMap.get(subOrgParentId);
			if (newParent == null) {
				continue;
			}
			subOrgObj.set("modifier", modifier);
			subOrgObj.set("modifytime", modifytime);

			subOrgObj.set("parent", newParent.getDynamicObject("org").getLong("id"));
			subOrgObj.set("yzjparentorgid", newParent.getString("yzjorgid"));

			int level = newParent.getInt("level") + 1;
			subOrgObj.set("level", level);

			// Rebuilds each path from the new parent's values, so deleting B from "A!B!C!D" gives
			// C the path "A!C" and D the path "A!C!D".
			String curLongNumber = newParent.getString("longnumber") + "!" + subOrg.getString("number");
			subOrgObj.set("longnumber", curLongNumber);

			String curFullname = newParent.getString("fullname") + "_" + subOrg.getString("name");
			subOrgObj.set("fullname", curFullname);
			// Registers the updated row as the new parent of its own children; the longnumber sort
			// places parents before children, so each child finds a parent that has already been
			// rewritten.
			parentMap.put(subOrg.getLong("id"), subOrgObj);
		}
		SaveServiceHelper.save(subOrgArr);
	}

	/**
	 * A blank view type defaults to "01"; the method returns 1 when the form is unknown or no
	 * matching app setting row exists.
	 */
	@Override
	public long getOrgViewIdByFormId(String orgViewType, String formNumber) {
		if (StringUtils.isBlank(orgViewType)) {
			orgViewType = "01";
		}
		String selectedObject = "id";
		QFilter objectFilter = new QFilter("number", "=", formNumber);
		QFilter[] objectfilters = new QFilter[]{objectFilter};
		DynamicObject[] bizObjectTypes = BusinessDataServiceHelper.load("bos_formmeta",
				selectedObject, objectfilters, "id");
		if (bizObjectTypes == null || bizObjectTypes.length == 0) {
			return 1;
		}
		String formID = bizObjectTypes[0].getString("id");
		DynamicObject bizApp = BizAppServiceHelp.getBizAppByFormID(formID);

		String bizAppID = "";
		if (bizApp != null) {
			bizAppID = bizApp.getString("id");
		}

		QFilter filterTreeType = new QFilter("orgfunc", "=", orgViewType);
		long viewId = 1;
		DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByFormID(formID);

		String cloudId = "";
		if (bizCloud != null) {
			cloudId = bizCloud.getString("id");
		}

		// The app setting is queried only when the form belongs to an app, and the first row
		// ordered by id supplies the view.
		if (!"".equals(bizAppID)) {
			String selectCloudSet = "id,view";
			QFilter filterCloudSet = new QFilter("bizcloud", "=", cloudId);
			QFilter[] filterCloudSets = new QFilter[]{filterCloudSet, filterTreeType};

			DynamicObject[] bizSetS = BusinessDataServiceHelper.load("bos_devportal_bizapp",
					selectCloudSet, filterCloudSets, "id");
			if (bizSetS == null || bizSetS.length == 0) {
				return viewId;
			}
			viewId = bizSetS[0].getLong("view_id");
		}

		return viewId;
	}

	@Override
	public void enableHR(List<OrgParam> paramList) {
		log.info("开始批量启用组织HR");
		// Enabling and disabling share one overload that differs only by the flag.
		enableHR(paramList, true);
		log.info("结束批量启用组织HR");
	}

	@Override
	public void disableHR(List<OrgParam> paramList) {
		log.info("开始批量禁用组织HR");
		enableHR(paramList, false);
		log.info("结束批量禁用组织HR");
	}
}
