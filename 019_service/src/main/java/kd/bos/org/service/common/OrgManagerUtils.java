/*
 * Static helpers that build, number, query, update and record history for organization data in
 * bos_org, bos_adminorg and bos_org_structure. genOrgUnit and genOrgStructure fill objects from
 * property maps, give new ones generated ids and set audit fields through genCommonField, which
 * reads the current user from RequestContext. Freeze and unfreeze calls wrap each id in an
 * OrgParam, run OrgFreezeService, and then read the per-item outcome back from those params.
 * Methods that save or delete rows clear the matching CacheManager caches afterwards, so later
 * reads reload from the database.
 */
package kd.bos.org.service.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgDuty;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.impl.OrgFreezeService;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgManagerUtils {

	private static final Log log = LogFactory.getLog(OrgManagerUtils.class);

	/**
	 * Fills an org unit from propertyMap and writes a generated id back into the map so the caller
	 * can read it; id, masterid and customOrgId are never copied as ordinary properties. An id
	 * that is null or "0" marks a new record; for example {id:0, name:X} gets a new id from the
	 * "bos_org" sequence unless customOrgId supplies a nonzero value, which must be a Long for the
	 * cast to succeed. genCommonField runs last, so its audit values replace any creator or
	 * modifier given in the map.
	 */
	public static void genOrgUnit(DynamicObject orgUnitObj, Map<String, Object> propertyMap) {
		if (orgUnitObj == null || propertyMap == null || propertyMap.isEmpty()) {
			return;
		}
		boolean isAddnew = false;
		Object idObj = propertyMap.get("id");
		if (idObj == null || "0".equals(idObj.toString())) {
			isAddnew = true;
			Object customOrgId = propertyMap.get("customOrgId");
			long id = 0;
			if (customOrgId != null) {
				id = (long) customOrgId;
			}
			if (id == 0) {
				id = ORM.create().genLongId("bos_org");
			}
			orgUnitObj.set("id", id);
			orgUnitObj.set("masterid", id);
			propertyMap.put("id", id);
		}
		for (Map.Entry<String, Object> entry : propertyMap.entrySet()) {
			String propertyKey = entry.getKey();
			if ("id".equals(propertyKey) || "masterid".equals(propertyKey) || "customOrgId".equals(propertyKey)) {
				continue;
			}
			orgUnitObj.set(propertyKey, entry.getValue());
		}
		genCommonField(orgUnitObj, isAddnew);
	}

	/**
	 * Creates a bos_org_structure object with a generated id when orgStru is null, otherwise edits
	 * the given one, and returns it. Unlike genOrgUnit, audit fields are set before the map is
	 * copied, so map entries such as status or enable override the defaults here.
	 */
	public static DynamicObject genOrgStructure(DynamicObject orgStru, Map<String, Object> propertyMap) {
		boolean isAddnew = false;
		if (orgStru == null) {
			isAddnew = true;
			orgStru = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
			long id = ORM.create().genLongId("bos_org_structure");
			orgStru.set("id", id);
			orgStru.set("masterid", id);
			if (propertyMap != null) {
				propertyMap.put("id", id);
			}
		}
		genCommonField(orgStru, isAddnew);
		if (propertyMap == null || propertyMap.isEmpty()) {
			return orgStru;
		}
		for (Map.Entry<String, Object> entry : propertyMap.entrySet()) {
			String propertyKey = entry.getKey();
			if ("id".equals(propertyKey) || "masterid".equals(propertyKey) || "customOrgId".equals(propertyKey)) {
				continue;
			}
			orgStru.set(propertyKey, entry.getValue());
		}
		return orgStru;
	}

	public static void genCommonField(DynamicObject obj) {
		if (obj == null) {
			return;
		}
		genCommonField(obj, true);
	}

	/**
	 * Creation fields (creator, createtime, enable=1, status "C") are set only when isAddnew is
	 * true; modifier and modifytime are refreshed on every call, and both times come from one Date
	 * so they match for a new record.
	 */
	public static void genCommonField(DynamicObject obj, boolean isAddnew) {
		if (obj == null) {
			return;
		}
		String userId = RequestContext.get().getUserId();
		Date dateTime = new Date();
		if (isAddnew) {
			obj.set("creator", userId);
			obj.set("createtime", dateTime);
			obj.set("enable", 1);
			obj.set("status", "C");
		}
		obj.set("modifier", userId);
		obj.set("modifytime", dateTime);
	}

	/**
	 * Same audit logic as genCommonField, plus a validity range from Utils.getDate(0) to
	 * Utils.getEndDate() for new records.
	 */
	public static void genOrgCommonField(DynamicObject obj, boolean isAddnew) {
		if (obj == null) {
			return;
		}
		String userId = RequestContext.get().getUserId();
		Date dateTime = new Date();
		if (isAddnew) {
			obj.set("creator", userId);
			obj.set("createtime", dateTime);
			obj.set("enable", 1);
			obj.set("status", "C");
			obj.set("startdate", Utils.getDate(0));
			obj.set("enddate", Utils.getEndDate());
		}
		obj.set("modifier", userId);
		obj.set("modifytime", dateTime);
	}

	public static String getOrgNumber(String srcNumber) {
		return getOrgNumber(srcNumber, false);
	}

	/**
	 * A non-blank srcNumber is returned unchanged. Otherwise the code-rule service is tried,
	 * falling back to an instance created by class name when no service is registered; admin orgs
	 * try the bos_adminorg rule first and then the bos_org rule. If every rule yields blank, the
	 * current millisecond timestamp as a digit string is used.
	 */
	public static String getOrgNumber(String srcNumber, boolean isAdminOrg) {
		if (StringUtils.isBlank(srcNumber)) {
			ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
			if (codeRuleService == null) {
				codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
			}
			if (isAdminOrg) {
				DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
				srcNumber = codeRuleService.getNumber("bos_adminorg", orgObj, null);
				if (StringUtils.isBlank(srcNumber)) {
					orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
					srcNumber = codeRuleService.getNumber("bos_org", orgObj, null);
				}
			}
			else {
				DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
				srcNumber = codeRuleService.getNumber("bos_org", orgObj, null);
			}
			if (StringUtils.isBlank(srcNumber)) {
				srcNumber = String.valueOf(System.currentTimeMillis());
			}
		}
		return srcNumber;
	}

	/**
	 * The aliases rename joined columns, so result rows expose keys such as name, number, duty and
	 * isctrlunit instead of org.name, org.number, view.number and org.fiscontrolunit.
	 */
	public static String getOrgSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id,view,view.number duty,org,org.name name,org.number number");
		selectFields.append(",org.fyzjorgid yzjorgid,parent,yzjparentorgid,org.fiscontrolunit isctrlunit");
		selectFields.append(",isleaf,level,longnumber,fullname,isfreeze,sortcode,isbizunit");
		return selectFields.toString();
	}

	public static String getOrgStrucSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id,view,org,yzjorgid,parent,yzjparentorgid,isctrlunit");
		selectFields.append(",isstatsum,isleaf,level,longnumber,fullname,isfreeze,sortcode,isbizunit");
		selectFields.append(",creator,createtime,enable,status,modifier,modifytime");
		return selectFields.toString();
	}

	/**
	 * Returns the first bos_org_structure row in view "15" whose fullname matches, or null for a
	 * blank name.
	 */
	public static DynamicObject getOrgUnitByFullname(String fullname) {
		if (StringUtils.isBlank(fullname)) {
			return null;
		}
		String selectFields = getOrgSelectFields();
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("15");
		QFilter fullnameFilter = new QFilter("fullname", "=", fullname);
		QFilter[] filters = new QFilter[]{viewFilter, fullnameFilter};
		return QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
	}

	/**
	 * Sets enable to 1 or 0 on every bos_org row whose id is listed, saves them together, and then
	 * clears the cache entries for exactly those ids.
	 */
	public static void updateOrgEnable(List<Long> orgIds, boolean isEnable) {
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		QFilter idFilter = new QFilter("id", "in", orgIds);
		QFilter[] filters = new QFilter[]{idFilter};
		String selectFields = "id,enable";
		DynamicObject[] updateOrgArr = BusinessDataServiceHelper.load("bos_org", selectFields, filters);
		if (updateOrgArr == null || updateOrgArr.length == 0) {
			return;
		}
		for (DynamicObject updateOrg : updateOrgArr) {
			updateOrg.set("enable", isEnable ? 1 : 0);
		}
		SaveServiceHelper.save(updateOrgArr);
		CacheManager.removeCacheByPrimaryKey("bos_org", orgIds.toArray());
	}

	public static boolean freezeOrg(List<Long> orgIds, List<String> errorMsg) {
		return freezeOrg(orgIds, errorMsg, true);
	}

	@Deprecated
	public static boolean freezeOrg(List<Long> orgIds, List<String> errorMsg, boolean isYzjSync) {
		if (Utils.isListEmpty(orgIds)) {
			log.debug("封存组织ID列表为空。");
			return true;
		}
		List<OrgParam> orgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			orgParam.setDuty("01");
			orgParam.setYzjSync(isYzjSync);
			orgParamList.add(orgParam);
		}
		OrgFreezeService freezeService = new OrgFreezeService(orgParamList);
		freezeService.freeze();
		if (errorMsg != null) {
			for (OrgParam orgParam : orgParamList) {
				if (!orgParam.isSuccess()) {
					errorMsg.add(orgParam.getMsg());
				}
			}
		}
		return true;
	}

	@Deprecated
	public static String unFreeze(List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			log.debug("封存组织ID列表为空。");
			return "";
		}
		List<OrgParam> orgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			orgParam.setDuty("01");
			orgParam.setYzjSync(true);
			orgParamList.add(orgParam);
		}
		OrgFreezeService freezeService = new OrgFreezeService(orgParamList);
		freezeService.unFreeze();
		for (OrgParam orgParam : orgParamList) {
			if (!orgParam.isSuccess()) {
				return orgParam.getMsg();
			}
		}
		return "";
	}

	/**
	 * Starts from getAllViewSchema keyed by view number, then enriches each OrgDuty whose number
	 * matches a biz-name row's fnumber with field and property names and the user-defined flag.
	 * Rows without a matching view are ignored, and views without a row keep those fields unset.
	 */
	public static Map<String, OrgDuty> getAllDuty() {
		Map<String, OrgDuty> viewMap = getAllViewSchema();

		List<DynamicObject> dutyCol = OrgUtils.getAllOrgBizNameList();
		if (Utils.isListNotEmpty(dutyCol)) {
			for (DynamicObject duty : dutyCol) {
				String number = duty.getString("fnumber");
				OrgDuty orgDuty = viewMap.get(number);
				if (orgDuty != null) {
					orgDuty.setFieldName(duty.getString("ffieldname"));
					orgDuty.setPropertyName(duty.getString("propertyname"));
					orgDuty.setUserDefine(duty.getBoolean("fuserdefine"));
				}
			}
		}
		return viewMap;
	}

	/**
	 * Reads every view schema row with no filter; when numbers repeat, the later row replaces the
	 * earlier in the map.
	 */
	public static Map<String, OrgDuty> getAllViewSchema() {
		String selectFields = "id,number,name,treetype,isdefault,enable";
		DynamicObjectCollection viewCol = QueryServiceHelper.query("bos_org_viewschema", selectFields, null);
		if (Utils.isListEmpty(viewCol)) {
			return new HashMap<>(0);
		}
		Map<String, OrgDuty> viewMap = new HashMap<>(viewCol.size());
		for (DynamicObject duty : viewCol) {
			String number = duty.getString("number");
			OrgDuty orgDuty = new OrgDuty();
			orgDuty.setId(duty.getLong("id"));
			orgDuty.setNumber(number);
			orgDuty.setTreeType(duty.getString("treetype"));
			orgDuty.setName(duty.getString("name"));
			orgDuty.setDefault(duty.getBoolean("isdefault"));
			orgDuty.setEnable(duty.getBoolean("enable"));
			viewMap.put(number, orgDuty);
		}
		return viewMap;
	}

	/**
	 * The duty's propertyName names the boolean field on bos_org that is set to isChecked; a blank
	 * name leaves the data untouched. The whole bos_org cache is cleared rather than one key.
	 */
	public static void updateOrgDuty(OrgEntity orgEntity, boolean isChecked) {
		if (orgEntity == null) {
			return;
		}
		String propertyName = orgEntity.getDuty().getPropertyName();
		if (StringUtils.isBlank(propertyName)) {
			return;
		}
		DynamicObject orgUnitObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
		DynamicObject[] orgUnitArr = BusinessDataServiceHelper.load(new Object[]{orgEntity.getId()}, orgUnitObj.getDataEntityType());
		if (orgUnitArr == null || orgUnitArr.length == 0) {
			return;
		}
		for (DynamicObject orgUnit : orgUnitArr) {
			orgUnit.set(propertyName, isChecked);
		}
		SaveServiceHelper.save(orgUnitArr);
		CacheManager.removeCache("bos_org");
	}

	/**
	 * Builds one filter that ORs together a (view, org) pair per entity, so a single delete
	 * removes all listed structure rows.
	 */
	public static void deleteOrgStructure(List<OrgEntity> orgEntityList) {
		if (Utils.isListEmpty(orgEntityList)) {
			return;
		}
		QFilter filter = null;
		for (OrgEntity orgEntity : orgEntityList) {
			OrgDuty orgDuty = orgEntity.getDuty();
			QFilter viewFilter = new QFilter("view", "=", orgDuty.getId());
			QFilter orgFilter = new QFilter("org", "=", orgEntity.getId());
			viewFilter.and(orgFilter);
			if (filter == null) {
				filter = viewFilter;
			} else {
				filter = filter.or(viewFilter);
			}
		}
		QFilter[] filters = new QFilter[]{filter};
		DeleteServiceHelper.delete("bos_org_structure", filters);
		CacheManager.removeCache("bos_org_structure");
	}

	public static void saveHistory(long orgId) {
		saveHistory(Collections.singletonList(orgId));
	}

	public static void saveHistory(List<Long> orgIds) {
		saveHistory(null, orgIds);
	}

	/**
	 * Saves org history first, then structure history for all views when orgViewNumber is blank or
	 * for that one view otherwise, and finally clears the three org caches.
	 */
	public static void saveHistory(String orgViewNumber, List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		OrgHistoryUtils.saveOrgHistory(orgIds);
		if (StringUtils.isBlank(orgViewNumber)) {
			OrgHistoryUtils.saveOrgStructureHistory(orgIds);
		} else {
			OrgHistoryUtils.saveOrgStructureHistory(orgViewNumber, orgIds);
		}
		removeOrgCache();
	}

	public static void saveOrgStructureHistory(String orgViewNumber, List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		OrgHistoryUtils.saveOrgStructureHistory(orgViewNumber, orgIds);
		removeOrgCache();
	}

	public static void saveOrgStructureDeleteHistory(String orgViewNumber, List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		OrgHistoryUtils.saveOrgStructureDeleteHistory(orgViewNumber, orgIds);
		removeOrgCache();
	}

	/**
	 * Shared by the history methods so that bos_org, bos_adminorg and bos_org_structure are always
	 * cleared together.
	 */
	private static void removeOrgCache() {
		CacheManager.removeCache("bos_org");
		CacheManager.removeCache("bos_adminorg");
		CacheManager.removeCache("bos_org_structure");
	}

}
