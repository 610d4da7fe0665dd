// Stand-in for the platform: the licence facade; it asks the registered licence service, and with none registered it refuses — no licence is ever granted here.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;

import kd.bos.host.Services;
import kd.bos.license.api.LicenseCheckResult;

/**
 * The service registered as "LicenseService" in Services is looked up again on each call.
 * checkGroup, getProductInfo and addUsersLicGroupByBizAppAndBizObj call it by name through
 * Services.invoke, and the other methods cast it to ILicenseService. With no service registered,
 * checks give a LicenseCheckResult with hasLicense false and a "no licence" message, and counts
 * give 0. Lists, maps and the upload progress come back empty, the version and app-control lookups
 * give null, getPubTenantType gives "false", and writes do nothing. syncUserGroup and
 * addUserLicGroupByBizAppAndBizObj return a map with "success" false.
 */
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

    /** The registered licence service, or null when none is registered. */
    private static ILicenseService service() {
        return (ILicenseService) Services.get("LicenseService");
    }

    private static LicenseCheckResult refused(String what) {
        return new LicenseCheckResult(Boolean.FALSE, "no licence: " + what);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        ILicenseService s = service();
        return s == null ? refused("group " + groupId) : s.checkUserInGroup(userId, groupId);
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        ILicenseService s = service();
        return s == null ? refused(groupNumber) : s.checkPerformGroup(groupNumber);
    }

    public static LicenseCheckResult checkUserInBOSRunTimeGroup(Long userId) {
        ILicenseService s = service();
        return s == null ? refused("run-time group") : s.checkUserInBOSRunTimeGroup(userId);
    }

    /** The licence control groups of an app (ids joined by ';'), or null. */
    public static String checkAppInLicenseCtrl(String appId) {
        ILicenseService s = service();
        return s == null ? null : s.checkAppInLicenseCtrl(appId);
    }

    public static String getProductVersion() {
        ILicenseService s = service();
        return s == null ? null : s.getProductVersion();
    }

    public static String getPubTenantType() {
        ILicenseService s = service();
        return s == null ? Boolean.FALSE.toString() : s.getPubTenantType();
    }

    /** Whether the licence in force is a temporary one (no licence service: no). */
    public static boolean isTemporaryLicense() {
        ILicenseService s = service();
        return s != null && s.isTemporaryLicense();
    }

    /** Writes an entry of the registered-user log, by the acting user, now. */
    public static void addLog(String opName, String opDescription) {
        ILicenseService s = service();
        if (s != null) {
            String user = RequestContext.get().getUserId();
            s.addLog(new RegisterUserLog(opName, opDescription, new Date(), user == null ? null : Long.valueOf(user)));
        }
    }

    /** The progress of the registered-user upload; an empty progress when nothing has run. */
    public static SyncLicenseProgressInfo getUploadRegUserProgress() {
        ILicenseService s = service();
        String progress = s == null ? null : s.getUploadRegUserProgress();
        return progress == null || progress.isEmpty() ? new SyncLicenseProgressInfo()
                : SerializationUtils.fromJsonString(progress, SyncLicenseProgressInfo.class);
    }

    public static void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
            boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {
        ILicenseService s = service();
        if (s != null) {
            s.updateUploadRegUserProgress(inSync, hasSyncNum, syncTotal, isUpdateSuccess, isDownloadSuccess, inUpdate, inDownload);
        }
    }

    public static List<CloudUserInfo> getCloudUserInfo() {
        ILicenseService s = service();
        return s == null ? new ArrayList<>() : s.getCloudUserInfo();
    }

    public static Map<String, Object> syncUserGroup() {
        ILicenseService s = service();
        Map<String, Object> result = new HashMap<>();
        if (s == null) {
            result.put("success", false);
            return result;
        }
        return s.syncUserGroup();
    }

    public static List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
        ILicenseService s = service();
        return s == null ? new ArrayList<>() : s.addUserListByGroupId(groupId, userIds);
    }

    public static List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonId) {
        ILicenseService s = service();
        return s == null ? new ArrayList<>() : s.addUserListByGroupId(groupId, userIds, legalPersonId);
    }

    public static void addUsers2LicGroupDif(java.util.Set<Long> userIds) {
        ILicenseService s = service();
        if (s != null) {
            s.addUsers2LicGroupDif(userIds);
        }
    }

    public static int getTotalNumber(Object groupId) {
        ILicenseService s = service();
        return s == null ? 0 : s.getTotalNumber(groupId);
    }

    public static int getTotalNumberNoUpdateCache(Object groupId) {
        ILicenseService s = service();
        return s == null ? 0 : s.getTotalNumberNoUpdateCache(groupId);
    }

    public static int getRemainNumber(Object groupId) {
        ILicenseService s = service();
        return s == null ? 0 : s.getRemainNumber(groupId);
    }

    public static void deleteUserLic(java.util.Set<Long> userIds) {
        ILicenseService s = service();
        if (s != null) {
            s.deleteUserLic(userIds);
        }
    }

    /** Queues a user whose licence groups changed for the next upload. */
    public static void addUser2LicGroupDif(Long userId) {
        addUsers2LicGroupDif(new java.util.HashSet<>(java.util.Collections.singletonList(userId)));
    }
    /** Puts the user into the licence groups of the apps and objects; with no licence service it refuses ("success" false). */
    public static Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo) {
        ILicenseService s = service();
        if (s != null) {
            return s.addUserLicGroupByBizAppAndBizObj(userId, bizAppAndObjInfo);
        }
        Map<String, Object> refused = new HashMap<>();
        refused.put("success", Boolean.FALSE);
        refused.put("msg", "no licence: user " + userId);
        return refused;
    }

    /** Puts the users into the licence groups of the apps and entities they were given (the registered licence service does it). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> addUsersLicGroupByBizAppAndBizObj(java.util.List<Long> userIds, Map<String, java.util.List<String>> appEntity) {
        Object s = Services.get("LicenseService");
        return s == null ? new HashMap<>() : (Map<String, Object>) Services.invoke(s, "addUsersLicGroupByBizAppAndBizObj", new Object[] {userIds, appEntity});
    }
}
