// Stand-in for the platform: LogServiceHelper.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/** Writes application log entries through the registered log service. */
public class LogServiceHelper {
    public static void addLog(AppLogInfo appLogInfo) {
        ((ILogService) ServiceFactory.getService(ILogService.class)).addLog(appLogInfo);
    }

    public static void addBatchLog(java.util.List<AppLogInfo> appLogInfos) {
        for (AppLogInfo info : appLogInfos) {
            addLog(info);
        }
    }
}
