// Stand-in for the platform: when a job runs: start, end, repeat mode and period.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Calendar;

public class PlanInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String jobId;
    private String name;
    private String number;
    private Calendar startTime;
    private Calendar endTime;
    private RepeatModeEnum repeatMode;
    private int period;

    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public Calendar getStartTime() { return startTime; }
    public void setStartTime(Calendar startTime) { this.startTime = startTime; }
    public Calendar getEndTime() { return endTime; }
    public void setEndTime(Calendar endTime) { this.endTime = endTime; }
    public RepeatModeEnum getRepeatMode() { return repeatMode; }
    public void setRepeatMode(RepeatModeEnum repeatMode) { this.repeatMode = repeatMode; }
    public int getPeriod() { return period; }
    public void setPeriod(int period) { this.period = period; }
}
