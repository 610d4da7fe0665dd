package kd.bos.org.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * This class adds organizations, root organizations and their structures, syncs "01" organizations
 * to the cloud hub and sets up the related permissions.
 */
public class OrgService implements IOrgService {
    /**
     * 新增一个组织，并返回组织id
     */
    public void add(OrgParam orgParam) {

        log.info("开始新增组织");

        if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
            return;
        }

        Map<String,Object> contextMap = new HashMap<String, Object>();
        if (!OrgParamValidator.isAddParamValid(orgParam, contextMap)) {
            return;
        }

        try (TXHandle h = TX.required()) {
            try {

                TreeMap<String,OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
                int count = multiViewMap.size();
                List<DynamicObject> parentObjList = new ArrayList<DynamicObject>(count);
                List<DynamicObject> strucObjList = new ArrayList<DynamicObject>(count);

                DynamicObject orgObj = (DynamicObject) contextMap.get("org");
                TreeMap<String, DynamicObject> parentObjMap = (TreeMap<String, DynamicObject>) contextMap.get("parent");
                long orgUnitParentId = 0L;
                long adminOrgParentId = 0L;

                DynamicObject parentObj = null;
                boolean isAddAdminOrg = false;
                boolean isAddOrgUnit = false;
                Map<Long,List<Long>> viewOrgMap = new HashMap<Long, List<Long>>(16);
                for (Map.Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
                    String duty = viewEntry.getKey();
                    OrgDutyView orgDutyView = viewEntry.getValue();

                    if (parentObjMap != null) {
                        parentObj = parentObjMap.get(duty);
                    }

                    if (parentObj == null) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00014", new Object[] {orgDutyView.getDuty().getName()}));
                        break;
                    }

                    DynamicObject pObj = parentObj.getDynamicObject("org");
                    long parentId = pObj.getLong("id");
                    // TreeMap iterates duties in key order, so an earlier duty such as "10" may
                    // set the org-unit parent, and a later "15" still overrides it. For keys
                    // "01","10","15", the admin parent comes from "01" and the org-unit parent
                    // ends up from "15".
                    if ("01".equals(duty)) {
                        isAddAdminOrg = true;
                        adminOrgParentId = parentId;
                    } else {
                        isAddOrgUnit = true;
                        if ("15".equals(duty)) {
                            orgUnitParentId = parentId;
                        } else if (orgUnitParentId == 0L){
                            // 没有15视图的上级时，以其它职能中的一个上级为组织单元的上级
                            orgUnitParentId = parentId;
                        }
                    }

                    // 设置组织属性
                    String viewFieldName = getBizOrgPropertyName(orgDutyView.getDuty().getTreeType());
                    if (StringUtils.isNotBlank(viewFieldName)) {
                        orgObj.set(viewFieldName, Boolean.TRUE);
                    }
                    parentObjList.add(parentObj);

                    // 设置组织结构父
                    DynamicObject viewObj = parentObj.getDynamicObject("view");

                    DynamicObject orgStructureObj = genInsertOrgStructure(orgParam, viewObj, orgObj, parentObj, orgDutyView);

                    // 同步组织到集成中心
                    String yzjOrgId = orgParam.getYzjOrgId();
                    // Only the first "01" duty reaches the cloud hub, because addToCloudHub
                    // returns true at once for other duties. Once it stores an id on orgParam, the
                    // blank check skips any later iteration.
                    if (!orgParam.isHandleFrozenOrg()
                            && StringUtils.isBlank(yzjOrgId)) {
                        if (!addToCloudHub(orgParam, duty, orgStructureObj.getString("fullname"), orgStructureObj.getString("sortcode"))) {
                            // The cloud hub sync failed after earlier iterations may already have
                            // set fields. The whole transaction is rolled back and orgParam keeps
                            // the failure message set by addToCloudHub.
                            h.markRollback();
                            return;
                        }
                        yzjOrgId = orgParam.getYzjOrgId();
                    }
                    if (StringUtils.isNotBlank(yzjOrgId)) {
                        // 设置云之家组织id
                        orgObj.set("fyzjorgid", yzjOrgId);
                        orgObj.set("fyzjimorted", Boolean.TRUE);
                        orgStructureObj.set("yzjorgid", yzjOrgId);
                    }

                    strucObjList.add(orgStructureObj);

                    long viewId = viewObj.getLong("id");
                    // Views are grouped so the strategy update runs once for each view id. The
                    // same organization id is added once for each duty in that view.
                    List<Long> bdctrlOrgIds = viewOrgMap.get(viewId);
                    if (bdctrlOrgIds == null) {
                        bdctrlOrgIds = new ArrayList<Long>(1);
                        viewOrgMap.put(viewId, bdctrlOrgIds);
                    }
                    bdctrlOrgIds.add(orgParam.getId());
                }

                // A duty without a parent breaks out of the loop before anything is saved. Nothing
                // has been written to the database at this point.
                if (!orgParam.isSuccess()) {
                    return;
                }

                if (strucObjList.isEmpty()) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00117"));
                    return;
                }

                // 保存数据
                SaveServiceHelper.save(new DynamicObject[] {orgObj});
                SaveServiceHelper.save(parentObjList.toArray(new DynamicObject[parentObjList.size()]));
                SaveServiceHelper.save(strucObjList.toArray(new DynamicObject[strucObjList.size()]));

                // 新增了组织单元时，补充缺少的15和16视图职能
                if (isAddOrgUnit && (Boolean)contextMap.get("addnew")) {
                    TreeMap<String,OrgDutyView> addMultiViewMap = new TreeMap<String, OrgDutyView>();
                    // 只检查15和16视图
                    if (!multiViewMap.containsKey("15")) {
                        OrgDutyView orgDutyView = new OrgDutyView();
                        orgDutyView.setParentId(orgUnitParentId);
                        addMultiViewMap.put("15", orgDutyView);
                        // Key 15 is dropped from the strategy map, so the strategy update below
                        // does not handle it for this added duty.
                        viewOrgMap.remove(15L);
                    }
                    if (!multiViewMap.containsKey("16")) {
                        OrgDutyView orgDutyView = new OrgDutyView();
                        long viewParentId = getParentIdBySelfOrOrgUnitView(orgUnitParentId, 16L);
                        orgDutyView.setParentId(viewParentId);
                        addMultiViewMap.put("16", orgDutyView);
                        viewOrgMap.remove(16L);
                    }

                    if (!addMultiViewMap.isEmpty()) {
                        OrgParam dutyParam = new OrgParam();
                        dutyParam.setId(orgParam.getId());
                        dutyParam.setControlUnit(orgParam.isControlUnit());
                        dutyParam.setMultiViewMap(addMultiViewMap);
                        List<OrgParam> dutyList = new ArrayList<OrgParam>(1);
                        dutyList.add(dutyParam);
                        addDuty(dutyList);
                        // A failed supplementary duty rolls back the whole add, including the
                        // organization already saved above.
                        if (!dutyParam.isSuccess()) {
                            OrgMsgManager.generateFailMsg(orgParam, dutyParam.getMsg());
                            h.markRollback();
                            return;
                        }
                    }
                }

                if (orgParam.isSuccess()) {
                    long orgId = orgParam.getId();
                    List<Long> orgIds = Collections.singletonList(orgParam.getId());

                    // Handling a frozen organization skips the cloud hub sync, permission grants
                    // and strategy update. Success, history and cache clearing still happen.
                    if (!orgParam.isHandleFrozenOrg()) {
                        // 设置管控组织权限
                        if (isAddAdminOrg) {
                            updateOrgPermission(adminOrgParentId, orgId, "01", true);
                        }

                        // 新增了15视图时，更新组织权限
                        if (isAddOrgUnit && multiViewMap.containsKey("15")) {
                            updateOrgPermission(orgUnitParentId, orgId, "15", true);
                        }

                        // 更新组织附加过滤策略
                        addOrgToBaseDataControlStrategy(viewOrgMap);
                    }

                    // 返回组织id
                    OrgMsgManager.generateSuccessMsg(orgParam, orgId);
                    OrgManagerUtils.saveHistory(orgIds);

                    // Permission caches are cleared so the new grants and organization are seen
                    // right away.
                    PermissionServiceHelper.clearAllCache();
                } else {
                    h.markRollback();
                }
            } catch (Exception e) {
                OrgMsgManager.generateExceptionMsg(e, orgParam);
                h.markRollback();
            }
        }

        log.info("结束新增组织：" + orgParam.getId());
    }
    
    /**
     * 更新组织附加过滤策略
     * @param viewOrgMap 组织关联的组织结构视图和组织信息
     */
    private void addOrgToBaseDataControlStrategy(Map<Long,List<Long>> viewOrgMap) {
        // Each view id is passed with its organization ids to the base data control strategy.
        OrgBizService bizService = new OrgBizService();
        for (Map.Entry<Long,List<Long>> entry : viewOrgMap.entrySet()) {
            bizService.addOrgToBaseDataControlStrategy(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 更新组织权限
     * @param parentId 需要分配拥有这个组织权限的上级组织
     * @param orgId 组织id
     * @param orgViewType 分配拥有组织权限的组织视图
     * @param isAdd 是否增加权限
     * @return 权限服务的更新结果
     */
    public boolean updateOrgPermission(long parentId, long orgId, String orgViewType, boolean isAdd) {
        PermissionService permService = ServiceFactory.getService(PermissionService.class);
        List<Long> orgIds = new ArrayList<Long>(1);
        orgIds.add(orgId);
        // Only this one organization is granted to, or removed from, the parent for the given
        // view.
        return permService.updateAdminChargeOrgs(parentId, orgIds, orgViewType, isAdd);
    }

    /**
     * 同步组织到集成中心(云之家)
     * @param orgParam 组织信息
     * @param duty 职能
     * @param fullname 组织长名称
     * @param sortCode 排序码
     * @return 是否同步成功
     */
    private boolean addToCloudHub(OrgParam orgParam, String duty, String fullname, String sortCode) {
        // 只同步01职能的组织
        if (!"01".equals(duty)) {
            return true;
        }

        IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
        List<YzjOrgParam> yzjOrgList = new ArrayList<YzjOrgParam>();
        YzjOrgParam yzjOrg = new YzjOrgParam();
        yzjOrg.setFullname(fullname);
        yzjOrg.setSortCode(sortCode);
        yzjOrgList.add(yzjOrg);
        // An existing cloud hub organization with the same fullname is reused, so it is not
        // created twice.
        List<Map<String, Object>> yzjDataList = yzjService.getByFullname(1, yzjOrgList);
        if (Utils.isListNotEmpty(yzjDataList)) {
            Map<String, Object> dataMap = yzjDataList.get(0);
            String yzjOrgId = String.valueOf(dataMap.get("id"));
            orgParam.setYzjOrgId(yzjOrgId);
            return true;
        }
        yzjService.add(yzjOrgList);
        // The add call reports its result on the YzjOrgParam object, so success and the new id are
        // read from yzjOrg.
        if (yzjOrg.isSuccess()) {
            String yzjOrgId = yzjOrg.getYzjOrgId();
            orgParam.setYzjOrgId(yzjOrgId);
            return true;
        }

        orgParam.setSuccess(false);
        String msg = OrgMessage.getMessage("M00123", new Object[] {yzjOrg.getMsg()});
        orgParam.setMsg(msg);
        return false;
    }

    /**
     * 批量根据长名称新增组织
     */
    public void addByFullname(List<OrgParam> paramList) {
        log.info("开始根据长名称批量新增组织");

        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        List<String> parentFullnameList = new ArrayList<String>(paramList.size());
        Map<Integer, List<OrgParam>> levelMap = new TreeMap<Integer, List<OrgParam>>();
        if (!isAddByFullnameParamValid(paramList, parentFullnameList, levelMap)) {
            return;
        }

        Map<String,Long> idMap = new HashMap<String, Long>();
        // Parent ids are looked up in one query for the whole batch before any organization is
        // added.
        getOrgFullnameIdMap(idMap, parentFullnameList, "01");

        // levelMap is a TreeMap keyed by depth, so shallower organizations are added first. A
        // child's parent may then exist by the time the child is reached.
        for (Map.Entry<Integer, List<OrgParam>> levelEntry : levelMap.entrySet()) {
            for (OrgParam orgParam : levelEntry.getValue()) {
                String fullname = orgParam.getFullname();
                // The parent fullname is everything before the last "_". "R_A_B" has parent "R_A".
                String parentFullname = StringUtils.substringBeforeLast(fullname, "_");
                Long parentId = idMap.get(parentFullname);
                if (parentId == null) {
                    // The parent was not in the up-front query, most likely because it was created
                    // earlier in this batch. It is queried again on its own.
                    getOrgFullnameIdMap(idMap, Collections.singletonList(parentFullname), "01");
                    parentId = idMap.get(parentFullname);
                }
                if (parentId == null) {
                    // 没有找到上级组织
                    if (fullname.indexOf("_") != -1) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00116", new Object[] {parentFullname}));
                        continue;
                    }
                    parentId = 0L;
                }
                orgParam.setParentId(parentId);
                add(orgParam);
            }
        }

        log.info("结束根据长名称批量新增组织：" + paramList.size());
    }

    /**
     * 批量新增组织时参数校验
     * @param paramList 组织参数
     * @param parentFullnameList 返回父组织长名称集合
     * @param levelMap 返回各级组织参数集合
     * @return 是否校验通过
     */
    public boolean isAddByFullnameParamValid(List<OrgParam> paramList, List<String> parentFullnameList, Map<Integer, List<OrgParam>> levelMap) {
        String rootFullname = OrgViewUtils.getRootOrgFullName();
        boolean isNoRootOrg = StringUtils.isBlank(rootFullname);
        boolean isSuccess = false;

        int count = paramList.size();
        List<String> fullnameList = new ArrayList<String>(count);
        List<String> numberList = new ArrayList<String>(count);
        for (OrgParam orgParam : paramList) {
            String fullname = orgParam.getFullname();

            if (StringUtils.isBlank(fullname)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00005"));
                continue;
            }

            // When a root exists, a name without "_" cannot be added. It gets M00021 if it equals
            // the root, and M00007 otherwise.
            if (!isNoRootOrg && fullname.indexOf("_") == -1) {
                if (rootFullname.equals(fullname)) {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(OrgMessage.getMessage("M00021"));
                } else {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(fullname + "：" + OrgMessage.getMessage("M00007"));
                }
                continue;
            }

            // Only the first occurrence of a duplicate fullname is kept. Later ones fail.
            if (fullnameList.contains(fullname)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00006"));
                continue;
            }
            fullnameList.add(fullname);

            String number = orgParam.getNumber();
            // Blank numbers are not checked for duplicates.
            if (StringUtils.isNotBlank(number)) {
                if (numberList.contains(number)) {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(BaseMessage.getMessage("M00006"));
                    continue;
                }
                numberList.add(number);
            }


            // The parent name is recorded before the name check, so an entry that fails below
            // still adds its parent to the lookup list.
            String parentFullname = StringUtils.substringBeforeLast(fullname, "_");
            if (!parentFullnameList.contains(parentFullname)) {
                parentFullnameList.add(parentFullname);
            }

            String orgName = StringUtils.substringAfterLast(fullname, "_");
            if (StringUtils.isBlank(orgName)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(fullname + "：" + OrgMessage.getMessage("M00007"));
                continue;
            }
            orgParam.setName(orgName);

            // 默认职能为01
            orgParam.setDuty("01");

            // When no root exists yet, the root name is taken from the part before the first "_"
            // of the first entry that gets this far.
            if (StringUtils.isBlank(rootFullname)) {
                rootFullname = StringUtils.substringBefore(fullname, "_");
            }
            String orgNewPath = StringUtils.substringAfter(fullname, rootFullname + "_");
            // The level is countInnerStr of the path below the root, plus 2. With root "R" and
            // fullname "R_A_B", orgNewPath is "A_B".
            int level = Utils.countInnerStr(orgNewPath, "_") + 2;
            List<OrgParam> levelList = levelMap.get(level);
            if (levelList == null) {
                levelList = new ArrayList<OrgParam>();
                levelMap.put(level, levelList);
            }
            levelList.add(orgParam);
            orgParam.setSuccess(true);
            isSuccess = true;
        }

        if (isSuccess && isNoRootOrg) {
            // 新增根
            OrgParam rootOrgParam = new OrgParam();
            rootOrgParam.setName(rootFullname);
            addRoot(rootOrgParam);
            // If the new root cannot be created, every entry that had passed is marked failed with
            // the root's message. The method then reports failure.
            if (!rootOrgParam.isSuccess()) {
                for (OrgParam orgParam : paramList) {
                    if (orgParam.isSuccess()) {
                        orgParam.setSuccess(false);
                        orgParam.setMsg(rootOrgParam.getMsg());
                    }
                }
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * 根据组织长名称和组织视图类型获取组织id
     * @param idMap 组织长名称与组织id的映射，查询结果放入其中
     * @param parentFullnameList 组织长名称集合
     * @param orgViewType 组织视图类型
     * @return 返回结果集合
     */
    public Map<String,Long> getOrgFullnameIdMap(Map<String,Long> idMap, List<String> parentFullnameList, String orgViewType) {

        // An empty list skips the query. The same idMap instance is filled in place and returned.
        if (Utils.isListEmpty(parentFullnameList)) {
            return idMap;
        }

        String selectFields = "id,org,fullname";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        QFilter fullnameFilter = new QFilter("fullname", "in", parentFullnameList);
        QFilter[] filters = new QFilter[] {viewFilter, fullnameFilter};

        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        if (Utils.isListEmpty(orgCol)) {
            return idMap;
        }

        for (DynamicObject orgObj : orgCol) {
            // If a fullname appears in several rows, the last row read wins.
            idMap.put(orgObj.getString("fullname"), orgObj.getLong("org"));
        }

        return idMap;
    }

    /**
     * 生成并新增根组织
     * @param orgParam 组织参数
     */
    public void addRoot(OrgParam orgParam) {
        if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
            return;
        }

        long rootOrgId = getRootOrgId();
        // With an existing root, an id of 0 or the root's own id updates the root. Any other id is
        // rejected.
        if (isHasRoot(rootOrgId)) {
            // 已经存在根时，校验传入的组织是否为根
            long orgId = orgParam.getId();
            if (orgId != 0L && rootOrgId != orgId) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00021"));
            } else {
                // 根据传入的组织参数更新根组织
                orgParam.setId(rootOrgId);

                TreeMap<String,OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
                // Without any duties given, the root update defaults to duty "15".
                if (multiViewMap == null || multiViewMap.isEmpty()) {
                    multiViewMap = new TreeMap<String, OrgDutyView>();
                    multiViewMap.put("15", new OrgDutyView());
                    orgParam.setMultiViewMap(multiViewMap);
                }
                List<OrgParam> paramList = new ArrayList<OrgParam>(1);
                paramList.add(orgParam);
                addOrUpdate(paramList);
            }
        } else {
            if (StringUtils.isBlank(orgParam.getName())) {
                orgParam.setSuccess(false);
                orgParam.setMsg(BaseMessage.getMessage("M00004"));
                return;
            }
            orgParam.setFullname(orgParam.getName());
            // The root structure is saved only after the root organization has been saved.
            if (saveRootOrg(orgParam)) {
                saveRootOrgStructure(orgParam);
            }
        }
    }

    /**
     * 校验通过后，保存根组织
     * @param orgParam 组织信息
     * @return 是否保存成功
     */
    private boolean saveRootOrg(OrgParam orgParam) {

        // 同步组织到集成中心(云之家)
        String yzjOrgId = orgParam.getYzjOrgId();
        // The cloud hub sync runs before anything is saved, so a failed sync leaves no root
        // organization behind.
        if (StringUtils.isBlank(yzjOrgId)) {
            if (!addToCloudHub(orgParam, "01", "\\\\", "0")) {
                return false;
            }
            yzjOrgId = orgParam.getYzjOrgId();
        }

        // The root always gets id 100000, and the same value is used as masterid and as the
        // default number.
        orgParam.setId(100000L);

        DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");

        Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
        if (orgPropertyMap == null) {
            orgPropertyMap = new HashMap<String, Object>();
        }
        OrgManagerUtils.genOrgUnit(orgObj, orgPropertyMap);

        orgObj.set("id", 100000L);
        orgObj.set("masterid", 100000L);
        orgObj.set("name", orgParam.getName());
        // 设置云之家组织id
        orgObj.set("fyzjorgid", yzjOrgId);
        // The imported flag is true only when a cloud hub id exists.
        orgObj.set("fyzjimorted", StringUtils.isNotBlank(yzjOrgId));

        String number = orgParam.getNumber();
        if (StringUtils.isBlank(number)) {
            number = Long.toString(100000L);
            orgParam.setNumber(number);
        }
        orgObj.set("number", number);

        long orgPatternId = orgParam.getOrgPatternId();
        // Zero or a negative pattern id falls back to pattern 1.
        if (orgPatternId <= 0) {
            orgPatternId = 1L;
        }
        orgObj.set("orgpattern", orgPatternId);
        orgObj.set("isbizorg", Boolean.TRUE);

        // 设置组织属性
        DynamicObjectCollection orgBizCol = getOrgDutyList();
        // The root is marked with every duty property that is defined, so it takes part in all
        // duties.
        if (Utils.isListNotEmpty(orgBizCol)) {
            for (DynamicObject orgBizObj : orgBizCol) {
                String property = orgBizObj.getString("property");
                if (StringUtils.isBlank(property)) {
                    continue;
                }
                orgObj.set(property, Boolean.TRUE);
            }
        }

        SaveServiceHelper.save(new DynamicObject[] {orgObj});

        return true;
    }

    /**
     * 校验通过后，保存根组织结构
     * @param orgParam 组织信息
     */
    private void saveRootOrgStructure(OrgParam orgParam) {
        QFilter defaultFilter = new QFilter("enable", "=", true);
        QFilter[] filters = new QFilter[] {defaultFilter};

        DynamicObjectCollection orgViewCol = QueryServiceHelper.query("bos_org_viewschema", "id", filters);
        // With no enabled view schema, no structure row is saved and no message is set.
        if (Utils.isListEmpty(orgViewCol)) {
            return;
        }

        int index = 0;
        DynamicObject[] orgArr = new DynamicObject[orgViewCol.size()];
        // The root gets one structure row for each enabled view schema.
        for (DynamicObject orgView : orgViewCol) {
            orgArr[index++] = genRootStructure(orgParam.getId(), orgView.getLong("id"), orgParam.getNumber(), orgParam.getName(), orgParam.getYzjOrgId());
        }
        SaveServiceHelper.save(orgArr);
    }

    private static final Log log = LogFactory.getLog(kd.bos.org.service.OrgService.class);
}
