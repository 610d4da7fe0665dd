// Stand-in for the platform: the service of business apps (reached through ServiceFactory; kd.bos.host.BizApps serves it).
package kd.bos.devportal.api;

public interface BizAppService {
    /** The id of the app the form belongs to, or null. */
    String getAppIdByFormNum(String formNum);
}
