// Stand-in for the platform: a person query: org, user, type, whether to go up the levels, orgs and users to stop at, and the error message written back.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.List;

public class PersonQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private long orgId;
    private long userId;
    private PersonQueryType queryType;
    private boolean querySuperior;
    private List<Long> breakOrgIds;
    private List<Long> breakUserIds;
    private String errorMsg = "";

    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public PersonQueryType getQueryType() { return queryType; }
    public void setQueryType(PersonQueryType queryType) { this.queryType = queryType; }
    public boolean isQuerySuperior() { return querySuperior; }
    public void setQuerySuperior(boolean querySuperior) { this.querySuperior = querySuperior; }
    public List<Long> getBreakOrgIds() { return breakOrgIds; }
    public void setBreakOrgIds(List<Long> breakOrgIds) { this.breakOrgIds = breakOrgIds; }
    public List<Long> getBreakUserIds() { return breakUserIds; }
    public void setBreakUserIds(List<Long> breakUserIds) { this.breakUserIds = breakUserIds; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
}
