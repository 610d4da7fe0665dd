// Stand-in for the platform: a data-centre account.
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() { return accountId; }
    public String getTenantId() { return tenantId; }

    /** Where the account's users come from (AccountType names): the setting kdhost.account.sourcetypes, comma-separated. */
    public String[] getAllSourceTypes() {
        String types = System.getProperty("kdhost.account.sourcetypes", "");
        return types.trim().isEmpty() ? new String[0] : types.trim().split("\\s*,\\s*");
    }
}
