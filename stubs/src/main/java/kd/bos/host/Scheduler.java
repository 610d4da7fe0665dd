// Stand-in for the platform: the scheduler; jobs (sch_job, known by their number) and plans (sch_schedule) are stored, and runJob runs a job's task.
package kd.bos.host;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Scheduler implements JobDispatcher {
    @Override
    public String createJob(JobInfo jobInfo) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        String id = jobInfo.getId() != null ? jobInfo.getId() : jobInfo.getNumber();
        job.set("id", id);
        job.set("number", jobInfo.getNumber());
        job.set("name", jobInfo.getName());
        job.set("taskclassname", jobInfo.getTaskClassname());
        job.set("jobtype", jobInfo.getJobType() == null ? null : jobInfo.getJobType().name());
        job.set("runbyuserid", jobInfo.getRunByUserId());
        job.set("runconcurrently", jobInfo.isRunConcurrently());
        SaveServiceHelper.save(new DynamicObject[] {job});
        return id;
    }

    @Override
    public String createPlan(PlanInfo planInfo) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        plan.set("id", planInfo.getNumber());
        plan.set("number", planInfo.getNumber());
        plan.set("name", planInfo.getName());
        plan.set("jobid", planInfo.getJobId());
        plan.set("repeatmode", planInfo.getRepeatMode() == null ? null : planInfo.getRepeatMode().name());
        plan.set("period", planInfo.getPeriod());
        plan.set("starttime", planInfo.getStartTime() == null ? null : planInfo.getStartTime().getTime());
        plan.set("endtime", planInfo.getEndTime() == null ? null : planInfo.getEndTime().getTime());
        SaveServiceHelper.save(new DynamicObject[] {plan});
        // The plan is only stored and never fires here, unlike the platform's scheduler; only
        // runJob runs a task.
        return planInfo.getNumber();
    }

    /** Runs the job's task once, as the scheduler does when a plan fires. */
    public void runJob(String jobId) {
        DynamicObject job = Orm.loadById("sch_job", jobId);
        if (job == null) {
            throw new IllegalArgumentException("no job " + jobId);
        }
        ((AbstractTask) Registry.create(job.getString("taskclassname"))).execute(RequestContext.get(), new HashMap<>());
    }
}
