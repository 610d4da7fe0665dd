/*
 * Carries one org being processed: its id, its function, its structure in the current view, its
 * Yzj import state and ID, and the outcome. success starts true and msg starts null.
 */
package kd.bos.org.model;

/**
 * 组织的处理数据：组织ID、职能、所在视图的结构，以及处理结果
 */
public class OrgEntity {
    private long id;
    /**
     * 职能
     */
    private OrgDuty duty;
    /**
     * 所在视图的结构
     */
    private OrgStructureEntity orgViewStru;
    /**
     * 是否已导入云之家
     */
    private boolean yzjImorted;
    /**
     * 云之家组织ID
     */
    private String yzjOrgId;
    /**
     * Starts true, so the entity counts as succeeded unless setSuccess(false) is called.
     */
    private boolean success = true;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public OrgDuty getDuty() {
        return duty;
    }

    public void setDuty(OrgDuty duty) {
        this.duty = duty;
    }

    public OrgStructureEntity getOrgViewStru() {
        return orgViewStru;
    }

    public void setOrgViewStru(OrgStructureEntity orgViewStru) {
        this.orgViewStru = orgViewStru;
    }

    public boolean isYzjImorted() {
        return yzjImorted;
    }

    public void setYzjImorted(boolean yzjImorted) {
        this.yzjImorted = yzjImorted;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
