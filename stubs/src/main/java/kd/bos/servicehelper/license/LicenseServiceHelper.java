// Stand-in for the platform: the licence facade; it asks the registered licence service, and with none registered it refuses — no licence is ever granted here.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Services;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkGroup(String group) {
        Object service = Services.get("LicenseService");
        if (service != null) {
            return (LicenseCheckResult) Services.invoke(service, "checkGroup", new Object[] {group});
        }
        LicenseCheckResult refused = new LicenseCheckResult();
        refused.setHasLicense(Boolean.FALSE);
        refused.setMsg("no licence: " + group);
        return refused;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getProductInfo() {
        Object service = Services.get("LicenseService");
        if (service != null) {
            return (Map<String, String>) Services.invoke(service, "getProductInfo", new Object[0]);
        }
        return new HashMap<>();
    }
}
