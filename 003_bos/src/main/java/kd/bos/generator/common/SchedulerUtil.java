/*
 * Registers a scheduled business job that runs kd.bos.generator.segment.CompensatorTask, then
 * attaches a plan that fires it every ten minutes. createSchedule runs the two steps in that
 * order, because the plan needs the job id that the dispatcher returns for the job. A job already
 * stored in sch_job under the fixed number Signer_test_check_compensator stops the whole process,
 * so a repeated call adds no second job or plan. Both registrations go through the bos dispatch
 * service, which invokes the JobDispatcher methods by name.
 */
package kd.bos.generator.common;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SchedulerUtil {

    public static void createSchedule() {
        String jobId = createJob();
        // createJob returns null when the job already exists, and isNotBlank then skips plan
        // creation.
        if(StringUtils.isNotBlank(jobId)) {
            createPlan(jobId);
        }
    }

    private static String createJob() {

        String billNo = "Signer_test_check_compensator";

        // The lookup by number is what keeps the job unique across calls.
        if(isExistInDB(billNo)) {
            return null;
        }

        JobInfo jobInfo = new JobInfo();
        // 调度任务信息
        jobInfo.setName(ResManager.loadKDString("ID生成器:空洞ID检测并写入断号补偿表", "SchedulerUtil_0",
                "devbase-bos-mservice-coderule", new Object[0]));
        jobInfo.setNumber(billNo);
        String taskClassName = "kd.bos.generator.segment.CompensatorTask";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setRunByOrgId(0L);
        // The current user id must parse as a long; a non-numeric id throws NumberFormatException
        // here.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByLang(Lang.zh_CN);
        jobInfo.setRunConcurrently(false);
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        // The dispatcher's return value is turned into a string and used as the job id for the
        // plan.
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob",
                new Object[]{jobInfo});
        return String.valueOf(obj);
    }

    private static boolean isExistInDB(String billNo) {
        return !QueryServiceHelper.query("sch_job", "id", new QFilter("number", "=", billNo).toArray()).isEmpty();
    }

    private static String createPlan(String jobId) {
        // 执行计划构建
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setName(ResManager.loadKDString("ID生成器:空洞ID检测并写入断号补偿表[10分钟]", "SchedulerUtil_2",
                "devbase-bos-mservice-coderule", new Object[0]));
        planInfo.setNumber("Signer_test_check_compensator[10min]");

        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(new Date());
        Calendar endTime = Calendar.getInstance();
        // Only year, month and day are set here, so the end time keeps the current time of day.
        endTime.set(2999, Calendar.DECEMBER, 30);

        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        // 计划执行类型
        planInfo.setRepeatMode(RepeatModeEnum.ByMinutes);
        // 执行间隔
        planInfo.setPeriod(10);
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan",
                new Object[]{planInfo});
        return String.valueOf(obj);

    }

}
