// Stand-in for the platform: a scheduled job: the task class it runs and as whom.
package kd.bos.schedule.api;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String taskClassname;
    private JobType jobType;
    private long runByOrgId;
    private long runByUserId;
    private Lang runByLang;
    private boolean runConcurrently;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public JobType getJobType() { return jobType; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public long getRunByOrgId() { return runByOrgId; }
    public void setRunByOrgId(long runByOrgId) { this.runByOrgId = runByOrgId; }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public Lang getRunByLang() { return runByLang; }
    public void setRunByLang(Lang runByLang) { this.runByLang = runByLang; }
    public boolean isRunConcurrently() { return runConcurrently; }
    public void setRunConcurrently(boolean runConcurrently) { this.runConcurrently = runConcurrently; }
}
