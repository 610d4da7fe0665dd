/*
 * Adds a list of users to license groups as a Runnable task. The groups are either passed in or
 * derived from a map of business-application ID to business-object numbers, checked against cached
 * lic_licensegroupctrl rows and app and form metadata. When legal_person_assign is on, users are
 * added under the single legal-entity organisation that the request user administers. If there is
 * not exactly one such organisation, a failure log entry is written for each user and group
 * instead.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 二开多开添加license 使用 
 * 使用时会自动计算用户应在的分组，并将用户添加到这些分组中。
 */
public class AddUserLicGroupThread implements Runnable {
	
	private final static Log logger = LogFactory.getLog(AddUserLicGroupThread.class);
	
	/**
	 * 金蝶 ISV
	 */
	private static final String ISV_KINGDEE = "kingdee";
	
	private List<Long> userIds = null;
	
	/**
	 * 业务应用和业务对象信息关系 业务应用ID_业务对象number
	 */
	private Map<String, List<String>> bizAppAndObjInfo = null;
	
	/**
	 * Either supplied or filled by computeGroupIds on the first run; a later run reuses the stored
	 * result.
	 */
	private Long[] groupIds = null;
	
	/**
	 * @param bizAppAndObjInfo 业务应用和业务对象信息关系 业务应用ID_业务对象number
	 */
	public AddUserLicGroupThread(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo) {
		super();
		this.userIds = userIds;
		this.bizAppAndObjInfo = bizAppAndObjInfo;
	}
	
	public AddUserLicGroupThread(List<Long> userIds, Long[] groupIds) {
		super();
		this.userIds = userIds;
		this.groupIds = groupIds;
	}

	@Override
	public void run() {
		if(userIds == null || userIds.isEmpty()){
			return;
		}
		
		if(groupIds == null || groupIds.length == 0){
			//计算分组ID
			groupIds = computeGroupIds();
		}
		
		if(groupIds == null || groupIds.length == 0){
			return;
		}
		boolean enableLegalPersonAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
		if (enableLegalPersonAssign) {
			String userId = RequestContext.get().getUserId();
			// The request user ID must parse as a long; it is both the administrator whose
			// organisations are checked and the operator recorded in log entries.
			List<Long> adminChargeOrg = PermissionServiceHelper.getAdminChargeOrgs(Long.valueOf(userId));
			List<Map<String, Object>> corporateOrg = OrgUnitServiceHelper.getCorporateOrg(false);
			//筛选当前用户管辖的法人组织，仅有一个时按该法人组织添加分组
			List<Long> ids = new ArrayList<>(corporateOrg.size());
			for (Map<String, Object> map : corporateOrg) {
				Long id = (Long)map.get("id");
				if(adminChargeOrg.contains(id)){
					ids.add(id);
				}
			}
			// Zero or several matches both take the logging branch; e.g. an admin over two legal
			// entities gets one log per user per group and no assignment.
			if (ids.size() == 1) {
				for (Long groupId : groupIds) {
					LicenseServiceHelper.addUserListByGroupId(groupId, userIds,ids.get(0));
				}
			}else {
				List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(userIds.size());
				Date now = TimeServiceHelper.now();
				for (Long user : userIds) {
					for (Long groupId : groupIds) {
						LicenseAssignLog licenseAssignLog = new LicenseAssignLog(now, Long.valueOf(userId), user, ResManager.loadKDString("系统无法确定法人组织", "AddUserLicGroupThread_0", "bos-mservice-license", new Object[0]), groupId, false);
						licenseAssignLogs.add(licenseAssignLog);
					}
				}
				ILicenseService service = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
				service.addAssignLogs(licenseAssignLogs);
			}
		}else {
			// Without legal-entity assignment, each group receives the whole user list in one
			// call.
			for (Long groupId : groupIds) {
				LicenseServiceHelper.addUserListByGroupId(groupId,userIds);
			}
		}
		
	}
	
	/**
	 * 计算获取用户对应的多开分组
	 */
	private Long[] computeGroupIds(){
		
		// An empty result makes run return without touching any group.
		if(bizAppAndObjInfo == null || bizAppAndObjInfo.isEmpty()){
			return new Long[] {};
		}
		
		Map<Object, DynamicObject> licCtrl = BusinessDataServiceHelper.loadFromCache("lic_licensegroupctrl","group,bizapp,bizobject",null);
		if(licCtrl == null || licCtrl.isEmpty()){
			logger.info("许可分组和权限树的应用分组和业务对象信息查询有误，请检查数据。");
			return new Long[]{};
		}
		
		//规则：1、应用分组管控管控优先级大于系统分组优先
		Map<String, Set<Long>> licCtrlMap = new HashMap<String, Set<Long>>(licCtrl.size());
		Map<String, Long> appGroupMap = new HashMap<String, Long>(16);
		for(DynamicObject ctrl : licCtrl.values()){
			// Keys use the caller's appId_objectNumber form so pairs can be looked up directly;
			// rows without a group are ignored.
			String key = ctrl.getString("bizapp_id") + "_" + ctrl.getString("bizobject_id");
			
			DynamicObject group = ctrl.getDynamicObject("group");
			if(group == null){
				continue;
			}
			Long groupId = (Long)group.getPkValue();
			licCtrlMap.computeIfAbsent(key, k -> new HashSet<Long>()).add(groupId);
			// Each application keeps only the group of its last iterated row, used below as its
			// package group.
			appGroupMap.put(ctrl.getString("bizapp_id"), (Long)group.getPkValue());
		}
		
		Set<Long> groupIdSet = new HashSet<Long>(16);
		//记录已处理的业务应用和业务对象数据
		Set<String> info = new HashSet<String>(16);
		
		for(Map.Entry<String, List<String>> entry : bizAppAndObjInfo.entrySet()){
			String bizAppId = entry.getKey();
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
			boolean isAllUserApp = appInfo.isAllUserApp();
			String isv = appInfo.getIsv();
			List<String> bizObjs = entry.getValue();
			for(String bizObj : bizObjs){
				String key = bizAppId + "_" + bizObj;
				//过滤业务应用与业务对象重复数据
				boolean add = info.add(key);
				// A repeated app-object pair is handled only once per call.
				if(!add){
					continue;
				}
				
				// A configured rule is used directly only when exactly one group matches the pair;
				// none or several fall through to the metadata checks.
				Set<Long> licCtrlGroupIds = licCtrlMap.get(key);
				//有配置多开规则
				if(licCtrlGroupIds != null && licCtrlGroupIds.size() == 1){
					groupIdSet.addAll(licCtrlGroupIds);
					continue;
				}
				
				try {
					boolean isCustomForm = FormMetadataCache.getFormConfig(bizObj).isCustomForm();
					Long groupID = appGroupMap.get(bizAppId);
					// With an app group, a Kingdee ISV and a custom form, a fixed all-user or
					// non-all-user group is added along with the app group. With an app group and
					// a non-custom form, nothing is added. With no app group, or a non-Kingdee
					// custom form, the fixed fallback group is added.
					if(groupID != null && ("kingdee".equals(isv) || !isCustomForm)){
						//系统里面有2开业务对象 分组，,下面代码已经处理了。不需要再添加一次了 或者存在定制的情况下，从groupIds 里面查询确认
						if (ISV_KINGDEE.equals(isv) && isCustomForm && isAllUserApp){
							groupIdSet.add(39l);
							//套餐分组
							groupIdSet.add(groupID);
							continue;
						}
						
						if (ISV_KINGDEE.equals(isv) && isCustomForm && !isAllUserApp){
							groupIdSet.add(40l);
							//套餐分组
							groupIdSet.add(groupID);
							continue;
						}
					}else{
						//无应用分组或非金蝶定制表单，使用固定分组
						groupIdSet.add(13l);
					}
				} catch (Exception e) {
					// A failing form lookup skips only that object; the others are still
					// processed.
					logger.error(bizObj + "业务对象分配二开许可异常", e);
				}
			}
		}
		
		// The set removes duplicates, so each group ID appears once, in no fixed order.
		return groupIdSet.toArray(new Long[]{});
	}

}
