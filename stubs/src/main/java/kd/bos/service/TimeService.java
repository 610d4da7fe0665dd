// Stand-in for the platform: the time service a filter builder uses for relative dates.
package kd.bos.service;

public class TimeService {
}
