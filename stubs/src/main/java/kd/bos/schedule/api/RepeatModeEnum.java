// Stand-in for the platform: how often a plan repeats.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    ByMinutes, ByHours, ByDays, ByWeeks, ByMonths
}
