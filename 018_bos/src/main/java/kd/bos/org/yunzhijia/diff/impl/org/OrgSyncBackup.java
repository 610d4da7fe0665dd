/*
 * Writes backup copies of organizations into bos_yzj_org and bos_yzj_orgstructure, tagged with a
 * task id and a backup type. saveYzjData turns cloud-hub entries, grouped by level, into backup
 * rows, deriving fullname, parent, longnumber and a leaf flag. It reports entries whose parent was
 * not seen, saves both entities, and then has updateOrg rewrite the org field from
 * YzjSyncImplUtils.getOrgIdMap. saveErpDataById and saveErpDataByFilter copy ERP structure rows
 * instead. There, saveOrg gives each row a new id and fills an old-to-new id map that
 * saveOrgStructure needs, so saveOrg must run first.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncReport;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.DifferenceType;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织信息备份
 *
 */
public class OrgSyncBackup {

    private static final Log log = LogFactory.getLog(OrgSyncBackup.class);

    /**
     * 保存云之家组织信息备份数据
     * 
     * @param taskId
     * @param levelMap
     * @param parentList
     */
    public static boolean saveYzjData(long taskId, String yzjRootName,
        TreeMap<Integer, Map<String, Map<String, Object>>> levelMap, List<String> parentList) {
        log.debug("开始备份云之家组织数据");
        List<DynamicObject> orgList = new ArrayList<>();
        List<DynamicObject> orgStructureList = new ArrayList<>();

        String userId = RequestContext.get().getUserId();
        Date time = new Date();

        // parentMap holds every entry processed so far, keyed by cloud-hub id. A child finds its
        // parent only if the parent sits in a lower level or came earlier in the same level's
        // iteration. Because levelMap is a TreeMap, levels run in ascending order.
        Map<String, Map<String, Object>> parentMap = new HashMap<>();
        List<Map<String, Object>> noParentList = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Map<String, Object>>> levelEntry : levelMap.entrySet()) {
            int level = levelEntry.getKey();
            Map<String, Map<String, Object>> yzjOrgMap = levelEntry.getValue();
            for (Map.Entry<String, Map<String, Object>> orgEntry : yzjOrgMap.entrySet()) {
                Map<String, Object> dataMap = orgEntry.getValue();
                // toString is called on "id" and "department", and below level 1 also on
                // "parentId" and "number", so these values must be non-null.
                String yzjOrgId = dataMap.get("id").toString();
                parentMap.put(yzjOrgId, dataMap);

                String yzjDepartment = dataMap.get("department").toString();
                if (level == 1) {
                    // A level-1 entry keeps its department as fullname and gets no parent; its
                    // longnumber, its own number alone, comes with it from the caller.
                    dataMap.put("fullname", yzjDepartment);
                } else {
                    String parentId = dataMap.get("parentId").toString();
                    // Below level 1, fullname is the root name, an underscore and the department,
                    // with every backslash turned into an underscore. For example, root "Root" and
                    // department "Sales\East" give "Root_Sales_East".
                    String erpDepartment = (yzjRootName + "_" + yzjDepartment).replace("\\", "_");
                    dataMap.put("fullname", erpDepartment);
                    Map<String, Object> parentDataMap = parentMap.get(parentId);
                    // If the parent has not been seen, the org is placed under the fixed parent
                    // 100000 and its own number becomes its longnumber. It is also queued for the
                    // missing-parent report.
                    if (parentDataMap == null) {
                        dataMap.put("parent", 100000L);
                        dataMap.put("longnumber", dataMap.get("number").toString());
                        noParentList.add(dataMap);
                    } else {
                        // With a known parent, parent takes the parent's "org" value and
                        // longnumber extends the parent's longnumber. For example, parent "01!02"
                        // and number "05" give "01!02!05". The parent's "longnumber" must already
                        // be set.
                        dataMap.put("parent", parentDataMap.get("org"));
                        String parentLongnumber = parentDataMap.get("longnumber").toString();
                        String longnumber = parentLongnumber + "!" + dataMap.get("number");
                        dataMap.put("longnumber", longnumber);
                    }
                }

                // An id that appears in parentList is marked non-leaf (0); every other org gets 1.
                if (parentList.contains(yzjOrgId)) {
                    dataMap.put("isleaf", 0);
                } else {
                    dataMap.put("isleaf", 1);
                }

                orgList.add(genOrg(taskId, dataMap, userId, time));
                orgStructureList.add(genOrgStructure(dataMap, userId, time));
            }
        }

        // The missing-parent report is written before the backups are saved. updateOrg runs last
        // because it reloads the rows just saved for this task under the "cloud-hub" type.
        saveNoParentReport(taskId, noParentList);
        SaveServiceHelper.save(orgList.toArray(new DynamicObject[orgList.size()]));
        SaveServiceHelper.save(orgStructureList.toArray(new DynamicObject[orgStructureList.size()]));
        updateOrg(taskId, "cloud-hub");

        // The method has no path that returns false.
        return true;
    }

    /**
     * 父级不存在的云之家组织
     * @param taskId
     * @param yzjOrgList
     */
    private static void saveNoParentReport(long taskId, List<Map<String, Object>> yzjOrgList) {
        // An empty list writes no report.
        if(Utils.isListEmpty(yzjOrgList)){
            return;
        }

        List<SyncReport> reportList = new ArrayList<>(yzjOrgList.size());
        for (Map<String, Object> orgMap : yzjOrgList) {
            SyncReport report = new SyncReport();
            // 任务号
            report.setTaskId(taskId);
            // 未同步的
            report.setStatus(3);
            // 同步类型
            report.setDataType(DifferenceType.ORG.getKey());
            // 云之家对象
            report.setSyncObject(orgMap.get("name").toString());
            report.setYzjDataId(orgMap.get("id").toString());
            // 明细
            List<SyncReportEntry> entryList = report.getEntryList();
            // 差异项
            SyncReportEntry reportEntry = new SyncReportEntry();
            // Each report carries one entry for manual handling on property "yzjparentorgid". It
            // holds the computed fullname as the cloud-hub value and the note from message M00055.
            reportEntry.setOperation("manual");
            reportEntry.setProperty("yzjparentorgid");
            reportEntry.setYzjValue(orgMap.get("fullname").toString());
            reportEntry.setNote(OrgMessage.getMessage("M00055"));
            entryList.add(reportEntry);
            reportList.add(report);
        }

        YzjSyncReport.add(reportList);
    }

    private static DynamicObject genOrg(long taskId, Map<String, Object> dataMap, String userId, Date time) {

        DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_org");
        // The backup id is the entry's own "org" value, not a new id. This keeps it consistent
        // with the parent values that saveYzjData copies from parent entries' "org".
        orgObj.set("id", dataMap.get("org"));
        orgObj.set("task", taskId);
        orgObj.set("backuptype", "cloud-hub");

        // 编码
        orgObj.set("number", dataMap.get("number"));
        // 名称
        orgObj.set("name", dataMap.get("name"));
        // 云之家组织id
        orgObj.set("fyzjorgid", dataMap.get("id"));

        orgObj.set("creator", userId);
        orgObj.set("createtime", time);
        // New backup rows are enabled and given status "C".
        orgObj.set("enable", 1);
        orgObj.set("status", "C");

        return orgObj;
    }

    private static DynamicObject genOrgStructure(Map<String, Object> dataMap, String userId, Date time) {

        DynamicObject orgStructure = BusinessDataServiceHelper.newDynamicObject("bos_yzj_orgstructure");
        // 默认行政视图
        orgStructure.set("view", 1L);
        // id
        orgStructure.set("org", dataMap.get("org"));
        // 云之家组织id
        orgStructure.set("yzjorgid", dataMap.get("id"));
        // 上级组织
        orgStructure.set("parent", dataMap.get("parent"));
        // 云之家上级组织id
        orgStructure.set("yzjparentorgid", dataMap.get("parentId"));
        // 层级
        orgStructure.set("level", dataMap.get("level"));
        // 长编码
        orgStructure.set("longnumber", dataMap.get("longnumber"));
        // 长名称
        orgStructure.set("fullname", dataMap.get("fullname"));
        // 排序号
        Object weights = dataMap.get("weights");
        // For the sort code, every "-" is removed from weights, and the result is kept only if it
        // is 10 characters or fewer. For example, "-12" becomes "12". A blank or longer value
        // leaves sortcode unset.
        if (StringUtils.isNotBlank(weights)) {
            weights = weights.toString().replaceAll("-", "");
            if (weights.toString().length() <= 10) {
                orgStructure.set("sortcode", weights);
            }
        }
        // 是否末级
        orgStructure.set("isleaf", dataMap.get("isleaf"));

        orgStructure.set("creator", userId);
        orgStructure.set("createtime", time);
        orgStructure.set("enable", 1);
        orgStructure.set("status", "C");

        return orgStructure;
    }

    /**
     * 回写组织对象到备份数据中
     * 
     * @param taskId
     * @param syncBackupType
     */
    private static void updateOrg(long taskId, String syncBackupType) {
        Map<String, Long> orgIdMap = YzjSyncImplUtils.getOrgIdMap();
        // With an empty or missing id map, the saved backups keep the org values from genOrg.
        if (orgIdMap == null || orgIdMap.isEmpty()) {
            return;
        }
        String selectFields = "id,org,fyzjorgid";
        QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
        QFilter[] filters = new QFilter[] {taskFilter, typeFilter};
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_yzj_org", selectFields, filters);
        if (orgArr == null || orgArr.length == 0) {
            log.debug("无组织信息");
            return;
        }

        for (DynamicObject org : orgArr) {
            // Each backup looks up its cloud-hub id in the map. Rows with no match keep their
            // current org.
            Long orgId = orgIdMap.get(org.getString("fyzjorgid"));
            if (orgId != null) {
                org.set("org", orgId);
            }
        }
        SaveServiceHelper.save(orgArr);
    }

    /**
     * 根据组织id列表获取ERP组织信息，并保存
     * 
     * @param orgIds
     * @return
     */
    public static boolean saveErpDataById(long taskId, String syncBackupType, List<Long> orgIds) {
        // An empty id list writes nothing and still returns true.
        if (Utils.isListEmpty(orgIds)) {
            return true;
        }
        QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
        QFilter idFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[] {taskFilter, typeFilter, idFilter};
        // Existing bos_yzj_org backups of these orgs for this task and type are deleted first. The
        // same id filter then selects the structure rows to copy again.
        DeleteServiceHelper.delete("bos_yzj_org", filters);

        return saveErpDataByFilter(taskId, syncBackupType, idFilter);
    }

    /**
     * 根据查询过滤器，获取ERP组织信息，并保存
     * 
     * @param otherFilter
     * @return
     */
    public static boolean saveErpDataByFilter(long taskId, String syncBackupType, QFilter otherFilter) {
        String selectFields =
            "id,view,org,org.number number,org.name name,org.enable enable,parent,org.fyzjorgid fyzjorgid"
                + ",level,longnumber,fullname,isleaf,yzjorgid,yzjparentorgid,isfreeze,sealuptime,sortcode";
        // The view filter for tree type "01" comes from OrgViewUtils. When an extra filter is
        // given, it is joined with and. Rows are sorted by level.
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        if (otherFilter != null) {
            viewFilter.and(otherFilter);
        }
        QFilter[] filters = new QFilter[] {viewFilter};

        DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters, "level");
        // Finding no structure rows is not an error: the method logs and returns true.
        if (Utils.isListEmpty(orgCol)) {
            log.debug("无组织信息");
            return true;
        }

        Map<Long, Long> orgIdMap = new HashMap<>(orgCol.size());
        saveOrg(taskId, syncBackupType, orgCol, orgIdMap);
        saveOrgStructure(syncBackupType, orgCol, orgIdMap);

        return true;
    }

    private static void saveOrg(long taskId, String syncBackupType, DynamicObjectCollection orgCol,
        Map<Long, Long> orgIdMap) {
        int index = 0;
        int count = orgCol.size();
        DynamicObject[] backupObjArr = new DynamicObject[count];

        // 当前用户
        String userId = RequestContext.get().getUserId();
        // 当前时间
        Date time = new Date();
        // 生成id
        long[] orgIdArr = ORM.create().genLongIds("bos_org", count);

        int idIndex = 0;
        for (DynamicObject org : orgCol) {
            DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_org");
            // 复制属性
            DynamicObjectUtils.copy(org, backupObj);
            // 新的id
            long id = orgIdArr[idIndex++];
            // orgIdMap maps the source org id to the new backup id. If two rows share an org, the
            // later row's id replaces the earlier one.
            orgIdMap.put(org.getLong("org"), id);
            backupObj.set("id", id);
            backupObj.set("task", taskId);
            backupObj.set("backuptype", syncBackupType);
            // After the copy, id is replaced by the new id, while org keeps the source org id so
            // the backup can be traced to the live org.
            backupObj.set("org", org.getLong("org"));

            backupObj.set("creator", userId);
            backupObj.set("createtime", time);

            backupObjArr[index++] = backupObj;
        }
        SaveServiceHelper.save(backupObjArr);
    }

    private static void saveOrgStructure(String syncBackupType, DynamicObjectCollection orgCol,
        Map<Long, Long> orgIdMap) {
        int index = 0;
        DynamicObject[] backupObjArr = new DynamicObject[orgCol.size()];

        for (DynamicObject org : orgCol) {
            DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_orgstructure");
            // 复制属性
            DynamicObjectUtils.copy(org, backupObj);

            // Structure backups point org and parent at the new ids from orgIdMap. A parent that
            // is not among the copied rows, for example one excluded by otherFilter, maps to null.
            backupObj.set("org", orgIdMap.get(org.getLong("org")));
            backupObj.set("parent", orgIdMap.get(org.getLong("parent")));
            backupObjArr[index++] = backupObj;
        }
        SaveServiceHelper.save(backupObjArr);
    }
}
