// Stand-in for the platform: an app's design-time metadata.
package kd.bos.metadata.devportal;

import kd.bos.entity.devportal.AppElement;

public class AppMetadata {
    private String id;
    private String isv;
    private AppElement appElement;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public AppElement getAppElement() { return appElement; }
    public void setAppElement(AppElement appElement) { this.appElement = appElement; }
}
