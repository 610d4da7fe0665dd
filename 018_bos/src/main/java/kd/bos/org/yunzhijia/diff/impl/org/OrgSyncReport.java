/*
 * Builds the org difference report of one task. create fetches the Yzj orgs, stops with an error
 * report when the fetch fails or no root is found, hands the Yzj list to the later user comparison
 * through contextParam, and backs up both sides. It then matches each Yzj org to a system org by
 * the stored yzjorgid (the two roots to each other) and saves one report per org that differs, as
 * an add, unfreeze, move, rename or re-sort, plus freeze reports for system orgs no longer in Yzj.
 * newReport and addEntry build the SyncReport rows that YzjSyncReport.add saves.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjDiffUtils;
import kd.bos.org.yunzhijia.diff.IGetBizData;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncReport;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.DifferenceType;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.orm.ORM;

/**
 * 组织同步差异报告：取云之家与当前系统（默认行政视图）的组织，备份两边的数据，
 * 按云之家组织id对比后写入差异报告（bos_yzj_syncreport，状态0为待同步）
 */
public class OrgSyncReport {

    private static final Log log = LogFactory.getLog(OrgSyncReport.class);

    private static final String SYSTEM_TYPE = "bos-org-formplugin";

    /**
     * Every report this instance builds, error reports included, carries this task id.
     */
    private long taskId;

    /**
     * Shared with the user comparison, which reads the Yzj org list that create stores in it.
     */
    protected SyncContextParam contextParam;

    public OrgSyncReport(SyncContextParam contextParam) {
        this.contextParam = contextParam;
        this.taskId = contextParam.getTaskId();
    }

    /**
     * Returns false only when the Yzj data cannot be used, after saving an error report; otherwise
     * it returns true once the reports are saved, even when no org differs.
     */
    @SuppressWarnings("unchecked")
    public boolean create() {
        YzjSyncCache.updateTaskProgress(
            ResManager.loadKDString("正在获取云之家的组织信息，请稍等...", "OrgSyncReport_0", SYSTEM_TYPE));
        IGetBizData yzj = new GetYzjOrgDataImpl();
        Map<String, Object> yzjData = yzj.getBizData();
        // A non-blank error from the fetch becomes a single manual error report.
        String msg = YzjDiffUtils.getErrorMessage(yzjData);
        if (StringUtils.isNotBlank(msg)) {
            this.createGetDataErrorReport(msg);
            return false;
        }
        List<Map<String, Object>> yzjOrgList = (List<Map<String, Object>>) yzjData.get("yzj_org");
        // The root is the first Yzj org with a blank parentId; without one the tree has nothing to
        // compare from, so the run ends with an error report.
        Map<String, Object> yzjRoot = getRoot(yzjOrgList);
        if (yzjRoot == null) {
            this.createGetDataErrorReport(OrgMessage.getMessage("M00062"));
            return false;
        }
        // 人员对比复用云之家组织
        contextParam.setOrgList(yzjOrgList);

        YzjSyncCache.updateTaskProgress(
            ResManager.loadKDString("正在备份云之家的组织信息，请稍等...", "OrgSyncReport_1", SYSTEM_TYPE));
        List<Map<String, Object>> erpOrgList =
            (List<Map<String, Object>>) new GetErpOrgDataImpl().getBizData().get("erp_org");
        // Maps each system org to its Yzj id so each Yzj org finds its match in one lookup; system
        // orgs without a yzjorgid stay out of the map and end up in the freeze pass.
        Map<String, Map<String, Object>> erpYzjMap = new HashMap<>(erpOrgList.size());
        Map<String, Object> erpRoot = null;
        for (Map<String, Object> erpOrg : erpOrgList) {
            // An org with no parent, or parent "0", is taken as the system root; if several match,
            // the last one in the list wins.
            if (erpOrg.get("parentorgid") == null || "0".equals(String.valueOf(erpOrg.get("parentorgid")))) {
                erpRoot = erpOrg;
            } else if (StringUtils.isNotBlank(erpOrg.get("yzjorgid"))) {
                erpYzjMap.put(erpOrg.get("yzjorgid").toString(), erpOrg);
            }
        }
        String yzjRootId = yzjRoot.get("id").toString();
        if (erpRoot != null) {
            // The system root is keyed by the Yzj root id whatever yzjorgid it stores, so the two
            // roots always pair up.
            erpYzjMap.put(yzjRootId, erpRoot);
        }

        // 云之家组织按层级分组，层级1为根组织
        TreeMap<Integer, Map<String, Map<String, Object>>> levelMap = new TreeMap<>();
        List<String> parentList = new ArrayList<>(yzjOrgList.size());
        Map<String, Map<String, Object>> yzjIdMap = new HashMap<>(yzjOrgList.size());
        for (Map<String, Object> yzjOrg : yzjOrgList) {
            yzjIdMap.put(yzjOrg.get("id").toString(), yzjOrg);
        }
        // One new id per Yzj org, used in list order, gives each backup row its org id.
        long[] backupIds = ORM.create().genLongIds("bos_org", yzjOrgList.size());
        int idIndex = 0;
        for (Map<String, Object> yzjOrg : yzjOrgList) {
            String yzjOrgId = yzjOrg.get("id").toString();
            // Level example: the root gets 1, a child of the root 2, and a child of that child 3.
            int level = getLevel(yzjOrg, yzjIdMap);
            yzjOrg.put("level", level);
            yzjOrg.put("org", backupIds[idIndex++]);
            yzjOrg.put("number", yzjOrgId);
            if (level == 1) {
                // 备份中根组织的长编码为其编码，下级在其后拼接
                yzjOrg.put("department", yzjOrg.get("name"));
                yzjOrg.put("longnumber", yzjOrgId);
            } else if (StringUtils.isNotBlank(yzjOrg.get("parentId"))) {
                parentList.add(yzjOrg.get("parentId").toString());
            }
            // levelMap is a TreeMap, so the backup receives the levels in ascending order, root
            // level first.
            levelMap.computeIfAbsent(level, k -> new HashMap<>()).put(yzjOrgId, yzjOrg);
        }
        String yzjRootName = yzjRoot.get("name").toString();
        OrgSyncBackup.saveYzjData(taskId, yzjRootName, levelMap, parentList);

        YzjSyncCache.updateTaskProgress(
            ResManager.loadKDString("正在备份当前系统的组织信息，请稍等...", "OrgSyncReport_2", SYSTEM_TYPE));
        // Both the before and the after snapshots of the system orgs are written here, from the
        // same current state.
        OrgSyncBackup.saveErpDataByFilter(taskId, "before", null);
        OrgSyncBackup.saveErpDataByFilter(taskId, "after", null);

        YzjSyncCache.updateTaskProgress(
            ResManager.loadKDString("正在执行组织信息的差异对比，请稍等...", "OrgSyncReport_3", SYSTEM_TYPE));
        List<SyncReport> reportList = new ArrayList<>();
        // 当前系统还没有组织：先只生成新增根组织的报告，同步根组织后再对比下级
        if (erpRoot == null) {
            // This branch saves just the root add report and returns true, skipping the child
            // comparison and the freeze pass.
            SyncReport report = newReport(yzjRootId, null, yzjRootName);
            addEntry(report, "add", "rootOrg", yzjRootName, null);
            YzjSyncReport.add(report);
            return true;
        }
        this.compareRoot(yzjRoot, erpRoot, reportList);
        // A copy of the Yzj ids, used by the freeze pass to tell which system orgs still exist in
        // Yzj.
        Set<String> yzjIds = new HashSet<>(yzjIdMap.keySet());
        for (Map<String, Object> yzjOrg : yzjOrgList) {
            String yzjOrgId = yzjOrg.get("id").toString();
            if (yzjOrgId.equals(yzjRootId)) {
                continue;
            }
            Map<String, Object> erpOrg = erpYzjMap.get(yzjOrgId);
            // A Yzj org with a blank name gets a manual report in status 3 with note M00066, and
            // nothing else about it is compared.
            if (StringUtils.isBlank(yzjOrg.get("name"))) {
                SyncReport report = newReport(yzjOrgId, null, yzjOrgId);
                report.setStatus(3);
                addEntry(report, "manual", "name", null, null);
                report.getEntryList().get(0).setNote(OrgMessage.getMessage("M00066"));
                reportList.add(report);
                continue;
            }
            String name = String.valueOf(yzjOrg.get("name"));
            // No system org carries this Yzj id, so it is reported as an add holding only its
            // name.
            if (erpOrg == null) {
                SyncReport report = newReport(yzjOrgId, null, name);
                addEntry(report, "add", "name", name, null);
                reportList.add(report);
                continue;
            }
            SyncReport report = newReport(yzjOrgId, erpOrg.get("orgid").toString(), name);
            // A match that is frozen in the system is reported for unfreezing, because it exists
            // again in Yzj.
            if (Boolean.TRUE.equals(erpOrg.get("isfreeze"))) {
                addEntry(report, "unfreeze", "isfreeze", "false", "true");
            }
            String yzjParentId = String.valueOf(yzjOrg.get("parentId"));
            String erpParentId = String.valueOf(erpOrg.get("yzjparentorgid"));
            // A system org directly under the system root has its parent read as the Yzj root id,
            // matching how the roots were paired; so a Yzj org under the root whose system copy
            // sits under the system root gets no move entry even when the root's stored yzjorgid
            // differs.
            if (erpRoot.get("orgid").equals(erpOrg.get("parentorgid"))) {
                erpParentId = yzjRootId;
            }
            if (!yzjParentId.equals(erpParentId)) {
                Map<String, Object> yzjParent = yzjIdMap.get(yzjParentId);
                // The move entry shows the new parent's Yzj name, or its id when that parent is
                // not in the Yzj list, against the current system parent name.
                addEntry(report, "move", "yzjparentorgid", yzjParent == null ? yzjParentId : String.valueOf(yzjParent.get("name")),
                    String.valueOf(erpOrg.get("parentname")));
            }
            if (!name.equals(String.valueOf(erpOrg.get("name")))) {
                addEntry(report, "edit", "name", name, String.valueOf(erpOrg.get("name")));
            }
            Object weights = yzjOrg.get("weights");
            if (StringUtils.isNotBlank(weights)) {
                // Dashes are removed from weights to get the sort code, e.g. "1-2-3" becomes
                // "123"; a result longer than ten characters is not compared at all.
                String sortcode = weights.toString().replaceAll("-", "");
                if (sortcode.length() <= 10 && !sortcode.equals(String.valueOf(erpOrg.get("sortcode")))) {
                    addEntry(report, "edit", "sortcode", sortcode, String.valueOf(erpOrg.get("sortcode")));
                }
            }
            // A match with no differing field produces no report.
            if (!report.getEntryList().isEmpty()) {
                reportList.add(report);
            }
        }
        // 云之家已不存在的组织：封存
        for (Map<String, Object> erpOrg : erpOrgList) {
            // The root and orgs already frozen are never reported for freezing.
            if (erpOrg == erpRoot || Boolean.TRUE.equals(erpOrg.get("isfreeze"))) {
                continue;
            }
            Object yzjOrgId = erpOrg.get("yzjorgid");
            // A system org with no Yzj id, or with an id no longer in Yzj, gets a freeze report;
            // its Yzj data id is null when the id is blank.
            if (StringUtils.isBlank(yzjOrgId) || !yzjIds.contains(yzjOrgId.toString())) {
                SyncReport report = newReport(StringUtils.isBlank(yzjOrgId) ? null : yzjOrgId.toString(),
                    erpOrg.get("orgid").toString(), String.valueOf(erpOrg.get("name")));
                addEntry(report, "freeze", "isfreeze", "true", "false");
                reportList.add(report);
            }
        }
        log.info("组织差异报告条数：" + reportList.size());
        // All reports of the comparison are saved in one call after both passes.
        YzjSyncReport.add(reportList);
        return true;
    }

    /**
     * Compares only the root's Yzj id and name; each differing value gets an edit entry with its
     * own note (M00064 for the id, M00065 for the name), and the root gets a report only when one
     * of them differs.
     */
    private void compareRoot(Map<String, Object> yzjRoot, Map<String, Object> erpRoot, List<SyncReport> reportList) {
        String yzjRootId = yzjRoot.get("id").toString();
        String yzjRootName = yzjRoot.get("name").toString();
        SyncReport report = newReport(yzjRootId, erpRoot.get("orgid").toString(), yzjRootName);
        if (!yzjRootId.equals(erpRoot.get("yzjorgid"))) {
            addEntry(report, "edit", "rootId", yzjRootId, (String) erpRoot.get("yzjorgid"));
            report.getEntryList().get(report.getEntryList().size() - 1).setNote(OrgMessage.getMessage("M00064"));
        }
        if (!yzjRootName.equals(String.valueOf(erpRoot.get("name")))) {
            addEntry(report, "edit", "rootName", yzjRootName, String.valueOf(erpRoot.get("name")));
            report.getEntryList().get(report.getEntryList().size() - 1).setNote(OrgMessage.getMessage("M00065"));
        }
        if (!report.getEntryList().isEmpty()) {
            reportList.add(report);
        }
    }

    /**
     * Returns the first org with a blank parentId, or null when Utils.isListEmpty holds for the
     * list or every org has a parent.
     */
    private static Map<String, Object> getRoot(List<Map<String, Object>> yzjOrgList) {
        if (Utils.isListEmpty(yzjOrgList)) {
            return null;
        }
        for (Map<String, Object> yzjOrg : yzjOrgList) {
            if (StringUtils.isBlank(yzjOrg.get("parentId"))) {
                return yzjOrg;
            }
        }
        return null;
    }

    /**
     * 层级：根组织为1，每向下一级加1；上级不在云之家组织中时按其所在处截止
     */
    private static int getLevel(Map<String, Object> yzjOrg, Map<String, Map<String, Object>> yzjIdMap) {
        int level = 1;
        Object parentId = yzjOrg.get("parentId");
        // The visited set ends the walk on a parent cycle: with A under B and B under A, each id
        // is followed once and the loop stops.
        Set<Object> visited = new HashSet<>();
        // Trace: C under B under root A goes 1 to 2 at B and 3 at A, whose blank parentId ends the
        // loop, so C gets 3.
        while (StringUtils.isNotBlank(parentId) && visited.add(parentId)) {
            level++;
            Map<String, Object> parent = yzjIdMap.get(parentId.toString());
            // A parent missing from the Yzj list still adds one level before the walk stops, so an
            // org whose parent is missing gets level 2.
            if (parent == null) {
                break;
            }
            parentId = parent.get("parentId");
        }
        return level;
    }

    /**
     * Every compared report starts pending (status 0) as an org difference; syncObject is the name
     * shown for it, and the system id is null for an add.
     */
    private SyncReport newReport(String yzjDataId, String erpDataId, String syncObject) {
        SyncReport report = new SyncReport();
        report.setTaskId(taskId);
        report.setStatus(0);
        report.setDataType(DifferenceType.ORG.getKey());
        report.setSyncObject(syncObject);
        report.setYzjDataId(yzjDataId);
        report.setErpDataId(erpDataId);
        return report;
    }

    /**
     * Entries are appended in call order; compareRoot and the blank-name case set their note on
     * the entry just appended.
     */
    private static void addEntry(SyncReport report, String operation, String property, String yzjValue,
        String erpValue) {
        SyncReportEntry reportEntry = new SyncReportEntry();
        reportEntry.setOperation(operation);
        reportEntry.setProperty(property);
        reportEntry.setYzjValue(yzjValue);
        reportEntry.setErpValue(erpValue);
        report.getEntryList().add(reportEntry);
    }

    /**
     * The error report has no Yzj or system id and one manual entry holding the message, and is
     * saved at once, apart from the normal report list.
     */
    private void createGetDataErrorReport(String msg) {
        SyncReport report = new SyncReport();
        report.setTaskId(taskId);
        report.setStatus(3);
        report.setDataType(DifferenceType.ORG.getKey());
        SyncReportEntry reportEntry = new SyncReportEntry();
        reportEntry.setOperation("manual");
        reportEntry.setNote(msg);
        report.getEntryList().add(reportEntry);
        YzjSyncReport.add(report);
    }
}
