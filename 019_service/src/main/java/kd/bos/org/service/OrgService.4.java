package kd.bos.org.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p>
 * 组织服务实现。
 * <p>
 * 
 * @see kd.bos.org.api.IOrgService
 */
public class OrgService implements IOrgService {

    private static final Log log = LogFactory.getLog(OrgService.class);

    @Deprecated
    @Override
    public void addOrgUnitStructure(OrgParam orgParam) {
        log.info("开始增加业务单元视图");
    }

    /**
     * Builds a new structure node. id and masterid get the same newly generated id, and the node
     * is valid from Utils.getDate(0) to Utils.getEndDate().
     */
    private DynamicObject genInsertOrgStructure(OrgParam orgParam, DynamicObject viewObj, DynamicObject orgObj,
            DynamicObject parentObj, OrgDutyView orgDutyView) {
        DynamicObject orgStructureObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        String treeType = viewObj.getString("treetype");
        genOrgStructure(orgStructureObj, orgParam, treeType, orgObj, parentObj, orgDutyView, true);

        long id = ORM.create().genLongId("bos_org_structure");
        orgStructureObj.set("id", id);
        orgStructureObj.set("masterid", id);

        orgStructureObj.set("org", orgObj);
        orgStructureObj.set("view", viewObj);

        OrgManagerUtils.genCommonField(orgStructureObj);

        orgStructureObj.set("startdate", Utils.getDate(0));
        orgStructureObj.set("enddate", Utils.getEndDate());

        // 新增的组织直接进入冻结状态
        if (orgParam.isHandleFrozenOrg() && "01".equals(treeType)) {
            orgStructureObj.set("isfreeze", Boolean.TRUE);
            // Seal-up time equals the create time, so with isHandleFrozenOrg set, a new node in
            // tree "01" is frozen from the moment it is created.
            orgStructureObj.set("sealuptime", orgStructureObj.get("createtime"));
        }
        return orgStructureObj;
    }

    private void genUpdateOrgStructure(DynamicObject orgStructrueObj, OrgParam orgParam, String duty,
            DynamicObject orgObj, DynamicObject parentObj, OrgDutyView orgDutyView) {
        genOrgStructure(orgStructrueObj, orgParam, orgDutyView.getDuty().getTreeType(), orgObj, parentObj, orgDutyView,
                false);
        OrgManagerUtils.genCommonField(orgStructrueObj, false);
    }

    private void genOrgStructure(DynamicObject orgStructureObj, OrgParam orgParam, String treetype, DynamicObject orgObj,
            DynamicObject parentStrucObj, OrgDutyView orgDutyView, boolean isAddnew) {
        // 自定义属性
        genOrgStructureCustomPro(orgStructureObj, orgDutyView);

        // 根节点
        if (parentStrucObj == null) {
            orgStructureObj.set("parent", "0");
            orgStructureObj.set("isctrlunit", Boolean.TRUE);
            orgStructureObj.set("yzjparentorgid", "");

            // For a root, longnumber is the organization's own number and the level is 1. A child
            // appends to its parent: with parent longnumber "A!B" and number "C", the result is
            // "A!B!C"; fullname is joined with "_"; the level is the parent's level plus 1.
            orgStructureObj.set("longnumber", orgObj.getString("number"));
            orgStructureObj.set("fullname", orgObj.getString("name"));
            int level = 1;
            orgStructureObj.set("level", level);
            orgStructureObj.set("sortcode", OrgViewUtils.getOrgSortCode(level, 1));
        } else {
            // 要父节点可包含下级，将父节点设为非叶子节点
            parentStrucObj.set("isleaf", Boolean.FALSE);
            parentStrucObj.set("isstatsum", Boolean.TRUE);
            parentStrucObj.set("isbizunit", Boolean.FALSE);

            // 上级
            orgStructureObj.set("parent", parentStrucObj.get("org"));
            orgStructureObj.set("yzjparentorgid", parentStrucObj.get("yzjorgid"));
            orgStructureObj.set("longnumber", parentStrucObj.getString("longnumber") + "!"
                + orgObj.getString("number"));
            orgStructureObj.set("fullname", parentStrucObj.getString("fullname") + "_"
                + orgObj.getString("name"));
            int level = parentStrucObj.getInt("level") + 1;
            orgStructureObj.set("level", level);
            if (isAddnew) { // 新增下级
                // 基础数据控制策略视图
                if ("16".equals(treetype)) {
                    // 父节点是根时直接设为控制单元
                    DynamicObject ppObj = parentStrucObj.getDynamicObject("parent");
                    if (ppObj == null) {
                        parentStrucObj.set("isctrlunit", Boolean.TRUE);
                    } else {
                        // 父节点的上级是控制单元时，父节点也设为控制单元
                        DynamicObject viewObj = parentStrucObj.getDynamicObject("view");
                        if (viewObj != null) {
                            QFilter cuFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
                            QFilter viewFilter = new QFilter("view", "=", viewObj.getPkValue());
                            QFilter orgFilter = new QFilter("org", "=", ppObj.getPkValue());
                            QFilter[] filters = new QFilter[] {cuFilter, viewFilter, orgFilter};
                            if (QueryServiceHelper.exists("bos_org_structure", filters)) {
                                parentStrucObj.set("isctrlunit", Boolean.TRUE);
                            }
                        }
                    }
                } else {
                    parentStrucObj.set("isctrlunit", Boolean.TRUE);
                }

                orgStructureObj.set("isleaf", Boolean.TRUE);
                orgStructureObj.set("isbizunit", Boolean.TRUE);
                orgStructureObj.set("sortcode", OrgViewUtils.getNewOrgSortCode(level));
                // 基础数据控制策略视图中，非控制单元的组织不设为控制单元
                if (!orgParam.isControlUnit() && "16".equals(treetype)) {
                    orgStructureObj.set("isctrlunit", Boolean.FALSE);
                } else {
                    orgStructureObj.set("isctrlunit", Boolean.TRUE);
                }
                orgStructureObj.set("isstatsum", Boolean.FALSE);

            } else if (orgParam.isControlUnit()) {
                orgStructureObj.set("isctrlunit", Boolean.TRUE);
            }
        }
    }

    private void genOrgStructureCustomPro(DynamicObject orgStructrueObj, OrgDutyView orgDutyView) {
        Map<String, Object> propertyMap = orgDutyView.getPropertyMap();
        if (propertyMap != null && !propertyMap.isEmpty()) {
            Set<String> propertiesNameSet = new HashSet<>(propertyMap.size());
            for (String propertyKey : propertyMap.keySet()) {
                // Identity keys are skipped so that a custom property map cannot overwrite id,
                // masterid, number, name or customOrgId.
                if ("id".equals(propertyKey) || "masterid".equals(propertyKey) || "number".equals(propertyKey)
                        || "name".equals(propertyKey) || "customOrgId".equals(propertyKey)) {
                    continue;
                }
                propertiesNameSet.add(propertyKey);
            }
            if (!propertiesNameSet.isEmpty()) {
                DataEntityPropertyCollection strucProperties = orgStructrueObj.getDataEntityType().getProperties();
                // Only keys that match a property of the structure entity are copied. Any other
                // keys are ignored.
                for (IDataEntityProperty strucPro : strucProperties) {
                    String propertyKey = strucPro.getName();
                    if (propertiesNameSet.contains(propertyKey)) {
                        orgStructrueObj.set(propertyKey, propertyMap.get(propertyKey));
                    }
                }
            }
        }
    }

    @Override
    public void addDuty(List<OrgParam> paramList) {
        log.info("开始批量增加组织职能");
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }
        // All ids are collected before any transaction starts so that moveDownSubOrg sees the
        // whole batch, including organizations not yet processed.
        int count = paramList.size();
        List<Long> allOrgIds = new ArrayList<Long>(count);
        for (OrgParam orgParam : paramList) {
            allOrgIds.add(orgParam.getId());
        }
        Map<String, List<Long>> historyViewOrgMap = new HashMap<>(paramList.size());
        for (OrgParam orgParam : paramList) {
            // Each parameter runs in its own transaction, so one failure rolls back only that
            // organization's changes and the rest of the batch still commits. The history map is
            // filled only on success, so rolled-back items leave no history.
            try (TXHandle txHandle = TX.required()) {
                try {
                    addDuty(orgParam, allOrgIds);
                    if (orgParam.isSuccess()) {
                        addDutyHistoryParam(orgParam, historyViewOrgMap);
                    } else {
                        txHandle.markRollback();
                    }
                } catch (Exception ex) { // 防止异常
                    OrgMsgManager.generateExceptionMsg(ex, orgParam);
                    txHandle.markRollback();
                }
            }
        }
        // History is written once per duty after every per-item transaction has finished, outside
        // those transactions.
        saveAddDutyHistory(historyViewOrgMap);
        // The permission cache is cleared once for the whole batch rather than per organization.
        PermissionServiceHelper.clearAllCache();
        log.info("结束批量增加组织职能：" + paramList.size());
    }

    /**
     * Groups the successful organization ids by duty key, with one list per view.
     */
    private void addDutyHistoryParam(OrgParam orgParam, Map<String, List<Long>> historyViewOrgMap) {
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        for (Map.Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
            String duty = dutyEntry.getKey();
            List<Long> historyOrgIds = historyViewOrgMap.get(duty);
            if (historyOrgIds == null) {
                historyOrgIds = new ArrayList<Long>();
                historyViewOrgMap.put(duty, historyOrgIds);
            }
            historyOrgIds.add(orgParam.getId());
        }
    }

    private void saveAddDutyHistory(Map<String, List<Long>> historyViewOrgMap) {
        for (Map.Entry<String, List<Long>> entry : historyViewOrgMap.entrySet()) {
            OrgManagerUtils.saveOrgStructureHistory(entry.getKey(), entry.getValue());
        }
    }


    // 根据组织新增duty
    private void addDuty(OrgParam orgParam, List<Long> allOrgIds) {
        // 参数校验
        Map<String, Object> contextMap = new HashMap<>();
        if (!OrgParamValidator.isAddDutyParamValid(orgParam, contextMap)) {
            return;
        }

        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        @SuppressWarnings("unchecked")
        TreeMap<String, DynamicObject> parentObjMap = (TreeMap<String, DynamicObject>)contextMap.get("parent");
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        // View 15 and view 16 must be handled before the other duties. This call can also add a
        // derived "16" entry to multiViewMap, which is the same map later read by
        // addDutyHistoryParam, so history records that derived view too.
        addOrgUnitAndBdCtrlDuty(orgParam, orgObj, parentObjMap, allOrgIds);
        if (!orgParam.isSuccess()) {
            return;
        }
        for (Map.Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
            String duty = dutyEntry.getKey();
            // 15 and 16 were already added above; adding them again here would create duplicate
            // structures.
            if ("15".equals(duty) || "16".equals(duty)) {
                continue;
            }
            doAddDuty(orgParam, orgObj, parentObjMap, duty, dutyEntry.getValue(), allOrgIds);
        }
    }

    // 先处理业务单元视图和基础数据控制策略视图
    private void addOrgUnitAndBdCtrlDuty(OrgParam orgParam, DynamicObject orgObj,
            TreeMap<String, DynamicObject> parentObjMap, List<Long> allOrgIds) {
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        OrgDutyView orgUnitView = multiViewMap.get("15");
        OrgDutyView bdCtrlView = multiViewMap.get("16");
        if (orgUnitView != null) {
            doAddDuty(orgParam, orgObj, parentObjMap, "15", orgUnitView, allOrgIds);
            // 没同时要求增加基础数据控制策略视图时，根据业务单元视图的上级确定
            if (bdCtrlView == null) {
                bdCtrlView = getBdCtrlDutyByOrgUnit(orgParam, parentObjMap, orgUnitView);
                if (!orgParam.isSuccess()) {
                    // 报错信息第二次可能会被冲掉
                    return;
                }
            }
        }
        if (bdCtrlView != null) {
            doAddDuty(orgParam, orgObj, parentObjMap, "16", bdCtrlView, allOrgIds);
        }
    }

    private OrgDutyView getBdCtrlDutyByOrgUnit(OrgParam orgParam, TreeMap<String, DynamicObject> parentObjMap,
            OrgDutyView orgUnitView) {
        // 已存在时直接返回
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("16");
        QFilter orgFilter = new QFilter("org", "=", orgParam.getId());
        QFilter[] bdFilters = new QFilter[] {viewFilter, orgFilter};
        if (QueryServiceHelper.exists("bos_org_structure", bdFilters)) {
            return null;
        }

        // 查业务单元视图父的bdctrl节点，可能没有
        long orgUnitParentId = orgUnitView.getParentId();
        // A result of 0 means no parent was found. The derived view then keeps parent id 0, and
        // unless parentObjMap already holds a "16" entry, doAddDuty adds the organization as a
        // root of that view.
        long bdCtrlParentId = getParentIdBySelfOrOrgUnitView(orgUnitParentId, 16L);
        if (bdCtrlParentId != 0L) {
            QFilter parentFilter = new QFilter("org", "=", bdCtrlParentId);
            bdFilters = new QFilter[] {viewFilter, parentFilter};
            DynamicObject[] bdParentObjArr = BusinessDataServiceHelper.load("bos_org_structure",
                    OrgManagerUtils.getOrgStrucSelectFields(), bdFilters);
            if (bdParentObjArr == null || bdParentObjArr.length == 0) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00092", new Object[] {"16"}));
                return null;
            }
            // Only the first loaded structure is used as the parent.
            parentObjMap.put("16", bdParentObjArr[0]);
        }
        OrgDutyView bdCtrlView = new OrgDutyView();
        bdCtrlView.setParentId(bdCtrlParentId);
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        multiViewMap.put("16", bdCtrlView);
        return bdCtrlView;
    }

    private void doAddDuty(OrgParam orgParam, DynamicObject orgObj, TreeMap<String, DynamicObject> parentObjMap,
            String duty, OrgDutyView orgDutyView, List<Long> allOrgIds) {
        DynamicObject parentObj = null;
        if (parentObjMap != null) {
            parentObj = parentObjMap.get(duty);
        }
        // 无上级时作为该职能的根节点增加
        if (parentObj == null) {
            OrgParam rootDutyParam = new OrgParam();
            rootDutyParam.setId(orgParam.getId());
            rootDutyParam.setDuty(duty);
            addDutyRoot(rootDutyParam);
            orgParam.setSuccess(rootDutyParam.isSuccess());
            orgParam.setMsg(rootDutyParam.getMsg());
            return;
        }
        long parentId = orgDutyView.getParentId();
        DynamicObject viewObj = parentObj.getDynamicObject("view");
        String treeType = viewObj.getString("treetype");
        String viewFieldName = new OrgService().getBizOrgPropertyName(treeType);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(viewFieldName)) {
            orgObj.set(viewFieldName, Boolean.TRUE);
            orgObj.set("modifier", RequestContext.get().getUserId());
            orgObj.set("modifytime", new Date());
        }
        // Any view other than "01" marks the organization as a business organization.
        if (!"01".equals(treeType)) {
            orgObj.set("isbizorg", Boolean.TRUE);
            orgObj.set("modifier", RequestContext.get().getUserId());
            orgObj.set("modifytime", new Date());
        }
        // The parent is changed only when it is currently a leaf; a parent that already has
        // children keeps its flags.
        if (parentObj.getBoolean("isleaf")) {
            parentObj.set("isleaf", Boolean.FALSE);
            parentObj.set("isbizunit", Boolean.FALSE);
            parentObj.set("isstatsum", Boolean.TRUE);
            parentObj.set("modifier", RequestContext.get().getUserId());
            parentObj.set("modifytime", new Date());
        }
        if (!"16".equals(treeType)) {
            parentObj.set("isctrlunit", Boolean.TRUE);
        }
        DynamicObject orgStructrueObj = genInsertOrgStructure(orgParam, viewObj, orgObj, parentObj, orgDutyView);
        String yzjOrgId = orgParam.getYzjOrgId();
        // If neither the parameter nor the organization has an id, it must be created through
        // addToCloudHub. When that fails, the method returns before anything is saved.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(yzjOrgId)) {
            yzjOrgId = orgObj.getString("fyzjorgid");
            if (kd.bos.dataentity.utils.StringUtils.isBlank(yzjOrgId) && !addToCloudHub(orgParam, duty,
                    orgStructrueObj.getString("fullname"), orgStructrueObj.getString("sortcode"))) {
                return;
            }
        }
        yzjOrgId = orgParam.getYzjOrgId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(yzjOrgId)) {
            orgObj.set("fyzjorgid", yzjOrgId);
            orgObj.set("fyzjimorted", Boolean.TRUE);
            orgStructrueObj.set("yzjorgid", yzjOrgId);
        }
        // The three saves run inside the caller's transaction, so a later failure rolls all of
        // them back together.
        SaveServiceHelper.save(new DynamicObject[] {orgObj});
        SaveServiceHelper.save(new DynamicObject[] {parentObj});
        SaveServiceHelper.save(new DynamicObject[] {orgStructrueObj});
        // Moving sub-organizations happens after the saves so that the new structure node already
        // exists.
        if (orgParam.isAutoMoveSubOrg()) {
            moveDownSubOrg(duty, parentId, orgObj.getLong("id"), allOrgIds);
        }
        // Organization permissions are updated only for duties "01" and "15".
        if ("01".equals(duty) || "15".equals(duty)) {
            updateOrgPermission(parentId, orgParam.getId(), duty, true);
        }
        OrgBizService bizService = new OrgBizService();
        bizService.addOrgToBaseDataControlStrategy(viewObj.getLong("id"), Collections.singletonList(orgParam.getId()));
    }
}
