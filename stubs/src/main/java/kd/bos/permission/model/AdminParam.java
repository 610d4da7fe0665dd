// Stand-in for the platform: one user to set or unset as an org admin, with the outcome written back.
package kd.bos.permission.model;

import java.io.Serializable;

public class AdminParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private long userId;
    private long orgId;
    private boolean admin;
    private boolean success;
    private String msg;

    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public boolean isAdmin() { return admin; }
    public void setAdmin(boolean admin) { this.admin = admin; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
