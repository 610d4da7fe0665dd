// Stand-in for the platform: LogServiceHelper.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/** Writes application log entries through the registered log service. */
public class LogServiceHelper {
    /** Logs an operation of the form: its app, entity, the current user and org. */
    public static void addLog(kd.bos.form.IFormView view, String opName, String opDescription) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(view.getFormShowParameter().getAppId());
        info.setBizObjID(view.getEntityId() == null ? view.getFormShowParameter().getFormId() : view.getEntityId());
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setUserID(kd.bos.context.RequestContext.get().getCurrUserId());
        info.setOrgID(kd.bos.context.RequestContext.get().getOrgId());
        info.setOpTime(new java.util.Date());
        addLog(info);
    }

    public static void addLog(AppLogInfo appLogInfo) {
        ServiceFactory.getService(ILogService.class).addLog(appLogInfo);
    }

    public static void addBatchLog(java.util.List<AppLogInfo> appLogInfos) {
        for (AppLogInfo info : appLogInfos) {
            addLog(info);
        }
    }
}
