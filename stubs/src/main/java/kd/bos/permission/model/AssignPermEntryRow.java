// Stand-in for the platform: one assignable permission row: cloud, app, entity and permission item.
package kd.bos.permission.model;

import java.io.Serializable;

public class AssignPermEntryRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String cloudName;
    private String appId;
    private String entityNum;
    private String permItemId;
    private String permItemName;

    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getCloudName() { return cloudName; }
    public void setCloudName(String cloudName) { this.cloudName = cloudName; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public String getPermItemId() { return permItemId; }
    public void setPermItemId(String permItemId) { this.permItemId = permItemId; }
    public String getPermItemName() { return permItemName; }
    public void setPermItemName(String permItemName) { this.permItemName = permItemName; }
}
