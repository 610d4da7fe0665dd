/*
 * Carries one sync task's fixed identity (task, executing user, yunzhijia config), set at
 * construction. It also holds three yunzhijia lists that are filled later through setters, so one
 * comparison step can reuse data fetched by another.
 */
package kd.bos.org.yunzhijia.model;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家同步任务的上下文：任务、执行人、云之家配置，以及对比过程中取得的云之家组织、组织负责人、兼职数据
 */
public class SyncContextParam {

    /**
     * 同步任务（bos_yzj_synctask）ID
     */
    private long taskId;

    /**
     * 执行同步的用户ID
     */
    private long userId;

    private YzjConfig yzjConfig;

    /**
     * 云之家组织（组织对比时取得，人员对比时复用）
     */
    private List<Map<String, Object>> orgList;

    /**
     * 云之家组织负责人
     */
    private List<Map<String, Object>> adminList;

    /**
     * 云之家人员兼职
     */
    private List<Map<String, Object>> partJobList;

    /**
     * Only the task, user and config are set here; orgList, adminList and partJobList stay null
     * until their setters are called, so readers must handle null.
     */
    public SyncContextParam(long taskId, long userId, YzjConfig yzjConfig) {
        this.taskId = taskId;
        this.userId = userId;
        this.yzjConfig = yzjConfig;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getUserId() {
        return userId;
    }

    public YzjConfig getYzjConfig() {
        return yzjConfig;
    }

    public List<Map<String, Object>> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Map<String, Object>> orgList) {
        this.orgList = orgList;
    }

    public List<Map<String, Object>> getAdminList() {
        return adminList;
    }

    public void setAdminList(List<Map<String, Object>> adminList) {
        this.adminList = adminList;
    }

    public List<Map<String, Object>> getPartJobList() {
        return partJobList;
    }

    public void setPartJobList(List<Map<String, Object>> partJobList) {
        this.partJobList = partJobList;
    }
}
