/*
 * Builds one application log entry from the caller's operation details and the current request
 * context (user, client type, login IP, and the organization when none is given), stamps it with
 * the current time, and hands it to the platform log service.
 */
package kd.bd.assistant.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 业务操作日志帮助类
 */
public class BizLogHelper {

    private BizLogHelper() {
    }

    /**
     * 记录一条业务操作日志
     * @param bizAppId 业务应用, 为空时不记录应用
     * @param bizObjId 业务对象标识
     * @param opName 操作名称
     * @param opDescription 操作描述
     * @param orgId 组织, 为 0 时取当前组织
     */
    public static void addLog(String bizAppId, String bizObjId, String opName, String opDescription, Long orgId) {
        RequestContext ctx = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(bizObjId);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logInfo.setUserID(Long.valueOf(ctx.getCurrUserId()));
        // A null or zero organization falls back to the context's acting organization, so
        // addLog(..., 0L) and addLog(..., null) both log under the org the user is working in.
        logInfo.setOrgID(orgId == null || orgId == 0L ? ctx.getOrgId() : orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(ctx.getClient());
        logInfo.setClientIP(ctx.getLoginIP());
        LogServiceHelper.addLog(logInfo);
    }
}
