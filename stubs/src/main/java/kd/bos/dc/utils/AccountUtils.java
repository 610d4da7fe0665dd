// Stand-in for the platform: finds the account of a tenant; the host has one account.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }

    /** The host's account with this id. */
    public static Account getAccountById(String accountId) {
        return new Account(accountId, kd.bos.context.RequestContext.get().getTenantCode());
    }
}
