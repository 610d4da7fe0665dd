// Stand-in for the platform: the users an administrator has in charge — all users, or the listed ones.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserScopeResultImpl implements UserScopeResult, Serializable {
    private static final long serialVersionUID = 1L;

    private boolean allUser;
    private List<Long> userIDs;

    public UserScopeResultImpl(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs == null ? new ArrayList<>() : userIDs;
    }

    @Override
    public boolean isAllUser() { return allUser; }

    @Override
    public List<Long> getUserIDs() { return userIDs; }
}
