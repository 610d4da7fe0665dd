// Stand-in for the platform: the application log service.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo appLogInfo);
}
