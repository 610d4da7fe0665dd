// Stand-in for the platform: a common role as the permission service takes and returns it.
package kd.bos.permission.api;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public class RoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String num;
    private String name;
    private ILocaleString localeName;
    private String bizAppId;
    private String groupId;
    private String remark;
    private String type;
    private boolean enable;
    private boolean system;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNum() { return num; }
    public void setNum(String num) { this.num = num; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ILocaleString getLocaleName() { return localeName; }
    public void setLocaleName(ILocaleString localeName) { this.localeName = localeName; }
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
}
