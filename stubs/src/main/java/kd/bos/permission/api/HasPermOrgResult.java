// Stand-in for the platform: the orgs a user has permission on — all, or the listed ones.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
