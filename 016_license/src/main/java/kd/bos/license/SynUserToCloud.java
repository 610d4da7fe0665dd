package kd.bos.license;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Packs the registered users to upload, by product instance: every licence of the account names
 * its product instance (prodinstcode; a temporary licence's is "0000"), and each instance is sent
 * the users whose groups changed (LicenseServiceHelper.getCloudUserInfo).
 */
public final class SynUserToCloud {

    private SynUserToCloud() {
    }

    /**
     * @param includeEmpty also list the product instances when there is no user to send
     * @return product instance code -> the users to upload to it
     */
    public static Map<String, List<CloudUserInfo>> assembleCloudUserInfo(boolean includeEmpty) {
        // A LinkedHashMap keeps the product instances in the order their licences were loaded.
        Map<String, List<CloudUserInfo>> result = new LinkedHashMap<>();
        List<CloudUserInfo> users = LicenseServiceHelper.getCloudUserInfo();
        // Without includeEmpty and with no user to send, the licences are not loaded at all and
        // the map is empty.
        if (!includeEmpty && (users == null || users.isEmpty())) {
            return result;
        }
        DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license", "prodinstcode", null);
        for (DynamicObject license : licenses) {
            String instance = license.getString("prodinstcode");
            // Several licences can name the same instance. Only the first one adds it. A licence
            // without prodinstcode is skipped.
            if (instance != null && !result.containsKey(instance)) {
                // Every instance maps to the same user list object, not a copy. With no users,
                // each instance gets its own empty list.
                result.put(instance, users == null ? new ArrayList<>() : users);
            }
        }
        return result;
    }
}
