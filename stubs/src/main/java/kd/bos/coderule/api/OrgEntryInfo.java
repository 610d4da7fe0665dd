// Stand-in for the platform: an org a code rule applies to.
package kd.bos.coderule.api;

import java.io.Serializable;

public class OrgEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private boolean isIncludeSubOrg;

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public boolean getIsIncludeSubOrg() { return isIncludeSubOrg; }
    public void setIsIncludeSubOrg(boolean isIncludeSubOrg) { this.isIncludeSubOrg = isIncludeSubOrg; }
}
