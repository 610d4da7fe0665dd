/*
 * Saves synchronisation difference reports to the bos_yzj_syncreport entity. Each SyncReport
 * becomes one object carrying its header fields, the current user and a shared timestamp, and its
 * entries become entryentity rows. Objects are saved in batches sized by header rows plus entry
 * rows, and the single-report add uses the list path.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 云之家同步报告
 * bos_yzj_syncreport
 */
public class YzjSyncReport {

    private static final Log log = LogFactory.getLog(YzjSyncReport.class);
    /**
     * The threshold counts rows, not reports, so one batch can pass it: at a count of 998, a
     * report with 5 entries raises it to 1004 before the save.
     */
    private static final int LIMIT_COUNT = 1000;

    /**
     * 新增差异报告数据
     */
    public static void add(final SyncReport report) {
        if (report == null) {
            return;
        }
        add(Collections.singletonList(report));
    }

    /**
     * 新增差异报告数据
     */
    public static void add(final List<SyncReport> reportList) {
        // Returns before any object is created when Utils.isListEmpty reports the list empty.
        if (Utils.isListEmpty(reportList)) {
            return;
        }
        log.info("当前记录的差异报告条数：" + reportList.size());

        // 一次缓存1000条数据
        List<DynamicObject> saveEntryList = new ArrayList<>(LIMIT_COUNT);
        // Read once per call, so every report in the call shares the same creator and creation
        // time.
        String userId = RequestContext.get().getUserId();
        Date time = new Date();
        // Each report header adds one and each entry row adds one.
        int currentCount = 0;
        for (SyncReport report : reportList) {
            DynamicObject reportObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_syncreport");
            currentCount++;

            reportObj.set("task", report.getTaskId());
            reportObj.set("yzjdataid", report.getYzjDataId());
            reportObj.set("erpdataid", report.getErpDataId());
            reportObj.set("datatype", report.getDataType());
            reportObj.set("syncobject", report.getSyncObject());
            reportObj.set("creator", userId);
            reportObj.set("createtime", time);
            reportObj.set("status", report.getStatus());

            // Entries are added only when the entity exposes entryentity; otherwise the report is
            // saved with header fields only.
            DynamicObjectCollection reportEntryCol = reportObj.getDynamicObjectCollection("entryentity");
            if (reportEntryCol != null) {
                DynamicObjectType reportEntryType = reportEntryCol.getDynamicObjectType();
                // The sequence restarts at 1 for each report.
                int seq = 1;
                for (SyncReportEntry reportEntry : report.getEntryList()) {
                    DynamicObject reportEntryObj = new DynamicObject(reportEntryType);
                    reportEntryObj.set("seq", seq++);
                    reportEntryObj.set("operation", reportEntry.getOperation());
                    reportEntryObj.set("property", reportEntry.getProperty());
                    reportEntryObj.set("yzjvalue", reportEntry.getYzjValue());
                    reportEntryObj.set("erpvalue", reportEntry.getErpValue());
                    reportEntryObj.set("description", reportEntry.getNote());
                    reportEntryCol.add(reportEntryObj);
                    currentCount++;
                }
            }
            saveEntryList.add(reportObj);
            if (currentCount >= LIMIT_COUNT) {
                SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
                // Resetting the count and clearing the list keep saved objects out of the next
                // batch.
                currentCount = 0;
                saveEntryList.clear();
            }
        }

        // Saves the remainder below the threshold: 2500 reports with no entries are saved as 1000,
        // 1000 and then 500 here.
        if (!saveEntryList.isEmpty()) {
            SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
        }
    }

    /**
     * 修改差异报告数据
     */
    public static void update(final SyncReport report) {

    }
}
