// Stand-in for the platform: a business role as the permission service takes and returns it — its common roles, orgs, granted and disabled permissions.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class BizRoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String num;
    private LocaleString localeName;
    private String userType;
    private String description;
    private List<CommonRole> commonRoleList = new ArrayList<>();
    private List<BizRoleOrg> bizRoleOrgList = new ArrayList<>();
    private List<BizRolePerm> bizRolePermList = new ArrayList<>();
    private List<BizRoleDisPerm> bizRoleDisPermList = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNum() { return num; }
    public void setNum(String num) { this.num = num; }
    public LocaleString getLocaleName() { return localeName; }
    public void setLocaleName(LocaleString localeName) { this.localeName = localeName; }
    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public List<CommonRole> getCommonRoleList() { return commonRoleList; }
    public void setCommonRoleList(List<CommonRole> commonRoleList) { this.commonRoleList = commonRoleList; }
    public List<BizRoleOrg> getBizRoleOrgList() { return bizRoleOrgList; }
    public void setBizRoleOrgList(List<BizRoleOrg> bizRoleOrgList) { this.bizRoleOrgList = bizRoleOrgList; }
    public List<BizRolePerm> getBizRolePermList() { return bizRolePermList; }
    public void setBizRolePermList(List<BizRolePerm> bizRolePermList) { this.bizRolePermList = bizRolePermList; }
    public List<BizRoleDisPerm> getBizRoleDisPermList() { return bizRoleDisPermList; }
    public void setBizRoleDisPermList(List<BizRoleDisPerm> bizRoleDisPermList) { this.bizRoleDisPermList = bizRoleDisPermList; }

    public static class CommonRole implements Serializable {
        private static final long serialVersionUID = 1L;
        private String commroleId;
        private boolean enable;

        public String getCommroleId() { return commroleId; }
        public void setCommroleId(String commroleId) { this.commroleId = commroleId; }
        public boolean isEnable() { return enable; }
        public void setEnable(boolean enable) { this.enable = enable; }
    }

    public static class BizRoleOrg implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long orgId;
        private boolean includeSub;
        private String dimType;

        public Long getOrgId() { return orgId; }
        public void setOrgId(Long orgId) { this.orgId = orgId; }
        public boolean isIncludeSub() { return includeSub; }
        public void setIncludeSub(boolean includeSub) { this.includeSub = includeSub; }
        public String getDimType() { return dimType; }
        public void setDimType(String dimType) { this.dimType = dimType; }
    }

    public static class BizRolePerm implements Serializable {
        private static final long serialVersionUID = 1L;
        private String bizappid;
        private String entitytypeid;
        private String permitemId;

        public String getBizappid() { return bizappid; }
        public void setBizappid(String bizappid) { this.bizappid = bizappid; }
        public String getEntitytypeid() { return entitytypeid; }
        public void setEntitytypeid(String entitytypeid) { this.entitytypeid = entitytypeid; }
        public String getPermitemId() { return permitemId; }
        public void setPermitemId(String permitemId) { this.permitemId = permitemId; }
    }

    public static class BizRoleDisPerm implements Serializable {
        private static final long serialVersionUID = 1L;
        private String bizappid;
        private String entitytypeid;
        private String permitemId;

        public String getBizappid() { return bizappid; }
        public void setBizappid(String bizappid) { this.bizappid = bizappid; }
        public String getEntitytypeid() { return entitytypeid; }
        public void setEntitytypeid(String entitytypeid) { this.entitytypeid = entitytypeid; }
        public String getPermitemId() { return permitemId; }
        public void setPermitemId(String permitemId) { this.permitemId = permitemId; }
    }
}
