/*
 * Logs apps being added to or removed from a permission scope, matching them by product-line id
 * and app id together. logCompare splits the before and after lists into removed and added
 * entries. It stamps each entry with a DEL or ADD change type, a description, and an operation
 * text built from the app-range constant, then returns deletions followed by additions.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

/**
 * @description：业务APP权限日志类。
 * APP被启用或弃用时对其进行记录日志。
 */
public class LogApp extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 329906770577674420L;

    /**
     * 产品线id
     */
    private String cloudId;

    /**
     * 产品线名称
     */
    private String cloudName;

    /**
     * 业务APP id
     */
    private String appId;

    /**
     * 业务APP名称
     */
    private String appName;

    /**
     * 操作描述
     */
    private String opDesc;

    public LogApp() {

    }

    public LogApp(String cloudId, String cloudName, String appId, String appName) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
    }

    /**
     * 只对APP启用和弃用进行日志刻画和记录
     *
     * @param preList   APP变更前
     * @param afterList APP变更后
     */
    public static List<LogApp> logCompare(List<LogApp> preList, List<LogApp> afterList) {
        // Deletions are apps in preList that are missing from afterList; the second call gives
        // additions, the reverse.
        List<LogApp> delList = ListUtil.removeAll(preList, afterList);
        List<LogApp> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            // The operation text joins the delete word directly to the app-range word, with
            // nothing in between.
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getAppRange());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getAppRange());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // The returned list holds deletions first, then additions.
        delList.addAll(addList);
        return delList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogApp logApp = (LogApp) o;
        // Two entries match only when both cloudId and appId match. Names are ignored, so the same
        // app id under another product line counts as a different app.
        return Objects.equals(cloudId, logApp.cloudId) &&
                Objects.equals(appId, logApp.appId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cloudId, appId);
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
