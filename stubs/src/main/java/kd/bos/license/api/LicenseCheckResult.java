// Stand-in for the platform: the answer of a licence check.
package kd.bos.license.api;

import java.io.Serializable;

public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean hasLicense = Boolean.FALSE;
    private String msg;

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() { return hasLicense; }
    public void setHasLicense(Boolean hasLicense) { this.hasLicense = hasLicense; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
