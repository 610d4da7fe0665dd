// Stand-in for the platform: AppInfo.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An app as the app metadata describes it. */
public class AppInfo {
    private String id;
    private LocaleString name;
    private String isv;
    private boolean allUserApp;

    public String getId() { return id; }

    private String number;
    private String homeNum;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    /** The number of the app's home page form (none kept by the host's app metadata). */
    public String getHomeNum() { return homeNum; }
    public void setHomeNum(String homeNum) { this.homeNum = homeNum; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    /** Whether every user of the tenant may use the app. */
    public boolean isAllUserApp() { return allUserApp; }
    public void setAllUserApp(boolean allUserApp) { this.allUserApp = allUserApp; }

    private String cloudId;

    /** The id of the cloud the app belongs to. */
    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    /** The app's default org function (business unit type id, t_meta_bizapp.forgfunc), or null. */
    public String getOrgFunc() {
        return id == null ? null : kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT forgfunc FROM t_meta_bizapp WHERE fid = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
