// Stand-in for the platform: the login's count of wrong passwords per account, user and client (a distributed cache).
package kd.bos.login.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;

public class StrategeUtils {
    private static final String TYPE = "login_pswwrongtimes";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("login");
    }

    /** Forgets the user's wrong passwords on that client of the account. */
    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        cache().remove(TYPE, account.getAccountId() + "_" + userId + "_" + client);
    }
}
