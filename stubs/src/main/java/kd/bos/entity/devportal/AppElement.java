// Stand-in for the platform: the design element of an app.
package kd.bos.entity.devportal;

public class AppElement {
    private String allUserApp;

    /** "1" when every user of the tenant may use the app. */
    public String getAllUserApp() { return allUserApp; }
    public void setAllUserApp(String allUserApp) { this.allUserApp = allUserApp; }
}
