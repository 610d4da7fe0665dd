// Stand-in for the platform: the users an administrator has in charge — all users, or the listed ones.
package kd.bos.permission.api;

import java.util.List;

public interface UserScopeResult {
    boolean isAllUser();

    List<Long> getUserIDs();
}
