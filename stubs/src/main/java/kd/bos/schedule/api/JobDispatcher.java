// Stand-in for the platform: creates scheduled jobs and their plans (the host's kd.bos.host.Scheduler).
package kd.bos.schedule.api;

public interface JobDispatcher {
    String createJob(JobInfo jobInfo);

    String createPlan(PlanInfo planInfo);
}
