// Stand-in for the platform: the orgs a user has permission on — all, or the listed ones.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult, Serializable {
    private static final long serialVersionUID = 1L;

    private boolean allOrgPerm;
    private List<Long> hasPermOrgs;

    public HasPermOrgResultImpl() {
        this(false, new ArrayList<>());
    }

    public HasPermOrgResultImpl(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() { return allOrgPerm; }

    @Override
    public List<Long> getHasPermOrgs() { return hasPermOrgs; }
}
