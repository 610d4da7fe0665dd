// Stand-in for the platform: AppLogInfo.
package kd.bos.log.api;

import java.io.Serializable;

/** One application log entry. */
public class AppLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Long userID;
    private long orgID;
    private java.util.Date opTime;
    private String clientType;
    private String clientIP;

    private String clientName;
    private String accountId;
    private String tenantId;
    private String language;

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    public String getBizAppID() { return bizAppID; }
    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public String getBizObjID() { return bizObjID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public String getOpName() { return opName; }
    public void setOpName(String opName) { this.opName = opName; }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
    public Long getUserID() { return userID; }
    public void setUserID(Long userID) { this.userID = userID; }
    public long getOrgID() { return orgID; }
    public void setOrgID(long orgID) { this.orgID = orgID; }
    public java.util.Date getOpTime() { return opTime; }
    public void setOpTime(java.util.Date opTime) { this.opTime = opTime; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public String getClientIP() { return clientIP; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
}
