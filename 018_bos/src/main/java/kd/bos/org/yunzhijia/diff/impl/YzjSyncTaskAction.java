/*
 * Runs one Yzj comparison task end to end: start checks the configuration and that no task is
 * running, saves a new task row, then execute runs the org report, the user report and, when auto
 * sync is on, the user sync, stopping at the first failure. After execute returns, start records
 * the unsynced report count and marks progress finished or failed; on every path it then sets the
 * end time, saves the task and clears the task status in YzjSyncCache.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.yunzhijia.diff.impl.org.GetYzjOrgDataImpl;
import kd.bos.org.yunzhijia.diff.impl.org.OrgSyncImpl;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncOperation;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncReport;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncTaskStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家差异对比任务：登记任务（bos_yzj_synctask），依次生成组织、人员的差异报告，
 * 自动同步时按报告把云之家的组织、人员同步到当前系统，最后记下未同步的报告数。
 * 启动方式 startModel：0 调度任务，1 手动，2 只校验人员的 openId。
 */
public class YzjSyncTaskAction {

    private static final Log log = LogFactory.getLog(YzjSyncTaskAction.class);

    /**
     * @return 出错时的提示信息，成功时为空字符串
     */
    public static String start(YzjConfig yzjConfig) {
        // The checks run in this order (configuration present, sync mode, no running task), and
        // each returns its message before any task row is written.
        if (yzjConfig == null) {
            return BaseMessage.getMessage("M00038");
        }
        // 同步方向须为“从云之家同步组织人员”
        if (yzjConfig.getSyncMode() != YzjConfig.SYNCMODE_FROM_CLOUDHUB) {
            return BaseMessage.getMessage("M00039");
        }
        String msg = YzjSyncImplUtils.checkTaskRunning();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        // Only scheduled runs (start model 0) open the progress entry here; manual and openId-only
        // runs do not.
        if (yzjConfig.getStartModel() == 0) {
            YzjSyncCache.startTaskProgress();
        }
        DynamicObject task = createTask(yzjConfig);
        long taskId = task.getLong("id");
        // The user id, task id and configuration travel to every step in contextParam.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        SyncContextParam contextParam = new SyncContextParam(taskId, userId, yzjConfig);
        try {
            // unsynccount is set only when execute returns; after an exception it stays unset.
            msg = execute(contextParam);
            task.set("unsynccount", countUnSync(taskId));
            if (StringUtils.isNotBlank(msg)) {
                task.set("status", SyncTaskStatus.ERROR.value());
                YzjSyncCache.updateTaskFailProgress(msg);
            } else {
                YzjSyncCache.finishTaskProgress();
            }
        } catch (Exception e) {
            log.error("执行云之家差异对比任务时发生异常：" + e.getMessage(), e);
            // A NullPointerException maps to its own message with no detail; any other exception
            // appends its message to the generic one.
            msg = e instanceof NullPointerException ? BaseMessage.getMessage("M00035")
                : BaseMessage.getMessage("M00036") + e.getMessage();
            task.set("status", SyncTaskStatus.ERROR.value());
            YzjSyncCache.updateTaskFailProgress(msg);
        } finally {
            // The finally block saves the task on every path, so the end time and any error status
            // are stored even after an exception.
            task.set("endtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {task});
            YzjSyncCache.removeTaskStatus();
        }
        return msg;
    }

    /**
     * Returns "" on success or the message of the first failing step; a false from the automatic
     * user sync reports the same message as a failed user report.
     */
    private static String execute(SyncContextParam contextParam) {
        YzjConfig yzjConfig = contextParam.getYzjConfig();
        if (yzjConfig.getStartModel() == 2) {
            // 只校验 openId：人员对比要用到云之家组织
            contextParam.setOrgList(getYzjOrgList());
            new UserSyncReport(contextParam).checkOpenId();
            return "";
        }
        if (!new OrgSyncImpl(contextParam).execute()) {
            return BaseMessage.getMessage("M00040");
        }
        if (!new UserSyncReport(contextParam).create()) {
            return BaseMessage.getMessage("M00041");
        }
        if (yzjConfig.isAutoSync() && !new UserSyncOperation(contextParam).sync()) {
            return BaseMessage.getMessage("M00041");
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<java.util.Map<String, Object>> getYzjOrgList() {
        java.util.Map<String, Object> yzjData = new GetYzjOrgDataImpl().getBizData();
        // Reads the same "yzj_org" list that OrgSyncReport reads; it is set on contextParam before
        // checkOpenId runs.
        return (java.util.List<java.util.Map<String, Object>>) yzjData.get("yzj_org");
    }

    /**
     * 新任务为最新任务，之前的任务不再是最新
     */
    private static DynamicObject createTask(YzjConfig yzjConfig) {
        // Every earlier latest task is cleared first, so once the new row is saved it is the one
        // marked latest.
        DB.execute(DBRoute.basedata, "UPDATE t_org_yzjsynctask SET fislatest = ? WHERE fislatest = ?",
            new Object[] {"0", "1"});
        Date now = new Date();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bos_yzj_synctask");
        // The task name is the start time written as yyyyMMddHHmmss.
        task.set("name", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
        task.set("islatest", Boolean.TRUE);
        int status = yzjConfig.getStartModel() == 0 ? SyncTaskStatus.AUTOMATIC_SYNC.value()
            : SyncTaskStatus.MANUAL_SYNC.value();
        task.set("status", status);
        task.set("startmodel", yzjConfig.getStartModel());
        task.set("creator", RequestContext.get().getUserId());
        task.set("createtime", now);
        // Saved at once so its id exists before any step writes reports against it.
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task;
    }

    /**
     * Counts this task's reports in status 0 (pending, per OrgSyncReport) or 3, the status
     * OrgSyncReport gives to reports needing manual handling and to fetch errors.
     */
    private static int countUnSync(long taskId) {
        QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter statusFilter = new QFilter("status", "in", new Object[] {"0", "3"});
        DynamicObjectCollection reportCol =
            QueryServiceHelper.query("bos_yzj_syncreport", "id", new QFilter[] {taskFilter, statusFilter});
        return reportCol.size();
    }
}
