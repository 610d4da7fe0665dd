// Stand-in for the platform: who acts — user, organisation, account, client and language — for the current thread (the host's default when none was set).
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static volatile RequestContext defaultContext = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "1";
    private long orgId = 100000L;
    private String accountId = "host";
    private String tenantCode = "host";
    private String client = "web";
    private Lang lang = Lang.zh_CN;
    private String globalSessionId = "host-session";
    private String clientFullContextPath = "http://localhost/ierp/";
    private String loginIP = "127.0.0.1";
    private String traceId;
    private String userOpenId;

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c == null ? defaultContext : c;
    }

    /** Sets the context of this thread. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Sets the context of every thread that has none of its own. */
    public static void setDefault(RequestContext context) {
        defaultContext = context;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.orgId = orgId;
        c.accountId = accountId;
        c.tenantCode = tenantCode;
        c.client = client;
        c.lang = lang;
        c.globalSessionId = globalSessionId;
        c.clientFullContextPath = clientFullContextPath;
        c.loginIP = loginIP;
        c.traceId = traceId;
        c.userOpenId = userOpenId;
        return c;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getAccountId() { return accountId; }
    public String getTenantCode() { return tenantCode; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public Lang getLang() { return lang; }
    public void setLang(Lang lang) { this.lang = lang; }
    public String getGlobalSessionId() { return globalSessionId; }
    public String getClientFullContextPath() { return clientFullContextPath; }
    public long getCurrUserId() { return Long.parseLong(userId); }
    /** The host has one tenant: its id is the tenant code. */
    public String getTenantId() { return tenantCode; }
    public String getLoginIP() { return loginIP; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    /** The acting user's open id in the yzj cloud. */
    public String getUserOpenId() { return userOpenId; }
    public void setUserOpenId(String userOpenId) { this.userOpenId = userOpenId; }

    /** The current context (one is always there). */
    public static RequestContext getOrCreate() { return get(); }

    /** The acting user's name (t_sec_user_u.fusername). */
    public String getUserName() {
        java.util.List<Object[]> rows = kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "SELECT fusername FROM t_sec_user_u WHERE fid = ?", new Object[] {getCurrUserId()},
                rs -> { java.util.List<Object[]> l = new java.util.ArrayList<>(); while (rs.next()) { l.add(new Object[] {rs.getString(1)}); } return l; });
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /** The acting user's types (t_sec_user.fusertype, e.g. ",1,"). */
    public String getUserType() {
        java.util.List<Object[]> rows = kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "SELECT fusertype FROM t_sec_user WHERE fid = ?", new Object[] {getCurrUserId()},
                rs -> { java.util.List<Object[]> l = new java.util.ArrayList<>(); while (rs.next()) { l.add(new Object[] {rs.getString(1)}); } return l; });
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }
}
