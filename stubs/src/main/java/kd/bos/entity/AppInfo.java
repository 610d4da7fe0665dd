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
}
