// Stand-in for the platform: the kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    BIZ, SYSTEM, REALTIME
}
